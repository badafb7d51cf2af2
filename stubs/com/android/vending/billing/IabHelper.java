// Stand-in for the in-app billing helper and the Play store behind it, which are not here. Setup
// succeeds once startSetup has returned, posted to the main thread. The store knows the SKUs of
// store.properties (SKU = price), holds no purchase and answers every purchase flow unpaid; a
// purchase arrives only as an activity result. Before setup and after dispose the operations
// throw IllegalStateException.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;

public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mSetupDone = false;
	private boolean mDisposed = false;
	private int mPurchaseRequestCode = -1;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * The key is ignored in this stub; the real helper keeps it and checks each purchase's
	 * signature against it, so here any signature passes.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable, String tag) {
	}

	/**
	 * The real helper binds to the store's service; this stub only posts success to the main
	 * looper.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(() -> {
			mSetupDone = true;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkReady("queryInventory");
		Properties store = new Properties();
		try (InputStream in = IabHelper.class.getResourceAsStream("store.properties")) {
			store.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		final Inventory inventory = new Inventory();
		for (String sku : moreSkus) {
			String price = store.getProperty(sku);
			if (querySkuDetails && price != null)
				inventory.mSkuMap.put(sku, new SkuDetails(sku, price));
		}
		mHandler.post(() -> listener.onQueryInventoryFinished(
				new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkReady("launchPurchaseFlow");
		mPurchaseRequestCode = requestCode;
		mPurchaseListener = listener;
		// Unlike the real helper, which starts the store's purchase screen, this stub answers the
		// listener synchronously with response 1 and no purchase.
		listener.onIabPurchaseFinished(
				new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase of " + sku + " not paid."), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mPurchaseRequestCode)
			return false;
		int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		Purchase purchase = null;
		if (responseCode == BILLING_RESPONSE_RESULT_OK && resultCode == Activity.RESULT_OK) {
			try {
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
						data.getStringExtra("INAPP_DATA_SIGNATURE"));
			} catch (JSONException | NullPointerException e) {
				responseCode = BILLING_RESPONSE_RESULT_ERROR;
			}
		}
		// a result code other than RESULT_OK with response 0: the user left the purchase
		if (responseCode == BILLING_RESPONSE_RESULT_OK && purchase == null)
			responseCode = BILLING_RESPONSE_RESULT_USER_CANCELED;
		mPurchaseListener.onIabPurchaseFinished(
				new IabResult(responseCode, purchase != null ? "Success" : "Purchase failed."), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkReady("consume");
		final IabResult result = purchase.mToken.isEmpty()
				? new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase of " + purchase.getSku() + " has no token.")
				: new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
		mHandler.post(() -> listener.onConsumeFinished(purchase, result));
	}

	public void dispose() {
		mDisposed = true;
	}

	private void checkReady(String operation) {
		if (!mSetupDone || mDisposed)
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}
}
