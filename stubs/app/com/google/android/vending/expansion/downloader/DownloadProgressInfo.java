// Stands in for the Play APK Expansion Downloader library's DownloadProgressInfo
// (obfuscated fields: a = overall total, b = overall progress, c = time remaining in ms,
// d = current speed in bytes per ms).
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long a;
    public long b;
    public long c;
    public float d;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining,
            float currentSpeed) {
        a = overallTotal;
        b = overallProgress;
        c = timeRemaining;
        d = currentSpeed;
    }
}
