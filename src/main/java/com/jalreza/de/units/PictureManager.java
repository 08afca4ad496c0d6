/*
 * Holds the static cancel flag checked by the picture download service, and a receiver that
 * forwards the "missing" count from its progress messages to a listener.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

public class PictureManager {
    private Context context;

    /**
     * DownloadPictureService reads this between buffer reads; setting it to true ends that
     * service's download loop.
     */
    public static boolean cancelled = false;

    public interface ProgressListener {
        public abstract void onMissingChanged(int missing);
    }

    /**
     * With a null handler, results are delivered on whichever thread calls send.
     */
    private class DownloadReceiver extends ResultReceiver {
        PictureManager manager;

        protected DownloadReceiver() {
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == 8344) {
                int progress = resultData.getInt("progress");
                int missing = resultData.getInt("missing");
                // The final progress -1 message is skipped. The manager's context must implement
                // ProgressListener, and a failed cast or any other exception is only printed.
                if(progress != -1) {
                    try {
                        ((ProgressListener) manager.context).onMissingChanged(missing);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

    }
}
