// Stands in for the Play APK Expansion Downloader library's IDownloaderService: the requests a
// client sends to the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Flag for setDownloadFlags: the download may go on over the cellular network. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** The messenger the service sends its state and progress to. */
    void onClientUpdated(Messenger clientMessenger);
}
