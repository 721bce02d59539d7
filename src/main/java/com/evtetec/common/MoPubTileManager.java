/*
 * Places a MoPubView banner in a RelativeLayout as a tile centred on given coordinates and tracks
 * whether an ad is loaded or showing. The view starts hidden and unclickable at negative margins.
 * enableMoPubTile shows it and loads an ad. onBannerLoaded then sets the flags, tells the
 * delegate, and lays the tile out again with the last size stored by updateMoPubTile.
 * disableMoPubTile hides it and pushes it to the parent's far corner.
 */
package com.evtetec.common;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class MoPubTileManager implements MoPubView.BannerAdListener
{
    private MoPubView _tileView;
    private IMoPubTileManagerDelegate _delegate;
    private boolean _hasAd = false;
    private boolean _showingAd = false;
    /**
     * Remembers the caller asked to show the tile, so a later load can make it visible.
     */
    private boolean _wantsToShow = false;
    /**
     * Last geometry given to updateMoPubTile, reused by onBannerLoaded once an ad arrives.
     */
    private float _x = 0;
    private float _y = 0;
    private float _w = 0;
    private float _h = 0;
    
    public MoPubTileManager(Activity activity, String adUnitId, RelativeLayout relative, IMoPubTileManagerDelegate delegate)
    {
        _tileView = new MoPubView(activity);
        
        try
        {
        	_tileView.setAdUnitId(adUnitId);
        }
        catch(Exception e){}
        
        _tileView.setBannerAdListener(this);
        
        RelativeLayout.LayoutParams params = 
        		new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        // The negative margins keep the view off screen until updateMoPubTile or disableMoPubTile
        // sets real margins.
        params.setMargins(-200, -200, 0, 0);
        relative.addView(_tileView, params);
        
        _tileView.setVisibility(View.GONE);
        _tileView.setClickable(false);
        
        _delegate = delegate;
    }

    public void enableMoPubTile()
    {
    	_wantsToShow = true;
    	_tileView.setClickable(true);
    	_tileView.setEnabled(true);
    	_tileView.setVisibility(View.VISIBLE);
    	_tileView.loadAd();
    }
    
    public void disableMoPubTile()
    {
    	_wantsToShow = false;
    	_tileView.setClickable(false);
    	_tileView.setEnabled(false);
    	_tileView.setVisibility(View.GONE);
    	
    	// Both this method and updateMoPubTile rely on the view still being attached to the layout
    	// the constructor added it to.
    	View parent = (View)_tileView.getParent();
    	
    	int parentW = parent.getWidth();
    	int parentH = parent.getHeight();
    	
    	RelativeLayout.LayoutParams params = 
				new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

    	// Margins equal to the parent's size put the tile's top left corner at the parent's bottom
    	// right corner.
    	params.setMargins(parentW, parentH, 0, 0);
		
    	_tileView.setLayoutParams(params);
    }
    
    public void updateMoPubTile(float x, float y, float w, float h)
    {
        _x = x;
        _y = y;
        _w = w;
        _h = h;
        
    	View parent = (View)_tileView.getParent();
    	
    	int parentW = parent.getWidth();
    	int parentH = parent.getHeight();
    	
    	RelativeLayout.LayoutParams params = 
				new RelativeLayout.LayoutParams((int)w, (int)h);
		
    	// Centre to corner: with a parent of 1000 by 800 and x 500, y 400, w 300, h 250, posX is
    	// 350 and posY is 275, and the right and bottom margins are 350 and 275, so all four
    	// margins fix the tile at exactly w by h.
    	int posX = (int)(x - w * 0.5f);
    	int posY = (int)(y - h * 0.5f);
    	
		params.setMargins(posX, posY, parentW - ((int)w + posX), parentH - ((int)h + posY));
        
		_tileView.setLayoutParams(params);
		
		// Let's make all children scale to fit
		makeChildrenScale(_tileView);
    }
    
    public void makeChildrenScale(ViewGroup v)
    {
        // Walks the whole child tree: image views stretch to fill, nested groups are recursed
        // into, and every child is set to match its parent's size.
        for (int i = 0; i < v.getChildCount(); ++i) {
            View nextChild = v.getChildAt(i);
            if(nextChild instanceof ImageView)
            {
            	ImageView b = (ImageView) nextChild;
            	b.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            else if (nextChild instanceof ViewGroup)
                makeChildrenScale((ViewGroup) nextChild);
            
            ViewGroup.LayoutParams child_params = nextChild.getLayoutParams();

            child_params.width = ViewGroup.LayoutParams.MATCH_PARENT; 
            child_params.height = ViewGroup.LayoutParams.MATCH_PARENT; 

            nextChild.setLayoutParams(child_params);
        }
    }
    
    public String getZone()
    {
        return _tileView.getAdUnitId();
    }
    
    public void setZone(String zone)
    {
        _tileView.setAdUnitId(zone);
    }
    
    public void requestAd()
    {
        _tileView.loadAd();
    }
    
    public MoPubView getTileView()
    {
        return _tileView;
    }
    
    public boolean isAdShowing()
    {
    	return _showingAd;
    }
    
    public boolean hasAd()
    {
        return _hasAd;
    }
    
    /*
     * Mopub Ad Listener Methods
     */
    @Override
    public void onBannerLoaded(MoPubView banner)
    {
        _hasAd = true;

        // Show the tile if it was requested but is still hidden
        if (_wantsToShow && _tileView.getVisibility() != View.VISIBLE)
        	_tileView.setVisibility(View.VISIBLE);
        
        if(_delegate != null)
        {
        	_delegate.moPubTileLoaded(this);
        }
        
        _showingAd = true;
        
        // Re-applies the stored geometry so the new ad's children are sized to the tile; before
        // any updateMoPubTile call this uses zero width and height.
        updateMoPubTile(_x, _y, _w, _h);
    }
    
    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode)
    {
        _hasAd = false;
    	_showingAd = false;
    }
    
    @Override
    public void onBannerExpanded(MoPubView banner) {}
    
    @Override
    public void onBannerCollapsed(MoPubView banner) {}

	@Override
	public void onBannerClicked(MoPubView banner)
	{

	}
}
