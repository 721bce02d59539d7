package com.evtetec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStoreStandIn;
import com.evtetec.GameApp.App.GlobalInfo.Constants;
import com.evtetec.Mickey_Google.Net.Goog.Purchasing.util.Purchase;
import com.evtetec.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	static final String SKU = Constants.GOOGLE_IAP_CRANKY_SKU;

	/** The store screen that the purchase flow started hands its answer back to the activity. */
	static void storeScreenAnswers(Activity activity) {
		// Robolectric records the intent sender that the purchase flow started for a result.
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		Intent answer = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		// RESPONSE_CODE 0 gives RESULT_OK. Any other code gives RESULT_CANCELED, including a
		// missing extra, which defaults to 6.
		int resultCode = answer.getIntExtra("RESPONSE_CODE", 6) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, answer);
	}

	@Test
	public void purchaseThroughThePlayStoreEndsUnpaid() {
		WMWActivityFree activity = Host.start();
		// The restore on the first resume ran before the service was bound: a failure, no throw
		assertTrue(AdsTest.logged("Failed to query inventory: IabResult: Billing setup not done."));
		assertTrue(AdsTest.logged("Setup successful."));

		activity.mPurchaseHandler.GPH_RequestPurchase(SKU);
		storeScreenAnswers(activity);
		assertEquals("notifyPurchaseFailed(" + SKU + ")", Engine.calls.get(Engine.calls.size() - 1));

		// A request for an SKU other than the Cranky one also opens a store screen, and it fails
		// for that SKU.
		activity.mPurchaseHandler.GPH_RequestIAPProductInfo("other.item", "Other");
		storeScreenAnswers(activity);
		assertEquals("notifyPurchaseFailed(other.item)", Engine.calls.get(Engine.calls.size() - 1));

		activity.mPurchaseHandler.GPH_RequestPurchaseUpdate();
		Host.settle();
		assertTrue(AdsTest.logged("Query inventory was successful."));
		assertFalse(Engine.calls.toString().contains("notifyPurchaseSuccess"));
	}

	@Test
	public void withoutBillingServiceIAPIsUnavailable() {
		// This launch skips registerPlayStore, so no billing service is bound.
		WMWActivityFree activity = Host.start(Host.AMPS_SERVER);
		assertTrue(AdsTest.logged("Problem setting up in-app billing"));
		activity.mPurchaseHandler.GPH_RequestPurchase(SKU);
		assertEquals("notifyIAPAvailability(false)", Engine.calls.get(Engine.calls.size() - 1));
		activity.mPurchaseHandler.GPH_RequestIAPProductInfo(SKU, "Cranky");
		assertEquals("notifyProductInfoFailed(" + SKU + ")", Engine.calls.get(Engine.calls.size() - 1));
	}

	@Test
	public void paidPurchaseWithoutValidSignatureGrantsNothing() {
		PlayStoreStandIn store = Host.registerPlayStore();
		WMWActivityFree activity = Host.start(Host.AMPS_SERVER);
		store.setPaid(true);
		activity.mPurchaseHandler.GPH_RequestPurchase(SKU);
		storeScreenAnswers(activity);
		assertTrue(AdsTest.logged("Signature verification failed for sku " + SKU));
		assertEquals("notifyPurchaseFailed(" + SKU + ")", Engine.calls.get(Engine.calls.size() - 1));

		activity.mPurchaseHandler.GPH_RequestPurchaseUpdate();
		Host.settle();
		assertTrue(AdsTest.logged("Purchase signature verification failed, dropped"));
		assertFalse(Engine.calls.toString().contains("notifyPurchaseSuccess"));
	}

	@Test
	public void storeAnswersThatAreNotAPurchaseFail() {
		WMWActivityFree activity = Host.start();
		String json = "{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"tok\",\"developerPayload\":\"pay\"}";
		// The four answers are: purchase data with no signature, data with a signature that does
		// not verify, error code 6, and code 0 delivered as RESULT_CANCELED.
		Intent[] answers = {
			new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json),
			new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "bm90IGEgc2lnbmF0dXJl"),
			new Intent().putExtra("RESPONSE_CODE", 6),
			new Intent().putExtra("RESPONSE_CODE", 0) };
		// The last answer is canceled although its code is 0, and it is logged as response 1.
		int[] resultCodes = { Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_CANCELED };
		String[] messages = { "Signature verification failed", "Signature verification failed", "Problem purchasing item. (response 6)", "User canceled. (response 1)" };
		for (int i = 0; i < answers.length; i++) {
			Engine.calls.clear();
			activity.mPurchaseHandler.GPH_RequestPurchase(SKU);
			// The request code of the flow just started is reused so that onActivityResult matches
			// it.
			int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
			shadowOf(activity).callOnActivityResult(requestCode, resultCodes[i], answers[i]);
			assertTrue(messages[i], AdsTest.logged("Error purchasing: IabResult: " + messages[i]));
			// Engine.calls is cleared each round, so every failed answer must give exactly one
			// call.
			assertEquals("[notifyPurchaseFailed(" + SKU + ")]", Engine.calls.toString());
		}
	}

	@Test
	public void purchaseDataIsParsed() throws Exception {
		Purchase purchase = new Purchase("{\"productId\":\"a.sku\",\"purchaseToken\":\"tok\",\"developerPayload\":\"pay\"}", "sig");
		assertEquals("a.sku", purchase.getSku());
		assertEquals("tok", purchase.getToken());
		assertEquals("pay", purchase.getDeveloperPayload());
	}
}
