package com.quatelor.sixworld.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;
import vn.lanbevan.mobo.model.RequestInfo;
import vn.lanbevan.mobo.util.AppGuiManager;

@RunWith(RobolectricTestRunner.class)
public class MeAccountSettingsTest {

	@Test
	public void theSettingsChangeTheLanguageAndTheNotificationsAndShowTheTerms() {
		MeScreens.loggedIn("0912000106");
		MeScreens.openAccountTab();
		MeScreens.tap("layout_thongbao");

		String before = ((TextView) RunningGame.find("tv_tb_tt")).getText().toString();
		MeScreens.tap("layout_thongbao");
		MeScreens.tap("sdk_mobo_dialog_chat_error_tv_retry");
		assertEquals(before.equals("Notifications: on") ? "Notifications: off" : "Notifications: on",
				((TextView) RunningGame.find("tv_tb_tt")).getText().toString());

		String language = AppGuiManager.getInstance().getLanguageCode() == 0 ? "English" : "Vietnamese";
		MeScreens.tap("re_layout_language_parent");
		MeScreens.await("the languages", () -> MeScreens.findText(language) != null);
		View row = MeScreens.findText(language);
		ListView list = (ListView) RunningGame.find("list_country");
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, position);
		MeScreens.await("the new language", () -> language.equals(((TextView) RunningGame.find("tv_country_name")).getText().toString()));
		assertEquals(language.equals("English") ? "en" : "vi", RequestInfo.getInstance().getLanguage());
		MeScreens.tap("sdk_mobo_header_menu_back_arrow_ll_back");
		MeScreens.await("the language told to the chat server", () -> {
			for (StandInServer.Request request : StandInServer.received()) {
				if ("U_UPDATE_USER_INFO".equals(request.param("command"))) {
					return true;
				}
			}
			return false;
		});

		MeScreens.tap("layout_thongbao");
		TextView terms = (TextView) RunningGame.find("mobo_setting_tv_policy_agreement");
		Spanned text = (Spanned) terms.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(terms);
		MeScreens.await("the terms page", () -> RunningGame.find("wb_webview") != null);
		assertTrue(shadowOf((WebView) RunningGame.find("wb_webview")).getLastLoadedUrl().contains("dieu-khoan-su-dung"));
	}
}
