package com.jalreza.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.jalreza.de.full.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start command: starts the app on a device on Wi-Fi with no expansion file yet, the way a
 * user starts it, and prints the texts of the first screen that waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		onWifi();
		AppHost host = new AppHost();
		Activity first = host.launch();
		for (Activity screen : host.activities()) {
			System.out.println("Started: " + screen.getClass().getSimpleName());
		}
		System.out.println("Download screen: " + ((TextView) host.activities().get(1)
				.findViewById(R.id.statusText)).getText());
		System.out.println("First screen: " + first.getClass().getSimpleName());
		for (String text : host.texts()) {
			System.out.println("  " + text);
		}
		List<Activity> started = host.activities();
		assertTrue(first instanceof ClassesActivity);
		assertEquals(FuhrerscheinActivity.class, started.get(started.size() - 2).getClass());
	}

	static void onWifi() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
	}
}
