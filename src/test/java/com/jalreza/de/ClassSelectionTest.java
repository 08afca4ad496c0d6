/*
 * Taps the class choices on ClassesActivity and checks two things: which classes end up stored as
 * chosen in the userDetails preferences, and which message the latest alert dialog gives for it.
 * The tests cover the first licence and the extension mode, and what leaving the screen needs.
 * Each test opens the screen through host() of LearnMenuTest.
 */
package com.jalreza.de;

import static com.jalreza.de.LearnMenuTest.host;
import static com.jalreza.de.LearnMenuTest.intent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalreza.de.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J6: first licence or extension, the containment and dependency rules and their dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ClassSelectionTest {

	private static void tap(Activity classes, String name) {
		classes.getWindow().getDecorView().findViewWithTag("class" + name).performClick();
		// Idling the main looper lets the click's preference writes and dialog happen before the
		// test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String selected(Activity classes) {
		SharedPreferences prefs = classes.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
		// The chosen classes come out in classesItems order, framed by commas. So ",B,C," means B
		// and C, and "," means none. The order never depends on the order of the taps.
		StringBuilder names = new StringBuilder(",");
		for (String name : classes.getResources().getStringArray(R.array.classesItems)) {
			if (prefs.getBoolean("class" + name, false)) {
				names.append(name).append(',');
			}
		}
		return names.toString();
	}

	private static String dialog() {
		// This is the latest alert dialog created, even one already closed, so a tap that shows no
		// new dialog leaves the earlier message here.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void firstLicenceAddsWhatAClassNeedsAndDroppingBClearsAll() {
		Activity classes = host().open(intent(ClassesActivity.class));
		// In a first licence C needs B, so tapping C adds B as well.
		tap(classes, "C");
		assertEquals(",B,C,", selected(classes));
		assertEquals(classes.getString(R.string.cFOR_CHOSEN)
				+ " C kann im Ersterwerb nur zusammen mit Klasse B gemacht werden.", dialog());

		tap(classes, "D1");
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// Tapping the chosen C again drops it and shows no new dialog, so the latest dialog stays
		// the one from before the tap.
		tap(classes, "C");
		assertEquals(",B,D1,", selected(classes));
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

		// CE needs C, which is added with it.
		tap(classes, "CE");
		assertEquals(",B,C,CE,D1,", selected(classes));
		assertTrue(dialog().endsWith("im Ersterwerb nur zusammen mit der Klasse C gemacht werden."));
		tap(classes, "A2");
		// Dropping B clears every class, A2 included.
		tap(classes, "B");
		assertEquals(",", selected(classes));
		assertTrue(dialog().endsWith("im Ersterwerb nur zusammen mit der Klasse B gemacht werden."));
	}

	@Test
	public void containedClassIsIgnoredAndAContainingClassDropsTheContainedOnes() {
		Activity classes = host().open(intent(ClassesActivity.class));
		tap(classes, "B");
		// The chosen B already contains AM, so the AM tap is ignored.
		tap(classes, "AM");
		assertEquals(",B,", selected(classes));
		assertEquals(classes.getString(R.string.cFOR_CHOSEN) + " B enthält bereits die Klasse AM."
				+ " Sie müssen die Klasse AM deshalb nicht lernen. Ihre Auswahl der Klasse AM wird ignoriert.",
				dialog());

		tap(classes, "A1");
		// A contains A1, so choosing A drops A1. The plural message names each chosen class that
		// contains it, here A and B.
		tap(classes, "A");
		assertEquals(",A,B,", selected(classes));
		assertTrue(dialog().startsWith(classes.getString(R.string.cFOR_CHOSEN_PLURAL) + " A und B enthalten bereits die Klasse A1."));
	}

	@Test
	public void extensionModeClearsTheClassesTakesCWithoutBAndIsKeptOnReturn() {
		Activity classes = host("B").open(intent(ClassesActivity.class));
		((Spinner) classes.findViewById(R.id.ersterwerbOderErweiterungSpinner)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(",", selected(classes));
		assertEquals(classes.getString(R.string.classSelectionHeaderErweiterung),
				((TextView) classes.findViewById(R.id.classesHeader1Text)).getText().toString());
		assertEquals(View.VISIBLE, classes.findViewById(R.id.classMenuErweiterung).getVisibility());
		assertEquals(View.GONE, classes.findViewById(R.id.classMenuErsterwerb).getVisibility());

		// In extension mode C is taken alone, without B being added.
		tap(classes, "C");
		assertEquals(",C,", selected(classes));

		// A second screen opened afterwards keeps both the choice and the extension mode.
		Activity again = host().open(intent(ClassesActivity.class));
		assertEquals(",C,", selected(again));
		assertEquals(View.VISIBLE, again.findViewById(R.id.classMenuErweiterung).getVisibility());
	}

	@Test
	public void leavingNeedsAClass() {
		Activity classes = host().open(intent(ClassesActivity.class));
		// Leaving with no class chosen is refused with a message, and the screen stays open.
		classes.findViewById(R.id.toolbarBackButton).performClick();
		assertEquals(classes.getString(R.string.cYOU_MUST_SELECT_CLASSES), dialog());
		assertFalse(classes.isFinishing());

		tap(classes, "B");
		classes.onBackPressed();
		assertTrue(classes.isFinishing());
	}
}
