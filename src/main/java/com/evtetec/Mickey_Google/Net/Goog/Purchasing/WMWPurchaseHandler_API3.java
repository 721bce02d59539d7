/*
 * Drives in-app purchases and restores through IabHelper and reports every outcome to the hosting
 * BaseActivity. The constructor starts billing setup asynchronously, and a failed setup clears
 * mIsSupported. After that, purchase, restore and item-info requests only tell the activity that
 * billing is unavailable. A purchase is launched with RC_REQUEST, so the activity must pass its
 * activity results to handleActivityResult before mPurchaseFinishedListener can run. A restore
 * queries the inventory and is answered in mGotInventoryListener. Both listeners read the shared
 * mSku and isRestoreRequest left by the latest request, so overlapping requests are all reported
 * against the most recent SKU.
 */
package com.evtetec.Mickey_Google.Net.Goog.Purchasing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.evtetec.GameApp.App.GlobalInfo.Constants;
import com.evtetec.GameApp.Net.IAPurchases.I_GlobalPurchaseHandler;
import com.evtetec.Mickey_Google.Net.Goog.Purchasing.util.IabHelper;
import com.evtetec.Mickey_Google.Net.Goog.Purchasing.util.IabResult;
import com.evtetec.Mickey_Google.Net.Goog.Purchasing.util.Inventory;
import com.evtetec.Mickey_Google.Net.Goog.Purchasing.util.Purchase;
import com.evtetec.common.BaseActivity;

public class WMWPurchaseHandler_API3 implements I_GlobalPurchaseHandler {

	/**
	 * Holds a single entry, and only its name is read, for the log line in requestPurchase.
	 */
	private static final CatalogEntry[] CATALOG = new CatalogEntry[] { new CatalogEntry(Constants.GOOGLE_IAP_CRANKY_SKU, "", Managed.MANAGED), };

	// Request code for the purchase flow
	static final int RC_REQUEST = 10001;

	private static final String TAG = "WMW-G-IAP";

	public static final String INITIALIZED = "Google_IAP_Initialized_3";

	IInAppBillingService mService;

	private Activity mActivity;

	private String mItemName;
	/**
	 * Holds the SKU of the latest request, and both listeners report success or failure against
	 * it.
	 */
	private String mSku;
	private String mPayloadContents = null;
	/**
	 * Starts true, so requests made before asynchronous setup finishes still go to the helper.
	 */
	private boolean mIsSupported = true;

	/**
	 * Passed to notifyPurchaseSuccess so the activity can tell a restore from a fresh purchase.
	 * requestPurchase sets it false and requestRestore sets it true.
	 */
	private boolean isRestoreRequest = false;

	private boolean willSendNotification = false;

	// The helper object
	IabHelper mHelper;

	private enum Managed {
		MANAGED, UNMANAGED
	}

	private static class CatalogEntry {
		public String sku;
		public String name;
		public Managed managed;

		public CatalogEntry(String sku, String name, Managed managed) {
			this.sku = sku;
			this.name = name;
			this.managed = managed;
		}
	}

	public WMWPurchaseHandler_API3(Activity activity, Handler handler) {

		mActivity = activity;

		mItemName = CATALOG[0].name;
		// Initial SKU. requestPurchase replaces it with its itemID, while requestRestore looks up
		// whatever value is current.
		mSku = "com.evtetec.wmmickey.goo.2207589.unlock1";

		// Google IAP base64EncodedPublicKey
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		// Setup runs asynchronously; until the callback runs, mIsSupported keeps its initial true.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// There was a problem setting up billing.
					complain("Problem setting up in-app billing: " + result);
					// Nothing in this class sets it back, so every later request takes the
					// not-supported branch.
					mIsSupported = false;
					return;
				}

