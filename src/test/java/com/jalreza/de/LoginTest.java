package com.jalreza.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.jalreza.de.full.R;
import com.jalreza.de.server.LearningServer;
import com.jalreza.de.units.DemoLicense;
import com.jalreza.de.units.TextFormatter;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J24: login to the online learning system from the settings, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final LearningServer server = new LearningServer();
	private final AppHost host = firstStart();

	@Before
	public void startServer() throws IOException {
		AppStart.onWifi();
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void loginStoresTheCredentialsAndShowsTheUserLoggedIn() {
		server.addAccount("anna", TextFormatter.hashPassword("geheim"), "31.12.2099", null);
		Activity settings = host.open(new Intent(app, SettingsActivity.class));
		View loginItem = settings.findViewById(R.id.settingsMenuLoginItem);
		assertEquals(View.VISIBLE, loginItem.findViewById(R.id.imageView4).getVisibility());

		loginItem.performClick();
		logIn(host.settle(), "anna", "geheim");

		assertSame(settings, host.settle());
		assertEquals(app.getString(R.string.cDONE), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, loginItem.findViewById(R.id.ImageView01).getVisibility());
		assertEquals(View.GONE, loginItem.findViewById(R.id.imageView4).getVisibility());
		Activity form = Robolectric.buildActivity(SettingsActivity.class, loginForm()).setup().get();
		assertEquals("anna", text(form, R.id.login));
		assertEquals("geheim", text(form, R.id.password));
	}

	@Test
	public void accountRegisteredOnAnotherDeviceShowsTheDeviceLimit() {
		server.addAccount("anna", TextFormatter.hashPassword("geheim"), "31.12.2099", "another-device");
		Activity settings = host.open(new Intent(app, SettingsActivity.class));
		settings.findViewById(R.id.settingsMenuLoginItem).performClick();
		logIn(host.settle(), "anna", "geheim");

		assertSame(settings, host.settle());
		assertEquals(app.getString(R.string.cDEVICE_LIMIT), shownMessage());
	}

	@Test
	public void refusedOrFailedLoginKeepsTheFormOpenWithTheReason() {
		server.addAccount("anna", TextFormatter.hashPassword("geheim"), "31.12.2099", null);
		new DemoLicense(app).login("anna", "geheim");
		Activity form = host.open(loginForm());

		// a wrong password is refused by the server and logs the stored user out
		logIn(form, "anna", "falsch");
		assertFalse(form.isFinishing());
		assertEquals(app.getString(R.string.cERROR_NO_LOGINANDPASSWORD), shownMessage());
		assertEquals("", new DemoLicense(app).getLogin());
		assertTrue(form.findViewById(R.id.loginButton).isEnabled());

		// an empty login: the server's "Arguments invalid: empty" becomes the app's own text
		ShadowAlertDialog.reset();
		logIn(form, "", "geheim");
		assertEquals(app.getString(R.string.cERROR_NO_LOGINANDPASSWORD), shownMessage());

		// no answer from the server
		server.stop();
		logIn(form, "anna", "geheim");
		assertFalse(form.isFinishing());
		assertEquals(app.getString(R.string.cCONNECTION_FAILED), ShadowToast.getTextOfLatestToast());
	}

	/** A new process whose question database is copied, as after the first start. */
	static AppHost firstStart() {
		AppHost host = new AppHost();
		Context context = RuntimeEnvironment.getApplication();
		// a device has an id, which the login sends and compares with the account's
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "this-device");
		return host.withDatabase();
	}

	/** Runs the main looper until done, while the app's background task talks to the server. */
	static void await(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			AppHost.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private Intent loginForm() {
		return new Intent(app, SettingsActivity.class).putExtra("login", true);
	}

	/** Types the login and password, clicks the login button and waits for the server's answer. */
	private static void logIn(Activity form, String login, String password) {
		((EditText) form.findViewById(R.id.login)).setText(login);
		((EditText) form.findViewById(R.id.password)).setText(password);
		View button = form.findViewById(R.id.loginButton);
		button.performClick();
		await(button::isEnabled);
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private static String shownMessage() {
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
