/*
 * Robolectric tests that check what the question screen speaks through text-to-speech, reading the
 * spoken list from the shadow of the last TextToSpeech instance. openSpeaking stores the TTS
 * preference, makes German available and opens the screen. It then fires the init callback with
 * SUCCESS by hand, so speech is only checked after that point. assertReadAsShown compares the most
 * recent block of read answers with the three checkboxes on screen, to prove that shuffled answers
 * are read in their shown order.
 */
package com.jalreza.de;

import static com.jalreza.de.QuestionPractiseTest.moved;
import static com.jalreza.de.QuestionPractiseTest.learn;
import static com.jalreza.de.QuestionPractiseTest.open;
import static com.jalreza.de.QuestionPractiseTest.prefs;
import static com.jalreza.de.QuestionPractiseTest.find;
import static com.jalreza.de.QuestionPractiseTest.ready;
import static com.jalreza.de.QuestionPractiseTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalreza.de.full.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** J12: reading aloud through text-to-speech when the setting is on. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {

	/**
	 * This prompt is spoken for a film question in place of the question itself.
	 */
	private static final String PROMPT = "Bitte starten Sie den Film, um sich mit der Situation vertraut zu machen.";

	/** Opens the question list with a German voice that has just come up. */
	private static Activity openSpeaking(Intent intent, boolean setting) {
		// commit() writes synchronously, so the setting is stored before the screen reads it at
		// start.
		prefs().edit().putBoolean("TTS", setting).commit();
		ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
		Activity a = open(intent);
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return a;
	}

	private static List<String> spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	/** The last answers read are the ones on the screen, in the screen's order. */
	private static void assertReadAsShown(Activity a) {
		ViewGroup answers = find(a, R.id.answersContainer);
		List<String> shown = new ArrayList<>();
		for (int i = 1; i <= 3; i++) {
			// Children 1 to 3 of the container are the answer rows, each with its checkbox first;
			// every text is padded as " text." to match the spoken form.
			shown.add(" " + ((CheckBox) ((ViewGroup) answers.getChildAt(i)).getChildAt(0)).getText() + ".");
		}
		List<String> said = spoken();
		// lastIndexOf picks the most recent reading, so after moving on the new question's answers
		// are compared, not the first question's.
		int first = said.lastIndexOf("Antwort 1 : ");
		// Each answer follows its own "Antwort n" label, so the three answers sit at offsets 1, 3
		// and 5 from the first label.
		assertEquals(shown, List.of(said.get(first + 1), said.get(first + 3), said.get(first + 5)));
	}

	@Test
	public void questionAndAnswersAreReadInTheOrderShown() throws Exception {
		ready();
		// The list holds two questions, so Next has a second question to read.
		Activity a = openSpeaking(search(0, 1, 9), true);
		assertTrue(spoken().contains("Frage: "));
		assertTrue(spoken().contains("Womit müssen Sie rechnen, wenn Kinder am Fahrbahnrand spielen?"));
		assertTrue(spoken().contains("Häufig falsch beantwortet: Kinder sind unberechenbar."));
		assertReadAsShown(a);

		find(a, R.id.qNextButton).performClick();
		moved(a);
		assertTrue(spoken().contains("Wie können Sie Kraftstoff sparen?"));
		assertReadAsShown(a);
	}

	@Test
	public void tipNumberResultAndFilmPromptAreSpokenAndNothingWithTheSettingOff() throws Exception {
		ready();
		Activity a = openSpeaking(learn(0, 6), true);
		assertTrue(spoken().contains("Frage: Sie fahren mit 100 km/h. Wie lang ist nach der Faustformel der Bremsweg bei einer normalen Bremsung?"));
		find(a, R.id.qInfoButton).performClick();
		assertTrue(spoken().contains("Faustformel für den Bremsweg: Geschwindigkeit durch zehn, das Ergebnis mit sich selbst malnehmen. Bei 100 km/h sind das 100 Meter."));
		((EditText) find(a, R.id.input1)).setText("90");
		find(a, R.id.qAnswerButton).performClick();
		List<String> said = spoken();
		// The result is spoken as four pieces: a label and the typed value, then a label and the
		// right value, each value with "m" appended.
		assertEquals(List.of("Ihre antwort ", "90m", "Richtige antwort ", "100m"), said.subList(said.size() - 4, said.size()));

		Activity film = openSpeaking(search(0, 2), true);
		assertTrue(spoken().contains(PROMPT));
		// A film question speaks only the prompt; the question text waits until the film has been
		// started and the question shown.
		assertFalse(spoken().contains("Frage: "));
		find(film, R.id.playVideoButton).performClick();
		find(film, R.id.showQuestionButton).performClick();
		assertTrue(spoken().contains("Sie fahren auf einer Landstraße. Wie verhalten Sie sich in dieser Situation?"));

		Activity quiet = openSpeaking(learn(0, 0), false);
		find(quiet, R.id.qInfoButton).performClick();
		// spoken() now reads the quiet screen's instance; with the setting off, nothing but empty
		// strings may have been spoken, so empty entries are filtered out before comparing.
		assertEquals(List.of(), spoken().stream().filter(t -> !t.isEmpty()).collect(Collectors.toList()));
	}
}
