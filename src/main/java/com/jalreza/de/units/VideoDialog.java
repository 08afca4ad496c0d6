/*
 * Plays a video in a dialog, choosing between a low-quality WVGA copy served through
 * ZipFileProvider and a previously downloaded file for the saved quality. playVideo picks the
 * source and calls startPlayback, which starts the VideoView and a PlaybackWatchTask. That task
 * polls until the playback position moves, then hides the spinner; after fifteen seconds without
 * progress it can reveal a cancel button and a retry prompt. Completion, a tap or Back dismisses
 * the dialog and starts a DownloadTask, unless downloadSkipped is set or a download is already
 * running. The download streams to a temporary file and is copied into the video folder only if it
 * was not cancelled, so later playVideo calls find it.
 */
package com.jalreza.de.units;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.jalreza.de.full.R;
import com.jalreza.de.provider.ZipFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoDialog extends Dialog {
	
	/**
	 * True when leaving the dialog must not start a download. Set for WVGA playback, for an
	 * already downloaded file, after an HD error falls back to WVGA, and after a download is
	 * copied; playVideo clears it only when it falls back because the file is missing. It also
	 * gates the fifteen-second stall report.
	 */
	private boolean downloadSkipped;

	private Context context;
	
	private String videoName;
	
	/**
	 * Starts empty, so the first playVideo call with any name takes the cancel branch, which only
	 * clears a flag on the idle download task.
	 */
	private String currentVideo = "";
	
	VideoView videoView;
	
	/**
	 * Replaced by each startPlayback call; the dialog's exit paths stop its polling.
	 */
	private PlaybackWatchTask progressTask;
	
	private DownloadTask downloadTask;
	
	private ProgressBar progressBar;
	
	/**
	 * Quality of the source now playing; onError reads it to decide whether a failure can fall
	 * back to WVGA.
	 */
	private String videoQuality;
	
	private DemoLicense prefs;
	
	/**
	 * Set when the video file for the selected quality has not been downloaded yet
	 * and the low-quality (WVGA) video is played instead.
	 */
	private boolean fallbackPlayback = false;
	
	/**
	 * Dialog-wide, unlike the per-task cancelVisible: once a retry prompt has been shown, later
	 * watch tasks only reveal the cancel button until the user picks Cancel, which resets it.
	 */
	private boolean firstRun;
	
	private boolean pending = false;
	
	public static boolean enabled = true;
	
	private String fileName;
	
	/**
	 * Base folder for the temporary download and for downloaded videos under video/<quality>/,
	 * chosen once at construction.
	 */
	private String storageDir;
	
	public boolean hasCachedVideo(String video) {
		// Builds the same video/<quality>/<name>.mp4 path as playVideo, but always under the
		// external files folder, whatever storageDir was set to.
		return new File(context.getExternalFilesDir(null) + "/video/" + VideoManager2.loadVideoQuality(context) + "/" + DefaultLicenceChecker.toFileName(video.replace(".mp4", "")) + ".mp4").exists();
	}
 	
	public VideoDialog(Context context, int theme) {
		super(context, theme);
		// Must come before the findViewById calls below, which return null until the layout is
		// set.
		setContentView(R.layout.dialog_video);

		this.context = context;
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		videoView = (VideoView) findViewById(R.id.videoView);
		
		prefs = new DemoLicense(this.context);
		
		// Created idle up front so isDownloading can be asked before any download runs; since an
		// AsyncTask runs only once, each new download gets a fresh task.
		downloadTask = new DownloadTask();
		firstRun = true;
		// Placeholder until playVideo reads the saved quality.
		videoQuality = "WVGA";
		
		String state = Environment.getExternalStorageState();

		// Internal app storage is used when external storage is not mounted for writing.
		if (Environment.MEDIA_MOUNTED.equals(state)) {			
			storageDir = "" + context.getExternalFilesDir(null);
		} else {
			storageDir = "" + context.getFilesDir();
		}
		
		// Hidden at first; the watch task reveals it when playback stalls.
		findViewById(R.id.cancel_button).setVisibility(View.GONE);
		
		// Read once, so a license change while the dialog exists does not alter the toast below.
		final Boolean fullVersion = prefs.hasFullVersion();
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {			
			@Override
			public void onPrepared(MediaPlayer mp) {
								
				// Free users watching WVGA are reminded, each time a video is prepared, that
				// higher quality needs the full version.
				if (!fullVersion && VideoManager2.loadVideoQuality(context).equals("WVGA")) {
					Toast.makeText(context.getApplicationContext(), 
					   		R.string.cHQ_VIDEO_AVAIL_IN_FULL_VERSION,
							Toast.LENGTH_LONG).show();				
				}
				
				
			}
		});
		
		
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {			
			@Override
			public void onCompletion(MediaPlayer mp) {
				videoView.stopPlayback();
				
				dismiss();
				
				// The same start-download-unless-skipped-or-running step appears in the tap and
				// Back handlers; a new task is made each time because an AsyncTask cannot be
				// executed twice.
				if (!downloadSkipped && !downloadTask.isDownloading()) {
					downloadTask = new DownloadTask();
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoName);
					} else {
						downloadTask.execute(videoName);
					}									
				}				
			}
		});
		
		
		findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				videoView.stopPlayback();
				
				dismiss();
			}
		});
		
		
		videoView.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
					
				switch (event.getAction()) {
			        // A single tap therefore ends the video, may start the download and closes the
			        // dialog.
			        case MotionEvent.ACTION_UP:              
	                	if (!downloadSkipped && !downloadTask.isDownloading()) {
	                		downloadTask = new DownloadTask();
	                		
	                	
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoName);
							} else {
								downloadTask.execute(videoName);
							}						
	                	}
	                	
	                	progressTask.stopPolling();
	                	dismiss();
	                	break;
						      
	                default: 
	                	break;
			    }
				
				// Consuming every event keeps VideoView's own touch handling, which toggles the
				// media controller, from running.
				return true;				
			}
		});
		
		
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				
				if (progressTask != null) {
					progressTask.stopPolling();
				}
								
				boolean qualityHD = videoQuality.equals("HD");
					
				boolean ret = false;
				
				Log.d("VideoDialog", "video view error loading video: what=" + what + ", extra=" + extra + 
						", qualityHD=" + qualityHD );
										
				// if in HD mode, switch to low-quality video
				if (qualityHD) {
					// Resets and stops before pointing the view at the bundled WVGA copy;
					// downloadSkipped is set so leaving the dialog does not retry the HD download.
					mp.reset();
					videoView.stopPlayback();
							
			        videoQuality = "WVGA";	
			
			        downloadSkipped = true;
			        
					videoView.setVideoURI(ZipFileProvider.buildUri("WVGA/" + fileName));
					// false keeps the media controller that is already attached.
					startPlayback(false);
					

			        ret = true;
				}						
					
				// An error in WVGA returns false, leaving it to VideoView's default error
				// handling.
				return ret;
			}
		});
	}
	
	
	@Override
	public void onBackPressed() {
		
        // The base class dismisses the dialog before the download is considered, as in the
        // completion and tap paths.
        super.onBackPressed();
		
		if (!downloadSkipped && !downloadTask.isDownloading()) {
    		downloadTask = new DownloadTask();
    		    	
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoName);
			} else {
				downloadTask.execute(videoName);
			}
    	}	  
		progressTask.stopPolling();
	}
	
	
	public boolean playVideo(String video) {
		
		boolean startedVideo = false;
		
		if (video != null) {			
			videoView.stopPlayback();
			
			// White covers the view until the watch task sees the position move and makes it
			// transparent.
			videoView.setBackgroundColor(Color.WHITE);

	    	progressBar.setVisibility(View.VISIBLE);
	    	
			// Strips every ".mp4" from the name, passes the rest through toFileName and appends
			// one ".mp4", the same rule used by hasCachedVideo and the download copy.
			fileName = DefaultLicenceChecker.toFileName(video.replace(".mp4", "")) + ".mp4";
	    	
	    	Log.d("VideoDialog", "setting video file name to '" + fileName + "'");
	    	
			// Switching to another video clears the running download's flag, so its loop stops and
			// the partial file is never copied into place.
			if (!currentVideo.equals(video)) {
				downloadTask.cancelDownload();
			} 
			
			currentVideo = video;			
			videoName = video;			
			
			synchronized (this) {			
				videoQuality = VideoManager2.loadVideoQuality(context); 
				
				// The WVGA copy is bundled and served through ZipFileProvider, so nothing needs
				// downloading.
				if (VideoManager2.loadVideoQuality(context).equals("WVGA")) {
									
					downloadSkipped = true;					
			        
					videoView.setVideoURI(ZipFileProvider.buildUri("WVGA/" + fileName));					
	    			startPlayback(true);				
	    		
	    			startedVideo = true;
				} else {
					
					Log.d("VideoDialog", "checking whether video file exists: " + 
							storageDir + "/video/" + VideoManager2.loadVideoQuality(context) + "/" + fileName);
					
					// A downloaded file lives at storageDir/video/<quality>/<fileName>. Without
					// it, the WVGA copy plays, fallbackPlayback is set, staying set for this
					// dialog, and leaving the dialog downloads the file.
					if (!(new File(storageDir + "/video/" + VideoManager2.loadVideoQuality(context) + "/" + fileName).exists())) {
					
						fallbackPlayback = true;
						
						downloadSkipped = false;
					
						videoView.setVideoURI(ZipFileProvider.buildUri("WVGA/" + fileName));					
						startPlayback(true);
										
						startedVideo = true;
					} else {
								
						Log.d("VideoDialog", "showing downloaded video file for " + video);
				    			
						// The file is already downloaded, so leaving the dialog must not fetch it
						// again.
						downloadSkipped = true;					
						
						videoView.setVideoPath("" + new File(storageDir + "/video/" + VideoManager2.loadVideoQuality(context) + "/" + fileName));					
						startPlayback(true);					
						
						startedVideo = true;
					}							
				}	
			}
		}
		
		return startedVideo;
	}
	
	
	
	public void checkPending() {
		if (pending) {
		}
	}
	
	
	public boolean isFallbackPlayback() {
		return fallbackPlayback;
	}
	
	
	/**
	 * Unlike the completion, tap and Back paths, this exit never starts a download.
	 */
	public void stopAndDismiss() {
		if (downloadTask != null) {
			downloadTask.cancelDownload();
		}
		
		if (progressTask != null) {
			progressTask.stopPolling();
		}
		
		dismiss();
	}
	

	/**
	 * Watches a starting video on a background thread, publishing 1 once playback has begun and 2
	 * when it appears stuck. handleProgress turns these codes into UI changes on the main thread.
	 */
	class PlaybackWatchTask extends AsyncTask<VideoView, Integer, Integer> {
		
		private boolean polling;
		
		private long startTime;
		
		/**
		 * Limits the retry prompt to one per watch task, although 2 is published on every 100 ms
		 * tick after the timeout.
		 */
		private boolean cancelVisible;
		
		@Override 
		protected void onPreExecute() {
			super.onPreExecute();
			
			startTime = System.currentTimeMillis();
			cancelVisible = true;
			polling = true;				
		}
	
	    @Override 
	    protected Integer doInBackground(VideoView... view) {
	    	return pollPlayback(view);
	    }
	    
	    
	    @Override 
	    protected void onProgressUpdate(Integer... progress) {
	    	handleProgress(progress);
	    }
	    
	      
	    @Override 
	    protected void onPostExecute(Integer result) {
	    	handleResult(result);
	    }
	    	

	    /**
	     * Checks every 100 ms whether the position is above 0, which means frames are playing and
	     * ends the loop with 1. Until then it calls start itself once at least half, but not all,
	     * of the stream is buffered. It reports 2 after fifteen seconds while a download would
	     * still follow, or at once if the player is in an illegal state.
	     */
	    protected Integer pollPlayback(VideoView... view) {
	    	Log.d("VideoDialog", "starting Timer doInBackground proc");
	    	
	    	// The loop also ends when stopPolling clears the flag from the main thread, in which
	    	// case nothing is published.
	    	while (polling) {    		
	    		Log.e("VIDEO", "buffer "+videoView.getBufferPercentage());
	    		Log.e("VIDEO", "seek forward "+videoView.canSeekForward());
				Log.e("VIDEO", "position "+videoView.getCurrentPosition());
				Log.e("VIDEO", "isPlaying " +videoView.isPlaying());
	    		
	    		try {
					Thread.sleep(100);		
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    		
	    		if (view[0].getCurrentPosition() > 0) {
	    			publishProgress(1);
				
					polling = false; 											
					return null;
	    		} else {
	    			try {
						// For example, at 60 % buffered and not playing, start is called; at 100 %
						// it is left alone.
						if (!view[0].isPlaying() && view[0].getBufferPercentage() >= 50 && view[0].getBufferPercentage() != 100) {
							view[0].start();
						}
						
						if ((System.currentTimeMillis() - startTime) > 15 * 1000 && !downloadSkipped) {
		    				publishProgress(2);
		    			}	    			
					} catch (IllegalStateException e) {						
						// An IllegalStateException from the player is treated like the timeout.
						publishProgress(2);
					} 
	    		}
	    	}
	    	
		    Log.d("VideoDialog", "doInBackground completed");
	    	
			return null;
	    }
	    
	    
	    protected void handleProgress(Integer... progress) {
	    	super.onProgressUpdate(progress);
	    	    	
	    	// Code 1 means playback began, so the spinner and cancel button go away and the view
	    	// turns transparent to show the video.
	    	if (progress[0].equals(1)) {  
	    		findViewById(R.id.cancel_button).setVisibility(View.GONE);
	    		
	    		Log.e("VIDEO", "is playing "+videoView.isPlaying());
	    		
	    		progressBar.setVisibility(View.INVISIBLE);
	    		
	    		videoView.setBackgroundColor(Color.TRANSPARENT);
	    		
	    	} else if (progress[0].equals(2) && cancelVisible) {	
	    		findViewById(R.id.cancel_button).setVisibility(View.VISIBLE);
	    		
	    		// Checking polling skips the prompt when the watch was already stopped by a
	    		// dismiss.
	    		if (firstRun && polling) {
	        		firstRun = false;
	        		cancelVisible = false;
	        		showRetryDialog();
	        	}
	    	}		    	
	    }
	    
	    
	    protected void handleResult(Integer result) {
	    	super.onPostExecute(result);
	    }
	    
	    public void stopPolling() {
	    	polling = false;
	    }
	    
	  
	    public void showRetryDialog() {
			
			AlertDialog.Builder alert = new AlertDialog.Builder(context);

			alert.setMessage(R.string.cBAD_DATA_CPNNECTION);
			
			
			// Yes keeps waiting: the task goes on polling and the video keeps loading.
			alert.setPositiveButton(R.string.cYES, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
										
					dialog.dismiss();
				}
			});
			
			alert.setNegativeButton(R.string.cCANCEL, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
						
					// Cancel re-arms the retry prompt for the next playback, then stops polling
					// and playback and closes both dialogs.
					firstRun = true;
									
					if (progressTask != null) {
						progressTask.stopPolling();
					}
						
					videoView.stopPlayback();
					dialog.dismiss();					
					
					dismiss();
				}
			});
			
			alert.create().show();
	    } 
	}
	
		
	/**
	 * Downloads one video file in the background, controlled only through the downloading flag.
	 * The flag is set before the work starts and read by the copy loop. It is cleared by
	 * cancelDownload, by errors and on completion.
	 */
	class DownloadTask extends AsyncTask<String, Integer, Integer> {
		private boolean downloading;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// onPreExecute runs inside execute on the calling thread, so isDownloading is already
			// true when execute returns, and a second handler cannot start a duplicate download.
			downloading = true;
		}
		
		@Override
		protected Integer doInBackground(String... fileName) {
			return downloadInBackground(fileName);
		}
	    
	    @Override
	    protected void onPostExecute(Integer result) {
	    	onDownloadFinished(result);
	    }
	    
	    protected void onDownloadFinished(Integer result) {	    	
	    	downloading = false;	    		    	
	    }
	    
	    
	    protected Integer downloadInBackground(String... fileName) {
	    	// Downloads only over Wi-Fi; otherwise the task ends at once, downloadSkipped stays
	    	// false, and the next exit from the dialog tries again.
	    	if (DefaultLicenceChecker.isNetworkAvailable(context) && DefaultLicenceChecker.isWifiConnected(context)) {
	    		downloadVideo(fileName[0]);	    		
	    	}
	    	
	    	// The result is not used; onDownloadFinished only clears the flag.
	    	return 0;
	    }
	    
	    
	    /**
	     * Only clears the flag; the read loop stops after its current chunk, and the file is then
	     * not copied.
	     */
	    public void cancelDownload() {
	    	downloading = false;
	    }
	    
	    
	    public boolean isDownloading() {
	    	return downloading;
	    }
	    
	    
	    public void downloadVideo(String fileName) {
			Log.d("VideoDialog", "Starting video download: " + fileName);
			
			HttpURLConnection urlConnection = null;
			
			OutputStream output = null;
	    	InputStream input = null;
	    	
	    	try {
	    		// downloading video file
	        	URL url = new URL(buildUrl(fileName));
		        
	        	// buildUrl reads the saved quality when the download starts; an HTTP error status
	        	// makes getInputStream throw, which lands in the outer catch before any file is
	        	// opened.
	        	urlConnection = (HttpURLConnection) url.openConnection();
		           
		        urlConnection.connect();
		                
		        input = urlConnection.getInputStream();
		    		           
 		        // prepare the output file
	    		try {
	    			// Removes any leftover temporary file; every download uses this one path.
	    			new File(storageDir + "/videotmp.mp4").delete();
	    		} catch (Exception ex) {
	    			
	    		}
	    		
	    		output = new FileOutputStream(new File(storageDir + "/videotmp.mp4"));
	        
	    		byte[] buffer = new byte[4096];
	    		int length = 0;
	    		
	    		long completed = 0;
	    		
	    		// read file input stream until the end is reached
	    		// or download is cancelled
	    		try {
	    			// Reads in 4 KB chunks and tests the flag after each read, so a cancel stops
	    			// the copy between chunks.
	    			while ((length = input.read(buffer)) != -1 && downloading) {
	    				completed += length;
	    				output.write(buffer, 0, length);       
	    				
	    				Log.e("VIDEO", "downloading video " + fileName + " in background");
	    			}
	    		} catch (Exception ex) {
	    			Log.e("VIDEO","ERROR WHILE DOWNLOADING VIDEO");
	    			
	    			ex.printStackTrace();
	    			
	    			// A read or write failure counts as a cancel, so the incomplete temporary file
	    			// is not copied.
	    			downloading = false;
	    		}
	    		
	 	        // Only a download that reached the end of the stream with the flag still set is
	 	        // copied to video/<quality>/<name>.mp4, the path playVideo checks.
	 	        if (downloading) {
	 	        	synchronized (this) {	
	 	        		try {
	 	        			copyFile(new File(storageDir + "/videotmp.mp4"), new File(storageDir + 					
	 	        					"/video/" + VideoManager2.loadVideoQuality(context) + "/" 
	 	        					+ DefaultLicenceChecker.toFileName(fileName.replace(".mp4", "")) + ".mp4"));
	 	        			
	 	        			// Keeps later exits from this dialog downloading the same video again;
	 	        			// not reached when copyFile throws.
	 	        			downloadSkipped = true;

	 	        		} catch (IOException e) {
							e.printStackTrace();
						}
	 	        	} 		 	        	
        		}
	    	} catch (Exception ex) {
	        	ex.printStackTrace();
	        } finally {  	       	
	        	// Closes both streams and releases the connection on every path: success, cancel
	        	// or failure.
	        	try {
	                if (output != null)
	                	output.close();
	                if (input != null)
	                    input.close();
		        } catch (IOException ioe) {}
		        
	            if (urlConnection != null) 
	            	urlConnection.disconnect();
	        }
	    	
	    	Log.d("VideoDialog", "Video download completed");
	    }
	}
	
	
	/**
	 * With first set, a new MediaController is attached to the view; the HD-error fallback passes
	 * false to keep the existing one.
	 */
	private void startPlayback(boolean first) {		
		if (first) {
			MediaController controller = new MediaController(context);
			controller.setAnchorView(videoView);
			
			videoView.setMediaController(controller);			
		}
		
		// A NullPointerException from start is retried once with a newly attached controller; a
		// second failure is only logged, and the watch task still starts.
		try {
			videoView.start();
		} catch (NullPointerException ex) {
			ex.printStackTrace();
			
			MediaController controller = new MediaController(context);
			controller.setAnchorView(videoView);
			
			videoView.setMediaController(controller);
			
			try {
				videoView.start();
			} catch (NullPointerException ex2) {
				ex2.printStackTrace();
			}
		}
		
		// Every start gets a new watch task, since an AsyncTask runs only once.
		progressTask = new PlaybackWatchTask();
		
		// From Honeycomb on, plain execute runs tasks one at a time on a shared thread, so the
		// thread pool lets the watch and download tasks run side by side.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoView);
		} else {
			progressTask.execute(videoView);
		}		
	}
	
	
	/**
	 * Any quality other than HD is fetched from the WVGA folder.
	 */
	private String buildUrl(String filename) {
		if (VideoManager2.loadVideoQuality(context).equals("HD")) {
			return "http://media.example/videos/Android/HD/" + filename;
		}
		
		return "http://media.example/videos/Android/WVGA/" + filename;
	}
	
	
	/**
	 * Creates missing parent folders and overwrites dst; a read of 0 or -1 ends the copy. A failed
	 * copy leaves no dst behind, since playVideo would take a partial file for a downloaded one.
	 */
	private void copyFile(File src, File dst) throws IOException {
		dst.getParentFile().mkdirs();
		
	    try {
	    	DownloadVideoService.copyFile(src, dst);
	    } catch (IOException e) {
	    	dst.delete();
	    	// Rethrown so downloadVideo skips setting downloadSkipped.
	    	throw e;
	    }
	}
}
