/*
 * onCreate first builds the views through the subclass's switchToGameView, then creates the
 * purchase handler, both asset managers and the Twitter client, in that order. Lifecycle events
 * are forwarded: resume and pause go to the purchase handler and the Doof asset manager. Activity
 * results go first to the purchase handler and reach the superclass only when it declines them.
 * playVideo and shareOnTwitter post their work through runOnUiThread, so they can be called from
 * any thread, while stopVideo touches the video view directly.
 */
package com.evtetec.common;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.evtetec.GameApp.Activities.Info.AppPackageInfo;
import com.evtetec.Mickey_Google.Net.Goog.Purchasing.WMWPurchaseHandler_API3;
import com.evtetec.common.customcontrols.StretchVideoView;
import com.evtetec.twitter.TwitterApp;

/**
 * The game activity: holds the engine's view, the cinematic video view, the purchase handler,
 * the asset managers and the Twitter client. The engine calls its public members; the ad
 * members do nothing here and are filled in by the free edition.
 */
public abstract class WMWActivity extends BaseActivity {

	/**
	 * The free edition's buyFullVersion opens a view intent whose data string equals this constant
	 * exactly, as AdsTest checks.
	 */
	public static final String UPSELL_LINK = "market://details?id=YOUR_FULL_VERSION_PACKAGE_NAME";

	// Twitter and TwitPic keys
	private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String TWITTER_SECRET_KEY = "YOUR_TWITTER_SECRET_KEY";
	private static final String TWITPIC_API_KEY = "YOUR_TWITPIC_API_KEY";

	/**
	 * Never assigned in this class; switchToGameView implementations set it.
	 */
	protected WMWView _view;
	/**
	 * Must be created in switchToGameView; playVideo and stopVideo use it without a null check.
	 */
	protected StretchVideoView videoView;
	protected boolean bVideoIsBeingTouched = false;
	/**
	 * Whether the skip prompt is showing; playVideo and stopVideo both reset it, so every video
	 * starts without the prompt.
	 */
	protected boolean bSkipLabelShowing = false;
	/**
	 * True from playVideo until stopVideo, whether the stop is manual or comes from the video
	 * completing.
	 */
	protected boolean videoPlaying = false;
	/**
	 * The field initialiser runs when the activity is constructed on the main thread, so this
	 * Handler posts to the main thread; it is shared with the purchase handler.
	 */
	protected Handler mHandler = new Handler();

	public WMWPurchaseHandler_API3 mPurchaseHandler;
	public DoofAssetAMPSManager mDoofAssetManager;
	public LevelOfWeekAssetManager mLevelOfWeekAssetManager;
	public TwitterApp mTwitter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before any manager is created, so the subclass's views exist by the time the
		// managers and the engine start.
		switchToGameView();

		// Must exist before onResume, onPause and onActivityResult, all of which call it without a
		// null check.
		mPurchaseHandler = new WMWPurchaseHandler_API3(this, mHandler);

		mDoofAssetManager = new DoofAssetAMPSManager(this);
		// Each asset manager is initialized right after it is constructed.
		mDoofAssetManager.initializeAMPS();
		mLevelOfWeekAssetManager = new LevelOfWeekAssetManager(this);
		mLevelOfWeekAssetManager.initializeAMPS();

