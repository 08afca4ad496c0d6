/*
 * Callbacks a banner ad calls when it loads, fails to load or leaves the app.
 */
package com.jalreza.de.units;

public interface BannerAdCallback {

    void onBannerFailedToLoad();

    void onBannerLeftApplication();

    void onBannerLoaded();
}
