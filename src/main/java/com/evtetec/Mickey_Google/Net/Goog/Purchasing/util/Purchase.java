/*
 * Parses the store's purchase JSON once, in the constructor, into its fields. The raw string is
 * kept as well, since the signature must be checked against its exact bytes.
 */
package com.evtetec.Mickey_Google.Net.Goog.Purchasing.util;

import org.json.JSONException;
import org.json.JSONObject;

// An in-app purchase: the store's purchase JSON and its signature.
public class Purchase {

	/**
	 * Kept verbatim: re-serializing the parsed object could reorder or reformat it and break
	 * signature checks.
	 */
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// optString gives a default instead of throwing when a field is missing, so only JSON that
		// cannot be parsed makes the constructor throw.
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
