package com.jalreza.de.units;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.DisplayMetrics;

import com.jalreza.de.full.R;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Text, file name, network, device and licence helpers shared by the app; DefaultLicenceChecker
 * extends it, so they are called as DefaultLicenceChecker.x as well.
 */
public class TextFormatter {

	protected Context context;

	public TextFormatter(Context context) {
		this.context = context;
	}

	public void openUrl(String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Chapter titles keyed like the learn menu ids: 11..18 for catalog 1, 21..28 for catalog 2,
	 * e.g. 23 gives "2.3 " plus the third catalog2Texts entry.
	 */
	public HashMap<Integer, String> getCatalogNames() {
		HashMap<Integer, String> names = new HashMap<Integer, String>();
		String[][] texts = {context.getResources().getStringArray(R.array.catalog1Texts),
				context.getResources().getStringArray(R.array.catalog2Texts)};
		for (int c = 0; c < texts.length; c++) {
			for (int i = 0; i < texts[c].length; i++) {
				names.put((c + 1) * 10 + i + 1, (c + 1) + "." + (i + 1) + " " + texts[c][i]);
			}
		}
		return names;
	}

	/**
	 * Base name of a question's media files (videos, start and end pictures) from its catalog
	 * number with "." and "-" turned into "_": the files carry that name as it is, as on the
	 * download server (DownloadVideoService).
	 */
	public static String toFileName(String name) {
		return name;
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobileConnection(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null ? cm.getActiveNetworkInfo() : null;
	}

	/**
	 * "No internet" alert: Yes opens the Wi-Fi settings and leaves the alert open, No closes it.
	 */
	public static void showNoNetworkDialog(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.cNO_INTERNET))
				.setCancelable(false)
				.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
				})
				.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * The device id sent to the server, the same ANDROID_ID the LicenceChecker uses.
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// Password hash sent as "h": MD5 of the UTF-8 password as 32 lowercase hex digits.
	public static String hashPassword(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Full version only: the same check the screens make through hasFullVersion().
	 */
	public static boolean isLicensed(Context context) {
		return new DemoLicense(context).hasFullVersion();
	}

	/**
	 * HQ videos come with the full version: the buy dialog QuestionActivity shows for them.
	 */
	public static void showLicenceDialog(Activity activity) {
		new DialogHelper(activity).showActionDialog(activity.getString(R.string.cHQ_VIDEOS_AVAIL_IN_FULL_VERSION),
				R.string.cLATER, DialogHelper.DialogAction.INAPP);
	}

	/**
	 * Asks before an HD download over mobile data; Yes runs onConfirm, No closes the alert.
	 */
	public static void confirmHdDownload(Context context, DialogInterface.OnClickListener onConfirm) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.cDATA_TRANSFER_VIDEO_ALERT);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.cYES, onConfirm);
		builder.setNegativeButton(R.string.cNO, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Current width of the activity's display in dp.
	 */
	public static int getScreenWidthDp(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		return Math.round(metrics.widthPixels / metrics.density);
	}

	/**
	 * Plain text for the speech engine: HTML tags dropped and entities resolved.
	 */
	public static String formatText(String text) {
		return Html.fromHtml(text).toString();
	}

	/**
	 * Splits a tip into parts for the speech engine: one per paragraph (<p>), each as plain text
	 * and cut to the length the engine takes in one call.
	 */
	public static String[] splitText(String text) {
		ArrayList<String> parts = new ArrayList<String>();
		int max = TextToSpeech.getMaxSpeechInputLength();
		for (String paragraph : text.split("(?i)<p[^>]*>")) {
			String part = formatText(paragraph).trim();
			while (part.length() > max) {
				parts.add(part.substring(0, max));
				part = part.substring(max);
			}
			if (part.length() > 0) {
				parts.add(part);
			}
		}
		return parts.toArray(new String[parts.size()]);
	}
}
