/*
 * Compile-time constants, which Java inlines into every class that reads them, so editing one
 * means recompiling those classes.
 */
package com.evtetec.GameApp.App.GlobalInfo;

public class Constants {

	// Google Play in-app item: unlocks the full game
	public static final String GOOGLE_IAP_CRANKY_SKU = "com.evtetec.wmmickey.goo.2207589.unlock1";
}
