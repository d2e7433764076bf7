// Stand-in for Google Play's in-app billing service (API 3), which is not on these machines and
// which no registry serves: the calls that IabHelper makes, and a Stub whose asInterface hands back
// one local store that keeps the purchases owned in memory. The store answers unpaid: nothing is
// bought unless a test's own call sets it paid. Its state is static, so tests reset it.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public interface IInAppBillingService {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	class Stub implements IInAppBillingService {
		static final Stub mStore = new Stub();
		static volatile boolean mPaid;
		// purchase token -> purchase data
		static final Map<String, String> mOwned = new ConcurrentHashMap<String, String>();

		public static IInAppBillingService asInterface(IBinder binder) {
			return mStore;
		}

		public static void setPaid(boolean paid) {
			mPaid = paid;
		}

		public static void reset() {
			mPaid = false;
			mOwned.clear();
		}

		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			if (!mPaid) {
				bundle.putInt("RESPONSE_CODE", 1);
				return bundle;
			}
			String token = UUID.randomUUID().toString();
			String purchaseData = new JSONObject(Map.of("packageName", packageName, "productId", sku,
					"purchaseToken", token, "developerPayload", developerPayload)).toString();
			mOwned.put(token, purchaseData);
			Intent answer = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData);
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0, answer,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mOwned.values()));
			return bundle;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return mOwned.remove(purchaseToken) != null ? 0 : 8;
		}
	}
}
