/*
 * Robolectric tests that save featured offers by replaying a long-press and drag onto the menu
 * drawer, then check the saved-offers database, the featured grid, the saved panel and the
 * scheduled alarms. featured reads ids from the featured grid's adapter, dragToDrawer feeds the
 * drawer view a full drag sequence for one of those ids, and saved reads the database back in
 * expiration order. setUp starts the stub servers, clears the static featured cache and sets a
 * 3600000 ms expiry lead time, which the first test subtracts from an offer's expiry to find its
 * alarm.
 */
package com.solnodor.eureka.offers.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.solnodor.eureka.Offer;
import com.solnodor.eureka.StubServers;
import com.solnodor.eureka.offers.MainActivity;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.loyalty.LoyaltyTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager;

/** Saving an offer by dragging it onto the drawer, and the saved offers panel. */
@RunWith(RobolectricTestRunner.class)
public class OfferSavingTest {

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		StubServers.sprintPhone("9135550100");
		// Without clearing the static cache, a new activity would reuse the featured list loaded
		// by an earlier test instead of asking the stub server again.
		OffersCache.sCachedFeaturedOffers = null;
		OfferTabsTest.prefs().edit().putString("ExpiryNotificationTime", "3600000").commit();
	}

	/**
	 * Keeps the input order, so callers can compare against ordered lists; an empty input gives an
	 * empty list.
	 */
	static List<Integer> ids(List<Offer> offers) {
		List<Integer> ids = new ArrayList<>();
		for (Offer o : offers) ids.add(o.getId());
		return ids;
	}

	static List<Integer> featured(MainActivity activity) {
		GridView grid = OfferTabsTest.grid(activity, MainOffersFragment.VP_POS_FEATURED);
		List<Offer> offers = new ArrayList<>();
		// Walks the whole adapter, not just the cells on screen, so off-screen offers are counted
		// too.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) offers.add((Offer) grid.getAdapter().getItem(i));
		return ids(offers);
	}

	/** Long-presses the featured offer with this id and drops it on the drawer, as the system delivers a drag. */
	static void dragToDrawer(MainActivity activity, int id) {
		GridView grid = OfferTabsTest.grid(activity, MainOffersFragment.VP_POS_FEATURED);
		// The id must be in the featured grid: indexOf gives -1 otherwise, and the selection and
		// cell lookup below would then miss.
		int pos = featured(activity).indexOf(id);
		// Scrolling the position into view lets getChildAt find its cell, since the grid only
		// holds children from the first visible position on; e.g. position 12 with first visible 9
		// is child 3.
		grid.setSelection(pos);
		idle();
		View cell = grid.getChildAt(pos - grid.getFirstVisiblePosition());
		// The listener is called directly with the found cell, as a real long press would.
		grid.getOnItemLongClickListener().onItemLongClick(grid, cell, pos, 0);
		View drawer = activity.getMenuDrawer().getMenuView();
		int[][] steps = {{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED},
				{DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}};
		for (int[] step : steps) {
			for (int action : step) {
				// All four events carry the same long-pressed cell as local state, from start
				// through drop to end.
				drawer.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(cell).build());
			}
			// the drawer opens while the offer is dragged, and closes after the drop
			idle();
		}
	}

	static void idle() {
		// Runs main-looper work due within one second of simulated time, so delayed posts such as
		// the drawer animation finish before the next step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static List<Integer> saved(MainActivity activity) {
		SavedOffersDataSource db = new SavedOffersDataSource(activity);
		db.open();
		// The order is whatever getSavedOffersByExpiration returns, which the second test expects
		// to be soonest expiry first.
		return ids(db.getSavedOffersByExpiration());
	}

	@Test
	public void draggingAnOfferOntoTheDrawerSavesItAndSetsItsExpiryAlarm() throws Exception {
		MainActivity activity = OfferTabsTest.start();
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Counting before the drag makes the check below count only the alarm added by this save,
		// not those set when the activity started.
		int before = shadowOf(alarms).getScheduledAlarms().size();
		dragToDrawer(activity, 2);

		assertEquals(Arrays.asList(2), saved(activity));
		assertFalse(featured(activity).contains(2));
		ListView panel = (ListView) activity.findViewById(R.id.savedOffersLV);
		assertEquals(1, panel.getAdapter().getCount());
		assertEquals(before + 1, shadowOf(alarms).getScheduledAlarms().size());
		long expiry = ((Offer) panel.getAdapter().getItem(0)).getExpirationDateMillis();
		boolean set = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// An alarm matches if it fires 3600000 ms (the lead time set in setUp) before the
			// offer's expiry; any one match is enough.
			set |= alarm.getTriggerAtMs() == expiry - 3600000;
		}
		assertTrue(set);

		// a saved offer is left out of the featured offers from then on
		OffersCache.sCachedFeaturedOffers = null;
		// Because the cache was cleared, this new activity fetches again, so the exclusion of 2
		// comes from the saved data and not from the first activity's list.
		assertFalse(featured(OfferTabsTest.start()).contains(2));
	}

	@Test
	public void savedPanelSortsByExpiryOpensDeletesAndClearsExpired() throws Exception {
		MainActivity activity = OfferTabsTest.start();
		// Dragged in id order, which differs from their expiry order, so the list below shows the
		// panel sorts rather than keeps save order.
		for (int id : new int[] {1, 4, 5, 22}) dragToDrawer(activity, id);
		// 5 has expired, 4 ends in a day, 22 in 8 days, 1 in 30
		assertEquals(Arrays.asList(5, 4, 22, 1), saved(activity));
		ListView panel = (ListView) activity.findViewById(R.id.savedOffersLV);
		assertEquals(4, panel.getAdapter().getCount());
		assertEquals(5, ((Offer) panel.getAdapter().getItem(0)).getId());

		// Position 1 is offer 4, the second soonest to expire.
		panel.performItemClick(null, 1, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(OfferDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getBooleanExtra("SavedOffer", false));
		ArrayList<Offer> opened = detail.getParcelableArrayListExtra("Offers");
		assertEquals(4, opened.get(0).getId());

		// long-press starts multi-select; pick a second one and delete both
		panel.getOnItemLongClickListener().onItemLongClick(panel, panel.getChildAt(1), 1, 0);
		panel.performItemClick(panel.getChildAt(2), 2, 0);
		// clickActionItem reports whether the delete action item was found and handled.
		assertTrue(LoyaltyTest.clickActionItem(activity, R.id.menu_delete));
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Positions 1 and 2 were offers 4 and 22, so only 5 and 1 remain, still in expiry order.
		assertEquals(Arrays.asList(5, 1), saved(activity));

		// the panel started empty; saving an expired offer brought the button back
		assertEquals(View.VISIBLE, activity.findViewById(R.id.clearExpiredButton).getVisibility());
		activity.findViewById(R.id.clearExpiredButton).performClick();
		// Only offer 5 had expired, so it is the one cleared; with no expired offer left, the
		// button hides.
		assertEquals(Arrays.asList(1), saved(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.clearExpiredButton).getVisibility());
	}
}
