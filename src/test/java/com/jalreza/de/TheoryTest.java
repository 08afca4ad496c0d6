/*
 * One Robolectric test walks from the theory overview to a theme's text and on to its questions,
 * using the `LearnMenuTest` helpers. A host with classes A and B opens `LearnActivity` with
 * `theorie` 0 as the overview. The test checks the theme names, the per-class section titles and
 * their order, and that themes of other classes are left out. It then clicks a theme row, opens
 * the intent that row produced, and checks the header, the HTML, the row count and the collapsing
 * description. The first row must start `QuestionActivity` for the same catalogue.
 */
package com.jalreza.de;

import static com.jalreza.de.LearnMenuTest.click;
import static com.jalreza.de.LearnMenuTest.count;
import static com.jalreza.de.LearnMenuTest.host;
import static com.jalreza.de.LearnMenuTest.intent;
import static com.jalreza.de.LearnMenuTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalreza.de.full.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: the theory overview and a theme's text with its learn rows. */
@RunWith(RobolectricTestRunner.class)
public class TheoryTest {

	@Test
	public void overviewGroupsThemesPerClassAndAThemeShowsItsTextAndRows() {
		AppHost host = host("A", "B");
		Activity overview = host.open(intent(LearnActivity.class).putExtra("theorie", 0));
		List<String> texts = host.texts();
		assertTrue(texts.contains("Vorfahrt an Kreuzungen"));
		assertTrue(texts.contains(overview.getString(R.string.theorie2Title, "A")));
		assertTrue(texts.contains(overview.getString(R.string.theorie2Title, "B")));
		// A class A theme lies before the class B title, so the sections are ordered A then B.
		assertTrue(texts.indexOf("Schutzkleidung") < texts.indexOf(overview.getString(R.string.theorie2Title, "B")));
		// A theme that belongs to neither chosen class is not listed.
		assertFalse(texts.contains("Leichte Lkw"));

		Intent theme = click(row(overview.getWindow().getDecorView(), "Fahren mit Anhänger"));
		// The row's intent carries the theme number 11 in the same `theorie` extra that was 0 for
		// the overview.
		assertEquals(11, theme.getIntExtra("theorie", 0));
		Activity text = host.open(theme);
		assertEquals("Fahren mit Anhänger", ((TextView) text.findViewById(R.id.theorie_header_text)).getText().toString());
		WebView html = text.findViewById(R.id.tvExpandableDescriptionHolder);
		assertTrue(shadowOf(html).getLastLoadData().data.contains("<b>80 km/h</b>"));
		// `count(text, 0)` reads the count label of the first learn row.
		assertEquals("(3)", count(text, 0));

		((View) text.findViewById(R.id.theorie_description_header).getParent()).performClick();
		assertEquals(View.GONE, html.getVisibility());

		// The learn rows carry the tags `item0`, `item1` and so on, so `item0` is the first row.
		Intent questions = click(text.getWindow().getDecorView().findViewWithTag("item0"));
		assertEquals(QuestionActivity.class.getName(), questions.getComponent().getClassName());
		assertEquals(11, questions.getIntExtra("catalog", 0));
		assertTrue(questions.getBooleanExtra("theorie", false));
	}
}
