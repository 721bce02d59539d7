/*
 * Hosts a scrollable strip of MoPub banner ads inside this LinearLayout. The constructor builds
 * either a HorizontalScrollView or a ScrollView around one inner LinearLayout, chosen by the
 * orientation argument, and addBanner appends each MoPubView both to that inner layout and to
 * m_banners. showAds and hideAds change every banner's visibility, clickability and auto-refresh
 * together, and they make the whole component visible or GONE; it starts GONE. Both scroll views
 * turn a short touch into a click on the banner under it by replaying saved events to their
 * children. dispose destroys all banners and drops the list, so it must be the last call.
 */
package com.evtetec.mopub;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.List;

public final class OfferWallComponent extends LinearLayout {
    private ScrollView m_scrollViewVer;
    private HorizontalScrollView m_scrollViewHor;

    private LinearLayout m_addLayout;
    private Context m_context;
    private String m_viewID;
    private MoPubView.BannerAdListener m_listener;
    /**
     * Null until setAdLayoutParams is called; while it is set, addBanner applies it to each new
     * banner.
     */
    private LinearLayout.LayoutParams m_bannerLayoutParams;
    /**
     * Holds the banners in the order they were added; the same views are children of m_addLayout,
     * and dispose sets this list to null.
     */
    private List<MoPubView> m_banners;
    private int m_bannerSessionTime;
    /**
     * LinearLayout.HORIZONTAL selects m_scrollViewHor and any other value selects m_scrollViewVer,
     * so the constructor makes only one of the two scroll fields non-null, and later methods
     * branch on this value to pick it.
     */
    private int m_orientation;

