/*
 * Relays an ad view's load, failure and leave-application events to a BannerAdCallback, when one
 * is set. Load and failure also switch the banner's visibility. setAdView must be called before
 * the ad finishes loading, since it hides the view and supplies the view the callbacks toggle.
 */
package com.jalreza.de.units;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

/**
 * Forwards ad events to an optional BannerAdCallback. The banner is visible only after an ad has
 * loaded.
 */
public class BannerAdListener extends AdListener {
    
    private AdView ad;
    /**
     * Null unless setListener was called; every callback checks it before use.
     */
    private BannerAdCallback listener;

    public void setListener(BannerAdCallback listener) {
        this.listener = listener;
    }

    public void setAdView(AdView view) {
        this.ad = view;
        // The argument is dereferenced here, so a null view throws.
        ad.setVisibility(View.GONE);
    }

    @Override
        public void onAdLoaded() {
                super.onAdLoaded();

        if (listener != null) {
            listener.onBannerLoaded();
        }
        
        if (ad != null) {
            ad.setVisibility(View.VISIBLE);
        }
    }
        
    @Override
    public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            
            if (listener != null) {
                listener.onBannerFailedToLoad();
            }
            
            if (ad != null) {
                // Hides the banner again if a later load fails after an earlier success.
                ad.setVisibility(View.GONE);
            }
    }
    
    @Override
    public void onAdLeftApplication() {
            super.onAdLeftApplication();
            
            if (listener != null) {
                listener.onBannerLeftApplication();
            }
    }
}
