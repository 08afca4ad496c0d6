/*
 * Helpers and tests for QuestionActivity: opening question lists from the intents that other
 * screens send, ticking and checking answers, moving with buttons and swipes, list modes and
 * rotation. ready() prepares a database with class B and a fixed question order. open() builds the
 * activity as Android would. until(), idle() and moved() drive the main looper and real time so
 * that background work, such as building neighbour questions, can finish. Results are read both
 * from the screen, through find() and text(), and from ZQUESTIONSTATS, through stat().
 */
package com.jalreza.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.jalreza.de.full.R;
import com.jalreza.de.units.TestDatabaseHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J9: practising questions in QuestionActivity. */
@RunWith(RobolectricTestRunner.class)
public class QuestionPractiseTest {

	/** A new process whose question database is ready, with class B chosen and questions in order. */
	static void ready() throws Exception {
		AppHost host = new AppHost();
		// Random order is turned off, so the question counts and numbers the tests expect are
		// fixed.
		prefs().edit().putBoolean("classB", true).putBoolean("settingsRandomQuestions", false).commit();
		host.withDatabase();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userDetails", Context.MODE_PRIVATE);
	}

	/** The intent LearnActivity sends for a row: chapter (0 all), list mode, theory flag. */
	static Intent learn(int catalog, int type) {
		return new Intent(RuntimeEnvironment.getApplication(), QuestionActivity.class)
				.putExtra("catalog", catalog).putExtra("type", type).putExtra("theorie", false);
	}

