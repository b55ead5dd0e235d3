/*
 * Covers the opt-in life cycle. Start-up stores OptedIn, NotSupported or Ineligible in the default
 * shared preferences, and the Settings screen shows and changes that choice, with the privacy stub
 * server keeping it. The first test uses SprintPhoneApplication so the phone exists before the
 * real onCreate. The other simulates fresh starts by clearing preferences, changing the phone and
 * calling onCreate again. Waiting for a preference key is how the tests know an asynchronous
 * start-up reply has arrived.
 */
package com.solnodor.eureka.offers;

import static com.solnodor.eureka.StubServers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.solnodor.eureka.EventLogger;
import com.solnodor.eureka.StubServers;
import com.solnodor.eureka.offers.offers.OfferPreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

/** The start-up opt-in read, and the Settings screen with its opt-in choice. */
@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsTest {
	/**
	 * The running application, cast so onCreate can be called again to repeat start-up.
	 */
	private EurekaOffersApplication app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		app = (EurekaOffersApplication) RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** A new process start on a freshly installed phone (the host had no phone at Robolectric's own start). */
	private void startOn(String number, String operator) {
		// commit() writes synchronously, so the onCreate that follows sees empty preferences.
		prefs.edit().clear().commit();
		StubServers.sprintPhone(number).setNetworkOperator(operator);
		app.onCreate();
	}

	/**
	 * Finds the preference by identity among the list adapter's items and clicks its row, which is
	 * how a preference screen reacts to taps.
	 */
	private static void click(PreferencesActivity settings, Preference pref) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) list.performItemClick(null, i, 0);
		}
	}

	private static PreferencesActivity openSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The settings item starts PreferencesActivity. The intent is only queued on the shadow,
		// so the activity is built by hand from it.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
	}

	@SuppressWarnings("deprecation")
	@Test
	@Config(application = SprintPhoneApplication.class)
	public void startUpReadsTheOptInAndSettingsChangeIt() throws Exception {
		await(() -> prefs.contains("OptedIn"));
		// The default of true makes the check fail if the key held anything other than a stored
		// false.
		assertFalse(prefs.getBoolean("OptedIn", true));

		final PreferencesActivity settings = openSettings();
		for (String key : new String[] { "AutoLocate", "CustomZip", "Radius", "ExpiryNotificationTime",
				"NotifyExpiration", "ShowOneTimeUseWarning", "AutoDeleteExpiredOffers", "SingleColumn" }) {
			assertNotNull(key, settings.findPreference(key));
		}
		// The interests entry is located by matching its title text among the list items, rather
		// than by a key.
		Preference interests = null;
		for (int i = 0; i < settings.getListView().getAdapter().getCount(); i++) {
			Object item = settings.getListView().getAdapter().getItem(i);
			if (item instanceof Preference && settings.getString(R.string.pref_interests_title)
					.equals(((Preference) item).getTitle())) interests = (Preference) item;
		}
		click(settings, interests);
		assertEquals(OfferPreferencesActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// Verbose logging makes the analytics agent write the opt-in event into ShadowLog, which
		// is checked below.
		FlurryAgent.setLogLevel(android.util.Log.VERBOSE);
		final CheckBoxPreference optIn = (CheckBoxPreference) settings.findPreference("OptedIn");
		assertTrue(optIn.isEnabled());
		click(settings, optIn);
		// Checking the box goes through the server, so the test waits until the box is checked and
		// the opt-in event is in the event log.
		await(() -> optIn.isChecked() && EventLogger.getLog().contains(EventLogger.EVENT_USER_OPT_IN));
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(l -> l.msg.contains("User_Opt_In")));

		// The stub keeps the choice: the next start-up reads it back
		prefs.edit().remove("OptedIn").commit();
		// With only OptedIn removed, start-up fetches the value again. It reads back true, which
		// shows the server kept the choice.
		app.onCreate();
		await(() -> prefs.getBoolean("OptedIn", false));

		// Unchecking records an opt-out, and the next start-up reads false back.
		click(settings, optIn);
		await(() -> !optIn.isChecked() && EventLogger.getLog().contains(EventLogger.EVENT_USER_OPT_OUT));
		prefs.edit().remove("OptedIn").commit();
		app.onCreate();
		await(() -> prefs.contains("OptedIn"));
		assertFalse(prefs.getBoolean("OptedIn", true));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void unsupportedCarrierOrIneligibleNumberIsStoredAndSettingsDisableTheChoice() throws Exception {
		// The operator code differs from the one sprintPhone sets. NotSupported is then stored at
		// once, without waiting on the server, and no OptedIn is stored.
		startOn("9135550100", "310260");
		assertTrue(prefs.getBoolean("NotSupported", false));
		assertFalse(prefs.contains("OptedIn"));

		// With the supported operator but this number, the server's reply marks the phone
		// Ineligible. No OptedIn is stored, and Settings shows the choice disabled.
		startOn("9999990000", "310120");
		await(() -> prefs.getBoolean("Ineligible", false));
		assertFalse(prefs.contains("OptedIn"));
		assertFalse(openSettings().findPreference("OptedIn").isEnabled());
	}
}
