// Stands in for the Play APK Expansion Downloader library's DownloaderServiceMarshaller
// (obfuscated as c): turns IDownloaderService calls into messages to the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class c {
    public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 2;
    public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 4;
    public static final int MSG_REQUEST_CLIENT_UPDATE = 6;
    public static final String PARAMS_FLAGS = "flags";
    public static final String PARAM_MESSENGER = "EMH";

    /** Sends one call, with its parameters, as a message to the other side's messenger. */
    static void send(Messenger to, int method, Bundle params) {
        Message m = Message.obtain(null, method);
        m.setData(params);
        try {
            to.send(m);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** CreateProxy: the service behind the messenger, as an IDownloaderService. */
    public static f a(final Messenger service) {
        return new f() {
            private void send(int method, Bundle params) {
                c.send(service, method, params);
            }

            public void b_() {
                send(MSG_REQUEST_PAUSE_DOWNLOAD, new Bundle());
            }

            public void c_() {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, new Bundle());
            }

            public void a(int flags) {
                Bundle params = new Bundle();
                params.putInt(PARAMS_FLAGS, flags);
                send(MSG_SET_DOWNLOAD_FLAGS, params);
            }

            public void a(Messenger clientMessenger) {
                Bundle params = new Bundle();
                params.putParcelable(PARAM_MESSENGER, clientMessenger);
                send(MSG_REQUEST_CLIENT_UPDATE, params);
            }
        };
    }
}
