package com.solnodor.eureka.offers.offers;

import static com.solnodor.eureka.StubServers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.github.espiandev.showcaseview.ShowcaseView;
import com.solnodor.eureka.EurekaCore;
import com.solnodor.eureka.Offer;
import com.solnodor.eureka.OfferGroup;
import com.solnodor.eureka.StubServers;
import com.solnodor.eureka.offers.MainActivity;
import com.solnodor.eureka.offers.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The four offer tabs and the set-location dialog, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class OfferTabsTest {

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		StubServers.sprintPhone("9135550100");
		// the tabs keep their last answers in static caches; each test starts without them
		OffersCache.sCachedFeaturedOffers = null;
		OffersCache.sCachedDeals = null;
		OffersCache.sCachedNationalOffers = null;
		OffersCache.sCachedLocalOffers = null;
	}

	/**
	 * Each call makes a new MainActivity and returns once Featured has offers.
	 */
	static MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> count(activity, MainOffersFragment.VP_POS_FEATURED) > 0);
		return activity;
	}

	static MainOffersFragment main(MainActivity activity) {
		return (MainOffersFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static GridView grid(MainActivity activity, int pos) {
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>".
		Fragment tab = main(activity).getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.offersVP + ":" + pos);
		// Null until the pager has made that tab and its view.
		View root = tab == null ? null : tab.getView();
		return root == null ? null : (GridView) root.findViewById(
				pos == MainOffersFragment.VP_POS_FEATURED ? R.id.offersLV : R.id.offersGV);
	}

	static int count(MainActivity activity, int pos) {
		GridView grid = grid(activity, pos);
		// Zero rather than null while the tab or its adapter is missing, so await can poll it.
		return grid == null || grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
	}

	/** Taps the tab in the strip and waits for its offers. */
	static GridView showTab(MainActivity activity, int pos) throws Exception {
		ViewGroup strip = (ViewGroup) activity.findViewById(R.id.tabs);
		((ViewGroup) strip.getChildAt(0)).getChildAt(pos).performClick();
		await(() -> count(activity, pos) > 0);
		return grid(activity, pos);
	}

	/** The offers of each group shown (the last cell of a grouped tab is the search card). */
	static List<List<Integer>> groups(GridView grid) {
		List<List<Integer>> groups = new ArrayList<>();
		// The last cell is the search card, not an OfferGroup, so it is skipped.
		for (int i = 0; i < grid.getAdapter().getCount() - 1; i++) {
			List<Integer> ids = new ArrayList<>();
			for (Offer o : ((OfferGroup) grid.getAdapter().getItem(i)).getOffers()) ids.add(o.getId());
			groups.add(ids);
		}
		return groups;
	}

	@Test
	public void featuredShowsFilteredOffersAndTheTutorialOnce() throws Exception {
		MainActivity activity = start();
		ListAdapter adapter = grid(activity, MainOffersFragment.VP_POS_FEATURED).getAdapter();
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) ids.add(((Offer) adapter.getItem(i)).getId());
		// 3 is for other carriers, 6 is not featured; the first page is 50 offers
		assertEquals(Arrays.asList(1, 2, 4, 5, 15, 22, 32, 101), ids.subList(0, 8));
		// A first page of 50, less offers 3 and 6, leaves 48.
		assertEquals(48, ids.size());
		// Featured reloads as on a location fix, then scrolling to its end asks for the next page
		Object firstLoad = OffersCache.sCachedFeaturedOffers;
		main(activity).refresh(true);
		await(() -> OffersCache.sCachedFeaturedOffers != firstLoad);
		GridView featured = grid(activity, MainOffersFragment.VP_POS_FEATURED);
		// Index 47 is the last of the 48 offers. Reaching it asks for the next page.
		featured.setSelection(47);
		await(() -> featured.getAdapter().getCount() > 48);
		// the next page starts where the server's list left off: no offer shows twice
		List<Integer> all = OfferSavingTest.featured(activity);
		// Any offer shown twice would make the set smaller than the list.
		assertEquals(all.size(), new HashSet<>(all).size());

		ShowcaseView tutorial = showcase(activity);
		// the drawer hint peeks the drawer open a little
		final List<Integer> peeks = new ArrayList<>();
		activity.getMenuDrawer().setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {
			public void onDrawerStateChange(int oldState, int newState) {}

			public void onDrawerSlide(float openRatio, int offsetPixels) {
				// Only positive offsets count, meaning the drawer really moved open.
				if (offsetPixels > 0) peeks.add(offsetPixels);
			}
		});
		// A tap (down then up) on the tutorial dismisses it and sets FirstViewOffers to false.
		tutorial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		tutorial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		await(() -> !peeks.isEmpty());
		assertFalse(prefs().getBoolean("FirstViewOffers", true));

		MainActivity again = start();
		// The second start reads FirstViewOffers as false and shows no tutorial.
		assertNull(showcase(again));
	}

	@Test
	public void dealsAndNationalShowGroupsWithBadgesInTheChosenColumnsAndASearchCard() throws Exception {
		MainActivity activity = start();
		GridView deals = showTab(activity, MainOffersFragment.VP_POS_DEALS);
		assertEquals(Arrays.asList(Arrays.asList(7, 8, 9), Arrays.asList(10, 11), Arrays.asList(12, 13, 14),
				Arrays.asList(15)), groups(deals));
		assertEquals(2, deals.getNumColumns());
		TextView badge = (TextView) deals.getAdapter().getView(0, null, deals).findViewById(R.id.badgeTV);
		// The first group holds offers 7, 8 and 9, so the badge reads 3. The single-offer group at
		// position 3 shows no badge.
		assertEquals("3", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(View.GONE, deals.getAdapter().getView(3, null, deals).findViewById(R.id.badgeTV).getVisibility());

		// a deal opens its detail as a deal, so a save from there reaches the Deals tab
		deals.performItemClick(null, 0, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(OfferDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(MainOffersFragment.OFFER_TYPE_DEALS, detail.getStringExtra(MainOffersFragment.OFFER_TYPE_KEY));
		// the search card opens the search bar
		deals.performItemClick(null, 4, 0);
		// mSearchItem is read by reflection to check the search bar opened.
		MenuItem search = ReflectionHelpers.getField(activity, "mSearchItem");
		assertTrue(search.isActionViewExpanded());

		GridView national = showTab(activity, MainOffersFragment.VP_POS_NATIONAL);
		// GetOffersCallback shuffles the groups: compare them unordered
		List<List<Integer>> groups = groups(national);
		// Five distinct groups plus containsAll means the same groups in any order.
		assertEquals(5, groups.size());
		assertTrue(groups.containsAll(Arrays.asList(Arrays.asList(16, 17, 18), Arrays.asList(19, 20),
				Arrays.asList(21), Arrays.asList(22, 23), Arrays.asList(24, 25))));

		// single column for every grouped tab, and the choice holds in a new start
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_single_column));
		// The column change is applied on a later looper pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(1, grid(activity, MainOffersFragment.VP_POS_NATIONAL).getNumColumns());
		assertEquals(1, grid(activity, MainOffersFragment.VP_POS_DEALS).getNumColumns());
		MainActivity again = start();
		// SingleColumn was stored in preferences, so a new activity starts with one column.
		assertEquals(1, showTab(again, MainOffersFragment.VP_POS_DEALS).getNumColumns());
	}

	static int alarms(Context context) {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
	}

	@Test
	public void localAsksForAZipThenShowsOffersWithinTheRadius() throws Exception {
		// Lets a save schedule an expiry alarm, which the end of the test counts.
		prefs().edit().putString("ExpiryNotificationTime", "3600000").commit();
		MainActivity activity = start();
		ViewGroup strip = (ViewGroup) activity.findViewById(R.id.tabs);
		((ViewGroup) strip.getChildAt(0)).getChildAt(MainOffersFragment.VP_POS_LOCAL).performClick();
		await(() -> grid(activity, MainOffersFragment.VP_POS_LOCAL) != null);
		// The ZIP card sits beside the grid in the grid's parent.
		View local = (View) grid(activity, MainOffersFragment.VP_POS_LOCAL).getParent();
		// neither a place nor a ZIP is known: the ZIP card
		assertEquals(View.VISIBLE, local.findViewById(R.id.zipCard).getVisibility());
		EditText zip = (EditText) local.findViewById(R.id.zipET);
		// Four digits: refused with the custom-location toast.
		zip.setText("6410");
		local.findViewById(R.id.zipDone).performClick();
		assertEquals(activity.getString(R.string.custom_location_error), ShadowToast.getTextOfLatestToast());

		// Set before the valid ZIP so the Local request uses a 5-mile radius.
		prefs().edit().putString("Radius", "5").commit();
		zip.setText("64106");
		local.findViewById(R.id.zipDone).performClick();
		GridView grid = grid(activity, MainOffersFragment.VP_POS_LOCAL);
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		assertEquals(View.GONE, local.findViewById(R.id.zipCard).getVisibility());
		assertEquals(Arrays.asList(Arrays.asList(26, 27), Arrays.asList(29, 30), Arrays.asList(31)), groups(grid));

		// a search of the offers shown finds every match, not one per weight
		ArrayList<Offer> shown = new ArrayList<>();
		// The first three cells are the three groups; the fourth is the search card.
		for (int i = 0; i < 3; i++) shown.addAll(((OfferGroup) grid.getAdapter().getItem(i)).getOffers());
		OfferFilter.setOffers(shown);
		List<Integer> free = new ArrayList<>();
		for (Offer o : OfferFilter.filterByKeyword("free")) free.add(o.getId());
		assertEquals(Arrays.asList(27, 30, 31), free);

		// a save made in a local offer's detail reaches MainOffersFragment, which sets its expiry alarm
		grid.performItemClick(null, 0, 0);
		// Local details are started for a result, unlike the Deals detail above.
		Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Stands in for the result the detail returns after saving group 0, offers 26 and 27.
		Intent saved = new Intent().putExtra(MainOffersFragment.OFFER_TYPE_KEY, MainOffersFragment.OFFER_TYPE_LOCAL)
				.putParcelableArrayListExtra(MainOffersFragment.LOCAL_OFFERS_SAVED_KEY,
						((OfferGroup) grid.getAdapter().getItem(0)).getOffers());
		int alarms = alarms(activity);
		shadowOf(activity).receiveResult(detail, MainOffersFragment.OFFERS_SAVED_RESULT_CODE, saved);
		// One expiry alarm for each of the two saved offers.
		assertEquals(alarms + 2, alarms(activity));
	}

	@Test
	public void setLocationRefusesAShortZipThenReloadsLocalByZipOrByPlace() throws Exception {
		// Auto-locate off with a stored ZIP, so Local loads by ZIP without asking.
		prefs().edit().putBoolean("AutoLocate", false).putString("CustomZip", "66211").commit();
		MainActivity activity = start();
		GridView local = showTab(activity, MainOffersFragment.VP_POS_LOCAL);
		assertEquals(5, groups(local).size());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_set_location));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText zip = (EditText) dialog.findViewById(R.id.zipET);
		// Three digits: refused, and the dialog stays open.
		zip.setText("802");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.zip_error), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		zip.setText("80202");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		await(() -> Arrays.asList(Arrays.asList(33, 34)).equals(groups(grid(activity, MainOffersFragment.VP_POS_LOCAL))));

		// auto-locate: the device's place (Kansas City) is used instead of the ZIP
		Location place = new Location(LocationManager.GPS_PROVIDER);
		place.setLatitude(39.1);
		place.setLongitude(-94.58);
		ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		// The provider must be enabled for its last known place to be used.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, place);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_set_location));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog auto = (AlertDialog) ShadowDialog.getLatestDialog();
		((Switch) auto.findViewById(R.id.autoLocationSwitch)).setChecked(true);
		auto.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(prefs().getBoolean("AutoLocate", false));
		GridView reloaded = grid(activity, MainOffersFragment.VP_POS_LOCAL);
		// Loads again from the device's place once auto-locate is switched on.
		await(() -> groups(reloaded).size() == 5);
	}

	@Test
	public void tabsShowTheirOffersAgainWhenTheActivityIsRestored() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> count(controller.get(), MainOffersFragment.VP_POS_FEATURED) > 0);
		showTab(controller.get(), MainOffersFragment.VP_POS_DEALS);
		// the process starts again from the saved state, and the tabs come back with their grids
		Bundle state = new Bundle();
		// The state saved here is the only thing carried into the new activity.
		controller.saveInstanceState(state);
		MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
		// National was never shown before the restore, but it must come back with a grid too.
		await(() -> count(restored, MainOffersFragment.VP_POS_FEATURED) > 0
				&& count(restored, MainOffersFragment.VP_POS_DEALS) > 0
				&& count(restored, MainOffersFragment.VP_POS_NATIONAL) > 0);
	}

	/** Whether a tab asked the offers server for its offers from this index on. */
	static boolean requested(String type, int first) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EurekaCore")) {
			if (item.msg.contains("first=" + first + "&") && item.msg.contains("type=" + type)) return true;
		}
		return false;
	}

	@Test
	public void groupedTabsShownFromTheCacheAskForTheNextPageAtTheirEnd() throws Exception {
		// one column, so that each tab runs past the screen
		prefs().edit().putBoolean("AutoLocate", false).putString("CustomZip", "66211")
				.putBoolean("SingleColumn", true).commit();
		MainActivity activity = start();
		GridView deals = showTab(activity, MainOffersFragment.VP_POS_DEALS);
		// the last deal is saved from its detail, and stays in the tab
		main(activity).saveOffer(((OfferGroup) deals.getAdapter().getItem(3)).getTopOffer());
		showTab(activity, MainOffersFragment.VP_POS_NATIONAL);
		int local = 0;
		// Counts every Local offer shown, so the index of the last one is local - 1.
		for (List<Integer> group : groups(showTab(activity, MainOffersFragment.VP_POS_LOCAL))) local += group.size();

		// the tabs made again show the cached offers; at their end they ask for the next page,
		// which starts with the last offer shown
		EurekaCore.setLoggingEnabled(true);
		MainActivity again = start();
		// Deals, National and Local follow each other in the pager
		String[] types = {"deals", "national", "local"};
		// Deals shows 3+2+3+1 = 9 offers, so its last index is 8. National shows 3+2+1+2+2 = 10,
		// so its last index is 9.
		int[] next = {8, 9, local - 1};
		for (int i = 0; i < 3; i++) {
			GridView grid = showTab(again, MainOffersFragment.VP_POS_DEALS + i);
			List<List<Integer>> shown = groups(grid);
			// The last cell is the search card, which is the end of the tab.
			grid.setSelection(grid.getAdapter().getCount() - 1);
			final int type = i;
			// Also waits for the loading spinner to hide, so the page is merged before the
			// compare.
			await(() -> requested(types[type], next[type])
					&& again.getActionBar().getCustomView().findViewById(R.id.loading).getVisibility() == View.GONE);
			// the saved deal, the only one in that page, doesn't break the merge
			assertEquals(shown, groups(grid));
		}
		EurekaCore.setLoggingEnabled(false);
	}

	static ShowcaseView showcase(MainActivity activity) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// Only the decor's direct children are searched. Returns null when no tutorial is shown.
		for (int i = 0; i < decor.getChildCount(); i++) {
			if (decor.getChildAt(i) instanceof ShowcaseView) return (ShowcaseView) decor.getChildAt(i);
		}
		return null;
	}
}
