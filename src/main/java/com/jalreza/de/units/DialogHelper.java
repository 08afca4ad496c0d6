/*
 * Builds the app's AlertDialogs on one stored Context, turning resource ids into strings and
 * passing them on to a few core builders. showActionDialog gives each dialog a dismiss-only
 * negative button and lets a DialogAction constant add the other buttons onto the same builder.
 * Some prompts keep once-only state in the userDetails preferences: the first-login message shows
 * until its flag is set, and the HQ video notice shows once per calendar day. Handlers that cast
 * the context to Activity or MainActivity need a context of that type.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.jalreza.de.MainActivity;
import com.jalreza.de.full.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DialogHelper {

	/**
	 * Shared by every dialog; the licence and sync handlers cast it to Activity or MainActivity,
	 * so those methods need such a context.
	 */
	private Context context;

	public DialogHelper(Context ctx) {
		context = ctx;
	}

	/**
	 * Shows msg with a single OK button that only dismisses; because the dialog is cancelable,
	 * back or an outside touch also closes it.
	 */
	public void showMessage(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.cOK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showMessageRes(int stringId) {
		showMessage(context.getString(stringId));
	}

	/**
	 * Adds the full-version purchase button through DialogAction.INAPP next to the default cancel
	 * button.
	 */
	public void showInAppPrompt(String msg) {
		showActionDialog(msg, DialogAction.INAPP);
	}
	
	/**
	 * The dismiss-only negative button takes the cCANCEL label.
	 */
	public void showActionDialog(String text, DialogAction buttonsGenerator) {
		showActionDialog(text, R.string.cCANCEL, buttonsGenerator) ;
	}
	
	public void showActionDialogRes(int textId, DialogAction buttonsGenerator) {
		showActionDialog(context.getString(textId), R.string.cCANCEL, buttonsGenerator);
	}

	/**
	 * The dialog is not cancelable, so it closes only through a button: the negative one labelled
	 * iNegativeButton dismisses, and buttonsGenerator adds positive or neutral buttons to the same
	 * builder.
	 */
	public void showActionDialog(String text, int iNegativeButton, DialogAction buttonsGenerator) {
		AlertDialog.Builder  builder = new AlertDialog.Builder(context);
		builder
				.setMessage(text)
				.setCancelable(false)
				.setNegativeButton(iNegativeButton,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		// Must run before create(), because buttons added to the builder after the dialog is
		// created would not appear in it.
		buttonsGenerator.addButtons(builder, context);
		// show it
		builder.create().show();
	}

	public void showVideoDownloadPrompt(int stringPrompt) {
		new VideoManager2(context).showConfirmationResource(stringPrompt,
				R.string.cDOWNLOAD_NOW, R.string.cDOWNLOAD_LATER);
	}

	public void showHqDownloadPrompt() {
		showInfo(context
				.getString(R.string.cMEDIA_HQ_DOWNLOAD_PROMPT));
	}

	/**
	 * Passes the text to DownloadPrompt.startDownload instead of building an AlertDialog here, so
	 * showHqDownloadPrompt also ends in that prompt.
	 */
	public void showInfo(String text) {
		new DownloadPrompt(context).startDownload(text);
	}

	/**
	 * Same as the ONLINE action dialog, except that the dismiss button reads cLATER instead of
	 * cCANCEL.
	 */
	public void showLaterPrompt(String text) {
		showActionDialog(text, R.string.cLATER, DialogAction.ONLINE);
	}

	public void showLaterPromptRes(int textId) {
		showLaterPrompt(context.getString(textId));
	}

	/**
	 * Reads lernsystemLoginDone from userDetails; the value is false when it was never written.
	 */
	public boolean isLernsystemLoggedIn() {
		SharedPreferences settings = context.getSharedPreferences("userDetails",
				Context.MODE_PRIVATE);
		// if already logged in lernsystem, don't show the message
		return settings.getBoolean("lernsystemLoginDone", false);
	}

	/**
	 * Shows text with the ONLINE button only while the flag is unset, then sets the flag at once,
	 * whichever button the user picks. The message therefore appears at most once until the
	 * preference is cleared. apply() writes asynchronously.
	 */
	public void showFirstLoginMessage(String text) {
		SharedPreferences settings = context.getSharedPreferences("userDetails",
				Context.MODE_PRIVATE);
		if (!isLernsystemLoggedIn()) {
			showActionDialog(text, DialogAction.ONLINE);

			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("lernsystemLoginDone", true);
			editor.apply();
		}
	}

	public void showSyncFirstLogin() {
		showFirstLoginMessage(context
				.getString(R.string.cSYNC_FIRST_LOGIN_MESSAGE));
	}

	public void checkHqVideoNotification(boolean force) {
		SharedPreferences lists = context.getSharedPreferences(
				"userDetails", Context.MODE_PRIVATE);
		// Date the prompt was last shown, in yyyy-MM-dd form; the 1970 default never matches
		// today, so a first run always prompts.
		String sDate = lists
				.getString("notify_hq_videos_last_date", "1970-01-01");
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.GERMANY);
		Date now = new Date();
		// Fallback used when parsing fails, so an unreadable stored value also leads to the
		// prompt.
		Date date = new Date(1970, 1, 1);
		try {
			date = format.parse(sDate);
		} catch (ParseException e1) {
			// Wrong date format in SharedPreferences. Will have to check again.
		}

		// Compares only the calendar day. If the stored date is yesterday, the prompt shows and
		// today's date is stored; any later call on the same day does nothing unless force is
		// true.
		if (!org.apache.commons.lang.time.DateUtils.isSameDay(date, now) || force) {
			showVideoDownloadPrompt(R.string.cVIDEO_HQ_AVAILABLE);

			// Put current date into local one, for later comparison
			SharedPreferences.Editor editor = lists.edit();
			editor.putString("notify_hq_videos_last_date",
					format.format(now));
			editor.apply();
		}
	}

	/**
	 * Non-cancelable notice. The positive button opens the online system's web address through
	 * ACTION_VIEW with request code 1234, which needs an Activity context; the negative OK button
	 * only dismisses.
	 */
	public void showLicenceExpired() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Add the buttons
		builder.setMessage(R.string.cLERNSYSTEM_LICENCE_BOUNCE)
				.setCancelable(false)
				.setPositiveButton(R.string.cOPEN_ONLINE_SYSTEM,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User clicked OK button
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.online-course.example"));
								((Activity) context).startActivityForResult(browserIntent, 1234);
							}
						})
				.setNegativeButton(R.string.cOK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
								dialog.dismiss();
							}
						});

		// Create the AlertDialog object and show it
		builder.create().show();
	}

	/**
	 * Takes caller-given labels. Yes switches the test set with argument 15 and refreshes the
	 * menu, so the context must be a MainActivity. No stops video downloads and asks for the HQ
	 * download when needed.
	 */
	public void showSyncDialog(String msg, String yesStr, String noStr) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.setPositiveButton(yesStr,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						TestDatabaseHelper db = TestDatabaseHelper.getInstance(context);
						// An IOException or InterruptedException is only printed, and the menu
						// refresh below still runs.
						try {
							db.changeTestSet(15);
						} catch (IOException | InterruptedException e) {
							e.printStackTrace();
						}
						((MainActivity) context).refreshMenu();

					}
				});
		builder.setNegativeButton(noStr,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// cancel videos download, and start HQ download
						VideoManager2.stopDownloadingVideos(context, null);
						VideoManager2.promptHqDownloadIfNeeded(context, new DemoLicense(context));
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * stringId is a format string filled from vars by String.format; ok and cancel are resource
	 * ids for the labels, and the buttons act as in showSyncDialog.
	 */
	public void showFormattedDialog(int stringId, int ok, int cancel,
			Object... vars) {
		String msg = String.format(context.getString(stringId), vars);
		showSyncDialog(msg, context.getString(ok), context.getString(cancel));
	}

	/**
	 * Decides the extra buttons of showActionDialog: each constant adds its own buttons, while the
	 * negative slot stays with the caller.
	 */
	public enum DialogAction {
		/**
		 * Positive button that starts the full-version licence flow through
		 * DefaultLicenceChecker.initLicence.
		 */
		INAPP {
			@Override
			public void addButtons(AlertDialog.Builder builder, final Context context) {
				builder.setPositiveButton(R.string.cBUY_FULLVERSION,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User clicked OK button
								dialog.dismiss();
								DefaultLicenceChecker.initLicence(context);
							}
						});
			}
		},
		/**
		 * Positive button that opens the online system's web address through
		 * DefaultLicenceChecker.openUrl.
		 */
		ONLINE {
			@Override
			public void addButtons(AlertDialog.Builder builder, final Context context) {
				builder.setPositiveButton(R.string.cGOTO_LERNSYSTEM,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User clicked OK button
								dialog.dismiss();
								DefaultLicenceChecker d = new DefaultLicenceChecker(context);
								d.openUrl("https://www.online-course.example");
							}
						});
			}
		},
		/**
		 * Combines both: purchase in the positive slot and the web link in the neutral slot, so
		 * the dialog shows three buttons with the caller's negative one.
		 */
		INAPP_ONLINE {
			@Override
			public void addButtons(AlertDialog.Builder builder, final Context context) {
				builder.setPositiveButton(R.string.cBUY_FULLVERSION,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User clicked OK button
								dialog.dismiss();
								DefaultLicenceChecker.initLicence(context);
							}
						});
				builder.setNeutralButton(R.string.cGOTO_LERNSYSTEM,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User clicked OK button
								dialog.dismiss();
								DefaultLicenceChecker d= new DefaultLicenceChecker(context);
								d.openUrl("https://www.online-course.example");
							}
						});
			}
		};
		
		public abstract void addButtons(AlertDialog.Builder builder, Context context);
	}
}
