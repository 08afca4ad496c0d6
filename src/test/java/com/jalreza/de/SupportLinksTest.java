/*
 * Robolectric tests that press the support entries of the settings screen and check the intents
 * they start. Each test builds the screen with `SettingsTest.settings` for the chosen classes. It
 * then registers fake apps with `install`, or changes connectivity, before clicking. The same
 * button gives different results before and after an install, so the screen resolves targets at
 * click time. `view` wraps the shared `click` helper and also checks that the started intent is a
 * view intent.
 */
package com.jalreza.de;

import static com.jalreza.de.MainMenuItemsTest.click;
import static com.jalreza.de.MainMenuItemsTest.latestMessage;
import static com.jalreza.de.SettingsTest.settings;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import com.jalreza.de.full.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J22: rating dialog, support links, WhatsApp groups, sign trainer and registration page. */
@RunWith(RobolectricTestRunner.class)
public class SupportLinksTest {

	/** Installs an app whose screen takes the action for the scheme (or launches, for MAIN). */
	private static void install(String packageName, String action, String scheme) {
		// Only the package of this component matters to the assertions, for example the WhatsApp
		// test checks `getPackageName`; the `.Main` class name just has to be unique per package.
		ComponentName screen = new ComponentName(packageName, packageName + ".Main");
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A null scheme makes a launchable app (MAIN with LAUNCHER), which the WhatsApp chat test
		// needs; any other scheme makes a BROWSABLE handler that matches VIEW or SENDTO links of
		// that scheme.
		if (scheme == null) {
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
		} else {
			filter.addCategory(Intent.CATEGORY_BROWSABLE);
			filter.addDataScheme(scheme);
		}
		// The activity is registered first because the shadow package manager attaches intent
		// filters to an activity it already knows.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(screen);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(screen, filter);
	}

	private static Uri view(Activity activity, int id) {
		// `click` returns the intent the click started, or null; the assertion fails the test if
		// anything other than a view intent was started.
		Intent intent = click(activity, id);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getData();
	}

	@Test
	public void rateDialogOpensTheStoreOrTheFeedbackMail() {
		SettingsActivity settings = settings("B");
		settings.findViewById(R.id.settingsMenuRate).performClick();
		Dialog rating = ShadowDialog.getLatestDialog();

		rating.findViewById(R.id.btnRate).performClick();
		// No app handles the market scheme yet, so the click starts nothing; after the install the
		// same button starts the store link, which shows the check runs on every click.
		assertNull(shadowOf(settings).getNextStartedActivity()); // no store app
		install("com.android.vending", Intent.ACTION_VIEW, "market");
		rating.findViewById(R.id.btnRate).performClick();
		assertEquals(Uri.parse("market://details?id=com.jalreza.de.full"),
				shadowOf(settings).getNextStartedActivity().getData());

		rating.findViewById(R.id.btnMail).performClick();
		// The started intent carries the actual send intent in `EXTRA_INTENT`, as a chooser does,
		// so the address is read from that inner intent.
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"gp.android@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		rating.findViewById(R.id.btnLater).performClick();
		assertFalse(rating.isShowing());
	}

