/*
 * Runs exams through the ExamTest helpers and checks the results screen, the ZTESTSTATS and
 * ZQUESTIONSTATS rows written, the review of missed questions and the rating prompt. The numbers
 * given to answer are the questions answered wrongly, as the error points show. The helpers at the
 * end read the results screen. Row builds the text a class row should show, resultRow finds the
 * one it does show, and open walks the red result buttons into review.
 */
package com.jalreza.de;

import static com.jalreza.de.ExamTest.answer;
import static com.jalreza.de.ExamTest.click;
import static com.jalreza.de.ExamTest.currentSlide;
import static com.jalreza.de.ExamTest.startExam;
import static com.jalreza.de.ExamTest.submit;
import static com.jalreza.de.ExamTest.text;
import static com.jalreza.de.ExamTest.texts;
import static com.jalreza.de.ExamTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.jalreza.de.full.R;
import com.jalreza.de.units.NumberKeyboardDialog;
import com.jalreza.de.units.RateReminder;
import com.jalreza.de.units.TestDatabaseHelper;
import com.jalreza.de.units.VideoDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J15: the exam result. Class B's sheets share the base questions 1 (4 points), 6 (5), 7 (3) and
 * the class questions 11 (5, a film), 12 (3), 14 (4); the base part is worth 25 points.
 */
@RunWith(RobolectricTestRunner.class)
public class ExamResultTest {

	@Test
	public void allRightPassesIsStoredAndBackLeaves() {
		// With no question missed, class B ends with 0 error points and passes.
		Activity exam = startExam(false, "classB");
		answer(exam);
		submit(exam);

		assertEquals(row(exam, "B", 0), resultRow(exam, "B"));
		assertEquals(exam.getString(R.string.cPASSED), resultRow(exam, "B").get(1));
		// Joining the columns with '|' checks several in one string: 0 base errors out of 25, 0
		// class errors, and result 1 for a pass.
		assertEquals("0|25|0|1", value("SELECT ZBASICERRORPOINTS || '|' || ZTOTALBASICPOINTS || '|'"
				+ " || ZEXTENDEDERRORPOINTS || '|' || ZRESULT FROM ZTESTSTATS WHERE ZTEST IN (21, 22)"));
		// Question 6 now counts one right answer, no wrong one, and a last result of 1.
		assertEquals("1|0|1", value("SELECT ZRIGHTCOUNT || '|' || ZWRONGCOUNT || '|' || ZLASTRESULT"
				+ " FROM ZQUESTIONSTATS WHERE ZQUESTION = 6"));
		exam.onBackPressed();
		assertTrue(exam.isFinishing());
	}

	@Test
	public void baseAndClassPointsAddUpAndASecondFivePointMissFails() {
		// The base errors count for every class. Missing 6 and 11, 5 points each, gives B 5 + 5 =
		// 10 and a fail. C1 gets the same 5 base points plus 0 of its own and passes.
		Activity exam = startExam(false, "classB", "classC1");
		answer(exam, 6, 11);
		submit(exam);

		assertEquals(row(exam, "B", 10).get(0), resultRow(exam, "B").get(0));
		assertEquals(exam.getString(R.string.cFAILED), resultRow(exam, "B").get(1));
		assertEquals(row(exam, "C1", 5), resultRow(exam, "C1"));
		List<String> shown = texts(exam.findViewById(R.id.resultsContainer));
		assertTrue(shown.contains("Grundstoff - 5 Fehlerpunkte"));
		assertTrue(shown.contains("Zusatzstoff Klasse B - 5 Fehlerpunkte"));
		assertTrue(shown.contains("Zusatzstoff Klasse C1 - 0 Fehlerpunkte"));
		assertTrue(shown.contains("0/5"));
		assertEquals("5|25|5|0", value("SELECT ZBASICERRORPOINTS || '|' || ZTOTALBASICPOINTS || '|'"
				+ " || ZEXTENDEDERRORPOINTS || '|' || ZRESULT FROM ZTESTSTATS WHERE ZTEST IN (21, 22)"));
		// The C1 row stores the same 5 base errors, no class errors out of 3 class points, and a
		// pass.
		assertEquals("5|0|3|1", value("SELECT ZBASICERRORPOINTS || '|' || ZEXTENDEDERRORPOINTS || '|'"
				+ " || ZTOTALCLASSPOINTS || '|' || ZRESULT FROM ZTESTSTATS WHERE ZTEST IN (25, 26)"));
		// Question 11 counts one wrong answer and a last result of 0.
		assertEquals("0|1|0", value("SELECT ZRIGHTCOUNT || '|' || ZWRONGCOUNT || '|' || ZLASTRESULT"
				+ " FROM ZQUESTIONSTATS WHERE ZQUESTION = 11"));
	}

