/*
 * Runs one Google Play in-app purchase as a short-lived Activity. onCreate takes the product id
 * from the launching Intent's "code" extra and the billing public key from the host activity's
 * string resources, starts IabHelper setup, and on success launches the purchase flow. The
 * purchase result comes back through onActivityResult into mPurchaseFinishedListener, which packs
 * the purchase fields into JSON, hands them to MTSDK and finishes. consumeItem starts a separate
 * chain: an inventory query, then consumption of the same SKU. Each billing step that reports
 * failure through IabResult finishes the activity.
 */
package vn.lanbevan.sdk.event.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.me.billing.IabHelper;
import com.me.billing.IabResult;
import com.me.billing.Inventory;
import com.me.billing.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.mobo.util.ResourceHelper;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;

public class GoogleInappActivity extends Activity {
	
	private String TAG = "gooogleInappActivity";
    /**
     * Product id for both the purchase and the consume chain; onCreate replaces it with the Intent
     * extra before setup starts, so every listener below reads the requested SKU.
     */
    private String ITEM_SKU = " ";

    /**
     * Created in onCreate and set to null in onDestroy; the listeners and onActivityResult
     * dereference it, so they rely on running between those two calls.
     */
    IabHelper mHelper;

    /**
     * Receives the outcome of launchPurchaseFlow, delivered once onActivityResult passes the
     * result on to mHelper.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, com.me.billing.Purchase info) {
            if (result.isFailure()) {
                finish();
            } else if (info.getSku().equals(ITEM_SKU)) {
                // Key names mirror the Purchase getters; the full set, including the original JSON
                // and the signature, is forwarded as a single string.
                JSONObject dataJsonRq = new JSONObject();
                try {
                    dataJsonRq.put("mPurchaseState", info.getPurchaseState());
                    dataJsonRq.put("mPurchaseTime", info.getPurchaseTime());
                    dataJsonRq.put("mDeveloperPayload", info.getDeveloperPayload());
                    dataJsonRq.put("mItemType", info.getItemType());
                    dataJsonRq.put("mOrderId", info.getOrderId());
                    dataJsonRq.put("mOriginalJson", info.getOriginalJson());
                    dataJsonRq.put("mPackageName", info.getPackageName());
                    dataJsonRq.put("mSignature", info.getSignature());
                    dataJsonRq.put("mSku", info.getSku());
                    dataJsonRq.put("mToken", info.getToken());
                    Log.d(TAG, "Purchase info: " + dataJsonRq.toString());

                    // Hands the purchase JSON together with MTSDK.metaData to MTSDK, then closes
                    // this activity so the screen that started it is shown again.
                    MTSDK.getInstance().submitToM2ApterinAppSuccess(dataJsonRq.toString(), MTSDK.metaData);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Second step of consumeItem: it looks up the purchase for ITEM_SKU in the returned inventory
     * and asks the helper to consume it, with the outcome reported to mConsumeFinishedListener.
     */
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             com.me.billing.Inventory inventory) {
            if (result.isFailure()) {
                // handle error here
                finish();
            } else {
                mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU),
                        mConsumeFinishedListener);
            }
        }
    };


    /**
     * Runs on the helper created in onCreate, so it must be called after onCreate and before
     * onDestroy clears mHelper.
     */
    public void consumeItem() {
        mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }

    /**
     * Last step of the consume chain: only a failure finishes the activity, and a successful
     * consume leaves it open.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(com.me.billing.Purchase purchase,
                                      IabResult result) {

            if (!result.isSuccess()) {
                // handle error
                finish();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results arrive here for request code 10001. The helper gets the first look, and
        // only results it does not handle fall through to the default Activity handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String base64publicKey = MTSDK.getInstance().getActivity().getString(ResourceHelper.getStringId("google_inapp_public_key"));
        // Read before startSetup, so ITEM_SKU already holds the requested product when the
        // asynchronous setup listener launches the purchase.
        ITEM_SKU = getIntent().getStringExtra("code");
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64publicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "In-app Billing setup failed: " + result);
                    finish();
                } else {
                    // Setup done, start the purchase flow for the requested item.
                    Log.d(TAG, "In-app Billing is set up OK");
                    // 10001 is the request code for the purchase screen; its result returns
                    // through onActivityResult above.
                    mHelper.launchPurchaseFlow(GoogleInappActivity.this, ITEM_SKU, 10001, mPurchaseFinishedListener, "mypurchasetoken");
                }
            }
        });
    }
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Releases the helper and then clears the reference so it is not reused after destruction.
    	if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }
}
