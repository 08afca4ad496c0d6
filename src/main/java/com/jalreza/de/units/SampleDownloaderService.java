package com.jalreza.de.units;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's download service for the expansion file. The download itself is the library's; the
 * retry alarm goes to ExpansionAlarmReceiver, which starts this service again.
 */
public class SampleDownloaderService extends DownloaderService {

    @Override
    public String getAlarmReceiverClassName() {
        return ExpansionAlarmReceiver.class.getName();
    }
}
