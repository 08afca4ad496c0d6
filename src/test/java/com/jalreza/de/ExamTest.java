/*
 * Drives the exam screen under Robolectric. Each test picks classes on the class screen and starts
 * an exam, then clicks buttons, overview-panel entries and dialog buttons, and checks the shown
 * texts, dialogs and database rows. The static helpers at the end are shared with another test
 * class. startExam keeps the running exam's controller in a static field, which the pause test
 * uses to pause and resume the screen. idle() both advances the main looper and sleeps, so other
 * threads get real time between steps. The exam's question list is read from the activity's
 * private "questions" field, and the answers are chosen from it.
 */
package com.jalreza.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import com.jalreza.de.full.R;
import com.jalreza.de.units.Question;
import com.jalreza.de.units.TestDatabaseHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J14: the exam simulation, from the main menu to submit, abort and the time-out. */
@RunWith(RobolectricTestRunner.class)
public class ExamTest {

	@Test
	public void testItemStartsAnHourLongExamOfBaseAndClassQuestions() {
		// The launched screen is the class screen: classB is picked by its row tag, the toolbar
		// back button leads to the main menu, and its test item starts the exam.
		AppStart.onWifi();
		AppHost host = new AppHost();
		Activity classes = host.launch();
		classes.getWindow().getDecorView().findViewWithTag("classB").performClick();
		classes.findViewById(R.id.toolbarBackButton).performClick();
		host.settle().findViewById(R.id.mainMenuTestItem).performClick();
		// settle() returns the screen on top, here the one that the test item started.
		Activity exam = host.settle();

		assertTrue(exam instanceof TestActivity);
		// texts() walks the panel in layout order, so the base class label must come before "B".
		assertEquals(Arrays.asList(exam.getString(R.string.cBASIC), "B"),
				texts(exam.findViewById(R.id.classButtonsContainer)));
		// The regex accepts only "21" or "22".
		assertTrue(text(exam, R.id.qTno).matches("2[12]"));
		int count = questions(exam).size();
		// Before any answer, the remaining count equals the length of the question list.
		assertEquals("Noch " + count + " Aufgaben", text(currentSlide(exam), R.id.questionsLeft));
		// The button reads like "59:58 Abgabe". Dropping the suffix and splitting at the colon
		// gives 59 * 60 + 58 = 3598 seconds.
		String[] clock = text(exam, R.id.qCounterButton).replace(" Abgabe", "").split(":");
		int seconds = Integer.parseInt(clock[0]) * 60 + Integer.parseInt(clock[1]);
		// The upper bound is exclusive, so the countdown from the hour must already have started.
		assertTrue(seconds > 55 * 60 && seconds < 60 * 60);
	}

	@Test
	public void overviewPanelOpensAClassAndAQuestion() {
		Activity exam = startExam(false, "classB");
		ViewSwitcher bottom = exam.findViewById(R.id.qViewSwitcher);
		// The up button shows the switcher's second child, the overview panel.
		exam.findViewById(R.id.qButtonUp).performClick();
		assertEquals(1, bottom.getDisplayedChild());

		ViewGroup classButtons = exam.findViewById(R.id.classButtonsContainer);
		// Child 1 is the "B" class button. Its first question must sit right after all base-class
		// questions, so qCounter shows base + 1.
		classButtons.getChildAt(1).performClick();
		int base = countOf(questions(exam), exam.getString(R.string.cBASIC));
		assertEquals(String.valueOf(base + 1), text(exam, R.id.qCounter));
		assertTrue(text(exam, R.id.qNumber).startsWith("2."));
		// Hidden buttons are left out by texts(), so the panel shows only B's buttons, numbered
		// from 1, and there are total minus base of them.
		List<String> shown = texts(exam.findViewById(R.id.testDialogQuestionsContainer));
		assertEquals("1", shown.get(0));
		assertEquals(questions(exam).size() - base, shown.size());

		((ViewGroup) exam.findViewById(R.id.testDialogQuestionsContainer)).getChildAt(base + 2)
				.performClick();
		// getChildAt counts hidden children too. With 20 base questions, child 22 is the third B
		// question, and qCounter shows 23.
		assertEquals(String.valueOf(base + 3), text(exam, R.id.qCounter));
		// The down button brings the slides back as the switcher's first child.
		exam.findViewById(R.id.qButtonDown).performClick();
		assertEquals(0, bottom.getDisplayedChild());
	}

