package com.jalreza.de;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalreza.de.units.TestDatabaseHelper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android system's part for the app on Robolectric: launches the launcher activity
 * that the manifest names, starts each activity and service the app asks for, hands a started
 * service's binder to the connections bound to it, drops the activities that finish, and runs the
 * main looper until a screen waits for the user.
 */
public class AppHost {
	/**
	 * Notes the services the app starts. Robolectric lists a bound service among the started ones
	 * too, and the host starts only these; robolectric.properties names this shadow.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class ServiceStarts extends ShadowContextImpl {
		static final List<Intent> started = new CopyOnWriteArrayList<>();

		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			started.add(service);
			return super.startService(service);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private final List<Activity> started = new ArrayList<>();
	private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();

	/** A new process of the app on a device whose external storage is mounted. */
	public AppHost() {
		ReflectionHelpers.setStaticField(TestDatabaseHelper.class, "instance", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ServiceStarts.started.clear();
	}

	/** Starts the app as the launcher does and returns the first screen that waits for the user. */
	public Activity launch() {
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		return settle();
	}

	/** Starts the activity the intent names, as when the app asks for it, and settles. */
	public Activity open(Intent intent) {
		start(intent);
		return settle();
	}

	/** Copies the question database as MainActivity does on a first start and waits for it. */
	public AppHost withDatabase() {
		try {
			TestDatabaseHelper.getInstance(app).createDataBase();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		awaitDatabase();
		return this;
	}

	/** Runs the main looper until the app's DBINITIALIZED flag says the database is ready. */
	public static void awaitDatabase() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
		for (int i = 0; i < 300 && !prefs.getBoolean("DBINITIALIZED", false); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(20);
		}
		if (!prefs.getBoolean("DBINITIALIZED", false)) {
			throw new AssertionError("the question database is not ready");
		}
	}

	/** The activities started so far, the first one first, with those that have finished. */
	public List<Activity> activities() {
		return new ArrayList<>(started);
	}

	/** The activity on top, or null when no screen of the app is left. */
	public Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	/** The services the app has started and that run. */
	public List<ComponentName> services() {
		return new ArrayList<>(services.keySet());
	}

	/**
	 * Runs the main looper, starting what the app asks for, until nothing has been asked for and
	 * no activity has changed for two seconds, and returns the activity on top, or null.
	 */
	public Activity settle() {
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 2000) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			boolean asked = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (ServiceStarts.started.remove(intent)) {
					startService(intent);
					asked = true;
				}
			}
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				start(intent);
				asked = true;
			}
			for (int i = screens.size() - 1; i >= 0; i--) {
				if (screens.get(i).get().isFinishing()) {
					boolean onTop = i == screens.size() - 1;
					ActivityController<? extends Activity> gone = screens.remove(i);
					(onTop ? gone.pause().stop() : gone).destroy();
					if (onTop && !screens.isEmpty()) {
						// the screen below comes back
						screens.get(screens.size() - 1).restart().resume();
					}
					asked = true;
				}
			}
			if (asked) {
				quietSince = System.currentTimeMillis();
			} else {
				sleep(20);
			}
		}
		return top();
	}

	private void start(Intent intent) {
		if (intent.getComponent() == null) {
			return; // another app's screen, such as the system settings
		}
		if (!screens.isEmpty()) {
			screens.get(screens.size() - 1).pause().stop();
		}
		screens.add(Robolectric.buildActivity(classOf(intent).asSubclass(Activity.class), intent)
				.setup());
		started.add(top());
	}

	private void startService(Intent intent) {
		ServiceController<? extends Service> running = services.get(intent.getComponent());
		if (running != null) {
			// a running service gets the new start, as on Android
			running.withIntent(intent).startCommand(0, 2);
			return;
		}
		running = Robolectric.buildService(classOf(intent).asSubclass(Service.class), intent).create();
		services.put(intent.getComponent(), running);
		running.startCommand(0, 1);
		IBinder binder = running.get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
		// the connections bound before the service ran are connected now that it runs
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			if (binder != null && !shadowOf(app).getUnboundServiceConnections().contains(connection)) {
				connection.onServiceConnected(intent.getComponent(), binder);
			}
		}
	}

	private Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts a user sees on the activity on top and on a dialog that shows over it. */
	public List<String> texts() {
		List<String> texts = new ArrayList<>();
		collect(top().getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