    public OfferWallComponent (Context context, int orientation, RelativeLayout.LayoutParams layout, String viewID, MoPubView.BannerAdListener listener) {
        super(context);
        m_banners = new ArrayList<MoPubView>();
        m_context =  context;
        m_viewID = viewID;
        m_listener = listener;
        m_bannerLayoutParams =  null;
        m_bannerSessionTime = 0;

        // The inner layout holds the banners and is the single child that either kind of scroll
        // view accepts.
        m_addLayout = new LinearLayout(m_context);
        m_addLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams addLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        m_addLayout.setLayoutParams(addLayoutParams);

        m_orientation = orientation;

        if(m_orientation == LinearLayout.HORIZONTAL){
			m_scrollViewHor = new HorizontalScrollView(m_context) {
				// Per-gesture state: m_moves counts ACTION_MOVE events since the last DOWN,
				// m_downEvent is a copy of that DOWN kept for replay, and m_isClicking marks a
				// replay in progress.
				private int                  m_moves;
		        private MotionEvent       m_downEvent;
		        private boolean        m_hasScrolled; 
		        private boolean          m_isClicking; 
				// The flag is one-shot: one event gets through to the children per replay step,
				// and every other event stays with onTouchEvent below, which therefore sees whole
				// gestures.
				@Override
				public boolean onInterceptTouchEvent(MotionEvent ev) {
					//    Only allow events to pass through to the ScrollView's children when 
					//    the ScrollView has determined that a click event is in progress.
					if (!m_isClicking) {
						// The superclass still sees the event, so its internal drag tracking stays
						// current, but its answer is discarded.
						super.onInterceptTouchEvent(ev);
						return true;
					} else {
						//    Reset m_isClicking
						m_isClicking = false;
					}
					return false;
				}
				@Override
				public boolean onTouchEvent(MotionEvent ev) {
					switch ( ev.getAction() & MotionEvent.ACTION_MASK ) {
					case MotionEvent.ACTION_DOWN:
						// The copy is needed because the framework reuses the event object it
						// passes in; the copy is recycled once it has been replayed.
						m_downEvent = MotionEvent.obtain(ev);
						m_hasScrolled = false;
						m_moves = 0;

						break;
					case MotionEvent.ACTION_MOVE:
						Log.d("BVIEW"	, "ScrollView ACTION_MOVE");
						m_moves++;
						Log.d("BVIEW", "Moves:" + m_moves);
						// More than 3 moves counts as a drag. For example, a tap with 2 jitter
						// moves still counts as a click, while a 4th move sets m_hasScrolled and
						// the UP is not replayed.
						if(m_moves > 3) {
                            Log.d("BVIEW", "Triggered Has Scrolled");
							m_hasScrolled = true;
						}
						
						break;
					case MotionEvent.ACTION_UP:
						// m_isClicking is still set when the replayed UP below found no child and
						// came back here.
						if (m_hasScrolled == false && !m_isClicking)
	                    { 
	                        //    A click has occurred
							Log.d("BVIEW", "ScrollView CLICKING BANNER");
							m_isClicking = true;
            
	                        //    Targeted ScrollView's children directly on the first click.  Normal behavior 
	                        //    requires two clicks because the ScrollView intercepts the touch events,
	                        //    causing the children of the ScrollView to not receive click events.
	                        dispatchTouchEvent(m_downEvent); 
	                        m_downEvent.recycle();
	                        //    The UP is replayed too, so the child that took the DOWN completes
	                        //    its click.
	                        m_isClicking = true;
	                        dispatchTouchEvent(ev);
	                        // Cleared again so that, if the replayed UP never reached
	                        // onInterceptTouchEvent, no leftover flag lets the next gesture's
	                        // first event skip interception.
	                        m_isClicking = false;
						}
						
	        
						break;
					case MotionEvent.ACTION_OUTSIDE:
						break;
					}
					// Every action still reaches the superclass, so dragging and flinging work as
					// usual and the replay only adds the click.
					return super.onTouchEvent(ev);
                 
				}
			};
			m_scrollViewHor.addView(m_addLayout);

			FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			m_scrollViewHor.setLayoutParams(scrollParams);
			m_scrollViewHor.setVerticalScrollBarEnabled(false);
			m_scrollViewHor.setHorizontalScrollBarEnabled(false);
			// Banners line up along the scroll axis; in the vertical case the inner layout keeps
			// the VERTICAL orientation set above.
			m_addLayout.setOrientation(m_orientation);
			addView(m_scrollViewHor);
        } else {
        	// This view keeps ScrollView's default interception, so only the gestures it takes
        	// reach this onTouchEvent, and only the saved DOWN is replayed, not the UP.
        	m_scrollViewVer = new ScrollView(m_context) {
        		private int                  m_moves = 0;
		        private MotionEvent       m_downEvent;
		        private boolean        m_hasScrolled; 
		        private boolean          m_isClicking; 
        		@Override
        		public boolean onTouchEvent(MotionEvent ev) {
        			switch ( ev.getAction() & MotionEvent.ACTION_MASK ) {
        				case MotionEvent.ACTION_DOWN:
        					m_downEvent = MotionEvent.obtain(ev);
        					m_hasScrolled = false;
        					m_moves = 0;

        					break;
        				case MotionEvent.ACTION_MOVE:
        					m_moves++;
        					if(m_moves > 3) {
                                Log.d("BVIEW", "Triggered Has Scrolled");
        						m_hasScrolled = true;
        					}
        					
        					break;
        				case MotionEvent.ACTION_UP:
        					// A child may have taken this gesture's DOWN, so there is no copy to replay.
        					if (m_hasScrolled == false && m_downEvent != null)
        	                { 
        	                    //    A click has occurred
        						m_isClicking = true;
                    
        	                    //    Targeted ScrollView's children directly on the first click.  Normal behavior 
        	                    //    requires two clicks because the ScrollView intercepts the touch events,
        	                    //    causing the children of the ScrollView to not receive click events.
        	                    dispatchTouchEvent(m_downEvent); 
        	                    m_downEvent.recycle();
        	                    // With the copy nulled, the check above skips any replay until a
        	                    // new DOWN is recorded.
        	                    m_downEvent = null;
        					}
        					
        		        
        					break;
        				case MotionEvent.ACTION_OUTSIDE:
        					break;
        			}
        			return super.onTouchEvent(ev);
        		}
        	};
        	m_scrollViewVer.addView(m_addLayout);
        	FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        	m_scrollViewVer.setLayoutParams(scrollParams);
        	m_scrollViewVer.setVerticalScrollBarEnabled(false);
        	m_scrollViewVer.setHorizontalScrollBarEnabled(false);
        	addView(m_scrollViewVer);
        }
		
        // A null layout leaves the default layout params in place.
        if(layout != null) {
        	setLayoutParams(layout);
        }
        // The component stays hidden until showAds is called.
        setVisibility(GONE);
    };
    
