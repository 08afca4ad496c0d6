/*
 * Sets up the application: it configures ACRA crash reporting through the annotation and
 * initialises it first in onCreate. It also owns one NotificationQueue that activities reach by
 * casting getApplication(), as ClassesActivity does.
 */
package com.jalreza.de;

import android.app.Application;
import android.util.Log;

import com.jalreza.de.full.R;
import com.jalreza.de.units.NotificationQueue;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Reports carry only the listed fields plus the "ACRA" preferences file, and are offered to the
 * user in a dialog with a comment prompt.
 */
@ReportsCrashes(formKey="", mailTo="crash-reports@vendor.example", additionalSharedPreferences = {"ACRA"},
        customReportContent = { ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME,
    	ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.SHARED_PREFERENCES,
    	ReportField.STACK_TRACE, ReportField.CUSTOM_DATA},
        resToastText = R.string.crash_toast_text, resNotifTickerText = R.string.crash_notif_ticker_text,
        resNotifTitle = R.string.crash_notif_title,
        resNotifText = R.string.crash_notif_text, resNotifIcon = android.R.drawable.stat_notify_error,
        mode = ReportingInteractionMode.DIALOG, resDialogText = R.string.crash_dialog_text, resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt  )


public class Fuhrerschein extends Application {

	// Created in onCreate and shared with activities through getNotificationQueue.
	private NotificationQueue notificationQueue;
	
	@Override
    public void onCreate() {
		// Initiate ACRA
		ACRA.init(this);
		
        // ACRA.init runs before super.onCreate, so crash reporting is already active when the rest
        // of start-up runs.
        super.onCreate();
        
        notificationQueue = new NotificationQueue();
        
        try{
        	// Class.forName initialises AsyncTask's static state on the thread running onCreate; a
        	// failure is only logged.
        	Class.forName("android.os.AsyncTask");
        }catch(Throwable t){
        	Log.d("Fuhrerschein", "android.os.AsyncTask not found!");
        	t.printStackTrace();
        }
    }
	
	public NotificationQueue getNotificationQueue(){
		return this.notificationQueue;
	}
}
