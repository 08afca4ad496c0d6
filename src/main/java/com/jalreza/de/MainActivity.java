/*
 * Builds and drives the app's home screen. onCreate wires toolbar and menu clicks to other
 * activities, prepares the test database and waits for the "userDetails" flag DBINITIALIZED before
 * it may forward to a start screen. onResume checks the test-set prompts, demo mode and the
 * banner, then calls refreshMenu, which redraws the test and learn items from the counts and flags
 * held by the shared DemoLicense object. Most menu items first require at least one selected class
 * and otherwise show a dialog that leads to class selection. setAcraVariables adds device details
 * to crash reports and stores screen metrics and font scale in preferences.
 */
package com.jalreza.de;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Html;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalreza.de.full.R;
import com.jalreza.de.units.AnalyticsHelper;
import com.jalreza.de.units.BannerAdHelper;
import com.jalreza.de.units.BuildInfo;
import com.jalreza.de.units.CheckerWithCallback;
import com.jalreza.de.units.DemoLicense;
import com.jalreza.de.units.DialogHelper;
import com.jalreza.de.units.FacebookAppActivator;
import com.jalreza.de.units.TestDatabaseHelper;
import com.jalreza.de.units.VideoManager2;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.acra.ACRA;

/**
 * Main screen of the application.
 */
public class MainActivity extends Activity {

	protected LinearLayout mainLayout;

	/** Menu buttons */
	protected LinearLayout testItem, classItem;

	/**
	 * Toolbar search button; opens SearchActivity flagged as coming from the main menu, without
	 * the class-selection check the search menu item does.
	 */
	protected ImageButton searchButton;

	protected Button buyButton;

	/** Used for storing users progress */
	protected DemoLicense userProgress;

	/**
	 * Assigned at construction, so the anonymous listeners below can use this field instead of
	 * MainActivity.this.
	 */
	protected Context context = this;

	/**
	 * Built in onCreate from this activity and userProgress; it is told of every onResume and
	 * onPause.
	 */
	private CheckerWithCallback sessionTracker;

	/**
	 * Singleton obtained in onCreate; createDataBase runs on it before the initialisation wait
	 * loop.
	 */
	private TestDatabaseHelper database;

	/**
	 * Shows userProgress.getClassesText(); set in onCreate and again at the end of refreshMenu, so
	 * a class change made on another screen appears when this screen resumes.
	 */
	private TextView classText;

	private VideoManager2 videoManager;

	private ProgressDialog progressDialog;

	/**
	 * Stays -1 until restored; it is saved under "enqueue" in onSaveInstanceState and read back in
	 * onRestoreInstanceState, so it survives activity recreation.
	 */
	private long downloadId = -1;

	/**
	 * Order matters here: userProgress must exist before the session tracker, setAcraVariables
	 * (which reads hasFullVersion) and the class text are set up.
	 */
	@SuppressLint("SetTextI18n")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("FuhrerscheinBA", "onCreate");
        userProgress = new DemoLicense(this);

