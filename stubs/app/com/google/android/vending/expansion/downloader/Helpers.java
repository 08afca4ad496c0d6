// Stands in for the Play APK Expansion Downloader library's Helpers: expansion file names and
// their save path, the size check, and the texts of the download screen. The
// state texts are the app's string resources, as the library's resources merge into the app's R.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import com.jalreza.de.full.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Helpers {

    /** main.<version>.<package>.obb or patch.<version>.<package>.obb */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** <external storage>/Android/obb/<package> */
    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory().toString() + File.separator + "Android"
                + File.separator + "obb" + File.separator + c.getPackageName();
    }

    /** The full path of an expansion file. */
    public static String generateSaveFileName(Context c, String fileName) {
        return getSaveFilePath(c) + File.separator + fileName;
    }

    /** True if the file is there with exactly this size. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize,
            boolean deleteFileOnMismatch) {
        File fileForNewFile = new File(generateSaveFileName(c, fileName));
        if (fileForNewFile.exists()) {
            if (fileForNewFile.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                fileForNewFile.delete();
            }
        }
        return false;
    }

    /** Bytes per millisecond as kilobytes per second. */
    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format("%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    /** mm:ss, or HH:mm from one hour on. */
    public static String getTimeRemaining(long durationInMilliseconds) {
        SimpleDateFormat sdf = new SimpleDateFormat(
                durationInMilliseconds > 1000 * 60 * 60 ? "HH:mm" : "mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(durationInMilliseconds));
    }

    /** "x.xxMB /y.yyMB" */
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        if (overallTotal == 0) {
            return "";
        }
        return String.format("%.2f", (float) overallProgress / (1024.0f * 1024.0f)) + "MB /"
                + String.format("%.2f", (float) overallTotal / (1024.0f * 1024.0f)) + "MB";
    }

    /** The text shown for a download state. */
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case 1:
                return R.string.state_idle;
            case 2:
                return R.string.state_fetching_url;
            case 3:
                return R.string.state_connecting;
            case 4:
                return R.string.state_downloading;
            case 5:
                return R.string.state_completed;
            case 6:
                return R.string.state_paused_network_unavailable;
            case 7:
                return R.string.state_paused_by_request;
            case 8:
            case 10:
                return R.string.state_paused_wifi_disabled;
            case 9:
            case 11:
                return R.string.state_paused_wifi_unavailable;
            case 12:
                return R.string.state_paused_roaming;
            case 13:
                return R.string.state_paused_network_setup_failure;
            case 14:
                return R.string.state_paused_sdcard_unavailable;
            case 15:
                return R.string.state_failed_unlicensed;
            case 16:
                return R.string.state_failed_fetching_url;
            case 17:
                return R.string.state_failed_sdcard_full;
            case 18:
                return R.string.state_failed_cancelled;
            default:
                return R.string.state_unknown;
        }
    }
}
