package com.jalreza.de.units;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * This class demonstrates how to use the 
 * {@link DownloaderClientMarshaller} class to
 * setup alarms to check for whether the downloads are due to be retried.
 *
 */
public class ExpansionAlarmReceiver extends BroadcastReceiver {
    /**
     * Runs on the downloader's retry alarm. It starts SampleDownloaderService only if the download
     * still needs it; a NameNotFoundException is only printed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // simply retry the download
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
                    SampleDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
