/*
 * Shows a banner ad in a RelativeLayout and, optionally, interstitial ads limited to one per set
 * number of seconds. The constructor keeps the ad ids, or none if the banner id is too short or
 * the platform too old. addToLayout then builds, places and loads the banner, and the lifecycle
 * methods pass pause, resume and destroy on. The banner's height in pixels is kept in m_adSize so
 * bannerSize can report the space the layout must leave for it.
 */
package com.bririmex.core;

import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class ASAdManager {

	static final String TAG = "AdManager";
	
	private AdView m_view = null;
	private Activity m_activity = null;
	private boolean m_adVisible = false;
	
	/**
	 * Stays empty when the constructor returns early, so addToLayout, which needs more than 10
	 * characters, then adds no banner.
	 */
	String m_adId = "";
	
	/**
	 * 0 until addToLayout picks an ad size, then that size's height in pixels.
	 */
	int m_adSize = 0;
	
	/**
	 * Null when no interstitial id longer than 5 characters was given; every caller checks for
	 * that.
	 */
	ASFullScreenAd m_fullscreen = null;
	
	public ASAdManager(ASCore core, String AdID, String fullscreenAdID, int sec) {
		
		m_activity = core.context();
		
		// An id under 5 characters or SDK level 8 or lower turns off both banner and interstitial
		// ads.
		if (AdID.length() < 5 || Build.VERSION.SDK_INT <= 8)
			return;
		
		m_adId = AdID;
		
		if (fullscreenAdID.length() > 5) {
			InterstitialAd interstitial = new InterstitialAd(m_activity);
	        interstitial.setAdUnitId(fullscreenAdID);        
	        m_fullscreen = new ASFullScreenAd(interstitial, sec);
		}
	}
	
	public void showFullscreenAd() {
		if (m_fullscreen != null)
			m_fullscreen.showFullscreenAd(false);
	}
	
	public void forceFullscreenAd()
	{
		if (m_fullscreen != null)
			m_fullscreen.showFullscreenAd(true);
	}
	
	public void resume() {
		ASCore.log(TAG,"resume ad view");
		if (m_fullscreen != null)
			m_fullscreen.resume();
		
		try
		{
			if (m_view != null)
				m_view.resume();
		}
		catch (Exception e){ }
	}
	
	
	public void destroy() {
		ASCore.log(TAG,"destroy ad view");
		if (m_fullscreen != null)
			m_fullscreen.destroy();
		
		try {
			if (m_view != null)
				m_view.destroy();
		}
		catch (Exception e) { }
	}
	
	public void pause() {
		ASCore.log(TAG,"pause ad view");
		if (m_fullscreen != null)
			m_fullscreen.pause();
		
		try
		{
			if (m_view != null)
				m_view.pause();
		}
		catch (Exception e){}
	}
	
	public boolean adVisible() {
		
		return m_adVisible;	
	}
	
	public int bannerSize()
	{
		// The default is 50 dp in pixels, e.g. 100 on a density 2.0 screen; it is replaced by the
		// real ad height once addToLayout has set m_adSize.
		int ret = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, m_activity.getResources().getDisplayMetrics());
		if (m_adSize > 0)
			ret = m_adSize;
		ASCore.log(TAG,"ret banner size = " + String.valueOf(ret));
		return ret;
	}
	
	public void addToLayout(RelativeLayout relativeLayout, int pos) {
		
		if (m_adId == null || m_adId.length() <= 10)
			return;
		
		ASCore.log(TAG,"Init ad view");
		m_view = new AdView(m_activity);
		if(m_view != null){
	        m_view.setAdUnitId(m_adId);
	        // TOP is a smart banner at the top, TOP_LEFT a fixed-size banner at the top, and any
	        // other value a smart banner at the bottom.
	        if (pos == ASCore.TOP)
	        {
	        	m_adSize = AdSize.SMART_BANNER.getHeightInPixels(m_activity);
	        	m_view.setAdSize(AdSize.SMART_BANNER);
		        RelativeLayout.LayoutParams adViewLayoutParams = 
                new RelativeLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		        adViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		        // m_adSize is set just above, so this is the smart banner's own height, not the 50
		        // dp default.
		        adViewLayoutParams.height = bannerSize();
		        adViewLayoutParams.width = LayoutParams.FILL_PARENT;
		        relativeLayout.addView(m_view,adViewLayoutParams);
	        }
	        else if (pos == ASCore.TOP_LEFT) {
	        	DisplayMetrics dm = new DisplayMetrics();
	        	m_activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	        	// E.g. a screen 1080 pixels wide gives 702; a full banner at density 2.0 is 936
	        	// pixels wide, so the smaller banner is chosen.
	        	int maxSize = (int) (dm.widthPixels * 0.65);
	        	
	        	// use the full banner only if it fits into 65% of the screen width
	        	if (AdSize.FULL_BANNER.getWidthInPixels(m_activity) < maxSize)
	        	{
	        		m_adSize = AdSize.FULL_BANNER.getHeightInPixels(m_activity);
	        		m_view.setAdSize(AdSize.FULL_BANNER);
	        		ASCore.log(TAG,"use FULL_BANNER");
	        	}
	        	else
	        	{	
	        		m_adSize = AdSize.BANNER.getHeightInPixels(m_activity);
	        		m_view.setAdSize(AdSize.BANNER);
	        		ASCore.log(TAG,"use BANNER");
	        	}
	        	
	        	RelativeLayout.LayoutParams adViewLayoutParams = 
	                    new RelativeLayout.LayoutParams(
	                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    		        adViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    		        adViewLayoutParams.height = bannerSize();
	    		        adViewLayoutParams.width = LayoutParams.WRAP_CONTENT;
		        relativeLayout.addView(m_view,adViewLayoutParams);
	        }
	        else 
	        {
	        	m_adSize = AdSize.SMART_BANNER.getHeightInPixels(m_activity);
	        	m_view.setAdSize(AdSize.SMART_BANNER);
		        RelativeLayout.LayoutParams adViewLayoutParams = 
                new RelativeLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		        adViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		        adViewLayoutParams.height = bannerSize();
		        adViewLayoutParams.width = LayoutParams.FILL_PARENT;
		        relativeLayout.addView(m_view,adViewLayoutParams);
	        }
		    
		    ASCore.log(TAG, "set new banner size = " + String.valueOf(m_adSize));
		    // The banner is raised above other views only on its first successful load;
		    // m_adVisible then stays true.
		    m_view.setAdListener(new AdListener() {
		    	public void onAdLoaded() {
		    		super.onAdLoaded();
		    		if (!m_adVisible)
		    			m_view.bringToFront();
		    		m_adVisible = true;
		    	}
		    	
		    });
		    
		    AdRequest req = new AdRequest.Builder().build();
	        m_view.loadAd(req);
		}	
	}
	
	/**
	 * Each visibility change is posted to the view's handler so it runs on the thread that owns
	 * the view; any exception on the way is logged, not thrown.
	 */
	public void hideAdView(boolean hide) {
		
		try {
			
			synchronized(m_view) {
				if (m_view != null) {
					if (hide)
					{
						m_view.getHandler().post(
							new Runnable() {
				        		public void run(){
				        			m_view.setVisibility(View.INVISIBLE);
				        		}
				        	}
				        );
					}
					else
					{
						m_view.getHandler().post(
							new Runnable() {
				        		public void run(){
				        			m_view.setVisibility(View.VISIBLE);
				        		}
				        	}
				        );
					}
				}
			}
		}
		catch(Exception e) {
			ASCore.logE(TAG,"Error while hidding/showing ad view");
		}
	}

	
	//internal class that manages the fullscreen ad
	class ASFullScreenAd {
		InterstitialAd m_ad = null;
		/**
		 * Uptime in seconds of the last interstitial show or, before any show, of this object's
		 * creation, so the first non-forced show also waits m_sec seconds.
		 */
		int m_lastTime = 0;
		int m_sec;
		
		ASFullScreenAd(InterstitialAd ad, int sec) {
			m_ad = ad;
			
			AdRequest req = new AdRequest.Builder().build();
			
			//load on creation:
			m_ad.loadAd(req);
		
			m_lastTime = time();
			m_sec = sec;
			
			m_ad.setAdListener(new AdListener() {
		    	public void onAdLoaded() {
		    		super.onAdLoaded();
		    		ASCore.log(TAG,"interstitial ad loaded");
		    	}
		    	
		    	public void onAdClosed() {
		    		super.onAdClosed();
		    		// A shown ad is used up, so the next one is requested now.
		    		m_ad.loadAd(new AdRequest.Builder().build());
		    	}
		    	
		    });
		}
		
		/**
		 * Whole seconds since boot, not counting deep sleep.
		 */
		int time() {
			return (int)(SystemClock.uptimeMillis() / 1000);
		}
		
		public void showFullscreenAd(boolean force)
		{
			if (m_ad == null)
				return;
			
			if (!force)
			{
				int t = time();
				int dif = t - m_lastTime;
				// E.g. with m_sec 60, a last show at 100 and now 130, dif is 30, so it logs a 30
				// second wait and returns.
				if (dif < m_sec) {
					ASCore.log(TAG,"wait " + String.valueOf(m_sec - dif) + " sec bevor showing the next fullscreen ad");
					return;
				}
			}
			
			// The timer restarts here even when no ad turns out to be loaded, and a forced show
			// restarts it too.
			m_lastTime = time();
			
			m_activity.runOnUiThread(
			new Runnable() {
				public void run() {
					try {
						// An ad that has not loaded yet is skipped with no message; show runs on
						// the UI thread through runOnUiThread.
						if (m_ad.isLoaded()) {
							ASCore.log(TAG,"show interstitial ad");
							m_ad.show();
						}
					}
					catch(Exception e) {
					}
				}
			});
			
			return;
		}
		
		public void resume() {
			
		}
		public void pause() {
			
		}
		public void destroy() {
			
		}
	}
}
