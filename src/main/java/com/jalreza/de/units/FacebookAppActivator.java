/*
 * Reports an app activation to the Facebook SDK's AppEventsLogger under a fixed application id.
 */
package com.jalreza.de.units;

import android.content.Context;

import com.facebook.AppEventsLogger;

public class FacebookAppActivator {
    public static void activateApp(Context context) {
        AppEventsLogger.activateApp(context,"YOUR_FACEBOOK_APP_ID");
    }
}
