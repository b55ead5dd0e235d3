/*
 * Shows the featured offers in a grid inside a parent offers fragment, fetching them from
 * EurekaCore in pages and keeping the loaded list in the static OffersCache so a recreated
 * fragment can redisplay it without a request. onCreate links the fragment to its parent and
 * copies any cached list, and onActivityCreated starts the first load. DownloadOffersCallback
 * passes each response through the parent's filter, then either replaces or extends the list.
 * Scrolling near the end requests the next page, up to a fixed total. A long press drags an offer
 * toward the saved drawer, and a first-run tutorial overlay, remembered in the default shared
 * preferences, points at the first item.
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
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.github.espiandev.showcaseview.ShowcaseView;
import com.solnodor.eureka.EurekaCore;
import com.solnodor.eureka.EventLogger;
import com.solnodor.eureka.GetOffersCallback;
import com.solnodor.eureka.Offer;
import com.solnodor.eureka.offers.MainActivity;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.Constants;
import com.solnodor.eureka.offers.utils.FlurryHelper;
import com.solnodor.eureka.offers.utils.Log;
import com.solnodor.eureka.offers.utils.Util;
import com.solnodor.eureka.offers.views.RobotoTextView;

import java.util.ArrayList;

import net.simonvt.menudrawer.MenuDrawer;

/**
 * Registers with the parent as its featured-offer save listener and with its own grid as scroll
 * listener, which drives paging.
 */
