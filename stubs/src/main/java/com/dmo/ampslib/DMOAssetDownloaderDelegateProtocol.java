// Small stand-in replacement for the AMPS asset library (com.dmo.ampslib): download callbacks.
package com.dmo.ampslib;

public interface DMOAssetDownloaderDelegateProtocol {

	void onAssetDownloadAllFinished();

	void onAssetDownloadComplete(String assetName);

	void onAssetDownloadCancelled(String assetName);

	void onAssetDownloadStarted(String assetName);

	void onAssetDownloadFailed(String assetName, Exception e);

	// percent 0..100 of this asset
	void onAssetDownloadProgressUpdate(String assetName, float percentDownloaded);

	// percent 0..100 of all running downloads
	void onAssetDownloadTotalProgressUpdate(float percentDownloaded);
}
