/*
 * Runs the ad-supported game screen. It stacks the game view, a hidden video view, a MoPub banner
 * parked below the screen, a cross-promo tile banner and an offer wall in one RelativeLayout, then
 * drives them from calls made by the game. Screen names given to showAdsWithScreenName pick a
 * banner ad unit, and isTablet chooses between phone and tablet ids. A loaded banner slides up
 * through animateBanner and slides back down on hideAds, with the banner's clickable flag serving
 * as its shown state. Interstitials are recreated on each request; launch ones show as soon as
 * they load, and post-game ones wait for showInterstitialPostGame.
 */
package com.evtetec.common;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evtetec.GameApp.Activities.Info.AppPackageInfo;
import com.evtetec.common.customcontrols.StretchVideoView;
import com.evtetec.mopub.OfferWallComponent;
import com.mopub.mobileads.MoPubConversionTracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.util.List;
import java.util.Timer;

/**
 * Registers itself as the listener on the banner, the tile banner and every interstitial it
 * creates, so all their load callbacks arrive in this class.
 */
public class WMWActivityFree extends WMWActivity
    implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener
{
  public static String TAG = "WMMF";

  // Mopub Ad Unit Ids
  private static String GOO_PRE_GAME_ZONE_ID = "YOUR_PRE_GAME_AD_UNIT_ID";
  /**
   * Phone and tablet ids come in pairs, and isTablet decides which one of each pair is used.
   */
  private static String GOO_POST_GAME_ZONE_ID = "YOUR_POST_GAME_AD_UNIT_ID";
  /**
   * showAds and onBannerLoaded test these ids with ==, which compares String references rather
   * than text, so which branch runs depends on receiving these same String objects.
   */
  private static String GOO_MAIN_MENU_ZONE_ID = "YOUR_MAIN_MENU_AD_UNIT_ID";
  private static String GOO_ALL_SCREENS_ZONE_ID = "YOUR_ALL_SCREENS_AD_UNIT_ID";
  private static String GOO_PRE_GAME_TABLET_ZONE_ID = "YOUR_PRE_GAME_TABLET_AD_UNIT_ID";
  private static String GOO_POST_GAME_TABLET_ZONE_ID = "YOUR_POST_GAME_TABLET_AD_UNIT_ID";
  private static String GOO_MAIN_MENU_TABLET_ZONE_ID = "YOUR_MAIN_MENU_TABLET_AD_UNIT_ID";
  private static String GOO_ALL_SCREENS_TABLET_ZONE_ID = "YOUR_ALL_SCREENS_TABLET_AD_UNIT_ID";
  private static String GOO_XPROMO_TILE_ZONE_ID = "YOUR_XPROMO_TILE_AD_UNIT_ID";
  private static String GOO_XPROMO_TABLET_TILE_ZONE_ID = "YOUR_XPROMO_TABLET_TILE_AD_UNIT_ID";
  private static String GOO_CARTOON_PAGE_ZONE_ID = "YOUR_CARTOON_PAGE_AD_UNIT_ID";
  private static String GOO_CARTOON_PAGE_TABLET_ZONE_ID = "YOUR_CARTOON_PAGE_AD_UNIT_ID";

  // Offer Wall ids
  private static final String GOO_OFFERWALL_ZONES[] =
      { "YOUR_OFFERWALL_AD_UNIT_ID_1", "YOUR_OFFERWALL_AD_UNIT_ID_2", "YOUR_OFFERWALL_AD_UNIT_ID_3" };
  /**
   * The offer-wall loop in switchToGameView indexes this array with the bound of
   * GOO_OFFERWALL_ZONES, so it needs at least as many entries as that array.
   */
  private static final String GOO_OFFERWALL_ZONES_TABLET[] =
      { "YOUR_OFFERWALL_TABLET_AD_UNIT_ID_1", "YOUR_OFFERWALL_TABLET_AD_UNIT_ID_2", "YOUR_OFFERWALL_TABLET_AD_UNIT_ID_3" };

  // ===========================================================
  // Fields
  // ===========================================================
  // Mopub Ads
  private MoPubInterstitial mInterstitial;
  /**
   * Created in switchToGameView; showRewardsWall and hideRewardsWall toggle it on the UI thread.
   */
  private OfferWallComponent _offerWall;

