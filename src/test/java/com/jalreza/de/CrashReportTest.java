/*
 * Checks how the Application sets up ACRA: dialog mode, the dialog text and the custom data from
 * this build and the main menu's screen. It then checks that a crash starts ACRA's report dialog
 * activity, and that the main menu shows no banner ad.
 */
package com.jalreza.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.jalreza.de.full.R;

import java.time.Duration;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** J28: ACRA crash reports in dialog mode with custom data; no banner ad in this build. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void aCrashIsReportedThroughTheDialogWithTheMenusCustomData() {
		// a new process, whose Application sets ACRA up (the test JVM keeps ACRA from an earlier one)
		ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
		ReflectionHelpers.setStaticField(ACRA.class, "configProxy", null);
		RuntimeEnvironment.getApplication().onCreate();
		// The main menu is opened so that its display and its ACRA preferences can be checked.
		FuhrerscheinActivity menu = MainMenuItemsTest.menu("B");
		ErrorReporter reporter = ACRA.getErrorReporter();

		assertEquals(ReportingInteractionMode.DIALOG, ACRA.getConfig().mode());
		assertEquals(R.string.crash_dialog_text, ACRA.getConfig().resDialogText());
		// The custom data match this build: flavor "full" and market 4.
		assertEquals("full", reporter.getCustomData("version"));
		assertEquals("4", reporter.getCustomData("market"));
		DisplayMetrics metrics = new DisplayMetrics();
		menu.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The screen size is stored as width "x" height, in pixels of the default display.
		assertEquals(metrics.widthPixels + "x" + metrics.heightPixels, reporter.getCustomData("SCREEN SIZE"));
		assertEquals("T15", menu.getSharedPreferences("ACRA", Context.MODE_PRIVATE).getString("TestSet", null));

		// In dialog mode the report dialog is started as an activity, so the loop below looks for
		// a started activity rather than a window.
		reporter.handleException(new IllegalStateException("crash"));
		Intent dialog = null;
		// At most 500 rounds of 100 ms of looper time, stopping at the first activity the app
		// starts.
		for (int i = 0; i < 500 && dialog == null; i++) { // ACRA first lets its toast show for 3 s
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			AppHost.sleep(20);
			dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull(dialog);
		assertEquals("org.acra.CrashReportDialog", dialog.getComponent().getClassName());
	}

	@Test
	public void mainMenuShowsNoBannerAd() {
		FuhrerscheinActivity menu = MainMenuItemsTest.menu("B");

		ViewGroup ads = menu.findViewById(R.id.adContainer);
		// The ad container stays hidden and empty.
		assertEquals(View.GONE, ads.getVisibility());
		assertEquals(0, ads.getChildCount());
	}
}
