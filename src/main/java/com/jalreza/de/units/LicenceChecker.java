/*
 * Runs the Play licensing check and turns refusals into dialogs, counting them in encrypted
 * preferences. checkFirstRunExpiry records the first-run time and starts the parent's checker
 * thread only once more than two hours have passed. checkLicence forwards to the library checker,
 * whose verdict arrives in LicenceResultHandler. onFailure stops the thread, and
 * destroyLicenceChecker releases the library checker.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import java.util.List;

public class LicenceChecker extends LicenceChecker2 {

    private com.google.android.vending.licensing.LicenseCheckerCallback licenceCallback;
    private com.google.android.vending.licensing.LicenseChecker licenceChecker;

    /**
     * Static, so the stored first-run time is read once per process and shared by all instances.
     * -1 means not loaded yet, and 0 means nothing was stored.
     */
    private static long firstRunTime = -1;

    public LicenceChecker(Context appContext) {
        super(appContext);

        licenceCallback = new LicenceResultHandler();
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        licenceChecker = new com.google.android.vending.licensing.LicenseChecker(context, new com.google.android.vending.licensing.m(
                context, new com.google.android.vending.licensing.AESObfuscator(BuildInfo.SALT,
                "com.jalreza.de.full", deviceId)), "BASE64_PUBLIC_KEY_PLACEHOLDER");
    }

    public void checkFirstRunExpiry() {
        if(firstRunTime == -1){
        	SharedPreferences settingsPreferences = context.getSharedPreferences("firstRunPreferences", 0);
        	firstRunTime = settingsPreferences.getLong("firstRunTime", 0);
        }
        // On the first run the current time is saved and no thread starts. The thread starts only
        // on a later call made outside the two-hour window.
        if(firstRunTime == 0) {
        	SharedPreferences settingsPreferences = context.getSharedPreferences("firstRunPreferences", 0);
        	firstRunTime = System.currentTimeMillis();
        	settingsPreferences.edit().putLong("firstRunTime", firstRunTime).apply();
        } else {
        	// start checking two hours after the first run
        	if(System.currentTimeMillis() - firstRunTime > 7200000) {
            	checkerThread = new LicenceChecker2.CheckerThread();
            	checkerThread.start();
        	}
        }
    }
    
    @Override
    public void onFailure() {
        // The null check covers calls made before a thread was started or after one was already
        // stopped.
        if (checkerThread != null) {
            checkerThread.stopChecking();
            checkerThread = null;
        }
    }

    public void destroyLicenceChecker() {
        licenceChecker.onDestroy();
    }

    @Override
    public void checkLicence() {
        licenceChecker.checkAccess(licenceCallback);
    }

    @Override
    protected synchronized void incrementNoLicenceCounter() {
        // The counter is kept as decimal text. The first call stores "0" and each later call adds
        // one, so after three calls the stored value is 2.
        SecurePrefs prefs = new SecurePrefs(context, "MyLicenceChecker", "SECURE_PREFS_KEY_PLACEHOLDER", true);
        if (prefs.get("noLicenceCounter") != null) {
            prefs.put("noLicenceCounter", "" + (Integer.parseInt(prefs.get("noLicenceCounter")) + 1));
        } else {
            prefs.put("noLicenceCounter", "0");
        }
    }

    @Override
    protected synchronized int getNoLicenceCounter() {
        // Reads the same text, and a missing entry counts as 0.
        SecurePrefs prefs = new SecurePrefs(context, "MyLicenceChecker", "SECURE_PREFS_KEY_PLACEHOLDER", true);
        if (prefs.get("noLicenceCounter") != null) {
            return Integer.parseInt(prefs.get("noLicenceCounter"));
        } else {
            return 0;
        }
    }

    public static boolean isPlayStoreInstalled(Context context) {
        // The package id in the URI only has to form a valid market link. Each activity that
        // resolves it is then checked for a package name starting with com.android.vending.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dummy"));
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
        if (resolveInfos != null && resolveInfos.size() > 0) {
            for (int i = 0; i < resolveInfos.size(); i++) {
                if (resolveInfos.get(i).activityInfo.packageName.startsWith("com.android.vending")) {
                    return true;
                }
            }
        }

        return false;
    }

    private class LicenceResultHandler implements com.google.android.vending.licensing.LicenseCheckerCallback {

        @Override
        public void allow(int reason) {
            // A result can arrive after the screen started closing, and returning here keeps
            // dialogs off a finishing activity.
            if (((Activity) context).isFinishing()) {
                return;
            }

            // An allowed result needs no action.
            return;
        }

        @Override
        public void dontAllow(int reason) {
            if (((Activity) context).isFinishing()) {
                return;
            }

            // 0x123: the licence could not be verified, retry later
            if (reason == 0x123) {
                // This reason does not raise the counter. Example: with the counter at 4 and the
                // store installed, no dialog is shown; at 5 or more the not-licensed dialog
                // appears.
                if (getNoLicenceCounter() >= 5) {
                    showNotLicensedDialog();
                } else {
                    if (!isPlayStoreInstalled(context)) {
                        showNoMarketDialog();
                    }
                }
            } else {
                // Every other refusal raises the counter first, moving it toward the limit checked
                // above.
                incrementNoLicenceCounter();
                showNotLicensedDialog();
            }
        }

        @Override
        public void applicationError(int arg0) {
        }
    }
}