	/** Runs the main looper and the background tasks until the condition holds (at most 10 s). */
	static void until(BooleanSupplier condition) {
		// At most 100 rounds of about 100 ms each, giving 10 s. The final assertion fails if the
		// condition still does not hold.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			idle(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits until the screen takes the next move: the neighbour questions are built. */
	static void moved(Activity a) {
		// navigationLock is read by reflection; a free permit is taken to mean the screen will
		// accept the next move.
		until(() -> ((Semaphore) ReflectionHelpers.getField(a, "navigationLock")).availablePermits() > 0);
	}

	/** Runs the main looper and the background tasks for about the given time. */
	static void idle(long millis) {
		for (long t = 0; t < millis; t += 100) {
			// idleFor moves the looper's clock forward, and the real sleep gives background
			// threads time to run. With millis 0 the loop is skipped and only the final idle runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			AppHost.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** QuestionActivity built with the intent the app sends, as Android starts it. */
	static QuestionActivity open(Intent intent) {
		ActivityController<QuestionActivity> controller = Robolectric.buildActivity(QuestionActivity.class, intent).create();
		// onCreate may finish the activity, for example when the list is empty; the caller then
		// checks isFinishing.
		if (!controller.get().isFinishing()) {
			// Android skips the rest when onCreate finishes the activity
			controller.start().postCreate(null).resume().visible();
			idle(0);
		}
		return controller.get();
	}

	/** The intent SearchActivity sends for a tapped result. */
	static Intent search(int index, Integer... ids) {
		// qIndex is a position in the qids list, so search(1, 9, 13) opens question 13 as the
		// second of two.
		return new Intent(RuntimeEnvironment.getApplication(), QuestionActivity.class).putExtra("searchString", "x")
				.putIntegerArrayListExtra("qids", new ArrayList<>(Arrays.asList(ids))).putExtra("qIndex", index);
	}

	/** The intent MostWrongActivity sends for the first question of the always-wrong bucket. */
	static Intent mostWrong() {
		return new Intent(RuntimeEnvironment.getApplication(), QuestionActivity.class).putExtra("mode", 1)
				.putExtra("mostWrongMode", MostWrongActivity.MODE_WRONG_100).putExtra("qIndex", 0);
	}

	/** A fling over the question, as the user swipes from fromX to toX. */
	static void swipe(Activity a, float fromX, float toX) {
		View view = a.findViewById(R.id.qAnimator);
		View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
		// Down at fromX, a move halfway and up at toX over 100 ms. Going from 300 to 50 moves to
		// the next question, and going from 50 to 300 moves to the previous one.
		listener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		listener.onTouch(view, MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		listener.onTouch(view, MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 100, 0));
		moved(a);
	}

	static int color(View view) {
		// Only works when the background is a ColorDrawable, as it is for the answer colours
		// checked here.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	static int buttonDrawable(Activity a, int box) {
		// Returns the drawable resource the checkbox button was created from, which tells right
		// and wrong marks apart.
		return shadowOf(((CheckBox) find(a, box)).getButtonDrawable()).getCreatedFromResId();
	}

	/** The view on the question shown, or else on the screen around it. */
	@SuppressWarnings("unchecked")
	static <T extends View> T find(Activity a, int id) {
		// The animator holds more than one question view. The shown one is searched first so that
		// an id found on several of them resolves to the current question.
		View view = ((ViewAnimator) a.findViewById(R.id.qAnimator)).getCurrentView().findViewById(id);
		return (T) (view != null ? view : a.findViewById(id));
	}

	static String text(Activity a, int id) {
		return ((TextView) find(a, id)).getText().toString();
	}

	static String stat(String column, int question) {
		try (Cursor c = TestDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT " + column + " FROM ZQUESTIONSTATS WHERE ZQUESTION = " + question, null)) {
			// null when the question has no stats row yet.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Test
	public void tickingTheRightAnswerAndCheckingStoresItAndShowsItRight() throws Exception {
		ready();
		Activity a = open(learn(0, 0));
		assertEquals("1.1.02-001", text(a, R.id.qNumber));
		assertEquals("1", text(a, R.id.qCounter));
		// With class B chosen and mode 0 for all chapters, the list holds 13 questions.
		assertEquals("13", text(a, R.id.qCounterAll));
		assertTrue(text(a, R.id.qQuestion).startsWith("Womit müssen Sie rechnen"));

		find(a, R.id.checkBox1).performClick();
		find(a, R.id.qAnswerButton).performClick();

		assertEquals(a.getString(R.string.rightAnswer), ShadowToast.getTextOfLatestToast());
		assertEquals("1", stat("ZRIGHTCOUNT", 1));
		assertEquals("1", stat("ZLASTRESULT", 1));
		assertEquals(R.drawable.custom_checkbox_right, buttonDrawable(a, R.id.checkBox1));
		// After checking, the ticked right answer is marked right and the unticked box 2 is marked
		// wrong.
		assertEquals(R.drawable.custom_checkbox_wrong, buttonDrawable(a, R.id.checkBox2));

		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void aListOpenedWithoutExtrasChecksAndMarksItsQuestions() throws Exception {
		ready();
		Activity a = open(new Intent(RuntimeEnvironment.getApplication(), QuestionActivity.class));
		find(a, R.id.checkBox1).performClick();
		find(a, R.id.qAnswerButton).performClick();
		assertEquals(a.getString(R.string.rightAnswer), ShadowToast.getTextOfLatestToast());
		find(a, R.id.qHardButton).performClick();
		// qHardButton marks the question difficult in its stats row.
		assertEquals("1", stat("ZDIFFICULT", 1));
	}

	@Test
	public void nextOrSwipeWithATickedAnswerChecksItFirstAndMovesOnOnlyWhenRight() throws Exception {
		ready();
		Activity a = open(search(0, 1, 9));
		find(a, R.id.checkBox2).performClick();
		// With an answer ticked, Next checks it first. A wrong answer keeps the screen on question
		// 1, and only the second press moves on.
		find(a, R.id.qNextButton).performClick();
		moved(a);
		assertEquals(a.getString(R.string.wrongAnswer), ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(a, R.id.qCounter));
		find(a, R.id.qNextButton).performClick();
		moved(a);
		assertEquals("1.5.01-009", text(a, R.id.qNumber));

		find(a, R.id.checkBox1).performClick();
		find(a, R.id.checkBox2).performClick();
		find(a, R.id.checkBox3).performClick();
		// The swipe checks the three ticked answers first; they are right for question 9, and in
		// this two-item list the screen wraps back to question 1.
		swipe(a, 300, 50);
		assertEquals("1", stat("ZRIGHTCOUNT", 9));
		assertEquals("1.1.02-001", text(a, R.id.qNumber));
	}

	@Test
	public void wrongAnswerIsCountedAndShownRedThenSwipesAndNextMoveRoundTheList() throws Exception {
		ready();
		Activity a = open(learn(0, 0));
		find(a, R.id.checkBox1).performClick();
		find(a, R.id.checkBox2).performClick();
		find(a, R.id.qAnswerButton).performClick();

		assertEquals(a.getString(R.string.wrongAnswer), ShadowToast.getTextOfLatestToast());
		assertEquals("1", stat("ZWRONGCOUNT", 1));
		assertEquals("0", stat("ZLASTRESULT", 1));
		// After a wrong answer the question turns light red and the answer boxes are disabled.
		assertEquals(a.getColor(R.color.lightRed), color(find(a, R.id.qAnimator)));
		assertFalse(find(a, R.id.checkBox1).isEnabled());

		// swipe right from the first question wraps to the last, swipe left back to the first
		swipe(a, 50, 300);
		assertEquals("13", text(a, R.id.qCounter));
		assertEquals("2.5.01-103", text(a, R.id.qNumber));
		// The question at the end of the list was not answered wrongly, so it is shown in light
		// green.
		assertEquals(a.getColor(R.color.lightGreen), color(find(a, R.id.qAnimator)));
		swipe(a, 300, 50);
		assertEquals("1.1.02-001", text(a, R.id.qNumber));
		find(a, R.id.qNextButton).performClick();
		moved(a);
		assertEquals("2", text(a, R.id.qCounter));
		assertEquals("1.1.07-002", text(a, R.id.qNumber));

		find(a, R.id.qCancelButton).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void eachListModeOpensItsQuestions() throws Exception {
		ready();
		TestDatabaseHelper db = TestDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		db.addWrongAnswer(9);
		db.addRightAnswer(14);
		// Each row holds the chapter, the list mode, the expected number of questions and the
		// expected first question number. The mode is also used as the assertion message.
		String[][] lists = {
				// chapter 1.1, answered, right, wrong, unanswered, number input, variations, film
				{ "11", "0", "2", "1.1.02-001" }, { "0", "1", "2", "1.5.01-009" }, { "0", "2", "1", "2.2.05-104" },
				{ "0", "3", "1", "1.5.01-009" }, { "0", "5", "11", "1.1.02-001" }, { "0", "6", "2", "1.2.04-008" },
				{ "0", "7", "3", "1.2.03-003-M" }, { "0", "8", "2", "1.1.07-002" } };
		for (String[] list : lists) {
			Activity a = open(learn(Integer.parseInt(list[0]), Integer.parseInt(list[1])));
			assertEquals(list[1], list[2], text(a, R.id.qCounterAll));
			assertEquals(list[1], list[3], text(a, R.id.qNumber));
		}
		Intent theory = learn(2, 0).putExtra("theorie", true);
		assertEquals("4", text(open(theory), R.id.qCounterAll));
		// Opens the second of two search results, so the counter shows 2.
		Activity found = open(search(1, 9, 13));
		assertEquals("2.5.01-103", text(found, R.id.qNumber));
		assertEquals("2", text(found, R.id.qCounter));
		assertEquals("1.5.01-009", text(open(mostWrong()), R.id.qNumber));
		// no question marked difficult: the list closes at once
		assertTrue(open(learn(0, 4)).isFinishing());
	}

	@Test
	public void rightAnswerDropsTheQuestionFromTheMostWrongListAndTheEmptyListCloses() throws Exception {
		ready();
		// One wrong answer puts question 1 alone in the always-wrong list. Answering it right
		// empties the list, so Next shows a dialog, and confirming it finishes the screen with
		// result 1234.
		TestDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addWrongAnswer(1);
		Activity a = open(mostWrong());
		find(a, R.id.checkBox1).performClick();
		find(a, R.id.qAnswerButton).performClick();
		find(a, R.id.qNextButton).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.cNO_QUESTION_FOUND2), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(a.isFinishing());
		assertEquals(1234, shadowOf(a).getResultCode());
	}

	@Test
	public void turningTheDeviceKeepsTheQuestionAndItsTickedAnswer() throws Exception {
		ready();
		ActivityController<QuestionActivity> screen = Robolectric.buildActivity(QuestionActivity.class, search(0, 1, 9, 14))
				.setup();
		idle(0);
		find(screen.get(), R.id.qNextButton).performClick();
		moved(screen.get());
		find(screen.get(), R.id.checkBox2).performClick();

		// recreate() tears the activity down and builds it again as a rotation would. The second
		// question and its ticked box 2 must come back.
		screen.recreate();
		idle(0);
		assertEquals("1.5.01-009", text(screen.get(), R.id.qNumber));
		assertEquals("2", text(screen.get(), R.id.qCounter));
		assertTrue(((CheckBox) find(screen.get(), R.id.checkBox2)).isChecked());
	}
}
