/*
 * Tests the learn menu and chapter screens. The chosen classes are put into shared preferences and
 * answers into the test database, then the rows' count labels are read and rows are clicked.
 * click() catches the intent the app asks to start without launching it, so its target and extras
 * can be checked, while host.open starts a screen for real. Rows are found by their exact visible
 * text, climbing from that text view to the nearest view with a click listener.
 */
package com.jalreza.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalreza.de.full.R;
import com.jalreza.de.units.TestDatabaseHelper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J7: the learn menu with its counted rows, chapter groups, chapter view and most-wrong row. */
@RunWith(RobolectricTestRunner.class)
public class LearnMenuTest {

	/** A new process whose user has chosen the given classes, with the question database copied. */
	static AppHost host(String... classes) {
		AppHost host = new AppHost();
		Context context = RuntimeEnvironment.getApplication();
		// Each class becomes a key like "classB" in the "userDetails" preferences. commit writes
		// synchronously, so the values are in place before any screen reads them.
		SharedPreferences prefs = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		for (String name : classes) {
			editor.putBoolean("class" + name, true);
		}
		editor.commit();
		// withDatabase copies the question database and returns the same host.
		return host.withDatabase();
	}

	static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	/** The clickable row that shows the text. */
	static View row(View root, String text) {
		View found = find(root, text);
		// Climbs to the first ancestor with a click listener. If no view shows the text, the
		// result is null.
		while (found != null && !found.hasOnClickListeners()) {
			found = (View) found.getParent();
		}
		return found;
	}

	private static View find(View view, String text) {
		// Needs the whole text to match. The search is depth-first and returns the first match in
		// layout order.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the view and returns the screen the app asks for, without starting it. */
	static Intent click(View view) {
		view.performClick();
		// Runs the posted work, then takes the next recorded start request, which is null when the
		// click started nothing.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String count(Activity learn, int row) {
		// Rows carry the tag "item" plus their index; the count label sits inside the row.
		return ((TextView) learn.getWindow().getDecorView().findViewWithTag("item" + row)
				.findViewById(R.id.learnMenuItemCount)).getText().toString();
	}

	@Test
	public void overviewCountsAnsweredQuestionsAndOpensARowsQuestions() {
		AppHost host = host("B");
		TestDatabaseHelper db = TestDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		// Three answered questions: two right (1 and 6) and one wrong (2). Rows 1, 2 and 3 must
		// count 3, 2 and 1.
		db.addRightAnswer(1);
		db.addRightAnswer(6);
		db.addWrongAnswer(2);
		Activity learn = host.open(intent(LearnActivity.class));

		assertTrue(host.texts().contains("Ersterwerb Klasse B"));
		String[] rows = learn.getResources().getStringArray(R.array.learnMenuTexts);
		assertEquals("(3)", count(learn, 1));
		assertEquals("(2)", count(learn, 2));
		assertEquals("(1)", count(learn, 3));
		// Strips the parentheses, so "(N)" gives N. Row 5 must count the N - 3 questions still
		// unanswered.
		int all = Integer.parseInt(count(learn, 0).replaceAll("\\D", ""));
		assertEquals("(" + (all - 3) + ")", count(learn, 5));

		// The row with text rows[3] asks for QuestionActivity with type 3 and catalog 0.
		Intent questions = click(row(learn.getWindow().getDecorView(), rows[3]));
		assertEquals(QuestionActivity.class.getName(), questions.getComponent().getClassName());
		assertEquals(3, questions.getIntExtra("type", -1));
		assertEquals(0, questions.getIntExtra("catalog", -1));

		Intent mostWrong = click(row(learn.getWindow().getDecorView(), rows[9]));
		assertEquals(MostWrongActivity.class.getName(), mostWrong.getComponent().getClassName());
	}

	@Test
	public void rowWithoutQuestionsShowsNoQuestionFoundUntilComingBackAfterAnAnswer() {
		AppHost host = host("B");
		Activity learn = host.open(intent(LearnActivity.class));
		View wrong = row(learn.getWindow().getDecorView(), learn.getResources().getStringArray(R.array.learnMenuTexts)[3]);

		// With no wrong answer yet, the click starts nothing and a dialog says no question was
		// found.
		assertNull(click(wrong));
		assertEquals(learn.getString(R.string.cNO_QUESTION_FOUND),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		TestDatabaseHelper.getInstance(learn).addWrongAnswer(1);
		// Opening and finishing another screen makes the learn menu resume. It must count again
		// and now show the new wrong answer.
		host.open(intent(SearchActivity.class)).finish();
		assertEquals(learn, host.settle());
		assertEquals("(1)", count(learn, 3));
		assertEquals(QuestionActivity.class.getName(), click(wrong).getComponent().getClassName());
	}

	@Test
	public void chapterOpensItsViewAndAnEmptyChapterOpensAfterTheDialog() {
		AppHost host = host("B");
		Activity learn = host.open(intent(LearnActivity.class));

		Intent chapter = click(row(learn.getWindow().getDecorView(), "1.1"));
		// Chapter "1.1" is passed as catalog 11, and "1.6" below as 16.
		assertEquals(11, chapter.getIntExtra("catalog", 0));
		Activity view = host.open(chapter);
		assertEquals("1.1 " + learn.getResources().getStringArray(R.array.catalog1Texts)[0],
				((TextView) view.findViewById(R.id.toolbarTitle)).getText().toString());
		// The chapter view reuses the row tags; row 0 counts 2 questions, and it has no row with
		// tag item9.
		assertEquals("(2)", count(view, 0));
		assertNull(view.getWindow().getDecorView().findViewWithTag("item9"));

		// An empty chapter shows the dialog first and starts its view only after the positive
		// button.
		assertNull(click(row(learn.getWindow().getDecorView(), "1.6")));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(learn.getString(R.string.cNO_QUESTION_FOUND), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(16, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
				.getIntExtra("catalog", 0));
	}
}
