package com.jalreza.de.units;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import com.jalreza.de.full.R;

/**
 * Wraps one LoginTask created in the constructor, so each launcher can run one login.
 */
public class LoginLauncher {
	private LoginTask loginTask;
	Context context;
	/**
	 * 
	 * @param userRecord
	 * @param context
	 * @param username
	 * @param passwordHash
	 * @param showMessages if true line up a series of user actions after a successful login and finish the activity, otherwise show the next queued notification
	 * @param loginButton if not null <tt>loginButton</tt> will be disabled for the time of the login request
	 */
	public LoginLauncher(DemoLicense userRecord, Context context, String username, String passwordHash, boolean showMessages, Button loginButton) {
		this.loginTask = new LoginTask(userRecord, context, username, passwordHash, showMessages, loginButton);
		this.context = context;
	}
	
	/**
	 * starts the login request.
	 */
	public void startLogin(Integer...params) {
		try {
			// AsyncTask.execute throws IllegalStateException if this task already ran or is
			// running, so a second call lands in the catch.
			loginTask.execute(params);
		} catch(Exception e) {
			e.printStackTrace();
			// Tells a missing connection apart from any other start failure.
			if(!DefaultLicenceChecker.isNetworkAvailable(context)) {
				//Keine Internetverbindung verfügbar
				DefaultLicenceChecker.showNoNetworkDialog(context);
			} else {
				//else view unknown server action
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder
				.setMessage(context.getString(R.string.cUKNOWN_SERVER_ACTION))
				.setCancelable(false)
				.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}	
}
