// Stands in for the Play APK Expansion Downloader library's DownloaderClientMarshaller: starts the
// download service when the expansion file is missing, gives the client its stub that binds to the
// service, and turns the service's messages into the client's IDownloaderClient calls.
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

public class DownloaderClientMarshaller {
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;
    public static final String PARAM_NEW_STATE = "newState";
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * NO_DOWNLOAD_REQUIRED when the expansion file is already there, else the service is started
     * and DOWNLOAD_REQUIRED is returned.
     */
    public static int startDownloadServiceIfRequired(Context context,
            PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
        return DownloaderService.startDownloadServiceIfRequired(context, notificationClient,
                serviceClass);
    }

    /** startDownloadServiceIfRequired from an alarm: the intent holds the PendingIntent. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        PendingIntent pendingIntent = notificationClient
                .getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
    }

    /** The client end for the given client and download service class. */
    public static IStub CreateStub(final IDownloaderClient itf, final Class<?> downloaderService) {
        return new IStub() {
            private boolean mBound;

            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Bundle data = msg.getData();
                    switch (msg.what) {
                        case MSG_ONDOWNLOADSTATE_CHANGED:
                            itf.onDownloadStateChanged(data.getInt(PARAM_NEW_STATE));
                            break;
                        case MSG_ONDOWNLOADPROGRESS:
                            itf.onDownloadProgress(new DownloadProgressInfo(
                                    data.getLong("mOverallTotal"), data.getLong("mOverallProgress"),
                                    data.getLong("mTimeRemaining"), data.getFloat("mCurrentSpeed")));
                            break;
                    }
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // A host that hands over no binder has no running service: stay unconnected.
                    if (service != null) {
                        itf.onServiceConnected(new Messenger(service));
                    }
                }

                public void onServiceDisconnected(ComponentName className) {
                }
            };

            public void connect(Context c) {
                // Binds without creating the service: only a started download answers.
                mBound = c.bindService(new Intent(c, downloaderService), mConnection,
                        Context.BIND_DEBUG_UNBIND);
            }

            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }

            public Messenger getMessenger() {
                return mMessenger;
            }
        };
    }

    /** The client behind the messenger, as the service sees it. */
    public static IDownloaderClient CreateProxy(final Messenger client) {
        return new IDownloaderClient() {
            private void send(int method, Bundle params) {
                DownloaderServiceMarshaller.send(client, method, params);
            }

            public void onServiceConnected(Messenger m) {
            }

            public void onDownloadStateChanged(int newState) {
                Bundle params = new Bundle();
                params.putInt(PARAM_NEW_STATE, newState);
                send(MSG_ONDOWNLOADSTATE_CHANGED, params);
            }

            public void onDownloadProgress(DownloadProgressInfo progress) {
                Bundle params = new Bundle();
                params.putLong("mOverallTotal", progress.mOverallTotal);
                params.putLong("mOverallProgress", progress.mOverallProgress);
                params.putLong("mTimeRemaining", progress.mTimeRemaining);
                params.putFloat("mCurrentSpeed", progress.mCurrentSpeed);
                send(MSG_ONDOWNLOADPROGRESS, params);
            }
        };
    }
}
