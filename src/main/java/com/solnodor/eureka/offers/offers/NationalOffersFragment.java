/*
 * Shows national offers as a paged grid inside a parent offers fragment, and lets the user drag an
 * offer out of it to save it. loadFirstOffers calls getOffers, which either shows the offers held
 * in OffersCache again or asks EurekaCore for the first page. DownloadOffersCallback then replaces
 * or extends mCachedOffers and writes the list and the offer count back to OffersCache. Scrolling
 * near the end of the grid calls loadMoreOffers, guarded by mLoadingMoreOffers and
 * mMoreOffersAvailable, until MAX_OFFER_AMOUNT offers have arrived. A long press takes a group's
 * top offer out of the adapter for the drag, and OnNationalOfferDragListener puts it back or drops
 * an emptied group, depending on where it lands.
 */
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

public class NationalOffersFragment extends BaseOffersFragment implements
		OnOfferSavedListeners.OnNationalOfferSavedListener, AbsListView.OnScrollListener {

	/**
	 * Offers asked for per page; loadMoreOffers trims the last page so the total stops at
	 * MAX_OFFER_AMOUNT, e.g. with 980 received only 20 more are requested.
	 */
	private static final int OFFER_PAGE_AMOUNT = 50;
	private static final int MAX_OFFER_AMOUNT = 1000;
	/**
	 * Paging starts once the end of the visible range is within this many items of the list end:
	 * with 100 items, when first visible plus visible count reaches 70.
	 */
	private static final int LOAD_MORE_POSITION_OFFSET = 30;
	/**
	 * A page counts as full, so more offers are assumed, when it brings at least the requested
	 * count minus this, e.g. 25 offers for a request of 50.
	 */
	private static final int MORE_OFFERS_AVAILABLE_SLOP = 25;

	public static final String SAVED_INSTANCE_NATIONAL_OFFERS_KEY = "NationalOffers";

	private GridView mOffersGV;
	/**
	 * First visible grid position, taken from the CurrentTopIndex argument, saved in onStop and on
	 * column change, and restored in onStart and displayOffers.
	 */
	private int mTopIndex;

	private MainActivity mActivity;
	private MainOffersFragment mParentFrag;
	private boolean mMoreOffersAvailable;
	private boolean mLoadingMoreOffers;
	/**
	 * Offers received so far, counted by offer and not by group; it sets the start of the next
	 * page and is checked against MAX_OFFER_AMOUNT.
	 */
	private int mAllOffersCount;
	/**
	 * First visible position at the previous scroll event, so that paging fires only on downward
	 * scrolls.
	 */
	private int mPrevFirstVisibleItem;
	private boolean mSingleColumn;
	/**
	 * Top offer taken off the grid by the current drag; it is put back if the drop is not a save.
	 */
	private Offer mDragOffer;
	private int mNumColumns;
	private View mRootView;
	private RobotoTextView mErrorTV;
	private OffersAdapter mAdapter;
	/**
	 * Groups shown in the grid; null until the static cache or a first page supplies them, and
	 * onScroll will not page while it is null or empty.
	 */
	private ArrayList<OfferGroup> mCachedOffers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (MainActivity) getActivity();
		mParentFrag = (MainOffersFragment) getParentFragment();
		// Registers this fragment as the parent's national offer-saved listener; the casts above
		// require a MainActivity host and a MainOffersFragment parent.
		mParentFrag.setOnOfferSavedListener(this);
		Bundle args = getArguments();
		if (args != null) {
			mTopIndex = args.getInt("CurrentTopIndex", 0);
		}
		mLoadingMoreOffers = false;
		// A new instance assumes more pages exist until a response shows otherwise.
		mMoreOffersAvailable = true;
		if(OffersCache.sCachedNationalOffers != null) {
			// Copies the static cache so that list changes made here are not seen through the
			// shared list until the cache field is reassigned. Its count comes along, so paging
			// goes on from where it left off.
			mCachedOffers = new ArrayList<OfferGroup>(OffersCache.sCachedNationalOffers);
			mAllOffersCount = OffersCache.sNationalOffersReceived;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_offers_national,
				container, false);
		mErrorTV = (RobotoTextView) mRootView.findViewById(R.id.errorTV);
		// Must follow the inflation, since the grid is looked up in mRootView.
		setOffersGV();
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A recreated fragment has a new, empty grid too: it shows the cached offers again, or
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
		// onStart can run before any offers are shown, so the adapter may be null; the count check
		// avoids selecting past the end of a shorter list.
		if (mAdapter != null && mOffersGV != null
				&& mTopIndex < mAdapter.getCount()) {
			mOffersGV.setSelection(mTopIndex);
		}

	}

	@Override
	public void onStop() {
		// Saved here so that onStart and displayOffers can restore the scroll position.
		mTopIndex = mOffersGV.getFirstVisiblePosition();
		super.onStop();
	}

	public ArrayList<OfferGroup> getCachedOffers() {
		return mCachedOffers;
	}

	private void setOffersGV() {
		SharedPreferences prefMgr = PreferenceManager
				.getDefaultSharedPreferences(mActivity);
		boolean defaultToList = getResources().getBoolean(
				R.bool.offer_grid_default_to_list);
		// The SingleColumn preference wins; the resource flag is used only when the preference was
		// never set.
		mSingleColumn = prefMgr.getBoolean("SingleColumn",
				defaultToList);
		mNumColumns = mSingleColumn ? OffersAdapter.SINGLE_COLUMN : getResources().getInteger(
				R.integer.offer_grid_num_columns);
		mOffersGV = (GridView) mRootView.findViewById(R.id.offersGV);
		mOffersGV.setNumColumns(mNumColumns);
		mOffersGV.setOnItemClickListener(new OfferClickListener());
		mOffersGV.setOnItemLongClickListener(new OfferLongClickListener());
		// Reset for the new grid so that the first scroll is compared with the top.
		mPrevFirstVisibleItem = 0;
		mOffersGV.setOnScrollListener(this);
	}

	public void showError(boolean error) {
		// Loading ends whether or not there is an error; the error and empty messages share
		// mErrorTV.
		mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_NATIONAL, false);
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

	/**
	 * Method to add offers to the national offer grid view.
	 * 
	 * @param offersToAppend
	 *            the offer groups to append to the GridView
	 */
	public void appendOffers(ArrayList<OfferGroup> offersToAppend) {
		// Needs mCachedOffers and mAdapter from an earlier display; the adapter is given the whole
		// list again, not only the new groups.
		mCachedOffers.addAll(offersToAppend);
		mAdapter.setAllItems(mCachedOffers);
		mAdapter.notifyDataSetChanged();
	}

	public void displayOffers(ArrayList<OfferGroup> offers) {
		showError(false);
		mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_NATIONAL, false);
		// A new adapter per call, so the grid shows exactly the given list.
		mAdapter = new OffersAdapter(mActivity, offers, mNumColumns, true);
		mOffersGV.setAdapter(mAdapter);
		if(mAdapter.getCount() == 0) {
			showEmpty(true);
		} else {
			showEmpty(false);
			mOffersGV.setSelection(mTopIndex);
		}
	}

	public void notifyColumnChange(boolean singleColumn) {
		// Read before the column count changes, so the same item stays in view once the adapter is
		// rebuilt.
		mTopIndex = mOffersGV.getFirstVisiblePosition();
		mSingleColumn = singleColumn;
		mNumColumns = mSingleColumn ? OffersAdapter.SINGLE_COLUMN : getResources().getInteger(
				R.integer.offer_grid_num_columns);
		mOffersGV.setNumColumns(mNumColumns);
		mAdapter = new OffersAdapter(mActivity, mCachedOffers, mNumColumns,
				true);
		mOffersGV.setAdapter(mAdapter);
		mOffersGV.setSelection(mTopIndex);
	}

	public void scrollToTop() {
		mOffersGV.smoothScrollToPositionFromTop(0, 0, 200);
	}

	/**
	 * Method to call if you want to load offers for the first time
	 * 
	 */
	@Override
	public void loadFirstOffers(boolean useCachedOffers) {
		showError(false);
		mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_NATIONAL, true);
		// Always starts from offset 0; with useCachedOffers true the cached list is shown when
		// there is one and nothing is fetched.
		getOffers(0, OFFER_PAGE_AMOUNT, false, useCachedOffers);
	}

	@Override
	protected void getOffers(int startIndex, int maxResult, boolean append,
			boolean useCachedOffers) {
		DownloadOffersCallback callback = new DownloadOffersCallback(
				append, maxResult);

		// Fetches when the cache is refused or missing; a first-page request resets
		// mMoreOffersAvailable so paging can resume after an earlier short page.
		if(!useCachedOffers || (useCachedOffers && mCachedOffers == null)) {
			if (!append) {
				mMoreOffersAvailable = true;
			}
			EurekaCore.getOffers("national",
					startIndex, maxResult, null, null, callback);
		} else {
			displayOffers(mCachedOffers);
		}
	}

	private void loadMoreOffers() {
		// Needs at least one received offer and a count below the cap; otherwise the loading flag
		// and indicator are cleared so a later scroll can try again.
		if (mAllOffersCount > 0 && mAllOffersCount < MAX_OFFER_AMOUNT) {
			int numOffers = OFFER_PAGE_AMOUNT;
			if (mAllOffersCount + numOffers > MAX_OFFER_AMOUNT) {
				numOffers = MAX_OFFER_AMOUNT - mAllOffersCount;
			}
			if (numOffers > 0) {
				mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_NATIONAL,
						true);

				// The next page starts one below the count received, e.g. at 49 after 50 offers,
				// and its result is appended.
				getOffers(mAllOffersCount - 1, numOffers, true, false);
			} else {
				mLoadingMoreOffers = false;
				mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_NATIONAL,
						false);
			}
		} else {
			mLoadingMoreOffers = false;
			mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_NATIONAL, false);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		/*
		 * 1 - can we load more offers? 2 - did user scroll down? 3 - is user
		 * near the end of list? 4 - are we already loading more offers?
		 */
		if (mMoreOffersAvailable
				&& mPrevFirstVisibleItem < firstVisibleItem
				&& mCachedOffers != null
				&& mCachedOffers.size() > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount
						- LOAD_MORE_POSITION_OFFSET && !mLoadingMoreOffers) {
			// Set before the request so that further scroll events during the fetch cannot start a
			// second page; done clears it.
			mLoadingMoreOffers = true;
			loadMoreOffers();
		}
		// Updated on every event, so only movement since the previous event counts as downward.
		mPrevFirstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Callback class for loading national offers
	 * 
	 */
	private class DownloadOffersCallback extends GetOffersCallback {
		/**
		 * True for pages after the first, which extend mCachedOffers; false replaces it.
		 */
		private boolean mAppend;
		/**
		 * Offers requested, compared with the offers received to decide whether more remain.
		 */
		private int mNumExpected;

		private DownloadOffersCallback(boolean append,
				int numExpected) {
			super(true);
			mAppend = append;
			mNumExpected = numExpected;
		}

		@Override
		public void done(ArrayList<?> responseValue, Exception error) {

			// the response is expected to hold offer groups, so the cast
			// is not checked here
			ArrayList<OfferGroup> offersGrouped = null;

			if (responseValue != null) {
				offersGrouped = (ArrayList<OfferGroup>) responseValue;
			}
			
			ArrayList<Offer> allOffers = new ArrayList<Offer>();
			if (offersGrouped != null)
			{
				for (OfferGroup og : offersGrouped)
				{
					allOffers.addAll(og.getOffers());
				}
			}
			// Counts offers, not groups: for 50 requested, 25 or more keeps paging on and 24 stops
			// it; a null response gives zero and stops it.
			mMoreOffersAvailable = allOffers.size() >= (mNumExpected - MORE_OFFERS_AVAILABLE_SLOP);
			mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_NATIONAL, false);
			if (offersGrouped != null) {
				if(offersGrouped.size() > 0) {
					// The parent takes saved offers out of the new groups before they are merged
					// or shown.
					mParentFrag.removeSavedOffersGrouped(offersGrouped);
					if (mAppend) {
						OfferFilter.addOffers(allOffers);
						mAllOffersCount = mAllOffersCount + allOffers.size();
						// Must run before appendOffers so that a group split across pages joins
						// the group already shown instead of appearing twice.
						appendToLastGroup(offersGrouped, allOffers);
						appendOffers(offersGrouped);
					} else {
	
						mCachedOffers = offersGrouped;
						OfferFilter.setOffers(allOffers);
						mAllOffersCount = allOffers.size();
						displayOffers(offersGrouped);
					}
					// Shared cache written back so that a recreated fragment starts from the same
					// list and count.
					OffersCache.sCachedNationalOffers = mCachedOffers;
					OffersCache.sNationalOffersReceived = mAllOffersCount;
				} else if(!mAppend) {
					Log.d("get offers", "response value size <= 0");
					showEmpty(true);
				}
			} else {
				Log.d("get offers", "offers null");
				// A failed append keeps what is shown; only a failed first load hides the grid
				// behind the error text.
				if(!mAppend) {
					showError(true);
				}
			}

			if (error != null) {
				error.printStackTrace();
			}
			// Cleared last, whatever the outcome, so paging can be triggered again.
			mLoadingMoreOffers = false;
		}
		
		/**
		 * Offers at the start of the new page that share the last cached group's id are moved into
		 * that group and taken out of the first new group. The scan stops at the first offer from
		 * another group, since offers of one group arrive together. A first new group left empty
		 * is dropped. Saved offers, which removeSavedOffersGrouped already took out of the new
		 * groups, are passed over.
		 */
		private void appendToLastGroup(ArrayList<OfferGroup> offerGroups, ArrayList<Offer> allOffers) {
			// we need to put all offers with the same offer_group_id as the most recent group on the current list in that group on the
			// current list
			int lastGroupIndex = mCachedOffers.size() - 1;
			String lastGroupId = mCachedOffers.get(lastGroupIndex).getOfferGroupId();
			OfferGroup lastOfferGroup = mCachedOffers.get(lastGroupIndex);
			for(int i = 0; i < allOffers.size(); i++) {
				Offer offer = allOffers.get(i);
				if(offer.getOfferGroupId().equals(lastGroupId)) {
					if(offerGroups.isEmpty() || !offerGroups.get(0).getOffers().contains(offer)) {
						continue;
					}
					// Not added twice when the last group already holds this offer id; it is still
					// taken out of the new group.
					if(!lastOfferGroup.contains(offer.getOfferId())) {
						mCachedOffers.get(lastGroupIndex).addOffer(offer);
					}
					// remove offer from first group as it's already on the current
					// list as part of lastOfferGroup
					offerGroups.get(0).removeOffer(offer.getId());
					if(offerGroups.get(0).size() < 1) {
						offerGroups.remove(0);
					}
				} else {
					break;
				}
			}
		}
	}

	class OfferClickListener implements AdapterView.OnItemClickListener {
		@Override
		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Positions at or past the group count open the search bar instead of the detail
			// screen.
			if (position < mCachedOffers.size()) {
				Intent detailIntent = new Intent(mActivity,
						OfferDetailActivity.class);
				// Sends every offer of the tapped group, opened at its first offer.
				detailIntent.putExtra("Offers", mCachedOffers.get(position)
						.getOffers());
				detailIntent.putExtra("offerPosition", 0);
				detailIntent.putExtra("OfferType", "National");
				// Started through the parent, so the result goes back to it under
				// OFFER_DETAIL_REQUEST_CODE.
				mParentFrag.startActivityForResult(detailIntent,
						MainOffersFragment.OFFER_DETAIL_REQUEST_CODE);
				
				String selectedOfferId = mCachedOffers.get(position).getTopOffer().getOfferId();
				EventLogger.log("Offer_Viewed", selectedOfferId);
				FlurryHelper.logOfferAction("Offer_Viewed", mCachedOffers.get(position).getTopOffer());
			} else {
				mParentFrag.openSearchBar();
			}
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	class OfferLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, final View view,
				final int position, long id) {
			boolean handled = true;
			if (position < mCachedOffers.size()) {
				ClipData data = ClipData.newPlainText("", "");
				View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
						view);
				// The view is tagged with its position and also passed to startDrag as the drag's
				// local state.
				view.setTag(position);
				view.findViewById(R.id.badgeTV).setVisibility(View.INVISIBLE);
				final OnNationalOfferDragListener dragListener = new OnNationalOfferDragListener(
						position);
				// A new listener for each drag, holding the position the offer must return to.
				mParentFrag.setOnOfferDragListener(dragListener);
				try {
					mDragOffer = mAdapter.getTopOfferAt(position);
					mParentFrag.setDragOffer(mDragOffer);
					mActivity
							.getMenuDrawer()
							.setOnDrawerStateChangeListener(
									new MenuDrawer.OnDrawerStateChangeListener() {
										@Override
										public void onDrawerSlide(float openRatio, int offsetPixels) {
										}

										@Override
										public void onDrawerStateChange(
												int oldState, int newState) {
											// drawer open while the drag has ended: end the drag without saving
											if (newState == MenuDrawer.STATE_OPEN
													&& mParentFrag
															.getDragState() == DragEvent.ACTION_DRAG_ENDED) {
												mActivity.closeMenuDrawer();
												dragListener.onDragEnd(false, mDragOffer);
											}
										}
									});

					view.startDrag(data, shadowBuilder, view, 0);
					mParentFrag.openSavedDrawer();

					// The top offer leaves the adapter only once the drag and drawer have started;
					// if any step throws, the press is reported as not handled.
					mAdapter.removeTopOffer(position);
				} catch (Exception e) {
					e.printStackTrace();
					handled = false;
				}
			} else {
				mParentFrag.openSearchBar();
			}
			return handled;
		}
	}

	private class OnNationalOfferDragListener implements
			MainOffersFragment.OnOfferDragListener {

		private int mPosition;

		public OnNationalOfferDragListener(int position) {
			mPosition = position;
		}

		@Override
		public void onDragEnd(boolean droppedInSave, Offer offer) {
			if (!droppedInSave) {
				// Not saved: the offer goes back on top of its group at the same position.
				mAdapter.addOfferToTop(mPosition, mDragOffer);
			} else {
				// Saved: a group left with no offers is dropped from the list and the shared
				// cache, and the empty message shows when nothing remains.
				if(mCachedOffers.get(mPosition).size() < 1) {
					mCachedOffers.remove(mPosition);
				}
				OffersCache.sCachedNationalOffers = mCachedOffers;
				mAdapter.setAllItems(mCachedOffers);
				mAdapter.notifyDataSetChanged();
				if(mAdapter.getCount() == 0) {
					showEmpty(true);
				}
			}
		}
	}

	@Override
	public void onNationalOfferSaved(Offer offer) {
		mParentFrag.scheduleExpirationNotification(offer);
	}
	
	@Override
	public int getTopIndex() {
		// Reads the live grid rather than mTopIndex, which is only updated in onStop and on column
		// change.
		return mOffersGV.getFirstVisiblePosition();
	}
}
