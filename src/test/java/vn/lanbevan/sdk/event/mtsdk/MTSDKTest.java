package vn.lanbevan.sdk.event.mtsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.server.StandInServer;
import vn.lanbevan.sdk.lib.OnSdkNotify;

@RunWith(RobolectricTestRunner.class)
public class MTSDKTest {

	private static final String PURCHASE = "{\"mOrderId\":\"GPA.1234\",\"mSku\":\"event_gem_10\","
			+ "\"mToken\":\"tok-1\",\"mPurchaseState\":0}";

	private final List<String> notices = new ArrayList<String>();
	private final OnSdkNotify notify = new OnSdkNotify() {
		@Override
		public void onSdkNotify(String module, int code, String message) {
			notices.add(module + " " + code);
		}
	};

	private MTSDK startSdk(String domain) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MTSDK sdk = MTSDK.getInstance();
		sdk.init(activity, "{}");
		sdk.setEVENT_LIB_DOMAIN_NAME(domain, notify);
		MTSDK.web = new WebView(activity);
		return sdk;
	}

	@Test
	public void submitsThePurchaseAndLoadsThePageTheServerReturns() throws Exception {
		StandInServer.start();
		MTSDK sdk = startSdk(StandInServer.BASE + "/service");

		sdk.submitToM2ApterinAppSuccess(PURCHASE, "event=7&user=42");

		String loaded = null;
		long end = System.currentTimeMillis() + 10000;
		while (loaded == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			loaded = shadowOf(MTSDK.web).getLastLoadedUrl();
		}
		StandInServer.Request sent = null;
		for (StandInServer.Request r : StandInServer.received()) {
			if ("payment/payment_google".equals(r.key())) {
				sent = r;
			}
		}
		assertNotNull(sent);
		assertEquals(PURCHASE, sent.param("receipt_data"));
		assertEquals("event=7&user=42", sent.param("meta_data"));
		assertNotNull(loaded);
		assertTrue(loaded, loaded.startsWith(StandInServer.BASE + "/?control=event&func=purchase_result"));
		assertTrue(notices.isEmpty());
	}

	@Test
	public void reportsMinusFourWhenTheEventServerIsDown() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		MTSDK sdk = startSdk("http://127.0.0.1:" + closedPort);

		sdk.submitToM2ApterinAppSuccess(PURCHASE, "event=7");

		long end = System.currentTimeMillis() + 10000;
		while (notices.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("[EventSDK -4]", notices.toString());
	}
}
