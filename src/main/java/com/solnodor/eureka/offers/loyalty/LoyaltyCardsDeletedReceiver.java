/*
 * Clears the list links to deleted loyalty cards. From the broadcast's integer id list, it loads
 * every saved list, and for each list linked to one of those ids it sets the link to -1 and saves
 * that list. LoyaltyDetailActivity sends this action and key after it deletes a card.
 */
package com.solnodor.eureka.offers.loyalty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solnodor.eureka.offers.lists.List;
import com.solnodor.eureka.offers.lists.ListsDataSource;

import java.util.ArrayList;

public class LoyaltyCardsDeletedReceiver extends BroadcastReceiver {

	public static final String LOYALTY_CARDS_DELETED_ACTION = "com.solnodor.eureka.offers.loyalty.LoyaltyCardsDeleted";
	public static final String CARD_IDS_DELETED_KEY = "CardIdsDeleted";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ArrayList<Integer> cardIds = intent.getIntegerArrayListExtra(CARD_IDS_DELETED_KEY);

		// iterate through all lists and update those involved
		ListsDataSource listsDs = new ListsDataSource(context);
		listsDs.open();
		for (List list : listsDs.getSavedLists()) {
			if ( cardIds.contains(list.getLinkedLoyaltyId()) ) {
				list.setLinkedLoyaltyId(-1);
				listsDs.updateList(list);
			}
		}
		listsDs.close();
	}

}
