package com.quatelor.sixworld.mi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.AccountRoutes;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MeForgotPasswordTest {

	@Test
	public void aForgottenPasswordIsSetAnewWithTheCodeSentToThePhone() {
		MeScreens.loggedIn("0912000108");
		MeScreens.openAccountTab();
		MeScreens.tap("sdk_mobo_menu_chat_btn_create_chat");
		MeScreens.activateWithTheSentCode("0912000108", "secret123");
		MeScreens.await("the activation", () -> MeScreens.findText("Account activated") != null);
		MeScreens.tap("btn_yes");
		MeScreens.await("the chat tab", () -> RunningGame.find("tab_four") != null);
		MeScreens.tap("tab_four");
		MeScreens.tap("RelativeLayout3");

		MeScreens.tap("mobo_login_ll_policy_checker");
		MeScreens.type("well_come_ed_phone", "0912000108");
		MeScreens.tap("well_come_bt_next");
		MeScreens.tap("well_come_forget");
		MeScreens.tap("well_come_forget");
		MeScreens.await("the code", () -> {
			for (StandInServer.Request request : StandInServer.received()) {
				if ("user/send_code_forget".equals(request.key())) {
					return true;
				}
			}
			return false;
		});
		MeScreens.type("well_come_ed_phone0", AccountRoutes.lastSms("0912000108").replaceAll("[^0-9]", ""));
		MeScreens.type("well_come_ed_phone", "another77");
		MeScreens.tap("well_come_bt_next");
		MeScreens.await("the server's answer", () -> MeScreens.findText("The password has been changed.") != null);
	}
}
