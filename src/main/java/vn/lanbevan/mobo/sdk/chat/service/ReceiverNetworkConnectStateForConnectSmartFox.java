/*
 * Reacts to network-change broadcasts by keeping the SmartFox chat connection in step with the
 * device's network. When wifi or mobile data is connected, it asks SmartfoxService to reconnect.
 * When neither is connected, it marks the chat as disconnected, tells the one chat screen that is
 * showing, and closes the service. isNetworkAvailable decides which path onReceive takes. Nothing
 * happens unless a user is logged in, the relevant notification settings are on, and
 * SmartfoxService is not already connecting.
 */
package vn.lanbevan.mobo.sdk.chat.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import vn.lanbevan.mobo.model.NotificationSettings;
import vn.lanbevan.mobo.model.UserSession;
import vn.lanbevan.mobo.sdk.chat.cache.ChatSessionManager;
import vn.lanbevan.mobo.sdk.chat.core.ChatSettings;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatAddFriendLayer;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatBroadcaster;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatContactView;
import vn.lanbevan.mobo.sdk.chat.addfriend.LayerMenuChatAdminMobo;
import vn.lanbevan.mobo.sdk.chat.addfriend.LayerMenuChatComposeMessage;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatFriendView;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatGroupView;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatHandlerC;
import vn.lanbevan.mobo.sdk.chat.addfriend.ChatSettingGroupMenu;
import vn.lanbevan.mobo.sdk.chat.addfriend.LayerMenuChatSetting;
import vn.lanbevan.mobo.sdk.chat.addfriend.LayerMenuChatSettingGroupMembers;
import vn.lanbevan.mobo.view.chat.ChatNoticeView;
import vn.lanbevan.mobo.view.ChatPopupView;

public class ReceiverNetworkConnectStateForConnectSmartFox extends BroadcastReceiver {
	/**************************************************************
	 * Kiem tra mang (wifi hoac 3g) co ket noi hay khong.
	 **************************************************************/
	public static boolean isNetworkAvailable(Context context) {
		// Any exception while querying the connectivity service is printed and treated as no
		// network, so callers get false instead of an exception.
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo networkInfo3g = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo networkInfoWifi = connectivityManager.
					getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Wifi is checked before mobile data, and an interface counts only when it is both
			// available and connected; being available alone is not enough.
			if (networkInfoWifi.isAvailable() && networkInfoWifi.isConnected()) {
				return true;
			}

			if (networkInfo3g.isAvailable() && networkInfo3g.isConnected()) {
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;

	}
	/**************************************************************
	 * tu dong dong SmartFox Service khi ket noi mat.
	 * - neu user login > ket noi lai SmartFox Service khi co mang.
	 **************************************************************/
	@Override
	public void onReceive(Context context, Intent intent) {
		// Availability is computed on every broadcast, even when the guard below skips all further
		// work.
		boolean netConnected = isNetworkAvailable(context);
		// neu user login > thuc hien
		if(UserSession.getInstance().isLoggedIn() && NotificationSettings.getInstance().isMeButton() && !SmartfoxService.connecting){
			// The outer guard ignores broadcasts while SmartfoxService.connecting is set, so a
			// change arriving mid-connect neither starts a second connect nor closes the pending
			// one. The isGm setting must also be on.
			if(NotificationSettings.getInstance().isGm()){
				if(netConnected){
					// Reconnection is left entirely to SmartfoxService; this receiver keeps no
					// state of its own between broadcasts.
					SmartfoxService.connectIfNeeded();
				} else {
					// network is not available
					ChatSettings.getInstance().setConnectionState(0);

					// update thanh thai lai tat ca cac result cho duoi dang disconnected
					if(ChatSessionManager.getInstance().isChatPopupShown()){
						// The branches form a priority chain, so only the first screen found
						// showing receives state 0. The popup is the exception, since it also
						// updates the notice view when that is visible. All of these updates
						// happen before SmartfoxService.close() runs.
						ChatPopupView.updateComposeVisibility(0);
						if(ChatSessionManager.getInstance().isNoticeViewShown()){
							ChatNoticeView.showConnectionStatus(0);
						}
					} else if (ChatSessionManager.getInstance().isChatRoomShown()) {
						ChatBroadcaster.updateConnectionStatus(0);
					} else if (ChatSessionManager.getInstance().isGroupSettingsShown()) {
						ChatSettingGroupMenu.showConnectionState(0);
					} else if (ChatSessionManager.getInstance().isChatSettingsShown()) {
						LayerMenuChatSetting.updateConnectionState(0);
					} else if (ChatSessionManager.getInstance().isAddFriendShown()) {
						ChatAddFriendLayer.showConnectionState(0);
					} else if (ChatSessionManager.getInstance().isComposeShown()) {
						LayerMenuChatComposeMessage.updateConnectionStatus(0);
					} else if (ChatSessionManager.getInstance().isAdminNoticesShown()) {
						LayerMenuChatAdminMobo.showConnectionStatus(0);
					} else if (ChatSessionManager.getInstance().isAssistantShown()) {
						ChatHandlerC.updateConnectionStatus(0);
					} else if (ChatSessionManager.getInstance().isFriendViewShown()) {
						ChatFriendView.showConnectionStatus(0);
					} else if (ChatSessionManager.getInstance().isChatPopupShown()) {
						ChatPopupView.updateComposeVisibility(0);
					} else if (ChatSessionManager.getInstance().isGroupPageListShown()) {
						ChatContactView.showConnectionStatus(0);
					} else if (ChatSessionManager.getInstance().isEventViewShown()) {
						ChatGroupView.updateConnectionStatus(0);
					} else if (ChatSessionManager.getInstance().isGroupMembersShown()) {
						LayerMenuChatSettingGroupMembers.updateConnectionStatus(0);
					}

					// close smartfox connection
					SmartfoxService.close();
				}
			}
		}
	}
}
