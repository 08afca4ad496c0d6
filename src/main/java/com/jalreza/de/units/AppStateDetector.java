package com.jalreza.de.units;

import android.app.Activity;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Utility class for detecting app return from background.
 * Calls {@link #onAppResumed()} when the app was paused for at least one minute.
 *
 */
public abstract class AppStateDetector {
	
	/**
	 * These fields are static, so a pause in one activity and the resume in the next are measured
	 * as one gap.
	 */
	private static boolean resumed = false;
		
	private static long resumeTime = 0;

	private static long pauseTime = 0;
	
	private Activity activity;

    protected AppStateDetector(Activity activity) {
    	this.activity = activity;
    }

    protected abstract void onAppResumed();


	public void onResume() {
        Log.d("AppStateChangeDetector", "onResume " + activity);

		resumeTime = System.currentTimeMillis();
		resumed = true;
		
		long elapsed = resumeTime - pauseTime;
		
		// toMinutes truncates: 59,999 ms gives 0 and no callback, while 60,000 ms gives 1.
		// pauseTime starts at 0, so the first onResume always fires.
		long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsed);
		
		if (elapsedMinutes >= 1) {
            Log.d("AppStateChangeDetector", "onAppResumed");
			onAppResumed();
		} 
	}
	
	
	public void onPause() {
        Log.d("AppStateChangeDetector", "onPause " + activity);
        resumed = false;
    	pauseTime  = System.currentTimeMillis();
	}
}
