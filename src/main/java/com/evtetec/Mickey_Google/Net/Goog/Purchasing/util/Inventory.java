/*
 * Filled only by IabHelper's query, since addPurchase is package-private. It holds one entry per
 * sku, and the last one added wins.
 */
package com.evtetec.Mickey_Google.Net.Goog.Purchasing.util;

import java.util.HashMap;
import java.util.Map;

// Owned items whose signature verified, by sku.
public class Inventory {

	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	// The owned purchase of sku, or null.
	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchases.put(p.getSku(), p);
	}
}
