/*
 * Robolectric tests that drive MainActivity through IabHelper against the in-memory store of
 * IInAppBillingService.Stub, then check what reached Unity and the billing log by reading
 * ShadowLog. Each test starts the activity, triggers purchases and answers, and calls settle
 * before asserting. The store's paid flag and owned purchases are static, so they are reset around
 * every test.
 */
package com.ixratix.cl.hseng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MainActivity mActivity;

	@Before
	public void setUp() {
		IInAppBillingService.Stub.reset();
	}

	@After
	public void tearDown() {
		IInAppBillingService.Stub.reset();
	}

	@Test
	public void launchConsumesPackAlreadyPaidFor() throws Exception {
		IInAppBillingService.Stub.setPaid(true);
		// Buys rv_gold_2 on the store before the activity starts, so the launch-time query finds
		// it owned; the last assertion shows launch consumed it.
		IInAppBillingService.Stub.asInterface(null).getBuyIntent(3, "com.ixratix.cl.hseng", "rv_gold_2", "inapp", "");
		launch();
		assertEquals(List.of("AndroidManager.ConsumeFinishedListener: 5500"), unityMessages());
		assertTrue(billingLog().contains("price 5500, purchase {"));
		assertTrue(IInAppBillingService.Stub.asInterface(null).getPurchases(3, "com.ixratix.cl.hseng", "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void launchWithNothingOwnedTellsUnityNothing() {
		launch();
		assertTrue(unityMessages().isEmpty());
	}

	@Test
	public void paidPurchaseSendsPriceAndRefusedConsumeSendsFail() {
		launch();
		// The answer Intent is kept so that it can be delivered twice.
		Intent screenAnswer = paidPurchaseScreen(3);
		mActivity.onActivityResult(MainActivity.RC_BILLING, Activity.RESULT_OK, screenAnswer);
		settle();
		assertEquals(List.of("AndroidManager.ConsumeFinishedListener: 33000"), unityMessages());
		assertTrue(billingLog().contains("price 33000, purchase {"));
		// the same answer again: the store no longer owns it and refuses the consume
		mActivity.onActivityResult(MainActivity.RC_BILLING, Activity.RESULT_OK, screenAnswer);
		settle();
		assertEquals("AndroidManager.ConsumeFinishedListener: Fail", unityMessages().get(1));
	}

	@Test
	public void unpaidOrCanceledPurchaseSendsFail() {
		launch();
		// With the store unpaid, getBuyIntent answers 1, so no screen starts and Unity is told
		// Fail once.
		mActivity.purchaseIAB(0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Intent screenAnswer = paidPurchaseScreen(0);
		// RESULT_CANCELED maps to code 1 even with a paid answer, which gives the second Fail.
		mActivity.onActivityResult(MainActivity.RC_BILLING, Activity.RESULT_CANCELED, screenAnswer);
		settle();
		assertEquals(List.of("AndroidManager.ConsumeFinishedListener: Fail", "AndroidManager.ConsumeFinishedListener: Fail"), unityMessages());
	}

	@Test
	public void answerToAnotherRequestIsLeftUnhandled() {
		launch();
		Intent screenAnswer = paidPurchaseScreen(0);
		// A request code one off from RC_BILLING makes the helper return false without calling any
		// listener.
		assertFalse(MainActivity.mHelper_Billing.handleActivityResult(MainActivity.RC_BILLING + 1, Activity.RESULT_OK, screenAnswer));
		settle();
		assertTrue(unityMessages().isEmpty());
	}

	// Buys a pack with the store set paid, and gives back the answer of its purchase screen.
	Intent paidPurchaseScreen(int index) {
		IInAppBillingService.Stub.setPaid(true);
		mActivity.purchaseIAB(index);
		// The Intent recorded as started is the one getBuyIntent built, with RESPONSE_CODE 0 and
		// the purchase data, so it serves as the screen's answer.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	void launch() {
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
	}

	// Runs the helper's worker threads and the main looper until neither has work left.
	void settle() {
		// Loops because a callback run on the main looper can start a new worker whose post needs
		// another pass.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Joining a worker that has already finished returns at once.
				if (thread.getName().equals("IabHelper")) {
					try {
						thread.join();
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
				}
			}
		} while (!shadowOf(Looper.getMainLooper()).isIdle());
	}

	List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			messages.add(item.msg);
		}
		return messages;
	}

	String billingLog() {
		String log = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IABHELPER")) {
			log += item.msg + "\n";
		}
		return log;
	}
}
