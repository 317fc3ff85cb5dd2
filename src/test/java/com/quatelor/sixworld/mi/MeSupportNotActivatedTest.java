package com.quatelor.sixworld.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.util.ResourceHelper;

@RunWith(RobolectricTestRunner.class)
public class MeSupportNotActivatedTest {

	private static final String UPDATE_TEXT = "sdk_mobo_menu_chat_compose_chat_tv_update_required";

	@Test
	public void anAccountNotActivatedYetIsToldOnTheSupportScreenThatItCannotChatYet() {
		Robgrave game = MeScreens.loggedIn("0912000104");
		MeScreens.openMeMenu();
		MeScreens.tap("popup_chat_support_left");
		MeScreens.await("the Support screen", () -> RunningGame.find(UPDATE_TEXT) != null);

		String cannotChat = game.getString(ResourceHelper.getStringId("menu_chat_account_level_fail"),
				UserSession.getInstance().getUserId());
		assertEquals(cannotChat, ((TextView) RunningGame.find(UPDATE_TEXT)).getText().toString());
		assertTrue(RunningGame.find("sdk_mobo_menu_chat_compose_chat_btn_update_required") != null);
	}
}
