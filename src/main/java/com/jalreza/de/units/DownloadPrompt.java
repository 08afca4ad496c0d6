/*
 * Asks the user whether to start video downloads, and checks the licence and the connection type
 * first. An unlicensed user gets the licence dialog. On a mobile connection the user must confirm
 * before the download dialog appears; on any other connection it appears at once. "Download now"
 * starts downloads through VideoManager2, and "later" stops any downloading videos.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalreza.de.full.R;

public class DownloadPrompt {
	
	private Context context;
	
	public DownloadPrompt(Context context){
		this.context = context;
	}
	
	public void startDownload(final String message){
		if(!DefaultLicenceChecker.isLicensed(context)){
			// The context must be an Activity here, or the cast throws.
			DefaultLicenceChecker.showLicenceDialog((Activity) context);
		}else if(DefaultLicenceChecker.isMobileConnection(context)){
			DefaultLicenceChecker.confirmHdDownload(context, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					promptDownload(message);
				}
			});
		}else{
			promptDownload(message);
		}
	}
	
	public void openVideoManager(){
		new VideoManager2(context).startDownloads();
	}
	
	private void promptDownload(final String message){
		showDownloadDialog(message, R.string.cDOWNLOAD_NOW,R.string.cDOWNLOAD_LATER);
	}
	
	private void showDownloadDialog(String message, int positive, int negative){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(message);
		dialog.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openVideoManager();
			}
		});
		// If negative is 0 or less, the dialog gets no negative button.
		if(negative>0){
			dialog.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					VideoManager2.stopDownloadingVideos(context,null);
					dialog.dismiss();
				}
			});
		}
		dialog.create().show();
	}
}
