/*
 * Exercises the Events drawer entry and the dialog and intent helpers of UiHelper, Util and
 * AppLinker, mostly against a bare Activity. Dialogs are reached through ShadowDialog's latest
 * dialog, and buttons are pressed with the main looper idled so their listeners run. The intents
 * they start are read back from the activity's shadow and never launched. Setup starts the stub
 * servers and the phone before the activity exists.
 */
package com.solnodor.eureka.offers;

import static com.solnodor.eureka.StubServers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solnodor.eureka.StubServers;
import com.solnodor.eureka.offers.utils.AppLinker;
import com.solnodor.eureka.offers.utils.Constants;
import com.solnodor.eureka.offers.utils.UiHelper;
import com.solnodor.eureka.offers.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The Events drawer item, and the support calls of UiHelper and Util. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
	/**
	 * The store link that the rating and update dialogs are expected to open.
	 */
	private static final String MARKET_OFFERS = "market://details?id=com.solnodor.eureka.offers";
	/**
	 * A fresh plain Activity for each test, serving as the context the helpers show dialogs in and
	 * start activities from.
	 */
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		StubServers.sprintPhone("9135550100");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Casts the most recently shown dialog to AlertDialog, so it fits only the helpers that show
	 * one.
	 */
	private static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the latest dialog; its listener runs from the main looper. */
	private static void press(int button) {
		latest().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Removes the next queued intent and formats it as "action data". A missing data part prints
	 * as "null", as in the location-settings check.
	 */
	private String nextStarted() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent.getAction() + " " + intent.getDataString();
	}

	@Test
	public void eventsItemOpensTheStorePageThenTheInstalledApp() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ShadowActivity shadow = shadowOf(main);
		ListView drawer = (ListView) main.getMenuDrawer().getMenuView().findViewById(R.id.drawerLV);

		// The store link cannot be resolved (no network), so AppLinker falls back to the market link
		drawer.performItemClick(null, Constants.MENU_INDEX_EVENTS, 0);
		// The fallback launch comes after an asynchronous attempt, so the test waits until an
		// intent is queued. Peeking leaves it in the queue for the get below.
		await(() -> shadow.peekNextStartedActivity() != null);
		Intent store = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + Constants.EVENTS_PACKAGE_NAME, store.getDataString());
		// Waits until the dialog shown during the lookup has closed before the second click.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());

		// Registering an activity with a MAIN/LAUNCHER filter makes the events package look
		// installed. The next click then launches it directly, so no wait is needed.
		ComponentName events = new ComponentName(Constants.EVENTS_PACKAGE_NAME, Constants.EVENTS_PACKAGE_NAME + ".Main");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(events);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(events, launcher);
		drawer.performItemClick(null, Constants.MENU_INDEX_EVENTS, 0);
		assertEquals(events, shadow.getNextStartedActivity().getComponent());
	}

	@Test
	public void bugReportMailsTheLogFile() throws Exception {
		// Registers the mail app for a SENDTO mailto intent, so the app chooser lists it as its
		// first row.
		StubServers.addMailApp(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode("support@offers.example"))));

		Util.saveAndSendLogs(activity);
		ListView apps = latest().getListView();
		// The chooser shows each app by its label. Choosing row 0 sends ACTION_SEND to that app's
		// component, with the bug-report subject, a body containing the carrier line, and the log
		// file as the stream.
		assertEquals("Mail", ((TextView) apps.getAdapter().getView(0, null, apps).findViewById(R.id.appChoiceTV)).getText());
		apps.performItemClick(null, 0, 0);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.example.mail.Compose", sent.getComponent().getClassName());
		assertEquals(activity.getString(R.string.subject_bug_report), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Carrier: "));
		// The stream URI's path names the log file, which saveAndSendLogs has already written when
		// the send intent is queued.
		File logs = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("eureka_offers_logs.txt", logs.getName());
		assertTrue(logs.exists());
	}

	@Test
	public void supportDialogsSendTheirIntents() throws Exception {
		UiHelper.showRatingDialog(activity);
		// The positive button opens the store page. The negative button starts a chooser whose
		// EXTRA_INTENT is a SENDTO mail, with device information after two newlines in its decoded
		// data.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW + " " + MARKET_OFFERS, nextStarted());
		UiHelper.showRatingDialog(activity);
		press(DialogInterface.BUTTON_NEGATIVE);
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString(), Uri.decode(mail.getDataString()).contains("\n\nOS: "));

		UiHelper.showUpdateDialog(activity);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW + " " + MARKET_OFFERS, nextStarted());

		final List<String> clicked = new ArrayList<String>();
		// Each listener appends to clicked. The final order must be accept, share, ok; "decline"
		// must never appear.
		UiHelper.showTermsPPDialog(activity, (d, w) -> clicked.add("accept"), (d, w) -> clicked.add("decline"));
		TextView terms = (TextView) latest().findViewById(R.id.optInTV);
		// The terms text carries two link spans: the first opens the terms URL as a VIEW intent,
		// and the second holds the privacy-policy URL.
		URLSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), URLSpan.class);
		assertEquals(2, links.length);
		assertEquals(activity.getString(R.string.privacy_policy_url), links[1].getURL());
		links[0].onClick(terms);
		assertEquals(Intent.ACTION_VIEW + " " + activity.getString(R.string.toc_url), nextStarted());
		press(DialogInterface.BUTTON_POSITIVE);

		UiHelper.showTipDialog(activity, "Save before you shop", v -> clicked.add("share"), (d, w) -> clicked.add("ok"));
		assertEquals("Save before you shop", ((TextView) latest().findViewById(android.R.id.message)).getText().toString());
		latest().findViewById(R.id.shareButton).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[accept, share, ok]", clicked.toString());

		Util.showLocationDialog(activity, R.string.auto_locate_error, true);
		((CheckBox) latest().findViewById(R.id.dontAskCB)).setChecked(true);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS null", nextStarted());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("CheckGps", true));
	}

	/** A themed loading dialog and the support dialogs leave the activity's own theme as it was. */
	@Test
	public void themedDialogsKeepTheActivityTheme() throws Exception {
		// The theme resource id is compared after the themed loading dialog and after the rating
		// dialog, to show neither replaced the activity's own theme.
		int theme = activity.getThemeResId();
		Util.getLoadingDialog(activity, android.R.style.Theme_Holo, true).show();
		assertEquals(theme, activity.getThemeResId());
		UiHelper.showRatingDialog(activity);
		assertEquals(theme, activity.getThemeResId());
	}

	/** With no store app installed, the rating and update buttons and a store link leave the app running. */
	@Test
	public void storeLinksWithoutAStoreAppDoNotCrash() throws Exception {
		// checkActivities(true) makes starting an intent with no matching activity throw, as on a
		// device without a store app. The test passes only if each helper survives that.
		shadowOf(activity.getApplication()).checkActivities(true);
		UiHelper.showRatingDialog(activity);
		press(DialogInterface.BUTTON_POSITIVE);
		UiHelper.showUpdateDialog(activity);
		press(DialogInterface.BUTTON_POSITIVE);
		new AppLinker(activity, Constants.EVENTS_PACKAGE_NAME).openApp();
		assertFalse(latest().isShowing());
	}
}
