/*
 * Stores a start-screen number in the userDetails preferences, builds the main activity, and
 * returns the next activity it started: 2 leads to LearnActivity, 3 to TestActivity, and 1 starts
 * nothing.
 */
package com.jalreza.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J5: the start-screen setting opens the learn menu or an exam on a fresh start. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	private static Intent startWith(int startScreen) {
		LearnMenuTest.host("B");
		// commit() writes synchronously, so the main activity reads the new value when it is set
		// up on the next line.
		RuntimeEnvironment.getApplication().getSharedPreferences("userDetails", Context.MODE_PRIVATE)
				.edit().putInt("startScreen", startScreen).commit();
		Robolectric.buildActivity(FuhrerscheinActivity.class).setup();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void startScreenSettingOpensLearnOrTest() {
		assertEquals(LearnActivity.class.getName(), startWith(2).getComponent().getClassName());
		assertEquals(TestActivity.class.getName(), startWith(3).getComponent().getClassName());
		assertNull(startWith(1));
	}
}
