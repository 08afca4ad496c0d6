/*
 * Downloads the app's videos. It finds catalogue videos without an HD file on external storage,
 * asks for confirmation, then starts DownloadVideoService with the list, a quality and a
 * ResultReceiver that drives a horizontal progress dialog. A boolean in the "video_manager"
 * preferences marks a download in progress; the start, stop, confirmation and receiver paths set
 * or clear it. Static fields hold the last download intent, a cancel flag and one registered
 * settings screen, which is refreshed after a download starts or the HQ prompt runs.
 */
package com.jalreza.de.units;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.WindowManager;

import com.jalreza.de.SettingsActivity;
import com.jalreza.de.full.R;

import java.io.File;
import java.util.ArrayList;

public class VideoManager2 {

    private SharedPreferences preferences;
    private Context appContext;
    /**
     * Holds at most one screen; a second registration is refused until unregisterSettingsActivity
     * clears this.
     */
    private static SettingsActivity settingsActivity = null;

    private DemoLicense productInfo;
    /**
     * Set false when a download starts and true when the service is stopped.
     */
    public static boolean downloadCancelled = false;
    /**
     * Static so the static stop method can stop the service started by any instance. It stays
     * non-null after the first start.
     */
    private static Intent downloadIntent;

    private ProgressDialog progressDialog;

