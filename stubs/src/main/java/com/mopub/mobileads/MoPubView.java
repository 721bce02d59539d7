package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for MoPub's banner view (the ad service is not rebuilt): a load answers through the
 * listener on the main looper and shows a plain solid placeholder creative.
 */
public class MoPubView extends FrameLayout {

	public interface BannerAdListener {
		public void onBannerLoaded(MoPubView banner);
		public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
		public void onBannerClicked(MoPubView banner);
		public void onBannerExpanded(MoPubView banner);
		public void onBannerCollapsed(MoPubView banner);
	}

	private String mAdUnitId;
	private String mKeywords;
	private boolean mAutorefreshEnabled;
	private BannerAdListener mListener;

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return mAdUnitId;
	}

	public void setKeywords(String keywords) {
		mKeywords = keywords;
	}

	public String getKeywords() {
		return mKeywords;
	}

	public void setAutorefreshEnabled(boolean enabled) {
		mAutorefreshEnabled = enabled;
	}

	public boolean getAutorefreshEnabled() {
		return mAutorefreshEnabled;
	}

	public void setBannerAdListener(BannerAdListener listener) {
		mListener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// The creative: a solid block whose colour follows the ad unit
				removeAllViews();
				TextView creative = new TextView(getContext());
				creative.setText("Ad");
				creative.setTextColor(Color.WHITE);
				creative.setGravity(Gravity.CENTER);
				creative.setBackgroundColor(Color.HSVToColor(new float[] { (String.valueOf(mAdUnitId).hashCode() & 0xff) * 1.4f, 0.8f, 0.6f }));
				float density = getResources().getDisplayMetrics().density;
				addView(creative, new LayoutParams((int) (320 * density), (int) (50 * density)));
				if (mListener != null) {
					mListener.onBannerLoaded(MoPubView.this);
				}
			}
		});
	}

	public void destroy() {
		removeAllViews();
		mListener = null;
	}
}