    /**
     * Gives each of the three nested layers its own color so their bounds can be seen; false makes
     * all three transparent.
     */
    public void toggleDebugging(Boolean debugActive){
        if(debugActive) {
        	setBackgroundColor(Color.MAGENTA);
        	if(m_orientation == LinearLayout.HORIZONTAL) m_scrollViewHor.setBackgroundColor(Color.GREEN);
        	else m_scrollViewVer.setBackgroundColor(Color.BLUE);
        	m_addLayout.setBackgroundColor(Color.YELLOW);
        }
        else {
        	setBackgroundColor(Color.TRANSPARENT);
        	if(m_orientation == LinearLayout.HORIZONTAL) m_scrollViewHor.setBackgroundColor(Color.TRANSPARENT);
        	else m_scrollViewVer.setBackgroundColor(Color.TRANSPARENT);
        	m_addLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    };
    
    /**
     * Null params are ignored, and only the scroll view built for m_orientation is changed.
     */
    public void setScrollViewLayoutParams(LinearLayout.LayoutParams idealSize) {
    	if(m_orientation == LinearLayout.HORIZONTAL) {
    		if (m_scrollViewHor != null && idealSize != null) {
        		m_scrollViewHor.setLayoutParams(idealSize);
    		}
    	} else {
    		if (m_scrollViewVer != null && idealSize != null) {
        		m_scrollViewVer.setLayoutParams(idealSize);
    		}
    	}
    };
    
    public void setScrollChildLayoutParams(LinearLayout.LayoutParams idealSize){
    	if(m_addLayout != null && idealSize != null) m_addLayout.setLayoutParams(idealSize);
    };
    
    /**
     * The params are kept for banners added later; null clears them but leaves existing banners as
     * they are.
     */
    public void setAdLayoutParams(LinearLayout.LayoutParams adSize){
    	m_bannerLayoutParams = adSize;
    	if(adSize != null){
    		for(int i=0; i < m_banners.size(); i++){
        		MoPubView banner = m_banners.get(i);
        		banner.setLayoutParams(adSize);
            	banner.setBackgroundColor(Color.TRANSPARENT);
        	}
    	}
    };
    
    public void toggleScrollBars(Boolean showScrollBars){
    	if(m_orientation == LinearLayout.HORIZONTAL) {
        	m_scrollViewHor.setVerticalScrollBarEnabled(showScrollBars);
        	m_scrollViewHor.setHorizontalScrollBarEnabled(showScrollBars);
    	} else {
        	m_scrollViewVer.setVerticalScrollBarEnabled(showScrollBars);
        	m_scrollViewVer.setHorizontalScrollBarEnabled(showScrollBars);
    	}
    };
    
    /**
     * Each call reloads every banner and re-enables auto-refresh; with no banners, only the
     * component itself becomes visible.
     */
    public void showAds() {
    	for(int i=0; i < m_banners.size(); i++){
    		MoPubView banner = m_banners.get(i);
    		banner.setVisibility(VISIBLE);
    		banner.setClickable(true);
    		banner.setAutorefreshEnabled(true);
    		banner.loadAd();
    		banner.setEnabled(true);
    	}
       	setVisibility(VISIBLE);
    };
    
    /**
     * Banners become INVISIBLE but the component becomes GONE, so it takes no layout space while
     * hidden.
     */
    public void hideAds() {
    	for(int i=0; i < m_banners.size(); i++){
    		MoPubView banner = m_banners.get(i);
    		banner.setVisibility(INVISIBLE);
    		banner.setClickable(false);
    		banner.setEnabled(false);
    		banner.setAutorefreshEnabled(false); // stop auto-refresh while hidden
    	}
    	setVisibility(GONE);
    };
    
    public void setKeywords(String keywords) {
    	for(int i=0; i < m_banners.size(); i++){
    		MoPubView banner = m_banners.get(i);
    		banner.setKeywords(keywords);
    	}
    }
    
    /**
     * A new banner starts invisible and unclickable until showAds is called, and all banners share
     * m_listener.
     */
    public void addBanner(String bannerGUID){
    	MoPubView mView = new MoPubView(m_context);
    	mView.setAdUnitId(bannerGUID);
    	mView.setBannerAdListener(m_listener);
    	mView.setVisibility(INVISIBLE);
    	mView.setClickable(false);
    	if(m_bannerLayoutParams != null) mView.setLayoutParams(m_bannerLayoutParams);
    	m_banners.add(mView);
    	m_addLayout.addView(mView, LayoutParams.WRAP_CONTENT);
    };
    
    /**
     * Afterwards m_banners is null, so no other banner method may be called.
     */
    public void dispose() {
        m_addLayout.removeAllViews();
        for(int i=0; i < m_banners.size(); i++){
    		MoPubView banner = m_banners.get(i);
    		banner.destroy();
    	}
        m_banners.clear();
        m_banners = null;
    }
    	
};
