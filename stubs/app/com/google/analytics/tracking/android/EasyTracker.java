// Stands in for Google Analytics v2's EasyTracker: records nothing and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;

/**
 * The activity calls ignore the activity, which the library reports as a screen view.
 */
public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();

    private static final Tracker TRACKER = new Tracker() {
        @Override
        public void sendEvent(String category, String action, String label, Long value) {
        }
    };

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static Tracker getTracker() {
        return TRACKER;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
