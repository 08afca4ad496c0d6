/*
 * Tests MostWrongActivity: counters for the wrong and right buckets are built from stored answers,
 * and tapping a bucket opens its list. A row in the list opens its question, and an empty bucket
 * only shows a dialog. Answers are written straight through TestDatabaseHelper, then screens are
 * opened and clicked with the host, intent and click helpers of LearnMenuTest.
 */
package com.jalreza.de;

import static com.jalreza.de.LearnMenuTest.click;
import static com.jalreza.de.LearnMenuTest.host;
import static com.jalreza.de.LearnMenuTest.intent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreza.de.full.R;
import com.jalreza.de.units.TestDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J16: the most-wrong buckets, a bucket's list, opening a question and the empty-bucket dialog. */
@RunWith(RobolectricTestRunner.class)
public class MostWrongTest {

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		// Searches the whole window, so ids inside the toolbar resolve as well.
		return text(activity.getWindow().getDecorView(), id);
	}

	@Test
	public void bucketsCountAnswersAndAListOpensItsQuestion() {
		AppHost host = host("B");
		TestDatabaseHelper db = TestDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		// Question 9 is wrong twice and never right, and question 1 is wrong once, so both land in
		// the always-wrong bucket ([2]). Question 2 is wrong once and right once, which puts it in
		// the 50–100 bucket ([1]). Questions 6, 8 and 12 are only right, giving the right counter
		// [3].
		db.addWrongAnswer(9);
		db.addWrongAnswer(9);
		db.addWrongAnswer(1);
		db.addWrongAnswer(2);
		db.addRightAnswer(2);
		db.addRightAnswer(6);
		db.addRightAnswer(8);
		db.addRightAnswer(12);
		db.addWrongAnswer(26); // a class C question, not counted for B
		Activity menu = host.open(intent(MostWrongActivity.class));
		assertEquals("[2]", text(menu, R.id.mostWrong100Counter));
		assertEquals("[1]", text(menu, R.id.mostWrong50100Counter));
		assertEquals("[0]", text(menu, R.id.mostWrong2550Counter));
		assertEquals("[0]", text(menu, R.id.mostWrong25Counter));
		assertEquals("[3]", text(menu, R.id.mostRightCounter));

		Intent bucket = click(menu.findViewById(R.id.mostWrong100));
		// The always-wrong bucket is sent with mode 1.
		assertEquals(1, bucket.getIntExtra("mode", 0));
		Activity list = host.open(bucket);
		assertEquals(list.getString(R.string.cMOSTWRONG100), text(list, R.id.toolbarTitle));
		ListView rows = list.findViewById(R.id.listView);
		assertEquals(2, rows.getAdapter().getCount());
		// Row 0 counts two wrong out of two answers, which matches question 9. Row 1 is question 1
		// with one wrong out of one.
		assertTrue(text(rows.getAdapter().getView(0, null, rows), R.id.mostWrongCounterTv).contains("2 von 2"));
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals("1.1.02-001", text(row, R.id.mostWrongCatalogTv));
		assertTrue(text(row, R.id.mostWrongQuestionTv).startsWith("Womit müssen Sie rechnen, wenn Kinder"));
		assertTrue(text(row, R.id.mostWrongCounterTv).contains("1 von 1"));

		shadowOf(rows).performItemClick(1);
		// The question is opened for a result, so the list can react when it comes back.
		Intent question = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(1, question.getIntExtra("mostWrongMode", 0));
		host.open(question);
		assertTrue(host.texts().contains("Womit müssen Sie rechnen, wenn Kinder am Fahrbahnrand spielen?"));
		// Handing the list result code 1234 must finish it; QuestionActivity returns that code
		// when its most-wrong list runs empty.
		shadowOf(list).receiveResult(question, 1234, null);
		assertTrue(list.isFinishing());
	}

	@Test
	public void emptyBucketShowsItsDialog() {
		Activity menu = host("B").open(intent(MostWrongActivity.class));

		// The 25–50 bucket has no answers here, so clicking it starts nothing and only shows its
		// dialog.
		assertNull(click(menu.findViewById(R.id.mostWrong2550)));
		assertEquals(menu.getString(R.string.cNO_Q_MOSTWRONG2550),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
