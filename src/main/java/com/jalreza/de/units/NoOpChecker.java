/*
 * Checker whose start and stop do nothing; runChecked runs the Runnable at once and returns false.
 */
package com.jalreza.de.units;

import android.app.Activity;

public class NoOpChecker {

	@SuppressWarnings("unused")
	public NoOpChecker(Activity activity) {
	}
	
	public void start(){
		
	}
	
	public void stop(){
		
	}
	
	public boolean runChecked(Runnable r){
		r.run();
		return false;
	}
}
