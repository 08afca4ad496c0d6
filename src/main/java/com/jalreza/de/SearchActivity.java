/*
 * Shows a search screen whose query comes from the launching intent or the text field, runs that
 * query against the question database in a background task, and lists the hits. runSearch reads
 * the shared query field and fills results and resultIds off the main thread. It then installs the
 * adapter and a row click listener on the main thread. Tapping a row opens QuestionActivity with
 * the query, every result id and the tapped position. The results and query are kept across
 * recreation through the saved-state methods, and leaving the screen runs through interstitialAd
 * when it was opened from the main menu.
 */
package com.jalreza.de;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreza.de.full.R;
import com.jalreza.de.units.AnalyticsHelper;
import com.jalreza.de.units.BannerAdHelper;
import com.jalreza.de.units.CheckerWithCallback;
import com.jalreza.de.units.DemoLicense;
import com.jalreza.de.units.FacebookAppActivator;
import com.jalreza.de.units.LicenceChecker;
import com.jalreza.de.units.NoOpChecker;
import com.jalreza.de.units.SearchResultAdapter;
import com.jalreza.de.units.SingleSearchResult;
import com.jalreza.de.units.TestDatabaseHelper;

import java.util.ArrayList;

public class SearchActivity extends Activity {
	private LicenceChecker tracker;
	/**
	 * Current search text, set from the intent extra, the search button or the keyboard action,
	 * and written back into the field on every onResume.
	 */
	String query = "";
	private CheckerWithCallback resumeHandler;
	private TestDatabaseHelper searchEngine;
	private EditText searchInput;
	private DemoLicense userStore;
	private ListView resultsList;
	private Context context = this;
	/**
	 * results and resultIds are replaced or cleared by the background search and read by the row
	 * click listener; resultIds keeps the same order as results, so one list position indexes
	 * both.
	 */
	ArrayList<SingleSearchResult> results = new ArrayList<>();
	ArrayList<Integer> resultIds = new ArrayList<>();

	private NoOpChecker interstitialAd;
	/**
	 * True only when the launching intent sets is_from_main_menu; it decides whether leaving goes
	 * through interstitialAd.runChecked before finish.
	 */
	private boolean fromMainMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tracker = new LicenceChecker(this);

		this.setContentView(R.layout.search_results);

		if (BannerAdHelper.shouldShowBanner(context)) {
			BannerAdHelper.showBanner(this,
					(LinearLayout) findViewById(R.id.adContainer));
		}

		// obtain appData from database
		searchEngine = TestDatabaseHelper.getInstance(this);

		userStore = new DemoLicense(context);
		resumeHandler = new CheckerWithCallback(this, userStore);

		Bundle extras = getIntent().getExtras();

		interstitialAd = new NoOpChecker(this);
		interstitialAd.start();

		fromMainMenu = false;

		// Without extras, query stays the empty string and fromMainMenu stays false.
		if (null != extras) {
			query = extras.getString("searchString");
			fromMainMenu = extras.getBoolean(
					"is_from_main_menu", false);
		}

		TextView textView = (TextView) findViewById(R.id.toolbarTitle);

		textView.setText(R.string.searchLabel);

		(findViewById(R.id.toolbarSearchButton)).setVisibility(View.INVISIBLE);

