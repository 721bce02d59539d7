/*
 * Robolectric tests of the free edition's ads. Each test gets an activity from Host.start and
 * advances the main looper by hand with run, so posted ad work happens only inside run calls.
 * Views are found by position: child indexes the children of the content view's first child, with
 * 2 the banner, 3 the tile and 4 the offer wall, and that first child is the RelativeLayout that
 * tests add their own views to. Placement is read back from RelativeLayout margins, sizes and
 * visibility, and some outcomes only from log lines captured by ShadowLog.
 */
package com.evtetec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evtetec.mopub.OfferWallComponent;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * Positional lookup, so reordering views in the free edition's layout breaks every test that
	 * uses this helper.
	 */
	static View child(WMWActivityFree activity, int index) {
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		return ((ViewGroup) root.getChildAt(0)).getChildAt(index);
	}

	static List<MoPubView> offerWallBanners(WMWActivityFree activity) {
		// The wall's first child holds a group whose children are the banners, one MoPubView each;
		// the cast fails if any child is not a MoPubView.
		ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) child(activity, 4)).getChildAt(0)).getChildAt(0);
		List<MoPubView> banners = new ArrayList<MoPubView>();
		for (int i = 0; i < list.getChildCount(); i++) {
			banners.add((MoPubView) list.getChildAt(i));
		}
		return banners;
	}

	static void run(int millis) {
		// Runs the main-looper tasks that fall due within the next millis of simulated time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static boolean logged(String message) {
		// Searches every log line captured so far for a substring, so a message logged in an
		// earlier step of the same test still matches.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void bannerFollowsTheScreen() {
		WMWActivityFree activity = Host.start();
		MoPubView banner = (MoPubView) child(activity, 2);
		MoPubView tile = (MoPubView) child(activity, 3);
		// The default qualifiers give a phone-sized screen, and before any ad is shown the banner
		// height is 0.
		assertFalse(activity.isTablet());
		assertEquals(0, activity.GetBannerAdHeight(), 0);

		activity.showMoPubTile(0);
		// The main-menu screen gives the banner the main-menu unit and a positive height, and the
		// tile shown just before stays visible.
		activity.showAdsWithScreenName("ST_MainMenu_v2");
		run(1000);
		assertEquals("YOUR_MAIN_MENU_AD_UNIT_ID", banner.getAdUnitId());
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(activity.GetBannerAdHeight() > 0);
		assertEquals(View.VISIBLE, tile.getVisibility());

		// On ST_Game the banner is pushed off screen: its top margin equals the display height,
		// its reported height is 0 and the tile is hidden.
		activity.showAdsWithScreenName("ST_Game");
		run(1000);
		assertEquals(0, activity.GetBannerAdHeight(), 0);
		assertEquals(activity.getDisplayHeight(), ((RelativeLayout.LayoutParams) banner.getLayoutParams()).topMargin);
		assertEquals(View.INVISIBLE, tile.getVisibility());

		// Returning to the main menu reuses the cached ad, which only the log line shows.
		activity.showAdsWithScreenName("ST_MainMenu_v2");
		run(1000);
		assertTrue(logged("show ads from cache"));
		assertTrue(activity.GetBannerAdHeight() > 0);

		// A screen with no unit of its own, such as ST_Options, falls back to the all-screens
		// unit.
		activity.showAdsWithScreenName("ST_Options");
		run(1000);
		assertEquals("YOUR_ALL_SCREENS_AD_UNIT_ID", banner.getAdUnitId());

		// hideAll brings the banner height back to 0.
		activity.hideAll();
		run(1000);
		assertEquals(0, activity.GetBannerAdHeight(), 0);

		// Leaving the activity releases its ads
		Host.controller.destroy();
		// Release is checked by the banner and the tile holding no child views after destroy.
		assertEquals(0, banner.getChildCount());
		assertEquals(0, tile.getChildCount());
	}

	/**
	 * The qualifiers give a 768 by 1024 dp screen, which isTablet reports as a tablet; the banner,
	 * the tile and the first offer-wall banner then all use tablet units.
	 */
	@Test
	@Config(qualifiers = "w768dp-h1024dp")
	public void tabletUsesTabletZones() {
		WMWActivityFree activity = Host.start();
		assertTrue(activity.isTablet());
		activity.showAdsWithScreenName("ST_MainMenu_v2");
		run(1000);
		assertEquals("YOUR_MAIN_MENU_TABLET_AD_UNIT_ID", ((MoPubView) child(activity, 2)).getAdUnitId());
		assertEquals("YOUR_XPROMO_TABLET_TILE_AD_UNIT_ID", ((MoPubView) child(activity, 3)).getAdUnitId());
		assertEquals("YOUR_OFFERWALL_TABLET_AD_UNIT_ID_1", offerWallBanners(activity).get(0).getAdUnitId());
	}

	@Test
	public void tileIsPlacedAndHidden() {
		WMWActivityFree activity = Host.start();
		MoPubView tile = (MoPubView) child(activity, 3);
		activity.showMoPubTile(0);
		run(100);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tile.getLayoutParams();
		assertEquals(View.VISIBLE, tile.getVisibility());
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.width);
		// Before any update the tile wraps its content, with a left margin of 97 dip converted by
		// dipToPixel.
		assertEquals(activity.dipToPixel(97), params.leftMargin);

		// These arguments give width 100, height 80, left margin 150 and top margin 110, as
		// asserted below.
		activity.updateMoPubTile(0, 200, 150, 100, 80, true);
		run(100);
		params = (RelativeLayout.LayoutParams) tile.getLayoutParams();
		assertEquals(100, params.width);
		assertEquals(80, params.height);
		assertEquals(150, params.leftMargin);
		assertEquals(110, params.topMargin);

		// Hiding the tile leaves it INVISIBLE, keeping its place in the layout.
		activity.hideMoPubTile(0);
		run(100);
		assertEquals(View.INVISIBLE, tile.getVisibility());
	}

	@Test
	public void offerWallShowsAndHides() {
		WMWActivityFree activity = Host.start();
		View wall = child(activity, 4);
		activity.showRewardsWall();
		run(100);
		assertEquals(View.VISIBLE, wall.getVisibility());
		// Showing the wall makes it visible with 3 banners, each visible and holding exactly one
		// child view.
		assertEquals(3, offerWallBanners(activity).size());
		for (MoPubView banner : offerWallBanners(activity)) {
			assertEquals(View.VISIBLE, banner.getVisibility());
			assertEquals(1, banner.getChildCount());
		}
		// Hiding uses GONE rather than INVISIBLE and turns autorefresh off on every banner.
		activity.hideRewardsWall();
		run(100);
		assertEquals(View.GONE, wall.getVisibility());
		for (MoPubView banner : offerWallBanners(activity)) {
			assertFalse(banner.getAutorefreshEnabled());
		}
	}

	/**
	 * Builds, dispatches and recycles one event per call, so a gesture is a series of separate
	 * calls with the same action timing.
	 */
	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void offerWallPassesTapsThrough() {
		WMWActivityFree activity = Host.start();
		// The same checks run for both orientations; each round adds a new 12-banner wall sized
		// 300 by 200 px to the layout.
		for (int orientation : new int[] {LinearLayout.HORIZONTAL, LinearLayout.VERTICAL}) {
			OfferWallComponent wall = new OfferWallComponent(activity, orientation, null, "offerWall", activity);
			for (int i = 0; i < 12; i++) {
				wall.addBanner("ZONE_" + i);
			}
			((ViewGroup) child(activity, 0).getParent()).addView(wall, new RelativeLayout.LayoutParams(300, 200));
			wall.showAds();
			run(100);
			List<View> clicked = new ArrayList<View>();
			// The first banner, reached through the same nesting that offerWallBanners uses.
			View first = ((ViewGroup) ((ViewGroup) wall.getChildAt(0)).getChildAt(0)).getChildAt(0);
			first.setOnClickListener(clicked::add);

			// DOWN then UP at the same point (10, 10) counts as a tap and clicks the first banner
			// exactly once.
			touch(wall, MotionEvent.ACTION_DOWN, 10, 10);
			touch(wall, MotionEvent.ACTION_UP, 10, 10);
			run(100);
			assertEquals(Arrays.asList(first), clicked);

			// A drag is no tap, though the vertical wall takes it over from the banner after its DOWN
			touch(wall, MotionEvent.ACTION_DOWN, 10, 10);
			for (int i = 1; i <= 4; i++) {
				// Each step moves 20 px on both axes, ending at (90, 90), 80 px from the start;
				// the click count must stay at 1.
				touch(wall, MotionEvent.ACTION_MOVE, 10 + 20 * i, 10 + 20 * i);
			}
			touch(wall, MotionEvent.ACTION_UP, 90, 90);
			run(100);
			assertEquals(1, clicked.size());
		}
	}

	@Test
	public void interstitials() {
		WMWActivityFree activity = Host.start();
		// While a video plays, the launch interstitial is not shown: no line containing
		// "Interstitial shown" is logged.
		activity.playVideo("intro.mp4");
		run(100);
		activity.showInterstitialLaunch();
		run(100);
		assertFalse(logged("Interstitial shown"));

		// After stopVideo the same call shows the pre-game unit.
		activity.stopVideo();
		activity.showInterstitialLaunch();
		run(100);
		assertTrue(logged("Interstitial shown: YOUR_PRE_GAME_AD_UNIT_ID"));

		// Caching alone does not show the post-game interstitial; showInterstitialPostGame shows
		// it at once, because no run call comes before the check.
		activity.cacheInterstitialPostGame(0);
		run(100);
		assertFalse(logged("Interstitial shown: YOUR_POST_GAME_AD_UNIT_ID"));
		activity.showInterstitialPostGame(0);
		assertTrue(logged("Interstitial shown: YOUR_POST_GAME_AD_UNIT_ID"));
	}

	@Test
	public void ageKeywordsReachEveryAd() throws Exception {
		WMWActivityFree activity = Host.start();
		activity.cacheInterstitialPostGame(0);
		run(100);
		// setUserAge is called after the interstitial was cached, so the checks show that ads
		// created earlier also receive the new keywords.
		activity.setUserAge(8);
		// The expected prefix is compared literally; the text after DAS_rp_dev: is not checked.
		String keywords = "DAS_rp_age:3,DAS_rp_mon:0,DAS_rp_rot:0,DAS_rp_dev:";
		assertTrue(((MoPubView) child(activity, 2)).getKeywords().startsWith(keywords));
		assertTrue(((MoPubView) child(activity, 3)).getKeywords().startsWith(keywords));
		for (MoPubView banner : offerWallBanners(activity)) {
			assertTrue(banner.getKeywords().startsWith(keywords));
		}
		// mInterstitial is private, so reflection reads it.
		java.lang.reflect.Field field = WMWActivityFree.class.getDeclaredField("mInterstitial");
		field.setAccessible(true);
		assertTrue(((MoPubInterstitial) field.get(activity)).getKeywords().startsWith(keywords));
	}

	@Test
	public void buyFullVersionOpensTheStorePage() {
		WMWActivityFree activity = Host.start();
		activity.buyFullVersion();
		// Under Robolectric the activity is not launched; getNextStartedActivity returns the
		// intent that was started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(WMWActivity.UPSELL_LINK, intent.getDataString());
	}

	@Test
	public void tileManagerPlacesItsTile() {
		WMWActivityFree activity = Host.start();
		RelativeLayout layout = (RelativeLayout) child(activity, 0).getParent();
		final List<MoPubTileManager> loaded = new ArrayList<MoPubTileManager>();
		// The delegate records loads; the fullscreen callbacks are not exercised.
		MoPubTileManager manager = new MoPubTileManager(activity, "TILE", layout, new IMoPubTileManagerDelegate() {
			public void moPubTileLoaded(MoPubTileManager adTilesManager) {
				loaded.add(adTilesManager);
			}

			public void moPubTileDismissFullscreen(MoPubTileManager adTilesManager) {}

			public void moPubTileShowFullscreen(MoPubTileManager adTilesManager) {}
		});
		MoPubView tile = manager.getTileView();
		// After a looper run, enabling makes the delegate report one load and leaves the tile
		// visible.
		manager.enableMoPubTile();
		run(100);
		assertEquals(1, loaded.size());
		assertEquals(View.VISIBLE, tile.getVisibility());

		// These arguments give width 300, left margin 250 and top margin 175.
		manager.updateMoPubTile(400, 300, 300, 250);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tile.getLayoutParams();
		assertEquals(300, params.width);
		assertEquals(250, params.leftMargin);
		assertEquals(175, params.topMargin);

		// Disabling sets GONE and moves the tile to the layout's far corner: its margins equal the
		// layout's width and height.
		manager.disableMoPubTile();
		params = (RelativeLayout.LayoutParams) tile.getLayoutParams();
		assertEquals(View.GONE, tile.getVisibility());
		assertEquals(layout.getWidth(), params.leftMargin);
		assertEquals(layout.getHeight(), params.topMargin);
	}
}
