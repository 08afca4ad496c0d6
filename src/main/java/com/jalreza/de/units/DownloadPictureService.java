/*
 * Downloads a list of pictures in the background into gfx/large under the app's external files
 * directory, and reports progress through a ResultReceiver passed in the intent. A serialized map
 * in map.tmp records pictures the server answered with 404. The map is loaded at the start,
 * extended during the loop and written back at the end. Each picture is streamed to one shared
 * temp file and then copied to its final name, so pictures are handled strictly one after another.
 * The static cancel flag in PictureManager stops the whole run between buffer reads.
 */
package com.jalreza.de.units;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadPictureService extends IntentService {

    /**
     * Set in onStartCommand and again in onHandleIntent, and used for every progress message.
     */
    private ResultReceiver resultReceiver;
    /**
     * Total number of requested pictures; each "missing" value sent to the receiver is derived
     * from it.
     */
    private int missingCount;

    public DownloadPictureService() {
        super(DownloadPictureService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry a "list" extra, because its size is read below.
        ArrayList<String> list = intent.getStringArrayListExtra("list");
        resultReceiver = intent.getParcelableExtra("receiver");
        // With preventRun the receiver is still stored, but no file or network work happens and no
        // message is sent.
        boolean preventRun = intent.getBooleanExtra("preventRun", false);
        if(preventRun) {
            return;
        }
        File dir = new File(getApplicationContext().getExternalFilesDir(null)+"/gfx/large/");

        missingCount = list.size();
        // Any failure to read the map (no file yet, a broken stream or an unknown class) falls
        // back to an empty map, so a first run starts with no recorded misses.
        HashMap<String, Integer> map = null;
        try {
            File file = new File(getApplicationContext().getExternalFilesDir(null) +"/map.tmp");
            FileInputStream filin = new FileInputStream(file);
            try {
                ObjectInputStream objectIn = new ObjectInputStream(filin);
                map = (HashMap<String, Integer>) objectIn.readObject();
                objectIn.close();
            } finally {
                filin.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            map = new HashMap<String, Integer>();
        } catch (IOException e) {
            e.printStackTrace();
            map = new HashMap<String, Integer>();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            map = new HashMap<String, Integer>();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("progress", 0);
        bundle.putInt("missing", missingCount);
        // The first message uses progress 0 and the full missing count, and it is sent before any
        // download starts. The receiver must be non-null here, because this send is not guarded.
        resultReceiver.send(8344, bundle);
        dir.mkdirs();

        // The label lets the cancel check inside the read loop leave the outer picture loop
        // directly.
        single:
        for(String picture:list) {
            String url = "http://media.appvendor.example/gfx2/large/" + picture;
            // The suffix is the last four characters: "foo.jpg" gives ".jpg" and the name "foo". A
            // picture name shorter than four characters throws.
            String suffix = picture.substring(picture.length()-4, picture.length());
            String name = picture.replace(suffix, "");
            try {
                URL pic = new URL(url);
                HttpURLConnection connection = (HttpURLConnection)pic.openConnection();
                connection.connect();
                int responseCode = connection.getResponseCode();
                // remember pictures that are missing on the server
                if(responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // After being recorded, the picture is still requested below. For a 404,
                    // HttpURLConnection's input stream throws FileNotFoundException, which the
                    // outer catch handles, so no progress message is sent for that picture.
                    map.put(name + suffix, 1);
                }
                // openStream opens a second connection to the same URL instead of reading from the
                // connection above.
                InputStream input = new BufferedInputStream(pic.openStream());
                OutputStream output = new FileOutputStream(getApplicationContext().getExternalFilesDir(null)+"/tmpimage.tmp");
                byte data[] = new byte[1024];
                try {
                    int count;
                    while ((count = input.read(data)) != -1) {
                        if(PictureManager.cancelled) {
                            // On cancel, the finally block still closes both streams, and after
                            // the loop the map is saved and the final message is sent. The
                            // partially written temp file is not copied.
                            break single;
                        }
                        output.write(data, 0, count);
                    }
                    output.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The finally block runs before the next picture is tried.
                    continue;
                } finally {
                    output.close();
                    input.close();
                }

                bundle = new Bundle();
                // Progress is the picture's 1-based position in the list. For the third of five
                // pictures this gives progress 3 and missing 2. indexOf returns the first match,
                // so a duplicate entry reports its earlier position.
                bundle.putInt("progress", list.indexOf(name+suffix) + 1);
                bundle.putInt("missing", missingCount - (list.indexOf(name+suffix) + 1));
                try {
                    // keep the _anfang/_ende marker out of the converted file name
                    if(name.contains("_anfang")) {
                        name = name.replace("_anfang", "");
                        suffix = "_anfang" + suffix;
                    }
                    if(name.contains("_ende")) {
                        name = name.replace("_ende", "");
                        suffix = "_ende" + suffix;
                    }
                    File fileTmp = new File(getApplicationContext().getExternalFilesDir(null)+"/tmpimage.tmp");
                    // For example, "bild_anfang.jpg" is split into name "bild" and suffix
                    // "_anfang.jpg", and is then stored under toFileName("bild") followed by
                    // "_anfang.jpg".
                    File fileDst = new File(getApplicationContext().getExternalFilesDir(null)+"/gfx/large/"+DefaultLicenceChecker.toFileName(name)+suffix);
                    DownloadVideoService.copyFile(fileTmp, fileDst);
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
                // A progress message is sent only after the copy to the final name succeeds.
                if(resultReceiver != null) {
                    resultReceiver.send(8344, bundle);
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        // Once the loop ends, whether it finished or was cancelled, the map is written back and a
        // final message with progress -1 and missing 0 marks the end. Errors while writing the map
        // are only printed.
        bundle = new Bundle();

        File file = new File(getApplicationContext().getExternalFilesDir(null) +"/map.tmp");
        try {
            FileOutputStream filout = new FileOutputStream(file);
            ObjectOutputStream objectOut = new ObjectOutputStream(filout);
            objectOut.writeObject(map);
            objectOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bundle.putInt("progress", -1);
        bundle.putInt("missing", 0);
        if(resultReceiver != null) {
            resultReceiver.send(8344, bundle);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs when the intent is queued, before onHandleIntent, so the receiver is stored
        // early.
        resultReceiver = intent.getParcelableExtra("receiver");
        return super.onStartCommand(intent, flags, startId);
    }
}
