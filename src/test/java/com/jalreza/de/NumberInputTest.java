/*
 * Tests number answers: touching an input field opens a NumberKeyboardDialog, and its keys are fed
 * in by matching their labels. The typed text is copied back to the field when the dialog closes,
 * and the answer button then checks it and fills the right-value fields. Questions are opened with
 * QuestionPractiseTest's ready, open, learn and search helpers.
 */
package com.jalreza.de;

import static com.jalreza.de.QuestionPractiseTest.learn;
import static com.jalreza.de.QuestionPractiseTest.open;
import static com.jalreza.de.QuestionPractiseTest.find;
import static com.jalreza.de.QuestionPractiseTest.ready;
import static com.jalreza.de.QuestionPractiseTest.search;
import static com.jalreza.de.QuestionPractiseTest.stat;
import static com.jalreza.de.QuestionPractiseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.MotionEvent;
import android.view.View;

import com.jalreza.de.full.R;
import com.jalreza.de.units.NumberKeyboardDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J13: number answers typed on the NumberKeyboardDialog that an EditTextDecimal opens. */
@RunWith(RobolectricTestRunner.class)
public class NumberInputTest {

	private static void touch(View input) {
		// A down and an up at the same point, 10 ms apart, count as a tap on the field.
		input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		input.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** Touches the field and types the labels on the number keyboard that comes up. */
	private static NumberKeyboardDialog type(Activity a, int field, String... labels) {
		touch(find(a, field));
		// The field opens its keyboard as the newest dialog, so the latest dialog is taken to be
		// it.
		NumberKeyboardDialog dialog = (NumberKeyboardDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Keyboard keyboard = ((KeyboardView) dialog.findViewById(R.id.keyboardView)).getKeyboard();
		for (String label : labels) {
			for (Keyboard.Key key : keyboard.getKeys()) {
				// key.label is a CharSequence, so it is turned into a String before comparing.
				// Every key whose label matches is fired, since the loop does not stop at the
				// first match.
				if (label.equals(String.valueOf(key.label))) {
					dialog.onKey(key.codes[0], key.codes); // as the KeyboardView reports a pressed key
				}
			}
		}
		return dialog;
	}

	@Test
	public void numberTypedOnTheKeyboardIsCheckedAndTheRightValueShown() throws Exception {
		ready();
		Activity a = open(learn(0, 6));
		assertEquals("1.2.04-008", text(a, R.id.qNumber));
		assertEquals("m", text(a, R.id.inputText2));
		// This question has a single number field, so the second one stays hidden.
		assertEquals(View.GONE, find(a, R.id.input2).getVisibility());

		NumberKeyboardDialog keys = type(a, R.id.input1, "1", "0", "0");
		assertEquals("100", keys.decimalInput.getText().toString());
		// The dialog's own button closes it and copies the typed "100" into the field.
		keys.findViewById(R.id.btn).performClick();
		assertFalse(keys.isShowing());
		assertEquals("100", text(a, R.id.input1));

		find(a, R.id.qAnswerButton).performClick();
		assertEquals(a.getString(R.string.rightAnswer), ShadowToast.getTextOfLatestToast());
		assertEquals("1", stat("ZRIGHTCOUNT", 8));
		assertEquals(View.VISIBLE, find(a, R.id.ll2).getVisibility());
		assertEquals("100", text(a, R.id.input1_right));
		// the right answer is shown, not typed: touching it opens no keypad
		touch(find(a, R.id.input1_right));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void decimalCommaIsTypedOnceDeleteTakesBackAndTheCommaValueIsRight() throws Exception {
		ready();
		Activity a = open(search(0, 12));
		// The second comma is ignored, so "8", "0", ",", ",", "0" gives "80,0". Dismissing the
		// dialog also carries the text into the field.
		type(a, R.id.input1, "8", "0", ",", ",", "0").dismiss();
		assertEquals("80,0", text(a, R.id.input1));
		// "55" loses its last digit to the delete key, and the "0" after it makes "50".
		NumberKeyboardDialog keys = type(a, R.id.input2, "5", "5", "⌫", "0");
		assertEquals("50", keys.decimalInput.getText().toString());
		keys.dismiss();
		assertEquals("50", text(a, R.id.input2));

		find(a, R.id.qAnswerButton).performClick();
		assertEquals(a.getString(R.string.rightAnswer), ShadowToast.getTextOfLatestToast());
		// "80,0" is accepted as right, and the right value is shown as "80".
		assertEquals("80", text(a, R.id.input1_right));
		assertEquals("50", text(a, R.id.input2_right));
	}
}