    public static boolean registerSettingsActivity(SettingsActivity settingsActivity) {
        if (VideoManager2.settingsActivity == null) {
            VideoManager2.settingsActivity = settingsActivity;
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean unregisterSettingsActivity() {
        if (settingsActivity != null) {
            settingsActivity = null;
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isDownloadInProgress(Context context){
    	return context.getSharedPreferences("video_manager", Context.MODE_PRIVATE).getBoolean("video_manager_is_download_in_progress", false);
    }

    public boolean shouldShowInfo() {
        return preferences.getBoolean("video_manager_show_info", true);
    }

    public void showConfirmationResource(int messageResource, int okResource, int cancelResource) {
        showConfirmationMessage(appContext.getString(messageResource), okResource, cancelResource);
    }

    /**
     * The show-info flag is cleared before the network check, so the info counts as shown even
     * when only the no-internet dialog appears.
     */
    public void showConfirmationMessage(String message, int okResource, int cancelResource) {
        preferences.edit().putBoolean("video_manager_show_info", false).apply();

        if (!DefaultLicenceChecker.isNetworkAvailable(appContext)) {
            showNoInternetDialog();
            return;
        }

        showConfirmationDialog(message, okResource, cancelResource);
    }

    public void showVideosWillBeDownloaded() {
        // A cancel resource of 0 means the confirmation gets no cancel button.
        showConfirmationResource(R.string.cVIDEOS_WILL_BE_DOWNLOADED, R.string.cOK, 0);
    }

    public void startDownloads() {
    	// Quality is forced to HD before the list is built and sent. The pending scan looks only
    	// in the HD folder.
    	setHdVideoQuality(appContext);
    	final ArrayList<String> list = getPendingVideos();
        if (list.size() > 0) {
        	//keep the screen on while the videos are downloading
    		((Activity) appContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // The keep-screen-on flag added above is cleared again by stopDownloadingVideos. The
            // bar counts files, not bytes: with 12 pending videos the max is 12.
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(list.size());
            progressDialog.setCancelable(false);
            progressDialog.setTitle(R.string.cDOWNLOADING_VIDEOS);
            progressDialog.setProgress(0);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, appContext.getResources().getString(R.string.cCANCEL), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    confirmCancelDownload((ProgressDialog) dialog);
                }
            });

            downloadIntent = new Intent(appContext, DownloadVideoService.class);
            downloadIntent.putExtra("list", list);
            // new Handler() binds to this thread's Looper, so results are delivered on the thread
            // that started the download, and that thread must have a Looper.
            downloadIntent.putExtra("receiver", new DownloadReceiver(new Handler()));
            downloadIntent.putExtra("quality", getVideoQuality());
            downloadCancelled = false;
            // If a download service is already running, the intent is still sent but carries
            // preventRun.
            if (isDownloadServiceActive()){
            	downloadIntent.putExtra("preventRun", true);
            }
            appContext.startService(downloadIntent);
            progressDialog.show();
            preferences.edit().putBoolean("video_manager_is_download_in_progress", true).apply();
        }
        else {
            // With nothing pending, no service starts and the flag is cleared.
            preferences.edit().putBoolean("video_manager_is_download_in_progress", false).apply();
        }
    }
    
    public static void stopDownloadingVideos(final Context context, final SharedPreferences prefs) {
    	// With null prefs the flag is written to the "video_manager" file through the context;
    	// otherwise it goes to the given preferences.
    	Log.d("VideoManager2", "static stopDownloadingVideos");
    	
    	//mark the download as no longer in progress
    	if(prefs == null)
    		context.getSharedPreferences("video_manager", Context.MODE_PRIVATE).edit().putBoolean("video_manager_is_download_in_progress", false).apply();
    	else
    		prefs.edit().putBoolean("video_manager_is_download_in_progress", false).apply();
    	((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);    	 		
        // downloadIntent is null only if no download started in this process. Then just the flag,
        // the screen flag and the quality are reset.
        if (downloadIntent != null) {
        	Log.d("VideoManager2", "stopping service");
        	downloadCancelled = true;
            context.stopService(downloadIntent);
        }
        // A context that does not implement DownloadCallback fails the cast, and that failure or
        // any error from the callback is ignored.
        try {
            ((DownloadCallback) context).onDownloadStateChanged();
        } catch (Exception e){
        	
        }
        // Quality goes back to WVGA after every stop.
        resetVideoQuality(context);
    }

    
    @Deprecated
    public void stopDownloads() {
        VideoManager2.stopDownloadingVideos(appContext, preferences);
    }

    public void showNoInternetDialog() {
        new AlertDialog.Builder(appContext)
                .setTitle("")
                .setPositiveButton(R.string.cTURN_ON_INTENRET, new OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        appContext.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cCANCEL, new OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setMessage(R.string.cNO_INTERNET_VIDEO)
                .show();
    }
    
    public String getVideoQuality() {
        String quality = preferences.getString("video_manager_video_quality", "WVGA");

        // A LITE version always gets WVGA, whatever is stored.
        if (productInfo.getVersionName().equals("LITE")) {
            quality = "WVGA";
        }
        return quality;
    }
    
    public static void setHdVideoQuality(Context context) {
    	context.getSharedPreferences("video_manager", Context.MODE_PRIVATE).edit().putString("video_manager_video_quality", "HD").apply();
    }

    public static void resetVideoQuality(Context context) {
    	context.getSharedPreferences("video_manager", Context.MODE_PRIVATE).edit().putString("video_manager_video_quality", "WVGA").apply();
    }
    
    /**
     * Static version of getVideoQuality that builds its own DemoLicense from the context.
     */
    public static String loadVideoQuality(Context context) {
        String quality = context.getSharedPreferences("video_manager", Context.MODE_PRIVATE).getString("video_manager_video_quality", "WVGA");

        if (new DemoLicense(context).getVersionName().equals("LITE")) {
            quality = "WVGA";
        }
        return quality;
    }
    
    public static boolean areAllVideosDownloaded(Context context) {
        // Can block, because the pending scan waits for the database flag.
        return getPendingVideoNames(context).size() == 0;
    }
    
    public static boolean isDatabaseUpdated(Context context) {
        return context.getSharedPreferences("video_manager", Context.MODE_PRIVATE).getBoolean("db_updated", false);
    }

    public int countPendingVideos() {
    	return this.getPendingVideos().size();
    }
    
    public boolean isDownloadServiceActive(){
    	return VideoManager2.isDownloadServiceRunning(appContext);
    }
    
    /**
     * Scans every running service. A match needs both the class name and the package
     * "com.jalreza.de.full"; the same class in another package does not count.
     */
    public static boolean isDownloadServiceRunning(Context context){
    	ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, with no cap.
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.jalreza.de.units.DownloadVideoService".equals(service.service.getClassName())) {
            	if("com.jalreza.de.full".equals(service.service.getPackageName())){
            		return true;
            	}
            }
        }
        return false;
    }

    public static void promptHqDownloadIfNeeded(Context context, DemoLicense productInfo) {
    	if(productInfo.hasFullVersion()) {
	    	// The prompt needs a full version, at least one pending video and the userDetails
	    	// flag. Quality is reset to WVGA first, and the flag is cleared afterwards, so the
	    	// prompt shows once each time the flag is set.
	    	boolean shouldShowDownloadPrompt = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE).getBoolean("showVideoDownloadPrompt", false);
	    	if(!VideoManager2.areAllVideosDownloaded(context) && shouldShowDownloadPrompt) {
	    		VideoManager2.resetVideoQuality(context);
	    		new DialogHelper(context).showVideoDownloadPrompt(R.string.cVIDEO_HQ_CAN_DOWNLOAD);
	    		context.getSharedPreferences("userDetails", Context.MODE_PRIVATE).edit().putBoolean("showVideoDownloadPrompt", false).apply();
	    	}

            // The settings screen is refreshed for every full-version user, even when no prompt
            // was shown.
            if (settingsActivity != null) {
                settingsActivity.refreshUi();
            }
	    }
    }

    private static ArrayList<String> getPendingVideoNames(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        // Waits in 100 ms sleeps until DBINITIALIZED is true, with no timeout, so a caller on the
        // main thread is blocked until then. An interrupt is printed and the loop continues.
        while(!prefs.getBoolean("DBINITIALIZED", false)) {
            try {
                Log.d("VideoManager2", "waiting for db to initialize");
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        ArrayList<String> videos = TestDatabaseHelper.getInstance(context).getVideoFragenkatalogs();

        ArrayList<String> pendingVideos = new ArrayList<String>();

        for (String video : videos) {
            // The rewritten name is what goes into the pending list. Example: "a-b.c" becomes
            // "a_b_c", and the toFileName result plus ".mp4" is then looked up under video/HD.
            video = video.replace("-", "_").replace(".", "_");
            String videoName = DefaultLicenceChecker.toFileName(video);
            videoName += ".mp4";
            File videoFile = new File(context.getExternalFilesDir(null) + "/video/HD/" + videoName);
            if (!videoFile.exists()) {
                pendingVideos.add(video);
            }
        }

        return pendingVideos;
    }
    
    private ArrayList<String> getPendingVideos() {
        return VideoManager2.getPendingVideoNames(appContext);
        
    }

    private void confirmCancelDownload(final ProgressDialog downloadDialog) {
        new AlertDialog.Builder(appContext)
        .setMessage(R.string.cCANCEL_DOWNLOADING_VIDEOS)
        .setPositiveButton(R.string.cCANCEL, new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            	try {
                    dialog.dismiss();
                    // Both dialogs close before the service is stopped and the hint is shown. Any
                    // exception here is printed and ignored.
                    downloadDialog.dismiss();
                    stopDownloads();
                    showSettingsHint();
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
        })
        .setNegativeButton(R.string.cCONTINUE_DOWNLOAD, new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Pressing a dialog button closes the progress dialog, so choosing to continue has
                // to show it again.
                downloadDialog.show();
            }
        })
        .show();
    }

    private void showSettingsHint() {
        new AlertDialog.Builder(appContext)
                .setMessage(R.string.cYOU_CAN_DOWNLOAD_VIDEOS_UNDER_SETTINGS)
                .setPositiveButton(R.string.cOK, new OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showConfirmationDialog(String message, int okResource, int cancelResource) {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setMessage(message);
        builder.setPositiveButton(okResource, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Starting comes first, so the refreshed settings screen already sees the
                // in-progress flag.
                startDownloads();
                if (settingsActivity != null) {
                    settingsActivity.refreshUi();
                }
            }
        });

        // Zero or a negative value adds no cancel button.
        if (cancelResource > 0) {
            builder.setNegativeButton(cancelResource, new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    stopDownloads();
                    dialog.dismiss();
                }
            });
        }

