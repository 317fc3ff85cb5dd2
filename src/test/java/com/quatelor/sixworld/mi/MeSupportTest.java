package com.quatelor.sixworld.mi;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.chat.ChatServer;
import standin.server.ChatApiRoutes;

@RunWith(RobolectricTestRunner.class)
public class MeSupportTest {

	private static final String INPUT = "sdk_mobo_footer_menu_chat_compose_et_input";

	@Test
	public void anActivatedAccountTapsSupportGetsTheGmsRoomAndSendsToIt() {
		String me = ChatRun.loggedIn();
		MeScreens.openMeMenu();
		MeScreens.tap("popup_chat_support_left");
		ChatRun.waitFor("the GM's room", () -> RunningGame.find(INPUT) != null
				&& MeScreens.findText(ChatApiRoutes.GM_NAME) != null);
		ChatRun.settle();

		ChatRun.type(INPUT, "I lost my sword");
		ChatRun.tap("sdk_mobo_footer_menu_chat_compose_btn_submit");
		ChatServer.Room room = ChatServer.roomsOf(me).get(0);
		assertTrue(room.members().contains(ChatApiRoutes.GM_ID));
		assertTrue(ChatRun.lastMessage(room.id).contains("I+lost+my+sword"));
	}
}
