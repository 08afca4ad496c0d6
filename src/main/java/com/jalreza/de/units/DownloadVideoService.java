/*
 * Downloads a list of videos in one quality into video/<quality> under the app's external files
 * directory. Results go to a ResultReceiver: code 8344 carries progress, and 8345 and 8346 report
 * failures. For each video a HEAD request probes a primary URL, with a second path used if the
 * probe fails. The file is streamed to the shared temp file video.mp4 and then copied to its final
 * name. Most failures end the whole run, and the static flag in VideoManager2 cancels it between
 * reads. The class also provides copyFile, which the picture service uses.
 */
package com.jalreza.de.units;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadVideoService extends IntentService{

    private ResultReceiver resultReceiver;

    public DownloadVideoService() {
        super(DownloadVideoService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ArrayList<String> list = intent.getStringArrayListExtra("list");
        resultReceiver = intent.getParcelableExtra("receiver");
        boolean preventRun = intent.getBooleanExtra("preventRun", false);
        if(preventRun) {
            return;
        }
        // The quality extra must be non-null. Any value other than "HD" downloads from the WVGA
        // paths, but the folder is still named after the given value.
        String quality = intent.getStringExtra("quality");
        File dir = new File(getApplicationContext().getExternalFilesDir(null)+"/video/"+quality+"/");
        dir.mkdirs();
        Bundle bundle = new Bundle();
        bundle.putInt("progress", 0);
        resultReceiver.send(8344, bundle);
        // The label lets the cancel check inside the read loop leave the outer video loop.
        top:
        for(String video:list) {

            String url = "http://media.appvendor.example/videos/Android/WVGA/T15/"+video+".mp4";
            if(quality.equals("HD")) {
                url = "http://media.appvendor.example/videos/Android/HD/T15/"+video+".mp4";
                // For "HD" the T15 path is tried first, and the path without T15 is used if the
                // HEAD probe fails or does not return 2xx. The fallback URL itself is not probed.
                if (!isUrlReachable(url)) {
                    url = "http://media.appvendor.example/videos/Android/HD/" + video + ".mp4";
                }
            } else {
                if(!isUrlReachable(url)) {
                    url = "http://media.appvendor.example/videos/Android/WVGA/"+video+".mp4";
                }
            }
            try {
                URL videoUrl = new URL(url);
                // This connection is used only to read the content length when a write fails.
                URLConnection connection = videoUrl.openConnection();
                connection.connect();
                // download the file
                InputStream input = new BufferedInputStream(videoUrl.openStream());
                OutputStream output = new FileOutputStream(getApplicationContext().getExternalFilesDir(null)+"/video.mp4");
                byte data[] = new byte[1024];
                int count;
                try {
                    while ((count = input.read(data)) != -1) {
                        if(VideoManager2.downloadCancelled) {
                            // Cancelling skips copying the partly written temp file, but the code
                            // after the loop still sends progress -1.
                            break top;
                        }
                        output.write(data, 0, count);
                    }
                    output.flush();
                } catch (IOException e) {
                    // 8345: not enough free space, 8346: other download error
                    if(getAvailableBytes() < connection.getContentLength() && resultReceiver != null) {
                        resultReceiver.send(8345, new Bundle());
                        return;
                    } else {
                        if(resultReceiver != null) {
                            resultReceiver.send(8346, new Bundle());
                            return;
                        }
                    }
                    // This is reached only when there is no receiver; it leaves the video loop
                    // without any message.
                    break;
                } finally {
                    output.close();
                    input.close();
                }
                bundle = new Bundle();
                // Progress is the video's 1-based position in the list; indexOf returns the first
                // match when names repeat.
                bundle.putInt("progress", list.indexOf(video) + 1);
                File file = new File(getApplicationContext().getExternalFilesDir(null) + "/video.mp4");
                File fileDst = new File(getApplicationContext().getExternalFilesDir(null) + "/video/" + quality + "/" + DefaultLicenceChecker.toFileName(video) + ".mp4");
                // An IOException from the copy is handled by the outer catch, which sends 8346 and
                // ends the run.
                copyFile(file, fileDst);
                if(resultReceiver != null) {
                    resultReceiver.send(8344, bundle);
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                if(resultReceiver != null) {
                    resultReceiver.send(8346, new Bundle());
                }
                // A failure on one video ends the whole run, and the final progress -1 message is
                // not sent.
                return;
            }
        }
        bundle = new Bundle();
        bundle.putInt("progress", -1);
        if(resultReceiver != null) {
            resultReceiver.send(8344, bundle);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        resultReceiver = intent.getParcelableExtra("receiver");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns true only for a 2xx answer to a HEAD request. Any IOException counts as unreachable.
     */
    private boolean isUrlReachable(String urlString) {
        boolean result = false;
        try {
            HttpURLConnection con =
                    (HttpURLConnection) new URL(urlString).openConnection();
            con.setRequestMethod("HEAD");
            con.connect();
            int responseCode = con.getResponseCode();
            result=(200 <= responseCode && responseCode < 300);
        } catch (IOException exception) {
            result = false;
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * Copies in 1 KB chunks and overwrites the target. The source is opened before the try, so if
     * it is missing the target is never created. If the target cannot be opened, the source is
     * still closed.
     */
    public static void copyFile(File sourceFile, File targetFile) throws IOException {
        InputStream inputStream = new FileInputStream(sourceFile);
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(targetFile);
            int length = 0;
            byte buffer[] = new byte[1024];
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } finally {
            inputStream.close();
            if(outputStream != null) outputStream.close();
        }
    }

    /**
     * Returns free blocks times block size for the volume of the external files directory. It
     * returns 0 when that directory is null and the resulting NullPointerException is caught.
     */
    public long getAvailableBytes() {
        StatFs stats = null;
        try {
            stats = new StatFs(getApplicationContext().getExternalFilesDir(null).getPath());
            long blocks = stats.getAvailableBlocks();
            // blocks is a long, so the product is computed in long: 1,000,000 blocks of 4096 bytes
            // gives 4,096,000,000, which is beyond int range.
            return blocks*stats.getBlockSize();
        } catch(NullPointerException ex) {
            return 0;
        }
    }
}