        sessionTracker = new CheckerWithCallback(this, userProgress);
		videoManager = new VideoManager2(this);
		// setAcraVariables uses only the window manager, package manager and preferences, so it
		// can run before setContentView; a RuntimeException is logged and startup continues.
		try {
			this.setAcraVariables();
		} catch (RuntimeException e) {
			Log.e("FuhrerscheinBA",
					"setAcraAdditionalVariables has thrown RuntimeException!");
		}
		setContentView(R.layout.main);
		// When no banner is allowed the ad container is cleared once here; onResume shows the
		// banner again whenever shouldShowBanner is true.
		if (!BannerAdHelper.shouldShowBanner(context)) {
			BannerAdHelper.clearViewGroup(this, (LinearLayout) findViewById(R.id.adContainer));
		}

		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		TextView appCopyright = (TextView) findViewById(R.id.appCopyright);
		appCopyright.setText(getResources().getString(R.string.cVERSION) + " "
				+ this.getAppVersionName() + " "
				+ getResources().getString(R.string.cAll_RIGHTS_RESERVED)
				+ " " + Html.fromHtml("&copy;") + " " + year + " Example Company");
		Intent intent = this.getIntent();
		// When launched by a search, the query goes to SearchActivity through openSearch; the rest
		// of onCreate still runs afterwards.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			this.openSearch(query);
		}

		((ImageView) findViewById(R.id.toolbarTitle))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						showWebsiteDialog();
					}
				});

		// Initialising search button
		searchButton = (ImageButton) findViewById(R.id.toolbarSearchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(context, SearchActivity.class);
				intent.putExtra("is_from_main_menu", true);
				startActivity(intent);
			}
		});

		// Initialising buy button
		buyButton = (Button) findViewById(R.id.toolbarBuyButton);

		// Initialising settings button
		final ImageButton settingsButton = (ImageButton) findViewById(R.id.toolbarSettingsButton);
		// The toolbar settings button skips the class check that the settings menu item applies.
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(context, SettingsActivity.class);
				startActivity(intent);
			}
		});

		// Menu buttons
		classItem = (LinearLayout) findViewById(R.id.mainMenuClassItem);
		// The classes item is always reachable, because it is where the classes that the other
		// items require get selected.
		classItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(MainActivity.this,
						ClassesActivity.class);
				startActivity(intent);
			}
		});

		classText = (TextView) findViewById(R.id.mainMenuClassItemText);
		classText.setText(userProgress.getClassesText());

		LinearLayout statsItem = (LinearLayout) findViewById(R.id.mainMenuStatsItem);
		statsItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// At least one selected class is needed; otherwise the select-classes dialog leads
				// to ClassesActivity.
				if (userProgress.getSelectedClassNumbers().size() > 0) {
					Intent intent = new Intent(MainActivity.this,
							StatsActivity.class);
					startActivity(intent);
				} else {
					showSelectClassesDialog();
				}
			}
		});

		LinearLayout searchItem = (LinearLayout) findViewById(R.id.mainMenuSearchItem);
		searchItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (userProgress.getSelectedClassNumbers().size() > 0) {
					Intent intent = new Intent(MainActivity.this,
							SearchActivity.class);
					intent.putExtra("is_from_main_menu", true);

					startActivity(intent);
				} else {
					showSelectClassesDialog();
				}
			}
		});

		LinearLayout settingsItem = (LinearLayout) findViewById(R.id.mainMenuSettingsItem);
		settingsItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (userProgress.getSelectedClassNumbers().size() > 0) {
					Intent intent = new Intent(MainActivity.this,
							SettingsActivity.class);
					startActivity(intent);
				} else {
					showSelectClassesDialog();
				}
			}
		});

		Log.d("FuhrerscheinBA", "before creating database");
		database = TestDatabaseHelper.getInstance(this);
		// An IOException shows the error dialog but lets onCreate go on to the wait loop; an
		// SQLiteDiskIOException shows it and returns, so no later listener or check is set up.
		// Either dialog's OK finishes the activity.
		try {
			database.createDataBase();
		} catch (IOException ioe) {
			showDbErrorDialog(this.getResources().getString(
					R.string.dbInitErrorMsg));
		} catch (SQLiteDiskIOException e) {
			showDbErrorDialog(this.getResources().getString(
					R.string.dbInitErrorMsg));
			return;
		}
		Log.d("FuhrerscheinBA", "creating database done");

		SharedPreferences preferences = context.getSharedPreferences(
				"userDetails", Context.MODE_PRIVATE);

		// Polls every 100 ms on the calling thread until DBINITIALIZED is true in "userDetails";
		// an interrupt is printed and polling goes on, so the loop ends only when the flag reads
		// true.
		while (!preferences.getBoolean("DBINITIALIZED", false)) {
			try {
				Log.d("FuhrerscheinBA", "waiting for db to initialize");
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.d("FuhrerscheinBA", "db initialized ok");

		progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Checking licence");
		progressDialog.setCancelable(false);

		// Runs only on a fresh start (no saved state), so rotation or recreation does not launch
		// the start screen again; skipped while finishing.
		if (!isFinishing() && savedInstanceState == null) {
			goToStartScreen();
		}

		SharedPreferences acraPreferences = context.getSharedPreferences("ACRA", MODE_PRIVATE);
		// commit writes the current test set to the "ACRA" preferences synchronously.
		acraPreferences.edit().putString("TestSet", userProgress.getTestSet()).commit();

		LinearLayout theorieItem = (LinearLayout) findViewById(R.id.mainMenuTheorieItem);
		// Opens LearnActivity with extra "theorie" = 0; whether this item is visible is decided in
		// onResume and refreshMenu.
		theorieItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(MainActivity.this, LearnActivity.class);
				intent.putExtra("theorie", 0);
				startActivity(intent);
			}
		});

		SharedPreferences sp = getSharedPreferences("userDetails", MODE_PRIVATE);

		// Upgrade gate: a stored appversion below 214, or none (read as -1), stores 214, sets
		// showVideoDownloadPrompt and stops video downloads. A fresh install takes this branch
		// once; later launches read 214 and take the else branch.
		if(sp.getInt("appversion", -1) < 214) {
			sp.edit().putInt("appversion", 214).apply();
			sp.edit().putBoolean("showVideoDownloadPrompt", true).apply();
			VideoManager2.stopDownloadingVideos(this, null);
		}else{
			// A download recorded as in progress while its service is not running makes a separate
			// VideoManager2 tell the user the videos will be downloaded.
			if (VideoManager2.isDownloadInProgress(this) && !VideoManager2.isDownloadServiceRunning(this)) {
				VideoManager2 videoManager = new VideoManager2(this);
				videoManager.showVideosWillBeDownloaded();
			}
		}

		Log.d("FuhrerscheinBA", "onCreate done");

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.fuhrerschein, menu);
		return true;
	}

	/**
	 * Settings and search open their activities and return true; any other id finishes this
	 * activity before passing the item to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.icSettings:
			startActivity(new Intent(MainActivity.this, SettingsActivity.class));
			break;
		case R.id.icSearch:
			startActivity(new Intent(MainActivity.this, SearchActivity.class));
			break;
		default:
			finish();
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Refreshes onscreen menu. E.g.: can have changed how many tests you can
	 * take or if questions are marked etc. We need to refresh UI to show
	 * that
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d("FuhrerscheinBA", "onResume");
		// The session tracker is resumed first, before any prompt or menu redraw below.
		sessionTracker.onResume();
		if (userProgress.getSelectedClassNumbers().size() > 0 &&
				userProgress.hasFullVersion() &&
				VideoManager2.areAllVideosDownloaded(this) &&
				userProgress.getTestSetNo() >= 8) {
		}

		FacebookAppActivator.activateApp(this);

		// The fixed cutoff is parsed with the dd-MM-yyyy pattern; if parsing fails it stays null
		// and both date-based dialogs below are skipped.
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
		Date oldTestSetInUseDate = null;
		try {
			oldTestSetInUseDate = format.parse("01-10-2017");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SharedPreferences sp = getSharedPreferences("userDetails", MODE_PRIVATE);
		// After the cutoff, with classes selected, test set 14 and no dialog shown yet: the flag
		// is set before showing, so the dialog appears once per activity instance, since onDestroy
		// clears the flag again. OK switches to test set 15; its exceptions are printed and the
		// menu is refreshed either way.
		if (oldTestSetInUseDate != null &&
				oldTestSetInUseDate.getTime() <= System.currentTimeMillis()
				&& userProgress.getSelectedClassNumbers().size() > 0 &&
				userProgress.getTestSetNo() == 14 &&
				!sp.getBoolean("oldTestSetDialogShown", false)) {
			sp.edit().putBoolean("oldTestSetDialogShown", true).apply();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.oldTestSetInUseDialog_Text);
			builder.setPositiveButton(R.string.oldTestSetInUseDialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					TestDatabaseHelper testDb = TestDatabaseHelper.getInstance(context);

					try {
						testDb.changeTestSet(15);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					refreshMenu();
				}
			});
			builder.setNegativeButton(R.string.oldTestSetInUseDialog_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		SharedPreferences preferences = getSharedPreferences("userDetails", MODE_PRIVATE);
		// Before the cutoff, a stored userCurrentTestSetNo other than 14 shows a dialog with the
		// cutoff date in dd.MM.yyyy. The store of 14 just after runs every time, so e.g. a first
		// resume reading 0 shows it, and later resumes read 14 and skip it.
		if (preferences.getInt("userCurrentTestSetNo", 0) != 14 &&
				oldTestSetInUseDate != null &&
				oldTestSetInUseDate.getTime() > System.currentTimeMillis()
				&& userProgress.getSelectedClassNumbers().size() > 0) {

			SimpleDateFormat format1 = new SimpleDateFormat("dd.MM.yyyy");
			String date = format1.format(oldTestSetInUseDate);
			DialogHelper dh = new DialogHelper(MainActivity.this);
			dh.showFormattedDialog(R.string.newUserTestSetSelectDialog_text,
					R.string.newUserTestSetSelectDialog_ok,
					R.string.newUserTestSetSelectDialog_cancel,
					date);
			refreshMenu();
		}
		preferences.edit().putInt("userCurrentTestSetNo", 14).apply();

		Log.d("FuhrerscheinBA", "app package name: com.jalreza.de.full");

		Log.d("FuhrerscheinBA", "app compilation: " + BuildInfo.market);
		// Any market value other than 4 turns demo mode on at every resume; market 4 leaves the
		// stored mode unchanged.
		if (BuildInfo.market != 4) {
			userProgress.setDemoMode(true);
		}
		if (BannerAdHelper.shouldShowBanner(context)) {
			BannerAdHelper.showBanner(this, (LinearLayout) findViewById(R.id.adContainer));
		}

		// Redraws the menu, then hands the notification queue a DialogHelper for this screen; the
		// cast requires the application object to be a Fuhrerschein, otherwise a
		// ClassCastException is thrown.
		refreshMenu();
		((Fuhrerschein) getApplicationContext()).getNotificationQueue().onScreenResumed(new DialogHelper(this));
		// Theorie item shows from test set 12 on, unless class 13 is the only selected class: set
		// 12 with classes {13} hides it, {13, 2} shows it. refreshMenu repeats this rule.
		if(userProgress.getTestSetNo() >= 12 && !( userProgress.getSelectedClassNumbers().size() == 1 && userProgress.getSelectedClassNumbers().contains(13))) {
			findViewById(R.id.mainMenuTheorieItem).setVisibility(View.VISIBLE);
			findViewById(R.id.mainMenuAfterTheorieSeparator).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.mainMenuTheorieItem).setVisibility(View.GONE);
			findViewById(R.id.mainMenuAfterTheorieSeparator).setVisibility(View.GONE);
		}
		Log.d("FuhrerscheinBA", "onResume done");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("FuhrerscheinBA", "onPause");
		// Pairs with the tracker call in onResume.
		sessionTracker.onPause();
		Log.d("FuhrerscheinBA", "onPause done");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("FuhrerscheinBA", "onDestroy");
		SharedPreferences preferences = getSharedPreferences("userDetails", MODE_PRIVATE);
		// Clears the once-per-instance flag with commit, so the next instance can show the
		// old-test-set dialog again.
		preferences.edit().putBoolean("oldTestSetDialogShown", false).commit();
	}

	/** Method called when user changes orientation, further preserving layout */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Analytics start and stop failures are printed and swallowed so they cannot break the
			// lifecycle callbacks.
			AnalyticsHelper.startTracking(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("FuhrerscheinBA", "onStop");
		try {
			AnalyticsHelper.stopTracking(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openSearch(String searchString) {
		Intent searchIntent = new Intent(this, SearchActivity.class);
		// Passes the query as "searchString"; any exception from startActivity is ignored and the
		// user stays on this screen.
		searchIntent.putExtra("searchString", searchString);

		try {
			this.startActivity(searchIntent);
		} catch (Exception e) {
			;
		}
	}

	protected void showSelectClassesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Not cancelable, with only an OK button, so the user can close it only by going to
		// ClassesActivity.
		builder.setMessage(
				context.getString(R.string.cYOU_MUST_SELECT_CLASSES))
				.setCancelable(false).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(context, ClassesActivity.class);
						startActivity(intent);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showWebsiteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(
				context.getString(R.string.cCONFIRM_GO_TO_WEBSITE))
				.setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					// Yes opens the website with an ACTION_VIEW intent; no dismisses, ignoring an
					// IllegalArgumentException from dismiss.
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example"));
						startActivity(i);
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						if (dialogInterface != null) {
							try {
								dialogInterface.dismiss();
							} catch (IllegalArgumentException e) {
								;
							}
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

    /**
     * Called from onResume and after a test-set change; it re-reads userProgress each time and
     * registers a new test-item listener, replacing the previous one.
     */
    public void refreshMenu() {

			((LinearLayout)findViewById(R.id.top_text_container)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.appTitle)).setText(R.string.cAPP_TITLE_FULL);

		TextView homeTestSetTitle = (TextView) findViewById(R.id.homeTestSetTitle);
		String testSetTitle = userProgress.getTestSetLabel();
		// An empty label hides the test-set title; any other label is shown as is.
		if (testSetTitle.equals("")) {
			homeTestSetTitle.setVisibility(View.GONE);
		} else {
			homeTestSetTitle.setVisibility(View.VISIBLE);
			homeTestSetTitle.setText(testSetTitle);
		}
		testItem = (LinearLayout) findViewById(R.id.mainMenuTestItem);
		testItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

                // Demo with no tests left (0 or fewer) calls onCreated instead of starting a test.
                // Otherwise, with classes selected, demo mode spends one test before TestActivity
                // starts: a count of 3 becomes 2 and the test opens; a count of 0 goes to
                // onCreated.
                if (!userProgress.hasFullVersion() && userProgress.getAvailableTestsCount() <= 0) {
                    userProgress.onCreated(context);
                } else if (userProgress.getSelectedClassNumbers().size() > 0) {
                    if(!userProgress.hasFullVersion()) userProgress.setAvailableTestsCount(userProgress.getAvailableTestsCount() - 1);
                    Intent intent = new Intent(MainActivity.this, TestActivity.class);
                    startActivity(intent);
                } else {
                    showSelectClassesDialog();
                }
            }
        });

		LinearLayout test = (LinearLayout) findViewById(R.id.mainMenuTestItem);

        // Demo with exactly 0 tests shows the lock and hides the counter; demo with more than 0
        // shows the count; full version, or a negative demo count, takes the last branch and shows
        // the arrow.
        if (!userProgress.hasFullVersion() && userProgress.getAvailableTestsCount() == 0) {
            // Reached test limit in test mode.. can not take any more tests
			ImageView indicator = (ImageView) test.findViewById(R.id.mainMenuTestRightIcon);
			indicator.setImageResource(R.drawable.lock);

			TextView testsLeft = (TextView) test.findViewById(R.id.testsLeft);
			testsLeft.setVisibility(View.INVISIBLE);

        } else if (!userProgress.hasFullVersion() && userProgress.getAvailableTestsCount() > 0) {
            // Are in test mode, and have tests left. Thus showing motivational message
			TextView testsLeft = (TextView) test.findViewById(R.id.testsLeft);
			// Plural string unless the count is 1: 2 uses cTESTS_LEFT, 1 uses cTEST_LEFT.
			if(userProgress.getAvailableTestsCount() != 1) {
				testsLeft.setText(getString(R.string.cTESTS_LEFT, userProgress.getAvailableTestsCount()));
			} else {
				testsLeft.setText(getString(R.string.cTEST_LEFT, userProgress.getAvailableTestsCount()));
			}
			testsLeft.setVisibility(View.VISIBLE);

		} else {
			// Not in test mode.. default text
			TextView testsLeft = (TextView) test.findViewById(R.id.testsLeft);
			testsLeft.setVisibility(View.INVISIBLE);

			// Set arrow indicator
			ImageView indicator = (ImageView) test.findViewById(R.id.mainMenuTestRightIcon);
			indicator.setImageResource(R.drawable.rindicator);
		}

        LinearLayout theory = (LinearLayout) findViewById(R.id.mainMenuLearnItem);
        // Same three cases as the test item, driven by the remaining evaluations count instead of
        // the tests count.
        if (!userProgress.hasFullVersion() && userProgress.getAvailableEvaluationsCount() == 0) {
            // Reached question limit in test mode.. can not evaluate any more questions
			ImageView indicator = (ImageView) theory.findViewById(R.id.mainMenuLearnRightIcon);
			indicator.setImageResource(R.drawable.lock);

			TextView evaluationsLeft = (TextView) theory.findViewById(R.id.evaluationsLeft);
			evaluationsLeft.setVisibility(View.INVISIBLE);

        } else if (!userProgress.hasFullVersion() && userProgress.getAvailableEvaluationsCount() > 0) {
            // Are in test mode, and have questions left. Thus showing motivational message
			TextView evaluationsLeft = (TextView) theory.findViewById(R.id.evaluationsLeft);

			// Within this branch the count is above 0, so "> 1" picks the plural exactly as "!= 1"
			// does for tests.
			if (userProgress.getAvailableEvaluationsCount() > 1) {
				evaluationsLeft.setText(getString(R.string.cQUESTIONS_LEFT, userProgress.getAvailableEvaluationsCount()));
			} else {
				evaluationsLeft.setText(getString(R.string.cQUESTION_LEFT, userProgress.getAvailableEvaluationsCount()));
			}

			evaluationsLeft.setVisibility(View.VISIBLE);

		} else {
			ImageView indicator = (ImageView) theory.findViewById(R.id.mainMenuLearnRightIcon);
			indicator.setImageResource(R.drawable.rindicator);

			TextView evaluationsLeft = (TextView) theory.findViewById(R.id.evaluationsLeft);
			evaluationsLeft.setVisibility(View.INVISIBLE);
		}

		if(userProgress.getTestSetNo() >= 12 && !( userProgress.getSelectedClassNumbers().size() == 1 && userProgress.getSelectedClassNumbers().contains(13))) {
			findViewById(R.id.mainMenuTheorieItem).setVisibility(View.VISIBLE);
			findViewById(R.id.mainMenuAfterTheorieSeparator).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.mainMenuTheorieItem).setVisibility(View.GONE);
			findViewById(R.id.mainMenuAfterTheorieSeparator).setVisibility(View.GONE);
		}
		// Update class in upper part
		classText.setText(userProgress.getClassesText());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The download id is put into the bundle before the superclass saves its own state.
		outState.putLong("enqueue", downloadId);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// getLong returns 0 when the key is missing, so a bundle without "enqueue" gives 0 rather
		// than -1.
		downloadId = savedInstanceState.getLong("enqueue");
	}

	/**
	 * Set variables sent to ACRA
	 */
	public void setAcraVariables() {
		// Width and height in dp are pixels divided by density: 1080x1920 px at density 3.0 gives
		// 360x640 dp.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = getResources().getDisplayMetrics().density;
		float dpHeight = outMetrics.heightPixels / density;
		float dpWidth = outMetrics.widthPixels / density;
		int width = outMetrics.widthPixels;
		int height = outMetrics.heightPixels;

		ACRA.getErrorReporter().putCustomData("SCREEN SIZE", width + "x" + height);

		String apps = "";
		// Package names are joined one per line; their count is reported separately below.
		List<ApplicationInfo> installedApps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

		for (ApplicationInfo app : installedApps) {
			apps = apps + app.packageName + "\n";
		}

		String productType = "free";

		if (userProgress.hasFullVersion()) {
			productType = "full";
		}

		ACRA.getErrorReporter().putCustomData("market", BuildInfo.market + "");
		ACRA.getErrorReporter().putCustomData("version", productType);
		ACRA.getErrorReporter().putCustomData("NO OF INSTALLED APPS", installedApps.size() + "");
		ACRA.getErrorReporter().putCustomData("INSTALLED APPS", apps + "");

		// Free and total bytes of the data partition are block counts times block size, formatted
		// for display.
		File memDir = Environment.getDataDirectory();
		StatFs memStats = new StatFs(memDir.getPath());
		long blockSize = memStats.getBlockSize();
		long freeBlocks = memStats.getAvailableBlocks();
		long totalBlocks = memStats.getBlockCount();
		ACRA.getErrorReporter().putCustomData("FREE SPACE INTERNAL MEMORY", Formatter.formatFileSize(this, freeBlocks * blockSize));
		ACRA.getErrorReporter().putCustomData("TOTAL INTERNAL MEMORY", Formatter.formatFileSize(this, totalBlocks * blockSize));

		SharedPreferences dmSettings = getSharedPreferences("userDetails", MODE_PRIVATE);
		SharedPreferences.Editor dmEdit = dmSettings.edit();
		// The larger side is stored as width and the smaller as height, so the values do not
		// depend on orientation: for the example above, widthDp 640, widthPx 1920, heightPx 1080.
		dmEdit.putInt("widthDp", Math.round(Math.max(dpWidth, dpHeight)));
		dmEdit.putInt("widthPx", Math.round(width > height?width:height));
		dmEdit.putInt("heightPx", Math.round(width < height?width:height));

        // Font scale is logged and clamped between 0.85 and 1.0
		try {
			float result = Settings.System.getFloat(getContentResolver(), Settings.System.FONT_SCALE);

			Log.d("FuhrerscheinBA", "font scale got from settings: " + result);

			// E.g. 1.3 becomes 1.0, 0.8 becomes 0.85 and 0.9 stays 0.9. A missing setting leaves
			// fontScale unwritten; any other exception stores 1.0.
			if (result > 1.0) {
				result = 1.0f;
			} else if (result < 0.85) {
				result = 0.85f;
			}

			Log.d("FuhrerscheinBA", "setting font scale after fix: " + result);

			dmEdit.putFloat("fontScale", result);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			dmEdit.putFloat("fontScale", 1.0f);
		}

		// A single apply writes all the metric keys together, asynchronously.
		dmEdit.apply();
	}

	/**
	 * Opens the class selection if no classes are selected, otherwise the
	 * learn or test screen depending on the saved state.
	 */
	private void goToStartScreen() {
		// No selected classes opens class selection; start screen 2 opens learning and 3 opens the
		// test; any other value stays on this menu.
		Log.d("FuhrerscheinBA", "going to start screen");
		if (userProgress.getSelectedClassNumbers().size() <= 0) {
			Intent intent = new Intent(this, ClassesActivity.class);
			startActivity(intent);
		} else if (userProgress.getStartScreen() == 2) {
			Intent intent = new Intent(this, LearnActivity.class);
			startActivity(intent);
		} else if (userProgress.getStartScreen() == 3) {
			Intent intent = new Intent(this, TestActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Get current application version
	 * 
	 * @return - version name of your app
	 */
	private String getAppVersionName() {
		String result = "";
		
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			result = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Show database error dialog
	 * 
	 * @param errorMsg
	 *            - message to show
	 */
	private void showDbErrorDialog(String errorMsg) {
		// Not cancelable; OK dismisses the dialog and finishes this activity, so the user cannot
		// go on without a working database.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(errorMsg).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						MainActivity.this.finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
