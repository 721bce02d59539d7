/*
 * Each method passes its arguments, in order, to Engine.call under a string event name equal to
 * the method's own name. Nothing is checked, queued or switched between threads; the call happens
 * on whatever thread invoked the method. The string, not the Java method name, is what reaches
 * Engine, so renaming a method leaves the event unchanged, and changing a string changes what
 * Engine receives. The events fall into three groups, each marked by a comment.
 */
package com.evtetec.common;

import android.app.Activity;

import com.evtetec.engine.Engine;

/**
 * Reports back to the game engine: each notify method hands its arguments on to it.
 */
public class BaseActivity extends Activity {

	// In-app purchases
	public void notifyIAPAvailability(boolean available) {
		Engine.call("notifyIAPAvailability", available);
	}

	public void notifyProductInfoFailed(String itemID) {
		Engine.call("notifyProductInfoFailed", itemID);
	}

	public void notifyPurchaseSuccess(String itemID, boolean isRestore) {
		Engine.call("notifyPurchaseSuccess", itemID, isRestore);
	}

	public void notifyPurchaseFailed(String itemID) {
		Engine.call("notifyPurchaseFailed", itemID);
	}

	// Downloadable content
	public void notifyAMPSAvailability(boolean hasAssetsToDownload) {
		Engine.call("notifyAMPSAvailability", hasAssetsToDownload);
	}

	public void notifyAddFilePathToFileManager(String path) {
		Engine.call("notifyAddFilePathToFileManager", path);
	}

	public void notifyAMPSDoofInitFileSystem(String docsDir, boolean downloaded) {
		Engine.call("notifyAMPSDoofInitFileSystem", docsDir, downloaded);
	}

	public void notifyAMPSDoofDownloadAvailable(long size) {
		Engine.call("notifyAMPSDoofDownloadAvailable", size);
	}

	public void notifyAMPSDoofDownloadProgress(float progress) {
		Engine.call("notifyAMPSDoofDownloadProgress", progress);
	}

	public void notifyAMPSDoofDownloadFinished() {
		Engine.call("notifyAMPSDoofDownloadFinished");
	}

	public void notifyAMPSDoofDownloadFailed() {
		Engine.call("notifyAMPSDoofDownloadFailed");
	}

	// Level of the week
	public void notifyLoWAMPSInitFileSystem(String contentPath) {
		Engine.call("notifyLoWAMPSInitFileSystem", contentPath);
	}

	public void notifyLoWAMPSDownloadFinished(String docsDir, String suffix, boolean success) {
		Engine.call("notifyLoWAMPSDownloadFinished", docsDir, suffix, success);
	}

	public void notifyLoWAMPSDownloadFailed() {
		Engine.call("notifyLoWAMPSDownloadFailed");
	}
}