	@Test
	public void limitIsTheOneOfTheLicenceKindInZerrorpoints() {
		Activity exam = startExam(false, "classB");
		// The limit is set after the exam starts and still decides the result, so it is read at
		// grading. Missing 1 (4 points) and 7 (3 points) gives 7, over the limit of 6.
		limitForB(1, 6);
		answer(exam, 1, 7);
		submit(exam);
		assertEquals(row(exam, "B", 7).get(0), resultRow(exam, "B").get(0));
		assertEquals(exam.getString(R.string.cFAILED), resultRow(exam, "B").get(1));

		// Started with true, the same 7 error points pass although the first-licence limit is
		// again 6, so this exam is not held to that row.
		exam = startExam(true, "classB");
		assertTrue(text(exam, R.id.qTno).matches("2[34]"));
		limitForB(1, 6);
		answer(exam, 11, 12, 13, 14);
		submit(exam);
		assertEquals(row(exam, "B", 7).get(0), resultRow(exam, "B").get(0));
		assertEquals(exam.getString(R.string.cPASSED), resultRow(exam, "B").get(1));
	}

	@Test
	public void reviewShowsTheRightAnswersTheTipAndTheFilm() {
		Activity exam = startExam(false, "classB");
		answer(exam, 11, 12);
		submit(exam);

		// In review a missed question's panel is light red, and the right values 80 and 50 show
		// beside the inputs.
		open(exam, "2.2.03-102");
		assertEquals(exam.getColor(R.color.lightRed), color(exam.findViewById(R.id.qContainer)));
		assertTrue(currentSlide(exam).findViewById(R.id.ll2).isShown());
		assertEquals("80", text(currentSlide(exam), R.id.input1_right));
		assertEquals("50", text(currentSlide(exam), R.id.input2_right));
		// Touching an input in review opens no number keyboard, so the given answer stays as it
		// is.
		currentSlide(exam).findViewById(R.id.input1).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertFalse(ShadowDialog.getLatestDialog() instanceof NumberKeyboardDialog);
		exam.findViewById(R.id.backButton).performClick();
		assertTrue(exam.findViewById(R.id.testResults).isShown());

		// The right box was not ticked and cannot be changed now. The boxes are drawn with the
		// right and wrong markers.
		open(exam, "2.1.07-101");
		CheckBox right = currentSlide(exam).findViewById(R.id.checkBox2);
		CheckBox wrong = currentSlide(exam).findViewById(R.id.checkBox3);
		assertFalse(right.isEnabled() || right.isChecked());
		assertEquals(R.drawable.custom_checkbox_right, shadowOf(right.getButtonDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.custom_checkbox_wrong, shadowOf(wrong.getButtonDrawable()).getCreatedFromResId());

		// The info button opens the tip in a WebView loaded with its text.
		exam.findViewById(R.id.qInfoButton).performClick();
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(shadowOf((WebView) tip.findViewById(R.id.tipWebView)).getLastLoadDataWithBaseURL()
				.data.contains("Wo ein Ball rollt, ist ein Kind meist nicht weit."));
		tip.dismiss();

		exam.findViewById(R.id.startVideo).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof VideoDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		// Marking the open question difficult shows a toast and sets ZDIFFICULT on question 11,
		// the question open in review.
		exam.findViewById(R.id.qHardButton).performClick();
		assertEquals(exam.getString(R.string.markedAsDifficult), ShadowToast.getTextOfLatestToast());
		assertEquals("1", value("SELECT ZDIFFICULT FROM ZQUESTIONSTATS WHERE ZQUESTION = 11"));
	}

	@Test
	public void tenthExamAsksForARatingWhenTheResultsAreLeft() {
		Activity exam = startExam(false, "classB");
		// Nine exams already done make this one the tenth.
		RateReminder.setTestsDone(exam, 9);
		answer(exam);
		submit(exam);

		// Leaving the results of the tenth exam shows the rating prompt instead of closing; its
		// neutral button then lets the screen finish.
		exam.onBackPressed();
		AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(exam.getString(R.string.cALERT_RATE, exam.getString(R.string.cAPP_NAME),
				exam.getString(R.string.cAPP_NAME)), shadowOf(rating).getMessage().toString());
		assertFalse(exam.isFinishing());
		click(rating, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(exam.isFinishing());
	}

	/** The row a class's result should show: "Klasse X - n Fehlerpunkte" and its verdict. */
	private static List<String> row(Activity exam, String className, int points) {
		// The verdict is always the pass text, so callers expecting a fail compare only the first
		// entry.
		List<String> row = new ArrayList<>();
		row.add(exam.getString(R.string.cCLASS) + " " + className + " - " + points + " "
				+ exam.getString(R.string.cFAILED_POINTS));
		row.add(exam.getString(R.string.cPASSED));
		return row;
	}

	/** The result row of a class on the results screen: its text and its verdict. */
	private static List<String> resultRow(Activity exam, String className) {
		ViewGroup results = exam.findViewById(R.id.resultsContainer);
		for (int i = 0; i < results.getChildCount(); i++) {
			View row = results.getChildAt(i);
			// The space after the class name keeps "C" from matching a "C1" row. Null comes back
			// when no row matches.
			if (row.findViewById(R.id.text1) != null
					&& text(row, R.id.text1).startsWith(exam.getString(R.string.cCLASS) + " " + className + " ")) {
				List<String> shown = new ArrayList<>();
				shown.add(text(row, R.id.text1));
				shown.add(text(row, R.id.button));
				return shown;
			}
		}
		return null;
	}

	/** Sets class B's allowed error points for the first licence (1) or an extension (0). */
	private static void limitForB(int first, int allowed) {
		// Writes straight into the database the exam grades from, for class B's row of that
		// licence kind.
		TestDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
				.getWritableDatabase().execSQL("UPDATE ZERRORPOINTS SET ZERRORPOINTSALLOWED = ?"
						+ " WHERE ZTESTCLASS = 3 AND ZISFIRST = ?", new Object[] {allowed, first});
	}

	/** Taps the red result buttons until the one of the given question is open in review. */
	private static void open(Activity exam, String catalog) {
		// Buttons are tried in view-tree order. A red one that opens another question is left
		// again with Back before the next one is tried.
		List<View> buttons = new ArrayList<>();
		collect(exam.findViewById(R.id.resultsContainer), buttons);
		for (View button : buttons) {
			if (color(button) == exam.getColor(R.color.red)) {
				button.performClick();
				if (text(exam, R.id.qNumber).equals(catalog)) {
					return;
				}
				exam.findViewById(R.id.backButton).performClick();
			}
		}
		throw new AssertionError("no red result button for " + catalog);
	}

	private static void collect(View view, List<View> buttons) {
		// Depth-first over the tree, the given view included, keeping each Button05 in the order
		// met.
		if (view.getId() == R.id.Button05) {
			buttons.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), buttons);
			}
		}
	}

	private static int color(View view) {
		// Only views with a plain colour background work here; any other drawable throws a
		// ClassCastException.
		return ((ColorDrawable) view.getBackground()).getColor();
	}
}
