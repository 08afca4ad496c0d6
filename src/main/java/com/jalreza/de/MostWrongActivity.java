/*
 * Shows questions grouped by how often they were answered wrongly. Without extras it shows a menu
 * of five groups with counts from TestDatabaseHelper.countMostWrong. Tapping a non-empty group
 * restarts this same activity with a mode extra, and an empty group shows an error dialog. With a
 * mode it loads that group's questions into a ListView through an AsyncTask and opens
 * QuestionActivity for a tapped row. Licence checking, the stats helper and analytics tracking are
 * tied to the lifecycle callbacks.
 */
package com.jalreza.de;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreza.de.full.R;
import com.jalreza.de.units.CheckerWithCallback;
import com.jalreza.de.units.DemoLicense;
import com.jalreza.de.units.AnalyticsHelper;
import com.jalreza.de.units.TestDatabaseHelper;
import com.jalreza.de.units.FacebookAppActivator;
import com.jalreza.de.units.LicenceChecker;
import com.jalreza.de.units.MostWrongAdapter;
import com.jalreza.de.units.MostWrongItem;

import java.util.ArrayList;

public class MostWrongActivity extends Activity {
	
	/**
	 * Captured in onCreate. Null means the group menu is shown, and non-null means the list for
	 * the mode it carries.
	 */
	private Bundle extras;
	private LayoutInflater inflater;
	private ListView listView;

	private TestDatabaseHelper questionDb;
	private CheckerWithCallback statsHelper;
	/**
	 * Replaced in loadQuestionList's onPreExecute and then passed to the adapter.
	 */
	private ArrayList<MostWrongItem> wrongQuestions = new ArrayList<MostWrongItem>();
	/**
	 * Stays -1 until onResume reads the mode extra in list view.
	 */
	private Integer mode = -1;

	// modes
	public static final Integer MODE_WRONG_100 = 1;
	/**
	 * These values travel as the mode extra and are passed to the database queries and the
	 * adapter.
	 */
	public static final Integer MODE_WRONG_50_100 = 2;
	public static final Integer MODE_WRONG_25_50 = 3;
	public static final Integer MODE_WRONG_25 = 4;
	public static final Integer MODE_RIGHT = 5;
	
	private Context context;
	private LicenceChecker lifecycle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		
		questionDb = TestDatabaseHelper.getInstance(this);

		DemoLicense demoL = new DemoLicense(context);
		// Stats helper built on a DemoLicense. Its onResume and onPause calls follow this
		// activity's own.
		statsHelper = new CheckerWithCallback(this, demoL);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		extras = getIntent().getExtras();
		
