/*
 * Static helpers for screen sizes, clearing a view group, a one-time DemoLicense setup and a
 * device-bound hash. The size helpers cast the context to Activity, so they need an Activity
 * rather than an application context.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

public abstract class DisplayUtils {
    public static boolean initialized = false;

    private static DemoLicense appInfoInstance;

    /**
     * The shared DemoLicense is created only on the first call, and later calls keep that
     * instance. The method returns false on every path.
     */
    public static boolean initAppInfo(Context context) {
        if (appInfoInstance == null) {
            appInfoInstance = new DemoLicense(context);
        }
        
        return false;
    }

    /**
     * The activity argument is not read; only the group is emptied and hidden.
     */
    public static void clearViewGroup(Activity activity, ViewGroup viewGroup) {
        viewGroup.removeAllViews();
        viewGroup.setVisibility(View.GONE);
    }

    public static int getLargerScreenDimension(Context context) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        // Example: a 1080×1920 display gives 1920 here and 1080 from the smaller-dimension helper,
        // in either orientation.
        return Math.max(display.getWidth(), display.getHeight());
    }

    public static int getSmallerScreenDimension(Context context) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        return Math.min(display.getWidth(), display.getHeight());
    }

    public static int getScreenDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static int getScreenWidth(Context context) {
        return ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
    }

    public static int getScreenHeight(Context context) {
        return ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * Device-bound suffix of the stored full-version flag, taken from the Android ID.
     */
    public static String getFullVersionHash(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Mixing in the package name means the same Android ID yields a different hash for another
        // package. A null ID becomes the text "null" in the concatenation.
        return Integer.toHexString((deviceId + context.getPackageName()).hashCode());
    }
}
