/*
 * Tests the first start with and without the expansion file: asking before a cellular download,
 * downloading, validating the result and the screen that follows. The system property names the
 * file that the download reads from. It is read when each test object is built and put back after
 * each test, since one test points it at a damaged copy. The expected file name is built from the
 * build's main file version.
 */
package com.jalreza.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.widget.TextView;

import com.jalreza.de.full.R;
import com.jalreza.de.units.BuildInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J2: the expansion file, downloaded when it is missing and checked entry by entry. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloadTest {
	private static final String PROPERTY = "expansion.download.url";
	private final String sample = System.getProperty(PROPERTY);
	private final String name = "main." + BuildInfo.mainFileVersion + ".com.jalreza.de.full.obb";

	@After
	public void restoreSource() {
		// Restores the property so that later tests read the undamaged source again.
		System.setProperty(PROPERTY, sample);
	}

	private File expansionFolder() {
		// The app's obb folder under the emulated external storage.
		return new File(Environment.getExternalStorageDirectory(), "Android/obb/com.jalreza.de.full");
	}

	@Test
	public void missingFileIsDownloadedOverCellularOnceAllowedThenOpensTheMainMenu() {
		AppHost host = new AppHost();
		Activity screen = host.launch();
		// Tests other than the damaged-file one set up no wifi, so the screen must ask before
		// using the cellular network.
		assertTrue(screen instanceof SampleDownloaderActivity);
		assertTrue(screen.findViewById(R.id.approveCellular).isShown());

		screen.findViewById(R.id.resumeOverCellular).performClick();
		host.settle();

		// The downloaded file must have exactly the size recorded in the build info.
		File file = new File(expansionFolder(), name);
		assertEquals(BuildInfo.mainFileSize, file.length());
		// In the started-activity list, index 2 must be the main menu, and the class screen must
		// end up on top.
		assertTrue(host.activities().get(2) instanceof FuhrerscheinActivity);
		assertTrue(host.top() instanceof ClassesActivity);
	}

	@Test
	public void cancelledValidationFailsAndTheMainMenuStaysShut() {
		List<Runnable> checks = new ArrayList<>();
		// The async task executor is replaced by a list, so the validation task is only queued. It
		// runs once the pause button has been pressed, and then the normal executor is restored.
		ShadowPausedAsyncTask.overrideExecutor(checks::add);
		AppHost host = new AppHost();
		Activity screen = host.launch();
		screen.findViewById(R.id.resumeOverCellular).performClick();
		host.settle();

		// the user cancels the check while it waits to run
		screen.findViewById(R.id.pauseButton).performClick();
		checks.forEach(Runnable::run);
		ShadowPausedAsyncTask.overrideExecutor(null);
		// settle() returns the same screen, so no other screen was started.
		assertEquals(screen, host.settle());
		assertEquals(screen.getString(R.string.text_validation_failed),
				((TextView) screen.findViewById(R.id.statusText)).getText().toString());
	}

	@Test
	public void presentFileOpensTheMainMenuWithoutDownload() throws Exception {
		expansionFolder().mkdirs();
		Files.copy(new File(sample).toPath(), new File(expansionFolder(), name).toPath());
		AppHost host = new AppHost();
		host.launch();
		assertTrue(host.activities().get(2) instanceof FuhrerscheinActivity);
		// A file already in place opens the main menu and starts no service.
		assertTrue(host.services().isEmpty());
	}

	@Test
	public void damagedFileFailsValidationAndCancelClosesTheScreen() throws Exception {
		// Copies the source, then flips all bits of the byte at offset 100 (b ^ 0xff) in place.
		// The size stays right while the content no longer matches.
		File damaged = new File(Files.createTempDirectory("source").toFile(), name);
		Files.copy(new File(sample).toPath(), damaged.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try (RandomAccessFile file = new RandomAccessFile(damaged, "rw")) {
			file.seek(100);
			int b = file.read();
			file.seek(100);
			file.write(b ^ 0xff);
		}
		// On wifi, the download from the damaged copy starts without asking.
		System.setProperty(PROPERTY, damaged.getPath());
		AppStart.onWifi();
		AppHost host = new AppHost();
		Activity screen = host.launch();

		assertTrue(screen instanceof SampleDownloaderActivity);
		assertEquals(screen.getString(R.string.text_validation_failed),
				((TextView) screen.findViewById(R.id.statusText)).getText().toString());
		screen.findViewById(R.id.pauseButton).performClick();
		// Pausing after a failed validation closes the screen, and settle() finds no screen left.
		assertNull(host.settle());
	}
}
