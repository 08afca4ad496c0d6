/*
 * Tests the main menu activity under Robolectric: the items, toolbar buttons and options menu, the
 * search intent, the confirmation and class-choice dialogs, queued notifications and the
 * old-test-set prompt. Most tests build the menu with menu(), which first stores the chosen class
 * flags in the "userDetails" preferences. They then act through click(), press() and the options
 * menu. Started screens are read back one at a time from Robolectric's queue of started intents,
 * and dialog texts are read from the latest AlertDialog that Robolectric recorded.
 */
package com.jalreza.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.jalreza.de.full.R;
import com.jalreza.de.units.AppNotification;
import com.jalreza.de.units.DemoLicense;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J4: the main menu's items, toolbar, options menu, search intent, dialogs and notifications. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuItemsTest {

	/** A fresh process whose user has chosen the given classes, showing the main menu. */
	static FuhrerscheinActivity menu(String... classes) {
		return menu(new Intent(), classes);
	}

	/**
	 * Any action or extras already on the intent are kept; only its target class is set here,
	 * which is how searchIntentOpensTheSearchWithTheQuery delivers ACTION_SEARCH to the menu.
	 */
	static FuhrerscheinActivity menu(Intent intent, String... classes) {
		new AppHost();
		SharedPreferences.Editor editor = prefs().edit();
		for (String name : classes) {
			// Each class name becomes a boolean key with a "class" prefix, so "B" writes classB =
			// true.
			editor.putBoolean("class" + name, true);
		}
		// commit returns only after the values are stored, so the activity built below reads the
		// chosen classes when it starts.
		editor.commit();
		intent.setClass(RuntimeEnvironment.getApplication(), FuhrerscheinActivity.class);
		// setup() takes the activity through create, start, postCreate, resume and visible.
		FuhrerscheinActivity menu = Robolectric.buildActivity(FuhrerscheinActivity.class, intent).setup().get();
		// Runs the main-thread work posted during startup, such as dialogs or redirects that the
		// tests look for right away.
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userDetails", Context.MODE_PRIVATE);
	}

	/** Clicks the view and returns the screen the app asked for. */
	static Intent click(android.app.Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes the intent it returns from the queue, so each call sees
		// only starts that came after the last call. It returns null when the click started
		// nothing.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void press(int button) {
		// The button constant is one of DialogInterface's BUTTON_POSITIVE or BUTTON_NEGATIVE;
		// looper work runs afterwards so a screen started by the button is already queued.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Class<?> screen(Intent intent) throws ClassNotFoundException {
		// Turns the started component's class name into a Class so it can be compared with the
		// activity class directly.
		return Class.forName(intent.getComponent().getClassName());
	}

	@Test
	public void itemsToolbarAndOptionsMenuOpenTheirScreens() throws Exception {
		FuhrerscheinActivity menu = menu("B");

		assertEquals(ClassesActivity.class, screen(click(menu, R.id.mainMenuClassItem)));
		assertEquals(LearnActivity.class, screen(click(menu, R.id.mainMenuLearnItem)));
		Intent theory = click(menu, R.id.mainMenuTheorieItem);
		assertEquals(LearnActivity.class, screen(theory));
		// The theory item opens the same LearnActivity as the learn item; only the "theorie" extra
		// tells the two apart.
		assertTrue(theory.hasExtra("theorie"));
		assertEquals(TestActivity.class, screen(click(menu, R.id.mainMenuTestItem)));
		assertEquals(StatsActivity.class, screen(click(menu, R.id.mainMenuStatsItem)));
		Intent search = click(menu, R.id.mainMenuSearchItem);
		assertEquals(SearchActivity.class, screen(search));
		assertTrue(search.getBooleanExtra("is_from_main_menu", false));
		assertEquals(SettingsActivity.class, screen(click(menu, R.id.mainMenuSettingsItem)));
		assertEquals(SearchActivity.class, screen(click(menu, R.id.toolbarSearchButton)));
		assertEquals(SettingsActivity.class, screen(click(menu, R.id.toolbarSettingsButton)));

		// The options-menu items are driven through the activity shadow, and their starts are read
		// from that shadow's own queue.
		shadowOf(menu).clickMenuItem(R.id.icSettings);
		assertEquals(SettingsActivity.class, screen(shadowOf(menu).getNextStartedActivity()));
		shadowOf(menu).clickMenuItem(R.id.icSearch);
		assertEquals(SearchActivity.class, screen(shadowOf(menu).getNextStartedActivity()));
	}

	@Test
	public void beendenLeavesNoScreenOfTheApp() throws Exception {
		VideoQuestionTest.expansionFile();
		AppHost host = new AppHost();
		prefs().edit().putBoolean("classB", true).commit();
		android.app.Activity menu = host.launch();
		assertTrue(menu instanceof FuhrerscheinActivity);

		shadowOf(menu).clickMenuItem(R.id.icExit);
		// settle() returning null is what the test takes to mean that no screen of the app is left
		// after the exit item.
		assertNull(host.settle());
	}

	@Test
	public void withoutAClassTheItemsAskToChooseOneFirst() throws Exception {
		FuhrerscheinActivity menu = menu();
		// With no class chosen, the menu starts ClassesActivity by itself. Taking that intent off
		// the queue here keeps it from being mistaken for one of the clicks below.
		assertEquals(ClassesActivity.class, screen(shadowOf(menu).getNextStartedActivity()));

		for (int item : new int[] {R.id.mainMenuLearnItem, R.id.mainMenuTestItem, R.id.mainMenuStatsItem,
				R.id.mainMenuSearchItem, R.id.mainMenuSettingsItem}) {
			// Each item starts nothing and opens a new dialog, so latestMessage reads the dialog
			// of this click and not an earlier one.
			assertNull(click(menu, item));
			assertEquals(menu.getString(R.string.cYOU_MUST_SELECT_CLASSES), latestMessage());
		}
		// Only the positive button of the last dialog is pressed; it leads to the class selection.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ClassesActivity.class, screen(shadowOf(menu).getNextStartedActivity()));
	}

	@Test
	public void titleImageOpensTheWebsiteOnlyWhenConfirmed() {
		FuhrerscheinActivity menu = menu("B");

		// Clicking the title starts nothing by itself: it only asks for confirmation. Pressing the
		// negative button below must also leave the queue empty.
		assertNull(click(menu, R.id.toolbarTitle));
		assertEquals(menu.getString(R.string.cCONFIRM_GO_TO_WEBSITE), latestMessage());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(menu).getNextStartedActivity());

		click(menu, R.id.toolbarTitle);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent site = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse("http://company.example"), site.getData());
	}

	@Test
	public void searchIntentOpensTheSearchWithTheQuery() throws Exception {
		// The query travels as the standard SearchManager.QUERY extra and should reach
		// SearchActivity under the name "searchString".
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Vorfahrt");
		FuhrerscheinActivity menu = menu(intent, "B");

		Intent search = shadowOf(menu).getNextStartedActivity();
		assertEquals(SearchActivity.class, screen(search));
		assertEquals("Vorfahrt", search.getStringExtra("searchString"));
	}

	@Test
	public void queuedNotificationShowsOnceWhenTheMenuResumes() {
		((Fuhrerschein) RuntimeEnvironment.getApplication()).getNotificationQueue()
				.pushNotification(AppNotification.DeviceLimitExceeded);
		// The notification is queued before the menu exists, so it is shown during the first
		// resume inside menu().
		FuhrerscheinActivity menu = menu("B");

		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.cDEVICE_LIMIT), latestMessage());
		shown.dismiss();
		// reset() clears the record of the latest dialog, so a null after the second resume shows
		// the notification was shown only once.
		ShadowAlertDialog.reset();
		menu.onPause();
		menu.onResume();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void oldTestSetDialogSwitchesToSet15() {
		new AppHost();
		// Test set 14 is stored before the menu is built, so the prompt appears at startup. After
		// the positive button, DemoLicense must report 15 and the home title must be updated.
		prefs().edit().putInt("testSetNo", 14).putString("testset", "T14").commit();
		FuhrerscheinActivity menu = menu("B");

		assertEquals(menu.getString(R.string.oldTestSetInUseDialog_Text), latestMessage());
		press(DialogInterface.BUTTON_POSITIVE);

		assertEquals(15, new DemoLicense(menu).getTestSetNo());
		assertEquals(menu.getString(R.string.cHOME_TESTSET_FROM),
				((TextView) menu.findViewById(R.id.homeTestSetTitle)).getText().toString());
	}
}
