/*
 * Shows the user's statistics in one of three modes, picked in onCreate from the Intent's "option"
 * extra. With no extras it shows a menu whose two items start new instances of this same activity
 * with "questions" or "tests". "questions" builds a pie chart with counts from demoLicense.
 * "tests" builds one card per selected class from TestDatabaseHelper results, with a bar graph.
 * The toolbar delete button and the clear-stats menu item both show the same confirmation and
 * clear data according to the mode, and the lifecycle methods pass each event on to the helper
 * objects created in onCreate.
 */
package com.jalreza.de;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalreza.de.full.R;
import com.jalreza.de.units.LicenceChecker;
import com.jalreza.de.units.PieChartView;
import com.jalreza.de.units.AnswerResult;
import com.jalreza.de.units.DemoLicense;
import com.jalreza.de.units.AnalyticsHelper;
import com.jalreza.de.units.BannerAdHelper;
import com.jalreza.de.units.BarGraphView;
import com.jalreza.de.units.TestDatabaseHelper;
import com.jalreza.de.units.FacebookAppActivator;
import com.jalreza.de.units.NoOpChecker;
import com.jalreza.de.units.CheckerWithCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * This activity shows user's statistics
 */
public class StatsActivity extends Activity {

	/**
	 * Same object as the activity, kept so anonymous listeners can pass a Context, since inside
	 * them "this" is the listener.
	 */
	private Context context = this;
	/**
	 * Read in onCreate, where null selects the menu mode; the delete handlers read it again to
	 * decide which statistics to clear.
	 */
	private Bundle extras;
	private Button deleteButton;
	private Button backButton;
	private TextView titleView;
	private DemoLicense demoLicense;
	private BarGraphView testResultChart;
	private PieChartView pieChart;
	private LinearLayout menuQuestionsItem;
	private LinearLayout menuTestsItem;
	/**
	 * These three helpers are created once in onCreate and then called from onResume, onPause,
	 * onStop and onDestroy in every mode.
	 */
	private CheckerWithCallback sessionTimer;
	private LicenceChecker sessionTracker;
	private NoOpChecker adGate;
	/**
	 * True only while the menu layout is shown; back then goes through adGate.runChecked instead
	 * of finishing directly.
	 */
	private boolean inStatsMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built before any layout is chosen, because the lifecycle methods below call into these
		// objects whatever the mode.
		sessionTracker = new LicenceChecker(this);
        // The returned SharedPreferences object is not stored.
        getSharedPreferences("userDetails", MODE_PRIVATE);
        // Must exist before showQuestionsStats or showTestsStats run, since both read from it, and
        // sessionTimer is given it.
        demoLicense = new DemoLicense(this);
        sessionTimer = new CheckerWithCallback(this,demoLicense);
        adGate = new NoOpChecker(this);
        adGate.start();
        inStatsMenu = false;

		// get data via the key
		extras = getIntent().getExtras();
		// No extras means the menu was requested; its items restart this activity with an "option"
		// extra.
		if (extras == null) {
			this.setContentView(R.layout.stats_menu);
            inStatsMenu = true;
			titleView = (TextView) findViewById(R.id.toolbarTitle);
			titleView.setText(getResources().getString(R.string.cMY_STATISTICS));
			setupMenuListeners();
		}
		else {
			// A non-null bundle is expected to carry an "option" string; without it getString
			// returns null and the equals call throws NullPointerException.
			if (extras.getString("option").equals("questions")) {
				showQuestionsStats();
			}
			else if (extras.getString("option").equals("tests")){
				showTestsStats();
			}
			else {
				// Any other option value starts a menu instance on top; no layout is set on this
				// instance first.
				Intent statsMenuIntent = new Intent(this, StatsActivity.class);
				startActivity(statsMenuIntent);
			}
		}

		// Runs after the mode's layout is set, so adContainer is looked up in whichever layout is
		// showing.
		if (BannerAdHelper.shouldShowBanner(context)) {
            BannerAdHelper.showBanner(this, (LinearLayout)findViewById(R.id.adContainer));
		}