public class FeaturedOffersFragment extends BaseOffersFragment implements
OnOfferSavedListeners.OnFeaturedOfferSavedListener, AbsListView.OnScrollListener {
	/**
	 * A new adapter is built on each displayOffers call; it is null until the first one, which is
	 * why onStart checks it.
	 */
	private FeaturedOffersAdapter mAdapter;
	
	private GridView mOffersGV;
	private RobotoTextView mErrorTV;

    private MainOffersFragment mParentFrag;
	private View mRootView;
	
	/**
	 * The first visible grid position: taken from the "CurrentTopIndex" argument, saved in onStop,
	 * and reapplied in onStart and displayOffers.
	 */
	private int mTopIndex;

    // whether to notify the parent fragment when the featured offers run out
    private boolean mNotifyFeaturedOffersEmpty;

	// scrolling
	private int mPrevFirstVisibleItem;

	/**
	 * The list behind grid positions: clicks index it by position, a first page replaces it, and
	 * appendOffers grows it.
	 */
	private ArrayList<Offer> mCachedOffers;
	/**
	 * Paging stops once this many offers have been received.
	 */
	private static final int MAX_OFFER_AMOUNT = 1000;
	private static final int OFFER_PAGE_AMOUNT = 50;
	/**
	 * A page counts as full if it returns at least the requested count minus this; with 50
	 * requested, 25 or more means more may follow.
	 */
	private static final int MORE_OFFERS_AVAILABLE_SLOP = 25;
	/**
	 * More are fetched once the last visible item is within this many positions of the end.
	 */
	private static final int LOAD_MORE_POSITION_OFFSET = 30;
	private boolean mMoreOffersAvailable;
	/**
	 * Blocks overlapping page requests; set in onScroll and cleared at the end of the callback or
	 * when loadMoreOffers declines to load.
	 */
	private boolean mLoadingMoreOffers;
	
	private static final String FIRST_VIEW_OFFERS_KEY = "FirstViewOffers";
	/**
	 * Read with a default of true, so the tutorial shows until its hide listener stores false.
	 */
	private boolean mFirstView;
	
	public static final String SAVED_INSTANCE_FEATURED_OFFERS_KEY = "FeaturedOffers";
	public static final String NOTIFY_FEATURED_OFFERS_AVAILABLE_KEY = "NotifyFeaturedOffersAvailable";
	
	/**
	 * The offer taken out of the adapter at drag start; the drag listener puts it back if it is
	 * not saved.
	 */
	private Offer mDragOffer;

	// showcase
	private ShowcaseView mShowcaseView;
	/**
	 * True from a long press until a drop into the saved drawer, which lets the showcase hide
	 * listener tell whether a drag is running.
	 */
	private boolean mDragging;
	/**
	 * Set when the showcase hid during a drag, so the drawer hint waits for onDragEnd.
	 */
	private boolean mPendingDrawerToggle;
	
	private boolean mShowcaseVisible;
	private boolean mShouldShowcase;

    private MainActivity mActivity;

	private SharedPreferences mPrefMgr;
	private SharedPreferences.Editor mPrefEditor;
	
	public FeaturedOffersFragment() {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Both casts throw ClassCastException unless the fragment sits in a MainActivity under a
        // MainOffersFragment.
        mActivity = (MainActivity)getActivity();

        mParentFrag = (MainOffersFragment)getParentFragment();
		mParentFrag.setOnOfferSavedListener(this);
		
		mPrefMgr = PreferenceManager.getDefaultSharedPreferences(mActivity);
		mPrefEditor = mPrefMgr.edit();
		mFirstView = mPrefMgr.getBoolean(FIRST_VIEW_OFFERS_KEY, true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mShouldShowcase = bundle.getBoolean("ShouldShowcase", false);
            // Without arguments this flag keeps the field default false, so the parent is never
            // told the list is empty; mTopIndex likewise stays 0.
            mNotifyFeaturedOffersEmpty = bundle.getBoolean(NOTIFY_FEATURED_OFFERS_AVAILABLE_KEY, true);

            mTopIndex = bundle.getInt("CurrentTopIndex", 0);
        } else {
            // no arguments, so don't showcase
            mShouldShowcase = false;
        }
		
		mShowcaseVisible = false;
		mDragging = false;
		mPendingDrawerToggle = false;

		mLoadingMoreOffers = false;
		mMoreOffersAvailable = true;

		if (OffersCache.sCachedFeaturedOffers != null) {
			// The new fragment starts with its own ArrayList holding the shared cached offers.
			mCachedOffers = new ArrayList<Offer>(OffersCache.sCachedFeaturedOffers);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_offers_featured, container, false);

		mErrorTV = (RobotoTextView) mRootView.findViewById(R.id.errorTV);
		// Must run after mRootView is inflated, since the grid is looked up inside it.
		setOffersLV();
		
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A restored fragment has a new, empty grid too: it shows the cached offers again, or
		// fetches them when there are none.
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
		
		if (mAdapter != null && mOffersGV != null) {
			// Reselects only while the saved index is below the adapter's current count.
			if (mTopIndex < mAdapter.getCount())
				mOffersGV.setSelection(mTopIndex);
		}
	}
	
	@Override
	public void onStop() {
		// Saved here so onStart can reselect the same position when the fragment becomes visible
		// again.
		mTopIndex = mOffersGV.getFirstVisiblePosition();
		super.onStop();
	}

	public ArrayList<Offer> getCachedOffers() {
		// Returns the live list, so changes made by the caller reach the grid's data.
		return mCachedOffers;
	}
	
	private void setOffersLV() {
		mOffersGV = (GridView) mRootView.findViewById(R.id.offersLV);
		mOffersGV.setOnItemClickListener(new OfferClickListener());

		// enable long click on the gridview
		mOffersGV.setOnItemLongClickListener(new OfferLongClickListener());

		mPrevFirstVisibleItem = 0;
		mOffersGV.setOnScrollListener(this);
	}
	
	/**
	 * Also clears the parent's loading state for the featured page, which showEmpty does not do;
	 * both share mErrorTV with different text.
	 */
	public void showError(boolean show) {
		mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_FEATURED, false);

		if (show) {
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
	
	public void appendOffers(ArrayList<Offer> offersToAppend) {
		// Needs a prior displayOffers, since both mCachedOffers and mAdapter must exist; the whole
		// list is handed to the adapter again.
		mCachedOffers.addAll(offersToAppend);
		mAdapter.setAllItems(mCachedOffers);
		mAdapter.notifyDataSetChanged();
	}
	
	public void displayOffers(ArrayList<Offer> offers) {
		showError(false);
		mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_FEATURED, false);

		// A fresh adapter resets the grid, so the saved top index is reselected below.
		mAdapter = new FeaturedOffersAdapter(mActivity, offers);
		mOffersGV.setAdapter(mAdapter);

		if (mAdapter.getCount() < 1) {
			// empty
			showEmpty(true);
		} else {
			Log.d("test", "Top index: " + mTopIndex);

			mOffersGV.setSelection(mTopIndex);
			
			// show Showcase
			if (mFirstView && mShouldShowcase) {
				// Waits for a layout pass because the grid has no child views to target before
				// one.
				mOffersGV.getViewTreeObserver().addOnGlobalLayoutListener(
		                new ViewTreeObserver.OnGlobalLayoutListener() {

		            @Override
		            public void onGlobalLayout() {
		            	// If there are still no children, the listener removes itself anyway, so
		            	// the showcase is not tried again on a later layout.
		            	if (mOffersGV.getChildCount() > 0) {
		    				mShowcaseVisible = true;

		            		View target = mOffersGV.getChildAt(0);
		            		
		            		// find target x and y from the first item
	            			int[] coordinates = new int[2];
	            			target.getLocationOnScreen(coordinates);
		            		// the center of the item: for an item at x=100 with width 200, 200
		            		float targetX = coordinates[0] + target.getWidth() / 2;
		            		float targetY = coordinates[1] + target.getHeight() / 2;
		            		
		            		// add in offset for arm
		            		targetY = targetY + Util.dpToPixels(mActivity, 96);
		            		
		            		float destY = Util.dpToPixels(mActivity, 280);
		            		
		            		mShowcaseView = ShowcaseView.insertShowcaseView(target, mActivity,
		            				getResources().getString(R.string.tut_save_offer_title),
		            				"",
		            				new ShowcaseView.ConfigOptions());
		            		mShowcaseView.setBackgroundColor(getResources().getColor(R.color.black_with_opacity));
		            		mShowcaseView.setShowcaseColor(getResources().getColor(R.color.white));
		            		mShowcaseView.setBackColor(0);
		            		mShowcaseView.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
								
								@Override
								public void onShowcaseViewShow(ShowcaseView showcaseView) {}
								
								@Override
								public void onShowcaseViewHide(ShowcaseView showcaseView) {
									// Hinting the drawer mid-drag is deferred to onDragEnd through
									// mPendingDrawerToggle.
									if (!mDragging) {
										mActivity.hintDrawer();
										mPendingDrawerToggle = false;
                                    } else {
										mPendingDrawerToggle = true;
                                    }
										
									mFirstView = false;
									mShowcaseVisible = false;
									// Stored so that later loads, in this session or the next,
									// skip the showcase.
									mPrefEditor.putBoolean(FIRST_VIEW_OFFERS_KEY, false).commit();
								}
							});
		            		// The start and end points share one x, so the gesture moves only
		            		// vertically, from the offset item center to 280 dp.
		            		mShowcaseView.animateGesture(targetX, targetY, targetX, destY);
		            	}
		            	
		            	// remove listener
	            		mOffersGV.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		            }
	            });
			} else if (mShouldShowcase) {
				// The tutorial has already been seen, so only the drawer hint is shown.
				mActivity.hintDrawer();
            }
		}
	}

    public void scrollToTop() {
        // Scrolls smoothly to the first item over 200 ms.
        mOffersGV.smoothScrollToPositionFromTop(0, 0, 200);
    }

	@Override
	public void loadFirstOffers(boolean useCachedOffers) {
		showError(false);
		// The cached path clears this again at once, because displayOffers resets the loading
		// state.
		mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_FEATURED, true);
		
		getOffers(0, OFFER_PAGE_AMOUNT, false, useCachedOffers);
	}

	@Override
	protected void getOffers(final int indexStart, final int maxResult,
							 final boolean append, boolean useCache) {
		DownloadOffersCallback callback = new DownloadOffersCallback(append, maxResult);

		// A non-null cache is displayed without a request even when it is empty, in which case
		// displayOffers shows the empty message.
		if (useCache && mCachedOffers != null) {
			displayOffers(mCachedOffers);
		} else {
			if (!append)
				mMoreOffersAvailable = true;
			EurekaCore.getOffers("featured", indexStart, maxResult, null, null, callback);
		}
	}

	/**
	 * Remembers whether the response replaces or extends the list and how many offers were
	 * requested.
	 */
	private class DownloadOffersCallback extends GetOffersCallback {
		private boolean mAppend;
		// store how many offers were expected in this request
		private int mNumExpected;

		private DownloadOffersCallback(boolean append, int numExpected) {
			super(false);
			mAppend = append;
			mNumExpected = numExpected;
		}

		@Override
		public void done(ArrayList<?> responseValue, Exception error) {
			ArrayList<Offer> offers = (ArrayList<Offer>)responseValue;
			mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_FEATURED, false);
			if (offers != null) {
				// Counts offers as the server returned them, before filtering: a first page of 50
				// sets 50, a following page of 50 makes 100, and this total is the next skip.
				OffersCache.sFeaturedOffersReceived = (mAppend ? OffersCache.sFeaturedOffersReceived : 0)
						+ offers.size();
				mParentFrag.filterFeaturedOffers(offers);
					
				// determine whether more offers are available
				mMoreOffersAvailable = (offers.size()
						>= (mNumExpected - MORE_OFFERS_AVAILABLE_SLOP));
					
				// An empty appended page changes nothing on screen; an empty first page shows the
				// empty message below.
				if (offers.size() > 0) {
					// store cached offers
					if (mAppend) {
						OfferFilter.addOffers(offers);
						appendOffers(offers);
					} else {
						mCachedOffers = offers;
						// OfferFilter gets its own copy of the first page, while later pages are
						// added to it.
						OfferFilter.setOffers(new ArrayList<Offer>(offers));
						displayOffers(offers);
					}
					// Publishes the list so a new fragment instance can copy it in onCreate.
					OffersCache.sCachedFeaturedOffers = mCachedOffers;
				} else if (!mAppend) {
					Log.d("get offers", "response value size <= 0");
                    if (mNotifyFeaturedOffersEmpty) {
                        mParentFrag.notifyFeaturedOffersEmpty();
                        // Cleared so the parent is told at most once per fragment.
                        mNotifyFeaturedOffersEmpty = false;
                    }
					
					showEmpty(true);
				}
			} else {
				Log.d("get offers", "offers null");
				if (!mAppend)
					showError(true);
                // As in the empty case, the parent is told only when the first page fails, and
                // only once per fragment because the flag is cleared.
                if (!mAppend && mNotifyFeaturedOffersEmpty) {
                    mParentFrag.notifyFeaturedOffersEmpty();
                    mNotifyFeaturedOffersEmpty = false;
                }
			}

			// Printed whether or not offers came back.
			if (error != null)
				error.printStackTrace();
				
			// Cleared last so the next scroll can request another page.
			mLoadingMoreOffers = false;
		}
	}

	@Override
	public void onFeaturedOfferSaved() {
		// The saved offer leaves the list as it does on a load, and gets its expiry alarm.
		ArrayList<Offer> saved = new ArrayList<Offer>(mCachedOffers);
		mParentFrag.refreshSavedOffers();
		mParentFrag.filterFeaturedOffers(mCachedOffers);
		saved.removeAll(mCachedOffers);
		for (Offer offer : saved) {
			mParentFrag.scheduleExpirationNotification(offer);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	// listener for scroll events
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		
		// Loads when scrolling down, the list is non-empty, no load is running and the end is
		// near; with 50 items, 12 first visible and 9 visible, 21 >= 20 triggers it.
		if (mMoreOffersAvailable 
				&& mPrevFirstVisibleItem < firstVisibleItem
				&& mCachedOffers != null
				&& mCachedOffers.size() > 0
				&& (firstVisibleItem + visibleItemCount
					>= totalItemCount - LOAD_MORE_POSITION_OFFSET)
				&& !mLoadingMoreOffers) {
			mLoadingMoreOffers = true;
			
			loadMoreOffers();
		}
		// Updated on every callback so direction compares consecutive scroll events.
		mPrevFirstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	private void loadMoreOffers() {
		// The count the server has returned is the skip for the next page, so positions stay
		// contiguous.
		int nextSkip = OffersCache.sFeaturedOffersReceived;
		// Zero means no first page has been received yet; reaching 1000 stops paging.
		if (nextSkip > 0 && nextSkip < MAX_OFFER_AMOUNT) {
			int max = OFFER_PAGE_AMOUNT;
			if (nextSkip + max > MAX_OFFER_AMOUNT) {
				// Trims the last page: at 980 received, only 20 more are requested.
				max = MAX_OFFER_AMOUNT - nextSkip;
			}

			if (max > 0) {
				mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_FEATURED, true);

				getOffers(nextSkip, max, true, false);
            }
			else {
				mLoadingMoreOffers = false;
				mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_FEATURED, false);
			}
		} else {
			mLoadingMoreOffers = false;
			mParentFrag.setFragmentLoadingState(MainOffersFragment.VP_POS_FEATURED, false);
		}
	}
	
	@Override
	public int getTopIndex() {
		// Reads the grid directly instead of the saved mTopIndex.
		return mOffersGV.getFirstVisiblePosition();
	}
	
	class OfferClickListener implements AdapterView.OnItemClickListener {

		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The detail screen receives a one-element list at index 0; it is started from the
			// parent fragment, so the result goes there.
			Intent intent = new Intent(mActivity, OfferDetailActivity.class);
			
			// 1 offer
			ArrayList<Offer> offers = new ArrayList<Offer>(1);
			// Grid position is used as an index into mCachedOffers.
			offers.add(mCachedOffers.get(position));
			intent.putExtra("Offers", offers);
			
			intent.putExtra("offerPosition", 0);
			intent.putExtra("OfferType", "Featured");
            mParentFrag.startActivityForResult(intent, MainOffersFragment.OFFER_DETAIL_REQUEST_CODE);

            String offerId = mCachedOffers.get(position).getOfferId();
			EventLogger.log("Offer_Viewed", offerId);
			FlurryHelper.logOfferAction("Offer_Viewed", mCachedOffers.get(position));
		}
	}
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	class OfferLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Set before the showcase hides, so its hide listener records a pending drawer hint
			// instead of hinting at once.
			mDragging = true;
			
			// hide Showcase
			if (mShowcaseVisible)
				mShowcaseView.hide();

            mParentFrag.openSavedDrawer();

			// The drag carries no clip data; the dragged view is passed as local state to
			// startDrag.
			ClipData dragData = ClipData.newPlainText("", "");
			View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
			// The tag records the position on the dragged view.
			view.setTag(position);

			// create an OnOfferDragListener to listen for the end of this drag
			final OnFeaturedOfferDragListener dragListener =
					new OnFeaturedOfferDragListener(position);
			// The parent calls this listener's onDragEnd when the drag ends.
			mParentFrag.setOnOfferDragListener(dragListener);

			try {
				// Get the offer being dragged
				mDragOffer = mAdapter.getItem(position);
				mParentFrag.setDragOffer(mDragOffer);

                // watch drawer state changes to end the drag
                mActivity.getMenuDrawer().setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {
                    @Override
                    public void onDrawerSlide(float openRatio, int offsetPixels) {
                    }

                    @Override
                    public void onDrawerStateChange(int oldState, int newState) {
                        // Compares against the MenuDrawer state and DragEvent action constants; the
                        // drag state comes from the parent fragment.
                        if (newState == MenuDrawer.STATE_OPEN
                                && mParentFrag.getDragState() == DragEvent.ACTION_DRAG_ENDED) {
                            // close drawer and restore the offer
                            mActivity.closeMenuDrawer();
                            // An open drawer with the drag already ended counts as not saved, so
                            // the offer is put back at its old position.
                            dragListener.onDragEnd(false, mDragOffer);
                        }
                    }
                });

                // start the drag and shadow
				view.startDrag(dragData, shadowBuilder, view, 0);

				// Remove the offer from the displayed list
				mAdapter.removeOffer(position);
			}
			catch (Exception e) {
                return false;
			}

			return true;
		}
	}
	
	private class OnFeaturedOfferDragListener implements MainOffersFragment.OnOfferDragListener {
		/**
		 * The original grid position, where a non-saved offer is reinserted.
		 */
		private int mPosition;
		
		public OnFeaturedOfferDragListener(int position) {
			mPosition = position;
		}
		
		@Override
		public void onDragEnd(boolean droppedInSave, Offer offer) {
			// Reinserts the mDragOffer field, not the offer argument.
			if (!droppedInSave) {
				// restore the offer
				mAdapter.addOfferBack(mPosition, mDragOffer);
			} else {
				// check for adapter empty
				if (mAdapter.getCount() == 0) {
					// display empty message
					showEmpty(true);
				}
				
				// The deferred drawer hint only runs after a save, once the drag is over.
				mDragging = false;
				// toggle the drawer if the showcase is done
				if (mPendingDrawerToggle)
					mActivity.hintDrawer();
            }
        }
    }
}
