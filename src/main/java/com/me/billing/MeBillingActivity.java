package com.me.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import vn.lanbevan.paymentsdk.Payment;

/**
 * Buys the Google Play item "item_id" of the payment list, then hands the signed purchase to the
 * payment server under "transaction_id" (Payment.verifyGoogleInapp), consumes it so that it can be
 * bought again, and closes. A failed setup or an unpaid purchase just closes.
 */
public class MeBillingActivity extends Activity {
	static final int RC_REQUEST = 10001;

	IabHelper mHelper;
	String itemId;
	String transactionId;

	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (result.isFailure()) {
				finish();
			} else {
				Payment.getInstance().verifyGoogleInapp(info.getOriginalJson(), transactionId);
				mHelper.consumeAsync(info, mConsumeFinishedListener);
			}
		}
	};

	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		itemId = extras.getString("item_id");
		transactionId = extras.getString("transaction_id");
		mHelper = new IabHelper(this, extras.getString("google_inapp_public_key"));
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					finish();
				} else {
					mHelper.launchPurchaseFlow(MeBillingActivity.this, itemId, RC_REQUEST, mPurchaseFinishedListener, transactionId);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}
}
