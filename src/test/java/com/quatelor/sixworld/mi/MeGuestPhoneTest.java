package com.quatelor.sixworld.mi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.lanbevan.mobo.model.UserSession;

@RunWith(RobolectricTestRunner.class)
public class MeGuestPhoneTest {

	@Test
	public void aGuestGivesAPhoneAndActivatesTheAccountWithItsCode() {
		MeScreens.loggedInAsGuest();
		MeScreens.openAccountTab();
		MeScreens.tap("sdk_mobo_menu_chat_btn_create_chat");
		MeScreens.type("welcome_input_phone", "0912000104");
		MeScreens.tap("welcome_bt_next");

		MeScreens.activateWithTheSentCode("0912000104", "secret123");
		MeScreens.await("the activation", () -> UserSession.getInstance().isActive());
		assertEquals("0912000104", UserSession.getInstance().getPhoneNumber());
	}
}
