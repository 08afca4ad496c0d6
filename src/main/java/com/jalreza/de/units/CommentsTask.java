/*
 * Fetches the comment HTML for one question on a background thread and passes it to
 * InfoDialogHelper.appendComments, which inserts it into the open tip web view from the UI thread.
 * getStylesheetTag gives the link tag that the tip page includes so these comments are styled.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class CommentsTask extends AsyncTask<Void, Void, Void> {

	private int questionId;
	private Activity activity;
	
	public CommentsTask(int questionId, Activity activity) {
		this.questionId = questionId;
		this.activity = activity;
	}
	
	public static String getStylesheetTag(){
		return "<link rel=\"stylesheet\" type=\"text/css\" href=\"http://app-server.example/css/commentbox.css\">";
	}
	
	@Override
	public Void doInBackground(Void... params) {
		return fetchComments(params);
	}
	
	public Void fetchComments(Void... params) {
		
		try {
			Log.d("GetCommentsAsyncTask","got id: "+questionId);
			URL url = new URL("http://app-server.example/apps/action/doCommentAndroid.asp?qid="+questionId);
			
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(),"utf8"));
			StringBuilder sb = new StringBuilder();
			String str;
			try {
				// readLine drops the line breaks, so the lines are joined with nothing between
				// them.
				while ((str = in.readLine()) != null) {
					 sb.append(str);
				}
			} finally {
				in.close();
			}
			
			// make root-relative image sources absolute
			String comments = sb.toString().replace("src=\"/", "src=\"http://app-server.example/");
			Log.d("GetCommentsAsyncTask",comments);
			InfoDialogHelper.appendComments(comments,activity);
		} catch (IOException e) {
			// A network or read failure is only printed: nothing is appended, and the task still
			// returns null.
			e.printStackTrace();
		}
		
		return null;
	}
}
