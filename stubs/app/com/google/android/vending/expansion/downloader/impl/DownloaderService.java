// Stands in for the Play APK Expansion Downloader library's DownloaderService, the base of the
// app's download service, and for Google Play's part behind it. No network is used: the file is
// taken from this machine, named by the system property "expansion.download.url" (a file: URL or
// a path; the file keeps its name, as Play names the expansion file). Without it the download
// fails with "failed fetching URL". The file is copied in steps into the expansion folder, with
// the states and progress the library sends, pause and continue, and the wait for leave to use
// the cellular network.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * Delivers the expansion file by copying a local source in 64 KB chunks on the main looper,
 * reporting states and smoothed progress to the client; unlike the library, it asks no license
 * server for URLs, keeps no download database and posts no notification.
 */
public abstract class DownloaderService extends Service {
    public static final String EXTRA_PENDING_INTENT = "EPI";
    public static final String SOURCE_PROPERTY = "expansion.download.url";
    private static final int CHUNK_BYTES = 64 * 1024;
    private static final long STEP_MILLIS = 100;
    private static final long WATCHDOG_WAKE_TIMER = 60 * 1000;
    private static final float SMOOTHING_FACTOR = 0.005f;

    /** The class name of the receiver that restarts the download on the retry alarm. */
    public abstract String getAlarmReceiverClassName();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    if (running) {
                        paused = true;
                        handler.removeCallbacks(step);
                        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    }
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    flags = msg.getData().getInt(DownloaderServiceMarshaller.PARAMS_FLAGS);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    if (paused) {
                        paused = false;
                        resume();
                    } else if (!running) {
                        startService(new Intent(DownloaderService.this, DownloaderService.this
                                .getClass()).putExtra(EXTRA_PENDING_INTENT, pendingIntent));
                    }
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    client = DownloaderClientMarshaller.CreateProxy((Messenger) msg.getData()
                            .getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER));
                    if (progress != null) {
                        client.onDownloadProgress(progress);
                    }
                    if (state != -1) {
                        client.onDownloadStateChanged(state);
                    }
                    break;
            }
        }
    };
    private final Messenger messenger = new Messenger(handler);
    private final Runnable step = new Runnable() {
        public void run() {
            copyChunk();
        }
    };
    private final byte[] buffer = new byte[CHUNK_BYTES];

    private IDownloaderClient client;
    private PendingIntent pendingIntent;
    private int flags;
    private int state = -1;
    private DownloadProgressInfo progress;
    private boolean running;
    private boolean paused;
    private File source;
    private File target;
    private File partFile;
    private InputStream in;
    private OutputStream out;
    private long total;
    private long done;
    private long sampleMillis;
    private long sampleBytes;
    private float speed;

    private static File sourceFile() {
        String url = System.getProperty(SOURCE_PROPERTY);
        if (url == null || url.length() == 0) {
            return null;
        }
        return url.startsWith("file:") ? new File(URI.create(url)) : new File(url);
    }

    /**
     * NO_DOWNLOAD_REQUIRED when the file is already in the expansion folder with the size of the
     * one to deliver; else the service is started and DOWNLOAD_REQUIRED is returned.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent pendingIntent,
            Class<?> serviceClass) throws NameNotFoundException {
        // With the property unset this always starts the service, which then fails at once; the
        // library decides instead from its download database and licence state.
        File file = sourceFile();
        if (file != null && file.isFile()
                && Helpers.doesFileExist(context, file.getName(), file.length(), false)) {
            return DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
        }
        Intent fileIntent = new Intent(context, serviceClass);
        fileIntent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
        context.startService(fileIntent);
        return DownloaderClientMarshaller.DOWNLOAD_REQUIRED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_PENDING_INTENT)) {
            pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        }
        if (!running) {
            running = true;
            setState(IDownloaderClient.STATE_FETCHING_URL);
            source = sourceFile();
            if (source == null || !source.isFile()) {
                finish(IDownloaderClient.STATE_FAILED_FETCHING_URL);
            } else {
                total = source.length();
                // Progress lives only in these fields, so a service started afresh begins at byte
                // zero and rewrites the .tmp file, where the library resumes a partial download
                // from its database.
                done = 0;
                speed = 0;
                target = new File(Helpers.generateSaveFileName(this, source.getName()));
                partFile = new File(target.getPath() + ".tmp");
                resume();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(step);
        close();
        super.onDestroy();
    }

    /** Goes on with the download if the network allows it. */
    private void resume() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            scheduleAlarm();
            finish(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
            return;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE
                && (flags & IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
            paused = true;
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            setState(wifi != null && !wifi.isWifiEnabled()
                    ? IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION
                    : IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
            return;
        }
        if (in == null) {
            setState(IDownloaderClient.STATE_CONNECTING);
            try {
                in = new FileInputStream(source);
                partFile.getParentFile().mkdirs();
                out = new FileOutputStream(partFile);
            } catch (IOException ex) {
                finish(IDownloaderClient.STATE_FAILED);
                return;
            }
        }
        setState(IDownloaderClient.STATE_DOWNLOADING);
        sampleMillis = SystemClock.uptimeMillis();
        sampleBytes = done;
        // Each chunk is posted to the main-looper handler 100 ms apart, not read on a worker
        // thread as in the library, so pause only has to remove the pending step.
        handler.postDelayed(step, STEP_MILLIS);
    }

    private void copyChunk() {
        try {
            int n = in.read(buffer);
            if (n > 0) {
                out.write(buffer, 0, n);
                done += n;
                notifyUpdateBytes();
                handler.postDelayed(step, STEP_MILLIS);
                return;
            }
            close();
            if (!partFile.renameTo(target)) {
                throw new IOException("cannot rename " + partFile);
            }
            finish(IDownloaderClient.STATE_COMPLETED);
        } catch (IOException ex) {
            ex.printStackTrace();
            finish(IDownloaderClient.STATE_FAILED);
        }
    }

    /** Smoothed speed in bytes per ms and the time left, as the library computes them. */
    private void notifyUpdateBytes() {
        long now = SystemClock.uptimeMillis();
        if (now > sampleMillis) {
            float sample = (float) (done - sampleBytes) / (float) (now - sampleMillis);
            speed = speed != 0 ? SMOOTHING_FACTOR * sample + (1 - SMOOTHING_FACTOR) * speed : sample;
        }
        sampleMillis = now;
        sampleBytes = done;
        long timeRemaining = speed > 0 ? (long) ((total - done) / speed) : -1;
        progress = new DownloadProgressInfo(total, done, timeRemaining, speed);
        if (client != null) {
            client.onDownloadProgress(progress);
        }
    }

    private void setState(int newState) {
        state = newState;
        if (client != null) {
            client.onDownloadStateChanged(newState);
        }
    }

    private void finish(int finalState) {
        close();
        running = false;
        paused = false;
        setState(finalState);
        stopSelf();
    }

    private void close() {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        in = null;
        out = null;
    }

    /** The retry alarm goes to the app's alarm receiver, which restarts this service. */
    private void scheduleAlarm() {
        Intent intent = new Intent("android.intent.action.DOWNLOAD_WAKEUP");
        intent.setClassName(getPackageName(), getAlarmReceiverClassName());
        intent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + WATCHDOG_WAKE_TIMER, PendingIntent.getBroadcast(this,
                        0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
    }
}
