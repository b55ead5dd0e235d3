package com.solnodor.eureka.offers.offers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.solnodor.eureka.EurekaCore;
import com.solnodor.eureka.EventLogger;
import com.solnodor.eureka.GetOffersCallback;
import com.solnodor.eureka.Offer;
import com.solnodor.eureka.OfferGroup;
import com.solnodor.eureka.offers.MainActivity;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.Constants;
import com.solnodor.eureka.offers.utils.FlurryHelper;
import com.solnodor.eureka.offers.utils.Log;
import com.solnodor.eureka.offers.views.RobotoTextView;

import java.util.ArrayList;

import net.simonvt.menudrawer.MenuDrawer;

public class DealsFragment extends BaseOffersFragment implements OnOfferSavedListeners.OnDealSavedListener, AbsListView.OnScrollListener {	
		
	/**
	 * Page size for each lazy load once the first page is shown.
	 */
	private static final int OFFER_PAGE_AMOUNT = 50;
	/**
	 * Hard cap on the total offers fetched by scrolling; loadMoreOffers stops at this count.
	 */
	private static final int MAX_OFFER_AMOUNT = 1000;
	/**
	 * Allowance below the requested count that still counts as a full page. For example, asking
	 * for 50 and getting 25 or more keeps loading enabled, while 24 stops it.
	 */
	private static final int MORE_OFFERS_AVAILABLE_SLOP = 25;
	/**
	 * Loading starts when the last visible item is within this many items of the end of the grid.
	 */
	private static final int LOAD_MORE_POSITION_OFFSET = 30;
	
	/**
	 * true if the last download returned at least the number of offers requested minus
	 * MORE_OFFERS_AVAILABLE_SLOP (ie, more offers may still be available)
	 */
	private boolean mMoreOffersAvailable;
	
	private MainActivity mActivity;
	private MainOffersFragment mParentFrag;
	private GridView mOffersGV;
	private RobotoTextView mErrorTV;
	private OffersAdapter mAdapter;
	private ArrayList<OfferGroup> mCachedOffers;
	private Offer mDragOffer;
	
	private boolean mSingleColumn;
	private int mNumColumns;
	
	private View mRootView;
	
	private int mTopIndex;
	
	/**
	 * Fields used for lazy loading
	 */
	
	/**
	 * The most recent first visible item on the list, before the onScroll callback was called.
	 * Used to determine whether the user is scrolling up or down.
	 */
	private int mPrevFirstVisibleItem;
	/**
	 * True if more offers are currently being loaded, false if not.
	 * Used so more offers aren't loaded whenever the user scrolls near the end of the currently loaded offers
	 * until the current offers are done downloading.
	 */
	private boolean mLoadingMoreOffers;
	/**
	 * The total number of offers that have currently been loaded, including ones from previous downloads.
	 */
	private int mAllOffersCount;
	
	public static final String SAVED_INSTANCE_DEALS_KEY = "Deals";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = (MainActivity)getActivity();
		mParentFrag = (MainOffersFragment)getParentFragment();
		mParentFrag.setOnOfferSavedListener(this);
		
		Bundle args = getArguments();
		if (args != null) {
			mTopIndex = args.getInt("CurrentTopIndex", 0);
		}
		
		mLoadingMoreOffers = false;
		mMoreOffersAvailable = true;
		
		// Copies the shared cache so later edits to this list don't change the static one until it
		// is assigned back. Its count goes with it, so paging goes on from where it left off.
		if (OffersCache.sCachedDeals != null) {
			mCachedOffers = new ArrayList<OfferGroup>(OffersCache.sCachedDeals);
			mAllOffersCount = OffersCache.sDealsReceived;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_deals, container, false);
		mErrorTV = (RobotoTextView) mRootView.findViewById(R.id.errorTV);
		setOffersGV();
		
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A restored fragment has a new, empty grid too: it shows the cached offers again, or
		// loads them when there are none.
		loadFirstOffers(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mActivity.setCurrentDrawerItem(Constants.MENU_INDEX_OFFERS);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Restores the scroll position only when it still falls inside the current adapter, since
		// the list may have shrunk.
		if (mAdapter != null && mOffersGV != null && mTopIndex < mAdapter.getCount()) {
			mOffersGV.setSelection(mTopIndex);
		}
	}
	
	@Override
	public void onStop() {
		// Remembers the scroll position so onStart can restore it when the fragment comes back.
		mTopIndex = mOffersGV.getFirstVisiblePosition();
		super.onStop();
	}

	public ArrayList<OfferGroup> getCachedOffers() {
		return mCachedOffers;
	}
	
