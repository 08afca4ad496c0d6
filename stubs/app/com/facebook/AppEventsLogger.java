// Stands in for the Facebook Android SDK's AppEventsLogger: the activation is not sent anywhere.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context, String applicationId) {
    }
}
