/*
 * Shows nearby offers in a paged grid inside a parent offers fragment. Offers are fetched from
 * EurekaCore by cached latitude and longitude or by a saved zip, and a zip entry card appears when
 * neither can be used. loadFirstOffers goes through getOffers, and DownloadOffersCallback either
 * replaces or extends the group list, then publishes the list and its count to OffersCache.
 * Scrolling near the end calls loadMoreOffers, guarded by mLoadingMoreOffers and
 * mMoreOffersAvailable, until MAX_OFFER_AMOUNT is reached. A long press drags a cell's top offer
 * toward the saved drawer, and the drag listener either puts the offer back or drops the emptied
 * group.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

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
import com.solnodor.eureka.offers.utils.Util;
import com.solnodor.eureka.offers.views.RobotoTextView;

import java.util.ArrayList;

import net.simonvt.menudrawer.MenuDrawer;

public class LocalOffersFragment extends BaseOffersFragment implements OnOfferSavedListeners.OnLocalOfferSavedListener,
		AbsListView.OnScrollListener {

	/**
	 * Page size for each request; loadFirstOffers asks for 50 offers starting at index 0.
	 */
	private static final int OFFER_PAGE_AMOUNT = 50;
	/**
	 * onScroll loads more once the last visible position comes within 30 items of the adapter's
	 * end.
	 */
	private static final int LOAD_MORE_POSITION_OFFSET = 30;
	/**
	 * A response counts as a full page when it holds at least the requested amount minus 25
	 * flattened offers. For a 50-offer request, 25 offers keep paging on and 24 turn it off.
	 */
	private static final int MORE_OFFERS_AVAILABLE_SLOP = 25;
	/**
	 * Cap on mAllOffersCount. At 980 received, loadMoreOffers asks for only 20, and at 1000 it
	 * stops asking.
	 */
	private static final int MAX_OFFER_AMOUNT = 1000;
	public static final String SAVED_INSTANCE_LOCAL_OFFERS_KEY = "LocalOffers";
	private MainActivity mActivity;
	private View mRootView;
	private RobotoTextView mErrorTV;
	private EditText mZipET;
	private GridView mOffersGV;
	private OffersAdapter mAdapter;
	private MainOffersFragment mParentFrag;
	private SharedPreferences.Editor mPrefEditor;
	private SharedPreferences mPrefMgr;
	/**
	 * First visible grid position to restore after the grid is rebuilt. It comes from the
	 * "CurrentTopIndex" argument and is refreshed in onStop and notifyColumnChange.
	 */
	private int mTopIndex;
	private boolean mSingleColumn;
	private int mNumColumns;
	// Offer groups shown in the grid, also stored in OffersCache.
	private ArrayList<OfferGroup> mCachedOffers;
	/**
	 * Set by onScroll before a page is requested and cleared by the callback or by loadMoreOffers,
	 * so only one page request runs at a time.
	 */
	private boolean mLoadingMoreOffers;
	/**
	 * onScroll compares against it so that only downward scrolling loads more.
	 */
	private int mPrevFirstVisibleItem;
	/**
	 * Counts offers as received, including those later dropped as already saved, so the next
	 * page's start index follows the request index rather than the grid.
	 */
	private int mAllOffersCount;
	/**
	 * Set from each response's size and reset to true before every non-append load.
	 */
	private boolean mMoreOffersAvailable;
	/**
	 * Offer lifted by the current long-press drag; the drag listener puts it back when it is not
	 * dropped in save.
	 */
	private Offer mDragOffer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (MainActivity) getActivity();
		mParentFrag = (MainOffersFragment) getParentFragment();
		// Registers this fragment so the parent reports local offers that were saved, handled in
		// onLocalOfferSaved.
		mParentFrag.setOnOfferSavedListener(this);
		mPrefMgr = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// One editor is kept for the fragment's life and used to commit the zip and location
		// preferences.
		mPrefEditor = mPrefMgr.edit();
		Bundle args = getArguments();
		if (args != null) {
			mTopIndex = args.getInt("CurrentTopIndex", 0);
		}
		mLoadingMoreOffers = false;
		mMoreOffersAvailable = true;
		// A copy of the shared cache is taken, so later replacement of the static list does not
		// change this fragment's list until a load publishes its own. Its count comes along, so
		// paging goes on from where it left off.
		if (OffersCache.sCachedLocalOffers != null) {
			mCachedOffers = new ArrayList<OfferGroup>(OffersCache.sCachedLocalOffers);
			mAllOffersCount = OffersCache.sLocalOffersReceived;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_offers_local, container, false);
		mErrorTV = (RobotoTextView) mRootView.findViewById(R.id.errorTV);
		mZipET = (EditText) mRootView.findViewById(R.id.zipET);
		Button zipDone = (Button) mRootView.findViewById(R.id.zipDone);
		zipDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String zip = mZipET.getText().toString();
				// Only text of exactly five characters passes validZip. The zip is committed
				// before loading because getOffers reads it back from preferences, and the load
				// skips the cache.
				if (validZip(zip)) {
					mPrefEditor.putString("CustomZip", zip).commit();
					loadFirstOffers(false);
				} else {
					Toast.makeText(mActivity, R.string.custom_location_error,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		setOffersGV();
		// The card is hidden at first; getOffers decides whether to show it.
		showZipCard(false);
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
		// The saved index is applied only when it still fits the current adapter, for example
		// after the list shrank.
		if (mAdapter != null && mOffersGV != null && mTopIndex < mAdapter.getCount()) {
			mOffersGV.setSelection(mTopIndex);
		}
	}
	
	@Override
    public void onStop() {
        // Remembers the scroll position so onStart and displayOffers can restore it.
        mTopIndex = mOffersGV.getFirstVisiblePosition();
        super.onStop();
    }
	
	public ArrayList<OfferGroup> getCachedOffers() {
		return mCachedOffers;
	}

	private void setOffersGV() {
		boolean defaultToList = getResources().getBoolean(R.bool.offer_grid_default_to_list);
		// The stored column choice falls back to the resource default, and single column uses
		// OffersAdapter.SINGLE_COLUMN.
		mSingleColumn = mPrefMgr.getBoolean("SingleColumn", defaultToList);
		mNumColumns = mSingleColumn ? OffersAdapter.SINGLE_COLUMN : 
			getResources().getInteger(R.integer.offer_grid_num_columns);
		mOffersGV = (GridView) mRootView.findViewById(R.id.offersGV);
		mOffersGV.setNumColumns(mNumColumns);
		mOffersGV.setOnItemClickListener(new OfferClickListener());
		mOffersGV.setOnItemLongClickListener(new OfferLongClickListener());
		// Reset so that the first downward scroll is measured from the top.
		mPrevFirstVisibleItem = 0;
		mOffersGV.setOnScrollListener(this);
	}

	public void showError(boolean error) {
		// Clears the local page's loading state whether or not an error is shown.
		mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_LOCAL, false);
		if (error) {
			mOffersGV.setVisibility(View.GONE);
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

	public void showZipCard(boolean show) {
		if (show) {
			// Showing the card also turns the auto-locate preference off, so later getOffers calls
			// take the zip branch instead of the cached location.
			mPrefEditor.putBoolean(
					getResources().getString(R.string.location_preference_key), false)
					.commit();
			mErrorTV.setVisibility(View.GONE);
			mOffersGV.setVisibility(View.GONE);
			mRootView.findViewById(R.id.zipCard).setVisibility(View.VISIBLE);
		} else {
			mRootView.findViewById(R.id.zipCard).setVisibility(View.GONE);
			mOffersGV.setVisibility(View.VISIBLE);
		}
	}

	public void appendOffers(ArrayList<OfferGroup> offersToAppend) {
		// Needs mCachedOffers and mAdapter, which an earlier non-append load sets up; the whole
		// grown list is handed to the adapter again.
		mCachedOffers.addAll(offersToAppend);
		mAdapter.setAllItems(mCachedOffers);
		mAdapter.notifyDataSetChanged();
	}
	
	public void displayOffers(ArrayList<OfferGroup> offers) {
		showError(false);
		mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_LOCAL, false);
		// Builds a new adapter each time; callers pass mCachedOffers or the list that has just
		// become it.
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
		// The position is read before the adapter is replaced, because setting a new adapter
		// resets the grid.
		mTopIndex = mOffersGV.getFirstVisiblePosition();
		mSingleColumn = singleColumn;
		mNumColumns = singleColumn ? OffersAdapter.SINGLE_COLUMN : getResources().getInteger(
				R.integer.offer_grid_num_columns);
		mOffersGV.setNumColumns(mNumColumns);
		mAdapter = new OffersAdapter(mActivity, mCachedOffers, mNumColumns, true);
		mOffersGV.setAdapter(mAdapter);
		mOffersGV.setSelection(mTopIndex);
	}

	public void scrollToTop() {
		mOffersGV.smoothScrollToPositionFromTop(0, 0, 200);
	}

	@Override
	public void loadFirstOffers(boolean useCachedOffers) {
		showError(false);
		mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_LOCAL, true);
		getOffers(0, OFFER_PAGE_AMOUNT, false, useCachedOffers);
	}

	@Override
	protected void getOffers(int startIndex, int maxResult, boolean append, boolean useCachedOffers) {
		DownloadOffersCallback callback = new DownloadOffersCallback(append, maxResult);
		String lat = Util.getCachedLat(mPrefMgr);
		String lon = Util.getCachedLon(mPrefMgr);
		// Either placeholder value means no usable cached fix, so both coordinates must be present
		// to locate by position.
		boolean noCachedLocation = lat.equalsIgnoreCase("NoCachedLat") 
				|| lon.equalsIgnoreCase("NoCachedLon");
		boolean autoLocate = mPrefMgr.getBoolean(
				mActivity.getString(R.string.location_preference_key), true);
		String zip = mPrefMgr.getString("CustomZip", null);
		String radius = mPrefMgr.getString(
				getResources().getString(R.string.radius_preference_key),
				"20");
		// A cached list is shown without any request. Otherwise the order is: auto-locate with
		// cached coordinates, then a saved zip, then the zip card.
		if (useCachedOffers && mCachedOffers != null) {
			displayOffers(mCachedOffers);
		} else {
			// A fresh load resets paging so that a short previous page does not block later
			// scrolling.
			if (!append) {
				mMoreOffersAvailable = true;
			}
			if (autoLocate) {
				if (noCachedLocation) {
					if (zip != null) {
						showZipCard(false);
						EurekaCore.getOffers("local", startIndex, 
								maxResult, zip, radius, callback);
					} else {
						showZipCard(true);
						// No request is made here, so the loading state is cleared now rather than
						// by the callback.
						mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_LOCAL, false);
					} 
				} else {
					showZipCard(false);
					EurekaCore.getOffers("local", startIndex, maxResult, 
							lat, lon, radius, callback);
				}
			} else {
				if (zip != null) {
					showZipCard(false);
					EurekaCore.getOffers("local", startIndex, 
							maxResult, zip, radius, callback);
				} else {
					showZipCard(true);
					mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_LOCAL, false);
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
			ArrayList<OfferGroup> offersGrouped = null;
			if (responseValue != null) {
				offersGrouped = (ArrayList<OfferGroup>) responseValue;	
			}
			// Flatten the groups into a single list of offers.
			ArrayList<Offer> allOffers = new ArrayList<Offer>();
			if (offersGrouped != null) {
				for (OfferGroup group : offersGrouped) {
					allOffers.addAll(group.getOffers());
				}
			}
				
			// The count is taken before saved offers are removed. A 50-offer request answered with
			// 30 offers gives 30 >= 25, so paging goes on.
			mMoreOffersAvailable = (allOffers.size() >= (mNumExpected - MORE_OFFERS_AVAILABLE_SLOP));
			mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_LOCAL, false);
			// A null response shows the error view and an empty one shows the empty view, but only
			// on a first load; an append that brings nothing just stops.
			if (offersGrouped != null) {
				if (offersGrouped.size() > 0) {
					// Drop offers that are already saved.
					mParentFrag.removeSavedOffersGrouped(offersGrouped);
					if (mAppend) {
						OfferFilter.addOffers(allOffers);
						mAllOffersCount += allOffers.size();
						appendToLastGroup(offersGrouped, allOffers);
						appendOffers(offersGrouped);
					} else {
						// Replaces the list outright, so the copy taken in onCreate is dropped.
						mCachedOffers = offersGrouped;
						OfferFilter.setOffers(allOffers);
						mAllOffersCount = allOffers.size();
						displayOffers(offersGrouped);
					}
					// Publishing lets the next fragment instance start from this list and count.
					OffersCache.sCachedLocalOffers = mCachedOffers;
					OffersCache.sLocalOffersReceived = mAllOffersCount;
				} else if (!mAppend) {
					Log.d("get offers", "response value size <= 0");
					showEmpty(true);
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
			// Cleared after every response, error or not, so scrolling can ask again.
			mLoadingMoreOffers = false;
		}
		
		private void appendToLastGroup(ArrayList<OfferGroup> offerGroups,
				ArrayList<Offer> allOffers) {
			// Try to append the first new offers to the last group of the
			// cached offers
			// before appending all the other new offers.
			if (mCachedOffers.size() <= 0 || offerGroups.size() <= 0) {
				return;
			}
			// Walks the flattened new offers from the start while they share the last cached
			// group's id, moving each one out of the first new group into that cached group. The
			// first new group is removed once empty. Example: cached last group G and new groups G
			// (two offers) and H; both G offers join the cached G, the new G is removed, and only
			// H is appended.
			String lastGroupId = mCachedOffers.get(mCachedOffers.size() - 1).getOfferGroupId();
			OfferGroup lastOfferGroup = mCachedOffers.get(mCachedOffers.size() - 1);
			Offer offer;
			for (int i = 0; i < allOffers.size(); i++) {
				offer = allOffers.get(i);
				// If the current new offer is not in the same group already,
				// done with appending.
				if (!offer.getOfferGroupId().equals(lastGroupId)) {
					return;
				}
				// Pass over a saved offer, which removeSavedOffersGrouped already took out
				if (offerGroups.isEmpty() || !offerGroups.get(0).getOffers().contains(offer)) {
					continue;
				}
				// Add the new offer if it's not in the group already
				if (!lastOfferGroup.contains(offer.getOfferId())) {
					mCachedOffers.get(mCachedOffers.size() - 1).addOffer(offer);
				}
				// Remove this offer from the new offers to be appended
				offerGroups.get(0).removeOffer(offer.getId());
				if (offerGroups.get(0).size() < 1) {
					offerGroups.remove(0);
				}
			}
		}

	}
	
	private void loadMoreOffers() {
		// A count of zero, as after a first load that brought nothing, ends paging. Both else
		// branches clear the flag themselves because no callback will run.
		if (mAllOffersCount > 0 && mAllOffersCount < MAX_OFFER_AMOUNT) {
			// Cap the request so the total never exceeds MAX_OFFER_AMOUNT
			int numOffers = OFFER_PAGE_AMOUNT;
			if (mAllOffersCount + numOffers > MAX_OFFER_AMOUNT) {
				numOffers = MAX_OFFER_AMOUNT - mAllOffersCount;
			}
			if (numOffers > 0) {
				// Start one before the current count; duplicates are merged
				// when appending
				mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_LOCAL, true);
				// After 50 offers the next request starts at index 49 and asks for 50 more.
				getOffers(mAllOffersCount - 1, numOffers, 
						true, false);
			} else {
				mLoadingMoreOffers = false;
				mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_LOCAL, false);
			}
		} else {
			mLoadingMoreOffers = false;
			mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_LOCAL, false);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (mMoreOffersAvailable) {
			// Only want to load more offers if we're scrolling down
			if (mPrevFirstVisibleItem < firstVisibleItem) {
				// With 60 items and 10 visible, total minus 30 is 30, so a load starts once the
				// first visible position reaches 20.
				if (mCachedOffers != null && mCachedOffers.size() > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount
								- LOAD_MORE_POSITION_OFFSET) {
					if (!mLoadingMoreOffers) {
						mLoadingMoreOffers = true;
						loadMoreOffers();
					}
				}
			}
		}
		// Updated on every call, even after paging has stopped.
		mPrevFirstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	public void onLocalOfferSaved(ArrayList<Offer> savedOffers) {
		// The parent schedules an expiration notification for each offer saved from this page.
		for (Offer offer : savedOffers) {
			mParentFrag.scheduleExpirationNotification(offer);
		}
	}
	
	private boolean validZip(String zip) {
		return zip != null && zip.length() == 5;
	}

	class OfferClickListener implements AdapterView.OnItemClickListener {
		@Override
		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Positions at or past the number of cached groups open the parent's search bar
			// instead of a detail screen.
			if (position < mCachedOffers.size()) {
				Intent detailIntent = new Intent(mActivity, OfferDetailActivity.class);
				// The detail screen gets every offer of the tapped group and opens at the first.
				// It is started through the parent so the result goes there, and the view is
				// logged with the group's top offer.
				detailIntent.putExtra("Offers", mCachedOffers.get(position)
						.getOffers());
				detailIntent.putExtra("offerPosition", 0);
				detailIntent.putExtra("OfferType",
						"Local");
				mParentFrag.startActivityForResult(detailIntent, MainOffersFragment.OFFER_DETAIL_REQUEST_CODE);
				final String selectedOfferId = mCachedOffers.get(position).getTopOffer().getOfferId();
				EventLogger.log("Offer_Viewed", selectedOfferId);
				FlurryHelper.logOfferAction("Offer_Viewed", mCachedOffers
						.get(position).getTopOffer());
			} else {
				mParentFrag.openSearchBar();
			}
		}
	}

	@SuppressLint("NewApi")
	class OfferLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position,
				long id) {
			if (position < mCachedOffers.size()) {
				// In order, the long press opens the saved drawer, tags the view with its position
				// and hides its badge. It then registers a drag listener for that position,
				// records the top offer, starts the drag and removes that offer from the cell.
				mParentFrag.openSavedDrawer();
				ClipData data = ClipData.newPlainText("", "");
				View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
				view.setTag(Integer.valueOf(position));
				view.findViewById(R.id.badgeTV).setVisibility(View.INVISIBLE);
				final OnLocalOfferDragListener dragListener = new OnLocalOfferDragListener(position);
				mParentFrag.setOnOfferDragListener(dragListener);
				try {
					mDragOffer = mAdapter.getTopOfferAt(position);
					mParentFrag.setDragOffer(mDragOffer);
					mActivity.getMenuDrawer().setOnDrawerStateChangeListener(
							new MenuDrawer.OnDrawerStateChangeListener() {
								@Override
								public void onDrawerSlide(float openRatio, int offsetPixels) {
								}

								@Override
								public void onDrawerStateChange(int oldState, int newState) {
									// If the drawer finishes opening after the drag has already
									// ended, the drawer is closed and the drag is treated as not
									// saved, which puts the offer back.
									if (newState == MenuDrawer.STATE_OPEN &&
											mParentFrag.getDragState() == DragEvent.ACTION_DRAG_ENDED) {
										mActivity.closeMenuDrawer();
										dragListener.onDragEnd(false, mDragOffer);
									}
								}
							});
					view.startDrag(data, shadowBuilder, view, 0);
					mActivity.openMenuDrawer();
					mAdapter.removeTopOffer(position);
					return true;
				} catch (Exception e) {
					// Any exception in the drag setup ends the long press with false.
					return false;
				}
			} else {
				mParentFrag.openSearchBar();
				return true;
			}
		}
	}
	
	private class OnLocalOfferDragListener implements MainOffersFragment.OnOfferDragListener {
	
		private int mPosition;
	
		public OnLocalOfferDragListener(int position) {
			mPosition = position;
		}
	
		@Override
		public void onDragEnd(boolean droppedInSave, Offer offer) {
			if (!droppedInSave) {
				// When the offer is not saved, it goes back on top of its original cell. When
				// saved, the group is removed if it is now empty, the list is republished to the
				// cache and the adapter is refreshed; an empty grid shows the empty message.
				mAdapter.addOfferToTop(mPosition, mDragOffer);
			} else {
				if (mCachedOffers.get(mPosition).size() < 1) {
					mCachedOffers.remove(mPosition);
				}
				OffersCache.sCachedLocalOffers = mCachedOffers;
				mAdapter.setAllItems(mCachedOffers);
				mAdapter.notifyDataSetChanged();
				if (mAdapter.getCount() == 0) {
					showEmpty(true);
				}
			}
		}
	}
	
	@Override
	public int getTopIndex() {
		// Reads the live scroll position rather than the saved mTopIndex.
		return mOffersGV.getFirstVisiblePosition();
	}
}
