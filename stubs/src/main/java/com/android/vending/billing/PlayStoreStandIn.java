// Stands in for the Play Store billing service (in-app billing v3); answers unpaid:
// nothing owned, and the store screen of a purchase answers "user canceled".
// Only a test's own setPaid(true) makes it answer paid.
package com.android.vending.billing;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

public class PlayStoreStandIn extends IInAppBillingService.Stub {

	private final Context mContext;
	private final SecureRandom mRandom = new SecureRandom();

	private boolean mPaid = false;
	private String mSku;          // sku of the last getBuyIntent call
	private String mPurchaseData; // the paid purchase, once made
	private String mSignature;

	public PlayStoreStandIn(Context context) {
		mContext = context;
	}

	// Test hook: paid makes purchases succeed and be owned; unpaid (default) owns nothing.
	public synchronized void setPaid(boolean paid) {
		mPaid = paid;
		mPurchaseData = null;
		mSignature = null;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		mSku = sku;
		// The store screen's answer, as the Play Store would hand it to onActivityResult
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		if (mPaid) {
			makePurchase(packageName, sku, developerPayload);
			screen.putExtra("RESPONSE_CODE", 0);
			screen.putExtra("INAPP_PURCHASE_DATA", mPurchaseData);
			screen.putExtra("INAPP_DATA_SIGNATURE", mSignature);
		} else {
			screen.putExtra("RESPONSE_CODE", 1);
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> sigs = new ArrayList<String>();
		if (mPaid && mSku != null) {
			if (mPurchaseData == null) {
				makePurchase(packageName, mSku, "");
			}
			skus.add(mSku);
			data.add(mPurchaseData);
			sigs.add(mSignature);
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
		return b;
	}

	// A fresh purchase of sku; the stand-in has no store key, so its signature is random bytes.
	private void makePurchase(String packageName, String sku, String developerPayload) {
		try {
			JSONObject o = new JSONObject();
			o.put("orderId", "GPA.STANDIN-" + UUID.randomUUID());
			o.put("packageName", packageName);
			o.put("productId", sku);
			o.put("purchaseTime", System.currentTimeMillis());
			o.put("purchaseState", 0);
			o.put("developerPayload", developerPayload == null ? "" : developerPayload);
			o.put("purchaseToken", UUID.randomUUID().toString());
			mPurchaseData = o.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		byte[] sig = new byte[256];
		mRandom.nextBytes(sig);
		mSignature = Base64.encodeToString(sig, Base64.NO_WRAP);
		mSku = sku;
	}
}
