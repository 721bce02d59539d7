/*
 * Binds the Play billing service and wraps three of its operations: setup, buying and listing
 * owned items. startSetup must succeed before launchPurchaseFlow or queryInventoryAsync do
 * anything; until then both report BILLING_UNAVAILABLE at once. A purchase runs in two halves:
 * launchPurchaseFlow stores the request code and listener, and handleActivityResult, which the
 * hosting activity feeds, matches them, parses and verifies the returned purchase, and reports.
 * Inventory queries page through owned items on a worker thread, keep only signature-verified ones
 * and post the result to the main looper. mService and mSetupDone are volatile, and each method
 * copies mService into a local before use, so a disconnect mid-call cannot null it underneath.
 */
package com.evtetec.Mickey_Google.Net.Goog.Purchasing.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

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
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

// Play in-app billing v3: binds the store's billing service, buys an item through the
// store screen, and queries owned items; every purchase must verify with the app's key.
public class IabHelper {

	/**
	 * Tag for warnings, and for the debug lines that logDebug writes only when debug logging is
	 * on.
	 */
	private static final String TAG = "IabHelper";

	// Billing response codes
	static final int OK = 0;
	static final int USER_CANCELED = 1;
	/**
	 * Also used for failures found locally: the bind fails, setup is not done, or the service
	 * refuses v3.
	 */
	static final int BILLING_UNAVAILABLE = 3;
	/**
	 * Used for failures this helper detects itself, such as a missing activity result, unreadable
	 * JSON or a remote exception, as well as for store errors.
	 */
	static final int ERROR = 6;

	/**
	 * Passed as the version argument to every service call; checkSupport fails setup unless the
	 * service answers OK for it.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Every call passes this type, so subscriptions are never queried or bought here.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Called with the outcome of startSetup; it is called again after each reconnect, since
	 * checkSupport reruns then.
	 */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/**
	 * The purchase is null unless parsing succeeded; a failed signature check still passes the
	 * parsed purchase with a failed result, so callers must test the result, not the purchase.
	 */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * The inventory is null only when setup was not done; after a failed query it may still hold
	 * purchases from pages read before the error.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	/**
	 * The application context, so holding it does not keep the calling activity alive.
	 */
	private final Context mContext;
	/**
	 * Base64 of an X.509-encoded RSA public key; verify decodes it afresh on every call.
	 */
	private final String mPublicKey;
	/**
	 * Bound to the main looper, so query results reach the listener on the UI thread whichever
	 * thread started the query.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebug = false;

	/**
	 * Set when the binder connects and cleared on disconnect; a null value makes every operation
	 * report BILLING_UNAVAILABLE instead of calling a dead binder.
	 */
	private volatile IInAppBillingService mService;
	/**
	 * True only after checkSupport has seen OK; a disconnect resets it, so calls fail fast until
	 * the service reconnects and passes the check again.
	 */
	private volatile boolean mSetupDone = false;

