package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for MoPub's interstitial (the ad service is not rebuilt): a load answers through the
 * listener on the main looper; showing it is logged.
 */
public class MoPubInterstitial {

	public interface InterstitialAdListener {
		public void onInterstitialLoaded(MoPubInterstitial interstitial);
		public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
		public void onInterstitialShown(MoPubInterstitial interstitial);
		public void onInterstitialClicked(MoPubInterstitial interstitial);
		public void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private String mAdUnitId;
	private String mKeywords;
	private boolean mReady;
	private InterstitialAdListener mListener;

	public MoPubInterstitial(Activity activity, String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		mListener = listener;
	}

	public void setKeywords(String keywords) {
		mKeywords = keywords;
	}

	public String getKeywords() {
		return mKeywords;
	}

	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mReady = true;
					mListener.onInterstitialLoaded(MoPubInterstitial.this);
				}
			}
		});
	}

	public boolean isReady() {
		return mReady;
	}

	public boolean show() {
		if (!mReady) {
			return false;
		}
		mReady = false;
		Log.i("MoPub", "Interstitial shown: " + mAdUnitId);
		mListener.onInterstitialShown(this);
		return true;
	}

	public void destroy() {
		mReady = false;
		mListener = null;
	}
}