		((Button) findViewById(R.id.toolbarBackButton))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (fromMainMenu) {
							interstitialAd.runChecked(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							});
						} else {
							finish();
						}
					}

				});

		this.resultsList = (ListView) findViewById(R.id.listView);
		this.resultsList.setEmptyView(findViewById(R.id.noResults));

		// handle searchButton
		this.searchInput = (EditText) findViewById(R.id.editSearch);

		((Button) findViewById(R.id.searchButton))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						query = searchInput.getText().toString();

						runSearch();
					}

				});

		// handle done-button on the on-screen keyboard
		searchInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v,
							int actionId, KeyEvent event) {
						boolean handled = false;
						// Only the Done action starts a search; for any other action false is
						// returned, so the system handles it as usual.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							// hide on-screen keyboard before the search
							// started as it takes some seconds
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									v.getWindowToken(), 0);

							query = searchInput.getText().toString();
							runSearch();
							handled = true;
						}
						return handled;
					}
				});
	}

	/**
	 * listens to backPressed-events
	 */
	@Override
	public void onBackPressed() {
		if (fromMainMenu) {
			interstitialAd.runChecked(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		} else {
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			AnalyticsHelper.startTracking(this);
		} catch (Exception e) {
			// tracking errors are ignored
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		tracker.onFailure();
		try {
			AnalyticsHelper.stopTracking(this);
		} catch (Exception e) {
			// tracking errors are ignored
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		tracker.checkFirstRunExpiry();
		resumeHandler.onResume();
		// onRestoreInstanceState runs before onResume, so a restored query also shows up in the
		// field here.
		searchInput.setText(this.query);

		FacebookAppActivator.activateApp(this);

		interstitialAd.stop();
	}

	@Override
	public void onPause() {
		super.onPause();
		resumeHandler.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tracker.destroyLicenceChecker();
	}

	/**
	 * Each call starts a new task; the string passed to execute is never read, because search uses
	 * the query field.
	 */
	public void runSearch() {
		class SearchTask extends AsyncTask<String, Void, SearchResultAdapter> {
			ProgressDialog progressDialog;

			@Override
			protected SearchResultAdapter doInBackground(String... params) {
				return search(params);
			}

			@Override
			protected void onPostExecute(SearchResultAdapter result) {
				showResults(result);
			}

			@Override
			protected void onPreExecute() {
				// hide on-screen keyboard before the search started as it takes
				// some seconds
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						searchInput.getWindowToken(), 0);

				// The dialog cannot be cancelled, so the user waits until showResults dismisses
				// it.
				this.progressDialog = new ProgressDialog(context);
				this.progressDialog.setMessage("Suchen");
				this.progressDialog.setIndeterminate(true);
				this.progressDialog.setCancelable(false);
				this.progressDialog.show();
			}

			protected SearchResultAdapter search(String... s) {
				ArrayList<Integer> chosenClasses = userStore
						.getSelectedClassNumbers();

				// Runs on the background thread and replaces the results field, so the previous
				// hits are dropped.
				results = searchEngine.searchQuestions(query, chosenClasses,
						userStore.getTestSet());

				// create a list with the results.ids which is having a link to
				// startquestion
				resultIds.clear();
				// Ids are appended in result order; with three hits, their ids land at indexes 0,
				// 1 and 2, matching the list rows.
				for (int i = 0; i < results.size(); i++) {
					resultIds.add(results.get(i).resultId);
				}

				return new SearchResultAdapter(context,
						R.layout.search_results_row, results);
			}

			protected void showResults(SearchResultAdapter result) {
				resultsList.setAdapter(result);
				resultsList
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {

								Intent intent = new Intent(SearchActivity.this,
										QuestionActivity.class);
								intent.putExtra("searchString", query);
								intent.putIntegerArrayListExtra("qids",
										resultIds);
								// qIndex is the tapped row; tapping the second row sends 1, which
								// points at resultIds.get(1).
								intent.putExtra("qIndex", position);
								startActivity(intent);
							}
						});

				// The adapter and listener are already set, so an IllegalArgumentException from
				// dismiss is ignored and the results still stand.
				try {
					if (this.progressDialog != null) {
						this.progressDialog.dismiss();
					}
				} catch (IllegalArgumentException ignored) {
				}
			}
		}

		(new SearchTask()).execute(" ");
	}

	@Override
	protected void onSaveInstanceState(Bundle inState) {
		// The SingleSearchResult entries must be Parcelable for this call; they are read back
		// under the same data key.
		inState.putParcelableArrayList("data", results);
		inState.putString("query", query);
		super.onSaveInstanceState(inState);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		// Rebuilds the adapter, resultIds and click listener the same way showResults does,
		// because the recreated ListView starts without them.
		results = savedState.getParcelableArrayList("data");

		SearchResultAdapter result = new SearchResultAdapter(context,
				R.layout.search_results_row, results);

		// create a list with the results.ids which is having a link to
		// startquestion
		resultIds.clear();
		for (int i = 0; i < results.size(); i++) {
			resultIds.add(results.get(i).resultId);
		}
		query = savedState.getString("query");

		resultsList.setAdapter(result);
		resultsList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						Intent intent = new Intent(SearchActivity.this,
								QuestionActivity.class);
						intent.putExtra("searchString", query);
						intent.putIntegerArrayListExtra("qids", resultIds);
						intent.putExtra("qIndex", position);
						startActivity(intent);
					}
				});
	}
}
