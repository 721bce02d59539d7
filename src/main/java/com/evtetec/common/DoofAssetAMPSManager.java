/*
 * Keeps downloadable "doof" content in docsDir in step with an AMPS server through DMOAssetManager
 * and reports progress to BaseActivity. initializeAMPS builds the manager, restores the saved
 * local catalog and asks for the server catalog. assetManagerServerListDidFinishLoading then
 * compares each server asset with its local entry, starts downloads of new or outdated ones and
 * saves the catalog. totalNumberOfDownloads counts the downloads started, and
 * onAssetDownloadComplete sends the finished notifications when it reaches zero. ampsOnProcessing,
 * ampsErrorFound and ampsErrorCount keep runs from overlapping and let onResumeAMPS retry after
 * errors. setDownloadedAssetFolderMapping repeats the comparison against the restored catalog
 * without starting downloads.
 */
package com.evtetec.common;

import android.os.Environment;
import android.util.Log;

import com.dmo.ampslib.DMOAsset;
import com.dmo.ampslib.DMOAssetDownloaderDelegateProtocol;
import com.dmo.ampslib.DMOAssetManager;
import com.dmo.ampslib.DMOAssetManagerDelegateProtocol;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DoofAssetAMPSManager implements DMOAssetManagerDelegateProtocol, DMOAssetDownloaderDelegateProtocol {

	private DMOAssetManager dam;

	/**
	 * Stored under docsDir. It is read when a manager starts, and written after each comparison
	 * pass and after each completed download.
	 */
	private String catalogFileName = "localDoofAmpsCatalog.catalog";
	private boolean buildCatalog = true;

	private boolean hasAssetsToDownload = false;
	
	private boolean ampsErrorFound = false;
	private boolean ampsOnProcessing = false;
	/**
	 * Counts initializeAMPS calls turned away while a run is in progress. With a run stuck, calls
	 * one to four raise it to 4, and the fifth call resets the guard and starts a new run.
	 */
	private int ampsErrorCount = 0;

	/**
	 * Stays "/" only with the no-argument constructor; the other constructor points it at the
	 * app's external folder.
	 */
	public String docsDir = "/";

	/**
	 * This value and the five below are passed unchanged to every DMOAssetManager built here.
	 */
	private String appName = "wmm-halfempty-venice-iap";
	private String locale = "ge";
	private String quality = "HQ"; // High Quality texture sets
	private String appVersion = "1.0";
	private String device = "android"; // Content meant for Android phone devices
	private String screenSize = "0640x0960";

	private String TAG = "WMM-IAP-AMPS";

	private String AMPS_TIMESTAMP_LAST_UPDATED = "AMPS_DOOF_TIMESTAMP_LAST_UPDATED";

	/**
	 * Makes sure the Content folder is registered with the file manager only once, whether
	 * initializeAMPS or setDownloadedAssetFolderMapping runs first.
	 */
	private boolean didFilePathSetup = false;
	
	private int totalNumberOfDownloads;
	
	private BaseActivity mBaseActivity;
	
	/**
	 * Leaves mBaseActivity unset and docsDir at its default.
	 */
	public DoofAssetAMPSManager(){
		
	}

	public DoofAssetAMPSManager(BaseActivity mBaseActivity) {
		this.mBaseActivity = mBaseActivity;
		
		// Ends with a slash because file names such as catalogFileName and "Content" are appended
		// directly.
		docsDir = Environment.getExternalStorageDirectory() + "/Android/data/" + this.mBaseActivity.getPackageName() + "/amps/doof/";

	}

	public void requestAMPSDownloadAvailable() {

		// Reports false until a comparison pass has started at least one download.
		mBaseActivity.notifyAMPSAvailability(hasAssetsToDownload);
	}

	public void onResumeAMPS() {

		// Retries only after an error was recorded, not after a clean run or an offline one.
		if (ampsErrorFound == true) {

			Log.i(TAG, "initializeAMPS DOOF CALLED");
			initializeAMPS();
		}
	}

	public void onSuspendAMPS() {

	}

	public void reset() {
		
		try {

			File docsFile = new File(docsDir);
			if (docsFile.exists()) {
				docsFile.delete();
			}

			File catalogFile = new File(docsDir + catalogFileName);
			if (catalogFile.exists()) {
				catalogFile.delete();
			}

		} catch (Exception ex) {

			ex.printStackTrace();
		}

	}

	public void initializeAMPS() {
		
		try {
			
			Log.i(TAG, "ampsOnProcessing: " + ampsOnProcessing);
			Log.i(TAG, "ampsErrorFound: " + ampsErrorFound);

			// Releases a run that has turned away more than three calls.
			if(ampsErrorCount > 3){
				ampsOnProcessing = false;
				ampsErrorCount = 0;
			}
			
			if(ampsOnProcessing == true){			
				
				++ ampsErrorCount;
				return;
			}

			// Set before any work, so a call arriving while this run is active is counted and
			// turned away.
			ampsOnProcessing = true;			
			ampsErrorFound = false;

			// Create AMPS instance
			if(dam != null){
				
				// Stops the replaced instance's downloads before a new manager takes its place.
				dam.stopAllDownloads();
			}
			
			dam = new DMOAssetManager(docsDir, appName, locale, quality, appVersion, device, screenSize);
			dam.setNetworkUseWifiOnly(false);
			dam.useStagingServer(false);
			// Downloads run one at a time.
			dam.setMaxConcurrentDownloads(1);

			if(!didFilePathSetup){
				mBaseActivity.notifyAddFilePathToFileManager(docsDir + "Content");
				didFilePathSetup = true;
			}

			try {
				// Lets try to reload the local catalog from file (if one was saved)
				dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir + catalogFileName);
				// A readable saved catalog means the server request doesn't rebuild the local
				// catalog from scratch.
				buildCatalog = false;
			} catch (IOException ex) {
				// No local catalog available so we must build it. (First time running this).
				ex.printStackTrace();
				buildCatalog = true;
			}

			Log.i(getClass().getSimpleName(), "Network Reachable: " + dam.isNetworkReachable(mBaseActivity.getApplicationContext()));

			// Compare data in server catalog with local catalog and download content that needs to be updated, and downloaded content that has never been downloaded.
			if (dam.isNetworkReachable(mBaseActivity.getApplicationContext()) == true) {
				dam.downloadAssetCatalogFromServerBuildAssetCatalog(buildCatalog, this);
			}else{
				
				// Offline runs end without the error flag, so onResumeAMPS won't retry them.
				ampsOnProcessing = false;
				ampsErrorFound = false;
			}
		} catch (Exception ex) {

			ex.printStackTrace();
			ampsOnProcessing = false;
			// Marks the error so the next onResumeAMPS starts a new run.
			ampsErrorFound = true;
		}
	}

	@Override
	public void assetManagerServerListDidFinishLoading() {

		Log.i(TAG, "Serverlist finished loading.");
		// Restarts the count for this pass, since completions decrement it down to zero.
		totalNumberOfDownloads = 0;

		try {

			List<DMOAsset> lst = dam.getServerAssetCatalog();
			Log.d(TAG, "sever catalog size: " + lst.size());

			Log.d(TAG, "sever catalog size: " + lst.size());
			boolean shouldDownload = false;
			// Cleared as soon as the list arrives, while downloads may still run. A new
			// initializeAMPS is therefore accepted and stops those downloads.
			ampsOnProcessing = false;
			for (int i = 0; i < lst.size(); i++) {
				DMOAsset d = lst.get(i);

				try {
					Log.d(TAG, "[server asset] assetNAme: " + d.getAssetName() + " fileName: " + d.getFileName() + " isArchive: " + d.isArchive());
				
					DMOAsset local = dam.getCurrentLocalAssetCatalog().get(d.getAssetName());
	
					if (local != null) {
						Log.i(TAG, "localAsset version: " + local.getAssetVersion());
						Log.i(TAG, "serverAsset version: " + d.getAssetVersion());
						if (dam.serverHasNewerVersionForAssetNamed(d.getAssetName())) {
							Log.d(TAG, "serverHasNewerVersionForAssetNamed");
						}
						if (!local.isDownloaded()) {
							Log.d(TAG, "!isDownloaded");
						}
	
						Log.i(TAG, "localAsset: " + local.getFileName() + " isDownloaded: " + local.isDownloaded());
	
						// Download when the server has a newer version or it was never downloaded
						if (dam.serverHasNewerVersionForAssetNamed(d.getAssetName()) || !local.isDownloaded()) {
							shouldDownload = true;
						} else {
							shouldDownload = false;
						}
					} else {
						// Newly found asset that doesn't exist in the local catalog so add it at this time.
						dam.getCurrentLocalAssetCatalog().put(d.getAssetName(), d);
						Log.d(TAG, "[No local asset found]  assetName: " + d.getAssetName() + " fileName: " + d.getFileName() + " version: " + d.getAssetVersion() + " ADDED!!");
						shouldDownload = true;
					}
					
			
					if (shouldDownload) {
					
						++totalNumberOfDownloads;
						hasAssetsToDownload = true;
						dam.resumeDownloadingAssets(d, this);
						Log.d(TAG, "Kick off downloading: " + d.getAssetName());
					}else if(i == lst.size() - 1 && totalNumberOfDownloads == 0){
						
						// Reported once, after the last asset, when none is downloading
						mBaseActivity.notifyLoWAMPSDownloadFinished(docsDir, "", true);
					}
					
				}catch (Exception ex) {
					
					ex.printStackTrace();
				}
				
				if(shouldDownload){
					
					// Sent once for each asset to download, with that asset's server file size,
					// rather than a single total.
					mBaseActivity.notifyAMPSDoofDownloadAvailable(d.getFileSizeOnServer());
				}				
	
			}
	
			// Saving after the loop keeps the assets newly added to the local catalog.
			dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);
			buildCatalog = false;

		} catch (IOException ex) {
			
			Log.e(TAG, "Cannot save to: " + docsDir + catalogFileName);
		}
	}

	/**
	 * Repeats the comparison from the saved catalog without starting downloads, so the activity
	 * learns what is installed and what is pending.
	 */
	public void setDownloadedAssetFolderMapping() {
		
		if(!didFilePathSetup){
			mBaseActivity.notifyAddFilePathToFileManager(docsDir + "Content");	
			// Passes false here, while the completion of all downloads passes true.
			mBaseActivity.notifyAMPSDoofInitFileSystem(docsDir, false);
			
			didFilePathSetup = true;
		}
		
		try {
		
			// Create AMPS instance and reload the local catalog from file
			dam = new DMOAssetManager(docsDir, appName, locale, quality, appVersion, device, screenSize);
			dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir + catalogFileName);
			
			List<DMOAsset> lst = dam.getServerAssetCatalog();
			Log.d(TAG, "sever catalog size: " + lst.size());
	
			Log.d(TAG, "sever catalog size: " + lst.size());
			boolean shouldDownload = false;
			boolean anyToDownload = false;
			ampsOnProcessing = false;
			for (int i = 0; i < lst.size(); i++) {
				
				DMOAsset d = lst.get(i);
	
				try {
					Log.d(TAG, "[server asset] assetNAme: " + d.getAssetName() + " fileName: " + d.getFileName() + " isArchive: " + d.isArchive());
				
					DMOAsset local = dam.getCurrentLocalAssetCatalog().get(d.getAssetName());
	
					if (local != null) {
						Log.i(TAG, "localAsset version: " + local.getAssetVersion());
						Log.i(TAG, "serverAsset version: " + d.getAssetVersion());
						if (dam.serverHasNewerVersionForAssetNamed(d.getAssetName())) {
							Log.d(TAG, "serverHasNewerVersionForAssetNamed");
						}
						if (!local.isDownloaded()) {
							Log.d(TAG, "!isDownloaded");								
						}
	
						Log.i(TAG, "localAsset: " + local.getFileName() + " isDownloaded: " + local.isDownloaded());
	
						if (dam.serverHasNewerVersionForAssetNamed(d.getAssetName()) || !local.isDownloaded()) {
							shouldDownload = true;
						} else {
							shouldDownload = false;
						}
					} else {
						// Newly found asset that doesn't exist in the local catalog so add it at this time.
						dam.getCurrentLocalAssetCatalog().put(d.getAssetName(), d);
						Log.d(TAG, "[No local asset found]  assetName: " + d.getAssetName() + " fileName: " + d.getFileName() + " version: " + d.getAssetVersion() + " ADDED!!");
						shouldDownload = true;
					}					
					
				}catch (Exception ex) {
					
					ex.printStackTrace();
				}
	
				if(shouldDownload){
					anyToDownload = true;
					mBaseActivity.notifyAMPSDoofDownloadAvailable(d.getFileSizeOnServer());
				}				
			}
			
			// When nothing is pending, reports the set as finished right away.
			if(!anyToDownload){					
				mBaseActivity.notifyLoWAMPSDownloadFinished(docsDir, "", true);
				mBaseActivity.notifyAMPSDoofDownloadFinished();
			}
			
			dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);
			buildCatalog = false;

		} catch (IOException ex) {
			
			Log.e(TAG, "Cannot save to: " + docsDir + catalogFileName);
		}

	}

	@Override
	public void assetManagerServerListDidFailWithError(Throwable error) {
		System.out.println("Serverlist finished failed.");
		ampsOnProcessing = false;
		// Sets the error flag so onResumeAMPS retries the run.
		ampsErrorFound = true;
	}

	@Override
	public void onAssetDownloadAllFinished() {
		Log.d(TAG, "onAssetDownloadAllFinished CALLED");
	}

	@Override
	public void onAssetDownloadComplete(String userInfo) {
		Log.d(TAG, "onAssetDownloadComplete CALLED: " + userInfo);
		try {			
			// Saved after every completion so downloaded state survives if the app stops midway
			// through the set.
			dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);
		} catch (IOException ex) {
			
			Log.e(TAG, "Cannot save to: " + docsDir + catalogFileName);
		}
		
		// The whole set is finished once its last download completes
		if (--totalNumberOfDownloads == 0) {
			mBaseActivity.notifyLoWAMPSDownloadFinished(docsDir, "", true);		
			mBaseActivity.notifyAMPSDoofDownloadFinished();
			mBaseActivity.notifyAMPSDoofInitFileSystem(docsDir, true);
		}
	}

	@Override
	public void onAssetDownloadCancelled(String userInfo) {
		Log.d(TAG, "onAssetDownloadCancelled CALLED: " + userInfo);
	}

	@Override
	public void onAssetDownloadStarted(String userInfo) {
		Log.d(TAG, "onAssetDownloadStarted CALLED: " + userInfo);
	}

	@Override
	public void onAssetDownloadFailed(String userInfo, Exception e) {
		Log.d(TAG, "onAssetDownloadFailed CALLED: " + userInfo + ", Error: " + e.toString());

		
		// The counter isn't decremented here, so a run with a failed download never sends the
		// finished notifications.
		mBaseActivity.notifyAMPSDoofDownloadFailed();
	}

	@Override
	public void onAssetDownloadProgressUpdate(String userInfo, float percentDownloaded) {
		
	}
	
	/**
	 * Last whole percentage passed to the activity.
	 */
	int oldPercent = 0;

	@Override
	public void onAssetDownloadTotalProgressUpdate(float percentDownloaded) {
		
		// Only even whole values that changed are reported. Updates of 10.2, 10.7, 11.3 and 12.1
		// send 10 and then 12, and the activity receives 0.102 and then 0.121, since the value is
		// divided by 100.
		if((int)(percentDownloaded) != oldPercent){
		
			if(((int)(percentDownloaded) % 2) == 0){ 
				
				Log.d(TAG, "onAssetDownloadTotalProgressUpdate CALLED: " + " percentDownloaded: " + percentDownloaded/100.0f + " %");
				oldPercent = (int)(percentDownloaded);
				
				mBaseActivity.notifyAMPSDoofDownloadProgress(percentDownloaded/100.0f);
			}
		}
	}
	
	/**
	 * Needs a manager created by initializeAMPS or setDownloadedAssetFolderMapping. It clears all
	 * guard state, so the next initializeAMPS starts fresh and onResumeAMPS won't retry.
	 */
	public void cancelDownloading(){
		
		dam.stopAllDownloads();
		ampsOnProcessing = false;
		ampsErrorFound = false;
		ampsErrorCount = 0;
	}
}