	private void setOffersGV() {
		SharedPreferences prefMgr = PreferenceManager.getDefaultSharedPreferences(mActivity);
		boolean defaultToList = getResources().getBoolean(R.bool.offer_grid_default_to_list);
		mSingleColumn = prefMgr.getBoolean("SingleColumn", defaultToList);
		mNumColumns = mSingleColumn ? OffersAdapter.SINGLE_COLUMN : getResources().getInteger(R.integer.offer_grid_num_columns);
		
		mOffersGV = (GridView) mRootView.findViewById(R.id.offersGV);
		mOffersGV.setNumColumns(mNumColumns);
		mOffersGV.setOnItemClickListener(new OfferClickListener());
		mOffersGV.setOnItemLongClickListener(new OfferLongClickListener());
		
		mPrevFirstVisibleItem = 0;
		mOffersGV.setOnScrollListener(this);
	}

	public void showError(boolean error) {
		mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_DEALS, false);
		if (error) {
			mOffersGV.setVisibility(View.GONE);
			mErrorTV.setText(R.string.offers_error);
			mErrorTV.setVisibility(View.VISIBLE);
		} else {
			mErrorTV.setVisibility(View.GONE);
			mOffersGV.setVisibility(View.VISIBLE);
		}
	}

	public void showEmpty(boolean show) {
		if (show) {
			mOffersGV.setVisibility(View.GONE);
			mErrorTV.setText(R.string.empty_offers);
			mErrorTV.setVisibility(View.VISIBLE);
		} else {
			mErrorTV.setVisibility(View.GONE);
			mOffersGV.setVisibility(View.VISIBLE);
		}
	}
	
	public void appendOffers(ArrayList<OfferGroup> offersToAppend) {
		// Needs mCachedOffers and mAdapter to exist already, so only call this after displayOffers
		// has run.
		mCachedOffers.addAll(offersToAppend);
		mAdapter.setAllItems(mCachedOffers);
		mAdapter.notifyDataSetChanged();
	}

	public void displayOffers(ArrayList<OfferGroup> offers) {
		showError(false);
		mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_DEALS, false);
		mAdapter = new OffersAdapter(mActivity, offers, mNumColumns, true);
		mOffersGV.setAdapter(mAdapter);
		if (mAdapter.getCount() == 0) {
			showEmpty(true);
		} else {
			showEmpty(false);
			mOffersGV.setSelection(mTopIndex);
		}
	}

	public void notifyColumnChange(boolean singleColumn) {
		// The position is read before the column count changes, so the same item stays at the top
		// after the rebuild.
		mTopIndex = mOffersGV.getFirstVisiblePosition();
		mSingleColumn = singleColumn;
		mNumColumns = mSingleColumn ? OffersAdapter.SINGLE_COLUMN : getResources().getInteger(R.integer.offer_grid_num_columns);
		mOffersGV.setNumColumns(mNumColumns);
		// The adapter is rebuilt because it was made with the old column count.
		mAdapter = new OffersAdapter(mActivity, mCachedOffers, mNumColumns, 
				true);
		mOffersGV.setAdapter(mAdapter);
		mOffersGV.setSelection(mTopIndex);
	}
	
	public void scrollToTop() {
		mOffersGV.smoothScrollToPositionFromTop(0, 0, 200);
	}

	@Override
	public void loadFirstOffers(boolean useCachedOffers) {
		showError(false);
		mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_DEALS, true);
		// First page always starts at index 0.
		getOffers(0, OFFER_PAGE_AMOUNT, false, useCachedOffers);
	}
			
	protected void getOffers(final int startIndex, int maxResult, boolean append, boolean useCachedOffers) {
		
		DownloadOffersCallback callback = new DownloadOffersCallback(append, maxResult);
		
		// Goes to the network when the cache is skipped or empty. Otherwise the cached list is
		// shown and no callback runs.
		if (!useCachedOffers || (useCachedOffers && mCachedOffers == null)) {
			if (!append) {
				// A fresh load resets the end-of-list flag; appends keep the value set by the
				// previous callback.
				mMoreOffersAvailable = true;
			}
			EurekaCore.getOffers("deals", startIndex, maxResult, null, null, callback);
		} else {
			displayOffers(mCachedOffers);
		}
		
	}
	
	private void loadMoreOffers() {
		
		int numOffers = OFFER_PAGE_AMOUNT;
		
		// A count of zero means the first page never loaded anything, and at the cap there is
		// nothing left to fetch. Either way the loading flag is cleared so scrolling can try
		// again.
		if (mAllOffersCount <= 0 || mAllOffersCount >= MAX_OFFER_AMOUNT) {
			mLoadingMoreOffers = false;
			mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_DEALS, false);
			return;
		}
		
		// make sure not to get more offers than the max allowed
		if (mAllOffersCount + numOffers > MAX_OFFER_AMOUNT) {
			// For example, with 980 loaded the last request asks for only 20.
			numOffers = MAX_OFFER_AMOUNT - mAllOffersCount;
		}
		
		if (numOffers < 1) {
			mLoadingMoreOffers = false;
			// max offer amount has been downloaded, stop showing the downloading indicator
			mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_DEALS, false);
			return;
		}
		
		mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_DEALS, true);
		
		// Starts one index back, so the first returned offer may repeat the last one shown.
		// appendToLastGroup folds such overlap into the last cached group.
		getOffers(mAllOffersCount - 1, numOffers, true, false);
		
	}

	class OfferClickListener implements AdapterView.OnItemClickListener {
		
		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			// Positions past the cached groups belong to the adapter's extra cell, which opens
			// search instead of an offer.
			if (position < mCachedOffers.size()) {
				//deal
				Intent detailIntent = new Intent(mActivity, OfferDetailActivity.class);
				detailIntent.putExtra("Offers", mCachedOffers.get(position).getOffers());
				detailIntent.putExtra("offerPosition", 0);
				detailIntent.putExtra("OfferType", "Deals");
				mParentFrag.startActivityForResult(detailIntent, MainOffersFragment.OFFER_DETAIL_REQUEST_CODE);
				
				String selectedOfferId = mCachedOffers.get(position).getTopOffer().getOfferId();
				EventLogger.log("Offer_Viewed", selectedOfferId);
				FlurryHelper.logOfferAction("Offer_Viewed", mCachedOffers.get(position).getTopOffer());
			} else {
				mParentFrag.openSearchBar();
			}
			
		}
		
	}
			
	class OfferLongClickListener implements AdapterView.OnItemLongClickListener {

		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			
			boolean success;
			
			if (position < mCachedOffers.size()) {
				ClipData data = ClipData.newPlainText("", "");
				View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
				// The view carries its position as a tag for drop targets that read it during the
				// drag.
				view.setTag(position);
				view.findViewById(R.id.badgeTV).setVisibility(View.INVISIBLE);
				final OnDealDragListener dragListener = new OnDealDragListener(position);
				mParentFrag.setOnOfferDragListener(dragListener);
				try {
					mDragOffer = mAdapter.getTopOfferAt(position);
					// save the dragged deal to put back if it's not dropped in the save offers drawer
					mParentFrag.setDragOffer(mDragOffer);
					// set the listener to handle the Menu Drawer transition when it opens the save offers drawer
					mActivity.getMenuDrawer().setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {
						@Override
						public void onDrawerSlide(float openRatio, int offsetPixels) {
						}

						@Override
						public void onDrawerStateChange(int oldState, int newState) {
							// if the drawer is open and the drag has already ended,
							// the offer wasn't dropped in the save offers list
							if (newState == MenuDrawer.STATE_OPEN && mParentFrag.getDragState() == DragEvent.ACTION_DRAG_ENDED) {
								// close the ghost drawer
								mActivity.closeMenuDrawer();
								// call onDragEnd on the listener in order to handle properly
								dragListener.onDragEnd(false, mDragOffer);
							}
						}
					});
					view.startDrag(data, shadowBuilder, view, 0);
					
					mParentFrag.openSavedDrawer();
					
					// The top offer is taken out of the grid while dragging. OnDealDragListener
					// puts it back if it is not dropped in save.
					mAdapter.removeTopOffer(position);
					
					success = true;
				} catch (Exception e) {
					success = false;
				}
			} else {
				mParentFrag.openSearchBar();
				success = true;
			}
			
			return success;
		}
		
	}
	
	/**
	 * Holds the group position captured when the drag started. It can go stale if the list changes
	 * before the drag ends.
	 */
	private class OnDealDragListener implements MainOffersFragment.OnOfferDragListener {
		
		private int mPosition;
		
		public OnDealDragListener(int position) {
			mPosition = position;
		}
		
		@Override
		public void onDragEnd(boolean droppedInSave, Offer offer) {
			if (!droppedInSave) {
				mAdapter.addOfferToTop(mPosition, mDragOffer);
			} else {
				// Drops a group only once saving has emptied it, and republishes the list to the
				// shared cache.
				if (mCachedOffers.get(mPosition).size() < 1) {
					mCachedOffers.remove(mPosition);
				}
				OffersCache.sCachedDeals = mCachedOffers;
				mAdapter.setAllItems(mCachedOffers);
				mAdapter.notifyDataSetChanged();
				if (mAdapter.getCount() == 0) {
					showEmpty(true);
				}
			}
		}
		
	}

	private class DownloadOffersCallback extends GetOffersCallback {
		private boolean mAppend;
		private int mNumExpected;

		private DownloadOffersCallback(boolean append, int numExpected) {
			super(true);
			mAppend = append;
			mNumExpected = numExpected;
		}

		@Override
		public void done(ArrayList<?> responseValue, Exception error) {
			@SuppressWarnings("unchecked")
			ArrayList<OfferGroup> offersGrouped = 
				responseValue != null ? (ArrayList<OfferGroup>) responseValue : null;
			
			// flatten the grouped offers to a single array of offers so it can be used to get a total number
			// of offers
			ArrayList<Offer> allOffers = new ArrayList<Offer>();
			if (offersGrouped != null) {
				for (OfferGroup group : offersGrouped) {
					allOffers.addAll(group.getOffers());
				}
			}
			
			// An empty or failed response makes this false, which stops further lazy loads until
			// the next fresh load.
			mMoreOffersAvailable = allOffers.size() >= mNumExpected - MORE_OFFERS_AVAILABLE_SLOP;
			
			mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_DEALS, false);
			if (offersGrouped != null) {
				if (offersGrouped.size() > 0) {
					// Offers that are already saved are removed from the response before it is
					// counted or shown.
					mParentFrag.removeSavedOffersGrouped(offersGrouped);
					
					if (mAppend) {
						OfferFilter.addOffers(allOffers);
						mAllOffersCount += allOffers.size();
						appendToLastGroup(offersGrouped, allOffers);
						appendOffers(offersGrouped);
					} else {
						mCachedOffers = offersGrouped;
						OfferFilter.setOffers(allOffers);
						mAllOffersCount = allOffers.size();
						displayOffers(offersGrouped);
					}
					OffersCache.sCachedDeals = mCachedOffers;
					OffersCache.sDealsReceived = mAllOffersCount;
				} else {
					// Empty or failed appends keep the current list and show no error. Only a
					// first load switches to the empty or error view.
					if (!mAppend) {
						Log.d("get offers", "response value size <= 0");
						showEmpty(true);
					}
				}
			} else {
				Log.d("get offers", "offers null");
				if (!mAppend) {
					showError(true);
				}
			}
			if (error != null) {
				error.printStackTrace();
			}
			// Cleared on every response, including failures, so scrolling can trigger another
			// load.
			mLoadingMoreOffers = false;
		}
		
		/**
		 * Moves leading offers whose group id matches the last cached group into that group and
		 * skips ones it already holds. Each one is taken out of the first new group, which is
		 * removed once empty, so the page boundary doesn't split a group in two. Saved offers, which
		 * removeSavedOffersGrouped already took out of the new groups, are passed over.
		 */
		private void appendToLastGroup(ArrayList<OfferGroup> offerGroups, ArrayList<Offer> allOffers) {
			int lastGroupIndex = mCachedOffers.size() - 1;
			String lastGroupId = mCachedOffers.get(lastGroupIndex).getOfferGroupId();
			OfferGroup lastOfferGroup = mCachedOffers.get(lastGroupIndex);
			
			for (int i = 0; i < allOffers.size(); i++) {
				Offer offer = allOffers.get(i);
				if (!offer.getOfferGroupId().equals(lastGroupId)) {
					break;
				} else if (offerGroups.isEmpty() || !offerGroups.get(0).getOffers().contains(offer)) {
					continue;
				} else if (!lastOfferGroup.contains(offer.getOfferId())) {
					mCachedOffers.get(lastGroupIndex).addOffer(offer);
				}
				offerGroups.get(0).removeOffer(offer.getId());
				if (offerGroups.get(0).size() < 1) {
					offerGroups.remove(0);
				}
			}
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads more only while scrolling down, since a smaller or equal first visible item means
		// the user is moving up or still.
		if (mMoreOffersAvailable && mPrevFirstVisibleItem < firstVisibleItem) {
			if (mCachedOffers != null && mCachedOffers.size() > 0) {
				if (firstVisibleItem + visibleItemCount >= totalItemCount - LOAD_MORE_POSITION_OFFSET && 
						!mLoadingMoreOffers) {
					mLoadingMoreOffers = true;
					loadMoreOffers();
				}
			}
		}
		mPrevFirstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {			
	}
	
	@Override
	public void onDealSaved(Offer savedOffer) {
		mParentFrag.scheduleExpirationNotification(savedOffer);
	}

	@Override
	public int getTopIndex() {
		return mOffersGV.getFirstVisiblePosition();
	}

}