		lifecycle = new LicenceChecker(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1234 is the request code used when opening QuestionActivity. A result code of 1234 from
		// it closes this list as well.
		if (requestCode == 1234 && resultCode == 1234) {
			finish();
		}
	}

	
	/**
	 * The layout is rebuilt on every resume, so counters and lists reflect answers given in
	 * screens opened from here.
	 */
	public void onResume() {
		lifecycle.checkFirstRunExpiry();
		statsHelper.onResume();
		if (extras == null) {
			// Menu view: each group row shows its count in brackets and opens the list for that
			// group.
			LinearLayout mostWrongLayout = (LinearLayout) inflater.inflate(R.layout.most_wrong_menu, null);

			TextView count100 = (TextView) mostWrongLayout.findViewById(R.id.mostWrong100Counter);
			TextView count50_100 = (TextView) mostWrongLayout.findViewById(R.id.mostWrong50100Counter);
			TextView count25_50 = (TextView) mostWrongLayout.findViewById(R.id.mostWrong2550Counter);
			TextView count25 = (TextView) mostWrongLayout.findViewById(R.id.mostWrong25Counter);
			TextView countRight = (TextView) mostWrongLayout.findViewById(R.id.mostRightCounter);

			// set the counter for each section
			count100.setText("[" + questionDb.countMostWrong(MODE_WRONG_100) + "]");
			count50_100.setText("[" + questionDb.countMostWrong(MODE_WRONG_50_100) + "]");
			count25_50.setText("[" + questionDb.countMostWrong(MODE_WRONG_25_50) + "]");
			count25.setText("[" + questionDb.countMostWrong(MODE_WRONG_25) + "]");
			countRight.setText("[" + questionDb.countMostWrong(MODE_RIGHT) + "]");

			LinearLayout mostWrong100 = (LinearLayout) mostWrongLayout.findViewById(R.id.mostWrong100);
			mostWrong100.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The count is queried again on tap rather than reusing the displayed number.
					// An empty group therefore gets the error dialog, not an empty list.
					if (questionDb.countMostWrong(MODE_WRONG_100) > 0) {
						Intent jump = new Intent(MostWrongActivity.this, MostWrongActivity.class);
						jump.putExtra("mode", MODE_WRONG_100);
						startActivity(jump);
					} else {
						showErrorDialog(getResources().getString(R.string.cNO_Q_MOSTWRONG100));
					}
				}

			});

			LinearLayout mostWrong50_100 = (LinearLayout) mostWrongLayout.findViewById(R.id.mostWrong50100);
			mostWrong50_100.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (questionDb.countMostWrong(MODE_WRONG_50_100) > 0) {
						Intent jump = new Intent(MostWrongActivity.this, MostWrongActivity.class);
						jump.putExtra("mode", MODE_WRONG_50_100);
						startActivity(jump);
					} else {
						showErrorDialog(getResources().getString(R.string.cNO_Q_MOSTWRONG50100));
					}
				}

			});

			LinearLayout mostWrong25_50 = (LinearLayout) mostWrongLayout.findViewById(R.id.mostWrong2550);
			mostWrong25_50.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (questionDb.countMostWrong(MODE_WRONG_25_50) > 0) {
						Intent jump = new Intent(MostWrongActivity.this, MostWrongActivity.class);
						jump.putExtra("mode", MODE_WRONG_25_50);
						startActivity(jump);
					} else {
						showErrorDialog(getResources().getString(R.string.cNO_Q_MOSTWRONG2550));
					}
				}

			});

			LinearLayout mostWrong25 = (LinearLayout) mostWrongLayout.findViewById(R.id.mostWrong25);
			mostWrong25.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (questionDb.countMostWrong(MODE_WRONG_25) > 0) {
						Intent jump = new Intent(MostWrongActivity.this, MostWrongActivity.class);
						jump.putExtra("mode", MODE_WRONG_25);
						startActivity(jump);
					} else {
						showErrorDialog(getResources().getString(R.string.cNO_Q_MOSTWRONG25));
					}
				}

			});

			LinearLayout mostRight = (LinearLayout) mostWrongLayout.findViewById(R.id.mostRight);
			mostRight.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (questionDb.countMostWrong(MODE_RIGHT) > 0) {
						Intent jump = new Intent(MostWrongActivity.this, MostWrongActivity.class);
						jump.putExtra("mode", MODE_RIGHT);
						startActivity(jump);
					} else {
						showErrorDialog(getResources().getString(R.string.cNO_Q_MOSTRIGHT));
					}
				}

			});
			
			String titleText = getResources().getString(R.string.cMOST_WRONG);
			Button backButton = (Button) mostWrongLayout.findViewById(R.id.toolbarBackButton);
			ImageButton searchButton = (ImageButton) mostWrongLayout.findViewById(R.id.toolbarSearchButton);

			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					 finish();
				}
			});

			searchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent jump = new Intent(context, SearchActivity.class);
					startActivity(jump);
				}
			});

			TextView title = (TextView) mostWrongLayout.findViewById(R.id.toolbarTitle);
			title.setText(titleText);
		
			setContentView(mostWrongLayout);
		} else {
			// getInt returns 0 when the key is missing, and 0 matches none of the four wrong
			// groups.
			mode = extras.getInt("mode");
			LinearLayout mainMostWrongLayout = (LinearLayout) inflater.inflate(R.layout.most_wrong_new, null);
			listView = (ListView) mainMostWrongLayout.findViewById(R.id.listView);
			
			setContentView(mainMostWrongLayout);
			
			Button backButton = (Button) mainMostWrongLayout.findViewById(R.id.toolbarBackButton);
			ImageButton searchButton = (ImageButton) mainMostWrongLayout.findViewById(R.id.toolbarSearchButton);
			
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					 finish();
				}
			});
			searchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent jump = new Intent(context, SearchActivity.class);
					startActivity(jump);
				}
			});
			
			String title;
			
			// Any mode that is none of the four wrong groups, including MODE_RIGHT, gets the
			// mostly-right title from the final else.
			if(mode == MODE_WRONG_100)
				title = getResources().getString(R.string.cMOSTWRONG100);
			else if(mode == MODE_WRONG_50_100)
				title = getResources().getString(R.string.cMOSTWRONG50100);
			else if(mode == MODE_WRONG_25_50)
				title = getResources().getString(R.string.cMOSTWRONG2550);
			else if(mode == MODE_WRONG_25)
				title = getResources().getString(R.string.cMOSTWRONG25);
			else
				title = getResources().getString(R.string.cMOSTRIGHT);
			TextView titleView = (TextView) mainMostWrongLayout.findViewById(R.id.toolbarTitle);
			titleView.setText(title);
		
			// Runs after setContentView and the listView lookup, because onPostExecute attaches
			// the adapter to listView.
			loadQuestionList();
		}
		super.onResume();
		FacebookAppActivator.activateApp(this);
	}
	
	public void onPause() {
		super.onPause();
		statsHelper.onPause();
		
	}
	

	public void onStart() {
		super.onStart();
		// Analytics exceptions are swallowed so that they cannot interrupt the lifecycle
		// callbacks.
		try {
			AnalyticsHelper.startTracking(this);
		} catch (Exception e) {}
	}

	public void onStop() {
		super.onStop();
		
		try {
			AnalyticsHelper.stopTracking(this);
		} catch (Exception e) {}
		
		// Pairs with checkFirstRunExpiry, which runs at the start of every onResume.
		lifecycle.onFailure();
	}
	
	public void onDestroy() {
		super.onDestroy();
		
		try {
			// stopTracking is called both here and in onStop, so it runs twice when the activity
			// stops and is then destroyed.
			AnalyticsHelper.stopTracking(this);
		} catch (Exception e) {}
		
		// Releases the licence checker created in onCreate.
		lifecycle.destroyLicenceChecker();
	}

	
	public void showErrorDialog(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                // An IllegalArgumentException while dismissing is ignored, so the button
		                // never crashes the screen.
		                if (dialog != null) {
		                    try {
		                        dialog.dismiss();
		                    } catch (IllegalArgumentException e) {
		                    }
		                }
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();

	}
	
	public void loadQuestionList() {

		// The database query runs in onPreExecute on the UI thread while the progress dialog
		// shows. Only the adapter is built in doInBackground, and it is attached on the UI thread
		// in onPostExecute.
		class LoadQuestionsTask extends AsyncTask<String, Void, MostWrongAdapter> {
			ProgressDialog progressDialog;

			// can use UI thread here
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("Laden");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();

				long timer = System.currentTimeMillis();
				// AsyncTask runs onPreExecute before doInBackground, so the adapter always
				// receives this freshly loaded list.
				wrongQuestions = questionDb.getMostWrongQuestions(mode);
				Log.d("TIMER", "query execution time: "
						+ (System.currentTimeMillis() - timer));
			}

			// automatically done on worker thread (separate from UI thread)
			protected MostWrongAdapter doInBackground(String... strings) {
				long timer = System.currentTimeMillis();
				MostWrongAdapter theAdapter = new MostWrongAdapter(context, R.layout.most_wrong_item_new, wrongQuestions, mode);
				Log.d("TIMER", "adapter construction time: " + (System.currentTimeMillis() - timer));
				return theAdapter;
			}

			// can use UI thread here
			protected void onPostExecute(final MostWrongAdapter theAdapter) {
				long timer = System.currentTimeMillis();
				listView.setAdapter(theAdapter);
				Log.d("TIMER",
						"adapter adding time: " + (System.currentTimeMillis() - timer));

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						Intent intent = new Intent(MostWrongActivity.this,
								QuestionActivity.class);
						
						// QuestionActivity receives mode 1, the group in mostWrongMode, and the
						// tapped row position as qIndex.
						intent.putExtra("mode", 1);
						intent.putExtra("mostWrongMode", mode);
						
						// send the question index to the question activity
						intent.putExtra("qIndex", pos);
						// Started for result with 1234 so that onActivityResult can close this
						// list afterwards.
						startActivityForResult(intent, 1234);
					}
				});

				try {
					// Dismissal is skipped when the activity is already finishing, and an
					// IllegalArgumentException from dismiss is ignored.
					if (progressDialog != null && !isFinishing()) {
						progressDialog.dismiss();
					}
				} catch (IllegalArgumentException e) {

				}

			}

		}
		// The string argument is never read by doInBackground.
		new LoadQuestionsTask().execute(" ");

	}
}
