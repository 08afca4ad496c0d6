/*
 * Shows two lists of licence classes: one for first acquisition (Ersterwerb) and one for extension
 * (Erweiterung), switched by a spinner. The rows come from string arrays and per-class records in
 * TestDatabaseHelper, and each pick is stored as a boolean "class<code>" in the "userDetails"
 * preferences. Tapping a row toggles its key, then applyClassSelection resolves conflicts and
 * explains each change in a dialog: it undoes picks already covered by a selected class, drops
 * selected classes that the new one contains, and in Ersterwerb mode adds B (and C for CE). The
 * refresh methods then redraw the check icons from preferences. Leaving needs at least one
 * selected class, and the lifecycle methods forward to the licence, session, analytics and ad
 * helpers.
 */
package com.jalreza.de;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalreza.de.full.R;
import com.jalreza.de.units.AppNotification;
import com.jalreza.de.units.AnalyticsHelper;
import com.jalreza.de.units.CheckerWithCallback;
import com.jalreza.de.units.DemoLicense;
import com.jalreza.de.units.FacebookAppActivator;
import com.jalreza.de.units.LicenceChecker;
import com.jalreza.de.units.NoOpChecker;
import com.jalreza.de.units.QuestionRecord;
import com.jalreza.de.units.TestDatabaseHelper;

import java.util.ArrayList;

public class ClassesActivity extends Activity {

	/**
	 * classItems sets the order of rows in both menus; the two mode arrays only filter it, so a
	 * code missing from classItems is never shown.
	 */
	private String[] classItems, ersterwerbClasses, erweiterungClasses, classNumbers;
	private LayoutInflater inflater;
	/**
	 * Filled in onCreate from classNumbers with each entry's first character dropped, e.g. "x7"
	 * gives 7; the array has room for 14 values.
	 */
	private Integer[] classNumberValues;
	private LinearLayout rootLayout, ersterwerbMenu, erweiterungMenu;
	private SharedPreferences prefs;
	private TextView headerText, toolbarTitle;
	private Spinner modeSpinner;
	private DemoLicense classSelection;
	private TestDatabaseHelper classCatalog;
	private ImageButton searchButton;
	private Button backButton;
	private Context context = this;
	private LicenceChecker adManager;
	private CheckerWithCallback sessionTracker;
	private NoOpChecker interstitialAds;
	/**
	 * Stays true until the spinner's first onItemSelected callback, which reports the selection
	 * made in onCreate; that callback must not clear the saved classes.
	 */
	private Boolean initialSelection = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("ClassesActivity", "onCreate");

		/*
		 * Vorbereitung
		 */

		// Initiate DB
		classCatalog = TestDatabaseHelper.getInstance(this);

		// Set up helpers
		classSelection = new DemoLicense(this);
		sessionTracker = new CheckerWithCallback(this, classSelection);
		adManager = new LicenceChecker(this);

		// Build string arrays
		classItems = getResources().getStringArray(R.array.classesItems);
		classNumbers = getResources().getStringArray(R.array.classesNumbers);

		// Parse the class numbers (without their first character) into integers
		classNumberValues = new Integer[14];

		// More than 14 entries, or an empty entry, raises an IndexOutOfBoundsException subtype,
		// which leads to the fatal dialog; its OK button finishes the activity.
		try {
			for (int i = 0; i < classNumbers.length; i++) {
				classNumberValues[i] = Integer.parseInt(classNumbers[i].substring(1, classNumbers[i].length()));
			}
		} catch (IndexOutOfBoundsException e) {
			showMessageResource(R.string.cRUNTIME_ALERT);
		}

		// Start checker that gets notified when an interstitial ad appears
		interstitialAds = new NoOpChecker(this);
		// It is started once here and stopped on each onResume; both back paths finish the
		// activity through its runChecked.
		interstitialAds.start();

		/*
		 * Contruct class screen
		 */

		// Get arrays for classes and license types
		ersterwerbClasses = getResources().getStringArray(R.array.classesForErsterwerb);
		erweiterungClasses = getResources().getStringArray(R.array.classesForErweiterung);

