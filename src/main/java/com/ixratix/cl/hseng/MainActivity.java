/*
 * Connects a Unity game to in-app billing through IabHelper, for six gold products. onCreate
 * stores the activity in the static mes and builds the helper. After setup succeeds, it queries
 * owned purchases and consumes each one. purchaseIAB starts a purchase flow, and its result comes
 * back through onActivityResult into mPurchaseFinishedListener, which consumes the item.
 * mConsumeFinishedListener then sends a billing log and tells the Unity object "AndroidManager"
 * either the price or "Fail". All listeners share the static helper and the parallel product
 * arrays.
 */
package com.ixratix.cl.hseng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

public class MainActivity extends UnityPlayerActivity {


	/////billing////
	// Debug tag, for logging
	protected static final String TAG = null;
	static IabHelper mHelper_Billing;
	public static Context mes;
	static String IXRATIX_GAMEID = "YOUR_GAME_ID";

	static final int RC_BILLING = 20000;


	/**
	 * Parallel to productPrices, so index i names the product whose price is productPrices[i].
	 * purchaseIAB's index selects from this array.
	 */
	public static final String[] productIDs = { "rv_gold_1", "rv_gold_2", "rv_gold_3","rv_gold_4","rv_gold_5", "rv_gold_6"};

	/**
	 * The listener loops run to this count rather than to the array length, so it must equal the
	 * length of both arrays (six).
	 */
	static final int MAXSKUCOUNT = 6;




	/**
	 * Price reported for the product at the same index; for example, "rv_gold_3" at index 2 maps
	 * to 11000.
	 */
	static final int[] productPrices = { 1100, 5500, 11000, 33000, 55000, 99000 };



	/**
	 * On failure it returns without consuming anything. Otherwise it consumes every owned known
	 * product, so purchases left from earlier sessions still reach mConsumeFinishedListener and
	 * Unity.
	 */
	static IabHelper.QueryInventoryFinishedListener mQueryInvFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				Log.d("Unity", "Failed to query inventory: " + result);
				return;
			}

			ArrayList<Purchase> purchaseList = new ArrayList<Purchase>();

			for (String productId : productIDs) {
				if (inventory.hasPurchase(productId) == true) {
					Purchase inappPurchase = inventory.getPurchase(productId);
					purchaseList.add(inappPurchase);
				}
			}


			for (Purchase aPurchase : purchaseList) {
				Log.d(TAG, "Found unprocessed purchase. Consuming it.");

				mHelper_Billing.consumeAsync(aPurchase, mConsumeFinishedListener);
			}


			return;
		}
	};

	/**
     * 조회한 상품을 사용하기 위한 과정
     */
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // On success it finds the index whose ID matches the SKU, then logs and reports that
        // price. A SKU outside productIDs sends nothing to Unity.
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if (result.isSuccess()) {

                //구매한 상품이 구글서버에서 소비되었습니다.
                //여기서 성공/실패에 따라 아이템 소비처리를 해주시면 됩니다.

            	for(int i=0;i< MAXSKUCOUNT ;i++) {
					if (purchase.getSku().equals(productIDs[i]) == true) {
		                mHelper_Billing.sendBillingLog(purchase.getOriginalJson(), productPrices[i]);

						// Unity receives the price as a decimal string, such as "5500" for
						// rv_gold_2. Failures use the same method with "Fail", so the receiver
						// must tell the two apart.
						UnityPlayer.UnitySendMessage ("AndroidManager", "ConsumeFinishedListener", Integer.toString(productPrices[i]));
					}
				}

            }

            else {
                Log.d(TAG, "Error while consuming: " + result);
                UnityPlayer.UnitySendMessage ("AndroidManager", "ConsumeFinishedListener", "Fail"  );
            }
        }
    };

	
	/**
	 * A failed purchase reports "Fail" and is not consumed. A successful purchase is consumed only
	 * if its SKU is in productIDs.
	 */
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result,	Purchase purchase) {
			
			Log.d("Unity", "onIabPurchaseFinished In");

			if (result.isFailure()) {

				Log.d("Unity", "onIabPurchaseFinished In2 " + result  );
				Log.d(TAG, "Error purchasing: " + result);
				Log.d("Unity", "onIabPurchaseFinished In3 " + result  );
				UnityPlayer.UnitySendMessage ("AndroidManager", "ConsumeFinishedListener", "Fail"  );

				return;
			}
			
			Log.d("Unity", "onIabPurchaseFinished In3 " + result  );

			for(int i=0;i< MAXSKUCOUNT ;i++)
			{
				if(purchase.getSku().equals(productIDs[i])==true)
				{
					mHelper_Billing.consumeAsync(purchase, mConsumeFinishedListener);
				}
			}
		
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Must be set before initGoogleIABillingV3, because the helper constructor and purchaseIAB
	    // cast mes to Activity.
	    mes = this;
	    initGoogleIABillingV3();
	    Log.d("Unity", "aaaa");
	}

	public void initGoogleIABillingV3() 
	{
		mHelper_Billing = new IabHelper( (Activity) mes, IXRATIX_GAMEID );


        mHelper_Billing.enableDebugLogging(true, "IABHELPER");


		// Setup finishes asynchronously. The inventory query runs only after it succeeds, and a
		// failure sends nothing to Unity.
		mHelper_Billing.startSetup(
        new IabHelper.OnIabSetupFinishedListener() {
		
		public void onIabSetupFinished(IabResult result) {

			// 초기 설정이 끝났을 때 콜백입니다.
			// 성공/실패 여부에 따라 다양한 결과 처리를 해주시면 됩니다.
			if (!result.isSuccess()) {
				Log.d(TAG, "Problem setting up in-app billing: " + result);
				return;
			}


					// Query owned purchases for all known products
					ArrayList<String> additionalSkuList = new ArrayList<String>();
					additionalSkuList.add("rv_gold_1");
	                additionalSkuList.add("rv_gold_2");
	                additionalSkuList.add("rv_gold_3");
	                additionalSkuList.add("rv_gold_4");
	                additionalSkuList.add("rv_gold_5");
	                additionalSkuList.add("rv_gold_6");

					// The list matches productIDs, so details are fetched for the same six
					// products that the listener checks.
					mHelper_Billing.queryInventoryAsync (true, additionalSkuList, mQueryInvFinishedListener);

					
			
		}

        });
	}

	// helper method for buy
	public void purchaseIAB(int aIndex) {
		Log.d("Unity", "purchaseIAB " + aIndex );
		try {

			// Posts the launch to the UI thread, so purchaseIAB returns before the flow starts.
			// aIndex must be from 0 to 5.
			runOnUiThread(new Runnable() { 
			    @Override
			    public void run() {
			    	// RC_BILLING comes back as the requestCode in onActivityResult, which lets the
			    	// helper recognise this flow.
			    	mHelper_Billing.launchPurchaseFlow((Activity) mes, productIDs[aIndex], RC_BILLING, mPurchaseFinishedListener );
			    	Log.d("Unity", "purchaseIAB launchPurchaseFlow Go " + aIndex );
			    }
			});

        } catch (Exception e) {
        	Log.d("Unity", e.getMessage() );
        }
		

	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		Log.d("Unity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The helper decides whether the result belongs to its purchase flow, and if so it invokes
        // mPurchaseFinishedListener. The two branches differ only in what they log.
        if (!mHelper_Billing.handleActivityResult(requestCode, resultCode, data)) {
            Log.d("Unity", "onActivityResult handled by IABUtil. aa");
        }
        else
        {
        	Log.d("Unity", "onActivityResult handled by IABUtil. bb");
        }
    }
}