	@Test
	public void supportWithoutTheAppsFallsBackToTheirWebPagesAndMailHasTheSubject() {
		SettingsActivity settings = settings("B");
		// With activity checking on, starting an intent that no installed app matches fails, so
		// only the fake browser and mail app can receive the support links; WhatsApp and Facebook
		// are not installed and fall back to their https pages.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		install("com.example.browser", Intent.ACTION_VIEW, "https");
		install("com.example.mail", Intent.ACTION_SENDTO, "mailto");

		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp"),
				view(settings, R.id.supportWhatsAppArea));
		assertEquals(Uri.parse("https://www.facebook.com/example-page"), view(settings, R.id.supportFacebookArea));
		Intent mail = click(settings, R.id.supportEmailArea);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The expected text is built the same way as the screen builds it: the support address,
		// then `?subject=` and the subject formatted with the current calendar year, so the test
		// holds in any year.
		assertEquals(settings.getString(R.string.settingsSupportEmail) + "?subject="
				+ settings.getString(R.string.settingsSupportEmailSubject, Calendar.getInstance().get(Calendar.YEAR)),
				mail.getData().getSchemeSpecificPart());
	}

	@Test
	public void whatsAppSupportCopiesTheNumberAndOpensWhatsApp() {
		SettingsActivity settings = settings("B");
		// Once WhatsApp is installed as a launchable app, the click opens it by package rather
		// than its store page, and also copies the number and shows a toast.
		install("com.whatsapp", Intent.ACTION_MAIN, null);

		Intent chat = click(settings, R.id.supportWhatsAppArea);
		assertEquals("com.whatsapp", chat.getComponent().getPackageName());
		ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(settings.getString(R.string.settingsSupportPhoneNumber),
				clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(settings.getString(R.string.settingsSupportWhatsAppCopiedToClipboard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void whatsAppGroupsShowForTheChosenClassesAndOpenTheirLinks() {
		// The classes B, C1 and T are chosen; the group areas shown follow from these, with C1
		// mapped to the C group and T to the LT group.
		SettingsActivity settings = settings("B", "C1", "T");

		// Visible here are the B, C and LT group areas, plus the separators after the B and LT
		// groups.
		for (int shown : new int[] {R.id.supportWhatsAppGroupBArea, R.id.supportWhatsAppGroupCArea,
				R.id.supportWhatsAppGroupLTArea, R.id.supportGroupBAfter, R.id.supportGroupLTAfter}) {
			assertEquals(View.VISIBLE, settings.findViewById(shown).getVisibility());
		}
		// Every group for a class not chosen stays GONE, including the separator after the D
		// group.
		for (int hidden : new int[] {R.id.supportWhatsAppGroupMofaArea, R.id.supportWhatsAppGroupAArea,
				R.id.supportWhatsAppGroupA1Area, R.id.supportWhatsAppGroupA2Area,
				R.id.supportWhatsAppGroupAMArea, R.id.supportWhatsAppGroupDArea, R.id.supportGroupDAfter}) {
			assertEquals(View.GONE, settings.findViewById(hidden).getVisibility());
		}
		assertEquals(Uri.parse(settings.getString(R.string.settingsSupportWhatsAppGroupCLink)),
				view(settings, R.id.supportWhatsAppGroupCArea));
		assertEquals(Uri.parse(settings.getString(R.string.settingsSupportWhatsAppGroupLTLink)),
				view(settings, R.id.supportWhatsAppGroupLTArea));
	}

	@Test
	public void signTrainerLinkNeedsANetwork() {
		SettingsActivity settings = settings("B");
		ConnectivityManager connectivity = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network stands for being offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		// Offline, the click starts nothing and shows the no-internet message instead.
		assertNull(click(settings, R.id.getSignTrainerArea));
		assertEquals(settings.getString(R.string.cNO_INTERNET), latestMessage());
		// `AppStart.onWifi` brings a network back, and the same entry then opens the sign
		// trainer's store page.
		AppStart.onWifi();
		assertEquals(Uri.parse("market://details?id=com.jalreza.de.signtrainer"), view(settings, R.id.getSignTrainerArea));
	}

	@Test
	public void registrationPageOpensFromTheLoginForm() {
		// The login menu item starts `SettingsActivity` again with its own intent; an activity
		// built from that intent is the login form holding `registerButton`.
		Intent login = click(settings("B"), R.id.settingsMenuLoginItem);
		SettingsActivity form = Robolectric.buildActivity(SettingsActivity.class, login).setup().get();

		assertEquals(Uri.parse("https://learning.example/login.asp?tab=anmelden&rid=android"),
				view(form, R.id.registerButton));
	}
}