		mTwitter = new TwitterApp(this, TWITTER_CONSUMER_KEY, TWITTER_SECRET_KEY, TWITPIC_API_KEY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwarded after super.onResume, so the activity is already resumed when the handler and
		// the Doof manager reactivate.
		mPurchaseHandler.GPH_Activate_appResume();
		mDoofAssetManager.onResumeAMPS();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// super.onPause runs first; the purchase handler and Doof manager are suspended after it.
		mPurchaseHandler.GPH_Suspend_appPause();
		mDoofAssetManager.onSuspendAMPS();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The purchase handler sees every result first; only the ones it does not claim reach
		// Activity's default handling.
		if (!mPurchaseHandler.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Builds the views and sets the content view.
	 */
	public abstract void switchToGameView();

	public AppPackageInfo SkuQuery_GetPackageInfo() {
		// Built afresh from the running package's name on every call.
		return new AppPackageInfo(getPackageName());
	}

	/**
	 * The text of the string resource named key.
	 */
	public String getLocalizedText(String key) {
		// getIdentifier returns 0 for an unknown name and getString(0) then throws
		// Resources.NotFoundException, so the key must name an existing string resource.
		return getString(getResources().getIdentifier(key, "string", getPackageName()));
	}

	/**
	 * Plays a cinematic in the video view; a tap shows the skip prompt, a second one stops it.
	 */
	public void playVideo(final String path) {
		runOnUiThread(new Runnable() {
			public void run() {
				// State is set before playback starts, so a new video never starts with the skip
				// prompt showing.
				videoPlaying = true;
				bSkipLabelShowing = false;
				videoView.setVisibility(View.VISIBLE);
				// Completion runs the same stopVideo as a manual stop, which hides the view and
				// clears both flags.
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						stopVideo();
					}
				});
				videoView.setVideoPath(path);
				videoView.start();
			}
		});
	}

	/**
	 * Touches the view without runOnUiThread, so the caller must already be on the UI thread.
	 */
	public void stopVideo() {
		videoView.stopPlayback();
		videoView.setVisibility(View.INVISIBLE);
		videoPlaying = false;
		bSkipLabelShowing = false;
	}

	public int getDisplayWidth() {
		// Read from the default display on every call rather than cached, so the value tracks the
		// current display metrics.
		return getDisplayMetrics().widthPixels;
	}

	public int getDisplayHeight() {
		return getDisplayMetrics().heightPixels;
	}

	private DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public int dipToPixel(int dip) {
		// Rounds to the nearest pixel. At density 1.5, 97 dip gives 97 × 1.5 + 0.5 = 146.0, so
		// 146; at density 2.0, 10 dip gives 20.5, truncated to 20.
		return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
	}

	public float pixelToDip(int pixel) {
		// No rounding: at density 1.5, 146 px gives about 97.33 dip, so pixelToDip(dipToPixel(x))
		// need not equal x.
		return pixel / getResources().getDisplayMetrics().density;
	}

	public void openURL(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Shares a message on Twitter with the game's screenshot: logs in first when no token is
	 * kept, then shows the post dialog.
	 */
	public void shareOnTwitter(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Stored on the client first, since both paths below, the immediate one and the
				// one after login, send whatever message the client holds.
				mTwitter.setMessageToPost(message);
				mTwitter.setListener(new TwitterApp.TwDialogListener() {
					public void onComplete(String value) {
						// Called once the login has succeeded
						if (mTwitter.hasAccessToken()) {
							mTwitter.sendTweet();
						}
					}

					public void onError(String value) {
						Toast.makeText(WMWActivity.this, value, Toast.LENGTH_LONG).show();
					}
				});
				// With a stored token the tweet goes out at once; otherwise authorize starts the
				// login, and the listener's onComplete sends the tweet afterwards.
				if (mTwitter.hasAccessToken()) {
					mTwitter.sendTweet();
				} else {
					mTwitter.authorize();
				}
			}
		});
	}

	// Ads: the free edition shows them
	public void showAdsWithScreenName(String screenName) {}

	/**
	 * Empty here; AdsTest shows that the free edition's version brings the banner height back to
	 * 0.
	 */
	public void hideAll() {}

	// Ad network callbacks
	public void didLoad(String adZone, boolean isInterstitial) {}

	public void failedToLoad(String adZone) {}

	public void failedToDisplayAds() {}

	public void attemptingToLoad(String adZone) {}

	public void didPrecacheAd(String adZone) {}

	public void adNetworkWasClicked(String adZone) {}

	public void adNetworkPresentFullScreen(String adZone) {}

	public void adNetworkDismissFullScreen(String adZone) {}

	public void requestThrottled(int seconds) {}

	public void startRequestToServer() {}

	public void finishRequestToServer() {}

	public void onShow() {}

	public void onHide() {}

	public void onExpand(boolean isFullScreen) {}

	public void onCollapse() {}
}
