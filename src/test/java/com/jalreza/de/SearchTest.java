package com.jalreza.de;

import static com.jalreza.de.LearnMenuTest.host;
import static com.jalreza.de.LearnMenuTest.intent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.jalreza.de.full.R;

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
		AppHost host = host("B");
		Activity search = host.open(intent(SearchActivity.class));
		EditText input = search.findViewById(R.id.editSearch);
		input.setText("Lkw");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.settle();

		assertEquals(0, ((ListView) search.findViewById(R.id.listView)).getAdapter().getCount());
		assertEquals(View.VISIBLE, search.findViewById(R.id.noResults).getVisibility());
	}
}
