/*
 * Wraps the EasyTracker singleton in static calls: an activity's start and stop calls bracket its
 * tracked session, and events go through the shared tracker.
 */
package com.jalreza.de.units;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

public class AnalyticsHelper {
	
	 public static void startTracking(Activity activity) {
     	EasyTracker.getInstance().activityStart(activity);
	 }

	 public static void stopTracking(Activity activity) {
	 	EasyTracker.getInstance().activityStop(activity);
	 }

	 public static void trackEvent(String category, String action, String label, Long value) {
	     EasyTracker.getTracker().sendEvent(category, action, label, value);
	 }
}
