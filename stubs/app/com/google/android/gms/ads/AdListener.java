// Stands in for Google Mobile Ads (AdMob)'s AdListener: ad events, none of which the stand-in
// AdView sends.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }
}
