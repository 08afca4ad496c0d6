/*
 * Sends a login request to the server off the UI thread, applies the XML reply to the user record,
 * and queues a notification that describes how the licence state changed. onPreExecute builds the
 * encoded query and disables the optional button, doInBackground posts the query, and
 * onPostExecute re-enables the button, walks the reply's tags and then either finishes the
 * activity or shows the next queued notification. The deviceId and queryString fields are written
 * in onPreExecute and read in later steps, so the code relies on AsyncTask running these callbacks
 * in that order.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.jalreza.de.Fuhrerschein;
import com.jalreza.de.full.R;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LoginTask extends AsyncTask<Integer, Integer, String> {
	private Context context;
	private BaseUser userRecord;
	private URL serverUrl;
	private String username;
	private String passwordHash;
	private boolean showMessages;
	/**
	 * Set from the text of a product tag, and stays 0 if that tag is missing or its text is not an
	 * integer.
	 */
	private int productId = 0;
	/**
	 * Holds the text of the reply's sid tag, if the reply has one.
	 */
	private String sessionId = "";
	private Button loginButton;
	/**
	 * Filled in onPreExecute and compared later with the deviceID tag of the reply to detect a
	 * licence registered to another device.
	 */
	private String deviceId;
	private String queryString;

	/**
	 * 
	 * @param userrecord
	 * @param context
	 * @param username
	 * @param passwordHash
	 * @param showMessages if true line up a series of user actions after a successful login and finish the activity, otherwise show the next queued notification
	 * @param loginButton if not null <tt>loginButton</tt> will be disabled for the time of the login request
	 */
	public LoginTask(BaseUser userrecord, Context context, String username, String passwordHash, boolean showMessages, Button loginButton) {
		this.context = context;
		this.userRecord = userrecord;
		try {
			serverUrl = new URL("https://service.example/connect/app.asp");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.username = username;
		this.passwordHash = passwordHash;
		this.showMessages = showMessages;
		this.loginButton = loginButton;
	}
	
	@Override
	protected void onPreExecute() {
		Log.d("UserLoginTask", "onPreExecute started");
		deviceId = DefaultLicenceChecker.getDeviceId(context);
		// The h parameter carries hashPassword applied to the value passed in, while a user tag in
		// the reply logs the record in with the unhashed passwordHash.
		String hash = DefaultLicenceChecker.hashPassword(passwordHash);
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("cmd", "LOGIN");
		builder.appendQueryParameter("u", username);
		builder.appendQueryParameter("h", hash); 
		builder.appendQueryParameter("dbversion", "5177");
		builder.appendQueryParameter("appversion", "1.89.4");
		builder.appendQueryParameter("appstatus", userRecord.getVersionName());
		builder.appendQueryParameter("deviceID", deviceId);
		// getEncodedQuery returns the parameters percent-encoded, in insertion order and without a
		// leading '?', for example cmd=LOGIN&u=...; this string becomes the POST body.
		queryString = builder.build().getEncodedQuery();
		try {
			// The catch handles a null loginButton, which the constructor allows.
			loginButton.setEnabled(false);
		} catch(NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected String doInBackground(Integer... params) {
		Log.d("UserLoginTask", "doInBackground started");
		String response_string = null;
		try {
			// Any exception is turned into null, which onPostExecute reports as a failed
			// connection.
			response_string = InfoDialogHelper.httpPost("https://service.example/connect/app.asp", queryString, true);
		} catch (Exception e1) {
			e1.printStackTrace();
			response_string = null;
		}
		return response_string;
	}
	
	@Override
	protected void onPostExecute(String response_string) {
		Log.d("UserLoginTask", "onPostExecute started");
		try {
			// The button is re-enabled before parsing, so it is usable again even if parsing
			// aborts early.
			loginButton.setEnabled(true);
		} catch(NullPointerException ignored) {}
		if(response_string != null) {
			XmlPullParser pullParser;
			int event;
			try {
				pullParser = XmlPullParserFactory.newInstance().newPullParser();
				pullParser.setInput(new StringReader(response_string));
				event = pullParser.getEventType();
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
				// A reply that cannot be parsed leaves the record unchanged and queues nothing.
				if(showMessages)
					Toast.makeText(context, R.string.cUKNOWN_SERVER_ACTION, Toast.LENGTH_SHORT).show();
				return;
			}
			boolean hasError = false;
			String did = "";
			// The previous version and licence states are saved before the tags modify the record,
			// so the transitions can be detected after the loop.
			String version_status_previous = userRecord.getVersionName();
			String licence_status_previous = userRecord.getLicence();
			// finish starts true only when showMessages is set, and an error tag clears it again.
			boolean finish = false;
			if(showMessages)
				finish = true;
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					if (pullParser.getName().equals("error")) {
						hasError = true;
						// next() moves from the start tag to its text event, and getText then
						// returns the tag's content.
						try {pullParser.next();} catch (XmlPullParserException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
						// Only this one server message is mapped to a local string; any other text
						// goes to showErrorDialog, which may resolve it as a resource name.
						if(pullParser.getText().equals("Arguments invalid: empty"))
							showErrorDialog(context.getString(R.string.cERROR_NO_LOGINANDPASSWORD));
						else showErrorDialog(pullParser.getText());
						userRecord.logout();
						finish = false;
					} else if (pullParser.getName().equals("user")) {
						// The record is logged out before the login, so its state from any earlier
						// session is cleared.
						userRecord.logout();
						userRecord.login(username, passwordHash);
					} else if (pullParser.getName().equals("status")) {
						try {pullParser.next();} catch (XmlPullParserException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
						userRecord.setLicence(pullParser.getText());
					} else if (pullParser.getName().equals("product")) {
						try {pullParser.next();} catch (XmlPullParserException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
						try {
							productId = Integer.parseInt(pullParser.getText());
						} catch(NumberFormatException e) {
							Log.d("UserLoginTask", "product id tag value is NaN: " + pullParser.getText());
						}
					} else if(pullParser.getName().equals("sid")) {
						try {pullParser.next();} catch (XmlPullParserException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
						sessionId = pullParser.getText();
					} else if(pullParser.getName().equals("expire")) {
						try {pullParser.next();} catch (XmlPullParserException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
						String date = pullParser.getText();
						userRecord.setLicenceType(date);
					} else if(pullParser.getName().equals("deviceID")) {
						try {pullParser.next();} catch (XmlPullParserException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
						did = pullParser.getText();
					}
				}
				try {
					// An exception while advancing aborts processing: no notification is queued
					// and the activity is not finished.
					event = pullParser.next();
				} catch (Exception e) {
					e.printStackTrace();
					if(showMessages)
						Toast.makeText(context, R.string.cUKNOWN_SERVER_ACTION, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			String licence_status_new = userRecord.getLicence();
			Date test = userRecord.getLicenceExpiry();
			Date today = new Date();

			DialogHelper myDialog = new DialogHelper(context);

			//aktiv, aber auf einem anderen Gerät registriert
			boolean is_active_but_not_dsgvo = !hasError && !userRecord.isFullVersion(true) && userRecord.getLicence().equals("ACTIVE") && did != null && did.trim().length() > 1 && !deviceId.equals(did);
			// This case also needs a non-null loginButton, so only a launch from a screen with a
			// login button can trigger it.
			boolean is_dsgvo_needed = !hasError &&	(licence_status_new.equals("PRELIMARY")) && loginButton != null;
			//noch nicht eingeloggt
			boolean is_active = !hasError && finish && !myDialog.isLernsystemLoggedIn() && version_status_previous.equals("LITE") && licence_status_new.equals("NEW");
			//wiederaufgeschaltet
			boolean unlocked = !hasError && finish && version_status_previous.equals("LITE") && licence_status_new.equals("ACTIVE");
			// The device-mismatch flag needs the reply's deviceID, trimmed, to be longer than one
			// character and different from this device's id.
			boolean locked = !hasError && version_status_previous.equals("UNLOCK") && licence_status_new.equals("NEW");
			//abgelaufen
			boolean expired = !hasError && !licence_status_previous.equals("EXPIRED") && licence_status_new.equals("EXPIRED") && !userRecord.isFullVersion(true);
			//auf Bounce geschaltet
			boolean got_banned = !hasError && version_status_previous.equals("UNLOCK") && licence_status_new.equals("BOUNCE");

			// The queue belongs to the application object, so queued notifications outlive the
			// activity that this task may finish.
			NotificationQueue que = ((Fuhrerschein)context.getApplicationContext()).getNotificationQueue();
			// Only the first matching case queues a notification. For example, a record that was
			// LITE and becomes ACTIVE with showMessages set takes the unlocked branch, unless the
			// device check above matched first.
			if(is_active_but_not_dsgvo) {
				userRecord.resetState();
				if(showMessages)
					que.pushNotification(AppNotification.DeviceLimitExceeded);
			} else if(is_active) {
				que.pushNotification(AppNotification.FirstLernsystemLogin);
			} else if(is_dsgvo_needed) {
				que.pushNotification(AppNotification.PrelimaryLernsystemLicence);
			} else if(unlocked) {
				Date licExpiry = userRecord.getLicenceExpiry();
				// The expiry date is inserted as dd.MM.yyyy into the localized unlock message.
				SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
				String ablaufdatum = df.format(licExpiry);
				ablaufdatum = String.format(context.getString(R.string.cAPP_UNLOCKED), ablaufdatum);
				que.pushNotificationWithText(AppNotification.LernsystemLoginUnlock, ablaufdatum);
			} else if(locked) {
				que.pushNotification(AppNotification.AppLocked);
			} else if(expired) {
				que.pushNotification(AppNotification.LernsystemLicenceExpired);
			} else if(got_banned) {
				que.pushNotification(AppNotification.LernsystemLicenceChangedToBounce);
			}
			
			//sonstiges durchführen
			if(licence_status_new.equals("ACTIVE") && today.before(test)) {
				if(userRecord.getLicence().equals("PRELIMARY")) {
				}
				if(showMessages && !userRecord.hasFullVersion()) {
				}
				if(showMessages)
					Toast.makeText(context, R.string.cDONE, Toast.LENGTH_SHORT).show();
			} else {
				if(productId != 2) {
					if(productId == 1) {
					}
				}
			}
			// finish requires the context to be an Activity. With showMessages set and an error
			// reply, finish is false, so the activity stays open and no notification is shown.
			if(finish) ((Activity)context).finish();
			else if(!showMessages) que.showNextNotification(myDialog); 
		}
		else if(showMessages) 
			Toast.makeText(context, R.string.cCONNECTION_FAILED, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shows the error dialog for the string resource with the given name.
	 * @param resourceName name of the string resource, or the message itself if no such resource exists
	 */
	private void showErrorDialog(final String resourceName) {
		// getIdentifier returns 0 when no string resource has this name, and in that case the raw
		// text itself is shown.
		int resourceId = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
		String s = resourceId != 0 ? context.getString(resourceId) : resourceName;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder
		.setMessage(s)
		.setCancelable(false)
		.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Only the cINVALID_DEVICE resource name also closes the activity when the dialog
				// is confirmed.
				if(resourceName.equals("cINVALID_DEVICE")) ((Activity)context).finish();
			}
		});
		AlertDialog alert = builder.create();
		// The dialog is shown only when showMessages is set, and any exception thrown by show is
		// logged instead of propagated.
		if(showMessages) 
			try {
				alert.show();
			} catch(Exception e) {
				e.printStackTrace();
			}
	}
}
