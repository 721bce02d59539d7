package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for MoPub's conversion tracker (the ad service is not rebuilt): the report is logged.
 */
public class MoPubConversionTracker {

	public void reportAppOpen(Context context) {
		Log.i("MoPub", "App open reported: " + context.getPackageName());
	}
}
