/*
 * Tests the licence and trial gates: the first-run time that the checker stores, a refused licence
 * once that time lies hours back, the full build's hidden trial counters, and the splash screen
 * going on without binding a billing service. The checker also keeps the first-run time in a
 * static field. That field is reset after each test, and inside a test, to act like a new process.
 */
package com.jalreza.de;

import static com.jalreza.de.MainMenuItemsTest.click;
import static com.jalreza.de.MainMenuItemsTest.press;
import static com.jalreza.de.SettingsTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.jalreza.de.full.R;
import com.jalreza.de.units.DemoLicense;
import com.jalreza.de.units.LicenceChecker;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** J26: the Play licence check; J27: the full-version and trial gates and the splash's refund check. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

	@After
	public void newProcess() {
		// -1 clears the static copy, so the next start reads the stored preference again.
		ReflectionHelpers.setStaticField(LicenceChecker.class, "firstRunTime", -1L);
	}

	private static String notLicensedShownWithin(long millis) {
		// Polls in 100 ms steps of looper time, with 20 ms of real sleep. It returns the message
		// of the first showing alert dialog, or null once millis of looper time have passed; 10000
		// allows up to 100 rounds.
		for (long waited = 0; waited < millis; waited += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				return shadowOf(dialog).getMessage().toString();
			}
			AppHost.sleep(20);
		}
		return null;
	}

	@Test
	public void twoHoursAfterTheFirstRunARefusedLicenceClosesTheApp() throws Exception {
		newProcess();
		FuhrerscheinActivity menu = MainMenuItemsTest.menu("B");
		SharedPreferences firstRun = menu.getSharedPreferences("firstRunPreferences", Context.MODE_PRIVATE);
		long firstRunTime = firstRun.getLong("firstRunTime", 0);
		assertTrue(firstRunTime > 0);
		// Right after the first run, no refusal may appear within a second.
		assertNull(notLicensedShownWithin(1000));

		// the app is started again three hours after its first run
		firstRun.edit().putLong("firstRunTime", firstRunTime - 3 * 3600 * 1000L).commit();
		// The next start reads the first-run time moved three hours back.
		newProcess();
		// With the expansion file in place, launch goes straight to the main menu.
		VideoQuestionTest.expansionFile();
		AppHost host = new AppHost();
		assertTrue(host.launch() instanceof FuhrerscheinActivity);
		assertEquals(menu.getString(R.string.cNOT_LICENSED), notLicensedShownWithin(10000));
		// Accepting the refusal has to close the app.
		press(DialogInterface.BUTTON_POSITIVE);

		// no screen of the app is left
		assertNull(host.settle());
	}

	@Test
	public void fullBuildShowsNoTrialLimitsAndATestTakesNoTrialCount() throws Exception {
		FuhrerscheinActivity menu = MainMenuItemsTest.menu("B");

		// The full build hides the buy button and both trial counters.
		assertEquals(View.GONE, menu.findViewById(R.id.toolbarBuyButton).getVisibility());
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.testsLeft).getVisibility());
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.evaluationsLeft).getVisibility());
		assertEquals(R.drawable.rindicator, image(menu, R.id.mainMenuTestRightIcon));
		assertEquals(R.drawable.rindicator, image(menu, R.id.mainMenuLearnRightIcon));
		// The test item opens the exam without a trial gate.
		assertEquals(TestActivity.class.getName(), click(menu, R.id.mainMenuTestItem).getComponent().getClassName());
		// The trial count remains 15 after the test item was used.
		assertEquals(Integer.valueOf(15), new DemoLicense(menu).getAvailableTestsCount());
	}

	@Test
	public void splashSkipsTheBillingRefundCheckAndGoesOn() {
		new AppHost();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		// The splash binds no service, so no billing connection is made.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		Intent next = null;
		// Up to 250 rounds of 20 ms of real sleep, about 5 s, wait for the splash to start its
		// next screen. No expansion file is present, so that screen is the downloader.
		for (int i = 0; i < 250 && next == null; i++) {
			AppHost.sleep(20);
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(SampleDownloaderActivity.class.getName(), next.getComponent().getClassName());
	}
}