	@Test
	public void answersAndMarksAreCountedInTheSubmitConfirmation() {
		Activity exam = startExam(false, "classB");
		// Questions numbered 1 and 2 are skipped by answer() and stay unanswered, hence "Noch 2
		// Aufgaben".
		answer(exam, 1, 2);
		assertEquals("Noch 2 Aufgaben", text(currentSlide(exam), R.id.questionsLeft));
		exam.findViewById(R.id.qMarkButton).performClick();
		// Marking shows a toast and turns the button's label into its unmark text.
		assertEquals(exam.getString(R.string.setQuestionMarked), ShadowToast.getTextOfLatestToast());
		assertEquals(exam.getString(R.string.unMark), text(exam, R.id.qMarkButton));

		// The counter button does not submit at once; it first asks, and counts open and marked
		// questions in the message.
		exam.findViewById(R.id.qCounterButton).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(confirm).getMessage().toString();
		assertTrue(message.startsWith(exam.getString(R.string.cCONFIRM_CANCEL_TEST_SIMULATION)));
		assertTrue(message.contains(" 2 " + exam.getString(R.string.cNOT_ANSWERED_PLURAL)));
		assertTrue(message.contains(" 1 " + exam.getString(R.string.cMARKED_SINGULAR)));
		// Declining keeps the exam running, and the results view has not been inflated, so the
		// lookup finds nothing.
		click(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(null, exam.findViewById(R.id.testResults));

		// Only a confirmed submit shows the results.
		submit(exam);
		assertTrue(exam.findViewById(R.id.testResults).isShown());
	}

	@Test
	public void pastAnEndReachedByAJumpComesTheQuestionAtTheOtherEnd() {
		Activity exam = startExam(false, "classB");
		ViewGroup buttons = exam.findViewById(R.id.testDialogQuestionsContainer);
		// Captures the first slide so that the wrap-around can be compared against it.
		List<String> first = texts(currentSlide(exam));
		// The last overview button jumps to the last question, and "next" from there must wrap to
		// the first one.
		buttons.getChildAt(buttons.getChildCount() - 1).performClick();
		List<String> last = texts(currentSlide(exam));
		exam.findViewById(R.id.qNextButton).performClick();
		assertEquals(first, texts(currentSlide(exam)));

		// The next swipe waits for the slide lock, given back about 300 ms after a page turn.
		for (int i = 0; i < 100; i++) {
			// 100 rounds move the looper clock on by 1 s and also sleep about 1 s, well past the
			// lock.
			idle();
		}
		// The exam is already on the first question, so it first goes to the third. The click on
		// child 0 is then a real jump back to the first.
		buttons.getChildAt(2).performClick();
		buttons.getChildAt(0).performClick();
		View ring = exam.findViewById(R.id.viewAnimator1);
		// A drag to the right from x 10 to x 400 within 100 ms is a swipe back. From the first
		// question it must wrap to the last.
		ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		ring.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 200, 100, 0));
		ring.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 400, 100, 0));
		assertEquals(last, texts(currentSlide(exam)));
	}

	@Test
	public void abortAsksFirstAndSavesNothing() {
		Activity exam = startExam(false, "classB");
		// Every question is answered, so that an abort would have answers to store.
		answer(exam);
		// Back asks before aborting, and declining leaves the screen open.
		exam.onBackPressed();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(exam.getString(R.string.cCONFIRM_ABORT_TEST_SIMULATION),
				shadowOf(confirm).getMessage().toString());
		click(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(exam.isFinishing());

		// The cancel button opens a confirmation too; accepting it finishes the screen.
		exam.findViewById(R.id.qCancelButton).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(exam.isFinishing());
		// Neither a test row nor any question result may have been written.
		assertEquals("0", value("SELECT count(*) FROM ZTESTSTATS"));
		assertEquals("0", value("SELECT count(*) FROM ZQUESTIONSTATS WHERE ZLASTRESULT IS NOT NULL"));
	}

	@Test
	public void timeRunsOnAfterAPauseAndItsEndSubmitsTheExam() {
		Activity exam = startExam(false, "classB");
		// Advances only the looper clock by 30 minutes. The reading may start with 29 or 30,
		// depending on how the seconds fall.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		String halfway = text(exam, R.id.qCounterButton);
		assertTrue(halfway, halfway.startsWith("29:") || halfway.startsWith("30:"));
		// Pause and resume go through the controller that startExam kept. The next 31 minutes
		// carry the total past the hour.
		examScreen.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));

		// The clock stops at zero, and the time-over dialog appears.
		assertEquals("00:00 Abgabe", text(exam, R.id.qCounterButton));
		AlertDialog timeOver = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(exam.getString(R.string.cTIME_IS_OVER), shadowOf(timeOver).getMessage().toString());
		// Confirming the time-over dialog submits, so one test row is stored.
		click(timeOver, DialogInterface.BUTTON_POSITIVE);
		waitForSavedAnswers();
		assertTrue(exam.findViewById(R.id.testResults).isShown());
		assertEquals("1", value("SELECT count(*) FROM ZTESTSTATS"));
	}

	@Test
	public void timeRunningOutWithoutAPauseStillEndsTheExam() {
		Activity exam = startExam(false, "classB");
		// 61 minutes with no pause must still raise the time-over dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
		assertEquals(exam.getString(R.string.cTIME_IS_OVER),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	// ---- shared with ExamResultTest ----

	static ActivityController<TestActivity> examScreen;

	/**
	 * A new process on a copied question database: the class screen picks the licence kind and
	 * the classes by their row tags, then the exam starts as the main menu starts it.
	 */
	static Activity startExam(boolean extension, String... classTags) {
		// The AppHost is built only for its setup; with the database copied, the class screen can
		// be built directly.
		new AppHost().withDatabase();
		Context app = RuntimeEnvironment.getApplication();
		Activity classes = Robolectric.buildActivity(ClassesActivity.class).setup().get();
		// The extension picks entry 1 of the licence kind spinner. idle() lets the posted
		// selection callback run before the classes are clicked.
		if (extension) {
			((android.widget.Spinner) classes.findViewById(R.id.ersterwerbOderErweiterungSpinner))
					.setSelection(1);
			idle();
		}
		// Tags are clicked in the given order; each click toggles that class row.
		for (String tag : classTags) {
			classes.getWindow().getDecorView().findViewWithTag(tag).performClick();
		}
		// The exam starts from a plain intent with no extras, as the main menu would start it.
		examScreen = Robolectric.buildActivity(TestActivity.class,
				new Intent(app, TestActivity.class)).setup();
		Activity exam = examScreen.get();
		// qTno stays empty until the questions are loaded. At most 1000 rounds, about 10 s of
		// looper time plus real sleep, are waited. After that the exam is returned anyway.
		for (int i = 0; i < 1000 && text(exam, R.id.qTno).isEmpty(); i++) {
			idle();
		}
		return exam;
	}

	/** Answers every question as the data says is right, except those with the given ids. */
	static void answer(Activity exam, Integer... wrongIds) {
		List<Question> questions = questions(exam);
		ViewGroup buttons = exam.findViewById(R.id.testDialogQuestionsContainer);
		// Overview button j must open question j of the list, since both are taken in the same
		// order.
		for (int j = 0; j < questions.size(); j++) {
			buttons.getChildAt(j).performClick();
			Question question = questions.get(j);
			// Ids are matched against question numbers. Matching questions are visited but left
			// blank, not answered wrongly.
			if (Arrays.asList(wrongIds).contains(question.getNumber())) {
				continue;
			}
			View slide = currentSlide(exam);
			// Input questions get both unit values typed in; the others get a click on each box
			// that the data marks valid.
			if (question.isInput()) {
				((EditText) slide.findViewById(R.id.input1)).setText(question.getInputUnit1());
				((EditText) slide.findViewById(R.id.input2)).setText(question.getInputUnit2());
			} else {
				check(slide, R.id.checkBox1, question.isAnswer1Valid());
				check(slide, R.id.checkBox2, question.isAnswer2Valid());
				check(slide, R.id.checkBox3, question.isAnswer3Valid());
			}
		}
		// Going back to the first question leaves every caller on the same slide.
		buttons.getChildAt(0).performClick();
	}

	/**
	 * performClick toggles the box, so this gives the right state only on a box that starts
	 * unchecked.
	 */
	private static void check(View slide, int id, boolean right) {
		if (right) {
			((CheckBox) slide.findViewById(id)).performClick();
		}
	}

	/** Submits through the counter button and its confirmation, then waits for the stored answers. */
	static void submit(Activity exam) {
		// The counter button asks first, so its dialog has to be confirmed for the exam to end.
		exam.findViewById(R.id.qCounterButton).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForSavedAnswers();
	}

	/** The results are shown; the spinner that covers the storing of the answers goes away. */
	private static void waitForSavedAnswers() {
		// Loops while the newest dialog, the spinner, is showing, for at most 1000 rounds.
		for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			idle();
		}
	}

	/** A dialog button runs its listener through the main looper, as on a device. */
	static void click(AlertDialog dialog, int which) {
		// The listener runs through the main looper, so idle() follows the click.
		dialog.getButton(which).performClick();
		idle();
	}

	static List<Question> questions(Activity exam) {
		// Reads the activity's private field by reflection; the cast to the list type is
		// unchecked.
		return ReflectionHelpers.getField(exam, "questions");
	}

	static int countOf(List<Question> questions, String className) {
		int count = 0;
		for (Question question : questions) {
			// className.equals(...) stays false for a question with no class name, instead of
			// throwing.
			count += className.equals(question.getClassName()) ? 1 : 0;
		}
		return count;
	}

	static View currentSlide(Activity exam) {
		// The animator's current child is the slide on screen.
		return ((ViewAnimator) exam.findViewById(R.id.viewAnimator1)).getCurrentView();
	}

	static String value(String sql) {
		// Queries the app's own database helper. It returns the first column of the first row, or
		// null for an empty result; the cursor is closed either way.
		try (Cursor cursor = TestDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
				.getReadableDatabase().rawQuery(sql, null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The texts of the shown views in a view tree, in layout order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// INVISIBLE and GONE views are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		// Views with empty text add nothing, so spacers and blank labels don't shift the
		// positions.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		// Children are visited depth-first, which gives layout order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	static void idle() {
		// 10 ms of looper time and 10 ms of real sleep per call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		AppHost.sleep(10);
	}
}
