/*
 * Requests arrive keyed by item ID. The last two methods follow the activity lifecycle:
 * WMWActivity calls them from onResume and onPause.
 */
package com.evtetec.GameApp.Net.IAPurchases;

// What the engine asks of a store's purchase handler.
public interface I_GlobalPurchaseHandler {

	void GPH_RequestPurchase(String itemID);

	void GPH_RequestPurchaseUpdate();

	void GPH_RequestAvailability();

	void GPH_RequestIAPProductInfo(String itemID, String itemName);

	void GPH_Activate_appResume();

	void GPH_Suspend_appPause();
}
