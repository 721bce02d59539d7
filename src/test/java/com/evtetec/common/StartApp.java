/*
 * A launcher rather than a check: it asserts nothing. It starts the app through Host, asks for ads
 * on the main-menu screen and a MoPub tile, and settles again. It then prints the engine calls and
 * each child view's class, visibility and bounds, and draws the activity's layout into a PNG.
 */
package com.evtetec.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.evtetec.engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric: mvn test -Dtest=StartApp. Prints what the engine heard and
 * the views, and saves a screenshot as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		WMWActivityFree activity = Host.start();
		activity.showAdsWithScreenName("ST_MainMenu_v2");
		activity.showMoPubTile(0);
		Host.settle();

		System.out.println("Engine heard:");
		for (String call : Engine.calls) {
			System.out.println("  " + call);
		}
		// The first child of the content frame is the activity's own layout root.
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		View layout = root.getChildAt(0);
		System.out.println("Views:");
		for (int i = 0; i < ((ViewGroup) layout).getChildCount(); i++) {
			View v = ((ViewGroup) layout).getChildAt(i);
			System.out.println("  " + v.getClass().getName() + " visibility=" + v.getVisibility() + " at " + v.getLeft() + "," + v.getTop() + " size " + v.getWidth() + "x" + v.getHeight());
		}
		// createBitmap throws on a zero width or height, so the layout must have been measured and
		// laid out by now.
		Bitmap shot = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(shot));
		// The path is relative to the working directory, so the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