        // The dialog appears only while videos are pending. Otherwise the in-progress flag is
        // cleared and nothing is shown.
        if (getPendingVideos().size() > 0) {
            builder.create().show();
        }
        else {
            preferences.edit().putBoolean("video_manager_is_download_in_progress", false).apply();
        }
    }

    /**
     * The screen hosting the download implements this; it is called after each progress step and
     * after a stop.
     */
    public interface DownloadCallback {
        public void onDownloadProgress();
        public void onDownloadStateChanged();
    }
    
    public VideoManager2(Context appContext) {
        this.appContext = appContext;
        preferences = this.appContext.getSharedPreferences("video_manager", Context.MODE_PRIVATE);
        // One dialog per manager, reused by startDownloads for its progress display.
        progressDialog = new ProgressDialog(appContext);
        productInfo = new DemoLicense(appContext);
    }

    @SuppressLint("ParcelCreator")
	private class DownloadReceiver extends ResultReceiver {
        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // progress result sent back by DownloadVideoService; 8345 (no space) and 8346 (error)
            // end the download as well
            if (resultCode == 8344 || resultCode == 8345 || resultCode == 8346) {
            	// A progress of -1 ends the download: the dialog closes and the flag is cleared.
            	if(resultCode != 8344 || resultData.getInt("progress") == -1){
            		// The receiver returns here, so no progress update or callback follows an
            		// ending result.
            		progressDialog.dismiss();
            		preferences.edit().putBoolean("video_manager_is_download_in_progress", false).apply();
            		return;
            	}
            	// The value is set directly on the bar, whose max is the number of pending videos.
            	progressDialog.setProgress(resultData.getInt("progress"));
            	// A host screen that does not implement DownloadCallback fails the cast. The
            	// exception is printed, and the bar has already been updated.
            	try {
                    ((DownloadCallback) appContext).onDownloadProgress();
            	} 
            	catch (IllegalArgumentException e){
            		e.printStackTrace();
            	}
            	catch (ClassCastException e){
            		e.printStackTrace();
            	}
            	catch (Exception e){
            		e.printStackTrace();
            	}
                
            }
        }
    }

}