	// The purchase flow waiting for its activity result
	private int mRequestCode = -1;
	/**
	 * Together with mRequestCode, which starts at -1 so no result matches before a launch. The
	 * listener is cleared when its result is handled or the launch fails, so a later result with
	 * the same code is ignored.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebug = enable;
	}

	// Binds the billing service; the listener hears on the main thread whether in-app billing works.
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// After a disconnect, setup is treated as not done until the next
				// onServiceConnected.
				mService = null;
				mSetupDone = false;
			}

			public void onServiceConnected(ComponentName name, IBinder binder) {
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(binder);
				// Runs checkSupport on every connection, so a reconnect calls the setup listener
				// again.
				listener.onIabSetupFinished(checkSupport());
			}
		};
		// Android will not bind a service through an implicit intent, so the store's package is
		// named explicitly.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// A false return means no matching service could be bound; the listener is then called at
		// once, on the caller's thread, and no connection callback will follow.
		if (!mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	private IabResult checkSupport() {
		IInAppBillingService service = mService;
		if (service == null) {
			return new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		}
		try {
			// Any non-OK answer is folded into BILLING_UNAVAILABLE; the store's own code survives
			// only in the message text.
			int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
			if (response != OK) {
				return new IabResult(BILLING_UNAVAILABLE, "Billing v3 not supported (response " + response + ").");
			}
		} catch (RemoteException e) {
			return new IabResult(BILLING_UNAVAILABLE, "RemoteException while setting up in-app billing.");
		}
		// Reached only after the service answered OK, so mSetupDone never becomes true on a failed
		// check.
		mSetupDone = true;
		return new IabResult(OK, "Setup successful.");
	}

	// Starts the store screen for sku; its answer comes back through handleActivityResult.
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		IInAppBillingService service = mService;
		// Fails synchronously, before any store call, when setup has not completed or the service
		// has dropped.
		if (!mSetupDone || service == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_UNAVAILABLE, "Billing setup not done."), null);
			return;
		}
		try {
			logDebug("Constructing buy intent for " + sku);
			// extraData is passed as the developer payload, which comes back in the purchase JSON
			// as developerPayload.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// A null bundle gives ERROR and a bundle without RESPONSE_CODE gives OK, so only an
			// explicit non-zero code stops the flow here.
			int response = responseCode(buyIntentBundle);
			if (response != OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			// The store's own screen; it is started through the activity so that its answer
			// arrives in that activity's onActivityResult.
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored only once the buy intent is in hand, so an early failure leaves no pending
			// flow for handleActivityResult to match.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
			// The result arrives in the activity's onActivityResult with this requestCode, and the
			// activity must forward it to handleActivityResult or the listener is never called.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			// The listener may already be stored when the launch throws; clearing it means a stray
			// result with this request code cannot call the listener a second time.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(ERROR, "Failed to start purchase: " + e), null);
		}
	}

	// The activity forwards its results here; true if it was the purchase flow's.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or results arriving with no flow pending, are left
		// for the activity to handle itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so each launch reaches its listener at most once, even if
		// that listener starts a new flow.
		mPurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(ERROR, "Null data in IAB activity result."), null);
			return true;
		}
		// getExtras is null when the intent carries no extras, and responseCode then yields ERROR.
		int response = responseCode(data.getExtras());
		logDebug("Purchase result: resultCode " + resultCode + ", response " + response);
		// For example, RESULT_OK with code 0 takes this branch. RESULT_OK with code 5 takes the
		// next branch and reports 5. RESULT_CANCELED reports USER_CANCELED whatever the code.
		if (resultCode == Activity.RESULT_OK && response == OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (purchaseData == null) {
				listener.onIabPurchaseFinished(new IabResult(ERROR, "No purchase data in IAB activity result."), null);
				return true;
			}
			Purchase purchase;
			try {
				// Parsed before verification, so that a failed check can still name the sku and
				// hand the purchase back.
				purchase = new Purchase(purchaseData, signature);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(ERROR, "Failed to parse purchase data."), null);
				return true;
			}
			// verify rejects a null or empty signature, so an unsigned purchase never reaches the
			// success branch.
			if (!verify(purchaseData, signature)) {
				listener.onIabPurchaseFinished(new IabResult(ERROR, "Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(USER_CANCELED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(ERROR, "Unknown purchase response."), null);
		}
		return true;
	}

	// Queries owned items off the UI thread; the listener is called on the main looper.
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final IInAppBillingService service = mService;
		if (!mSetupDone || service == null) {
			listener.onQueryInventoryFinished(new IabResult(BILLING_UNAVAILABLE, "Billing setup not done."), null);
			return;
		}
		// Read on the caller's thread and captured, so the worker needs no access to mContext.
		final String packageName = mContext.getPackageName();
		// A new thread for each call; concurrent queries each fill their own Inventory.
		new Thread(() -> {
			Inventory inv = new Inventory();
			IabResult r;
			try {
				// Stops at the first failing page; purchases from earlier pages stay in inv and
				// are still delivered with the failed result.
				r = queryPurchases(service, packageName, inv);
			} catch (RemoteException e) {
				r = new IabResult(ERROR, "RemoteException while querying purchases.");
			}
			// Copied into an effectively final local so that the posted lambda can capture it.
			IabResult result = r;
			mMainHandler.post(() -> listener.onQueryInventoryFinished(result, inv));
		}, "IabHelper-queryInventory").start();
	}

	/**
	 * Calls getPurchases repeatedly, passing back each page's continuation token, until no token
	 * comes back, and adds verified purchases to inv as it goes.
	 */
	private IabResult queryPurchases(IInAppBillingService service, String packageName, Inventory inv) throws RemoteException {
		// A null token asks for the first page.
		String token = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, token);
			int response = responseCode(owned);
			// A failing page ends paging at once; pages already read stay in inv.
			if (response != OK) {
				return new IabResult(response, "Error querying owned items.");
			}
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> sigList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (dataList == null || sigList == null) {
				return new IabResult(ERROR, "Owned items answer lacks its lists.");
			}
			for (int i = 0; i < dataList.size(); i++) {
				String data = dataList.get(i);
				// A signature list shorter than the data list leaves the extra entries unsigned,
				// so verify rejects them and no index error is thrown.
				String sig = i < sigList.size() ? sigList.get(i) : null;
				// Entries that fail the check are logged and skipped, so the Inventory only ever
				// holds purchases signed with the app's key.
				if (!verify(data, sig)) {
					Log.w(TAG, "Purchase signature verification failed, dropped: " + data);
					continue;
				}
				try {
					// Inventory keys purchases by sku, so a later entry for the same sku replaces
					// an earlier one.
					inv.addPurchase(new Purchase(data, sig));
				} catch (JSONException e) {
					Log.w(TAG, "Unreadable purchase dropped: " + data);
				}
			}
			// A page carrying a token triggers another call with that token; a page without the
			// key, or with an empty value, ends the loop.
			token = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (token != null && !token.isEmpty());
		return new IabResult(OK, "Inventory query successful.");
	}

	// SHA1withRSA check against the app's key (base64 X.509); an unreadable key or signature is "not verified".
	private boolean verify(String data, String signature) {
		// Missing data or a missing signature means not verified, and the key is never decoded.
		if (data == null || signature == null || signature.isEmpty()) {
			return false;
		}
		try {
			// The key is rebuilt on every call; a malformed key throws here and is caught below as
			// not verified.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// Signs the exact UTF-8 bytes of the JSON as received; re-serializing the JSON could
			// change those bytes and fail the check.
			sig.update(data.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Signature not verified: " + e);
			return false;
		}
	}

	// RESPONSE_CODE of a store answer (int or long); absent means OK.
	private static int responseCode(Bundle b) {
		if (b == null) {
			return ERROR;
		}
		// Bundle.get returns the boxed value whatever its type, so both Integer and Long pass the
		// Number test; any other type counts as OK, the same as an absent code.
		Object o = b.get("RESPONSE_CODE");
		return o instanceof Number ? ((Number) o).intValue() : OK;
	}

	private void logDebug(String msg) {
		if (mDebug) {
			Log.d(TAG, msg);
		}
	}
}
