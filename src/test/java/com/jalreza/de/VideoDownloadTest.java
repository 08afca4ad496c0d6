/*
 * Robolectric tests for choosing the video quality, the HD film download started from the settings
 * screen, and `DownloadPictureService`. A `WebServer` stands in for the media host. `film`
 * registers a body on it and returns the bytes for comparison with the saved file, and `external`
 * points into the app's external files folder where downloads land. Robolectric only records
 * started services, so each test builds and runs the service itself. It then polls with `await` or
 * a latch until the background work and the main looper have settled.
 */
package com.jalreza.de;

import static com.jalreza.de.MainMenuItemsTest.latestMessage;
import static com.jalreza.de.MainMenuItemsTest.press;
import static com.jalreza.de.SettingsTest.image;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.TextView;

import com.jalreza.de.full.R;
import com.jalreza.de.units.DownloadPictureService;
import com.jalreza.de.units.DownloadVideoService;
import com.jalreza.de.units.VideoManager2;
import com.jalreza.de.server.WebServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * J21: video quality, the HD film download through VideoManager2 and DownloadVideoService, and
 * DownloadPictureService, from the media host's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final WebServer server = new WebServer();

	@Before
	public void mediaHost() throws Exception {
		server.start();
		// Wi-Fi is switched on so that the download paths that need a network can go ahead.
		AppStart.onWifi();
	}

	@After
	public void stopMediaHost() {
		server.stop();
	}

	private byte[] film(String path) {
		// Each body is the word "film" plus the path, so every served file has distinct content.
		byte[] body = ("film " + path).getBytes(StandardCharsets.UTF_8);
		server.addFile("http://media.appvendor.example" + path, body);
		return body;
	}

	private File external(String path) {
		return new File(app.getExternalFilesDir(null), path);
	}

	private static void await(BooleanSupplier done) {
		// `await` polls at most 200 times. Each round advances the main looper's clock by 100 ms
		// and sleeps 20 ms of real time so service threads can move on, which is about 4 seconds
		// of real waiting. The final assertion fails the test if the condition never held.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			AppHost.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void hdChoiceDownloadsThePendingFilmsWithProgress() throws Exception {
		SettingsActivity settings = SettingsTest.settings("B");
		TextView pending = settings.findViewById(R.id.missingHighQVideoTV);
		// Class B has two films not yet downloaded in HD.
		assertEquals("2 Filme zum Herunterladen", pending.getText().toString());
		byte[] first = film("/videos/Android/HD/T15/1_1_07_002.mp4");
		// The two films are served under different folders, yet both are expected flat under
		// `video/HD`, so the folder part of the URL is not kept locally.
		byte[] second = film("/videos/Android/HD/2_1_07_101.mp4"); // not in the T15 folder

		settings.findViewById(R.id.settingsMenuVideosHighQualityItem).performClick();
		assertEquals("HD", VideoManager2.loadVideoQuality(settings));
		assertEquals(R.drawable.btn_radio_on, image(settings, R.id.radioVideoQualityHigh));
		assertEquals(settings.getString(R.string.cVIDEOS_WILL_BE_DOWNLOADED), latestMessage());
		// Confirming starts the download, with a progress dialog whose maximum is the two pending
		// films.
		press(DialogInterface.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(2, progress.getMax());
		assertTrue(VideoManager2.isDownloadInProgress(settings));

		Intent start = shadowOf(app).getNextStartedService();
		// Robolectric only records the `startService` call, so the recorded intent is used here to
		// build and start the service by hand.
		Robolectric.buildService(DownloadVideoService.class, start).create().startCommand(0, 1);
		// Robolectric hands the results to the receiver on the service's thread, so the dialog's
		// dismiss reaches the main looper a moment after the flag is cleared
		await(() -> !VideoManager2.isDownloadInProgress(settings) && !progress.isShowing());

		// The progress reached one step per film, and each file holds exactly the served bytes.
		assertEquals(2, progress.getProgress());
		assertArrayEquals(first, Files.readAllBytes(external("video/HD/1_1_07_002.mp4").toPath()));
		assertArrayEquals(second, Files.readAllBytes(external("video/HD/2_1_07_101.mp4").toPath()));
		assertEquals(settings.getString(R.string.cALL_VIDEO_DOWNLOADED), pending.getText().toString());
	}

	@Test
	public void cancelStopsTheDownloadAndStandardQualityIsKept() {
		SettingsActivity settings = SettingsTest.settings("B");
		film("/videos/Android/HD/T15/1_1_07_002.mp4");
		settings.findViewById(R.id.settingsMenuVideosHighQualityItem).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		Intent start = shadowOf(app).getNextStartedService();

		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(settings.getString(R.string.cCANCEL_DOWNLOADING_VIDEOS), latestMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(settings.getString(R.string.cYOU_CAN_DOWNLOAD_VIDEOS_UNDER_SETTINGS), latestMessage());
		assertEquals(DownloadVideoService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("WVGA", VideoManager2.loadVideoQuality(settings));
		assertFalse(VideoManager2.isDownloadInProgress(settings));

		// the service's worker step, run here so that it has ended before the test goes on
		DownloadVideoService service = Robolectric.buildService(DownloadVideoService.class, start).create().get();
		// `onHandleIntent` is protected, so it is called through reflection; run after the cancel,
		// it leaves the HD folder empty.
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, start));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, external("video/HD").list().length);

		// Choosing standard quality afterwards flips the radio images back.
		settings.findViewById(R.id.settingsMenuVideosStdQialityItem).performClick();
		assertEquals(R.drawable.btn_radio_on, image(settings, R.id.radioVideoQualityStd));
		assertEquals(R.drawable.btn_radio_off, image(settings, R.id.radioVideoQualityHigh));
	}

	@Test
	public void pictureServiceDownloadsThePicturesAndNotesTheMissing() throws Exception {
		new AppHost();
		// This picture breaks off partway, while `gone.png` is not on the host at all.
		server.addBrokenFile("http://media.appvendor.example/gfx2/large/1_3_01_006.png", new byte[2048]);
		byte[] picture = film("/gfx2/large/2_1_07_101_anfang.jpg");
		List<Integer> missing = new CopyOnWriteArrayList<>();
		CountDownLatch done = new CountDownLatch(1);
		// A receiver built with a null handler gets its results on the sending service thread,
		// which is why a thread-safe list and a latch are used.
		ResultReceiver receiver = new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle data) {
				missing.add(data.getInt("missing"));
				// A progress of -1 marks the last result, which releases the latch.
				if (data.getInt("progress") == -1) {
					done.countDown();
				}
			}
		};
		Intent intent = new Intent(app, DownloadPictureService.class).putExtra("receiver", receiver)
				.putStringArrayListExtra("list", new ArrayList<>(Arrays.asList("1_3_01_006.png", "2_1_07_101_anfang.jpg", "gone.png")));

		Robolectric.buildService(DownloadPictureService.class, intent).create().startCommand(0, 1);
		assertTrue(done.await(20, TimeUnit.SECONDS));

		// the broken-off picture sends no progress, and the pictures after it still come
		assertEquals(Arrays.asList(3, 1, 0), missing);
		assertArrayEquals(picture, Files.readAllBytes(external("gfx/large/2_1_07_101_anfang.jpg").toPath()));
		// The service writes the pictures it could not get to `map.tmp` with Java serialization;
		// the absent `gone.png` is there with the value 1.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(external("map.tmp")))) {
			assertEquals(Map.of("gone.png", 1), in.readObject());
		}
	}
}
