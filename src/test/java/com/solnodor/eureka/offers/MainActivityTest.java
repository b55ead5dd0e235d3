/*
 * Checks that MainActivity opens on the featured offers and that its drawer switches the content
 * frame between screens. Before each test the stub servers are started and the host is made a
 * phone, so both are in place when the activity is built.
 */
package com.solnodor.eureka.offers;

import static com.solnodor.eureka.StubServers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListView;

import com.solnodor.eureka.StubServers;
import com.solnodor.eureka.offers.lists.ListsFragment;
import com.solnodor.eureka.offers.loyalty.LoyaltyFragment;
import com.solnodor.eureka.offers.offers.MainOffersFragment;
import com.solnodor.eureka.offers.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		StubServers.sprintPhone("9135550100");
	}

	/**
	 * Returns the fragment now in content_frame, the container whose fragment the drawer clicks
	 * replace.
	 */
	private static Fragment shown(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void startsOnFeaturedOffersAndTheDrawerOpensEachScreen() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shown(activity) instanceof MainOffersFragment);
		// Featured offers load asynchronously, so the drawer is used only after the grid has
		// items.
		await(() -> {
			GridView featured = (GridView) activity.findViewById(R.id.offersLV);
			return featured != null && featured.getAdapter() != null && featured.getAdapter().getCount() > 0;
		});

		ListView drawer = (ListView) activity.getMenuDrawer().getMenuView().findViewById(R.id.drawerLV);
		// The drawer has four entries. Each click is followed by await, because the fragment swap
		// is only seen once the main looper runs.
		assertEquals(4, drawer.getAdapter().getCount());
		drawer.performItemClick(null, Constants.MENU_INDEX_LOYALTY, 0);
		await(() -> shown(activity) instanceof LoyaltyFragment);
		drawer.performItemClick(null, Constants.MENU_INDEX_LISTS, 0);
		await(() -> shown(activity) instanceof ListsFragment);
		drawer.performItemClick(null, Constants.MENU_INDEX_OFFERS, 0);
		await(() -> shown(activity) instanceof MainOffersFragment);
	}
}
