/*
 * Builds a smart banner ad view for an activity and inserts it first in a given container, but
 * only when the inherited initAppInfo check returns true. The banner is wired to a
 * BannerAdListener, which keeps it hidden until an ad loads. The listener also forwards ad events
 * to the activity when that activity implements BannerAdCallback.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Helper class that shows a smart banner ad at the top of a container.
 */
public class BannerAdHelper extends DisplayUtils {

    /**
     * Shared by all callers; each showBanner call replaces it with a newly built view.
     */
    private static AdView adView = null;

    /** True while a loaded banner takes space on the screen. */
    public static boolean adLoaded = false;

    public static boolean shouldShowBanner(Context context) {
        return initAppInfo(context);
    }

    public static void showBanner(Activity activity, ViewGroup container) {

        // When the check fails, nothing is built and the container keeps its current children.
        if (initAppInfo(activity)) {

            // Clearing the container first keeps repeated calls from stacking several banners in
            // it.
            container.removeAllViews();

            adView = null;
            	
    		if (adView == null) {
    			adView = new AdView(activity);
        		
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdSize(AdSize.SMART_BANNER);
                
                adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));                
                adView.loadAd(new AdRequest.Builder().build());
                
                // setAdView hides the view at once, so the empty banner takes no space until
                // onAdLoaded makes it visible.
                final BannerAdListener listener = new BannerAdListener();            
                listener.setAdView(adView);
                
                // The activity gets ad callbacks only if it implements BannerAdCallback.
                if(activity instanceof BannerAdCallback) {
                    listener.setListener((BannerAdCallback) activity);
                }
                
                adView.setAdListener(listener);                
    		} else {     
    			ViewGroup parent = ((ViewGroup) adView.getParent());
    			
    			if (parent != null) {
    				parent.removeAllViews();
    			}			
    		}	            
                            
            if (adView != null) {
                // Index 0 keeps the banner above any views added to the container afterwards.
                container.addView(adView, 0);
            }    		 	
        }
    }
}
