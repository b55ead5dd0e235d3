/*
 * Abstract fragment contract for paged offer lists: fetch a range, load the first page, and report
 * the top visible index.
 */
package com.solnodor.eureka.offers.offers;

import android.support.v4.app.Fragment;

public abstract class BaseOffersFragment extends Fragment {
	
	protected abstract void getOffers(final int startIndex, int maxResult, boolean append, boolean useCachedOffers);
	
	public abstract void loadFirstOffers(final boolean useCachedOffers);
	
	public abstract int getTopIndex();
	
}
