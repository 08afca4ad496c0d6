/*
 * Robolectric tests that drive the question screen's toolbar tools through helpers imported from
 * QuestionPractiseTest. Each test calls ready(), opens a screen for an intent built by learn() or
 * search(), clicks a tool, and checks the toast, toolbar colour, visibility or stored counter it
 * leaves. The tip tests share tipWithComments, which starts a WebServer holding comments, opens
 * the tip dialog and returns the last URL loaded into its WebView, so each comment test compares
 * only that JavaScript call. The picture test replays raw touch events, built by fingers, against
 * the full-screen ZoomableImageView.
 */
package com.jalreza.de;

import static com.jalreza.de.QuestionPractiseTest.color;
import static com.jalreza.de.QuestionPractiseTest.learn;
import static com.jalreza.de.QuestionPractiseTest.open;
import static com.jalreza.de.QuestionPractiseTest.find;
import static com.jalreza.de.QuestionPractiseTest.ready;
import static com.jalreza.de.QuestionPractiseTest.search;
import static com.jalreza.de.QuestionPractiseTest.stat;
import static com.jalreza.de.QuestionPractiseTest.text;
import static com.jalreza.de.QuestionPractiseTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.jalreza.de.full.R;
import com.jalreza.de.server.WebServer;
import com.jalreza.de.units.ZoomableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J10: marking difficult, the variation star, the tip dialog with its comments and the zoomable picture. */
@RunWith(RobolectricTestRunner.class)
public class QuestionToolsTest {