		// Looked up after setContentView because the show methods swap in their own layout; both
		// buttons must exist in stats_menu and stats_questions.
		backButton = (Button) findViewById(R.id.toolbarBackButton);
		deleteButton = (Button) findViewById(R.id.toolbarDeleteButton);


		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // In menu mode finish is handed to adGate.runChecked as a callback; in detail
                // modes it runs directly and the menu instance below comes back.
                if (inStatsMenu) {
                    adGate.runChecked(new Runnable() {
                        @Override
                        public void run() {
                            StatsActivity.this.finish();
                        }
                    });
                }
                else {
                    StatsActivity.this.finish();
                }
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Reset alert confirmation

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// Only the positive button changes data; the dialog can be cancelled by back or
				// tapping outside.
				builder.setMessage(context.getString(R.string.cCONFIRM_RESULTS_CLEAR))
						.setCancelable(true)
						.setPositiveButton(getResources().getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

										// "questions" clears question stats, any other option
										// clears test stats, and menu mode clears both. Detail
										// modes then restart the same Intent and finish, so the
										// screen is rebuilt from the emptied tables; the menu
										// shows no figures and is left as is.
										TestDatabaseHelper databaseHelper = TestDatabaseHelper.getInstance(context);
										if (extras != null) {
											if (extras.getString("option").equals("questions")) {
												databaseHelper.clearStats();
												startActivity(getIntent());
												finish();
											}
											else {
												databaseHelper.clearTestStats();
												startActivity(getIntent());
												finish();
											}
										} else {
											databaseHelper.clearStats();
											databaseHelper.clearTestStats();
										}
									}
								})
						.setNegativeButton(getResources().getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Dismisses without deleting anything.
										dialog.dismiss();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();

			}
		});

	}

    @Override
    public void onBackPressed() {
        // Same routing as the toolbar back button, so hardware back and toolbar back behave alike
        // in each mode.
        if (inStatsMenu) {
            adGate.runChecked(new Runnable() {
                @Override
                public void run() {
                    StatsActivity.this.finish();
                }
            });
        }
        else {
            super.onBackPressed();
        }
    }

    public void onStart()
    {

        super.onStart();
        // Any exception from analytics is swallowed so tracking cannot stop the activity from
        // starting.
        try {
            AnalyticsHelper.startTracking(this);
        }
        catch (Exception exc) {

        }
    }

    public void onResume()
    {
        super.onResume();
        // Runs on every resume, not only at creation, so the check repeats when the user comes
        // back from another screen.
        sessionTracker.checkFirstRunExpiry();
        sessionTimer.onResume();
        // Logs 'app activate' App Event.
        FacebookAppActivator.activateApp(this);
        // adGate is started in onCreate and stopped here on each resume.
        adGate.stop();
    }

    public void onPause()
    {
        super.onPause();
        // Paired with sessionTimer.onResume above.
        sessionTimer.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sessionTracker.destroyLicenceChecker();
    }

    public void onStop()
    {
        super.onStop();
        // Exceptions are swallowed here too; sessionTracker.onFailure still runs afterwards.
        try {
            AnalyticsHelper.stopTracking(this);
        }
        catch (Exception exc) {

        }
        sessionTracker.onFailure();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.stats, menu);
        return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean b = true;
        // Settings and search open their activities, and icClearStats uses the same clearing rules
        // as the toolbar delete button; b stays true for these three items.
        switch (item.getItemId()) {
            case R.id.icSettings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;

            case R.id.icSearch:
                Intent searchIntent = new Intent(this, SearchActivity.class);
                startActivity(searchIntent);
                break;

            case R.id.icClearStats:

                // Reset alert confirmation

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.cCONFIRM_RESULTS_CLEAR))
                        .setCancelable(true)
                        .setPositiveButton(getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        TestDatabaseHelper databaseHelper = TestDatabaseHelper.getInstance(context);
                                        if (extras != null) {
                                            if (extras.getString("option").equals("questions")) {
                                                databaseHelper.clearStats();
                                                startActivity(getIntent());
                                                finish();
                                            }
                                            else {
                                                databaseHelper.clearTestStats();
                                                startActivity(getIntent());
                                                finish();
                                            }
                                        } else {
                                            databaseHelper.clearStats();
                                            databaseHelper.clearTestStats();
                                        }
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
                break;

            default:
                // Any other item sends the whole task to the background and returns the superclass
                // result.
                moveTaskToBack(true);
                b = super.onOptionsItemSelected(item);
        }

        return b;
    }
	
	/**
	 * Inflates a fresh stats_questions layout and adds one card per class number from demoLicense,
	 * in list order. Classes with results get a text summary and a bar graph; the rest get a
	 * no-results card. The layout becomes the content view only after every card is added, so an
	 * empty class list gives an empty container.
	 */
	private void showTestsStats() {
		Log.d("StatsActivity", "showTestsStats");
		
		ArrayList<Integer> classes = demoLicense.getSelectedClassNumbers();
		TestDatabaseHelper databaseHelper = TestDatabaseHelper.getInstance(context);
		Map<Integer, String> classNames = databaseHelper.getClassNames();
		LayoutInflater inflater = getLayoutInflater();
		View statsLayout = inflater.inflate(R.layout.stats_questions, null);
		
		for (int i=0; i<classes.size(); i++) {
			
			// Counters start at zero for each class.
			Integer all = 0;
			Integer success = 0;
			
			// Load the test statistics
			ArrayList<AnswerResult> testStats = databaseHelper.getTestResults(classes.get(i));
			
			// The same container is used on every pass, so cards accumulate in class order.
			LinearLayout questionsList = (LinearLayout) statsLayout.findViewById(R.id.statsQuestionContainer);
			Log.d("StatsActivity", "testStats size = " + testStats.size());
			
			// If there are results
			if (testStats.size() > 0) {
			
				// all counts every returned result; success counts only those whose getPassed() is
				// exactly 1.
				all = testStats.size();
				for (int j=0; j<testStats.size(); j++) {
					if (testStats.get(j).getPassed() == 1) {
						success++;
					}
				}
				
				View question = inflater.inflate(R.layout.stats_test_item, null);
				// Card height is the screen height minus 3/13 of it in integer math: for 1300 px,
				// 1300*3/13 = 300, giving a 1000 px card.
				RelativeLayout.LayoutParams paramsItem = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, BannerAdHelper.getScreenHeight(context) - BannerAdHelper.getScreenHeight(context)*3/13);
				question.setLayoutParams(paramsItem);
				
				TextView title = (TextView) question.findViewById(R.id.statsQuestionTitle);
				title.setText(getResources().getString(R.string.cSIMULATIONS_FOR_CLASSES, classNames.get(classes.get(i))));

				((TextView) question.findViewById(R.id.statsTestWrongPointsText)).setText(getResources().getString(R.string.cFAILED_POINTS));
				((TextView) question.findViewById(R.id.statsTestBasicText)).setText(getResources().getString(R.string.cBASIC));
				((TextView) question.findViewById(R.id.statsTestAdditionalText)).setText(getResources().getString(R.string.cEXTENDED));

				// sf and d are used only for the log line below.
				SimpleDateFormat sf = new SimpleDateFormat("ddMMyyyyhhmmss");
				Date d = new Date();
				Log.d("StatsActivity", "DATE SIMPLE " + sf.format(d));
				// The first result's timestamp is cut by position: characters 0-1 day, 2-3 month,
				// 4-7 year; a string shorter than eight characters makes substring throw
				// StringIndexOutOfBoundsException.
				String ts = testStats.get(0).getTimestamp();
				Log.d("StatsActivity", "DATE ts : " + ts);
				String day = ts.substring(0,2);
				Log.d("StatsActivity", "DATE day : " + day);
				String month = ts.substring(2,4);
				Log.d("StatsActivity", "DATE month : " + month);
				String year = ts.substring(4,8);
				Log.d("StatsActivity", "DATE year : " + year);

				String mth = "";
				// The two-digit month is parsed to a Date and formatted again: "MM" keeps the
				// digits on API 24 and up, while the long pattern gives the full month name in the
				// default locale. If parsing fails, mth stays empty.
				SimpleDateFormat inFormat = new SimpleDateFormat("MM");
				SimpleDateFormat outFormat;
				if (Build.VERSION.SDK_INT >= 24) {
					outFormat = new SimpleDateFormat("MM");
				}
				else {
					outFormat = new SimpleDateFormat("MMMMMMMM");
				}
				try {
					Date m = inFormat.parse(month);
					mth = outFormat.format(m);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Only the wording changes above 15 results; all and success still count every
				// returned result.
				String s = "Alle ";
				if (testStats.size() > 15) {
					s = "Letzte 15 ";
				}

				// Drops one leading zero: "07" becomes "7", "10" is unchanged.
				if (day.substring(0, 1).equals("0")) {
					day = day.substring(1, 2);
				}

				String desc = s + getResources().getString(R.string.cTEST_SIMULATION_RESULTS);
                // The API split matches mth above, giving a numeric "day.mth.year" or a "day. name
                // year" form.
                if (Build.VERSION.SDK_INT >= 24) {
                    desc += " seit dem " + day + "." + mth + "." + year;
                }
                else {
                    desc += " seit dem " + day + ". " + mth + " " + year;
                }
				// desc goes through Html.fromHtml, so this tag becomes a line break.
				desc += "<br />";
				// Integer division runs before Math.round, so the value truncates: 2 passes of 3
				// gives 200/3 = 66. all is above zero here because this branch needs a non-empty
				// list.
				desc += all + "-mal gemacht und " + success + "-mal bestanden (" + Math.round(success * 100 / all) + "% bestanden)";
				((TextView) question.findViewById(R.id.desc)).setText(Html.fromHtml(desc));
				
				LinearLayout testChart = (LinearLayout) question.findViewById(R.id.statsTestChart);
				
				// The field is replaced for each card, so it ends up holding only the last class's
				// graph.
				testResultChart = new BarGraphView(this);
				testResultChart.setData(testStats);
				testChart.addView(testResultChart);
				
				questionsList.addView(question);
				// A spacer view follows each card so cards do not touch.
				questionsList.addView(inflater.inflate(R.layout.space, null));
			}
			else {
				Log.d("StatsActivity", "No rresults");
				View question = inflater.inflate(R.layout.stats_test_no_results_item, null);
			
				TextView title = (TextView) question.findViewById(R.id.statsQuestionTitle);
				title.setText(getResources().getString(R.string.cSIMULATIONS_FOR_CLASSES, classNames.get(classes.get(i))));
				String desc = getResources().getString(R.string.cNO_TEST_RESULTS);
				((TextView) question.findViewById(R.id.desc)).setText(Html.fromHtml(desc));
				
				
				questionsList.addView(question);
				questionsList.addView(inflater.inflate(R.layout.space, null));
			}
		
		}
	
		// The new layout has its own toolbar, so titleView is looked up again before the title is
		// cleared.
		setContentView(statsLayout);
		titleView = (TextView) findViewById(R.id.toolbarTitle);
		titleView.setText("");
	}
	
	/**
	 * Builds a single card for the current licence and classes: a pie chart of the first three
	 * values from demoLicense.getStatistics, their counts, and a progress bar for the fourth
	 * value.
	 */
	private void showQuestionsStats() {
		
		LayoutInflater inflater = getLayoutInflater();
		ArrayList<Integer> colors;
		ArrayList<Integer> values;
		View statsLayout = inflater.inflate(R.layout.stats_questions, null);
		View question = inflater.inflate(R.layout.stats_question_item, null);
		
        LinearLayout questionsList = (LinearLayout) statsLayout.findViewById(R.id.statsQuestionContainer);
        String collection = demoLicense.getLicenceLabel() + " " + demoLicense.getClassesText();
        ((TextView) question.findViewById(R.id.statsQuestionTitle)).setText(collection);
        
        pieChart = new PieChartView(this);
		colors = new ArrayList<Integer>();
		values = new ArrayList<Integer>(); 
		
		// At least four values are expected; get(3) throws IndexOutOfBoundsException otherwise.
		// Index 0 is green, 1 red and 2 blue, in the same order as the right, wrong and not-done
		// counts below.
		ArrayList<Integer> questionsStats = demoLicense.getStatistics();
		colors.add(Color.GREEN);
		colors.add(Color.RED);
		colors.add(this.context.getResources().getColor(R.color.pieChartBlue));
		values.add(questionsStats.get(0));
		values.add(questionsStats.get(1));
		values.add(questionsStats.get(2));
		pieChart.setColors(colors);
		pieChart.setValues(values);
		pieChart.setStartX(30);
		pieChart.setStartY(30);
		
		LinearLayout chart = (LinearLayout) question.findViewById(R.id.chart);
        int width = BannerAdHelper.getScreenWidth(this);
        int height = BannerAdHelper.getScreenHeight(this);

        // Radius scales with width: 0.32 when both sides are at most 1000 px, else 0.29. For
        // example, a 720 px width gives round(230.4) = 230, and a 1080 px width gives round(313.2)
        // = 313.
        if (width <= 1000 && height <= 1000) {
            pieChart.setRadius(Math.round(0.32 * width));
            Log.d("StatsActivity", "DENSITY MEDIUM OR LOW");
        }
        else {
            Log.d("StatsActivity", "DENSITY HIGH");
            pieChart.setRadius(Math.round(0.29 * width));
        }
		chart.addView(pieChart);

		TextView right = (TextView) question.findViewById(R.id.statsQuestionsRightCount);
	    TextView wrong = (TextView) question.findViewById(R.id.statsQuestionsWrongCount);
	    TextView hard = (TextView) question.findViewById(R.id.statsQuestionsHardCount);
	    TextView notDone = (TextView) question.findViewById(R.id.statsQuestionsNotDoneCount);
	    TextView all = (TextView) question.findViewById(R.id.statsQuestionAllCount);
	    ProgressBar progressBar = (ProgressBar) question.findViewById(R.id.progressBar1);
		
		Log.d("StatsActivity", "stats = [" + questionsStats.get(0) + ", " + questionsStats.get(1)  + ", " + questionsStats.get(2) + ", " + questionsStats.get(3) + "]");
				
		right.setText(questionsStats.get(0) + "");
		wrong.setText(questionsStats.get(1) + "");
		notDone.setText(questionsStats.get(2) + "");
		hard.setText(questionsStats.get(3) + "");
		// The total sums indices 0 to 2 only; the hard count at index 3 is not part of it.
		all.setText((questionsStats.get(0) + questionsStats.get(1) + questionsStats.get(2)) + "");
		
		// Index 3 is shown as a percentage of the total, with integer division: 5 of 40 gives
		// 500/40 = 12. A zero total sets 0 and avoids division by zero.
		if (questionsStats.get(0) + questionsStats.get(1) + questionsStats.get(2) != 0) {
			progressBar.setProgress(Math.round(100*questionsStats.get(3) / (questionsStats.get(0) + questionsStats.get(1) + questionsStats.get(2))));
		}
		else {
			progressBar.setProgress(0);
		}

		questionsList.addView(question);
		
		setContentView(statsLayout);
		titleView = (TextView) findViewById(R.id.toolbarTitle);
		titleView.setText("");
		
	}
	
	/**
	 * Each item starts a new instance of this activity with an "option" extra and leaves the menu
	 * underneath, so finishing a detail screen returns here.
	 */
	private void setupMenuListeners() {
		menuQuestionsItem = (LinearLayout) findViewById(R.id.statsMenuQuestionsItem);
		menuQuestionsItem.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				Intent statsIntent = new Intent(StatsActivity.this, StatsActivity.class);
	            try {
	            	statsIntent.putExtra("option", "questions");
	            	Log.i("StatsActivity", "INFO: added extras");
	                StatsActivity.this.startActivity(statsIntent);
	
	            } catch (Exception e) {
	            	// A failure to start the activity is logged, not thrown, and the menu stays
	            	// open.
	            	Log.e("StatsActivity", "ERROR: " + e.getMessage());
	            }
			}
		});
		
		menuTestsItem = (LinearLayout) findViewById(R.id.statsMenuTestsItem);
		menuTestsItem.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				Intent statsIntent = new Intent(StatsActivity.this, StatsActivity.class);
	            try {
	            	statsIntent.putExtra("option", "tests");
	            	Log.i("StatsActivity", "INFO: added extras");
	                StatsActivity.this.startActivity(statsIntent);
	
	            } catch (Exception e) {
	            	Log.e("StatsActivity", "ERROR: " + e.getMessage());
	            }
			}
		});
	}
	
}
