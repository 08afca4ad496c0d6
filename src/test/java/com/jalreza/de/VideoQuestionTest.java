/*
 * Robolectric tests for film questions: the prompt, the play counter, where the film is played
 * from, and the question shown afterwards. Before each test, `expansionFile` copies the expansion
 * file into the obb folder and `ready` prepares the question screens shared with
 * `QuestionPractiseTest`. `film` returns the video view of the showing `VideoDialog`. The tests
 * open the same film question through `search(0, 2)`. They vary the quality setting, the network
 * type and whether an HD file exists, then follow the counter, which falls by one per play.
 */
package com.jalreza.de;

import static com.jalreza.de.QuestionPractiseTest.idle;
import static com.jalreza.de.QuestionPractiseTest.open;
import static com.jalreza.de.QuestionPractiseTest.find;
import static com.jalreza.de.QuestionPractiseTest.ready;
import static com.jalreza.de.QuestionPractiseTest.search;
import static com.jalreza.de.QuestionPractiseTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.VideoView;

import com.jalreza.de.full.R;
import com.jalreza.de.server.WebServer;
import com.jalreza.de.units.VideoDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J11: film questions: the film from the expansion file or a downloaded HD file, then the question. */
@RunWith(RobolectricTestRunner.class)
public class VideoQuestionTest {
	/**
	 * This prompt takes the place of the question text until the question is shown.
	 */
	private static final String PROMPT = "Bitte starten Sie den Film, um sich mit der Situation vertraut zu machen.";
	private final Context app = RuntimeEnvironment.getApplication();

	/** The expansion file in place, as Google Play leaves it. */
	static void expansionFile() throws Exception {
		// The obb folder is the one for the app's package; the source file comes from the system
		// property `expansion.download.url`.
		File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.jalreza.de.full");
		folder.mkdirs();
		Files.copy(new File(System.getProperty("expansion.download.url")).toPath(),
				new File(folder, "main.1.com.jalreza.de.full.obb").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Before
	public void filmQuestion() throws Exception {
		VideoDialog.enabled = true; // a new process
		expansionFile();
		ready();
	}

	private static VideoView film() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog must be a `VideoDialog` that is still open, otherwise no film is
		// playing.
		assertTrue(dialog instanceof VideoDialog && dialog.isShowing());
		return dialog.findViewById(R.id.videoView);
	}

	@Test
	public void filmPlaysFromTheExpansionFileCountsDownAndTheQuestionShowsAfter() throws Exception {
		Activity a = open(search(0, 2));
		assertEquals(PROMPT, text(a, R.id.qQuestion));
		// A film question starts with five plays left, with the answers and the show-question
		// button hidden.
		assertEquals("5", text(a, R.id.videoCounter));
		assertEquals(View.INVISIBLE, find(a, R.id.qAnswerButton).getVisibility());
		assertEquals(View.GONE, find(a, R.id.checkBox1).getVisibility());
		assertEquals(View.GONE, find(a, R.id.showQuestionButton).getVisibility());

		find(a, R.id.playVideoButton).performClick();
		VideoView video = film();
		Uri uri = Uri.parse(shadowOf(video).getVideoURIString());
		// The film is played through the app's content provider from the WVGA folder, and reading
		// it back yields the film's 2926 bytes from the expansion file.
		assertEquals("content://com.jalreza.de.full.provider/WVGA/1_1_07_002.mp4", uri.toString());
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			assertEquals(2926, in.readAllBytes().length);
		}
		assertEquals("4", text(a, R.id.videoCounter));
		assertEquals(View.VISIBLE, find(a, R.id.showQuestionButton).getVisibility());

		// the film ends and its dialog closes
		Dialog player = ShadowDialog.getLatestDialog();
		// Calling the completion listener by hand stands for the film's end, which closes the
		// player dialog.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertFalse(player.isShowing());

		// a tap on the picture plays the film again while plays are left
		find(a, R.id.qImage).performClick();
		// The tap on the picture used a play, so 4 becomes 3, and three more presses use up the
		// rest.
		assertEquals("3", text(a, R.id.videoCounter));
		for (int i = 0; i < 3; i++) {
			find(a, R.id.playVideoButton).performClick();
		}
		// With no plays left, the counter shows a text instead of a number and the play button is
		// disabled.
		assertEquals("nicht mehr", text(a, R.id.videoCounter));
		assertFalse(find(a, R.id.playVideoButton).isEnabled());

		// Showing the question reveals the answers and hides the play button, and the real
		// question text replaces the prompt.
		find(a, R.id.showQuestionButton).performClick();
		assertEquals(View.VISIBLE, find(a, R.id.checkBox1).getVisibility());
		assertEquals(View.VISIBLE, find(a, R.id.qAnswerButton).getVisibility());
		assertEquals(View.GONE, find(a, R.id.playVideoButton).getVisibility());
		assertTrue(text(a, R.id.qQuestion).startsWith("Sie fahren auf einer Landstraße"));
	}

