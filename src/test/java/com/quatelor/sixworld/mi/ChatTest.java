package com.quatelor.sixworld.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.chat.ChatServer;
import standin.server.ChatApiRoutes;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.util.ResourceHelper;

/** The chat from the running game, after login: a test a job (ChatRun starts the game and plays the others). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/** The player leaves the chat's screens at the end, with their Close buttons. */
	@After
	public void closeTheChat() {
		ChatRun.closeScreens();
	}


	private static final String CHAT_LIST = "sdk_mobo_menu_chat_listview";
	private static final String MESSAGES = "sdk_mobo_menu_chat_compose_chat_lv_content";
	private static final String INPUT = "sdk_mobo_footer_menu_chat_compose_et_input";
	private static final String SEND = "sdk_mobo_footer_menu_chat_compose_btn_submit";
	private static final String SETTINGS = "sdk_mobo_header_menu_back_arrow_ll_setting";
	private static final String TITLE = "sdk_mobo_header_menu_back_arrow_tv_title";
	private static final String FRIENDS = "sdk_mobo_menu_chat_compose_message_lv_friendlist";
	private static final String CONFIRM = "btnMoboDialog2";

	// ---- 1. recent chats

	@Test
	public void recentChatsListTheConversationsAndSwipeDeletesOne() {
		String me = ChatRun.account();
		ChatRun.Peer lan = new ChatRun.Peer("Lan");
		lan.say(lan.chatWith(me), "hello there");
		ChatRun.login();

		ChatRun.openChatTab();
		View row = ChatRun.row(CHAT_LIST, "hello there");
		assertTrue(RunningGame.shownText().contains("Lan"));

		int deletes = ChatRun.asked("C_DELETE_MESSAGES_ALL");
		ListView list = (ListView) RunningGame.find(CHAT_LIST);
		ChatRun.swipeLeft(row);
		ChatRun.tapAt(list, list.getWidth() - 10, row.getTop() + row.getHeight() / 2f);
		ChatRun.settle();
		assertFalse(RunningGame.shownText().contains("hello there"));
		assertEquals(deletes + 1, ChatRun.asked("C_DELETE_MESSAGES_ALL"));
	}

	// ---- 2. a conversation

	@Test
	public void aConversationLoadsItsHistorySendsReceivesAndTakesEmoticons() {
		String me = ChatRun.loggedIn();
		ChatRun.Peer lan = new ChatRun.Peer("Lan");
		String room = lan.chatWith(me);
		lan.say(room, "earlier message");
		ChatRun.openChatTab();
		ChatRun.tapRow(CHAT_LIST, "earlier message");
		ChatRun.row(MESSAGES, "earlier message");

		ChatRun.type(INPUT, "hi Lan");
		ChatRun.tap(SEND);
		assertTrue(sentStatus(ChatRun.row(MESSAGES, "hi Lan")).isShown());
		assertTrue(ChatRun.lastMessage(room).contains("hi+Lan"));

		lan.say(room, "welcome back");
		ChatRun.row(MESSAGES, "welcome back");

		ChatRun.tap("sdk_mobo_footer_menu_chat_compose_iv_emoticon");
		RunningGame.find("chat_footer_viewpager_emotion").findViewWithTag(Integer.valueOf(0)).performClick();
		ChatRun.tap(SEND);
		TextView smile = (TextView) ChatRun.row(MESSAGES, ":)")
				.findViewById(ResourceHelper.getIdId("sdk_mobo_menu_chat_im_mine_item_tv_message"));
		assertEquals(1, ((Spanned) smile.getText()).getSpans(0, smile.length(), ImageSpan.class).length);
	}

	@Test
	public void aGroupConversationLoadsItsHistorySendsAndReceives() {
		String me = ChatRun.loggedIn();
		ChatRun.Peer lan = new ChatRun.Peer("Lan");
		ChatRun.Peer hoa = new ChatRun.Peer("Hoa");
		String room = lan.group("Team", me, hoa.id);
		lan.say(room, "group hello");
		ChatRun.openChatTab();
		ChatRun.tapRow(CHAT_LIST, "Team");
		ChatRun.row(MESSAGES, "group hello");

		ChatRun.type(INPUT, "hi all");
		ChatRun.tap(SEND);
		assertTrue(sentStatus(ChatRun.row(MESSAGES, "hi all")).isShown());
		hoa.say(room, "hi from Hoa");
		ChatRun.row(MESSAGES, "hi from Hoa");
	}

	// ---- 3. groups

	@Test
	public void aNewGroupIsComposedAndGetsAMemberAdded() {
		String me = ChatRun.account();
		ChatRun.Peer lan = new ChatRun.Peer("Lan");
		ChatRun.Peer hoa = new ChatRun.Peer("Hoa");
		ChatRun.Peer mai = new ChatRun.Peer("Mai");
		ChatRun.befriend(lan, me);
		ChatRun.befriend(hoa, me);
		ChatRun.befriend(mai, me);
		ChatRun.login();

		ChatRun.openCompose();
		ChatRun.tapRow(FRIENDS, "Lan");
		ChatRun.tapRow(FRIENDS, "Hoa");
		ChatRun.tap("sdk_mobo_menu_chat_compose_message_btn_create");
		ChatRun.waitFor("the new group's conversation", () -> RunningGame.find(MESSAGES) != null);
		ChatServer.Room group = ChatServer.roomsOf(hoa.id).get(0);
		assertTrue(group.group && group.members().contains(me) && group.members().contains(lan.id));

		ChatRun.tap(SETTINGS);
		ChatRun.tap("sdk_mobo_menu_chat_setting_group_rl_add_friend");
		ChatRun.tapRow("sdk_mobo_menu_chat_setting_add_lv_friendlist", "Mai");
		ChatRun.tap("sdk_mobo_menu_chat_compose_message_btn_create");
		assertTrue(ChatServer.room(group.id).members().contains(mai.id));
	}

	@Test
	public void groupSettingsRenameListMembersClearAndLeave() {
		String me = ChatRun.loggedIn();
		ChatRun.Peer lan = new ChatRun.Peer("Lan");
		ChatRun.Peer hoa = new ChatRun.Peer("Hoa");
		String room = lan.group("Team", me, hoa.id);
		lan.say(room, "welcome to the team");
		ChatRun.openChatTab();
		ChatRun.tapRow(CHAT_LIST, "Team");
		ChatRun.tap(SETTINGS);

		ChatRun.type("sdk_mobo_menu_chat_setting_group_et_name", "Heroes");
		ChatRun.tap("sdk_mobo_menu_chat_setting_group_btn_save_name");
		assertEquals("Heroes", ChatServer.room(room).name());

		ChatRun.tap("sdk_mobo_menu_chat_setting_group_rl_members");
		ChatRun.row("sdk_mobo_menu_chat_setting_member_list_lv_members", "Hoa");
		ChatRun.tap("sdk_mobo_header_menu_back_arrow_ll_back");

		int deletes = ChatRun.asked("C_DELETE_MESSAGES_ALL");
		ChatRun.tap("sdk_mobo_menu_chat_setting_group_rl_delete");
		ChatRun.tap(CONFIRM);
		assertEquals(deletes + 1, ChatRun.asked("C_DELETE_MESSAGES_ALL"));

		ChatRun.tapRow(CHAT_LIST, "Heroes");
		ChatRun.tap(SETTINGS);
		ChatRun.tap("sdk_mobo_menu_chat_setting_group_rl_leave");
		ChatRun.tap(CONFIRM);
		assertFalse(ChatServer.room(room).members().contains(me));
		assertFalse(RunningGame.shownText().contains("Heroes"));
	}

	@Test
	public void oneToOneSettingsDeleteTheHistoryAndAddPeople() {
		String me = ChatRun.account();
		ChatRun.Peer lan = new ChatRun.Peer("Lan");
		ChatRun.Peer hoa = new ChatRun.Peer("Hoa");
		ChatRun.befriend(lan, me);
		ChatRun.befriend(hoa, me);
		ChatRun.login();
		lan.say(lan.chatWith(me), "old news");
		ChatRun.openChatTab();
		ChatRun.tapRow(CHAT_LIST, "old news");

		ChatRun.tap(SETTINGS);
		ChatRun.tap("sdk_mobo_menu_chat_setting_rl_delete");
		ChatRun.tap(CONFIRM);
		ChatRun.tapRow(CHAT_LIST, "Lan");
		ChatRun.settle();
		assertFalse(RunningGame.shownText().contains("old news"));

		ChatRun.tap(SETTINGS);
		ChatRun.tap("sdk_mobo_menu_chat_setting_rl_add_friend");
		ChatRun.tapRow(FRIENDS, "Hoa");
		assertFalse(RunningGame.shownText().contains("Lan"));
		ChatRun.tap("sdk_mobo_menu_chat_compose_message_btn_create");
		ChatRun.waitFor("the group with Lan and Hoa", () -> ChatServer.roomsOf(hoa.id).size() == 1);
		assertTrue(ChatServer.roomsOf(hoa.id).get(0).members().contains(lan.id));
	}

	// ---- 4. friends

	@Test
	public void friendRequestsAreAcceptedAndDenied() {
		String me = ChatRun.loggedIn();
		ChatRun.Peer lan = new ChatRun.Peer("Lan");
		ChatRun.Peer hoa = new ChatRun.Peer("Hoa");
		ChatServer.inviteFriend(lan.id, me);
		ChatRun.settle();
		ChatServer.inviteFriend(hoa.id, me);
		ChatRun.settle();
		ChatRun.openChatTab();
		ChatRun.tapRow(CHAT_LIST, "Hoa wants to be your friend");

		String notices = "sdk_mobo_chat_assistant_mobo_lv_notice";
		ChatRun.row(notices, "Hoa wants").findViewById(ResourceHelper.getIdId("sdk_mobo_chat_assistant_mobo_friend_request_ll_deny"))
				.performClick();
		ChatRun.tap(CONFIRM);
		ChatRun.row(notices, "Lan wants").findViewById(ResourceHelper.getIdId("sdk_mobo_chat_assistant_mobo_friend_request_ll_accept"))
				.performClick();
		ChatRun.settle();
		assertTrue(ChatServer.user(me).friends().contains(lan.id));
		assertFalse(ChatServer.user(me).friends().contains(hoa.id));
		ChatRun.row(notices, "You and Lan are now friends");
		assertFalse(RunningGame.shownText().contains("wants to be your friend"));
	}

	@Test
	public void aFriendIsAddedByMoboId() {
		String me = ChatRun.loggedIn();
		ChatRun.Peer kim = new ChatRun.Peer("Kim");
		ChatRun.openAddFriend(me);
		ChatRun.type("sdk_mobo_menu_chat_friends_moboid_et_search_id", kim.id);
		ChatRun.tap("sdk_mobo_menu_chat_friends_moboid_btn_search");
		ChatRun.waitFor("Kim", () -> RunningGame.shownText().contains("Kim"));
		ChatRun.tap("sdk_mobo_menu_chat_friends_moboid_fl_request");
		assertTrue(requestedBy(kim.id, me));
	}

	@Test
	public void nearbyPlayersAreSuggestedAndInvited() {
		String me = ChatRun.account();
		ChatRun.Peer kim = new ChatRun.Peer("Kim");
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(21.03);
		here.setLongitude(105.85);
		Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Shadows.shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ChatApiRoutes.locate(kim.id, 21.04, 105.86);
		ChatRun.login();

		ChatRun.openAddFriend(me);
		ChatRun.tap("layout_location");
		View row = ChatRun.row("sdk_mobo_menu_chat_friends_location_lv_friend_nearby", "Kim");
		assertTrue(((TextView) row.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_friends_location_tv_distance")))
				.getText().toString().endsWith(" km"));
		row.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_friends_location_ll_add")).performClick();
		ChatRun.settle();
		assertTrue(requestedBy(kim.id, me));
	}

	@Test
	public void groupPagesAreListedAndOpened() {
		String me = ChatRun.account();
		ChatRun.Peer lan = new ChatRun.Peer("Lan");
		ChatRun.befriend(lan, me);
		ChatApiRoutes.addGroupPage("300001", "Fan page", "", 5, lan.id);
		ChatRun.login();

		ChatRun.openCompose();
		ChatRun.tapRow(FRIENDS, "Groups");
		ChatRun.tapRow("sdk_mobo_menu_chat_compose_list_group_lv_grouplist", "Fan page");
		ChatRun.waitFor("the page's conversation", () -> RunningGame.find(MESSAGES) != null);
		assertEquals("Fan page", ((TextView) RunningGame.find(TITLE)).getText().toString());
	}

	// ---- 5. system, help and admin rooms

	@Test
	public void theSystemRoomListsItsNoticesAndOpensTheirLinks() {
		String me = ChatRun.loggedIn();
		ChatServer.systemMessage(me, ChatServer.SYSTEM_ROOM, "Mobo", "",
				"Welcome, read <a href=\"http://127.0.0.1:18480/news\">the news</a>");
		ChatRun.settle();
		ChatRun.openChatTab();
		ChatRun.tapRow(CHAT_LIST, "Welcome");

		TextView notice = (TextView) ChatRun.row("sdk_mobo_chat_admin_mobo_lv_notice", "Welcome")
				.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_admin_mobo_friend_request_ok_tv_notice"));
		Spanned text = (Spanned) notice.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(notice);
		ChatRun.settle();
		assertEquals("the news", ((TextView) RunningGame.find(TITLE)).getText().toString());
		WebView page = (WebView) RunningGame.find("sdk_mobo_menu_chat_admin_mobo_webview_content");
		assertEquals("http://127.0.0.1:18480/news", Shadows.shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void anAdminRoomTakesAReplyAndShowsTheAnswer() {
		String me = ChatRun.loggedIn();
		ChatServer.adminMessage(me, "800", "Event admin", "", "Hello player");
		ChatRun.settle();
		ChatRun.openChatTab();
		ChatRun.tapRow(CHAT_LIST, "Hello player");
		ChatRun.row("sdk_mobo_chat_event_mobo_lv_notice", "Hello player");

		ChatRun.type(INPUT, "when does it start?");
		ChatRun.tap(SEND);
		ChatRun.row("sdk_mobo_chat_event_mobo_lv_notice", "Received: when does it start?");
	}

	@Test
	public void anAdminRoomWrittenWhileSignedOutIsListedAfterTheLogin() {
		String me = ChatRun.account();
		ChatServer.adminMessage(me, "800", "Event admin", "", "While you were away");
		ChatRun.login();
		ChatRun.openChatTab();
		ChatRun.row(CHAT_LIST, "While you were away");
	}

	// ---- 6. reconnecting, and the Me button's count

	@Test
	public void theChatReconnectsWhenTheNetworkComesBack() {
		String me = ChatRun.loggedIn();
		ChatRun.Peer lan = new ChatRun.Peer("Lan");
		String room = lan.chatWith(me);
		ChatRun.openChatTab();

		ChatRun.network(false);
		assertFalse(SmartfoxService.isConnected());
		assertFalse(ChatServer.user(me).online());
		assertTrue(RunningGame.shownText().contains("Connection lost"));

		ChatRun.network(true);
		assertTrue(SmartfoxService.isConnected());
		assertTrue(ChatServer.user(me).online());
		lan.say(room, "back again");
		ChatRun.row(CHAT_LIST, "back again");
	}

	@Test
	public void aMessageArrivingPutsItsCountOnTheMeButton() {
		String me = ChatRun.account();
		ChatRun.Peer lan = new ChatRun.Peer("Lan");
		ChatRun.befriend(lan, me);
		ChatRun.login();
		ChatRun.waitFor("the Me button", () -> {
			MeScreens.runServices();
			return RunningGame.find("my_popup_me_button") != null;
		});

		lan.say(lan.chatWith(me), "are you there?");
		ChatRun.waitFor("the count on the Me button", () -> {
			MeScreens.runServices();
			return "1".equals(shownText("sdk_mobo_tab_chat_tv_notify_messages"))
					|| "1".equals(shownText("sdk_mobo_tab_chat_tv_notify_messages_r"));
		});
	}

	// ---- 7. the screens' own checks

	@Test
	public void anEmptyMessageIsNotSent() {
		String me = ChatRun.loggedIn();
		ChatRun.Peer lan = new ChatRun.Peer("Lan");
		String room = lan.chatWith(me);
		lan.say(room, "say something");
		ChatRun.openChatTab();
		ChatRun.tapRow(CHAT_LIST, "say something");
		int shown = ((ListView) ChatRun.row(MESSAGES, "say something").getParent()).getCount();

		ChatRun.type(INPUT, "");
		ChatRun.tap(SEND);
		assertEquals(1, ChatServer.room(room).messages().size());
		assertEquals(shown, ((ListView) RunningGame.find(MESSAGES)).getCount());
	}

	@Test
	public void anEmptyGroupNameIsRefused() {
		String me = ChatRun.loggedIn();
		ChatRun.Peer lan = new ChatRun.Peer("Lan");
		ChatRun.Peer hoa = new ChatRun.Peer("Hoa");
		String room = lan.group("Team", me, hoa.id);
		lan.say(room, "name us");
		ChatRun.openChatTab();
		ChatRun.tapRow(CHAT_LIST, "Team");
		ChatRun.tap(SETTINGS);

		RunningGame.find("sdk_mobo_menu_chat_setting_group_et_name").requestFocus();
		ChatRun.tap("sdk_mobo_menu_chat_setting_group_rl_delete_name");
		assertFalse(RunningGame.find("sdk_mobo_menu_chat_setting_group_btn_save_name").isEnabled());
		ChatRun.tap("sdk_mobo_menu_chat_setting_group_btn_save_name");
		ChatRun.tap("sdk_mobo_header_menu_back_arrow_ll_back");
		assertEquals("Team", ((TextView) RunningGame.find(TITLE)).getText().toString());
		assertEquals("Team", ChatServer.room(room).name());
	}

	// ---- helpers

	private static View sentStatus(View row) {
		return row.findViewById(ResourceHelper.getIdId("sdk_mobo_chat_im_mine_item_tv_send_status"));
	}

	/** Whether the user holds a friend request from that sender. */
	private static boolean requestedBy(String userId, String fromId) {
		List<String> from = new ArrayList<String>();
		for (ChatServer.Notice notice : ChatServer.user(userId).notices()) {
			if (ChatServer.FRIEND_ROOM.equals(notice.roomId) && "1".equals(notice.type)) {
				from.add(notice.fromId);
			}
		}
		return from.contains(fromId);
	}

	private static String shownText(String idName) {
		View view = RunningGame.find(idName);
		return view instanceof TextView ? ((TextView) view).getText().toString() : null;
	}
}
