/*
 * Robolectric tests that drive the search screen through an AppHost from LearnMenuTest, calling
 * settle() after each search before the results are read. Two tests type a term and start the
 * search, once by the button and once by the keyboard's done action, then check the list count and
 * the no-results view. A third test checks SingleSearchResult's ordering and parcelling directly.
 */
package com.jalreza.de;

import static com.jalreza.de.LearnMenuTest.host;
import static com.jalreza.de.LearnMenuTest.intent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.jalreza.de.full.R;
import com.jalreza.de.units.SingleSearchResult;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J17: the search by button or keyboard, its results, opening a result and "no results". */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void buttonSearchListsResultsAndOpensOne() {
		AppHost host = host("B");
		Activity search = host.open(intent(SearchActivity.class));
		((EditText) search.findViewById(R.id.editSearch)).setText("Kraftstoff");
		search.findViewById(R.id.searchButton).performClick();
		host.settle();

		ListView results = search.findViewById(R.id.listView);
		assertEquals(1, results.getAdapter().getCount());
		assertEquals(View.GONE, search.findViewById(R.id.noResults).getVisibility());
		// Clicking a result starts the question screen with an id list and index 0, so the intent
		// is read back and then opened through the host.
		shadowOf(results).performItemClick(0);
		Intent question = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(QuestionActivity.class.getName(), question.getComponent().getClassName());
		assertEquals(Arrays.asList(9), question.getIntegerArrayListExtra("qids"));
		assertEquals(0, question.getIntExtra("qIndex", -1));
		host.open(question);
		assertTrue(host.texts().contains("Wie können Sie Kraftstoff sparen?"));
	}

	@Test
	public void keyboardSearchFindsNothingOutsideTheChosenClasses() {
		// Only class B is chosen, so a term from outside that class finds nothing.
		AppHost host = host("B");
		Activity search = host.open(intent(SearchActivity.class));
		EditText input = search.findViewById(R.id.editSearch);
		input.setText("Lkw");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.settle();

		assertEquals(0, ((ListView) search.findViewById(R.id.listView)).getAdapter().getCount());
		assertEquals(View.VISIBLE, search.findViewById(R.id.noResults).getVisibility());
	}

	@Test
	public void shortCodeSortsByItsChapterAndResultWithoutWeightParcels() {
		// "1.2.01-01" sorts after "1.1.02-001" even though its code is shorter, because chapter
		// 1.2 comes after 1.1.
		assertTrue(new SingleSearchResult(1, "1.2.01-01", "", "", 1).compareTo(new SingleSearchResult(2, "1.1.02-001", "", "", 1)) > 0);
		Parcel parcel = Parcel.obtain();
		new SingleSearchResult().writeToParcel(parcel, 0);
		// The position is rewound so that reading starts at what was just written.
		parcel.setDataPosition(0);
		// A result made with the no-argument constructor has no weight, and the parcel round trip
		// keeps it null.
		assertEquals(null, SingleSearchResult.CREATOR.createFromParcel(parcel).weight);
	}
}