	@Test
	public void hdFilmOverMobileDataAsksFirstAndADownloadedHdFilmPlaysFromItsFile() throws Exception {
		// The HD choice is written straight into the `video_manager` preferences, as the settings
		// screen would store it.
		app.getSharedPreferences("video_manager", 0).edit().putString("video_manager_video_quality", "HD").commit();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile network, not Wi-Fi, is what makes the app warn before HD playback.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		Activity a = open(search(0, 2));

		find(a, R.id.playVideoButton).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		assertEquals(app.getString(R.string.cDATA_TRANSFER_VIDEO_ALERT), shadowOf(warning).getMessage());
		// Declining the warning plays nothing, so the counter stays at 5.
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertEquals("5", text(a, R.id.videoCounter));

		// a downloaded HD film plays from its file without asking
		File hd = new File(app.getExternalFilesDir(null), "video/HD/1_1_07_002.mp4");
		hd.getParentFile().mkdirs();
		// A single byte is enough here, since the file's existence decides that the HD film is
		// played from its path.
		Files.write(hd.toPath(), new byte[] { 0 });
		find(a, R.id.playVideoButton).performClick();
		assertEquals(hd.getPath(), shadowOf(film()).getVideoPath());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("4", text(a, R.id.videoCounter));
		// The player is closed before the next press so that `film()` sees the next dialog.
		ShadowDialog.getLatestDialog().dismiss();

		hd.delete();
		find(a, R.id.playVideoButton).performClick();
		warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		assertEquals(app.getString(R.string.cDATA_TRANSFER_VIDEO_ALERT), shadowOf(warning).getMessage());
		// Accepting the warning without an HD file falls back to the expansion file's WVGA film;
		// later presses in the same screen do not ask again.
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		// no HD file: the expansion file's film plays, and the app asks no more
		assertTrue(shadowOf(film()).getVideoURIString().endsWith("/WVGA/1_1_07_002.mp4"));
		assertEquals("3", text(a, R.id.videoCounter));
		find(a, R.id.playVideoButton).performClick();
		assertEquals("2", text(a, R.id.videoCounter));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void hdFilmNotYetDownloadedIsFetchedOverWifiOnceTheFilmEnds() throws Exception {
		app.getSharedPreferences("video_manager", 0).edit().putString("video_manager_video_quality", "HD").commit();
		// On Wi-Fi the missing HD film is fetched, and the WVGA film plays meanwhile.
		AppStart.onWifi();
		WebServer server = new WebServer();
		byte[] body = "HD film".getBytes(StandardCharsets.UTF_8);
		server.addFile("http://media.example/videos/Android/HD/1_1_07_002.mp4", body);
		server.start();
		try {
			Activity a = open(search(0, 2));
			find(a, R.id.playVideoButton).performClick();
			VideoView video = film();
			assertTrue(shadowOf(video).getVideoURIString().endsWith("/WVGA/1_1_07_002.mp4"));
			shadowOf(video).getOnCompletionListener().onCompletion(null);

			File hd = new File(app.getExternalFilesDir(null), "video/HD/1_1_07_002.mp4");
			// The test polls for at most 100 × 50 ms until the file has reached the served length;
			// if it never appears, comparing with null fails the test.
			for (int i = 0; i < 100 && hd.length() < body.length; i++) {
				AppHost.sleep(50);
			}
			assertArrayEquals(body, hd.exists() ? Files.readAllBytes(hd.toPath()) : null);
		} finally {
			// The server is stopped in `finally` so that a failed assertion does not leave it
			// running for the next tests.
			server.stop();
		}
	}
}
