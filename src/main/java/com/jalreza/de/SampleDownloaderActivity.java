package com.jalreza.de;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.jalreza.de.full.R;
import com.jalreza.de.units.SampleDownloaderService;
import com.jalreza.de.units.BuildInfo;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Entry screen for the expansion file. If every file in expansionFiles is already present, it goes
 * straight to FuhrerscheinActivity. Otherwise it starts the download service and mirrors its state
 * and progress here.
 */
public class SampleDownloaderActivity extends Activity implements
		IDownloaderClient {
	/**
	 * Only one entry, the main file. Both the presence check and the CRC verification loop over
	 * this array, so any file added here is checked by both.
	 */
	private static final ExpansionFileSpec[] expansionFiles = new ExpansionFileSpec[] { new ExpansionFileSpec(
			true, BuildInfo.mainFileVersion, BuildInfo.mainFileSize), };

	private static class ExpansionFileSpec {
		public final boolean isMainFile;
		public final int fileVersion;
		public final long fileSize;

		ExpansionFileSpec(boolean main, int version, long size) {
			isMainFile = main;
			fileVersion = version;
			fileSize = size;
		}
	}

	private ProgressBar progressBar;
	private TextView statusText;
	private TextView progressFractionText;
	private TextView progressPercentText;
	private TextView averageSpeedText;
	private TextView timeRemainingText;
	private View dashboardView;
	private View cellularApprovalView;
	private Button pauseButton;
	private Button wifiSettingsButton;
	private boolean paused;
	private IStub downloaderClientStub;
	private IDownloaderService remoteService;
	private boolean stopRequested;
	private int currentState;

	/**
	 * currentState starts at 0, so a first status of 0 never sets the text. Repeated states are
	 * ignored so the label is not rewritten.
	 */
	private void updateStatus(int newStatus) {
		if (currentState != newStatus) {
			currentState = newStatus;
			statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newStatus));
		}
	}

	private void setPaused(boolean pausedState) {
		paused = pausedState;
		int stringResourceID = pausedState ? R.string.text_button_resume
				: R.string.text_button_pause;
		pauseButton.setText(stringResourceID);
	}

	/**
	 * Stops at the first spec that fails the check. An empty array would count as all present.
	 */
	boolean allFilesPresent() {
		for (ExpansionFileSpec spec : expansionFiles) {
			String fName = Helpers.getExpansionAPKFileName(this, spec.isMainFile,
					spec.fileVersion);
			if (!Helpers.doesFileExist(this, fName, spec.fileSize, false)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Verification runs off the UI thread. While it runs, the pause button is reused as a cancel
	 * button that only sets stopRequested. The loop checks that flag after every chunk.
	 */
	void startVerification() {
		(new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				return verifyFiles(params);
			}

			@Override
			protected void onPostExecute(Object o) {
				showVerificationResult((Boolean) o);
			}

			@Override
			protected void onProgressUpdate(Object[] arr) {
				updateProgress((DownloadProgressInfo[]) arr);
			}

			@Override
			protected void onPreExecute() {
				dashboardView.setVisibility(View.VISIBLE);
				cellularApprovalView.setVisibility(View.GONE);
				statusText.setText(R.string.text_verifying_download);
				pauseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						stopRequested = true;
					}
				});
				pauseButton.setText(R.string.text_button_cancel_verify);

				super.onPreExecute();
			}

			// Opens each expansion file as a zip and checks the CRC of every
			// entry; returns false if a file is missing or a CRC does not match.
			protected Boolean verifyFiles(Object... params) {
				for (ExpansionFileSpec spec : expansionFiles) {
					String fileName = Helpers.getExpansionAPKFileName(
							SampleDownloaderActivity.this,
							spec.isMainFile,
							spec.fileVersion);
					if (!Helpers.doesFileExist(
							SampleDownloaderActivity.this, fileName,
							spec.fileSize, false))
						return Boolean.FALSE;

					String filePath = Helpers.generateSaveFileName(
							SampleDownloaderActivity.this, fileName);
					// A 256 KiB buffer (262144 = 256 * 1024), reused for every entry of the file.
					byte[] buffer = new byte[262144];
					try {
						ZipResourceFile zipResourceFile = new ZipResourceFile(filePath);
						ZipResourceFile.ZipEntryRO[] entries = zipResourceFile
								.getAllEntries();
						// overall size of all entries, used for the progress display
						long totalCompressedLength = 0L;
						for (ZipResourceFile.ZipEntryRO entry : entries) {
							totalCompressedLength += entry.mCompressedLength;
						}
						long totalBytesRead = 0;
						float averageVerifySpeed = 0.0F;
						for (ZipResourceFile.ZipEntryRO entry : entries) {
							// Entries whose stored value is -1 are skipped without reading. Their
							// size is still in totalCompressedLength, so totalBytesRead never
							// reaches it in that case.
							if (-1L == entry.mCRC32)
								continue;
							long bytesLeft = entry.mUncompressedLength;
							CRC32 crc = new CRC32();
							DataInputStream inputStream = null;
							try {
								InputStream fileStream = zipResourceFile
										.getInputStream(entry.mFileName);
								inputStream = new DataInputStream(fileStream);
								// Reads each entry in chunks of at most the buffer length, with
								// bytesLeft holding the bytes still to read. If the stream ends
								// early, readFully throws EOFException, which the outer catch turns
								// into FALSE.
								for (long previousTime = SystemClock.uptimeMillis(); bytesLeft > 0L;) {
									int chunkLength;
									if (bytesLeft > buffer.length) {
										chunkLength = buffer.length;
									} else {
										// The cast cannot overflow here because bytesLeft is at
										// most 262144.
										chunkLength = (int) bytesLeft;
									}
									inputStream.readFully(buffer, 0, chunkLength);
									crc.update(buffer, 0, chunkLength);
									bytesLeft -= chunkLength;
									long time = SystemClock.uptimeMillis();
									long timeElapsed = time - previousTime;
									float smoothedSpeed = averageVerifySpeed;
									// Progress is published only when at least 1 ms has passed
									// since the previous chunk. Otherwise the smoothed speed is
									// carried over unchanged.
									if (timeElapsed > 0L) {
										// smoothed speed in bytes per millisecond
										smoothedSpeed = (float) chunkLength / (float) timeElapsed;
										if (0.0F != averageVerifySpeed) {
											// Exponential smoothing that keeps 99.5% of the old
											// speed. For example, an old speed of 10 and a new
											// sample of 20 bytes/ms give 10.05. The very first
											// sample is taken as is.
											smoothedSpeed = 0.995F * averageVerifySpeed
													+ 0.005F * smoothedSpeed;
										}
										totalBytesRead += chunkLength;
										// Remaining time in ms is bytes left divided by bytes per
										// ms. For example, 1,000,000 bytes at 500 bytes/ms gives
										// 2000 ms. smoothedSpeed is never 0 here because
										// chunkLength is positive.
										long timeRemaining = (long) ((float) (totalCompressedLength
												- totalBytesRead) / smoothedSpeed);
										publishProgress(new DownloadProgressInfo[] { new DownloadProgressInfo(
												totalCompressedLength, totalBytesRead, timeRemaining,
												smoothedSpeed) });
									}
									previousTime = time;
									// Checked once per chunk, so a cancel or onDestroy takes
									// effect within one 256 KiB read; an unfinished check fails.
									if (SampleDownloaderActivity.this.stopRequested) {
										return Boolean.FALSE;
									}
									averageVerifySpeed = smoothedSpeed;
								}
								if (crc.getValue() != entry.mCRC32) {
									Log.e("LVLDL",
											"CRC does not match for entry: "
													+ entry.mFileName);
									Log.e("LVLDL", "In file: "
											+ entry.getZipFileName());
									return Boolean.FALSE;
								}
							} finally {
								// Closed on every exit from the entry, including the CRC mismatch
								// and the cancel return.
								if (null != inputStream) {
									inputStream.close();
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						return Boolean.FALSE;
					}
				}
				return Boolean.TRUE;
			}

			protected void updateProgress(DownloadProgressInfo... progress) {
				// Only the first element is shown. Each publishProgress call passes exactly one.
				onDownloadProgress(progress[0]);
				super.onProgressUpdate(progress);
			}

			// On success, the next activity is started at once and this screen finishes. On failure,
			// the button closes this screen.
			protected void showVerificationResult(Boolean result) {
				if (result.booleanValue()) {
					dashboardView.setVisibility(View.VISIBLE);
					cellularApprovalView.setVisibility(View.GONE);
					statusText.setText(R.string.text_validation_complete);

					Intent intent = new Intent(
							SampleDownloaderActivity.this,
							FuhrerscheinActivity.class);
					startActivity(intent);
					finish();
				} else {
					dashboardView.setVisibility(View.VISIBLE);
					cellularApprovalView.setVisibility(View.GONE);
					statusText.setText(R.string.text_validation_failed);
					pauseButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							finish();
						}
					});
					pauseButton.setText(android.R.string.cancel);
				}
				super.onPostExecute(result);
			}
		}).execute(new Object());
	}

	private void setupViews() {
		// This can run twice from onCreate. Each run replaces the stub, re-inflates the layout and
		// rebinds every view field and listener.
		downloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
				SampleDownloaderService.class);
		setContentView(R.layout.download_ui);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		statusText = (TextView) findViewById(R.id.statusText);
		progressFractionText = (TextView) findViewById(R.id.progressAsFraction);
		progressPercentText = (TextView) findViewById(R.id.progressAsPercentage);
		averageSpeedText = (TextView) findViewById(R.id.progressAverageSpeed);
		timeRemainingText = (TextView) findViewById(R.id.progressTimeRemaining);
		dashboardView = findViewById(R.id.downloaderDashboard);
		cellularApprovalView = findViewById(R.id.approveCellular);
		pauseButton = (Button) findViewById(R.id.pauseButton);
		wifiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// remoteService is only assigned in onServiceConnected. A click before that
					// hits the NullPointerException catch and leaves paused unchanged.
					if (paused) {
						remoteService.requestContinueDownload();
					} else {
						remoteService.requestPauseDownload();
					}
					setPaused(!paused);
				} catch (NullPointerException e) {
				}
			}
		});
		wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(
						Settings.ACTION_WIFI_SETTINGS));
			}
		});
		Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
		resumeOnCell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
				remoteService.requestContinueDownload();
				cellularApprovalView.setVisibility(View.GONE);
			}
		});
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();

		if (!allFilesPresent()) {
			String LOG_TAG = "LVLDownloader";
			try {
				Intent launchIntent = SampleDownloaderActivity.this
						.getIntent();
				// Copies the launch intent's action and categories, so the PendingIntent reopens
				// this activity the same way it was launched. CLEAR_TOP reuses an existing
				// instance instead of stacking a new one.
				Intent intentToLaunchThisActivityFromNotification = new Intent(
						SampleDownloaderActivity.this, this.getClass());
				intentToLaunchThisActivityFromNotification
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentToLaunchThisActivityFromNotification
						.setAction(launchIntent.getAction());

				// getCategories returns null when the intent has no categories.
				if (launchIntent.getCategories() != null) {
					for (String category : launchIntent
							.getCategories()) {
						intentToLaunchThisActivityFromNotification
								.addCategory(category);
					}
				}

				// With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent
				// has its extras replaced instead of a second one being created.
				if (DownloaderClientMarshaller.startDownloadServiceIfRequired(
						SampleDownloaderActivity.this,
						PendingIntent.getActivity(
								SampleDownloaderActivity.this,
								0,
								intentToLaunchThisActivityFromNotification,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE),
						SampleDownloaderService.class) != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					setupViews();
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
				e.printStackTrace();
			}
		} else {
			Intent i = new Intent(SampleDownloaderActivity.this,
					FuhrerscheinActivity.class);
			startActivity(i);
			finish();
		}

	}

	/**
	 * Connect the stub to our service on start.
	 */
	@Override
	protected void onStart() {
		if (null != downloaderClientStub) {
			downloaderClientStub.connect(this);
		}
		super.onStart();
	}

	/**
	 * Disconnect the stub from our service on stop
	 */
	@Override
	protected void onStop() {
		if (null != downloaderClientStub) {
			downloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	/**
	 * Called when the service is connected: creates the remote service proxy
	 * and passes the client messenger back to the service so the client is
	 * notified of changes.
	 */
	@Override
	public void onServiceConnected(final Messenger m) {
		remoteService = DownloaderServiceMarshaller
				.CreateProxy(m);
		remoteService.onClientUpdated(downloaderClientStub.getMessenger());
	}

	/**
	 * The download state should trigger changes in the UI --- it may be useful
	 * to show the state as being indeterminate at times.
	 */
	@Override
	public void onDownloadStateChanged(int newState) {
		// STATE_COMPLETED starts verification and returns before any visibility or pause change. The
		// two states that need cellular permission swap the dashboard for the cellular approval view.
		// Unlisted states show paused and indeterminate.
		updateStatus(newState);
		boolean showDashboard = true;
		boolean showCellMessage = false;
		boolean paused;
		boolean indeterminate;
		switch (newState) {
		case STATE_IDLE:
			paused = false;
			indeterminate = true;
			break;
		case STATE_FETCHING_URL:
		case STATE_CONNECTING:
			paused = false;
			indeterminate = true;
			break;
		case STATE_DOWNLOADING:
			paused = false;
			indeterminate = false;
			break;

		case STATE_COMPLETED:
			// download finished, check the files
			startVerification();
			return;

		case STATE_PAUSED_SDCARD_UNAVAILABLE:
		case STATE_PAUSED_ROAMING:
			paused = true;
			indeterminate = false;
			break;
		case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
		case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			showDashboard = false;
			paused = true;
			indeterminate = false;
			showCellMessage = true;
			break;

		case STATE_PAUSED_BY_REQUEST:
			paused = true;
			indeterminate = false;
			break;

		case STATE_FAILED_UNLICENSED:
		case STATE_FAILED_FETCHING_URL:
		case STATE_FAILED_CANCELED:
		case STATE_FAILED:
			showDashboard = false;
			paused = true;
			indeterminate = false;
			break;

		default:
			paused = true;
			indeterminate = true;
		}
		int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
		// Visibility is only touched when it actually changes.
		if (dashboardView.getVisibility() != newDashboardVisibility) {
			dashboardView.setVisibility(newDashboardVisibility);
		}
		int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
		if (cellularApprovalView.getVisibility() != cellMessageVisibility) {
			cellularApprovalView.setVisibility(cellMessageVisibility);
		}

		progressBar.setIndeterminate(indeterminate);
		setPaused(paused);
	}

	/**
	 * Sets the state of the various controls based on the progressinfo object
	 * sent from the downloader service.
	 */
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		averageSpeedText
				.setText(getString(
						R.string.kilobytes_per_second,
						Helpers.getSpeedString(progress.mCurrentSpeed)));
		timeRemainingText
				.setText(getString(
						R.string.time_remaining,
						Helpers.getTimeRemaining(progress.mTimeRemaining)));
		// Shifting by 8 divides by 256 so that long byte counts fit the int range of ProgressBar.
		// For example, 3,000,000,000 >> 8 = 11,718,750. Max and progress use the same scale, so
		// the ratio is kept.
		progressBar.setMax((int) (progress.mOverallTotal >> 8));
		progressBar.setProgress((int) (progress.mOverallProgress >> 8));
		// Integer percentage that needs progress.mOverallTotal to be non-zero. For example,
		// 512 * 100 / 2048 = 25.
		progressPercentText
				.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal)
						+ "%");
		progressFractionText.setText(Helpers.getDownloadProgressString(progress.mOverallProgress,
				progress.mOverallTotal));
	}

	@Override
	protected void onDestroy() {
		// Lets a running verification loop exit at its next chunk instead of reading to the end.
		this.stopRequested = true;
		super.onDestroy();
	}
}