				// Billing is set up.
				Log.d(TAG, "Setup successful. Querying purchase.");
			}
		});

	}

	public void enabled() {
		if (mServiceConn != null) {
		}
	}

	public void disabled() {
		
	}

	public void cleanup() {
		
	}

	// The activity forwards its results here for the purchase flow.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Gives the result to the helper, which decides whether it belongs to the flow started
		// with RC_REQUEST.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	ServiceConnection mServiceConn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	/**
	 * Verifies the developer payload of a purchase.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		// The payload is not checked; every purchase is accepted.
		return true;
	}

	void complain(String message) {
		// Only writes to the error log; the user sees nothing from this call.
		Log.e(TAG, "**** IAP Error: " + message);
	}

	// Make a purchase.
	public void requestPurchase(String itemID) {
		enabled();
		// Stored before the support check so the purchase listener reports against this itemID.
		mSku = itemID;
		if (!mIsSupported) {

			((BaseActivity) mActivity).notifyIAPAvailability(mIsSupported);

			Log.i(TAG, "IAP is not supported");
		} else {

			isRestoreRequest = false;
			Log.d(TAG, "buying: " + mItemName + " sku: " + mSku);
			// An empty developer payload is sent; verifyDeveloperPayload accepts it on return.
			String payload = "";
			mHelper.launchPurchaseFlow(mActivity, mSku, RC_REQUEST, mPurchaseFinishedListener, payload);
		}
	}

	// Restore a purchase.
	public void requestRestore() {

		enabled();

		if (!mIsSupported) {

			((BaseActivity) mActivity).notifyIAPAvailability(mIsSupported);

			Log.i(TAG, "IAP is not supported");
		} else {

			isRestoreRequest = true;
			Log.d(TAG, "restoring...");
			// The answer arrives in mGotInventoryListener, and isRestoreRequest is set first so a
			// found purchase is reported as restored.
			mHelper.queryInventoryAsync(mGotInventoryListener);
		}
	}

	// Request item info.
	public void requestItemInfo(String itemID, String itemName) {
		enabled();

		if (!mIsSupported) {

			((BaseActivity) mActivity).notifyProductInfoFailed(itemID);

			Log.i(TAG, "IAP is not supported");
		} else {

			Log.d(TAG, "requesting item info: " + itemName);

			// This launches the purchase flow for itemID rather than a details query, so it also
			// makes itemID the current mSku.
			requestPurchase(itemID);
		}
	}

	// Callback for when purchase request completes.
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				((BaseActivity) mActivity).notifyPurchaseFailed(mSku);

				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				((BaseActivity) mActivity).notifyPurchaseFailed(mSku);

				return;
			}

			// Have current sku purchase.
			if (purchase.getSku().equals(mSku)) {

				Log.d(TAG, "Purchase successful: " + mSku);

				((BaseActivity) mActivity).notifyPurchaseSuccess(mSku, isRestoreRequest);

			} else {
				((BaseActivity) mActivity).notifyPurchaseFailed(mSku);
			}
		}
	};

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			if (result.isFailure()) {
				// A failed query only logs, and the activity gets no callback for it.
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// Have current sku purchase.
			Purchase purchase = inventory.getPurchase(mSku);
			boolean verified = purchase != null && verifyDeveloperPayload(purchase);
			if (verified) {

				((BaseActivity) mActivity).notifyPurchaseSuccess(mSku, isRestoreRequest);
			}

			Log.d(TAG, "Initial inventory query finished;");
		}
	};

	@Override
	public void GPH_RequestPurchase(String itemID){
		requestPurchase(itemID);
	}

	@Override
	public void GPH_RequestPurchaseUpdate(){
		requestRestore();
	}

	@Override
	public void GPH_RequestAvailability(){
		
	}

	@Override
	public void GPH_RequestIAPProductInfo(String itemID, String itemName){
		Log.i("WMM", "GPH_RequestIAPProductInfo - itemID: " + itemID + ", itemName: " + itemName);
		requestItemInfo(itemID, itemName);
	}

	@Override
	public void GPH_Activate_appResume(){
		// Every resume re-queries the inventory, so an owned item is reported again as a restored
		// success.
		requestRestore();
	}

	@Override
	public void GPH_Suspend_appPause(){
		
	}

	/**
	 * When run, reports the current mSku to the activity as a failed purchase.
	 */
	private Runnable timerNotify = new Runnable() {
		public void run() {

			Log.i("WMP", "timerNotify notifyPurchaseFailed: " + mSku);

			((BaseActivity) mActivity).notifyPurchaseFailed(mSku);
		}
	};

}
