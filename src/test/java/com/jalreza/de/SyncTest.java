/*
 * Robolectric tests for uploading and downloading learning stats from the settings screen against
 * a `LearningServer` running inside the test. Before each test, `startServer` resets the app with
 * `LoginTest.firstStart` and switches to Wi-Fi. It then starts the server with one account and
 * records a few answers, so that `exportStats` has something to compare. Tests log in through
 * `DemoLicense` and then go through `confirm`, which clicks a menu entry, accepts its question and
 * waits for the server's answer. `message` reads the text of the dialog that is showing.
 * `stopServer` shuts the server down after each test.
 */
package com.jalreza.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.jalreza.de.full.R;
import com.jalreza.de.server.LearningServer;
import com.jalreza.de.units.DemoLicense;
import com.jalreza.de.units.TestDatabaseHelper;
import com.jalreza.de.units.TextFormatter;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J25: upload and download of the learning stats from the settings, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final LearningServer server = new LearningServer();
	private TestDatabaseHelper db;

	@Before
	public void startServer() throws IOException {
		// The reset comes first, so that the database helper and the answers below start from a
		// freshly started app.
		LoginTest.firstStart();
		db = TestDatabaseHelper.getInstance(app);
		AppStart.onWifi();
		server.start();
		// The server stores the password hashed with `TextFormatter.hashPassword`, so a login with
		// "geheim" matches it, and the validity date lies far ahead.
		server.addAccount("anna", TextFormatter.hashPassword("geheim"), "31.12.2099", null);
		// Right, wrong-then-right and a toggled difficulty give the stats several kinds of entries
		// for the upload and download to carry.
		db.addRightAnswer(1);
		db.addWrongAnswer(2);
		db.addRightAnswer(2);
		db.toggleDifficulty(3);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void uploadedStatsComeBackWithTheDownload() {
		new DemoLicense(app).login("anna", "geheim");
		// This snapshot is compared with what the server received, and later with the device after
		// the download.
		String stats = db.exportStats();
		Activity settings = settings();

		confirm(settings, R.id.settingsMenuUploadItem, R.string.cSYNC_UPLOAD_CONFIRMATION);
		assertEquals(app.getString(R.string.cDONE), ShadowToast.getTextOfLatestToast());
		assertEquals(stats, server.uploadedStats("anna"));

		// the download replaces what was learnt on the device since
		db.addWrongAnswer(4);
		confirm(settings, R.id.settingsMenuDownloadItem, R.string.cSYNC_DOWNLOAD_CONFIRMATION);
		assertEquals(app.getString(R.string.cDOWNLOAD_SUCCESS), ShadowToast.getTextOfLatestToast());
		// The download put the uploaded stats back, so the wrong answer to question 4 given after
		// the upload is gone.
		assertEquals(stats, db.exportStats());
	}

	@Test
	public void syncNeedsLoginBothFieldsAndNetwork() {
		// Without any login, both actions stop at the dialog asking to log in to the learning
		// system.
		assertGates(R.string.cLOGIN_INTO_LERNSYSTEM);
		// OK leads to the login form
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the OK button's handler run, which starts the login screen
		// flagged with the extra `login`.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("login", false));

		// A user name with an empty password counts as missing credentials and gets its own
		// message.
		new DemoLicense(app).login("anna", "");
		assertGates(R.string.cERROR_NO_LOGINANDPASSWORD);

		new DemoLicense(app).login("anna", "geheim");
		// With full credentials but no active network, the network gate is the one left to show.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertGates(R.string.cNO_INTERNET);
		// No gate reached the server, so nothing was uploaded for the account.
		assertNull(server.uploadedStats("anna"));
	}

	@Test
	public void refusalsAndAnotherTestSetAreShownAndLeaveTheStats() {
		String stats = db.exportStats();
		// With a wrong password the server refuses, and the app shows the same message as for
		// missing credentials.
		new DemoLicense(app).login("anna", "falsch");
		Activity settings = settings();
		confirm(settings, R.id.settingsMenuUploadItem, R.string.cSYNC_UPLOAD_CONFIRMATION);
		assertEquals(app.getString(R.string.cERROR_NO_LOGINANDPASSWORD), message());
		confirm(settings, R.id.settingsMenuDownloadItem, R.string.cSYNC_DOWNLOAD_CONFIRMATION);
		assertEquals(app.getString(R.string.cERROR_NO_LOGINANDPASSWORD), message());
		// Neither refused action changed the server's stats.
		assertNull(server.uploadedStats("anna"));

		// stats uploaded for test set 15 do not fit a device on test set 14
		new DemoLicense(app).login("anna", "geheim");
		confirm(settings, R.id.settingsMenuUploadItem, R.string.cSYNC_UPLOAD_CONFIRMATION);
		// The upload just above was made on the device's own test set; switching the device to 14
		// makes the later download refuse and keep the local stats, including the new wrong
		// answer.
		new DemoLicense(app).setTestSetNo(14);
		db.addWrongAnswer(4);
		String local = db.exportStats();
		confirm(settings, R.id.settingsMenuDownloadItem, R.string.cSYNC_DOWNLOAD_CONFIRMATION);
		assertEquals(app.getString(R.string.cSYNC_TESTSET_DOESNT_MATCH), message());
		assertEquals(local, db.exportStats());
		assertEquals(stats, server.uploadedStats("anna"));
	}

	/** Clicks the menu item, checks the confirmation, confirms and waits for the server's answer. */
	private void confirm(Activity settings, int item, int confirmation) {
		settings.findViewById(item).performClick();
		assertEquals(app.getString(confirmation), message());
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait ends when the latest dialog is neither the confirmation nor a progress dialog
		// still showing; a dismissed progress dialog counts as done, which covers the success path
		// that ends with a toast.
		LoginTest.await(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return latest != question && !(latest instanceof ProgressDialog && latest.isShowing());
		});
	}

	/** Download and upload on a fresh settings screen both stop at the dialog with the message. */
	private void assertGates(int message) {
		Activity settings = settings();
		settings.findViewById(R.id.settingsMenuDownloadItem).performClick();
		assertEquals(app.getString(message), message());
		settings.findViewById(R.id.settingsMenuUploadItem).performClick();
		assertEquals(app.getString(message), message());
	}

	/**
	 * Each call builds a fresh settings screen, so no dialog from an earlier step is reused.
	 */
	private static Activity settings() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Requiring the dialog to be showing keeps a stale, already closed dialog from passing as
		// the answer.
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}
}