  /**
   * Becomes true only at the end of switchToGameView; until then showAds and onBannerLoaded ignore
   * every call.
   */
  protected boolean didInitAdView = false;
  protected String mZoneId = "";
  /**
   * Unit id last loaded into mBanner by showAds. A matching id reuses the loaded ad instead of
   * reloading, and clearing this field forces a fresh load.
   */
  protected String mPreZoneId = "";
  /**
   * Set when ads are hidden, and cleared by showAdsWithScreenName for every screen except
   * gameplay; while it is set, a banner that finishes loading stays down.
   */
  protected boolean shouldHideAds = false;
  /**
   * Pixel distance the banner slides in animateBanner, also used to place it that far above the
   * bottom edge.
   */
  protected int bannerHeight = 100;
  public String burstlyParams = null;
  /**
   * Starts at 0, so targeting uses age index 1 until setUserAge is called.
   */
  private int mUserAge = 0;
  private String mMoPubKeywords = "";
  // end: MoPub ads
  //
  private MoPubView mBanner;
  /**
   * Cross-promo tile whose position comes from updateMoPubTile and whose loading waits for
   * showMoPubTile.
   */
  private MoPubView mTileBanner;
  private List<MoPubTileManager> tiles;
  
  /**
   * Banner unit id for the current screen, reassigned by showAdsWithScreenName before each showAds
   * call.
   */
  private String bannerAdUnitID = GOO_MAIN_MENU_ZONE_ID;

  private boolean _didShowInterstitialOnLaunch = false;
  /**
   * Gate for showMainTileAd; showMoPubTile sets it once, and nothing in this class sets it back.
   */
  private boolean didInitTileAdView = false;

  private boolean didAdFetched = false;
  private boolean willPrecacheAds = false;
  /**
   * When true, onInterstitialLoaded keeps a loaded interstitial for showInterstitialPostGame
   * instead of showing it at once.
   */
  private boolean isPostGameInterstitial = false;

  /**
   * Cancelled in onDestroy along with the ad views.
   */
  private Timer mRequestAdTimer = new Timer();

  // Tile position and size
  float mPosX = -1;
  /**
   * Tile centre and size in parent pixels, written by updateMoPubTile. mPosX stays -1 until the
   * first update, and updateMoPubTilePos skips placement while it does.
   */
  float mPosY;
  float mSizeX;
  float mSizeY;

