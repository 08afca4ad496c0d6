/*
 * Base class for licence checkers that run checkLicence over and over on a background thread and
 * answer a failure with a blocking dialog. Subclasses supply checkLicence and onFailure.
 * CheckerThread calls checkLicence, then waits through 1000 short random sleeps before the next
 * check, and it stops when stopChecking is called or the thread is interrupted. A failure counter
 * is kept in SecurePrefs. The two dialog methods show a message that cannot be cancelled; its OK
 * button returns to FuhrerscheinActivity with an exit flag and finishes the current activity.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import com.jalreza.de.FuhrerscheinActivity;
import com.jalreza.de.full.R;

import java.util.Random;

public abstract class LicenceChecker2 {

	protected CheckerThread checkerThread;
	protected Context context;
	
	public LicenceChecker2(Context context){
		this.context = context;
	}
	
	public class CheckerThread extends Thread {
    	private boolean running = true;
        Random random = new Random();
        
        public void stopChecking() {
        	running = false;
        }
        
        @Override
        public void run() {
            Thread.currentThread().setName("CheckerThread");
            while (running) {
            	checkLicence();
                // Each sleep lasts 180 to 899 ms, which averages 539.5 ms, so checks come about
                // every 9 minutes (between 3 and 15). running is tested on every pass, so
                // stopChecking ends the wait within one sleep.
                for (int n = 0; n < 1000 && running ; n++) {
                    try {
	                    int interval = random.nextInt(720) + 180;
	                    Thread.sleep(interval);
                    } catch (InterruptedException e) {
                    	// An interrupt ends the loop just as stopChecking does.
                    	running = false;
                    }
                }
            }
        }
    }
	
	/**
	 * The value is stored as a string, and the first call writes 0 rather than 1, so after n calls
	 * the stored value is n-1; three calls give 2. synchronized keeps the read and write from
	 * interleaving with other calls on the same checker.
	 */
	protected synchronized void incrementNoLicenceCounter(){

		SecurePrefs securePrefs = new SecurePrefs( context,"MyLicenceChecker","REPLACE_WITH_PREFS_KEY", true);
		if ( securePrefs.get("noLicenceCounter") != null ) {
			int counter = Integer.parseInt(securePrefs.get("noLicenceCounter"))+1;
			securePrefs.put("noLicenceCounter", counter+"");
		} else {
			securePrefs.put("noLicenceCounter", "0");
		}

	}
	
	/**
	 * Returns 0 both before any increment and after the first one.
	 */
	protected synchronized int getNoLicenceCounter(){

		SecurePrefs securePrefs = new SecurePrefs( context,"MyLicenceChecker","REPLACE_WITH_PREFS_KEY", true);
		if ( securePrefs.get("noLicenceCounter") != null ) {
			return Integer.parseInt(securePrefs.get("noLicenceCounter"));
		} else {
			return 0;
		}

	}
	
	public abstract void checkLicence();

    public abstract void onFailure();

    /**
     * Builds the dialog on the calling thread but shows it on the UI thread, so CheckerThread can
     * call this. The context must be an Activity. A BadTokenException, thrown when the activity's
     * window is gone, is ignored. onFailure runs at once, before the dialog is shown or answered.
     */
    protected void showNotLicensedDialog() {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage(R.string.cNOT_LICENSED);
			dialog.setCancelable(false);
			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,  
						int whichButton){
					Intent intent = new Intent(context, FuhrerscheinActivity.class);
					// CLEAR_TOP brings an existing FuhrerscheinActivity to the front and closes
					// the activities above it; the exit extra is for that activity to read.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("exit", true);
					context.startActivity(intent);
					((Activity) context).finish();
				}	
			});

			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					try{
						dialog.create().show();
					}catch(WindowManager.BadTokenException e){	
					}
				}
			});
			onFailure();
    }

    /**
     * Same flow as showNotLicensedDialog, with only the message changed.
     */
    protected void showNoMarketDialog() {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage(R.string.cNO_MARKET);
			dialog.setCancelable(false);
			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,  
						int whichButton){
					Intent intent = new Intent(context, FuhrerscheinActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("exit", true);
					context.startActivity(intent);
					((Activity) context).finish();
				}	
			});

			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					try{
						dialog.create().show();
					}catch(WindowManager.BadTokenException e){	
					}
				}
			});
			onFailure();
    }
}
