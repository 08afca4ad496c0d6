/*
 * Robolectric tests that seed the database through TestDatabaseHelper, open the stats screens
 * through an AppHost, and compare the shown counts, charts and cleared data with what was seeded.
 * The menu screen starts the detail screen by an intent whose "option" extra is "questions" or
 * "tests". Each clear goes through a confirm dialog: its button is clicked and the main looper
 * idled before the database is read again.
 */
package com.jalreza.de;

import static com.jalreza.de.LearnMenuTest.click;
import static com.jalreza.de.LearnMenuTest.host;
import static com.jalreza.de.LearnMenuTest.intent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalreza.de.full.R;
import com.jalreza.de.units.BarGraphView;
import com.jalreza.de.units.PieChartView;
import com.jalreza.de.units.TestDatabaseHelper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J18: question stats with pie chart, exam stats per class with bar chart, clearing with confirm. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void questionStatsShowCountsAndPieChartAndTheMenuClearsAll() {
		AppHost host = host("B");
		TestDatabaseHelper db = TestDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		// The seed is two right answers, one wrong and three questions marked difficult.
		db.addRightAnswer(1);
		db.addRightAnswer(6);
		db.addWrongAnswer(2);
		db.toggleDifficulty(8);
		db.toggleDifficulty(9);
		db.toggleDifficulty(12);
		Activity menu = host.open(intent(StatsActivity.class));
		Intent option = click(menu.findViewById(R.id.statsMenuQuestionsItem));
		assertEquals("questions", option.getStringExtra("option"));
		Activity stats = host.open(option);

		assertEquals("Ersterwerb Klasse B", text(stats, R.id.statsQuestionTitle));
		assertEquals("2", text(stats, R.id.statsQuestionsRightCount));
		assertEquals("1", text(stats, R.id.statsQuestionsWrongCount));
		assertEquals("3", text(stats, R.id.statsQuestionsHardCount));
		int notDone = Integer.parseInt(text(stats, R.id.statsQuestionsNotDoneCount));
		// The total is not-done plus the three answered questions (2 right, 1 wrong), so the
		// difficult marks do not add to it.
		assertEquals("" + (notDone + 3), text(stats, R.id.statsQuestionAllCount));
		PieChartView pie = (PieChartView) ((ViewGroup) stats.findViewById(R.id.chart)).getChildAt(0);
		// The pie's slices are right, wrong and not done, in that order; the difficult count is
		// not a slice.
		assertEquals(Arrays.asList(2, 1, notDone), pie.getValues());

		// An exam result is saved so the menu's clear can be seen to remove it as well.
		db.saveTestResult(21, 2, 20, 3, 10, 1);
		menu.findViewById(R.id.toolbarDeleteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets any work the click queued on the main thread finish before
		// the database is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, db.getTestResults(3).size());
		// The menu's clear empties both the exam results and the answer counts.
		assertEquals(0, (int) db.countCorrectLast(0, new java.util.ArrayList<>(Arrays.asList("B")), "T15"));
	}

	@Test
	public void examStatsPerClassAndClearingOnlyThemAfterConfirm() {
		// Two classes are chosen, but only class B gets exam results.
		AppHost host = host("A", "B");
		TestDatabaseHelper db = TestDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		db.addRightAnswer(1);
		db.saveTestResult(21, 2, 20, 3, 10, 1);
		db.saveTestResult(22, 8, 20, 6, 10, 0);
		Activity stats = host.open(intent(StatsActivity.class).putExtra("option", "tests"));

		List<String> texts = host.texts();
		// Class A has no results, so its heading comes with the no-results text; class B's two
		// exams, one passed, give 50%.
		assertTrue(texts.contains(stats.getString(R.string.cSIMULATIONS_FOR_CLASSES, "A")));
		assertTrue(texts.contains(stats.getString(R.string.cNO_TEST_RESULTS)));
		assertTrue(texts.contains(stats.getString(R.string.cSIMULATIONS_FOR_CLASSES, "B")));
		assertTrue(String.join("|", texts).contains("2-mal gemacht und 1-mal bestanden (50% bestanden)"));
		// Only one bar chart is drawn, for the single class with results.
		assertEquals(1, ((ViewGroup) stats.findViewById(R.id.statsTestChart)).getChildCount());
		assertTrue(((ViewGroup) stats.findViewById(R.id.statsTestChart)).getChildAt(0) instanceof BarGraphView);

		stats.findViewById(R.id.toolbarDeleteButton).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(stats.getString(R.string.cCONFIRM_RESULTS_CLEAR), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling the confirm leaves both results.
		assertEquals(2, db.getTestResults(3).size());

		stats.findViewById(R.id.toolbarDeleteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, db.getTestResults(3).size());
		// This screen's clear removes only exam results; the right answer to question 1 still
		// counts.
		assertEquals(1, (int) db.countCorrectLast(0, new java.util.ArrayList<>(Arrays.asList("B")), "T15"));
		// After clearing, the screen finishes and starts itself again with the "tests" option.
		assertTrue(stats.isFinishing());
		assertEquals("tests", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
				.getStringExtra("option"));
	}
}