	@Test
	public void markingDifficultIsStoredAndUnmarkingInTheDifficultListDropsTheQuestion() throws Exception {
		ready();
		Activity a = open(learn(0, 0));
		find(a, R.id.qHardButton).performClick();
		assertEquals(a.getString(R.string.markedAsDifficult), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getColor(R.color.yellow), color(find(a, R.id.qTopToolbar)));
		// The mark is read back from the stored statistics of question 1, not just from the
		// toolbar colour, so it must have been written.
		assertEquals("1", stat("ZDIFFICULT", 1));

		// The list opened with learn(0, 4) shows only the one marked question, as its counter of
		// "1" proves.
		Activity difficult = open(learn(0, 4));
		assertEquals("1", text(difficult, R.id.qCounterAll));
		assertEquals(a.getColor(R.color.yellow), color(find(difficult, R.id.qTopToolbar)));
		find(difficult, R.id.qHardButton).performClick();
		assertEquals(a.getString(R.string.unMarkedAsDifficult), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getColor(R.color.lightGrey), color(find(difficult, R.id.qTopToolbar)));
		assertEquals("0", stat("ZDIFFICULT", 1));
		// After unmarking, the list has nothing left to move to, so Next ends in the no-question
		// dialog rather than another question.
		find(difficult, R.id.qNextButton).performClick();
		assertEquals(a.getString(R.string.cNO_QUESTION_FOUND2),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void starSwapsAMasterQuestionForOneOfItsVariations() throws Exception {
		ready();
		Activity plain = open(search(0, 1));
		// A question without variations hides the star but keeps its place, because it is
		// INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, find(plain, R.id.qStarButton).getVisibility());

		Activity a = open(search(0, 3));
		assertEquals(View.VISIBLE, find(a, R.id.qStarButton).getVisibility());
		assertTrue(text(a, R.id.qQuestion).contains("50 km/h"));
		find(a, R.id.qStarButton).performClick();

		// Which variation replaces the master is not fixed, so the test accepts either number and
		// derives the expected speed and answer box from its last two digits.
		String number = text(a, R.id.qNumber);
		assertTrue(number, number.equals("1.2.03-003-M-01") || number.equals("1.2.03-003-M-02"));
		assertTrue(text(a, R.id.qQuestion).contains(number.endsWith("01") ? "70 km/h" : "100 km/h"));
		assertEquals(View.VISIBLE, find(a, R.id.qAnswerButton).getVisibility());

		// the variation's own right answer counts, for the variation
		find(a, number.endsWith("01") ? R.id.checkBox2 : R.id.checkBox3).performClick();
		find(a, R.id.qAnswerButton).performClick();
		assertEquals(a.getString(R.string.rightAnswer), ShadowToast.getTextOfLatestToast());
		// The right answer is counted under the variation's own id, 4 for "-01" and 5 for "-02",
		// not under the master question.
		assertEquals("1", stat("ZRIGHTCOUNT", number.endsWith("01") ? 4 : 5));
	}

	/**
	 * Opens the tip of the first question (id 1) while the comment server's stand-in holds the
	 * given comments of question 1, and returns the URL that hands the page the comments.
	 */
	private static String tipWithComments(String... comments) throws Exception {
		WebServer server = new WebServer();
		for (String comment : comments) {
			server.addComment(1, comment);
		}
		// A comment for question 2 is also stored, so each expected URL also shows that only
		// question 1's comments are handed over.
		server.addComment(2, "<p>zu einer anderen Frage</p>");
		// The server is stopped in the finally block, so a failing assertion cannot leave it
		// running into the next test.
		server.start();
		try {
			ready();
			Activity a = open(learn(0, 0));
			find(a, R.id.qInfoButton).performClick();
			Dialog tip = ShadowDialog.getLatestDialog();
			assertTrue(tip.isShowing());
			WebView web = tip.findViewById(R.id.tipWebView);
			// The page arrives through loadDataWithBaseURL and must already hold the tip text and
			// the appendComments function before any comments come.
			String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
			assertTrue(html, html.contains("Rechnen Sie deshalb immer damit, dass sie plötzlich auf die Fahrbahn laufen."));
			assertTrue(html, html.contains("function appendComments("));
			// The comments follow later as a javascript: URL, so the helper waits until one has
			// been loaded before closing the dialog.
			until(() -> shadowOf(web).getLastLoadedUrl() != null);
			tip.findViewById(R.id.closeDialog).performClick();
			assertFalse(tip.isShowing());
			return shadowOf(web).getLastLoadedUrl();
		} finally {
			server.stop();
		}
	}

	@Test
	public void tipButtonShowsTheExplanationAndTheQuestionsComments() throws Exception {
		// Each comment is wrapped in a commentbox div, with double quotes and every "/"
		// backslash-escaped, and the pieces are joined in the order they were added into one
		// single-quoted argument.
		assertEquals("javascript:appendComments('<div class=\\\"commentbox\\\"><p>Erst bremsen, dann schauen.<\\/p><\\/div>"
				+ "<div class=\\\"commentbox\\\"><p>Kinder sind unberechenbar.<\\/p><\\/div>');",
				tipWithComments("<p>Erst bremsen, dann schauen.</p>", "<p>Kinder sind unberechenbar.</p>"));
	}

	@Test
	public void aCommentWithAQuoteOrAPercentIsHandedOverAsAStringLiteral() throws Exception {
		// The single quote becomes \' so the literal stays closed, and each % is encoded as %25,
		// so "%27" arrives as "%2527" and cannot turn into a quote when the URL is decoded.
		assertEquals("javascript:appendComments('<div class=\\\"commentbox\\\"><p>Nicht \\'vielleicht\\' sagen, nicht %2527vielleicht%2527.<\\/p><\\/div>');",
				tipWithComments("<p>Nicht 'vielleicht' sagen, nicht %27vielleicht%27.</p>"));
	}

	@Test
	public void aQuestionWithoutCommentsIsHandedNone() throws Exception {
		// With no comments, appendComments is still called, with an empty string.
		assertEquals("javascript:appendComments('');", tipWithComments());
	}

	/** A touch event of one finger, or two, at the given x, y pairs. */
	private static MotionEvent fingers(int action, float... xy) {
		// Coordinates come in x, y pairs, so the pointer count is half the number of floats;
		// pointer ids run 0, 1 in order.
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[p.length];
		for (int i = 0; i < p.length; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		// Down time and event time are both 0, and the x and y precision are 1; meta state, button
		// state, device, edge flags, source and flags are all 0.
		return MotionEvent.obtain(0, 0, action, p.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void tappingThePictureShowsItFullScreenAndATapNotAPinchClosesIt() throws Exception {
		VideoQuestionTest.expansionFile();
		ready();
		Activity a = open(search(0, 7));
		ImageView picture = find(a, R.id.qImage);
		// The picture does not appear at once, so the test waits until it is visible before
		// clicking it.
		until(() -> picture.getVisibility() == View.VISIBLE);
		assertTrue(picture.getDrawable() != null);

		picture.performClick();
		Dialog full = ShadowDialog.getLatestDialog();
		assertTrue(full.isShowing());
		// The zoom view is the first child of the dialog's content frame.
		View zoom = ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(zoom instanceof ZoomableImageView);
		// a pinch with the first finger held still
		zoom.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 100, 100));
		// Shifting 1 left by 8 puts pointer index 1 into the action, so the second finger is the
		// one going down here and coming up two events later.
		zoom.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 100, 100, 300, 300));
		zoom.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 100, 100, 400, 400));
		zoom.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | 1 << 8, 100, 100, 400, 400));
		// The last finger lifts only one pixel from where the first went down, so the dialog still
		// showing proves the pinch itself stops this from counting as a tap.
		zoom.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 101, 100));
		assertTrue(full.isShowing());
		// A single down and up, 50 ms apart and one or two pixels off, is a tap and closes the
		// dialog.
		zoom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		zoom.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 102, 101, 0));
		assertFalse(full.isShowing());
	}
}
