package com.jalreza.de.units;

import android.app.Activity;

/**
 * Static pass-throughs; each call forwards its arguments unchanged.
 */
public class AnalyticsHelper {
	
	 public static void startTracking(Activity activity) {
     	com.google.a.a.a.j.a().a(activity);
	 }

	 public static void stopTracking(Activity activity) {
	 	com.google.a.a.a.j.a().b(activity);
	 }

	 public static void trackEvent(String category, String action, String label, Long value) {
	     com.google.a.a.a.j.b().a(category, action, label, value);
	 }
}
