package com.quatelor.sixworld.mi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSDataWrapper;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.LoginRequest;
import standin.chat.ChatServer;
import standin.server.AccountRoutes;
import standin.server.StandInServer;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.AppGuiManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.MoboApi;
import vn.lanbevan.mobo.view.LayerState;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

/**
 * What the chat tests share: the running game after login with its chat connected, other chat users
 * (peers on the chat server stand-in), and the waits and gestures the screens need.
 */
final class ChatRun {

	private static final AtomicInteger NEXT_PEER = new AtomicInteger(200000001);
	private static final AtomicInteger NEXT_PHONE = new AtomicInteger(1000);
	private static final String PASSWORD = "secret1";

	private ChatRun() {
	}

	/**
	 * Runs the looper in steps of 20 ms of its clock until the condition holds; false when it does not within
	 * the given steps' time (the looper clock, not the wall clock: Robolectric's System time stands still
	 * between steps).
	 */
	static boolean await(BooleanSupplier condition, long millis) {
		for (long waited = 0; waited < millis && !condition.getAsBoolean(); waited += 20) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return condition.getAsBoolean();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		if (!await(condition, 20000)) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	/** Lets pending chat server events and HTTP replies land. */
	static void settle() {
		try {
			for (int i = 0; i < 5; i++) {
				ChatServer.awaitIdle(3000);
				await(() -> false, 200);
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The game started and logged in, its chat connected and synced (account, then login). Returns the user id. */
	static String loggedIn() {
		String me = account();
		login();
		return me;
	}

	/**
	 * The game started, and the device's account (the one start-up will take) activated through MoboApi with
	 * the code sent to its phone, registered first when the device has none. Returns its user id.
	 */
	static String account() {
		// A new process starts with the screens' open flags clear and no last tap; this JVM keeps them from
		// earlier tests, whose clock started again with each.
		ChatUtils.clearShownScreens();
		try {
			Field lastClick = AppUtils.class.getDeclaredField("lastClickTime");
			lastClick.setAccessible(true);
			lastClick.setLong(null, 0L);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		RunningGame.start();
		int authorized = received("user/authorize_device");
		Robgrave.showLogin(11, 12, 13);
		waitFor("start-up", () -> received("user/authorize_device") > authorized);
		settle();
		JsonObject account = firstDeviceAccount();
		if (account == null) {
			String phone = "0913" + NEXT_PHONE.getAndIncrement() + "00";
			api(l -> MoboApi.getInstance().registerQuickly(phone, l));
			account = firstDeviceAccount();
		}
		String id = account.get("mobo_id").getAsString();
		if (!account.get("is_active").getAsBoolean()) {
			String token = account.get("access_token").getAsString();
			String phone = account.get("phone").getAsString();
			api(l -> MoboApi.getInstance().sendCodeActive(phone, token, l));
			String pin = AccountRoutes.lastSms(phone).replaceAll("[^0-9]", "");
			api(l -> MoboApi.getInstance().activeAccount(id, pin, PASSWORD, token, l));
		}
		if (ChatServer.user(id) == null) {
			ChatServer.addUser(id, "Me", "");
		}
		return id;
	}

	/** Start-up, run again by the game's showLogin, picks up the device's account: welcome, chat connect, sync. */
	static void login() {
		int recentAsked = recentConversationRequests();
		Object before = AppGuiManager.getInstance().getCurrentLayer();
		Robgrave.showLogin(11, 12, 13);
		waitFor("the welcome", () -> AppGuiManager.getInstance().getCurrentLayer() instanceof LayerState
				&& AppGuiManager.getInstance().getCurrentLayer() != before);
		await(() -> false, 3500);
		RunningGame.endWelcome();
		waitFor("the chat sync", () -> SmartfoxService.isConnected() && ChatSettings.getInstance().isLoggedIn()
				&& recentConversationRequests() > recentAsked);
		settle();
	}

	/** Makes the peer and the user friends, through the chat server's own friend request. */
	static void befriend(Peer peer, String userId) {
		ChatServer.acceptFriend(ChatServer.inviteFriend(peer.id, userId));
		settle();
	}

	private static int recentConversationRequests() {
		return asked("C_GET_RECENT_CONVERSATIONS");
	}

	/** The count of requests the stand-in server got with this key ("control/func" or path). */
	private static int received(String key) {
		int n = 0;
		for (StandInServer.Request request : StandInServer.received()) {
			if (key.equals(request.key())) {
				n++;
			}
		}
		return n;
	}

	private static JsonObject firstDeviceAccount() {
		JsonElement data = JsonParser.parseString(api(l -> MoboApi.getInstance().authorizeDevice("", l)))
				.getAsJsonObject().get("data");
		JsonArray accounts = data == null || !data.isJsonArray() ? new JsonArray() : data.getAsJsonArray();
		return accounts.size() == 0 ? null : accounts.get(0).getAsJsonObject();
	}

	private static String api(Consumer<ResultListener<String>> call) {
		String[] reply = new String[1];
		call.accept(new ResultListener<String>() {
			@Override
			public void onSuccess(String result) {
				reply[0] = result;
			}

			@Override
			public void onFail(String error) {
				reply[0] = "{\"code\":\"fail\",\"message\":\"" + error + "\"}";
			}
		});
		waitFor("an account server reply", () -> reply[0] != null);
		return reply[0];
	}

	static <T> void collect(View view, Class<T> type, List<T> out) {
		if (type.isInstance(view)) {
			out.add(type.cast(view));
		}
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), type, out);
			}
		}
	}

	/** The newest message of a room on the chat server, as its JSON content. */
	static String lastMessage(String room) {
		List<ChatServer.Message> messages = ChatServer.room(room).messages();
		return messages.get(messages.size() - 1).content;
	}

	/** The count of requests the chat API stand-in got with this command. */
	static int asked(String command) {
		int n = 0;
		for (StandInServer.Request request : StandInServer.received()) {
			if (command.equals(request.param("command"))) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The Me button's chat tab, as the Me menu opens it (AppGuiManager.showLoadingView(1)), the SDK's window
	 * first closed by its own Close button.
	 */
	static void openChatTab() {
		closeScreens();
		AppGuiManager.getInstance().showLoadingView(1);
		await(() -> false, 300);
	}

	/** Closes the SDK's shown screens with their Close buttons, as a player leaves them. */
	static void closeScreens() {
		for (int i = 0; i < 5; i++) {
			View close = RunningGame.find("sdk_mobo_header_menu_back_arrow_ll_close");
			if (close == null) {
				close = RunningGame.find("header_close_imageview");
			}
			if (close == null) {
				return;
			}
			close.performClick();
			settle();
		}
	}

	/** The chat tab's compose screen: its footer's compose button, or the empty list's own. */
	static void openCompose() {
		openChatTab();
		tap(RunningGame.find("sdk_mobo_menu_chat_recent_img_compose_mess") != null ? "sdk_mobo_menu_chat_recent_img_compose_mess"
				: "sdk_mobo_menu_chat_btn_create_chat");
	}

	/** The chat tab's add-friend screen, from its footer (shown with a conversation in the list). */
	static void openAddFriend(String userId) {
		openChatTab();
		if (RunningGame.find("sdk_mobo_menu_chat_recent_img_add_friend") == null) {
			Peer pal = new Peer("Pal");
			pal.say(pal.chatWith(userId), "hi");
			row("sdk_mobo_menu_chat_listview", "hi");
		}
		tap("sdk_mobo_menu_chat_recent_img_add_friend");
	}

	/** The device's network going down or coming back: Android's connectivity state and its broadcast. */
	static void network(boolean up) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, up, up ? State.CONNECTED : State.DISCONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
				false, State.DISCONNECTED);
		Shadows.shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		Shadows.shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		Shadows.shadowOf(connectivity).setActiveNetworkInfo(wifi);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
	}

	/** The row of the shown list (by id name) whose texts hold this text, scrolled to when it is not in view. */
	static View row(String listId, String text) {
		waitFor(text + " in " + listId, () -> rowOrNull(listId, text) != null || scrolledTo(listId, text));
		return rowOrNull(listId, text);
	}

	private static boolean scrolledTo(String listId, String text) {
		ListView list = (ListView) RunningGame.find(listId);
		for (int position = 0; list != null && position < list.getCount(); position++) {
			list.setSelection(position);
			await(() -> false, 40);
			if (rowOrNull(listId, text) != null) {
				return true;
			}
		}
		return false;
	}

	private static View rowOrNull(String listId, String text) {
		ListView list = (ListView) RunningGame.find(listId);
		if (list == null) {
			return null;
		}
		for (int i = 0; i < list.getChildCount(); i++) {
			List<TextView> texts = new ArrayList<TextView>();
			collect(list.getChildAt(i), TextView.class, texts);
			for (TextView view : texts) {
				if (view.getText().toString().contains(text)) {
					return list.getChildAt(i);
				}
			}
		}
		return null;
	}

	/** Taps the row of the shown list that holds this text. */
	static void tapRow(String listId, String text) {
		View row = row(listId, text);
		ListView list = (ListView) RunningGame.find(listId);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
	}

	/** Types into the shown EditText of that id name, focused first as a tap on it would. */
	static void type(String editId, String text) {
		EditText edit = (EditText) RunningGame.find(editId);
		edit.requestFocus();
		edit.setText(text);
	}

	static void tap(String idName) {
		View view = RunningGame.find(idName);
		if (view == null) {
			throw new AssertionError("no shown view " + idName);
		}
		view.performClick();
		settle();
	}

	/** A finger swiping the view from right to left across half its width, through the window. */
	static void swipeLeft(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float y = at[1] + view.getHeight() / 2f;
		float from = at[0] + view.getWidth() * 0.8f;
		View root = view.getRootView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
					from - i * view.getWidth() * 0.05f, y, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP,
				from - view.getWidth() * 0.5f, y, 0));
		await(() -> false, 600);
	}

	/** A tap at a point of the view's window, as x, y from the view's top left. */
	static void tapAt(View view, float x, float y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		View root = view.getRootView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
		await(() -> false, 300);
	}

	/** Another chat user, connected to the chat server stand-in as its own client. */
	static final class Peer {
		final String id;
		final String name;
		private final String key;
		private final ChatServer.Session session;

		Peer(String name) {
			this.id = String.valueOf(NEXT_PEER.getAndIncrement());
			this.name = name;
			ChatServer.addUser(id, name, "");
			String token = "peer-" + id;
			key = SecurityUtils.getMD5(Base64.getEncoder().encodeToString((token + id).getBytes(StandardCharsets.UTF_8)))
					.substring(0, 10);
			session = ChatServer.connect(ChatServer.HOST, ChatServer.PORT, event -> {
			});
			SFSObject params = new SFSObject();
			params.put("token", new SFSDataWrapper(SFSDataType.UTF_STRING, token));
			session.send(new LoginRequest(id, "", ChatServer.ZONE, params));
		}

		void send(String command, String... namesAndValues) {
			SFSObject params = new SFSObject();
			for (int i = 0; i < namesAndValues.length; i += 2) {
				params.put(namesAndValues[i], new SFSDataWrapper(SFSDataType.UTF_STRING, namesAndValues[i + 1]));
			}
			session.send(new ExtensionRequest(command, params));
			settle();
		}

		/** Makes a group of the peer and these users; returns its id. */
		String group(String name, String... userIds) {
			List<ChatServer.Room> before = ChatServer.roomsOf(id);
			send("createGroup", "userIds", String.join(";", userIds), "name", name);
			for (ChatServer.Room room : ChatServer.roomsOf(id)) {
				if (room.group && !before.contains(room)) {
					return room.id;
				}
			}
			throw new AssertionError("no group made");
		}

		/** Opens (or finds) the 1-1 room with that user; returns its id. */
		String chatWith(String userId) {
			send("createGroup", "userIds", userId, "name", "");
			long a = Long.parseLong(id);
			long b = Long.parseLong(userId);
			return a < b ? a + "_" + b : b + "_" + a;
		}

		void say(String roomId, String text) {
			try {
				long time = System.currentTimeMillis();
				JsonObject json = new JsonObject();
				json.addProperty("R", roomId);
				json.addProperty("T", time);
				json.addProperty("M", URLEncoder.encode(text, "UTF-8"));
				json.addProperty("CID", id + "-" + time);
				send("chat", "content", SecurityUtils.encryptRC4(key, json.toString()), "request_id", String.valueOf(time));
			} catch (java.io.UnsupportedEncodingException e) {
				throw new AssertionError(e);
			}
		}
	}
}