  // ===========================================================
  // Lifecyle
  // ===========================================================
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    new MoPubConversionTracker().reportAppOpen(this);
  }

  @Override
  public void switchToGameView() {

    AppPackageInfo appPkgInfo = SkuQuery_GetPackageInfo();

    // Create a relative layout to act as a container
    RelativeLayout v = new RelativeLayout(this);

    // Add game view
    _view = new WMWView(this, appPkgInfo.GetPackageName());
    // Added first, so the game view lies beneath the video view and ads added after it.
    v.addView(_view, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

    // Add video view (initially hidden)
    DisplayMetrics display = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(display);
    // Sized to the full display in pixels so the video can be stretched across the screen.
    this.videoView = new StretchVideoView(this, display.widthPixels, display.heightPixels);
    RelativeLayout.LayoutParams paramv = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    paramv.addRule(RelativeLayout.CENTER_VERTICAL);
    v.addView(this.videoView, paramv);
    // Hidden until playback; invisible views receive no touches, so the game below gets input
    // meanwhile.
    this.videoView.setVisibility(View.INVISIBLE);
    this.videoView.setClickable(true);
    this.videoView.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event)
      {
        // The first touch shows the skip prompt, and a later touch stops the video.
        // bVideoIsBeingTouched ignores a second press within 100 ms of the prompt, so a quick
        // double tap does not skip at once.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !bVideoIsBeingTouched)
        {
          if (!bSkipLabelShowing)
          {
            bSkipLabelShowing = true;
            bVideoIsBeingTouched = true;
            Toast.makeText(_view.getContext(), getLocalizedText("CINEMATIC_SKIP_PROMPT"), Toast.LENGTH_SHORT).show();
            mHandler.postDelayed(new Runnable() {
              public void run()
              {
                bVideoIsBeingTouched = false;
              }
            }, 100);
          }
          else
          {
            stopVideo();
          }
        }

        // Consumes every touch event, so while the video is visible nothing reaches the game view
        // underneath.
        return true;
      }
    });

    // Mopub Ads
    this.mBanner = new MoPubView(this);
    // Starts on the main-menu id; showAds switches the unit id later.
    this.mBanner.setAdUnitId(bannerAdUnitID);
    this.mBanner.setBannerAdListener(this);

    String tile_adUnitID = GOO_XPROMO_TILE_ZONE_ID;
    if (this.isTablet()) {
      tile_adUnitID = GOO_XPROMO_TABLET_TILE_ZONE_ID;
    }
    this.mTileBanner = new MoPubView(this);
    this.mTileBanner.setAdUnitId(tile_adUnitID);
    this.mTileBanner.setBannerAdListener(this);
    // end: Mopub ads

    // Set controller view and ads
    videoView.setMediaController(null);
    RelativeLayout.LayoutParams paramTR = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    paramTR.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    paramTR.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    RelativeLayout.LayoutParams paramC = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    paramC.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

    // position mopub ads
    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // A top margin equal to the display height puts the banner just below the visible area until
    // animateBanner moves it.
    param.setMargins(0, getDisplayHeight(), 0, 0);
    v.addView(this.mBanner, param);
    // Not clickable means not shown; showAds, hideAds and GetBannerAdHeight all read this flag.
    this.mBanner.setVisibility(View.GONE);
    this.mBanner.setClickable(false);

    param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // Default spot, 97 dip from the left and 120 dip above the bottom, kept until
    // updateMoPubTilePos applies a game-supplied position.
    param.setMargins(dipToPixel(97), getDisplayHeight() - dipToPixel(120), 0, 0);
    v.addView(this.mTileBanner, param);

    //OfferWall
    RelativeLayout.LayoutParams paramsOfferWall;
    // The offer wall takes 70% of each display dimension, e.g. a 1280x800 screen gives 896x560
    // pixels.
    int oWallWidthPx = (int)(getDisplayWidth() * .70);
    int oWallHeightPx = (int)(getDisplayHeight() * .70);

    paramsOfferWall = new RelativeLayout.LayoutParams(oWallWidthPx, oWallHeightPx);
    paramsOfferWall.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    paramsOfferWall.topMargin = dipToPixel(60);

    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.TOP;
    layoutParams.setMargins(0, 0, 0, 0);

    _offerWall = new OfferWallComponent(this, 1, paramsOfferWall, "offerWall", this);
    _offerWall.setAdLayoutParams(layoutParams);
    _offerWall.toggleDebugging(false); // disable debug logging
    _offerWall.setAdLayoutParams(layoutParams);
    v.addView(_offerWall);
    _offerWall.invalidate();
    // The same index picks either the phone or the tablet zone, so both arrays are walked in step.
    for (int i=0; i < GOO_OFFERWALL_ZONES.length; i++)
    {
      if(!isTablet()) {
        _offerWall.addBanner(GOO_OFFERWALL_ZONES[i]);
      } else {
        _offerWall.addBanner(GOO_OFFERWALL_ZONES_TABLET[i]);
      }
    }

    //end offerwall

    setContentView(v);

    // Set last so showAds and onBannerLoaded never touch views that do not exist yet.
    didInitAdView = true;
  }

  @Override
  protected void	onDestroy()
  {
    // Releases the ads and the timer so that they stop and let the activity go
    mRequestAdTimer.cancel();
    mBanner.destroy();
    mTileBanner.destroy();
    _offerWall.dispose();
    if(mInterstitial != null) {
        mInterstitial.destroy();
    }
    super.onDestroy();
  }
  
  private void showMainTileAd()
  {
	// Does nothing until showMoPubTile has enabled the tile, even on the main menu.
	if (this.mTileBanner != null && didInitTileAdView) {

		this.mTileBanner.loadAd();
		this.mTileBanner.setAutorefreshEnabled(true);
		this.mTileBanner.setVisibility(MoPubView.VISIBLE);
        this.mTileBanner.setClickable(true);
        this.mTileBanner.setEnabled(true);

        // Reapplies the last position given by updateMoPubTile, since loading does not place the
        // tile.
        updateMoPubTilePos();
      }
  }
  
  /**
   * Loads the banner when the zone changes, or slides in the already loaded ad when the same zone
   * is requested while the banner is down.
   */
  private void showAds(String zoneId)
  {
	if (didInitAdView) {

      Log.i("WMPF", "***** Show ads called for zone: " + zoneId);

      this.mBanner.setAutorefreshEnabled(true);
      
      // The main menu also brings up the cross-promo tile.
      if (zoneId == GOO_MAIN_MENU_ZONE_ID || bannerAdUnitID == GOO_MAIN_MENU_TABLET_ZONE_ID)
    	  showMainTileAd();
      
	  // when same id -> check ready status
      if (mPreZoneId.equalsIgnoreCase(zoneId)) {
        Log.i("WMPF", "***** same zoneid used! ");
        // Not clickable means the banner is down, so the cached ad slides back in; if it is
        // already up, it stays as is.
        if (!this.mBanner.isClickable()) {
          Log.i("WMPF", "***** show ads from cache! ");
          // use cached ads
          animateBanner(true);
        }
        // else wait for display ready event

      } else {
    	// A new zone reloads the banner, and onBannerLoaded then slides it in.
    	this.mBanner.setAdUnitId(zoneId);
    	this.mBanner.loadAd();
    	
        mPreZoneId = zoneId;
        // precache ad
        willPrecacheAds = false;
        // Records whether a banner was already showing when the zone changed.
        if (this.mBanner.isClickable()) {
          willPrecacheAds = true;
        }

      }
    }
  }
	
  @Override
  public void showAdsWithScreenName(final String screenName)
  {
    Log.i("WMPF", "***** show ads!: " + screenName );
    // Runs on the UI thread because it changes views, so the game may call it from any thread.
    runOnUiThread(new Runnable() {
      public void run()
      {
        
        // no banner during gameplay
        if(!screenName.equalsIgnoreCase("ST_Game"))
        {
          // Any screen other than gameplay allows ads again, undoing an earlier hide.
          shouldHideAds = false;
          
          if(screenName.equalsIgnoreCase("ST_MainMenu_v2"))
          {
        	  if(!isTablet())
        		  bannerAdUnitID = GOO_MAIN_MENU_ZONE_ID;
        	  else
        		  bannerAdUnitID = GOO_MAIN_MENU_TABLET_ZONE_ID;
          }
          
          else
          {
        	// Every other screen shares the all-screens unit id.
        	if(!isTablet())
        		bannerAdUnitID = GOO_ALL_SCREENS_ZONE_ID;
        	else
        		bannerAdUnitID = GOO_ALL_SCREENS_TABLET_ZONE_ID;
        	
        	// Clearing mPreZoneId makes showAds reload even though the id is the same. For
        	// example, going from another screen to ST_ResultsPortal keeps the all-screens id, but
        	// a fresh ad is fetched instead of reusing the old one.
        	if(screenName.equalsIgnoreCase("ST_MenuOverlay") || screenName.equalsIgnoreCase("ST_ResultsPortal"))
        		mPreZoneId = "";
          }

          showAds(bannerAdUnitID);
        }
        else // hide the ads
        {
          shouldHideAds = true;
          hideAds();
        }
      }
      
    });

  }

  /**
   * Autorefresh is turned off at once, while view changes are posted to the UI thread. When
   * already on the UI thread, as from showAdsWithScreenName, runOnUiThread runs them immediately.
   */
  public void hideAds() {
    this.shouldHideAds = true;
    this.mBanner.setAutorefreshEnabled(false);
    
    // Slides the banner out only if it is currently shown, so repeated calls do not restart the
    // animation.
    if (this.mBanner.isClickable()) {
      runOnUiThread(new Runnable() {

        public void run() {
            animateBanner(false);
        }
      });
    }

    this.mTileBanner.setAutorefreshEnabled(false);
    // The tile is simply made invisible and inert, with no animation.
    if (this.mTileBanner.isClickable()) {

      runOnUiThread(new Runnable() {

        public void run() {
            mTileBanner.setClickable(false);
            mTileBanner.setEnabled(false);
            mTileBanner.setVisibility(MoPubView.INVISIBLE);
        }
      });
    }
  }

  @Override
  public void hideAll() {
    hideAds();
  }

  /**
   * tileIndex is not used. Only the first call does anything: it enables the single tile banner
   * and shows it.
   */
  public void showMoPubTile(int tileIndex) {
    if (!this.didInitTileAdView) {
      runOnUiThread(new Runnable() {

        public void run() {
            didInitTileAdView = true;
            showMainTileAd();
        }

      });
    }
  }

  public void hideMoPubTile(int tileIndex) {
    // Hides the banner as well as the tile, and discards any interstitial, including one cached
    // for after the game.
    hideAds();
    if(mInterstitial != null) {
        mInterstitial.destroy();
        mInterstitial = null;
    }
  }

  /**
   * Reports no ad for any index.
   */
  public boolean tileHasAd(int tileIndex) {
    return false;
  }

  public boolean tileIsShowing(int tileIndex) {
    return false;
  }

  public void requestAdRefresh(int tileIndex) {
  }

  /**
   * Stores the geometry and places the tile on the UI thread; tileIndex and updateSize are not
   * used.
   */
  public void updateMoPubTile(final int tileIndex, float posX, float posY, float sizeX, float sizeY, boolean updateSize) {
    mPosX = posX;
    mPosY = posY;
    mSizeX = sizeX;
    mSizeY = sizeY;
    runOnUiThread(new Runnable() {
      public void run() {
        updateMoPubTilePos();
      }
    });
  }

  // Places the tile centered on (mPosX, mPosY) with size (mSizeX, mSizeY)
  private void updateMoPubTilePos() {
    // Margins pin all four sides inside the parent. For example, parent 1280x800, centre (640,400)
    // and size 200x100 give left 540, top 350, right 1280-(200+540)=540 and bottom 800-450=350.
    if(mPosX != -1 && mTileBanner != null)
    {
        View parent = (View)mTileBanner.getParent();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

          RelativeLayout.LayoutParams params = 
            new RelativeLayout.LayoutParams((int)mSizeX, (int)mSizeY);

          int pixelX = (int)(mPosX - mSizeX * 0.5f);
          int pixelY = (int)(mPosY - mSizeY * 0.5f);
          params.setMargins(pixelX, pixelY, parentWidth - ((int)mSizeX + pixelX), parentHeight - ((int)mSizeY + pixelY));
          mTileBanner.setLayoutParams(params);
    }
  }

  //
  // Mopub Animation
  //
  public void animateBanner(final boolean show)
  {
    int y = 0;
    
    // Showing marks the banner clickable before the slide starts, so showAds and GetBannerAdHeight
    // see it as up immediately; hiding clears the flag first for the same reason.
    if (show)
    {
      this.mBanner.setVisibility(MoPubView.VISIBLE);
      this.mBanner.setClickable(true);
    }
    else
    {
      this.mBanner.setClickable(false);
    }

    int fromy;
    int toy;
    
    // slide down when hiding, slide up when showing
    if (!show) {
      // TranslateAnimation offsets are relative to the layout position. Hiding moves from 0 down
      // to bannerHeight, e.g. 100 pixels, and showing comes up from 100 to 0.
      fromy = y;
      toy = y + bannerHeight;

    } else {
      fromy = y + bannerHeight;
      toy = y;
    }

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    // The banner is laid out bottom-aligned and centred horizontally, and the animation offsets
    // then move it from there.
    params.setMargins(0, getDisplayHeight() - bannerHeight, 0, 0);
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    this.mBanner.setLayoutParams(params);

    TranslateAnimation ta = new TranslateAnimation(0.0F, 0.0F, fromy, toy);

    ta.setDuration(500);
    // fillAfter keeps the end offset once the animation finishes, so a hidden banner stays pushed
    // down rather than jumping back.
    ta.setFillAfter(true);
    this.mBanner.startAnimation(ta);

    ta.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // After sliding out, quickCloseAds parks the banner off screen; after sliding in, it
            // is enabled for taps.
            if(!show) {
                quickCloseAds();
            } else {
                mBanner.setClickable(true);
                mBanner.setEnabled(true);
            }

        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    });
    
  }

  /**
   * Moves the banner back to its starting spot below the visible area and marks it hidden and
   * disabled.
   */
  private void quickCloseAds() {
      Log.i("WMPF", "****quickCloseAds***");
      this.mBanner.setClickable(false);
      this.mBanner.setEnabled(false);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.setMargins(0, getDisplayHeight(), 0, 0);
    this.mBanner.setLayoutParams(params);
  }

  public void onBannerAnimationEnd()
  {
    animateBanner(false);
  }

  private final Handler handler = new Handler();

  /**
   * Slides the banner out when run, by way of onBannerAnimationEnd.
   */
  private Runnable runHideAdsAnimation = new Runnable() {
    public void run() {
      onBannerAnimationEnd();
    }

  };
  /**
   * Tracks the onShow and onHide callbacks.
   */
  private boolean _showingAd = false;
  
  public float GetBannerAdHeight() {
    // Returns 0 while the banner is down or sliding out, since the clickable flag clears before
    // the animation; otherwise it returns the measured height in pixels.
    return !this.mBanner.isClickable() ? 0 : this.mBanner.getHeight();
  }

  @Override
  public void didLoad(String arg0, boolean arg1)
  {
    if (!this.shouldHideAds) {
      // When ads are not hidden, the zone last requested by showAds is recorded as the loaded one
      // by copying mPreZoneId into mZoneId.
      if (!this.mZoneId.equalsIgnoreCase(this.mPreZoneId)) {
        if (this.mBanner.isClickable()) {
        }
      }
    
      this.mZoneId = mPreZoneId;
    }
  }

  public void setBurstlyTargetParams(String params )
  {
    this.burstlyParams = params;
  }

  @Override
  public void adNetworkDismissFullScreen(String arg0) {}

  @Override
  public void adNetworkPresentFullScreen(String arg0) {}

  @Override
  public void adNetworkWasClicked(String arg0) {}

  @Override
  public void attemptingToLoad(String arg0) {}

  @Override
  public void failedToDisplayAds()
  {
  }

  @Override
  public void failedToLoad(String adZone)
  {
    // Logs the failure and hands it to failedToDisplayAds, which does nothing here.
    Log.e("WMW", "***burstly ads failedToLoad!");
    failedToDisplayAds();
  }

  @Override
  public void onCollapse() {}

  @Override
  public void onExpand(boolean arg0) {}

  @Override
  public void onHide() {
	_showingAd = false;
  }

  @Override
  public void onShow() {
	_showingAd = true;
  }

  @Override
  public void requestThrottled(int arg0)
  {
    Log.e("WMW", "***requestThrottled!");
  }

  @Override
  public void didPrecacheAd(String arg0) {}

  @Override
  public void finishRequestToServer() {}

  @Override
  public void startRequestToServer() {}

  //call these methods on showing and hiding the offer wall

  public void showRewardsWall()
  {
      // Posted to the UI thread so the game can call it from any thread.
      runOnUiThread(new Runnable() {
          public void run() {
              _offerWall.showAds();
          }
      });
  }

  public void hideRewardsWall()
  {
      runOnUiThread(new Runnable() {
          public void run() {
              _offerWall.hideAds();
          }
      });
  }
  
  private void createInterstial(String zoneId) {
    Log.d("WMPF", "createInterstial: " + zoneId);
    // This class is the listener, so the load result arrives in onInterstitialLoaded.
    mInterstitial = new MoPubInterstitial(this, zoneId);
    mInterstitial.setInterstitialAdListener(this);
    
    // Keywords are applied before load so the request carries the current age targeting.
    setMoPubKeywords();
    
    // Load data
    mInterstitial.load();
  }
  
  /**
   * Destroys any previous interstitial and starts loading a new one. Showing happens later, in
   * onInterstitialLoaded or showInterstitialPostGame. Exceptions are logged and not rethrown.
   */
  private void showInterstitial(String zoneId) {
      Log.d("WMPF", "showInterstitial: " + zoneId);
      try {
          if(mInterstitial != null) {
              mInterstitial.destroy();
          }
          createInterstial(zoneId);
      }
      catch(Exception ex) {
          Log.e("WMPF", "Failed to create interstitial");
      }
  }

  public void cacheInterstitialLaunch()
  {
  }

  public void showInterstitialLaunch()
  {
    // Skipped while a video plays. The post-game flag is cleared before posting, so the
    // interstitial shows as soon as it loads.
    if (!this.videoPlaying) {
        this.isPostGameInterstitial = false;
        runOnUiThread(new Runnable() {
            public void run() {
                String zoneId = GOO_PRE_GAME_ZONE_ID;
                if (isTablet()) {
                    zoneId = GOO_PRE_GAME_TABLET_ZONE_ID;
                }
                showInterstitial(zoneId);
            }
        });
    }
  }

  public void showInterstitialPregame() {
  }

  public void cacheInterstitialPostGame(int zoneIdx) {
      // zoneIdx is not used. Setting the flag makes the loaded interstitial wait for
      // showInterstitialPostGame.
      isPostGameInterstitial = true;
    runOnUiThread(new Runnable() {
        public void run() {
            String zoneId = GOO_POST_GAME_ZONE_ID;
            if (isTablet()) {
                zoneId = GOO_POST_GAME_TABLET_ZONE_ID;
            }
            showInterstitial(zoneId);
        }
    });
  }

  public void showInterstitialPostGame(int zoneIdx) {
    // Shows only an interstitial that is loaded and ready, and only while no video is playing;
    // otherwise nothing happens and nothing is retried.
    if (!this.videoPlaying && mInterstitial != null) {
        Log.d("WMPF", "showInterstitialPostGame!");
        if(mInterstitial.isReady()) {
            Log.d("WMPF", "post game interstitial ready!");
            mInterstitial.show();
        }
    }
  }
  
  private void createInterstitialInternal(String zoneId)
  {
    
    // Load data
    try {
      // Unlike showInterstitial, this does not destroy an existing interstitial before replacing
      // it.
      createInterstial(zoneId);
    } catch (Exception e) {
      Log.i("WMW", "Failed to create interstitial");
    }
  }

  public void buyFullVersion() {
    openURL(UPSELL_LINK);
  }

  // A tablet has at least 768x1024 scaled density-independent pixels
  public boolean isTablet()
  {
    // Screen pixels are divided by scaledDensity and compared in the current orientation. For
    // example, 1536x2048 at density 2 gives 768x1024, a tablet. The same screen in landscape,
    // 2048x1536, gives 1024x768, and 768 < 1024 makes it a phone.
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

    float singleDensityWidth, singleDensityHeight;
    float density = metrics.scaledDensity;
    // A density of zero or less counts as not a tablet, which also avoids dividing by it.
    if (density > 0) {
      singleDensityWidth = metrics.widthPixels / density;
      singleDensityHeight = metrics.heightPixels / density;
      Log.i(WMWActivityFree.TAG, String.format("singleDensityWidth: %d, singleDensityHeight: %d", (int)singleDensityWidth, (int)singleDensityHeight));
      if ((singleDensityWidth >= kMoPubTabletAdWidth) && (singleDensityHeight >= kMoPubTabletAdHeight)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public void onInterstitialLoaded(MoPubInterstitial interstitial) {
      Log.d("WMPF", "onInterstitialLoaded!");
      // Launch interstitials show here as soon as they load; post-game ones wait for
      // showInterstitialPostGame.
      if(interstitial.isReady()) {
          Log.d("WMPF", "Interstitial ready!");
          if(!isPostGameInterstitial) {
              mInterstitial.show();
          }
      }
  }
  
  @Override
  public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
  }

  @Override
  public void onInterstitialShown(MoPubInterstitial interstitial) {
  }

  @Override
  public void onInterstitialClicked(MoPubInterstitial interstitial) {
  }

  @Override
  public void onInterstitialDismissed(MoPubInterstitial interstitial) {
  }

  /**
   * Measured in density-independent units, matching the scaled sizes computed in isTablet.
   */
  private static final int kMoPubTabletAdWidth = 768;
  private static final int kMoPubTabletAdHeight = 1024;

  @Override
  public void onBannerLoaded(MoPubView banner)
  {
    Log.d("WMPF", "onBannerLoaded!!!");
    // The tile banner shares this listener, and its id is not in the list below, so a tile load
    // never slides the main banner in.
    didAdFetched = true;

    // Slides in only after switchToGameView has finished and while ads are not hidden for
    // gameplay.
    if ((this.didInitAdView) && (!this.shouldHideAds))
    {
        if ((banner.getAdUnitId() == GOO_MAIN_MENU_ZONE_ID || banner.getAdUnitId() == GOO_ALL_SCREENS_ZONE_ID)
            || (banner.getAdUnitId() == GOO_MAIN_MENU_TABLET_ZONE_ID || banner.getAdUnitId() == GOO_ALL_SCREENS_TABLET_ZONE_ID))
        {
            animateBanner(true);
        }
    }
  }

  @Override
  public void onBannerFailed(MoPubView moPubView, MoPubErrorCode errCode) {
  }

  @Override
  public void onBannerClicked(MoPubView moPubView) {
  }

  @Override
  public void onBannerExpanded(MoPubView moPubView) {
  }

  @Override
  public void onBannerCollapsed(MoPubView moPubView) {
  }

  public void setUserAge(int age) {
      Log.d("WMPF", "setUserAge: " + age);
      this.mUserAge = age;
      // Re-applies targeting at once to every ad object that already exists.
      setMoPubKeywords();
  }
  private void setMoPubKeywords(){
      // Commas become underscores because the keyword string separates entries with commas; for
      // example a model "X1,2" yields "X1_2".
      String deviceIdentifier = (Build.MANUFACTURER + " " + Build.MODEL).replace(",", "_");
      
      int ageTarget = getAgeIndexFromTable();
      mMoPubKeywords = String.format("DAS_rp_age:%d,DAS_rp_mon:0,DAS_rp_rot:0,DAS_rp_dev:%s",
              ageTarget, deviceIdentifier);
          
      Log.d("WMPF", "mMoPubKeywords: " + mMoPubKeywords);
      if(mBanner != null) {
          mBanner.setKeywords(mMoPubKeywords);
      }
      if(mTileBanner != null) {
          mTileBanner.setKeywords(mMoPubKeywords);
      }
      if(mInterstitial != null) {
          mInterstitial.setKeywords(mMoPubKeywords);
      }
        if(_offerWall != null) {
            // The same keywords go to the offer wall once per zone index.
            for (int i = 0; i < GOO_OFFERWALL_ZONES.length; i++)
            {
                _offerWall.setKeywords(mMoPubKeywords);
            }
        }
  }

  private int getAgeIndexFromTable()
  {
    int ageIndex = 0;
    // Maps age to a band index: negative gives 0, 0–3 gives 1, 4–6 gives 2, and so on up to 65 and
    // over, which gives 12. For example, age 20 falls in 18–24 and gives 7.
    if (this.mUserAge < 0)
      ageIndex = 0;
    else if ((this.mUserAge >= 0) && (this.mUserAge <= 3))
      ageIndex = 1;
    else if ((this.mUserAge >= 4) && (this.mUserAge <= 6))
      ageIndex = 2;
    else if ((this.mUserAge >= 7) && (this.mUserAge <= 9))
      ageIndex = 3;
    else if ((this.mUserAge >= 10) && (this.mUserAge <= 12))
      ageIndex = 4;
    else if ((this.mUserAge >= 13) && (this.mUserAge <= 15))
      ageIndex = 5;
    else if ((this.mUserAge >= 16) && (this.mUserAge <= 17))
      ageIndex = 6;
    else if ((this.mUserAge >= 18) && (this.mUserAge <= 24))
      ageIndex = 7;
    else if ((this.mUserAge >= 25) && (this.mUserAge <= 34))
      ageIndex = 8;
    else if ((this.mUserAge >= 35) && (this.mUserAge <= 44))
      ageIndex = 9;
    else if ((this.mUserAge >= 45) && (this.mUserAge <= 54))
      ageIndex = 10;
    else if ((this.mUserAge >= 55) && (this.mUserAge <= 64))
      ageIndex = 11;
    else if (this.mUserAge >= 65)
      ageIndex = 12;
    
    return ageIndex;
  }


}
