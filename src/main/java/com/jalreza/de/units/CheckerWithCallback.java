/*
 * Puts its owner into demo mode when the base detector reports a resume. onResume clears completed
 * before delegating, and onAppResumed, if the base class calls it, turns demo mode on and sets
 * completed.
 */
package com.jalreza.de.units;

import android.app.Activity;

public class CheckerWithCallback extends AppStateDetector {

	private boolean completed;
	private DemoLicense owner;

	public CheckerWithCallback(Activity activity, DemoLicense owner){
		super(activity);
		this.owner = owner;
	}
	
	@Override
	public void onResume(){
		completed = false;
		super.onResume();
		if(!completed){
		}
	}
	
	public void applyState(boolean state){
		owner.setDemoMode(state);	
	}
	
	@Override
	protected void onAppResumed(){
		applyState(true);
		completed = true;
	}

}
