package com.quatelor.sixworld.mi;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.lanbevan.mobo.model.UserSession;

@RunWith(RobolectricTestRunner.class)
public class MePhoneActivationTest {

	@Test
	public void anAccountIsActivatedWithTheCodeSentToTheNumberItGives() {
		MeScreens.loggedIn("0912000103");
		MeScreens.openAccountTab();
		MeScreens.tap("sdk_mobo_menu_chat_btn_create_chat");
		MeScreens.await("the activation screen", () -> RunningGame.find("well_come_ed_phone0") != null);
		MeScreens.tap("well_come_back");
		MeScreens.type("well_come_ed_phone", "0912000113");
		MeScreens.tap("well_come_bt_next");
		MeScreens.await("the activation of the new number",
				() -> RunningGame.shownText().contains("0912000113") && RunningGame.find("well_come_ed_phone0") != null);

		MeScreens.activateWithTheSentCode("0912000113", "secret123");
		MeScreens.await("the activation", () -> MeScreens.findText("Account activated") != null);
		assertTrue(UserSession.getInstance().isActive());
	}
}
