/*
 * Robolectric tests that click the settings screen's rows and read back both the stored choice,
 * through a DemoLicense on the same screen, and the drawable each check or radio image was created
 * from. settings() opens the screen the way the main menu's settings item does, and image()
 * returns an ImageView's resource id. Dialog text and button presses go through
 * MainMenuItemsTest's latestMessage and press. The test-set case also checks the question table,
 * to show that confirming reloads it.
 */
package com.jalreza.de;

import static com.jalreza.de.MainMenuItemsTest.click;
import static com.jalreza.de.MainMenuItemsTest.latestMessage;
import static com.jalreza.de.MainMenuItemsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ImageView;

import com.jalreza.de.full.R;
import com.jalreza.de.units.DemoLicense;
import com.jalreza.de.units.TestDatabaseHelper;
import com.jalreza.de.units.VideoManager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J19, J20: the settings toggles, start screen, text-to-speech and test set. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** The settings screen as the main menu's settings item opens it, for the given classes. */
	static SettingsActivity settings(String... classes) {
		FuhrerscheinActivity menu = MainMenuItemsTest.menu(classes);
		VideoManager2.unregisterSettingsActivity(); // the screen of an earlier process
		// click returns the intent the menu item started, and that intent is then built into a
		// real settings activity.
		Intent intent = click(menu, R.id.mainMenuSettingsItem);
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	static int image(Activity activity, int id) {
		// getCreatedFromResId gives the drawable resource the image came from, so tests compare it
		// against R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void togglesAndStartScreenStoreTheChoiceAndShowIt() {
		SettingsActivity settings = settings("B");
		DemoLicense user = new DemoLicense(settings);

		// One click turns each toggle off, so all three are on for a fresh user.
		settings.findViewById(R.id.settingsMenuRandomQuestionsItem).performClick();
		settings.findViewById(R.id.settingsMenuRandomAnswersItem).performClick();
		settings.findViewById(R.id.settingsMenuSoundsItem).performClick();
		assertFalse(user.isRandomQuestions());
		assertFalse(user.isRandomAnswers());
		assertFalse(user.isSoundEnabled());
		assertEquals(R.drawable.btn_check_buttonless_off, image(settings, R.id.settingsMenuRandomQuestionsCheck));
		assertEquals(R.drawable.btn_check_buttonless_off, image(settings, R.id.settingsMenuRandomAnswersCheck));
		assertEquals(R.drawable.btn_check_buttonless_off, image(settings, R.id.settingsMenuSoundsCheck));

		settings.findViewById(R.id.settingsMenuRandomQuestionsItem).performClick();
		assertTrue(user.isRandomQuestions());
		assertEquals(R.drawable.btn_check_buttonless_on, image(settings, R.id.settingsMenuRandomQuestionsCheck));

		// Choosing the third start screen stores 3 and moves the radio mark from the first row to
		// the third.
		settings.findViewById(R.id.settingsMenuStartScreen3Item).performClick();
		assertEquals(3, user.getStartScreen());
		assertEquals(R.drawable.btn_radio_off, image(settings, R.id.settingsMenuRadio1));
		assertEquals(R.drawable.btn_radio_on, image(settings, R.id.settingsMenuRadio3));
	}

	@Test
	public void switchingSpeechOnOffersFeedbackByMail() {
		SettingsActivity settings = settings("B");
		DemoLicense user = new DemoLicense(settings);
		assertEquals(R.drawable.btn_check_buttonless_off, image(settings, R.id.settingsMenuTTSCheck));

		// Switching speech on shows an info dialog whose positive button opens a mail chooser;
		// switching it off shows no dialog.
		settings.findViewById(R.id.settingsMenuTTS).performClick();
		assertTrue(user.isTtsEnabled());
		assertEquals(R.drawable.btn_check_buttonless_on, image(settings, R.id.settingsMenuTTSCheck));
		assertEquals(settings.getString(R.string.tts_info), latestMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The mailto data is split at "?" so only the recipient is compared, not any query after
		// it.
		assertEquals("tts@mail.example", mail.getData().getSchemeSpecificPart().split("\\?")[0]);

		// This clears the earlier dialog, so the null check below sees only what the second click
		// shows.
		ShadowAlertDialog.reset();
		settings.findViewById(R.id.settingsMenuTTS).performClick();
		assertFalse(user.isTtsEnabled());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void testSetChangesOnlyAfterTheConfirm() {
		SettingsActivity settings = settings("B");
		DemoLicense user = new DemoLicense(settings);
		// The second set starts selected, and it is stored as number 15.
		assertEquals(R.drawable.btn_radio_on, image(settings, R.id.settingsMenuTestset2check));

		settings.findViewById(R.id.settingsMenuTestsetItem1).performClick();
		assertEquals(settings.getString(R.string.cCHANGE_TESTSET_QUESTION), latestMessage());
		// Declining the confirm leaves set 15 in place.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(15, user.getTestSetNo());

		settings.findViewById(R.id.settingsMenuTestsetItem1).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming stores number 14 and the name T14, both in the user details and in the ACRA
		// preferences, and moves the radio mark to the first row.
		assertEquals(14, user.getTestSetNo());
		assertEquals("T14", user.getTestSet());
		assertEquals("T14", settings.getSharedPreferences("ACRA", Context.MODE_PRIVATE).getString("TestSet", null));
		assertEquals(R.drawable.btn_radio_on, image(settings, R.id.settingsMenuTestset1check));
		assertEquals(R.drawable.btn_radio_off, image(settings, R.id.settingsMenuTestset2check));
		// The question table is reloaded for the new set: every row now carries T14 and no other
		// set name remains.
		try (Cursor cursor = TestDatabaseHelper.getInstance(settings).getReadableDatabase()
				.rawQuery("SELECT DISTINCT ZSETNAME FROM ZQUESTION", null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals("T14", cursor.getString(0));
			assertEquals(1, cursor.getCount());
		}
	}
}
