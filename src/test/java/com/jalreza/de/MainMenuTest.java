/*
 * Tests a first start: class B is chosen on the class selection screen, and leaving it with the
 * toolbar back button must land on the main menu. The menu must then show the class label and the
 * test-set title.
 */
package com.jalreza.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.jalreza.de.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4, J6: the main menu once a class is chosen on the class selection of a first start. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Test
	public void choosingAClassShowsTheMainMenuWithTestSetAndClassLabels() {
		AppStart.onWifi();
		AppHost host = new AppHost();
		Activity classes = host.launch();
		// The class entry is found by its view tag "classB" and not by an id.
		classes.getWindow().getDecorView().findViewWithTag("classB").performClick();
		classes.findViewById(R.id.toolbarBackButton).performClick();
		// settle() hands back the screen left showing after the back press, which must be the main
		// menu.
		Activity menu = host.settle();

		assertTrue(menu instanceof FuhrerscheinActivity);
		assertEquals("Klasse B", text(menu, R.id.mainMenuClassItemText));
		assertEquals(menu.getString(R.string.cHOME_TESTSET_FROM), text(menu, R.id.homeTestSetTitle));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
