/*
 * Robolectric tests of OfferDetailActivity and RedeemActivity, driven by offers read from the stub
 * offers server. offerJson and offer fetch one offer by id. detail builds the detail screen with
 * the extras a tab passes, and redeem and code open the redeem screen and wait for its barcode
 * number. The tests follow a featured offer from MainActivity through locate, share, save and
 * settings to the result the tabs receive. They also cover a saved offer's address choice and
 * delete, the address index sent for server-issued codes, the one-time-use warning, pager page
 * lifecycles and in-place web redemption with back navigation.
 */
package com.solnodor.eureka.offers.offers;

import static com.solnodor.eureka.StubServers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.onelouder.adlib.AdView;
import com.solnodor.eureka.Offer;
import com.solnodor.eureka.StubServers;
import com.solnodor.eureka.offers.MainActivity;
import com.solnodor.eureka.offers.PreferencesActivity;
import com.solnodor.eureka.offers.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The offer detail and redeem screens, and the address index of a Valpak redemption. */
@RunWith(RobolectricTestRunner.class)
public class OfferDetailTest {

	/**
	 * Application context that the saved-offer data sources are opened with.
	 */
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		StubServers.sprintPhone("9135550100");
		mApp = RuntimeEnvironment.getApplication();
	}

	/** An offer as the server lists it. */
	static JSONObject offerJson(String query, int id) throws Exception {
		// Parses the server's response and scans its "offers" array for the id; no match fails the
		// test rather than returning null.
		JSONArray offers = new JSONObject(StubServers.get(StubServers.OFFERS_PORT, "/offers?" + query))
				.getJSONArray("offers");
		for (int i = 0; i < offers.length(); i++) {
			if (offers.getJSONObject(i).getInt("id") == id) return offers.getJSONObject(i);
		}
		throw new AssertionError("no offer " + id);
	}

	static Offer offer(String query, int id) throws Exception {
		return new Offer(offerJson(query, id));
	}

	/** The detail screen as a tab's onItemClick starts it. */
	static OfferDetailActivity detail(String offerType, Offer... offers) {
		// Extras are the offer list, starting position 0 and the offer type, so the first offer
		// given is the page shown.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfferDetailActivity.class);
		intent.putExtra("Offers", new ArrayList<Offer>(Arrays.asList(offers)));
		intent.putExtra("offerPosition", 0);
		intent.putExtra("OfferType", offerType);
		return Robolectric.buildActivity(OfferDetailActivity.class, intent).setup().get();
	}

	private static String text(View root, int id) {
		// Throws ClassCastException when the id is not a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static Intent next(Activity activity) {
		// Consumes the next started intent, so a later call sees the one after it; null when
		// nothing was started, which the one-time-use test relies on.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void featuredOfferDetailShowsLocatesSharesSavesAndOpensSettings() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final GridView featured = (GridView) main.findViewById(R.id.offersLV);
		// Waits until featured offers have loaded into the grid before clicking the first one.
		await(() -> featured.getAdapter() != null && featured.getAdapter().getCount() > 0);
		featured.performItemClick(null, 0, 0);
		Intent intent = next(main);
		assertEquals(OfferDetailActivity.class.getName(), intent.getComponent().getClassName());
		ArrayList<Offer> offers = intent.getParcelableArrayListExtra("Offers");
		Offer offer = offers.get(0);
		// Forty NUL characters each replaced by a sentence make a description long enough for the
		// screen to offer its expand control.
		offer.setDescription("A long description. " + new String(new char[40]).replace("\0", "More words here. "));

		OfferDetailActivity detail = Robolectric.buildActivity(OfferDetailActivity.class, intent).setup().get();
		View page = detail.getWindow().getDecorView();
		assertEquals(offer.getTitle(), text(page, R.id.offerTitleTV));
		assertEquals(offer.getVendor(), text(page, R.id.vendorNameTV));
		assertTrue(detail.findViewById(R.id.adView) instanceof AdView);
		// countdown: whole days left, then the expandable description after layout
		long days = (offer.getExpirationDateMillis() - System.currentTimeMillis()) / 86400000L;
		// Whole days left come from integer division of the remaining millis by a day's millis;
		// 2.5 days left gives 2, shown as "02".
		await(() -> text(page, R.id.dayTV).length() > 0);
		assertEquals(String.format("%02d", days), text(page, R.id.dayTV));
		// The expand control appears only after layout has measured the text, so it is waited for.
		await(() -> page.findViewById(R.id.descriptionExpandTV).getVisibility() == View.VISIBLE);
		page.findViewById(R.id.descriptionExpandTV).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.descriptionExpandedTV).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.descriptionTV).getVisibility());
		assertEquals(detail.getString(R.string.less_collapse), text(page, R.id.descriptionExpandTV));

		// a featured offer without an address is looked up by its vendor's name
		page.findViewById(R.id.locateButton).performClick();
		Intent maps = next(detail);
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// With no address the vendor name is the query, with spaces turned into plus signs, so
		// "Blue Fern Pizza" becomes Blue+Fern+Pizza.
		assertEquals("http://maps.google.com/maps?q=" + offer.getVendor().replace(' ', '+'),
				maps.getData().toString());

		// share through the app's chooser
		StubServers.addMailApp(new Intent(Intent.ACTION_SEND).setType("text/plain"));
		// The chooser is expected to list only the plain-text app registered just above, and
		// picking it must start that app's activity with the title and vendor leading the text.
		page.findViewById(R.id.shareButton).performClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, chooser.getListView().getAdapter().getCount());
		shadowOf(chooser).clickOnItem(0);
		Intent share = next(detail);
		assertEquals("com.example.mail.Compose", share.getComponent().getClassName());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(offer.getTitle() + " @ " + offer.getVendor()));

		// save, unsave, save again: stored, and handed back to the tabs on leaving
		SavedOffersDataSource saved = new SavedOffersDataSource(mApp);
		saved.open();
		TextView save = (TextView) page.findViewById(R.id.saveButton);
		// Save toggles: the first click stores, the second removes, the third stores again, so the
		// offer ends saved.
		save.performClick();
		assertEquals(detail.getString(R.string.saved), save.getText().toString());
		assertNotNull(saved.getSavedOffer(offer.getId()));
		save.performClick();
		assertEquals(detail.getString(R.string.save), save.getText().toString());
		assertNull(saved.getSavedOffer(offer.getId()));
		save.performClick();

		detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		assertEquals(PreferencesActivity.class.getName(), next(detail).getComponent().getClassName());

		// Home must finish the screen with OFFERS_SAVED_RESULT_CODE and the saved offer in the
		// "OfferSaved" extra.
		detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(detail.isFinishing());
		assertEquals(MainOffersFragment.OFFERS_SAVED_RESULT_CODE, shadowOf(detail).getResultCode());
		assertEquals(offer, shadowOf(detail).getResultIntent().getParcelableExtra("OfferSaved"));
		assertEquals(1, saved.getSavedOffers().size());
		saved.close();
		// back on Featured: the saved offer gets its expiry alarm and leaves the list
		OfferTabsTest.prefs().edit().putString("ExpiryNotificationTime", "3600000").commit();
		// The expiry notification preference is set before the result is delivered, so the alarm
		// count is taken with it in place.
		int alarms = OfferTabsTest.alarms(main);
		// Delivering the detail's result to the main activity, as the tabs receive it, must add
		// one alarm and drop the offer from the featured list.
		shadowOf(main).receiveResult(intent, MainOffersFragment.OFFERS_SAVED_RESULT_CODE, shadowOf(detail).getResultIntent());
		assertEquals(alarms + 1, OfferTabsTest.alarms(main));
		assertFalse(OfferSavingTest.featured(main).contains(offer.getId()));
	}

	@Test
	public void savedOfferOpensFromThePanelLocatesAnAddressAndIsDeleted() throws Exception {
		JSONObject json = offerJson("type=local&zip=66211", 26);
		// Puts a suite number in the second address's street, checking that the '#' survives into
		// the map query.
		json.getJSONArray("offerAddresses").getJSONObject(1).put("streetName", "1200 Main St #4");
		Offer pizza = new Offer(json);
		SavedOffersDataSource saved = new SavedOffersDataSource(mApp);
		saved.open();
		// The offer is stored before MainActivity is built, so the saved panel lists it from
		// setup.
		saved.createSavedOffer(pizza);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView panel = (ListView) main.findViewById(R.id.savedOffersLV);
		assertEquals(1, panel.getAdapter().getCount());
		panel.performItemClick(null, 0, 0);
		Intent intent = next(main);
		// The panel marks the intent as a saved offer, so the save button starts out reading
		// "saved".
		assertTrue(intent.getBooleanExtra("SavedOffer", false));
		OfferDetailActivity detail = Robolectric.buildActivity(OfferDetailActivity.class, intent).setup().get();
		assertEquals(detail.getString(R.string.saved), text(detail.getWindow().getDecorView(), R.id.saveButton));

		// three addresses: pick the second, with its suite number, to see it on the map
		detail.findViewById(R.id.locateButton).performClick();
		// Locate lists the offer's addresses when there are several, and picking one opens the map
		// for that address.
		AlertDialog addresses = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, addresses.getListView().getAdapter().getCount());
		shadowOf(addresses).clickOnItem(1);
		Intent maps = next(detail);
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// The chosen address's coordinates precede the query, whose q parameter joins street,
		// city, state and zip with the vendor in parentheses.
		assertTrue(maps.getData().toString(), maps.getData().toString().startsWith(
				"http://maps.google.com/maps?geo:39.1,-94.583&q="));
		assertEquals("1200 Main St #4, Kansas City, MO 64106(Blue Fern Pizza)", maps.getData().getQueryParameter("q"));

		detail.onOptionsItemSelected(new RoboMenuItem(R.id.delete_offer));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the confirmation click before the toast and finishing are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Offer deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(detail.isFinishing());
		assertTrue(saved.getSavedOffers().isEmpty());
		saved.close();
	}

	private RedeemActivity redeem(Intent intent) {
		// Fails early when the intent targets any other screen.
		assertEquals(RedeemActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(RedeemActivity.class, intent).setup().get();
	}

	private static String code(RedeemActivity redeem) throws InterruptedException {
		final TextView number = (TextView) redeem.findViewById(R.id.barcodeNumberTV);
		// Waits for the number; by then the barcode image must already be a bitmap.
		await(() -> number.getText().length() > 0);
		assertTrue(((ImageView) redeem.findViewById(R.id.barcodeIV)).getDrawable() instanceof BitmapDrawable);
		return number.getText().toString();
	}

	@Test
	public void valpakCodeComesFromTheServerForTheChosenAddress() throws Exception {
		JSONObject json = offerJson("type=local&zip=66211", 26);
		OfferDetailActivity detail = detail("Local", new Offer(json));
		detail.findViewById(R.id.redeemButton).performClick();
		AlertDialog addresses = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the third address; the code shown must equal the one the server returns for that
		// address's id, compared as the server's JSON body.
		shadowOf(addresses).clickOnItem(2);
		assertEquals(StubServers.get(StubServers.OFFERS_PORT, "/offers/26/redemption?addressId=A7003"),
				"{\"redemptionCode\": \"" + code(redeem(next(detail))) + "\"}");

		// an address without a street is not listed; the index sent is still the offer's own
		json.getJSONArray("offerAddresses").getJSONObject(0).remove("streetName");
		// Removing the first address's street drops it from the list, leaving two rows; row 0 is
		// then the offer's address at index 1, and that index is what the intent must carry.
		detail = detail("Local", new Offer(json));
		detail.findViewById(R.id.redeemButton).performClick();
		addresses = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, addresses.getListView().getAdapter().getCount());
		shadowOf(addresses).clickOnItem(0);
		Intent intent = next(detail);
		assertEquals(1, intent.getIntExtra(RedeemActivity.SELECTED_ADDRESS_KEY, -1));
		assertEquals(StubServers.get(StubServers.OFFERS_PORT, "/offers/26/redemption?addressId=A7002"),
				"{\"redemptionCode\": \"" + code(redeem(intent)) + "\"}");
	}

	@Test
	public void oneTimeUseWarningComesFirstThenTheBarcodeOrPromoCode() throws Exception {
		// offer 18: one-time use, redeemed by its barcode
		OfferDetailActivity detail = detail("National", offer("type=national", 18));
		// Offer 18 is one-time use, so the first tap must show the warning and start nothing.
		View redeemButton = detail.findViewById(R.id.redeemButton);
		redeemButton.performClick();
		// Lets the warning dialog be posted before checking that no activity has started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(next(detail));
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(detail.getString(R.string.one_time_use_warning_title),
				shadowOf(warning).getTitle().toString());
		((CheckBox) warning.findViewById(R.id.dontAskCB)).setChecked(true);
		// Ticking "don't ask again" before accepting must store false under the warning preference
		// key.
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("BB20OFF1234", code(redeem(next(detail))));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean(
				detail.getString(R.string.show_one_time_use_warning_preference_key), true));
		// "don't ask again" was ticked: the next tap redeems at once
		redeemButton.performClick();
		// With the preference now false, this tap starts the redeem screen at once.
		assertNotNull(next(detail));

		// offer 16: redeemed by its promo code
		detail = detail("National", offer("type=national", 16));
		// Offer 16 has no one-time-use warning, so the redeem screen opens straight away and shows
		// the promo code.
		detail.findViewById(R.id.redeemButton).performClick();
		assertEquals("BRIGHT5", code(redeem(next(detail))));
	}

	/** Swipes the detail pager to this page, as a settled swipe leaves it. */
	private static OfferDetailFragment swipeTo(OfferDetailActivity detail, int position) {
		((ViewPager) detail.findViewById(R.id.offerDetailVP)).setCurrentItem(position, false);
		// Jumps without smooth scrolling, then idles so the pager attaches the page's fragment.
		shadowOf(Looper.getMainLooper()).idle();
		return page(detail, position);
	}

	private static OfferDetailFragment page(OfferDetailActivity detail, int position) {
		return (OfferDetailFragment) detail.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.offerDetailVP + ":" + position);
	}

	@Test
	public void oneTimeUseWarningAcceptedPastTheFirstPagesRedeemsThatPagesOffer() throws Exception {
		OfferDetailActivity detail = detail("National", offer("type=national", 16), offer("type=national", 17),
				offer("type=national", 19), offer("type=national", 18));
		OfferDetailFragment last = null;
		// Steps through pages 1 to 3 in turn, ending on offer 18, so accepting the warning must
		// redeem that page's offer and not the first page's.
		for (int i = 1; i < 4; i++) last = swipeTo(detail, i);
		assertEquals(18, last.getCurrentOffer().getId());
		last.getView().findViewById(R.id.redeemButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("BB20OFF1234", code(redeem(next(detail))));
	}

	@Test
	public void aPageSwipedOutOfViewStopsItsCountdownAndStartsOneWhenShownAgain() throws Exception {
		OfferDetailActivity detail = detail("National", offer("type=national", 16), offer("type=national", 17),
				offer("type=national", 19));
		OfferDetailFragment first = page(detail, 0);
		// The timer is read by reflection so the instance can be compared after the page returns.
		CountDownTimer shown = ReflectionHelpers.getField(first, "mExpireTimer");
		// Page 2 lies two pages from page 0.
		swipeTo(detail, 2);
		// the page keeps its fragment but not its view; Robolectric records cancel() on the shadow
		assertNull(first.getView());
		assertFalse(shadowOf(shown).hasStarted());
		swipeTo(detail, 0);
		CountDownTimer again = ReflectionHelpers.getField(first, "mExpireTimer");
		// Showing the page again must build a new timer and start it.
		assertNotSame(shown, again);
		assertTrue(shadowOf(again).hasStarted());
	}

	@Test
	public void webRedemptionOpensInPlaceAndBackWalksItsHistory() throws Exception {
		OfferDetailActivity detail = detail("National", offer("type=national", 17));
		detail.findViewById(R.id.redeemButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		OfferWebFragment web = (OfferWebFragment) detail.getSupportFragmentManager()
				.findFragmentById(R.id.offer_detail_container);
		// A web redemption puts OfferWebFragment in the detail container instead of starting an
		// activity, and it loads the offer's page.
		assertEquals("http://localhost/offer/17", shadowOf(web.getWebView()).getLastLoadedUrl());
		// a link followed inside the page
		shadowOf(web.getWebView()).pushEntryToHistory("http://localhost/offer/17");
		shadowOf(web.getWebView()).pushEntryToHistory("http://localhost/offer/17/terms");
		// With history present, back goes back in the web view and keeps the fragment; the next
		// back removes the fragment without finishing, and the third finishes the screen.
		detail.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(web.getWebView()).getGoBackInvocations());
		assertEquals(web, detail.getSupportFragmentManager().findFragmentById(R.id.offer_detail_container));
		detail.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(detail.getSupportFragmentManager().findFragmentById(R.id.offer_detail_container));
		assertFalse(detail.isFinishing());
		detail.onBackPressed();
		assertTrue(detail.isFinishing());
	}
}
