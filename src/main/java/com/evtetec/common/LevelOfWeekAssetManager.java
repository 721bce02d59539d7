/*
 * Keeps a local catalog of downloadable weekly level content in step with a server catalog through
 * DMOAssetManager, and reports results to a BaseActivity. initializeAMPS builds the manager,
 * restores the saved catalog from docsDir and, when the network is reachable, asks for the server
 * catalog. The manager then calls assetManagerServerListDidFinishLoading, which compares each
 * server asset with its local entry, starts downloads for new, newer or unfinished ones, and
 * reports the rest as finished. The download callbacks save the catalog and forward completion or
 * failure. setDownloadedAssetFolderMapping repeats the comparison from the saved catalog without
 * starting downloads. Apart from the two constructors and reset, the public methods and callbacks
 * use mBaseActivity or dam, so they need the BaseActivity constructor.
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

public class LevelOfWeekAssetManager implements DMOAssetManagerDelegateProtocol, DMOAssetDownloaderDelegateProtocol
{
    /**
     * Created anew by initializeAMPS and by setDownloadedAssetFolderMapping; the callbacks use
     * whichever instance was built last.
     */
    private DMOAssetManager dam;
    /**
     * Root folder for the catalog file and downloaded content; it ends with a slash because file
     * names are appended to it directly.
     */
    private String docsDir;
    private String catalogFileName = "localLOTWAmpsCatalog.catalog";
    /**
     * False once a saved catalog has been restored or saved, and passed to the server catalog
     * download to say whether a fresh local catalog must be built.
     */
    private boolean buildCatalog = true;
    /**
     * Set once any asset is handed to the downloader and never cleared here, so
     * requestAMPSDownloadAvailable reports whether any download was ever started.
     */
    private boolean hasAssetsToDownload = false;
    
    private String appName = "wmm-lotw-domestic";
    private String locale = "ge";
    private String quality = "HQ";
    private String appVersion = "1.0";
    private String device = "iphone";
    private String screenSize = "0640x0960";
    
    private String kUserInfoDMOAssetNameKey = "dmoasset_name";
    private String TAG = "WMM-LOW-AMPS";
    
    private String AMPS_TIMESTAMP_LAST_UPDATED = "LOTW_AMPS_TIMESTAMP_LAST_UPDATED";
    /**
     * Guards the single call to notifyLoWAMPSInitFileSystem, which both initializeAMPS and
     * setDownloadedAssetFolderMapping would otherwise repeat.
     */
    private boolean didFilePathSetup = false;
    
    private BaseActivity mBaseActivity;
    
    public LevelOfWeekAssetManager()
    {
    	// Only a placeholder root; this instance has no activity, so it cannot run the methods
    	// that notify one.
    	docsDir = "/";
    }
    
    public LevelOfWeekAssetManager(BaseActivity baseActivity)
    {
        mBaseActivity = baseActivity;
        // Content lives under the app's folder on external storage, in an amps/lotw subfolder.
        docsDir = Environment.getExternalStorageDirectory() + "/Android/data/" + mBaseActivity.getPackageName() + "/amps/lotw/";
    }
    
    public void reset()
    {
    	// Exceptions are printed and swallowed, so reset never reports whether anything was
    	// deleted.
    	try {
    		File file = new File(docsDir);
    		if (file.exists())
    			file.delete();
    		
    		file = new File(docsDir + catalogFileName);
    		if (file.exists())
    			file.delete();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public void requestAMPSDownloadAvailable()
    {
    	mBaseActivity.notifyAMPSAvailability(hasAssetsToDownload);
    }
    
    public void initializeAMPS()
    {
    	if (!didFilePathSetup)
        {
            // Initialize engine to do all file operations here
        	mBaseActivity.notifyLoWAMPSInitFileSystem(docsDir + "Content");
            didFilePathSetup = true;
        }
    	
    	try {  		
            // Every call replaces the previous manager; the restore below fills the new one from
            // the saved catalog file.
            dam = new DMOAssetManager(docsDir, appName, locale, quality, appVersion, device, screenSize);
            
            // set app to download on Wifi only or download using 3G and Wifi networks
            dam.setNetworkUseWifiOnly(false);
            
            // set app to either use production or staging server of AMPS.
            dam.useStagingServer(false);
                        
            // set the max number of concurrent asset downloads
            dam.setMaxConcurrentDownloads(1);
            
            try {
                // A missing or unreadable catalog file raises IOException, which turns
                // buildCatalog on so the server download builds a new local catalog.
                dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir + catalogFileName);
                buildCatalog = false;
            } catch (IOException e) {
                e.printStackTrace();  
                buildCatalog = true;
            }
            
            Log.i(getClass().getSimpleName(), "Network Reachable: " + dam.isNetworkReachable(mBaseActivity.getApplicationContext()));
            
            // Download an updated catalog
            if (dam.isNetworkReachable(mBaseActivity.getApplicationContext()))
            {
                // This manager is passed as delegate, so the result arrives in
                // assetManagerServerListDidFinishLoading or
                // assetManagerServerListDidFailWithError.
                dam.downloadAssetCatalogFromServerBuildAssetCatalog(buildCatalog, this);
            }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    @Override
    public void assetManagerServerListDidFinishLoading()
    {
        Log.i("", "Serverlist finished loading.");
        
        try
        {
            List<DMOAsset> serverCatalog = dam.getServerAssetCatalog();

            Log.d("", "sever catalog size: " + serverCatalog.size());
            Log.d(TAG, "sever catalog size: " + serverCatalog.size());
            
            // Each asset has its own try block, so one bad entry only skips that asset and the
            // rest are still checked.
            for (int i = 0; i < serverCatalog.size(); i++) {
                
                // Get the server DMOAsset
                DMOAsset serverAsset = serverCatalog.get(i);
                
                try
                {          
                	boolean startDownload = false;
                    Log.d(TAG, "[server asset] assetNAme: " + serverAsset.getAssetName() + " fileName: " + serverAsset.getFileName() + " isArchive: " + serverAsset.isArchive());
                    
                    // Check to see if we already have a local asset for this name
                    DMOAsset localAsset = dam.getCurrentLocalAssetCatalog().get(serverAsset.getAssetName());
                    // A known asset is downloaded again when the server has a newer version or the
                    // earlier download did not finish; otherwise it counts as already present.
                    if (localAsset != null)
                    {
                        // We have a local asset for this...
                        Log.i(TAG, "localAsset version: " + localAsset.getAssetVersion());
                        Log.i(TAG, "serverAsset version: " + serverAsset.getAssetVersion());
                        
                        if (dam.serverHasNewerVersionForAssetNamed(serverAsset.getAssetName()))
                        	Log.d(TAG, "serverHasNewerVersionForAssetNamed");
                        
                        if (!localAsset.isDownloaded())
                        	Log.d(TAG, "!isDownloaded");
                        
                        Log.i(TAG, "localAsset: " + localAsset.getFileName() + " isDownloaded: " + localAsset.isDownloaded());
                        
                        // Let's see if we need to resume or start a new download
                        if (dam.serverHasNewerVersionForAssetNamed(serverAsset.getAssetName()) || !localAsset.isDownloaded())
                        {
                        	startDownload = true;
                        }
                    }
                    else
                    {
                    	// An unknown server asset is added to the local catalog before
                    	// downloading, so onAssetDownloadComplete can find it by name later.
                    	dam.getCurrentLocalAssetCatalog().put(serverAsset.getAssetName(), serverAsset);
                    	// We will start this download new
                    	startDownload = true;
                    	Log.d(TAG, "[No local asset found]  assetName: " + serverAsset.getAssetName() + " fileName: " + serverAsset.getFileName() + " version: " + serverAsset.getAssetVersion() + " ADDED!!");
                    }

                    // We should kick off downloading for this asset
                    if (startDownload)
                    {
                        hasAssetsToDownload = true;
                        // This manager is passed as download delegate, so the onAssetDownload
                        // callbacks below report on this asset.
                        dam.resumeDownloadingAssets(serverAsset, this);
                        Log.d(TAG, "Kick off downloading: " + serverAsset.getAssetName());
                    }
                    else
                    {
                    	// Already downloaded, report it as finished
                    	if (localAsset != null)
                    	{
                    		String suffix = "";
                    		// The folder suffix is the part between the only underscore and the
                    		// last dot: for example "level_12.zip" splits into "level" and
                    		// "12.zip", the dot is at index 2, and the suffix is "12"; names with
                    		// no underscore or with several give an empty suffix.
                    		String [] splitTokens = localAsset.getFileName().split("_");
                    		
                    		if (splitTokens.length == 2)
                    		{
                    			int index = splitTokens[1].lastIndexOf('.');
                    			suffix = splitTokens[1].substring(0, index);
                    		}
                    		
                    		mBaseActivity.notifyLoWAMPSDownloadFinished(docsDir, suffix, true);
                    	}
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            
            // Saved after the loop so the assets added above survive a restart; a save failure
            // lands in the outer catch and only logs.
            dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);
            buildCatalog = false;
        }
        catch (IOException e)
        {
            Log.e(TAG, "Cannot save to: " + docsDir + catalogFileName);
        }
    }
    
    /**
     * Runs the same comparison as assetManagerServerListDidFinishLoading but starts no downloads;
     * it only reports assets that are already fully downloaded and current.
     */
    public void setDownloadedAssetFolderMapping()
    {
    	if (!didFilePathSetup)
        {
            // Initialize engine to do all file operations here
        	mBaseActivity.notifyLoWAMPSInitFileSystem(docsDir + "Content");
            didFilePathSetup = true;
        }
    
    	try {
    		dam = new DMOAssetManager(docsDir, appName, locale, quality, appVersion, device, screenSize);
    		// Unlike initializeAMPS, a failed restore here jumps straight to the outer catch and
    		// skips the whole loop.
    		dam.restoreLocalAssetCatalogStateFromFileAtPath(docsDir + catalogFileName);
    		
    		List<DMOAsset> serverCatalog = dam.getServerAssetCatalog();

            Log.d("", "sever catalog size: " + serverCatalog.size());
            Log.d(TAG, "sever catalog size: " + serverCatalog.size());
            
            for (int i = 0; i < serverCatalog.size(); i++) {
                
                // Get the server DMOAsset
                DMOAsset serverAsset = serverCatalog.get(i);
                
                try
                {
                	boolean startDownload = false;
                    Log.d(TAG, "[server asset] assetNAme: " + serverAsset.getAssetName() + " fileName: " + serverAsset.getFileName() + " isArchive: " + serverAsset.isArchive());
                    
                    // Check to see if we already have a local asset for this name
                    DMOAsset localAsset = dam.getCurrentLocalAssetCatalog().get(serverAsset.getAssetName());
                    if (localAsset != null)
                    {
                        // We have a local asset for this...
                        Log.i(TAG, "localAsset version: " + localAsset.getAssetVersion());
                        Log.i(TAG, "serverAsset version: " + serverAsset.getAssetVersion());
                        
                        if (dam.serverHasNewerVersionForAssetNamed(serverAsset.getAssetName()))
                        	Log.d(TAG, "serverHasNewerVersionForAssetNamed");
                        
                        if (!localAsset.isDownloaded())
                        	Log.d(TAG, "!isDownloaded");
                        
                        Log.i(TAG, "localAsset: " + localAsset.getFileName() + " isDownloaded: " + localAsset.isDownloaded());
                        
                        // Let's see if we need to resume or start a new download
                        if (dam.serverHasNewerVersionForAssetNamed(serverAsset.getAssetName()) || !localAsset.isDownloaded())
                        {
                        	startDownload = true;
                        }
                    }
                    else
                    {
                    	dam.getCurrentLocalAssetCatalog().put(serverAsset.getAssetName(), serverAsset);
                    	// We will start this download new
                    	startDownload = true;
                    	Log.d(TAG, "[No local asset found]  assetName: " + serverAsset.getAssetName() + " fileName: " + serverAsset.getFileName() + " version: " + serverAsset.getAssetVersion() + " ADDED!!");
                    }

                    // Already downloaded, report it as finished
                    if (!startDownload && localAsset != null)
                    {
                		String suffix = "";
                		String [] splitTokens = localAsset.getFileName().split("_");
                		
                		if (splitTokens.length == 2)
                		{
                			int index = splitTokens[1].lastIndexOf('.');
                			suffix = splitTokens[1].substring(0, index);
                		}
                		
                		mBaseActivity.notifyLoWAMPSDownloadFinished(docsDir, suffix, true);	
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
    		
    	} catch (Exception e) {
    		Log.e(TAG, "Cannot save to: " + docsDir + catalogFileName);
    	}
    }
    
    @Override
    public void assetManagerServerListDidFailWithError(Throwable error)
    {
        System.out.println("Serverlist finished failed.");
    }
    
    @Override
    public void onAssetDownloadAllFinished()
    {
        Log.d(TAG, "onAssetDownloadAllFinished CALLED");
    }
    
    @Override
    public void onAssetDownloadComplete(String assetName)
    {
        Log.d(TAG, "onAssetDownloadComplete CALLED: " + assetName);
        
        try {
            // The catalog is saved before reporting, so the finished state is on disk even if the
            // activity call below throws.
            dam.saveLocalAssetCatalogStateToFileAtPath(docsDir + catalogFileName);
        } catch (IOException e) {
            Log.e(TAG, "Cannot save to: " + docsDir + catalogFileName);
        }

        // Download has finished
        // Get the asset that is done
        DMOAsset localAsset = dam.getCurrentLocalAssetCatalog().get(assetName);
        
        if (localAsset != null)
        {
        	// Get the folder name we downloaded
        	String suffix = "";
    		String [] splitTokens = localAsset.getFileName().split("_");
    		
    		if (splitTokens.length == 2)
    		{
    			int index = splitTokens[1].lastIndexOf('.');
    			suffix = splitTokens[1].substring(0, index);
    		}
    		
    		mBaseActivity.notifyLoWAMPSDownloadFinished(docsDir, suffix, true);	
        }
    }
    
    @Override
    public void onAssetDownloadCancelled(String userInfo)
    {
        Log.d(TAG, "onAssetDownloadCancelled CALLED: " + userInfo);
        // Cancellation and failure both reach the activity as the same failure notice, without the
        // asset name.
        mBaseActivity.notifyLoWAMPSDownloadFailed();
    }
    
    @Override
    public void onAssetDownloadFailed(String userInfo, Exception error)
    {
        Log.d(TAG, "onAssetDownloadFailed CALLED: " + userInfo + ", Error: " + error.toString());
        mBaseActivity.notifyLoWAMPSDownloadFailed();
    }
    
    @Override
    public void onAssetDownloadProgressUpdate(String userInfo, float percentDownloaded)
    {
    }
    
    /**
     * Last whole percent that was logged; onAssetDownloadTotalProgressUpdate uses it to skip
     * repeats.
     */
    int oldPercent = 0;
    
    @Override
    public void onAssetDownloadStarted(String userInfo)
    {
        Log.d("", "onAssetDownloadStarted CALLED: " + userInfo);
    }
    
    @Override
    public void onAssetDownloadTotalProgressUpdate(float percentDownloaded)
    {
        // Filter some
        if ((int)percentDownloaded != oldPercent && (int)percentDownloaded % 2 == 0)
        {
            Log.d(TAG, "onAssetDownloadTotalProgressUpdate CALLED:  percentDownloaded: " + percentDownloaded / 100 + " %");
            oldPercent = (int)percentDownloaded;            
        }
    }
}
