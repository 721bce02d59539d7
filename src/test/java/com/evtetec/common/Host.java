package com.evtetec.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.evtetec.engine.Engine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The host's part around the app, for the start and the tests: the Play Store stand-in, the
 * AMPS setting, the launch, and running the main looper until the work it set going has answered.
 */
final class Host {
	/**
	 * A file URI for the stub server folder, relative to the working directory.
	 */
	static final String AMPS_SERVER = new File("stubs/amps-server").toURI().toString();
	static final Intent BILLING_BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
	/** The last launch, for pausing, resuming or destroying it as Android does. */
	static ActivityController<WMWActivityFree> controller;

	static PlayStoreStandIn registerPlayStore() {
		Application app = RuntimeEnvironment.getApplication();
		PlayStoreStandIn store = new PlayStoreStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BILLING_BIND, new ComponentName("com.android.vending", "PlayStoreStandIn"), store);
		return store;
	}

	/** Launches the app as Android does, with the AMPS setting given, and waits for it to settle. */
	static WMWActivityFree start(String ampsServer) {
		// Set before the activity is built, so it is in place for the launch.
		System.setProperty("amps.server", ampsServer);
		Engine.calls.clear();
		// setup() drives the activity through create, start, postCreate, resume and visible.
		controller = Robolectric.buildActivity(WMWActivityFree.class).setup();
		WMWActivityFree activity = controller.get();
		settle();
		return activity;
	}

	static WMWActivityFree start() {
		registerPlayStore();
		return start(AMPS_SERVER);
	}

	/** Runs the main looper until the engine has heard nothing new for half a second. */
	static void settle() {
		long quietSince = System.currentTimeMillis();
		// Starting at -1 makes the first pass always count as a change, even when no calls were
		// heard. If the size then stays the same for over 500 ms, settle returns.
		int seen = -1;
		// The loop is capped at 30 seconds. When the cap is reached, settle returns quietly rather
		// than failing.
		for (long end = quietSince + 30000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Engine.calls.size() != seen) {
				seen = Engine.calls.size();
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 500) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early.
				return;
			}
		}
	}
}
