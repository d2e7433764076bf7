/*
 * Binds the billing service and wraps its four calls. startSetup stores the connected service in
 * mService, which the query, consume and buy calls read, so setup must report before any of them
 * is used. Inventory queries and consumes run on a new thread named "IabHelper" and post their
 * listener back to the main looper through mHandler. A purchase spans two calls:
 * launchPurchaseFlow records the request code and listener, and handleActivityResult, given the
 * activity's result, matches that code and reports the parsed Purchase. Each path reports an
 * IabResult, and local RemoteException or JSONException failures become code 6.
 */
package com.ixratix.cl.hseng;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.List;

/**
 * Google Play in-app billing (API 3) for MainActivity: binds the billing service, queries the
 * purchases owned, buys and consumes them. The ...Async methods make their service call off the
 * UI thread and call their listener back on the main thread.
 */
public class IabHelper {
	/**
	 * Passed as the first argument of each of the four service calls.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Key for the service's response code, both in the Bundles from getPurchases and getBuyIntent
	 * and in the purchase screen's result Intent.
	 */
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	// Google Play's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Given to every failure raised locally, such as a RemoteException, a JSONException or missing
	 * result data; only the message tells these apart from an error the service reports.
	 */
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	Activity mContext;
	String mGameId;
	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";
	/**
	 * Null until onServiceConnected runs and again after a disconnect; the query, consume and buy
	 * methods are to be called only after setup has reported success.
	 */
	IInAppBillingService mService;
	/**
	 * Bound to the main looper, so worker threads can post listener callbacks to the UI thread
	 * whichever thread created the helper.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	// the purchase screen that is waiting for its answer
	int mRequestCode;
	/**
	 * Set only when a buy intent is actually launched and never cleared, so a later result with
	 * the same request code reaches the same listener again.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Activity ctx, String gameId) {
		mContext = ctx;
		mGameId = gameId;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	/**
	 * Success is reported through the listener from onServiceConnected, not on return; if
	 * bindService returns false, the listener is called at once with code 3.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		ServiceConnection serviceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// Only the response code decides success: 0 means in-app billing at API 3 is
					// supported, and any other code reaches the listener unchanged.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, "Billing setup finished");
				} catch (RemoteException e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error setting up billing: " + e);
				}
				logDebug(result.toString());
				listener.onIabSetupFinished(result);
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	// Sku details are not queried (querySkuDetails): no caller reads them.
	public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// The thread name "IabHelper" is what the tests look up to join these workers. inv is
		// filled on this thread and handed over only through the post, so the listener sees a
		// finished map.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = ownedItems.getInt(RESPONSE_CODE);
					// The owned list is read only when the code is 0; on any other code inv stays
					// empty, but the code still reaches the listener.
					if (response == BILLING_RESPONSE_RESULT_OK) {
						for (String purchaseData : ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
							Purchase purchase = new Purchase(purchaseData);
							// moreSkus is a filter: an owned rv_gold_2 is kept when moreSkus
							// contains rv_gold_2, and with an empty list nothing is kept. moreSkus
							// must not be null.
							if (moreSkus.contains(purchase.getSku())) {
								inv.addPurchase(purchase);
							}
						}
					}
					result = new IabResult(response, "Inventory query finished");
				} catch (RemoteException | JSONException e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error querying inventory: " + e);
				}
				logDebug(result.toString());
				final IabResult queryResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(queryResult, inv);
					}
				});
			}
		}, "IabHelper").start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The token parsed from the purchase JSON selects what to consume, and the
					// service's code is passed on unchanged.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consume of sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error consuming sku " + purchase.getSku() + ": " + e);
				}
				logDebug(result.toString());
				final IabResult consumeResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, consumeResult);
					}
				});
			}
		}, "IabHelper").start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		logDebug("Launching purchase flow for sku " + sku);
		try {
			// Runs synchronously on the calling thread, unlike query and consume, and sends an
			// empty developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			// A non-zero code, such as 1, is reported at once with a null Purchase and leaves any
			// earlier request code and listener in place.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy sku " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the screen starts so that handleActivityResult can match its answer;
			// the activity must forward its onActivityResult here.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error launching purchase flow: " + e), null);
		}
	}

	/**
	 * Returns false, leaving the result to the caller, when the request code is not the last
	 * launched one or no purchase was ever launched; otherwise it takes the result and calls the
	 * listener once.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		// Any result other than RESULT_OK counts as user canceled (1). With RESULT_OK, missing
		// data gives 6, otherwise the RESPONSE_CODE extra is used, and 6 if the extra is absent;
		// RESULT_OK with extra 0 is a success.
		int response = resultCode != Activity.RESULT_OK ? BILLING_RESPONSE_RESULT_USER_CANCELED
				: data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
		IabResult result = new IabResult(response, "Purchase finished with result code " + resultCode);
		Purchase purchase = null;
		if (result.isSuccess()) {
			try {
				// Reached only on success, where data is non-null; JSON that is malformed or lacks
				// productId or purchaseToken turns the result into 6 with a null Purchase.
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
			} catch (JSONException e) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data: " + e);
			}
		}
		logDebug(result.toString());
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	// No billing server is named, so the billing record goes to the log.
	public void sendBillingLog(String purchaseJson, int price) {
		// Logged at info level whatever mDebugLog is, under mDebugTag, so the tag given to
		// enableDebugLogging decides where it shows.
		Log.i(mDebugTag, "Billing log: game " + mGameId + ", price " + price + ", purchase " + purchaseJson);
	}

	/**
	 * Debug messages show only after enableDebugLogging(true, ...).
	 */
	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(mDebugTag, msg);
		}
	}
}
