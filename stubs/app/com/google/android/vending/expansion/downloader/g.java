// Stands in for the Play APK Expansion Downloader library's IStub (obfuscated as g): the client
// end that binds to the download service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface g {
    /** connect */
    void a(Context c);

    /** disconnect */
    void b(Context c);

    /** getMessenger */
    Messenger a();
}
