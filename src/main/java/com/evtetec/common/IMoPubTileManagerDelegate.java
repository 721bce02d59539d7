/*
 * Callbacks a MoPubTileManager sends when its tile loads and when fullscreen opens or closes.
 */
package com.evtetec.common;

public interface IMoPubTileManagerDelegate {
	
	public void moPubTileLoaded(MoPubTileManager adTilesManager);

	public void moPubTileDismissFullscreen(MoPubTileManager adTilesManager);

	public void moPubTileShowFullscreen(MoPubTileManager adTilesManager);
}
