// Stands in for Google Analytics v2's EasyTracker (obfuscated as j) and its Tracker: records
// nothing and sends nothing.
package com.google.a.a.a;

import android.app.Activity;

public class j {
    private static final j INSTANCE = new j();

    /** getInstance */
    public static j a() {
        return INSTANCE;
    }

    /** getTracker */
    public static j b() {
        return INSTANCE;
    }

    /** activityStart */
    public void a(Activity activity) {
    }

    /** activityStop */
    public void b(Activity activity) {
    }

    /** Tracker.sendEvent(category, action, label, value) */
    public void a(String category, String action, String label, Long value) {
    }
}
