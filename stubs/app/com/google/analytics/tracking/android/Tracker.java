// Stands in for Google Analytics v2's Tracker: the event hit that the app sends.
package com.google.analytics.tracking.android;

public interface Tracker {
    void sendEvent(String category, String action, String label, Long value);
}
