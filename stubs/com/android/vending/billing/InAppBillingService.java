package com.android.vending.billing;

import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in of Google Play's in-app billing service (billing v3), which com.me.billing talks
 * to. Not Play: it answers every purchase unpaid (the buyer cancels, nothing is owned) unless a
 * test's own call to {@link #setPaid} says the buyer pays. A paid purchase is kept as owned, with
 * its purchase JSON signed by a key pair of this process, until it is consumed.
 */
public final class InAppBillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private static boolean paid;
	/** Owned purchases by token: [sku, purchase JSON, signature]. */
	private static final Map<String, String[]> OWNED = new LinkedHashMap<String, String[]>();
	private static KeyPair keys;

	private InAppBillingService() {
	}

	/** For tests only: whether the buyer pays for the next purchases. */
	public static synchronized void setPaid(boolean buyerPays) {
		paid = buyerPays;
	}

	public static int isBillingSupported(String packageName) {
		return RESULT_OK;
	}

	/**
	 * The answer of Play's purchase screen: RESPONSE_CODE, and when paid INAPP_PURCHASE_DATA and
	 * INAPP_DATA_SIGNATURE.
	 */
	public static synchronized Bundle buy(String packageName, String sku, String developerPayload) {
		Bundle answer = new Bundle();
		if (!paid) {
			answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
			return answer;
		}
		for (String[] owned : OWNED.values()) {
			if (owned[0].equals(sku)) {
				answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
				return answer;
			}
		}
		String token = UUID.randomUUID().toString();
		JSONObject purchase = new JSONObject();
		try {
			purchase.put("orderId", "GPA.standin-" + token.substring(0, 8));
			purchase.put("packageName", packageName);
			purchase.put("productId", sku);
			purchase.put("purchaseTime", System.currentTimeMillis());
			purchase.put("purchaseState", 0);
			purchase.put("developerPayload", developerPayload);
			purchase.put("purchaseToken", token);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		String json = purchase.toString();
		String signature = sign(json);
		OWNED.put(token, new String[] { sku, json, signature });
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putString("INAPP_PURCHASE_DATA", json);
		answer.putString("INAPP_DATA_SIGNATURE", signature);
		return answer;
	}

	/** The owned purchases: INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST. */
	public static synchronized Bundle getPurchases(String packageName) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] owned : OWNED.values()) {
			data.add(owned[1]);
			signatures.add(owned[2]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public static synchronized int consumePurchase(String packageName, String token) {
		return OWNED.remove(token) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	private static String sign(String data) {
		try {
			if (keys == null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				keys = generator.generateKeyPair();
			}
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(keys.getPrivate());
			signer.update(data.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
