package vn.lanbevan.paymentsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.me.billing.MeBillingActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.server.StandInServer;
import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.sdk.lib.OnSdkNotify;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	private final List<String> notices = new ArrayList<String>();
	private Activity activity;
	private String token;
	private Dialog dialog;

	@Before
	public void openPaymentDialog() throws Exception {
		StandInServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ResourceHelper.setContext(activity);
		OnSdkNotify notify = new OnSdkNotify() {
			@Override
			public void onSdkNotify(String module, int code, String message) {
				notices.add(code + " " + message);
			}
		};
		token = "tok-" + UUID.randomUUID();
		Payment payment = Payment.getInstance();
		payment.setDomainName(setting("url_payment_service"), setting("url_payment_mopay"), setting("url_graph_mobo"), notify);
		JSONObject info = new JSONObject();
		for (String key : new String[] { "sdk_version", "app", "telco", "device_id", "channel", "channel_cfg", "ip_user",
				"lang", "location", "package_name", "tracking_info", "user_agent", "version", "platform" }) {
			info.put(key, "test");
		}
		payment.setJson(info.put("access_token", token).put("secret_key", "payment-test").put("dtime", 0)
				.put("mobo_id", "100000001").toString());
		Dialog before = ShadowDialog.getLatestDialog();
		payment.openPaymentDialog(activity, "{\"server_id\":\"1\"}", notify);
		long end = System.currentTimeMillis() + 10000;
		while ((dialog == null || dialog == before || view("lvContent") == null) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			dialog = ShadowDialog.getLatestDialog();
		}
		assertTrue(notices.toString(), dialog != before && view("lvContent") != null);
	}

	@Test
	public void showsTheMethodsThatTheServerLists() throws Exception {
		JSONArray listed = methods();
		ListView list = (ListView) view("lvContent");
		ListAdapter rows = list.getAdapter();
		assertEquals(listed.length(), rows.getCount() - list.getHeaderViewsCount());
		for (int i = 0; i < listed.length(); i++) {
			View row = rows.getView(i + list.getHeaderViewsCount(), null, list);
			TextView title = (TextView) row.findViewById(ResourceHelper.getIdId("tvMoPayTitle"));
			assertEquals(listed.getJSONObject(i).getString("title"), title.getText().toString());
		}
	}

	@Test
	public void aCardWithSerialAndPinReachesTheCoinsPanel() throws Exception {
		String serial = digits(12);
		String pin = digits(13);
		openCardForm();
		((TextView) view("editSeri")).setText(serial);
		((TextView) view("editCodePin")).setText(pin);
		view("btnCardAccept").performClick();
		ShadowDialog.getLatestDialog().findViewById(ResourceHelper.getIdId("btn_yes")).performClick();

		long end = System.currentTimeMillis() + 10000;
		while (view("llMyCoins").getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(View.VISIBLE, view("llMyCoins").getVisibility());
		assertEquals("100", ((TextView) view("tvMyCoins")).getText().toString());
		StandInServer.Request sent = lastRequest("payment/payment_card");
		assertNotNull(sent);
		assertEquals(serial, sent.param("serial"));
		assertEquals(pin, sent.param("pin"));
		assertEquals("VTT", sent.param("card"));
	}

	@Test
	public void anEmptyPinIsRefusedByTheForm() throws Exception {
		openCardForm();
		((TextView) view("editSeri")).setText(digits(12));
		view("btnCardAccept").performClick();

		Dialog shown = ShadowDialog.getLatestDialog();
		TextView message = (TextView) shown.findViewById(ResourceHelper.getIdId("message"));
		assertEquals(activity.getString(ResourceHelper.getStringId("paymentsdk_dialog_vuilongnhapdayduthongtin")),
				message.getText().toString());
		assertEquals(null, lastRequest("payment/payment_card"));
	}

	@Test
	public void anUnpaidInAppPurchaseEndsWithoutAServerCall() throws Exception {
		InAppBillingService.setPaid(false);
		clickMethod("inapp_google");
		clickRow(0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(ResourceHelper.getIdId("btn_yes")).performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MeBillingActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(methodOf("inapp_google").getJSONArray("items").getJSONObject(0).getString("code"),
				started.getStringExtra("item_id"));
		MeBillingActivity billing = Robolectric.buildActivity(MeBillingActivity.class, started).setup().get();
		ShadowLooper.idleMainLooper();

		assertTrue(billing.isFinishing());
		// no verification started: it would have shown its loading dialog and called the server
		assertTrue(ShadowDialog.getLatestDialog() == confirm);
		assertEquals(null, lastRequest("payment/payment_google"));
	}

	private void openCardForm() throws Exception {
		clickMethod("card");
		clickRow(0);
		assertEquals(View.VISIBLE, view("relaCard").getVisibility());
	}

	private void clickMethod(String payType) throws Exception {
		JSONArray listed = methods();
		for (int i = 0; i < listed.length(); i++) {
			if (payType.equals(listed.getJSONObject(i).getString("pay_type"))) {
				clickRow(i);
				return;
			}
		}
		throw new AssertionError("the stand-in lists no " + payType);
	}

	private void clickRow(int index) {
		ListView list = (ListView) view("lvContent");
		int position = index + list.getHeaderViewsCount();
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	private JSONObject methodOf(String payType) throws Exception {
		JSONArray listed = methods();
		for (int i = 0; i < listed.length(); i++) {
			if (payType.equals(listed.getJSONObject(i).getString("pay_type"))) {
				return listed.getJSONObject(i);
			}
		}
		throw new AssertionError("the stand-in lists no " + payType);
	}

	/** The methods that the stand-in lists, asked for directly. */
	private JSONArray methods() throws Exception {
		URL url = new URL(setting("url_payment_service") + "/v2?control=payment&func=payment_list&access_token=" + token);
		try (InputStream in = url.openStream(); Scanner all = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return new JSONObject(all.next()).getJSONObject("data").getJSONArray("items");
		}
	}

	private StandInServer.Request lastRequest(String key) {
		StandInServer.Request found = null;
		for (StandInServer.Request r : StandInServer.received()) {
			if (key.equals(r.key()) && token.equals(r.param("access_token"))) {
				found = r;
			}
		}
		return found;
	}

	private View view(String id) {
		return dialog == null ? null : dialog.findViewById(ResourceHelper.getIdId(id));
	}

	private String setting(String name) {
		return activity.getString(ResourceHelper.getStringId(name));
	}

	private static String digits(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			s.append((int) (Math.random() * 10));
		}
		return s.toString();
	}
}
