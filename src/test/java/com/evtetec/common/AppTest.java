/*
 * Robolectric tests of the launched activity. One checks the types and the order of the five child
 * views that a start lays out, with the video view hidden. The other plays a cinematic and taps
 * the video view to check that skipping it takes a second tap after a delay.
 */
package com.evtetec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evtetec.common.customcontrols.StretchVideoView;
import com.evtetec.mopub.OfferWallComponent;
import com.mopub.mobileads.MoPubView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void startLaysOutTheFiveViewsInOrder() {
		WMWActivityFree activity = Host.start();
		assertTrue(AdsTest.logged("App open reported: com.evtetec.ZeDetective"));
		assertTrue(AdsTest.child(activity, 0) instanceof WMWView);
		assertTrue(AdsTest.child(activity, 1) instanceof StretchVideoView);
		assertEquals(View.INVISIBLE, AdsTest.child(activity, 1).getVisibility());
		assertTrue(AdsTest.child(activity, 2) instanceof MoPubView);
		assertTrue(AdsTest.child(activity, 3) instanceof MoPubView);
		assertTrue(AdsTest.child(activity, 4) instanceof OfferWallComponent);
	}

	/**
	 * Sends only an ACTION_DOWN at (10,10), with no matching ACTION_UP. Each call counts as one
	 * tap for the skip check.
	 */
	static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	@Test
	public void cinematicSkipsOnTheSecondTap() {
		WMWActivityFree activity = Host.start();
		View video = AdsTest.child(activity, 1);
		activity.playVideo("intro.mp4");
		AdsTest.run(10);
		assertEquals(View.VISIBLE, video.getVisibility());

		tap(video);
		assertEquals("Tap again to skip", ShadowToast.getTextOfLatestToast());
		// A second tap right after the first does not skip: the video stays visible.
		tap(video);
		assertEquals(View.VISIBLE, video.getVisibility());

		// After AdsTest.run(150) between taps, the next tap skips and hides the video. So the skip
		// needs a gap after the first tap.
		AdsTest.run(150);
		tap(video);
		assertEquals(View.INVISIBLE, video.getVisibility());
	}
}
