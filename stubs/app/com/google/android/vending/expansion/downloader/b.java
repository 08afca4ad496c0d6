// Stands in for the Play APK Expansion Downloader library's DownloaderClientMarshaller
// (obfuscated as b): starts the download service when the expansion file is missing, gives the
// client its stub that binds to the service, and turns the service's messages into the client's
// IDownloaderClient calls.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class b {
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;
    public static final String PARAM_NEW_STATE = "newState";

    /**
     * startDownloadServiceIfRequired: 0 (NO_DOWNLOAD_REQUIRED) when the expansion file is already
     * there, else the service is started and 2 (DOWNLOAD_REQUIRED) is returned.
     */
    public static int a(Context context, PendingIntent notificationClient, Class<?> serviceClass)
            throws NameNotFoundException {
        return DownloaderService.startDownloadServiceIfRequired(context, notificationClient,
                serviceClass);
    }

    /** startDownloadServiceIfRequired from an alarm: the intent holds the PendingIntent. */
    public static int a(Context context, Intent notificationClient, Class<?> serviceClass)
            throws NameNotFoundException {
        PendingIntent pendingIntent = notificationClient
                .getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
        return a(context, pendingIntent, serviceClass);
    }

    /** CreateStub: the client end for the given client and download service class. */
    public static g a(final e itf, final Class<?> downloaderService) {
        return new g() {
            private boolean mBound;

            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Bundle data = msg.getData();
                    switch (msg.what) {
                        case MSG_ONDOWNLOADSTATE_CHANGED:
                            itf.a(data.getInt(PARAM_NEW_STATE));
                            break;
                        case MSG_ONDOWNLOADPROGRESS:
                            itf.a(new DownloadProgressInfo(data.getLong("a"), data.getLong("b"),
                                    data.getLong("c"), data.getFloat("d")));
                            break;
                    }
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // A host that hands over no binder has no running service: stay unconnected.
                    if (service != null) {
                        itf.a(new Messenger(service));
                    }
                }

                public void onServiceDisconnected(ComponentName className) {
                }
            };

            public void a(Context c) {
                // Binds without creating the service: only a started download answers.
                mBound = c.bindService(new Intent(c, downloaderService), mConnection,
                        Context.BIND_DEBUG_UNBIND);
            }

            public void b(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }

            public Messenger a() {
                return mMessenger;
            }
        };
    }

    /** CreateProxy: the client behind the messenger, as the service sees it. */
    public static e a(final Messenger client) {
        return new e() {
            private void send(int method, Bundle params) {
                c.send(client, method, params);
            }

            public void a(Messenger m) {
            }

            public void a(int newState) {
                Bundle params = new Bundle();
                params.putInt(PARAM_NEW_STATE, newState);
                send(MSG_ONDOWNLOADSTATE_CHANGED, params);
            }

            public void a(DownloadProgressInfo progress) {
                Bundle params = new Bundle();
                params.putLong("a", progress.a);
                params.putLong("b", progress.b);
                params.putLong("c", progress.c);
                params.putFloat("d", progress.d);
                send(MSG_ONDOWNLOADPROGRESS, params);
            }
        };
    }
}
