// Stands in for the Play APK Expansion Downloader library's IDownloaderService (obfuscated as f):
// the requests a client sends to the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface f {
    /** Flag for a(int): the download may go on over the cellular network. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    /** requestPauseDownload */
    void b_();

    /** requestContinueDownload */
    void c_();

    /** setDownloadFlags */
    void a(int flags);

    /** onClientUpdated: the messenger the service sends its state and progress to. */
    void a(Messenger clientMessenger);
}
