/*
 * Shows a question's tip in a full-screen dialog that holds a web view, then adds server comments
 * to it. showInfoDialog keeps the web view in a static field and loads the tip HTML with a
 * stylesheet and a page function named appendComments. For licensed users it also starts a
 * CommentsTask, which later calls appendComments here; that method runs the page function on the
 * UI thread against the stored web view. Dismissing the dialog flushes the speaker. The class also
 * has a UTF-8 POST helper and a lookup from class id to name through resource arrays.
 */
package com.jalreza.de.units;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.jalreza.de.full.R;

import org.apache.commons.lang.StringEscapeUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class InfoDialogHelper {
    /**
     * Shared by the dialog and appendComments. It is assigned only when a dialog is created, so
     * comments go to the web view of the most recently created dialog.
     */
    private static CustomWebView webView;
	
	public static void showInfoDialog(final Activity activity, Question question, final QuestionSpeaker speaker){
		Dialog d = new Dialog(activity, R.style.full_screen_dialog) {
			
			@SuppressLint("SetJavaScriptEnabled")
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.info_screen);
				getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				
				webView = (CustomWebView) findViewById(R.id.tipWebView);
				webView.setDialog(this);

				WebSettings webSettings = webView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				
				SharedPreferences prefs = activity.getSharedPreferences("userDetails", Activity.MODE_PRIVATE);

				// A stored width of 900 dp or more sets a 24 px default font. When no width is
				// stored, the default of 800 keeps the system size.
				if(prefs.getInt("widthDp", 800)>=900){
					webSettings.setDefaultFontSize(24);
				}
				
				String webString = "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" + 
							CommentsTask.getStylesheetTag() +
							"<script>function appendComments(html){document.body.insertAdjacentHTML('beforeend',html);}</script>" +
							Question.stripBraces(Question.bracketsToSpan(question.getTip()));
				// Comments are fetched only for licensed users. The task reaches this page through
				// the static webView set above.
				if(TextFormatter.isLicensed(activity)){
					new CommentsTask(question.getNumber(), activity).execute();
		    	}
				// The asset base URL makes relative paths in the tip resolve against the app's
				// bundled assets.
				webView.loadDataWithBaseURL("file:///android_asset/", webString, "text/html", "utf-8",null);
				
				setCancelable(true);
			
				findViewById(R.id.closeDialog).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dismiss();
					}
				});
			}
		};
		// The dialog is cancelable, so this runs for the close button and for back alike, and
		// speech stops either way.
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				speaker.flushSpeech();
			}
		});
		d.show();
	}

	/**
	 * CommentsTask calls this from its background thread, so the script is posted to the UI
	 * thread. If no dialog has been created yet, the comments are dropped. escapeJavaScript
	 * escapes quotes and line breaks so the HTML fits inside a single-quoted script string.
	 */
	protected static void appendComments(final String comments,final Activity activity){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(webView!=null){
					// the web view percent-decodes a javascript: URL before it runs it, so a "%" is sent as "%25"
					webView.loadUrl("javascript:appendComments('" +StringEscapeUtils.escapeJavaScript(comments).replace("%", "%25") + "');");
				}
			}
		});
	}
	
    /**
     * POSTs data as UTF-8. When readConnection is true, it returns the response body with its line
     * breaks removed. It returns null for a null or empty URL, or when the response is not read.
     * IO errors reach the caller, but the connection is disconnected first in finally.
     */
    public static String httpPost(String url, String data, boolean readConnection) throws IOException {
    	String result = null;
    	HttpURLConnection conn = null;
        if(url!=null&&!url.equals("")){
        	try {
    			URL postUrl = new URL(url);
    			conn = (HttpURLConnection) postUrl.openConnection();
    			conn.setRequestMethod("POST");
    			conn.setDoOutput(true);
    			if (readConnection)
    				conn.setDoInput(true);
    	        OutputStream out = conn.getOutputStream();
    	        BufferedWriter writer = new BufferedWriter(
    	                new OutputStreamWriter(out, "UTF-8"));
    	        writer.write(data);
    	        writer.flush();
    	        writer.close();
    	        out.close();

				if (readConnection){
	    	        InputStream in = conn.getInputStream();
	                // With no charset given, the reader uses the platform default, which on
	                // Android is UTF-8.
	                InputStreamReader isr = new InputStreamReader(in);
	                BufferedReader br = new BufferedReader(isr);
	                StringBuilder sb = new StringBuilder();
	                String inputLine;
	                while ((inputLine = br.readLine()) != null)
	                        sb.append(inputLine);
	                
	                result = sb.toString();
				}
    		} finally {
    			if (null != conn)
    				conn.disconnect();
    		}
        }
        return result;
    }
    
    /**
     * Compares classId with each key after its first character; for example, "x12" matches 12. On
     * a match it returns the name at the same index, so the two arrays must be parallel. It
     * returns null when nothing matches, and a key whose tail is not an integer throws
     * NumberFormatException.
     */
    public static String getClassName(Context context, int classId){
    	String[] classes = context.getResources().getStringArray(R.array.classesItems);
    	String[] classKeys = context.getResources().getStringArray(R.array.classesNumbers);
    	String className = null;
    	for (int i = 0; i < classKeys.length; i++ ){
    		if(Integer.parseInt(classKeys[i].substring(1)) == classId)
    			return classes[i];
    	}
    	return className;
    	
    }
}
