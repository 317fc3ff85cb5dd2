package com.quatelor.sixworld.mi;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MeChangePasswordTest {

	@Test
	public void anActiveAccountChangesItsPassword() {
		MeScreens.loggedIn("0912000105");
		MeScreens.openAccountTab();
		MeScreens.tap("sdk_mobo_menu_chat_btn_create_chat");
		MeScreens.activateWithTheSentCode("0912000105", "secret123");
		MeScreens.tap("btn_yes");
		MeScreens.await("the chat tab", () -> RunningGame.find("tab_four") != null);
		MeScreens.tap("tab_four");

		MeScreens.tap("RelativeLayout2");
		MeScreens.type("editText1", "secret123");
		MeScreens.type("editText2", "newsecret9");
		MeScreens.type("editText3", "newsecret8");
		MeScreens.tap("mobo_update_save");
		MeScreens.await("the mismatch refused", () -> MeScreens.findText("The new passwords do not match.") != null);
		MeScreens.tap("btn_yes");
		MeScreens.type("editText3", "newsecret9");
		MeScreens.tap("mobo_update_save");
		MeScreens.await("the server's answer", () -> MeScreens.findText("The password has been changed.") != null);
		boolean changed = false;
		for (StandInServer.Request request : StandInServer.received()) {
			changed |= "user/change_password".equals(request.key()) && "newsecret9".equals(request.param("new_password"));
		}
		assertTrue(changed);
	}
}
