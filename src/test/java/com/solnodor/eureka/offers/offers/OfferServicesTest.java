/*
 * Robolectric tests for the search screens, the interest settings sent to the stub offers server,
 * the expiry notification and the auto-delete of expired saved offers. setUp keeps the application
 * and its default preferences in fields, and the tests write those preferences to switch a
 * behaviour before firing it. find walks a view tree to reach widgets that have no id lookup here,
 * and alarm picks a scheduled alarm by its intent action. Alarms are fired by sending their
 * captured PendingIntent and then idling the main looper, so the receiver's work has run before
 * the assertions read the views or notifications.
 */
package com.solnodor.eureka.offers.offers;

import static com.solnodor.eureka.StubServers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.solnodor.eureka.Offer;
import com.solnodor.eureka.StubServers;
import com.solnodor.eureka.offers.MainActivity;
import com.solnodor.eureka.offers.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

/** Search, interests, the expiry notification, auto-delete of expired offers and the settings they read. */
@RunWith(RobolectricTestRunner.class)
public class OfferServicesTest {

	private Application mApp;
	private SharedPreferences mPrefs;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		StubServers.sprintPhone("9135550100");
		mApp = RuntimeEnvironment.getApplication();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
	}

	/**
	 * Depth-first and pre-order: the view itself is tested first, then each child in index order,
	 * and the first match wins; null if nothing in the tree is of that type.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void searchShowsLocalAndServerMatchesAndOpensOne() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Selecting the search item puts a SearchView into the window, which find then reaches
		// from the decor view.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
		SearchView search = find(main.getWindow().getDecorView(), SearchView.class);
		// Submitting the query starts the results activity; its intent is taken from the shadow
		// and used to build that activity.
		search.setQuery("pizza", true);
		Intent intent = shadowOf(main).getNextStartedActivity();
		OfferSearchResultsActivity results = Robolectric.buildActivity(OfferSearchResultsActivity.class, intent)
				.setup().get();
		final ListView list = (ListView) results.findViewById(R.id.resultsLV);
		// The results adapter is set only once the offers arrive, so the test polls for it before
		// reading.
		await(() -> list.getAdapter() != null);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((Offer) list.getAdapter().getItem(i)).getId());
		assertEquals("[26, 27]", ids.toString());

		// Item 1 is offer 27; its view is built through the adapter and passed as the clicked
		// view.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent detailIntent = shadowOf(results).getNextStartedActivity();
		OfferDetailActivity detail = Robolectric.buildActivity(OfferDetailActivity.class, detailIntent).setup().get();
		View actionBar = detail.getActionBar().getCustomView();
		// The detail's action bar title names the query it came from.
		assertEquals("Results for 'pizza'", ((TextView) actionBar.findViewById(R.id.titleTV)).getText().toString());
		assertEquals("Free breadsticks with pizza",
				((TextView) detail.findViewById(R.id.offerTitleTV)).getText().toString());
	}

	@Test
	public void interestsReachTheServerWhenTheScreenCloses() throws Exception {
		ActivityController<OfferPreferencesActivity> controller =
				Robolectric.buildActivity(OfferPreferencesActivity.class).setup();
		OfferPreferencesActivity prefs = controller.get();
		// The label string doubles as the preference key, both for findPreference here and for the
		// stored boolean checked at the end.
		String food = prefs.getString(R.string.food_label);
		CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference(food);
		ListView list = prefs.getListView();
		int position = 0;
		while (list.getAdapter().getItem(position) != box) position++;
		list.performItemClick(null, position, 0);
		assertTrue(box.isChecked());
		// Pausing and stopping the screen is what sends the interests; nothing is sent while it is
		// open.
		controller.pause().stop();
		await(() -> {
			try {
				// The label must appear in quotes in the server's user data, so it has to be
				// present as a whole string value.
				return StubServers.get(StubServers.OFFERS_PORT, "/userdata").contains("\"" + food + "\"");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(mPrefs.getBoolean(food, false));
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent wraps an intent with this action,
	 * comparing from the given action so a null intent action simply fails to match; with none,
	 * the AssertionError names the action that was missing.
	 */
	private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
		}
		throw new AssertionError("no alarm " + action);
	}

	@Test
	public void expiringOfferNotificationAppearsAtItsTimeAndOpensTheOffer() throws Exception {
		// The lead time is 3600000 ms, one hour before expiry.
		mPrefs.edit().putString(mApp.getString(R.string.expiry_notification_time_key), "3600000").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainOffersFragment offers = (MainOffersFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		Offer offer = OfferDetailTest.offer("type=featured", 4);
		offers.saveOffer(offer);
		ShadowAlarmManager.ScheduledAlarm alarm = alarm(ExpirationNotificationReceiver.EXPIRATION_NOTIFICATION_ACTION);
		// e.g. an expiration at T gives a trigger time of T minus 3600000.
		assertEquals(offer.getExpirationDateMillis() - 3600000, alarm.triggerAtTime);
		// The PendingIntent is kept so the same alarm can be fired twice below, once with
		// notifications off and once on.
		PendingIntent expiring = alarm.operation;

		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// notify on expiry turned off: nothing shows
		mPrefs.edit().putBoolean(mApp.getString(R.string.notify_expiration_preference_key), false).commit();
		expiring.send();
		// Idling lets the broadcast reach the receiver before the notification manager is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		mPrefs.edit().putBoolean(mApp.getString(R.string.notify_expiration_preference_key), true).commit();
		expiring.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The notification is looked up by id 0.
		Notification notification = shadowOf(nm).getNotification(0);
		assertEquals(offer.getTitle(), shadowOf(notification).getContentText().toString());

		// The notification's tap intent is used as is to build the detail screen, showing what a
		// tap opens.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		OfferDetailActivity detail = Robolectric.buildActivity(OfferDetailActivity.class, tap).setup().get();
		assertEquals(offer.getTitle(), ((TextView) detail.findViewById(R.id.offerTitleTV)).getText().toString());
		// Up from a detail opened this way starts MainActivity.
		detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void expiredSavedOffersAreDeletedWhenTheSettingIsOnAndTheListRefreshes() throws Exception {
		// Both offers are written straight to the database before the activity exists, so the
		// saved panel loads them when it is created.
		SavedOffersDataSource saved = new SavedOffersDataSource(mApp);
		saved.open();
		saved.createSavedOffer(OfferDetailTest.offer("type=featured", 1));
		saved.createSavedOffer(OfferDetailTest.offer("type=featured", 5));
		// Closed so the activity opens its own data source.
		saved.close();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(2, ((ListView) main.findViewById(R.id.savedOffersLV)).getAdapter().getCount());
		// The clean-up alarm is taken from those set while the activity started.
		PendingIntent cleanUp = alarm(OfferExpirationReceiver.OFFER_EXPIRATION_ACTION).operation;

		// the setting is off by default: the expired offer stays
		cleanUp.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ((ListView) main.findViewById(R.id.savedOffersLV)).getAdapter().getCount());

		// The preference is stored under this literal key, unlike the resource keys used by the
		// notification test.
		mPrefs.edit().putBoolean("AutoDeleteExpiredOffers", true).commit();
		cleanUp.send();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.savedOffersLV);
		assertEquals(1, list.getAdapter().getCount());
		// Offer 1 is the one kept, since offer 5 is the expired one.
		assertEquals(1, ((Offer) list.getAdapter().getItem(0)).getId());
	}
}