		// Inflate the classes layout
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the whole tree can be passed to setContentView at the end
		// of onCreate.
		rootLayout = (LinearLayout) inflater.inflate(R.layout.classes, null);

		// Get header text from the layout
		headerText = (TextView) rootLayout.findViewById(R.id.classesHeader1Text);

		// Customise toolbar
		toolbarTitle = (TextView) rootLayout.findViewById(R.id.toolbarTitle);
		toolbarTitle.setText(R.string.classesToolbarTitle);

		searchButton = (ImageButton) rootLayout.findViewById(R.id.toolbarSearchButton);
		// Hidden here; search is still reachable through the icSearch options item.
		searchButton.setVisibility(View.INVISIBLE);

		backButton = (Button) rootLayout.findViewById(R.id.toolbarBackButton);

		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Leaving with no class selected is refused with a dialog. Otherwise finish is
				// handed to interstitialAds.runChecked instead of being called directly, the same
				// rule as in onBackPressed.
				if (classSelection.getSelectedClassNumbers().size() == 0) {
					AlertDialog dialog = new AlertDialog.Builder(context).create();
					dialog.setMessage(getResources().getString(R.string.cYOU_MUST_SELECT_CLASSES));
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					dialog.show();
				} else {
					interstitialAds.runChecked(new Runnable() {
						public void run() {
							Log.d("ClassesActivity", "close after interstitial");
							finish();
						}
					});
				}
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(context, SearchActivity.class);
				startActivity(i);
			}
		});

		// Link the menu layouts
		ersterwerbMenu = (LinearLayout) rootLayout.findViewById(R.id.classMenuErsterwerb);
		erweiterungMenu = (LinearLayout) rootLayout.findViewById(R.id.classMenuErweiterung);

		// Get saved settings
		prefs = getSharedPreferences("userDetails", MODE_PRIVATE);

		// Build class menus
		buildClassMenu(true);
		// Both menus are built once here; later changes only swap check icons and visibility, so
		// the rows must exist before either refresh method runs below.
		buildClassMenu(false);

		// Set the checkbox values according to settings file
		// Set up the list
		modeSpinner = (Spinner) rootLayout.findViewById(R.id.ersterwerbOderErweiterungSpinner);

		// With no saved value the mode defaults to Ersterwerb (position 0).
		if (prefs.getBoolean("ersterwerb", true)) {
			modeSpinner.setSelection(0);
			refreshErsterwerbMenu();
		} else {
			modeSpinner.setSelection(1);
			refreshErweiterungMenu();
		}

		// Listen for spinner changes
		modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Get classes
				ArrayList<String> classList = classSelection.getAllClasses();
				// The editor is taken before the switch; the later reassignment of prefs inside
				// the branches does not affect it.
				SharedPreferences.Editor spEditor = prefs.edit();

				// Which one is selected?
				switch (position) {
				case 0:

					// 0 == ERSTERWERB. Set flag.
					saveErsterwerbMode(true);

					// Reset all classes, only if the user actively made that choice
					if (!initialSelection) {

						prefs = getSharedPreferences("userDetails", MODE_PRIVATE);

						try {
							// Clears every key returned by getAllClasses, so a user's mode switch
							// starts from an empty selection; the single apply() commits all keys
							// together.
							for (int i = 0; i < classList.size(); i++) {
								spEditor.putBoolean("class" + classList.get(i), false);
							}

							spEditor.apply();

						} catch (IndexOutOfBoundsException e) {
							showMessageResource(R.string.cRUNTIME_ALERT);
						}
					}

					// From here on, every spinner change counts as a user choice and resets the
					// selection.
					initialSelection = false;

					// Refresh
					refreshErsterwerbMenu();
					break;

				// Mirrors case 0 for Erweiterung: it saves the mode, resets unless this is the
				// first callback, and shows the Erweiterung menu.
				case 1:

					// 1 == ERWEITERUNG. Set flag.
					saveErsterwerbMode(false);

					// Reset all classes, only if the user actively made that choice
					if (!initialSelection) {

						prefs = getSharedPreferences("userDetails", MODE_PRIVATE);

						try {
							for (int i = 0; i < classList.size(); i++) {
								spEditor.putBoolean("class" + classList.get(i), false);
							}

							spEditor.apply();

						} catch (IndexOutOfBoundsException e) {
							showMessageResource(R.string.cRUNTIME_ALERT);
						}
					}

					initialSelection = false;

					// Refresh
					refreshErweiterungMenu();
					break;
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Display the menu
		setContentView(rootLayout);

		// In the full version with nothing selected yet, it queues the HQ-video notification on
		// the application's queue and turns off the video download prompt flag.
		if(classSelection.isFullVersion(true))
		{
			if(classSelection.getSelectedClassNumbers().size() == 0)
			{
				((Fuhrerschein)getApplication()).getNotificationQueue().pushNotification(AppNotification.HQVideosInFullVersion);
				getSharedPreferences("userDetails", MODE_PRIVATE).edit().putBoolean("showVideoDownloadPrompt",false).apply();
			}
			
		}
	}

	@Override
	public void onStart() {

		super.onStart();

		// Analytics
		try {
			// Any exception from analytics is ignored, so tracking problems never stop the
			// lifecycle.
			AnalyticsHelper.startTracking(this);
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		Log.d("ClassesActivity", "onResume");
		adManager.checkFirstRunExpiry();
		sessionTracker.onResume();
		FacebookAppActivator.activateApp(this);

		// Stopping here on every resume pairs with the single start() in onCreate.
		interstitialAds.stop();
	}

	@Override
	public void onPause() {

		super.onPause();
		sessionTracker.onPause();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		Log.d("ClassesActivity", "onDestroy");
		adManager.destroyLicenceChecker();
	}

	@Override
	public void onStop() {

		super.onStop();

		// Analytics
		try {
			AnalyticsHelper.stopTracking(this);
		} catch (Exception e) {

		}
		adManager.onFailure();
	}

	@Override
	public void onBackPressed() {
		
		// The same rule as the toolbar back button: at least one class must be selected before the
		// screen can close.
		if (classSelection.getSelectedClassNumbers().size() == 0) {
			AlertDialog dialog = new AlertDialog.Builder(context).create();
			dialog.setMessage(getResources().getString(R.string.cYOU_MUST_SELECT_CLASSES));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog.show();
		} else {
			interstitialAds.runChecked(new Runnable() {
				public void run() {
					Log.d("ClassesActivity", "close after interstitial");
					finish();
				}
			});
		}
	}


	/*
	 * Options menu
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.fuhrerschein, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.icSettings:
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
			return true;

		case R.id.icSearch:
			Intent searchIntent = new Intent(this, SearchActivity.class);
			startActivity(searchIntent);
			return true;

		default:
			// Any item other than settings and search sends the whole task to the background
			// before the default handling runs.
			moveTaskToBack(true);
			return super.onOptionsItemSelected(item);
		}
	}

	/*
	 * Generates the class menu for Ersterwerb or Erweiterung on the corresponding LinearLayout
	 */
	private void buildClassMenu(boolean ersterwerbMode) {

		ImageView rightIcon, questionIcon;
		TextView classText, descText;
		QuestionRecord classInfo;
		LinearLayout menuItem;

		String[] classesToBelisted;
		LinearLayout menuLayout;

		// Are we looking at Ersterwerb or Erweiterung here?
		// Set corresponding variables.
		if (ersterwerbMode) {
			// The flag picks both the filter array and the layout the rows are appended to.
			classesToBelisted = ersterwerbClasses;
			menuLayout = ersterwerbMenu;
		} else {
			classesToBelisted = erweiterungClasses;
			menuLayout = erweiterungMenu;
		}

		try {

			// Build rows and print (black on white) text
			boolean isFirstItem = true;

			// Loop through all classes
			for (int i = 0; i < classItems.length; i++) {

				// Only list the classes that belong to the current mode
				boolean belongsInList = false;

				// This is a linear membership test: the row is listed when its code equals any
				// entry of the mode array.
				for (int j = 0; j < classesToBelisted.length; j++) {
					if (classItems[i].equals(classesToBelisted[j])) {
						belongsInList = true;
					}
				}
				if (belongsInList) {

					// Create separator
					if (!isFirstItem) {
						// A separator is added before every row except the first, so n rows get
						// n-1 separators.
						inflater.inflate(R.layout.menu_separator, menuLayout);
					}

					// Read menu item layout from XML
					menuItem = (LinearLayout) inflater.inflate(R.layout.class_menu_item, null);

					menuItem.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_item_background));
					// The tag equals the preference key, so the refresh methods can read selection
					// state straight from each row's tag.
					menuItem.setTag("class" + classItems[i]);

					// Define action on click
					menuItem.setOnClickListener(createClassClickListener(classItems[i]));

					// Get the view elements
					classText = (TextView) menuItem.findViewById(R.id.classMenuItemText);
					descText = (TextView) menuItem.findViewById(R.id.classMenuItemDesc);
					questionIcon = (ImageView) menuItem.findViewById(R.id.classMenuItemIcon);
					rightIcon = (ImageView) menuItem.findViewById(R.id.classMenuItemRightIcon);

					// Fill out content
					isFirstItem = false;

					// The record's fields are reused for display: question plus answer form the
					// title and explanation the subtitle. The icon name comes from getImage(),
					// lowercased with its last four characters cut, e.g. "Icon_B.png" becomes
					// "icon_b".
					classInfo = classCatalog.getClassInfo(classItems[i]);
					classText.setText(classInfo.getQuestion() + " " + classInfo.getAnswer());
					descText.setText(classInfo.getExplanation());

					// Set image (file name without its four-character extension)
					questionIcon
							.setImageResource(getResources()
									.getIdentifier(
											classInfo
													.getImage()
													.toLowerCase()
													.substring(0,
															classInfo.getImage().length() - 4),
											"drawable", getPackageName()));

					// Set initial check mark
					prefs = getSharedPreferences("userDetails", MODE_PRIVATE);

					// The initial check icon comes from the stored key; a class never saved shows
					// as unchecked.
					if (prefs.getBoolean("class" + classItems[i], false)) {
						rightIcon.setImageResource(R.drawable.btn_check_buttonless_on);
					} else {
						rightIcon.setImageResource(R.drawable.btn_check_buttonless_off);
					}

					// Add menu item to list
					menuLayout.addView(menuItem);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			// On a database error, the selection helper is flagged before the fatal dialog closes
			// the screen.
			showMessageResource(R.string.cRUNTIME_ALERT);
		} catch (SQLiteException e) {
			this.classSelection.markDatabaseUninitialized();
			showMessageResource(R.string.cRUNTIME_ALERT);
		}

		// Add menu separator
		inflater.inflate(R.layout.menu_separator, null);
	}

	/**
	 * Redraws each Ersterwerb row's check icon from preferences, then shows this menu, hides the
	 * other and sets the header; it runs after each toggle and each mode change.
	 */
	private void refreshErsterwerbMenu() {

		// Set check marks for currently selected classes
		prefs = getSharedPreferences("userDetails", MODE_PRIVATE);
		String tag;

		// Loop through menu items
		for (int i = 0; i < ersterwerbMenu.getChildCount(); i++) {
			tag = (String) ersterwerbMenu.getChildAt(i).getTag();

			// Rows are recognised by a tag containing "class", and that tag is used directly as
			// the preference key.
			if (tag.contains("class")) {

				// Get check icon
				ImageView checkIcon = (ImageView) ersterwerbMenu.getChildAt(i).findViewById(
						R.id.classMenuItemRightIcon);
				if (prefs.getBoolean(tag, false)) {
					checkIcon.setImageResource(R.drawable.btn_check_buttonless_on);
				} else {
					checkIcon.setImageResource(R.drawable.btn_check_buttonless_off);
				}
			}

		}

		ersterwerbMenu.setVisibility(View.VISIBLE);
		erweiterungMenu.setVisibility(View.GONE);
		headerText.setText(R.string.classSelectionHeaderErstewerb);
	}

	/**
	 * Mirrors refreshErsterwerbMenu for the Erweiterung rows, and also logs each key's state with
	 * the key as the log tag.
	 */
	private void refreshErweiterungMenu() {

		// Set check marks for currently selected classes
		prefs = getSharedPreferences("userDetails", MODE_PRIVATE);
		String tag;

		// Loop through menu items
		for (int i = 0; i < erweiterungMenu.getChildCount(); i++) {
			tag = (String) erweiterungMenu.getChildAt(i).getTag();

			if (tag.contains("class")) {

				// Get check icon
				ImageView checkIcon = (ImageView) erweiterungMenu.getChildAt(i).findViewById(
						R.id.classMenuItemRightIcon);
				if (prefs.getBoolean(tag, false)) {
					Log.i(tag, "true");
					checkIcon.setImageResource(R.drawable.btn_check_buttonless_on);
				} else {
					Log.i(tag, "false");
					checkIcon.setImageResource(R.drawable.btn_check_buttonless_off);
				}
			}

		}

		ersterwerbMenu.setVisibility(View.GONE);
		erweiterungMenu.setVisibility(View.VISIBLE);
		headerText.setText(R.string.classSelectionHeaderErweiterung);

	}

	/**
	 * Saves the spinner mode under "ersterwerb", the key onCreate reads to pick the initial menu.
	 */
	private void saveErsterwerbMode(boolean ersterwerb) {

		SharedPreferences.Editor spEditor;
		prefs = getSharedPreferences("userDetails", MODE_PRIVATE);
		spEditor = prefs.edit();

		spEditor.putBoolean("ersterwerb", ersterwerb);

		spEditor.apply();
	}

	/**
	 * Builds a row listener for class code c that flips "class"+c, runs conflict resolution and
	 * redraws the current menu.
	 */
	private View.OnClickListener createClassClickListener(final String c) {
		return new View.OnClickListener() {

			public void onClick(View v) {

				v.findViewById(R.id.classMenuItemRightIcon);
				prefs = getSharedPreferences("userDetails", MODE_PRIVATE);
				SharedPreferences.Editor spEditor = prefs.edit();

				// Is this class selected?
				if (!prefs.getBoolean("class" + c, false)) {

					// Class is unselected: Select.
					spEditor.putBoolean("class" + c, true);
					// The write happens before applyClassSelection reads the selection back;
					// apply() updates the in-memory preferences at once, so reads in this process
					// see it immediately.
					spEditor.apply();

					// CE while B is set is handled like an unselected class
					if (c.equals("CE") && prefs.getBoolean("classB", true)) {

						// When CE is picked while classB is true, or was never saved (default
						// true), resolution runs with aktion 0 as for a removal; every other pick
						// uses aktion 1.
						applyClassSelection(c, 0);

					} else {

						// In any other case, proceed with the selection
						applyClassSelection(c, 1);

					}

				} else {

					// Class is selected: Unselect.
					spEditor.putBoolean("class" + c, false);
					spEditor.apply();

					// Kl. B remains after kl. C is dropped, so the rules that need B do not fire.
					applyClassSelection(c, 0);
				}

				// Check marks
				if (classSelection.isErsterwerb()) {
					// Redraws the menu that matches the saved mode, picking up keys changed by
					// conflict resolution.
					refreshErsterwerbMenu();
				} else {
					refreshErweiterungMenu();
				}

			}
		};
	}

	/**
	 * Runs three passes after the toggle is saved. First it checks the path, the classes that
	 * already include this one. Next it checks the category tags, the classes this one includes.
	 * Last, in Ersterwerb mode only, it adds prerequisites. aktion is 1 for a pick and 0
	 * otherwise.
	 */
	private void applyClassSelection(String classLetter, Integer aktion) {

		// aktion: 0 = nicht gewählt, 1 = gewählt

		QuestionRecord selectedClass = classCatalog.getClassInfo(classLetter);

		String col;
		// Path and category tags are handled as comma-framed code lists; length() > 2 skips values
		// too short to hold even one framed code.
		prefs = getSharedPreferences("userDetails", MODE_PRIVATE);

		// Frage der Konflikte: Ist diese Klasse extra auswählbar oder ist sie
		// schon in einer anderen Klasse enthalten?
		if (selectedClass.getPath().length() > 2) {

			// Welche der gewählten Klassen enthalten diese Klasse schon?
			col = intersectClasses(classSelection.getSelectedClassCodes(), selectedClass.getPath());

			// Konflikte bestimmen: Ist diese Klasse schon in der gewählten
			// enthalten?

			if (col.length() > 0) {

				// Klasse rückabwickeln
				deselectClasses(classLetter);

				// Pass one found a selected class that already contains classLetter, so the new
				// pick has just been undone; the message names all selected classes, not only
				// those in col.
				String conflictText;
				String text = "";

				// Sind die Klassen im Plural?
				if (intersectClasses(classSelection.getSelectedClassCodes(), classSelection.getSelectedClassCodes()).contains("und")) {
					// Intersecting the selection with itself just pretty-prints it; an "und" in
					// the result means two or more classes, e.g. "B, C und D", which picks the
					// plural wording.
					conflictText = getResources().getString(R.string.cFOR_CHOSEN_PLURAL) + " "
							+ intersectClasses(classSelection.getSelectedClassCodes(), classSelection.getSelectedClassCodes()) + " enthalten bereits ";
				} else {
					conflictText = getResources().getString(R.string.cFOR_CHOSEN) + " "
							+ intersectClasses(classSelection.getSelectedClassCodes(), classSelection.getSelectedClassCodes()) + " enthält bereits ";
				}

				text = "die Klasse " + classLetter + ". Sie müssen die Klasse " + classLetter
						+ " deshalb nicht lernen. Ihre Auswahl der Klasse " + classLetter
						+ " wird ignoriert.";

				showMessageDialog(conflictText + text);

			}
		}

		// Hierarchische Konflikte identifizieren und auflösen:
		// Which of the classes contained in this class are already selected?

		if (selectedClass.getCategoryTags().length() > 2) {

			// col lists the selected classes that classLetter contains, already pretty-printed
			// (e.g. "A1 und AM"), in the format that deselectClasses parses back.
			col = intersectClasses(selectedClass.getCategoryTags(), classSelection.getSelectedClassCodes());

			if (col.length() > 0) {

				// Klasse rückabwickeln
				deselectClasses(col);

				String conflictText, text;

				// Sind die Klassen im Plural?
				if (intersectClasses(classSelection.getSelectedClassCodes(), classSelection.getSelectedClassCodes()).contains("und")) {
					conflictText = getResources().getString(R.string.cFOR_CHOSEN_PLURAL) + " "
							+ intersectClasses(classSelection.getSelectedClassCodes(), classSelection.getSelectedClassCodes()) + " enthalten bereits ";
				} else {
					conflictText = getResources().getString(R.string.cFOR_CHOSEN) + " "
							+ intersectClasses(classSelection.getSelectedClassCodes(), classSelection.getSelectedClassCodes()) + " enthält bereits ";
				}

				// Muss eine oder müssen mehrere Klassen deselektiert werden?
				// ...und welche?
				if (col.contains("und")) {
					// An "und" in col means several classes were dropped, so the sentence uses the
					// plural "Klassen".
					text = "die Klassen " + col + ". Sie müssen die Klassen " + col
							+ " deshalb nicht lernen. " + "Ihre Auswahl der Klassen " + col
							+ " wird ignoriert.";
				} else {
					text = "die Klasse " + col + ". Sie müssen die Klasse " + col
							+ " deshalb nicht lernen. " + "Ihre Auswahl der Klasse " + col
							+ " wird ignoriert.";
				}

				showMessageDialog(conflictText + text);

			}
		}

		// Hierarchie in umgekehrter Ordnung:
		// Wenn C, C1, D oder D1 ausgewählt werden, muss B ausgewählt
		// werden; bei CE zusätzlich C.
		// Die Kombinationen bestimmen, wie das automatische Auswählen
		// gegebenenfalls erklärt werden muss.

		// Ersterwerb: Welche Klassen müssen ausgewählt werden?
		if (classSelection.isErsterwerb()) {

			// Pass three, Ersterwerb only: a selected CE needs both B and C.
			if (classSelection.getSelectedClassCodes().contains(",CE,")) {

				// Hinweise geben, wenn CE ausgewählt ist
				String conflictText, text;
				text = "";

				// The block only runs when B or C is missing from the selection after the earlier
				// passes.
				if (intersectClasses(classSelection.getSelectedClassCodes(), ",B,").length() <= 0
						|| intersectClasses(classSelection.getSelectedClassCodes(), ",C,").length() <= 0) {

					// Sind die Klassen im Plural?
					if (intersectClasses(classSelection.getSelectedClassCodes(), classSelection.getSelectedClassCodes()).contains("und")) {
						conflictText = getResources().getString(R.string.cFOR_CHOSEN_PLURAL) + " "
								+ intersectClasses(classSelection.getSelectedClassCodes(), classSelection.getSelectedClassCodes()) + " ";
						text += "können ";
					} else {
						conflictText = getResources().getString(R.string.cFOR_CHOSEN) + " "
								+ intersectClasses(classSelection.getSelectedClassCodes(), classSelection.getSelectedClassCodes()) + " ";
						text += "kann ";
					}

					// The first matching branch picks the sentence; e.g. B just removed (aktion 0)
					// while C stays selected gives "only together with class B".
					if (classLetter.equals("B") && aktion == 0
							&& classSelection.getSelectedClassCodes().contains(",C,")) {
						text += "im Ersterwerb nur zusammen mit der Klasse B gemacht werden.";

					} else if (classLetter.equals("B") && aktion == 0
							&& !classSelection.getSelectedClassCodes().contains(",C,")) {
						text += "im Ersterwerb nur zusammen mit den Klassen B und C gemacht werden.";

					} else if (classLetter.equals("B") && aktion == 1
							&& !classSelection.getSelectedClassCodes().contains(",C,")) {
						text += "im Ersterwerb nur zusammen mit der Klasse C gemacht werden.";

					} else if (!classSelection.getSelectedClassCodes().contains(",C,")
							&& !classSelection.getSelectedClassCodes().contains(",B,")) {
						text += "im Ersterwerb nur zusammen mit den Klassen B und C gemacht werden.";

					} else if (!classSelection.getSelectedClassCodes().contains(",B,")) {
						text += "im Ersterwerb nur zusammen mit der Klasse B gemacht werden.";

					} else if (!classSelection.getSelectedClassCodes().contains(",C,")) {
						text += "im Ersterwerb nur zusammen mit der Klasse C gemacht werden.";

					}

					// Removing B while CE is selected clears the whole fixed class list instead of
					// adding B back; every other case selects B, CE and C.
					if (classLetter.equals("B") && aktion == 0) {

						deselectClasses(",A,A1,A2,AM,B,C,C1,D,D1,CE,L,Mofa,T,");

					} else {

						// Klassen auswählen
						selectClasses(",B,CE,C,");

					}

					// Die Hinweise ausgeben
					showMessageDialog(conflictText + text);

				}

			} else {

				// Without CE, any of C, C1, D1 or a code beginning with D requires B; the ",D"
				// test also matches ",D1,".
				if (classSelection.getSelectedClassCodes().contains(",C,") || classSelection.getSelectedClassCodes().contains(",C1,")
						|| classSelection.getSelectedClassCodes().contains(",D1,") || classSelection.getSelectedClassCodes().contains(",D")) {

					String conflictText, text;
					text = "";

					if (intersectClasses(classSelection.getSelectedClassCodes(), ",B,").length() <= 0) {

						// Sind die Klassen im Plural?
						if (intersectClasses(classSelection.getSelectedClassCodes(), classSelection.getSelectedClassCodes()).contains("und")) {
							conflictText = getResources().getString(R.string.cFOR_CHOSEN_PLURAL)
									+ " " + intersectClasses(classSelection.getSelectedClassCodes(), classSelection.getSelectedClassCodes()) + " ";
							text += "können im Ersterwerb nur zusammen mit Klasse B gemacht werden.";
						} else {
							conflictText = getResources().getString(R.string.cFOR_CHOSEN) + " "
									+ intersectClasses(classSelection.getSelectedClassCodes(), classSelection.getSelectedClassCodes()) + " ";
							text += "kann im Ersterwerb nur zusammen mit Klasse B gemacht werden.";
						}

						// As in the CE branch, removing B clears the fixed class list; otherwise B
						// alone is added.
						if (classLetter.equals("B") && aktion == 0) {

							deselectClasses(",A,A1,A2,AM,B,C,C1,D,D1,CE,L,Mofa,T,");

						} else {

							// Klassen auswählen
							selectClasses(",B,");

						}

						// Die Hinweise ausgeben
						showMessageDialog(conflictText + text);

					}

				}
			}
		}
	}

	/**
	 * Returns the codes of parentClasses, split on commas and kept in order, that appear
	 * comma-framed in childClasses, as readable text. For example, parent ",B,C,D," and child
	 * ",D,C,B," give "B, C und D"; one match gives "B"; no match gives an empty result.
	 */
	private String intersectClasses(String parentClasses, String childClasses) {

		String messageConflict = "";

		try {

			// Build tags
			String[] classTags = parentClasses.split(",");
			ArrayList<String> intersections = new ArrayList<String>();

			for (String t : classTags) {
				// The code must appear with commas on both sides, so "C" does not match inside
				// ",CE,".
				if (childClasses.contains("," + t + ",") && t != null) {
					intersections.add(t);
				}
			}

			// Prettyprint
			if (intersections.size() == 1) {

				messageConflict = intersections.get(0);

			} else if (intersections.size() > 1) {
				messageConflict = intersections.get(0);

				// Middle items are joined with ", " and the last with " und ", so two matches give
				// "B und C".
				for (int i = 1; i < intersections.size() - 1; i++) {
					messageConflict += ", " + intersections.get(i);
				}
				messageConflict += " und " + intersections.get(intersections.size() - 1);
			}

		} catch (IndexOutOfBoundsException e) {
			showMessageResource(R.string.cRUNTIME_ALERT);
			messageConflict = "";
		}

		return messageConflict;
	}

	/**
	 * Accepts either a comma-framed list or intersectClasses output: "B, C und D" becomes
	 * ",B,C,D," before the split. Every resulting key is set to false and saved with one apply().
	 */
	private void deselectClasses(String classLetter) {

		String[] items;

		try{
			items = ("," + classLetter.replace(", ", ",").replace(" und ", ",") + ",").split(",");

			// Unselect the given classes
			prefs = getSharedPreferences("userDetails", MODE_PRIVATE);
			SharedPreferences.Editor spEditor = prefs.edit();

			for (String i : items) {

				if (i != null) {

					// Unselect
					spEditor.putBoolean("class" + i, false);
				}
			}

			spEditor.apply();
		}catch(IndexOutOfBoundsException e){
			showMessageResource(R.string.cRUNTIME_ALERT);
		}

	}

	/**
	 * Parses its input the same way as deselectClasses, but sets each "class"+code key to true in
	 * one apply().
	 */
	private void selectClasses(String classLetters) {

		String[] items;

		try{
			items = ("," + classLetters.replace(", ", ",").replace(" und ", ",") + ",").split(",");

			// Select the given classes
			prefs = getSharedPreferences("userDetails", MODE_PRIVATE);
			SharedPreferences.Editor spEditor = prefs.edit();
			for (String i : items) {

				if (i != null) {

					// Select
					spEditor.putBoolean("class" + i, true);
				}
			}

			spEditor.apply();
		}catch(IndexOutOfBoundsException e){
			showMessageResource(R.string.cRUNTIME_ALERT);
		}

	}

	/*
	 * Zeigt einen Dialog
	 */
	private void showMessageDialog(String text) {

		// Informational dialog: OK only dismisses it and the activity stays open.
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage(text);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Nothing happens, dialog is dismissed automatically
					}
				});
		dialog.show();
	}

	/*
	 * Zeigt einen Dialog fuer fatale Alerts
	 */
	private void showMessageResource(int textID) {

		// Resolves the string resource and shows it in the finishing dialog.
		showFatalMessage(getResources().getString(textID));
	}

	/**
	 * Used for runtime and database errors; OK finishes the activity, so the screen that failed to
	 * build is closed.
	 */
	private void showFatalMessage(String text) {

		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage(text);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Close the activity
						finish();
					}
				});
		dialog.show();
	}

}
