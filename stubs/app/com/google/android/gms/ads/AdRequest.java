// Stands in for Google Mobile Ads (AdMob)'s AdRequest and its Builder.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
