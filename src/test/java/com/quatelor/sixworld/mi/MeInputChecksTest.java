package com.quatelor.sixworld.mi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeInputChecksTest {

	@Test
	public void theActivationScreenRefusesAnEmptyPinABadPasswordAndAWrongPin() {
		MeScreens.loggedIn("0912000109");
		MeScreens.openAccountTab();
		MeScreens.tap("sdk_mobo_menu_chat_btn_create_chat");
		MeScreens.await("the activation screen", () -> RunningGame.find("well_come_ed_phone0") != null);

		MeScreens.type("well_come_ed_phone", "secret123");
		MeScreens.tap("well_come_bt_next");
		MeScreens.await("the empty PIN refused", () -> MeScreens.findText("Please enter the PIN.") != null);
		MeScreens.tap("well_come_text_header");

		MeScreens.type("well_come_ed_phone0", "1234");
		MeScreens.type("well_come_ed_phone", "abc");
		MeScreens.tap("well_come_bt_next");
		MeScreens.await("the password rule", () -> MeScreens.findText("The password must have 6 to 25 characters.") != null);
		MeScreens.tap("well_come_text_header");

		MeScreens.type("well_come_ed_phone", "secret123");
		MeScreens.tap("well_come_bt_next");
		MeScreens.await("the server's message", () -> MeScreens.findText("The code is wrong.") != null);
	}
}
