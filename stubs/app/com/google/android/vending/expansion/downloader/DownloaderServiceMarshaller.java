// Stands in for the Play APK Expansion Downloader library's DownloaderServiceMarshaller: turns
// IDownloaderService calls into messages to the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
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

    /** The service behind the messenger, as an IDownloaderService. */
    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            private void send(int method, Bundle params) {
                DownloaderServiceMarshaller.send(service, method, params);
            }

            public void requestPauseDownload() {
                send(MSG_REQUEST_PAUSE_DOWNLOAD, new Bundle());
            }

            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, new Bundle());
            }

            public void setDownloadFlags(int flags) {
                Bundle params = new Bundle();
                params.putInt(PARAMS_FLAGS, flags);
                send(MSG_SET_DOWNLOAD_FLAGS, params);
            }

            public void onClientUpdated(Messenger clientMessenger) {
                Bundle params = new Bundle();
                params.putParcelable(PARAM_MESSENGER, clientMessenger);
                send(MSG_REQUEST_CLIENT_UPDATE, params);
            }
        };
    }
}
