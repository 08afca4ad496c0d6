/*
 * Robolectric tests that follow a selfie from the settings screen through the camera intent to
 * ImagePreviewActivity. settings() clears FileProvider's cached roots by reflection, registers an
 * activity for ACTION_IMAGE_CAPTURE and builds the settings screen. photo() then acts as the
 * camera app by writing a JPEG into the single file the screen prepared. The result is fed back
 * with receiveResult, and the preview intent that follows is built by hand to check the caption,
 * sharing and cancelling. One test recreates the settings screen between capture and result.
 */
package com.jalreza.de;

import static com.jalreza.de.LearnMenuTest.intent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;

import com.jalreza.de.full.R;
import com.jalreza.de.units.VideoManager2;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** J23: the selfie taken through the FileProvider, captioned in the preview, shared or cancelled. */
@RunWith(RobolectricTestRunner.class)
public class SelfieTest {

	/** The camera app's answer: a white photo written where the capture intent asked for it. */
	private static File photo(Activity settings) throws Exception {
		// The screen must have created exactly one file in the pictures folder before starting the
		// camera; that file is the target the capture URI points at.
		File[] files = settings.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, files.length);
		// A 640 by 480 photo lets the preview check the width and notice when captioning changes
		// the file's length.
		Bitmap white = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		white.eraseColor(Color.WHITE);
		try (FileOutputStream out = new FileOutputStream(files[0])) {
			white.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return files[0];
	}

	/** The settings screen on a device with a camera app; FileProvider forgets the last test's folders. */
	private static ActivityController<SettingsActivity> settings() throws Exception {
		LearnMenuTest.host("B");
		// The cache is a private static field that outlives each test's application, so it is
		// reached and cleared by reflection.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Both the camera feature and an activity resolving the capture intent are registered, so
		// the screen finds a camera to start.
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// This drops any settings screen registered by an earlier test before the new one is
		// built.
		VideoManager2.unregisterSettingsActivity();
		return Robolectric.buildActivity(SettingsActivity.class, intent(SettingsActivity.class)).setup();
	}

	@Test
	public void takenSelfieIsCaptionedAndShared() throws Exception {
		Activity settings = settings().get();

		settings.findViewById(R.id.settingsSelfieTheory).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera is handed a content URI from the app's FileProvider, not a plain file path.
		assertEquals("de.jalreza.full.fileprovider", output.getAuthority());
		File file = photo(settings);
		long taken = file.length();
		// The result data is null, so the screen must find the photo through the path it kept, not
		// through the result.
		shadowOf(settings).receiveResult(capture.intent, Activity.RESULT_OK, null);
		Intent preview = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(file.getAbsolutePath(), preview.getStringExtra("ImagePreviewPath"));
		assertEquals("theory", preview.getStringExtra("SelfieTypeKey"));

		Activity image = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) image.findViewById(R.id.imagePreviewImage)).getDrawable()).getBitmap();
		assertEquals(640, shown.getWidth());
		// The shadow bitmap's description records what was drawn into it, so the theory logo shows
		// up there; the changed length proves the captioned picture was written back over the
		// photo.
		assertTrue(shadowOf(shown).getDescription().contains("drawable/launcher_icon_selfie")); // the theory logo
		assertTrue(file.length() != taken);

		image.findViewById(R.id.imagePreviewButtonShare).performClick();
		Intent chooser = shadowOf(image).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(image.getString(R.string.cSHARE_YOUR_PICTURE), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", share.getType());
		// The share carries the same content URI the camera wrote to.
		assertEquals(output, share.getParcelableExtra(Intent.EXTRA_STREAM));

		image.findViewById(R.id.imagePreviewButtonCancel).performClick();
		// Cancel deletes the photo and finishes the preview.
		assertFalse(file.exists());
		assertTrue(image.isFinishing());
	}

	@Test
	public void selfieTakenWhileTheSettingsAreRecreatedKeepsItsPath() throws Exception {
		ActivityController<SettingsActivity> controller = settings();
		controller.get().findViewById(R.id.settingsSelfiePractice).performClick();
		Intent capture = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		File file = photo(controller.get());
		// recreate() replaces the first instance, so the preview gets the same path only if the
		// screen kept it across recreation.
		Activity settings = controller.recreate().get();
		shadowOf(settings).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(file.getAbsolutePath(), shadowOf(settings).getNextStartedActivityForResult().intent.getStringExtra("ImagePreviewPath"));
	}

	@Test
	public void previewWithoutPictureOrWithAnUnknownTypeCloses() throws Exception {
		LearnMenuTest.host();
		// With no ImagePreviewPath extra, the preview finishes at once with RESULT_CANCELED.
		Activity empty = Robolectric.buildActivity(ImagePreviewActivity.class, intent(ImagePreviewActivity.class)).setup().get();
		assertTrue(empty.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());

		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "selfie.jpg");
		assertTrue(file.createNewFile());
		// An unknown selfie type also finishes the preview and deletes the file it was given.
		Activity unknown = Robolectric.buildActivity(ImagePreviewActivity.class, intent(ImagePreviewActivity.class)
				.putExtra("ImagePreviewPath", file.getAbsolutePath()).putExtra("SelfieTypeKey", "other")).setup().get();
		assertTrue(unknown.isFinishing());
		assertFalse(file.exists());
	}
}
