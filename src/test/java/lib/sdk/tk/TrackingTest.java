package lib.sdk.tk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.server.StandInServer;
import standin.server.TrackingRoutes;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	private Activity activity;

	@Before
	public void setUp() {
		StandInServer.start();
		TrackingRoutes.registerApp("pixel-app", "pixel-secret");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Tracking.instance().onCreate(activity);
		Tracking.instance().setTrackingDomain(StandInServer.BASE + "/");
		Tracking.instance().init("pixel-app", "pixel-secret", "channel=107");
	}

	@Test
	public void installIsPostedSignedWithTheAdvertisingId() throws Exception {
		int before = StandInServer.received().size();

		Tracking.instance().trackingInstall();

		StandInServer.Request post = awaitPost("/receiver/", before);
		assertEquals("POST", post.method);
		assertEquals("pixel-app", post.param("app"));
		JSONObject data = new JSONObject(post.param("data"));
		assertEquals(com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(),
				data.getString("gaid"));
		assertEquals(Tracking.instance().getTrackId(), data.getString("trackId"));
		assertTrue(data.getString("deviceId").matches("[0-9a-f]{40}"));
		assertEquals(md5("pixel-app" + post.param("data") + post.param("requestTime") + "pixel-secret"),
				post.param("token"));
	}

	@Test
	public void installReferrerIsPostedToTheReceiver() throws Exception {
		int before = StandInServer.received().size();
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
		referrer.putExtra("referrer", "utm_source%3Dfacebook%26utm_medium%3Dad");

		new ReferrerReceiver().onReceive(activity, referrer);

		StandInServer.Request post = awaitPost("/receiver/", before);
		assertEquals("utm_source%3Dfacebook%26utm_medium%3Dad",
				new JSONObject(post.param("data")).getString("storeCallback"));
	}

	@Test
	public void aReferrerThatArrivesBeforeTheGameStartsGoesWithTheInstall() throws Exception {
		Field instance = Tracking.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
		referrer.putExtra("referrer", "utm_source%3Dfacebook");

		new ReferrerReceiver().onReceive(activity, referrer);
		setUp();
		int before = StandInServer.received().size();
		Tracking.instance().trackingInstall();

		StandInServer.Request post = awaitPost("/receiver/", before);
		assertEquals("utm_source%3Dfacebook", new JSONObject(post.param("data")).getString("storeCallback"));
	}

	private static StandInServer.Request awaitPost(String path, int from) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			List<StandInServer.Request> received = StandInServer.received();
			for (int i = from; i < received.size(); i++) {
				if (path.equals(received.get(i).path)) {
					return received.get(i);
				}
			}
			Thread.sleep(20);
		}
		fail("no post to " + path);
		return null;
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
