/*
 * Shows a four-tab pager of offer lists above a sliding-up panel that lists the offers saved in a
 * local database. onCreate opens SavedOffersDataSource and caches the saved offers, ordered by
 * expiration, in mSavedOffers. onCreateView then builds the panel and saved list from that cache,
 * and onViewCreated builds the pager. An offer is saved by dragging it onto the menu drawer view,
 * and saved offers are deleted through a multi-select contextual action mode. Each database change
 * is followed by refreshSavedOffers, which re-reads the table and rebuilds the list. Public
 * helpers prune incoming offer lists against the cached saved offers, and loading flags for each
 * tab drive the activity's loading indicator.
 */
package com.solnodor.eureka.offers.offers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.solnodor.eureka.EventLogger;
import com.solnodor.eureka.Offer;
import com.solnodor.eureka.OfferGroup;
import com.solnodor.eureka.offers.MainActivity;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.Constants;
import com.solnodor.eureka.offers.utils.FlurryHelper;
import com.solnodor.eureka.offers.utils.Log;
import com.solnodor.eureka.offers.utils.Util;
import com.solnodor.eureka.offers.views.RobotoTextView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

public class MainOffersFragment extends Fragment
{
    //GUI fields
    private View mRootView;
    private PagerSlidingTabStrip mTabs;
    private ViewPager mOffersVP;
    /**
     * List of saved offers inside the sliding panel; setSavedOffersGV gives it a new adapter,
     * listeners and choice mode on every refresh.
     */
    private ListView mSavedOffersLV;
    private SlidingUpPanelLayout mSlidingUpPanel;
    private RobotoTextView mSlideButton;

    //Other vars
    private static final String TAG = "MainOffersFragment";
    /**
     * onActivityResult only handles results whose request code is OFFER_DETAIL_REQUEST_CODE; these
     * two result codes decide between notifying a listener and just logging.
     */
    public static final int OFFER_DETAIL_CANCELED_RESULT_CODE = 336;
    public static final int OFFER_DETAIL_REQUEST_CODE = 337;
    public static final int OFFERS_SAVED_RESULT_CODE = 338;
    public static final String LOCAL_OFFERS_SAVED_KEY = "OffersSaved";
    /**
     * The type extra in a returned result is compared with these four values to pick which
     * saved-offer listener to notify.
     */
    public static final String OFFER_TYPE_KEY = "OfferType";
    public static final String OFFER_TYPE_FEATURED = "Featured";
    public static final String OFFER_TYPE_LOCAL = "Local";
    public static final String OFFER_TYPE_NATIONAL = "National";
    public static final String OFFER_TYPE_DEALS = "Deals";
    public static final String OFFER_SAVED_KEY = "OfferSaved";
    public static final String OFFERS_SAVED_GROUP_INDEX_KEY = "OfferSavedGroupIndex";
    public static final String SHOULD_SHOWCASE_KEY = "ShouldShowcase";
    public static final String CURRENT_VP_POS_KEY = "CurrentVPPos";
    public static final String CURRENT_TOP_INDEX_KEY = "CurrentTopIndex";
    /**
     * Tab indices in strip order (Featured 0, Deals 1, National 2, Local 3). They also index
     * mTitles and mLoadingStates, so each must stay below TAB_COUNT.
     */
    public static final int VP_POS_FEATURED = 0;
    public static final int VP_POS_NATIONAL = 2;
    public static final int VP_POS_LOCAL = 3;
    public static final int VP_POS_DEALS = 1;
    private static final int TAB_COUNT = 4;
    private MainActivity mActivity;
    /**
     * Offer being dragged, set through setDragOffer; the drawer drop handler saves whatever this
     * holds when ACTION_DROP arrives.
     */
    private Offer mDragOffer;
    private OnOfferSavedListeners.OnFeaturedOfferSavedListener mFeaturedOfferSavedListener;
    private OnOfferSavedListeners.OnNationalOfferSavedListener mNationalOfferSavedListener;
    private OnOfferSavedListeners.OnLocalOfferSavedListener mLocalOfferSavedListener;
    private OnOfferSavedListeners.OnDealSavedListener mDealSavedListener;
    private OnOfferDragListener mOfferDragListener;
    /**
     * Last DragEvent action seen by the drawer drag listener; it starts at ACTION_DRAG_ENDED,
     * meaning no drag is in progress.
     */
    private int mDragState;
    private SavedOffersDataSource mDataSource;
    private OfferPagerAdapter mVPAdapter;
    /**
     * Cached copy of the saved-offers table, ordered by expiration. Saved-list row positions index
     * into it directly, so it must be the same list the current adapter was built from.
     */
    private ArrayList<Offer> mSavedOffers;
    private boolean[] mLoadingStates; //Featured, Deals, National, Local
    /**
     * Tab position and list top index read from the fragment arguments; getItem uses them to
     * restore the scroll of only the tab that was showing.
     */
    private int mSavedPos;
    private int mSavedTopIndex;
    /**
     * Set once the first FeaturedOffersFragment is built, so later instances are told not to
     * announce featured offers again.
     */
    private boolean mFeaturedShown;
    private SharedPreferences mPrefMgr;
    /**
     * One callback instance serves every action mode; its mOpen flag lets closeActionMode tell
     * whether a mode is live.
     */
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Reflective handle on the support Fragment's private child manager field; it is null if the
     * lookup failed, and onDetach then skips the reset.
     */
    private static final Field sChildFragmentManagerField;
    
    static 
    {
        Field f = null;
        try
        {
            // setAccessible is required because the field is private in the support Fragment
            // class.
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
            Log.e(TAG, "Error getting mChildFragmentManager field");
        }
        // Assigned after the try so the static final field gets exactly one value: the Field, or
        // null after a failed lookup.
        sChildFragmentManagerField = f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The host must be MainActivity; any other activity makes this cast throw
        // ClassCastException.
        mActivity = (MainActivity) getActivity();
        
        //Open the database
        mDataSource = new SavedOffersDataSource(mActivity);
        mDataSource.open();
        // Loaded before any view is built, because setSavedOffersGV and hasExpiredOffers read
        // mSavedOffers.
        mSavedOffers = mDataSource.getSavedOffersByExpiration();
        
        //Get the SharedPreferences manager
        mPrefMgr = PreferenceManager.getDefaultSharedPreferences(mActivity);
        
        mDragState = DragEvent.ACTION_DRAG_ENDED;
        
        //Initialize the loading states
        mLoadingStates = new boolean[TAB_COUNT];
        
        //Get the arguments from the parent
        Bundle args = getArguments();
        // Falls back to the Featured tab and a top index of 0 when no arguments are given; a
        // missing key gives the same defaults.
        mSavedPos = VP_POS_FEATURED;
        if (args != null)
        {
            //Restore the position in the Pager
            mSavedPos = args.getInt(CURRENT_VP_POS_KEY, VP_POS_FEATURED);
            
            //Restore the index in the list for the current offer fragment
            mSavedTopIndex = args.getInt(CURRENT_TOP_INDEX_KEY, 0);
        }
        
        mFeaturedShown = false;
        
        // A retained instance survives configuration changes, so the open data source, the cache
        // and mFeaturedShown carry over, and onCreate and onDestroy run only once for it.
        setRetainInstance(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
     // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_offers_main, container, false);
        
        // Both helpers look views up in mRootView, so the inflate above must come first.
        // setClearExpired, called from setSavedOffersGV, also needs the list's layout params.
        setSlidingPanel();
        
        //Set the sliding GridView
        setSavedOffersGV();
        
        return mRootView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        // The pager is built here rather than in onCreateView, after mRootView has been assigned
        // and returned.
        setOffersVP();
    }
    
    public void onAttach(android.app.Activity activity)
    {
        super.onAttach(activity);
        
        // Re-read on every attach so a retained instance points at the newly created activity
        // rather than the destroyed one.
        mActivity = (MainActivity) getActivity();
    }
    
    public void onResume()
    {
        super.onResume();
        
        //Check the saved db to see if anything has changed
        if (!mSavedOffers.equals(mDataSource.getSavedOffersByExpiration()))
        {
            refreshSavedOffers();
        }
        
        // Marks the offers entry as current in the activity's navigation drawer.
        mActivity.setCurrentDrawerItem(Constants.MENU_INDEX_OFFERS);
    }
    
    public void onDestroy()
    {
        // Guarded so a data source that is already closed is not closed twice.
        if (mDataSource.isOpen()) mDataSource.close();
        
        super.onDestroy();
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == OFFER_DETAIL_REQUEST_CODE)
        {
            if (resultCode == OFFERS_SAVED_RESULT_CODE)
            {
                // With OFFERS_SAVED_RESULT_CODE the returned Intent carries the offer type. At
                // most one registered listener is notified, picked by that type; if the matching
                // listener is null, nothing happens.
                String offerType = data.getStringExtra(OFFER_TYPE_KEY);
                
                if (mFeaturedOfferSavedListener != null && offerType.equals(OFFER_TYPE_FEATURED))
                {
                    mFeaturedOfferSavedListener.onFeaturedOfferSaved();
                }
                else if (mLocalOfferSavedListener != null && offerType.equals(OFFER_TYPE_LOCAL))
                {
                    // Local results carry a whole list of saved offers, while National and Deals
                    // results carry one offer under OFFER_SAVED_KEY, and Featured carries none.
                    ArrayList<Offer> localOffersSaved = data.getParcelableArrayListExtra(LOCAL_OFFERS_SAVED_KEY);
                    mLocalOfferSavedListener.onLocalOfferSaved(localOffersSaved);
                }
                else if (mNationalOfferSavedListener != null && offerType.equals(OFFER_TYPE_NATIONAL))
                {
                    Offer savedOffer = data.getParcelableExtra(OFFER_SAVED_KEY);
                    mNationalOfferSavedListener.onNationalOfferSaved(savedOffer);
                }
                else if (mDealSavedListener != null && offerType.equals(OFFER_TYPE_DEALS))
                {
                    Offer savedOffer = data.getParcelableExtra(OFFER_SAVED_KEY);
                    mDealSavedListener.onDealSaved(savedOffer);
                }
            }
            else if (resultCode == OFFER_DETAIL_CANCELED_RESULT_CODE || resultCode == Activity.RESULT_CANCELED)
            {
                Log.d(TAG, "Activity result canceled");
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public int getCurrentVPPosition()
    {
        // Reports the Featured tab until setOffersVP has created the pager.
        return mOffersVP != null ? mOffersVP.getCurrentItem(): VP_POS_FEATURED;
    }
    
    /**
     * Returns 0 when the pager does not exist or no live fragment is registered at the current
     * tab. A missing registration makes getCurrentFrag call get() on a null reference, and the
     * NullPointerException is swallowed; a cleared weak reference yields null and is skipped.
     */
    public int getCurrentTopIndex()
    {
        int toReturn = 0;
        
        if (mOffersVP != null)
        {
            try
            {
                BaseOffersFragment currFrag = mVPAdapter.getCurrentFrag();
                if (currFrag != null)
                {
                    toReturn = currFrag.getTopIndex();
                }
            }
            catch (NullPointerException npe)
            {
                
            }
        }
        
        return toReturn;
    }
    
    public boolean isSavedOffersOpen()
    {
        // A panel that has not been built counts as closed.
        return mSlidingUpPanel != null ? mSlidingUpPanel.isExpanded(): false;
    }
    
    public void closeSavedOffers()
    {
        if (mSlidingUpPanel != null)
        {
            mSlidingUpPanel.collapsePane();
        }
    }
    
    public void setOffersVP()
    {
        mOffersVP = (ViewPager) mRootView.findViewById(R.id.offersVP);
        // The child manager makes the tab fragments nested in this fragment, so they are saved and
        // restored with it.
        mVPAdapter = new OfferPagerAdapter(getChildFragmentManager());
        mOffersVP.setAdapter(mVPAdapter);
        // Restores the tab from the arguments before the strip is attached, so the strip starts on
        // the right tab.
        mOffersVP.setCurrentItem(mSavedPos);
        
        mTabs = (PagerSlidingTabStrip) mRootView.findViewById(R.id.tabs);
        mTabs.setViewPager(mOffersVP);
        mTabs.setShouldExpand(false);
        mTabs.setUnderlineColorResource(R.color.quarter_black);
        mTabs.setIndicatorColorResource(R.color.eureka_offers_green);
        mTabs.setTextColorResource(R.color.black);
        mTabs.setTabBackground(R.drawable.selectable_background_eureka);
        // Rebuilds the tab views after styling so the titles and colours above take effect.
        mTabs.notifyDataSetChanged();
        // Set on the strip rather than the pager because the strip installs its own pager listener
        // in setViewPager and forwards events to this delegate.
        mTabs.setOnPageChangeListener(mOffersVPPageChangeListener);
        
        // Tapping the tab that is already selected scrolls that tab's list to the top. Each lookup
        // returns null when the tab fragment is not currently registered, so the tap is then
        // ignored.
        mTabs.addOnSamePositionClickListener(VP_POS_FEATURED, new PagerSlidingTabStrip.OnSamePositionClickListener()
        {
            @Override
            public void onClick(int position)
            {
                FeaturedOffersFragment frag = getFeaturedOffersFragment();
                if (frag != null)
                {
                    frag.scrollToTop();
                }
            }
        });
        mTabs.addOnSamePositionClickListener(VP_POS_NATIONAL, new PagerSlidingTabStrip.OnSamePositionClickListener()
        {
            @Override
            public void onClick(int position)
            {
                NationalOffersFragment frag = getNationalOffersFragment();
                if (frag != null)
                {
                    frag.scrollToTop();
                }
            }
        });
        mTabs.addOnSamePositionClickListener(VP_POS_LOCAL, new PagerSlidingTabStrip.OnSamePositionClickListener()
        {
            @Override
            public void onClick(int position)
            {
                LocalOffersFragment frag = getLocalOffersFragment();
                if (frag != null)
                {
                    frag.scrollToTop();
                }
            }
        });
        mTabs.addOnSamePositionClickListener(VP_POS_DEALS, new PagerSlidingTabStrip.OnSamePositionClickListener()
        {
            @Override
            public void onClick(int position)
            {
                DealsFragment frag = getDealsFragment();
                if (frag != null)
                {
                    frag.scrollToTop();
                }
            }
        });
    }
    
    private ViewPager.OnPageChangeListener mOffersVPPageChangeListener = new ViewPager.OnPageChangeListener()
    {
        public void onPageScrollStateChanged(int state) {}
        
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        
        // Tells the activity which tab is now shown so it can switch the menu options to that tab.
        public void onPageSelected(int newPage)
        {
            mActivity.toggleOfferMenuOptions(newPage);
        }
    };
    
    private void setSlidingPanel()
    {
        mSlideButton = (RobotoTextView) mRootView.findViewById(R.id.slideButton);
        
        mSlidingUpPanel = (SlidingUpPanelLayout) mRootView.findViewById(R.id.sliding_layout);
        mSlidingUpPanel.setShadowDrawable(getResources().getDrawable(R.drawable.above_shadow));
        // The collapsed panel height equals the slide button height, so only the button shows
        // until the panel is dragged up.
        mSlidingUpPanel.setPanelHeight(getResources().getDimensionPixelSize(R.dimen.offers_main_slide_button_height));
        // Only the slide button starts a panel drag, so touches on the saved list scroll it
        // instead of moving the panel.
        mSlidingUpPanel.setDragView(mRootView.findViewById(R.id.slideButton));
        mSlidingUpPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener()
        {
            public void onPanelSlide(View panel, float slideOffset) {}
            
            public void onPanelCollapsed(View panel)
            {
                //Close any open action modes
                closeActionMode();
                
                //Show the expand arrow
                Drawable arrowDown = mActivity.getResources().getDrawable(R.drawable.ic_navigation_expand);
                mSlideButton.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowDown, null);
            }
            
            public void onPanelExpanded(View panel)
            {
                //Show the collapse arrow
                Drawable arrowUp = mActivity.getResources().getDrawable(R.drawable.ic_navigation_collapse);
                mSlideButton.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowUp, null);
                
                //Log saved offers presentation
                SavedOffersGridAdapter adapter = (SavedOffersGridAdapter) mSavedOffersLV.getAdapter();
                adapter.logPresentation();
            }
        });
        // The drop target is the menu drawer's menu view, not the panel. Dropping a dragged offer
        // there saves it through SlideButtonDragListener.
        mActivity.getMenuDrawer().getMenuView().setOnDragListener(new SlideButtonDragListener());
    }
    
    /**
     * Shows the clear-expired button only when hide is false and at least one cached offer is
     * expired. Otherwise it hides the button and removes the list margin reserved for it.
     */
    private void setClearExpired(boolean hide)
    {
        Button clearExpired = (Button) mRootView.findViewById(R.id.clearExpiredButton);
        
        if (hasExpiredOffers() && !hide)
        {
            clearExpired.setVisibility(View.VISIBLE);
            ((FrameLayout.LayoutParams) mSavedOffersLV.getLayoutParams()).bottomMargin =
                    clearExpired.getLayoutParams().height;
            clearExpired.setTypeface(RobotoTextView.createTypeface(mActivity, RobotoTextView.ROBOTO_CONDENSED));
            clearExpired.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // deleteOffer changes only the database, so the cache must be re-read
                    // afterwards or the deleted rows would stay visible.
                    deleteExpiredOffers();
                    refreshSavedOffers();
                }
            });
        }
        else
        {
            clearExpired.setVisibility(View.GONE);
            ((FrameLayout.LayoutParams) mSavedOffersLV.getLayoutParams()).bottomMargin = 0;
        }
    }
    
    private boolean hasExpiredOffers()
    {
        // Scans the cache and stops at the first expired offer; an empty list gives false.
        boolean toReturn = false;
        
        for (Offer offer: mSavedOffers)
        {
            if (offer.isExpired())
            {
                toReturn = true;
                break;
            }
        }
        
        return toReturn;
    }
    
    public ArrayList<Offer> getSavedOffers()
    {
        // Returns the cached list itself, not a copy. A refresh assigns a new list, so a reference
        // held by a caller goes stale after the next refresh.
        return mSavedOffers;
    }
    
    /**
     * Each call builds a new adapter and resets the click listeners and choice mode. This is what
     * takes the list out of multi-select after an action mode ends.
     */
    public void setSavedOffersGV()
    {
        mSavedOffersLV = (ListView) mRootView.findViewById(R.id.savedOffersLV);
        SavedOffersGridAdapter adapter = new SavedOffersGridAdapter(mActivity, mSavedOffers);
        mSavedOffersLV.setAdapter(adapter);
        mSavedOffersLV.setOnItemClickListener(new SavedOfferNormalClickListener());
        mSavedOffersLV.setOnItemLongClickListener(new SavedOfferLongClickListener());
        // CHOICE_MODE_NONE discards the multi-select checks a long click turned on.
        mSavedOffersLV.setChoiceMode(ListView.CHOICE_MODE_NONE);
        
        // A null cache and an empty one are treated alike: the empty label shows and the
        // clear-expired button is hidden.
        if (mSavedOffers != null)
        {
            if (mSavedOffers.size() < 1)
            {
                showSavedOffersEmpty(true);
                setClearExpired(true);
            }
            else
            {
                showSavedOffersEmpty(false);
                setClearExpired(false);
            }
        }
        else
        {
            showSavedOffersEmpty(true);
            setClearExpired(true);
        }
    }
    
    private void showSavedOffersEmpty(boolean show)
    {
        View savedOffersEmptyTV = mRootView.findViewById(R.id.savedOffersEmptyTV);
        if (show)
        {
            savedOffersEmptyTV.setVisibility(View.VISIBLE);
        }
        else
        {
            savedOffersEmptyTV.setVisibility(View.GONE);
        }
    }
    
    public void refreshSavedOffers()
    {
        // The only path that updates mSavedOffers after startup. It is called after every save,
        // delete and action-mode exit so the cache matches the table.
        mSavedOffers = mDataSource.getSavedOffersByExpiration();
        setSavedOffersGV();
    }
    
    /**
     * Removes the row from the database and logs the event, but leaves mSavedOffers and the list
     * alone; callers refresh afterwards.
     */
    public void deleteOffer(Offer offer)
    {
        mDataSource.deleteSavedOffer(offer);
        EventLogger.log("Offer_Deleted", offer.getOfferId());
        FlurryHelper.logOfferAction("Offer_Deleted", offer);
    }
    
    public void deleteOffers(ArrayList<Offer> offersToDelete)
    {
        for (Offer offer: offersToDelete)
        {
            deleteOffer(offer);
        }
    }
    
    public void deleteExpiredOffers()
    {
        // Iterating the cache while deleting raises no ConcurrentModificationException, because
        // deleteOffer removes rows only from the database, not from mSavedOffers.
        for (Offer offer: mSavedOffers)
        {
            if (offer.isExpired())
            {
                deleteOffer(offer);
            }
        }
    }
    
    public void saveOffer(Offer offer)
    {
        // Inserts the row, then schedules its expiry alarm and logs the event. The cache is not
        // updated, so the drop handler refreshes right after.
        mDataSource.createSavedOffer(offer);
        scheduleExpirationNotification(offer);
        EventLogger.log("Offer_Saved", offer.getOfferId());
        FlurryHelper.logOfferAction("Offer_Saved", offer);
    }
    
    /**
     * Stores the flag for the tab at position, which must be 0 to 3 or the array write throws,
     * then counts the true flags. For example, Featured and Local loading gives 2 and the
     * indicator shows; Featured finishing leaves 1 and it stays; Local finishing gives 0 and it
     * hides.
     */
    public void setFragmentLoadingState(int position, boolean loading)
    {
        mLoadingStates[position] = loading;
        
        int fragmentsLoading = 0;
        
        for (boolean state: mLoadingStates)
        {
            if (state)
            {
                fragmentsLoading++;
            }
        }
        
        mActivity.showLoading(fragmentsLoading > 0 ? true : false);
    }
    
    public void scheduleExpirationNotification(Offer offer)
    {
        // The preference holds the lead time as a decimal string in the same millisecond units as
        // the expiration date. An empty string means no notification, and text that is not a
        // number makes Long.parseLong throw NumberFormatException.
        String notifyTimeString = mPrefMgr.getString(getResources().getString(R.string.expiry_notification_time_key), "");
        
        //Do nothing if no notification time is set
        if (notifyTimeString.length() > 0)
        {
            long notifyTime = Long.parseLong(notifyTimeString);
            
            // A lead time of zero or less also skips scheduling.
            if (notifyTime > 0)
            {
                //Schedule the notification alarm
                AlarmManager mgr = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
                
                //Create the intent to fire and the broadcast receiver to handle it
                Intent i = new Intent(mActivity, ExpirationNotificationReceiver.class);
                i.setAction("com.solnodor.eureka.offers.ExpirationNotification");
                i.putExtra("ExpiringOffer", offer);
                
                // Using the offer id as the request code gives each offer its own PendingIntent.
                // With flags 0, an existing matching PendingIntent is reused, so its extras are
                // not replaced.
                PendingIntent pi = PendingIntent.getBroadcast(mActivity, offer.getId(), i, 0);
                
                // The alarm fires the lead time before expiry. For example, an expiration of
                // 1,000,000,000 ms with a lead of 86,400,000 ms (one day) gives a trigger at
                // 913,600,000 ms.
                long triggerTime = offer.getExpirationDateMillis() - notifyTime;
                // RTC uses wall-clock time and does not wake the device. Setting an alarm again
                // with the same PendingIntent replaces the earlier one, and a trigger time already
                // past fires at once.
                mgr.set(AlarmManager.RTC, triggerTime, pi);
            }
        }
    }
    
    private int getCheckedItemCount()
    {
        // The returned array can keep entries whose value is false for rows that were unchecked,
        // so true values are counted rather than using size().
        SparseBooleanArray checkedItems = mSavedOffersLV.getCheckedItemPositions();
        int checkedItemCount = 0;
        for (int i = 0; i < checkedItems.size(); ++i)
        {
            if (checkedItems.valueAt(i))
            {
                checkedItemCount++;
            }
        }
        return checkedItemCount;
    }
    
    public void closeActionMode()
    {
        // Finishing the mode runs onDestroyActionMode, which refreshes the list and clears the
        // open flag.
        if (actionModeCallback.isOpen())
        {
            actionModeCallback.getActionMode().finish();
        }
    }
    
    private class SavedOfferNormalClickListener implements AdapterView.OnItemClickListener
    {
        @SuppressLint("NewApi")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            //Create the data structure
            ArrayList<Offer> offer = new ArrayList<Offer>(1);
            // The row position indexes mSavedOffers directly, which holds only while the adapter
            // was built from this same list.
            offer.add(mSavedOffers.get(position));
            
            Intent detailIntent = new Intent(mActivity, OfferDetailActivity.class);
            // The detail screen gets a one-element list, position 0 and the saved flag.
            // startActivity returns no result, so this path never reaches onActivityResult.
            detailIntent.putExtra("SavedOffer", true);
            detailIntent.putExtra("Offers", offer);
            detailIntent.putExtra("offerPosition", 0);
            
            startActivity(detailIntent);
            
            //Log offer viewing
            String selectedOfferId = mSavedOffers.get(position).getOfferId();
            EventLogger.log("Offer_Viewed", selectedOfferId);
            FlurryHelper.logOfferAction("Offer_Viewed", mSavedOffers.get(position));
        }
    }
    
    private class SavedOfferLongClickListener implements AdapterView.OnItemLongClickListener
    {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            //Show the checkbox
            view.findViewById(R.id.selectedView).setVisibility(View.VISIBLE);
            
            //Set the adapter choice mode
            mSavedOffersLV.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            
            //Mark the item checked
            mSavedOffersLV.setItemChecked(position, true);
            
            //Override the listeners
            mSavedOffersLV.setOnItemClickListener(new SavedOfferMultiSelectListener());
            // Clearing the long-click listener stops a second long press from starting a second
            // action mode while this one is open.
            mSavedOffersLV.setOnItemLongClickListener(null);
            
            //Start the CAB
            mActivity.startActionMode(actionModeCallback);
            // getActionMode is already valid here because startActionMode calls
            // onCreateActionMode, which stores the mode, before it returns.
            actionModeCallback.getActionMode().setTitle("1 selected");
            
            // Returning true consumes the long press, so no normal click follows it.
            return true;
        }
    }
    
    /**
     * For when the user is in multi-select mode
     */
    private class SavedOfferMultiSelectListener implements AdapterView.OnItemClickListener
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            View selectedView = view.findViewById(R.id.selectedView);
            
            // In multiple-choice mode the list toggles the row's checked state before calling this
            // listener, so isItemChecked already reports the new state.
            if (mSavedOffersLV.isItemChecked(position))
            {
                selectedView.setVisibility(View.VISIBLE);
            }
            else
            {
                selectedView.setVisibility(View.GONE);
            }
            
            //Check how many items are selected
            int checkedItemCount = getCheckedItemCount();
            
            //Update the title
            actionModeCallback.getActionMode().setTitle(checkedItemCount + " selected");
            
            //If nothing is selected, exit the CAB
            if (checkedItemCount == 0)
            {
                // Unchecking the last row leaves multi-select, and the refresh restores normal
                // click handling.
                closeActionMode();
                refreshSavedOffers();
            }
        }
    }
    
    private class ActionModeCallback implements ActionMode.Callback
    {
        /**
         * Mode created by the platform, stored so the list listeners can set its title and finish
         * it. mOpen is true from creation until destruction.
         */
        private ActionMode mMode;
        private boolean mOpen;
        
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mMode = mode;
            mode.getMenuInflater().inflate(R.menu.fragment_offers_contextual, menu);
            mOpen = true;
            
            return true;
        }
        
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false tells the platform the menu needs no update.
            return false;
        }
        
        @SuppressLint("NewApi")
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            // Menu handling counts rows from the adapter, not from the cache; the two match
            // because the adapter is built from mSavedOffers.
            boolean toReturn = true;
            
            //Get all the items in the listview
            int count = mSavedOffersLV.getAdapter().getCount();
            
            //Figure out how many items are selected, and if they are all
            int checkedItemCount = getCheckedItemCount();
            boolean allChecked = count == checkedItemCount ? true: false;
            
            switch (item.getItemId())
            {
                case R.id.menu_select_all:
                    
                    // Select-all toggles: when every row is already checked it clears them all and
                    // leaves the mode, otherwise it checks every row and updates the title.
                    if (allChecked)
                    {
                        for (int i = 0; i < count; i++)
                        {
                            //Uncheck item
                            mSavedOffersLV.setItemChecked(i, false);
                        }
                        refreshSavedOffers();
                        mode.finish();
                    }
                    else
                    {
                        for (int i = 0; i < count; i++)
                        {
                            //Check item
                            mSavedOffersLV.setItemChecked(i, true);
                        }
                        
                        //Update title
                        mode.setTitle(count + " selected");
                    }
                    break;
                
                case R.id.menu_delete:
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Light_Dialog);
                    
                    Resources res = getResources();
                    String title;
                    String message;
                    // Wording depends on the checked count. For example, with 5 rows and 3 checked
                    // the bulk title asks about 3 offers; with all 5 checked it asks about all
                    // saved offers; with one checked the single-offer title is used.
                    if (checkedItemCount > 1)
                    {
                        title = res.getString(R.string.bulk_delete_offer_warning_title);
                        if (checkedItemCount == count)
                        {
                            message = "Are you sure you want to delete all your saved offers?";
                        }
                        else
                        {
                            message = "Are you sure you want to delete " + checkedItemCount + " offers?";
                        }
                    }
                    else
                    {
                        title = res.getString(R.string.delete_offer_warning_title);
                        message = "Are you sure you want to delete this offer?";
                    }
                    
                    String positive = res.getString(R.string.dialog_ok);
                    String negative = res.getString(R.string.dialog_cancel);
                    Drawable icon = res.getDrawable(R.drawable.ic_alert);
                    
                    // Captured when the menu item is pressed, so the panel collapses after
                    // deletion only if every row was checked at that moment.
                    final boolean all = allChecked;
                    
                    new AlertDialog.Builder(wrapper)
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(icon)
                        .setPositiveButton(positive, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Checked positions are read when OK is pressed, not when the
                                // dialog opened. Each true entry's key is a row position, mapped
                                // to its Offer through the adapter.
                                SparseBooleanArray checkedItems = mSavedOffersLV.getCheckedItemPositions();
                                
                                ArrayList<Offer> offersToDelete = new ArrayList<Offer>();
                                
                                for (int i = 0; i < checkedItems.size(); ++i)
                                {
                                    if (checkedItems.valueAt(i))
                                    {
                                        offersToDelete.add((Offer) mSavedOffersLV.getAdapter().getItem(checkedItems.keyAt(i)));
                                    }
                                }
                                // Delete, then refresh, then finish, so the rebuilt list matches
                                // the table before the mode ends. Finishing refreshes once more
                                // through onDestroyActionMode.
                                deleteOffers(offersToDelete);
                                refreshSavedOffers();
                                mode.finish();
                                if (all)
                                {
                                    mSlidingUpPanel.collapsePane();
                                }
                            }
                        })
                        .setNegativeButton(negative, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(true)
                        .create()
                        .show();
                    break;
                
                default:
                    // Any other menu item is reported as unhandled, and the list is reset and the
                    // mode closed.
                    toReturn = false;
                    refreshSavedOffers();
                    mode.finish();
                    break;
            }
            
            return toReturn;
        }
        
        public void onDestroyActionMode(ActionMode mode)
        {
            // Rebuilding the list here clears the check overlays and multi-select listeners
            // however the mode ended, including the back button or a collapsed panel.
            refreshSavedOffers();
            mOpen = false;
        }
        
        public ActionMode getActionMode()
        {
            return mMode;
        }
        
        public boolean isOpen()
        {
            return mOpen;
        }
    }
    
    /**
     * Supplies the four tab fragments and keeps weak references to the live ones by position, so
     * this fragment can reach them without keeping them alive.
     */
    class OfferPagerAdapter extends FragmentPagerAdapter
    {
        private String[] mTitles;
        private SparseArray<WeakReference<BaseOffersFragment>> mRegisteredFrags;
        
        public OfferPagerAdapter(FragmentManager fm)
        {
            super(fm);
            mTitles = new String[TAB_COUNT];
            mTitles[VP_POS_FEATURED] = getResources().getString(R.string.offers_featured);
            mTitles[VP_POS_NATIONAL] = getResources().getString(R.string.offers_national);
            mTitles[VP_POS_LOCAL] = getResources().getString(R.string.offers_local);
            mTitles[VP_POS_DEALS] = getResources().getString(R.string.offers_deals);
            mRegisteredFrags = new SparseArray<WeakReference<BaseOffersFragment>>();
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Registration happens here rather than in getItem because the manager skips getItem
            // for fragments it restores or reattaches, but every shown fragment passes through
            // instantiateItem.
            BaseOffersFragment fragment = (BaseOffersFragment) super.instantiateItem(container, position);
            mRegisteredFrags.put(position, new WeakReference<BaseOffersFragment>(fragment));
            return fragment;
        }
        
        @Override
        public Fragment getItem(int position)
        {
            // Called only when the manager has no fragment for the tab. Only the tab matching the
            // saved position with a non-zero top index gets scroll arguments. For example, saved
            // position 2 with top index 15 gives National the parent bundle and gives the others
            // none.
            Bundle parentArgs = getArguments();
            BaseOffersFragment fragment = null;
            switch (position)
            {
                case VP_POS_FEATURED:
                    fragment = new FeaturedOffersFragment();
                    
                    Bundle featuredArgs = new Bundle();
                    if (mSavedTopIndex != 0 && mSavedPos == VP_POS_FEATURED)
                    {
                        featuredArgs.putInt(CURRENT_TOP_INDEX_KEY, mSavedTopIndex);
                    }
                    
                    // Featured always gets its own bundle with the showcase flag, plus the top
                    // index only when it was the restored tab.
                    featuredArgs.putBoolean(SHOULD_SHOWCASE_KEY, true);
                    
                    //Only the first featured fragment created is told to notify that featured offers are available
                    featuredArgs.putBoolean("NotifyFeaturedOffersAvailable", !mFeaturedShown);
                    
                    fragment.setArguments(featuredArgs);
                    
                    // Because the instance is retained, this flag survives recreation, so a
                    // rebuilt Featured fragment receives false for the notify flag.
                    if (!mFeaturedShown)
                    {
                        mFeaturedShown = true;
                    }
                    break;
                
                case VP_POS_DEALS:
                    fragment = new DealsFragment();
                    
                    if (mSavedTopIndex != 0 && mSavedPos == VP_POS_DEALS)
                    {
                        // Other tabs receive the parent bundle as is; it already holds
                        // CURRENT_TOP_INDEX_KEY. With a top index of 0 nothing is passed, since
                        // the default would be 0 anyway.
                        fragment.setArguments(parentArgs);
                    }
                    break;
                
                case VP_POS_NATIONAL:
                    fragment = new NationalOffersFragment();
                    
                    if (mSavedTopIndex != 0 && mSavedPos == VP_POS_NATIONAL)
                    {
                        fragment.setArguments(parentArgs);
                    }
                    break;
                
                case VP_POS_LOCAL:
                    fragment = new LocalOffersFragment();
                    
                    if (mSavedTopIndex != 0 && mSavedPos == VP_POS_LOCAL)
                    {
                        fragment.setArguments(parentArgs);
                    }
                    break;
            }
            
            return fragment;
        }
        
        public BaseOffersFragment getRegisteredFrag(int position)
        {
            // Throws NullPointerException when nothing is registered at position, and returns null
            // when the weak reference has been cleared. The get*Fragment helpers catch the
            // exception.
            return mRegisteredFrags.get(position).get();
        }
        
        public BaseOffersFragment getCurrentFrag()
        {
            // Same lookup for the pager's current tab; mOffersVP must already exist.
            return mRegisteredFrags.get(mOffersVP.getCurrentItem()).get();
        }
        
        //If a fragment is now out of view, remove it from the registered fragments list
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Unregisters before the base class detaches the fragment; the next instantiateItem
            // for this position registers it again.
            mRegisteredFrags.remove(position);
            super.destroyItem(container, position, object);
        }
        
        @Override
        public int getCount()
        {
            return TAB_COUNT;
        }
        
        @Override
        public CharSequence getPageTitle(int position)
        {
            return mTitles[position];
        }
        
        //Ignore calls with a null observer
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
            if (observer != null)
            {
                super.unregisterDataSetObserver(observer);
            }
        }
    }
    
    /**
     * Handles drag events on the menu drawer view. droppedInSave carries state between events of
     * one drag and is reset when the drag ends.
     */
    class SlideButtonDragListener implements View.OnDragListener
    {
        boolean droppedInSave = false;
        
        public boolean onDrag(View v, DragEvent event)
        {
            switch (event.getAction())
            {
                case DragEvent.ACTION_DRAG_ENTERED:
                    v.setBackgroundColor(getResources().getColor(R.color.pressed_eureka));
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    v.setBackgroundColor(getResources().getColor(R.color.bg_gray));
                    break;
                // Drag end follows a drop, so droppedInSave is true here only if the offer was
                // dropped on this view. The drawer closes and the highlight resets either way.
                case DragEvent.ACTION_DRAG_ENDED:
                    //Show whether or not the item was dropped into here
                    if (mOfferDragListener != null)
                    {
                        mOfferDragListener.onDragEnd(droppedInSave, mDragOffer);
                    }
                    mActivity.closeMenuDrawer();
                    v.setBackgroundColor(getResources().getColor(R.color.bg_gray));
                    droppedInSave = false;
                    break;
                case DragEvent.ACTION_DROP:
                    // Saves mDragOffer, so setDragOffer must have been called before the drag
                    // began; the refresh puts it into the saved list.
                    droppedInSave = true;
                    
                    //Save the offer
                    saveOffer(mDragOffer);
                    refreshSavedOffers();
                    
                    break;
            }
            
            // Every action is recorded, so getDragState reports the phase of the current or last
            // drag.
            mDragState = event.getAction();
            
            // Returning true, including for ACTION_DRAG_STARTED, keeps this view receiving the
            // later events of the drag.
            return true;
        }
    }
    
    public void setDragOffer(Offer offer)
    {
        mDragOffer = offer;
    }
    
    public void setOnOfferDragListener(OnOfferDragListener listener)
    {
        mOfferDragListener = listener;
    }
    
    public interface OnOfferDragListener
    {
        /**
         * Called when a drag ends, with whether the offer was dropped on the drawer and the offer
         * that was dragged.
         */
        public void onDragEnd(boolean offerDropped, Offer offer);
    }
    
    /**
     * Four overloads, chosen by the listener's type. Each type has one slot, so a later call
     * replaces the earlier listener.
     */
    public void setOnOfferSavedListener(OnOfferSavedListeners.OnLocalOfferSavedListener listener)
    {
        mLocalOfferSavedListener = listener;
    }
    
    public void setOnOfferSavedListener(OnOfferSavedListeners.OnNationalOfferSavedListener listener)
    {
        mNationalOfferSavedListener = listener;
    }
    
    public void setOnOfferSavedListener(OnOfferSavedListeners.OnFeaturedOfferSavedListener listener)
    {
        mFeaturedOfferSavedListener = listener;
    }
    
    public void setOnOfferSavedListener(OnOfferSavedListeners.OnDealSavedListener listener)
    {
        mDealSavedListener = listener;
    }
    
    public void refresh(boolean refreshAll)
    {
        try
        {
            // Reloads the current tab's first offers. When no live fragment is registered at the
            // current position, the NullPointerException is caught and printed.
            mVPAdapter.getCurrentFrag().loadFirstOffers(false);
        }
        catch (NullPointerException npe)
        {
            npe.printStackTrace();
        }
    }
    
    /**
     * Removes, in place, every offer equal to a cached saved offer from each group, then drops the
     * groups left empty. For example, a group with offers A and B where B is saved keeps only A,
     * and a group holding only saved offers is removed.
     */
    public void removeSavedOffersGrouped(ArrayList<OfferGroup> offerGroups)
    {
        Iterator<OfferGroup> offerGroupIterator = offerGroups.iterator();
        
        while (offerGroupIterator.hasNext())
        {
            OfferGroup group = offerGroupIterator.next();
            
            //Filter this group's offers
            Iterator<Offer> i = group.getOffers().iterator();
            
            while (i.hasNext())
            {
                Offer offer = i.next();
                
                ArrayList<Offer> savedOffers = getSavedOffers();
                
                for (Offer savedOffer: savedOffers)
                {
                    if (savedOffer.equals(offer))
                    {
                        i.remove();
                        // One match is enough; the break prevents a second remove() on the same
                        // element, which would throw IllegalStateException.
                        break;
                    }
                }
            }
            
            //Remove this group if it's completely empty
            if (group.size() < 1)
            {
                offerGroupIterator.remove();
            }
        }
    }
    
    /**
     * Filters out offers that are already saved, offers not meant
     * for the current carrier and offers that aren't featured
     */
    public void filterFeaturedOffers(ArrayList<Offer> offers)
    {
        boolean isSprint = Util.isSprintUser(mActivity);
        
        Iterator<Offer> offerIterator = offers.iterator();
        
        while (offerIterator.hasNext())
        {
            boolean offerRemoved = false;
            
            Offer offer = offerIterator.next();
            
            ArrayList<Offer> savedOffers = getSavedOffers();
            
            //See if it's already saved
            for (Offer savedOffer: savedOffers)
            {
                if (savedOffer.equals(offer))
                {
                    offerIterator.remove();
                    offerRemoved = true;
                }
            }
            
            //See if it's a Sprint or Non-Sprint Offer
            if (!offerRemoved)
            {
                // NON_SPRINT offers are dropped when the user's carrier flag is true and
                // SPRINT_ONLY offers when it is false; any other value keeps the offer.
                switch (offer.getValidCarriers())
                {
                    case NON_SPRINT:
                        if (isSprint)
                        {
                            offerIterator.remove();
                            offerRemoved = true;
                        }
                        break;
                    
                    case SPRINT_ONLY:
                        if (!isSprint)
                        {
                            offerIterator.remove();
                            offerRemoved = true;
                        }
                        break;
                    
                    default:
                        //No action needed
                        break;
                }
            }
            
            //See if it isn't featured
            if (!offerRemoved)
            {
                if (!offer.isFeatured())
                {
                    offerIterator.remove();
                }
            }
        }
    }
    
    /**
     * Removes, in place, each offer equal to any cached saved offer, comparing with Offer.equals
     * against every saved entry.
     */
    public void removeSavedOffers(ArrayList<Offer> offers)
    {
        Iterator<Offer> offerIterator = offers.iterator();
        
        while (offerIterator.hasNext())
        {
            Offer offer = offerIterator.next();
            
            ArrayList<Offer> savedOffers = getSavedOffers();
            
            //See if it's already saved
            for (Offer savedOffer: savedOffers)
            {
                if (savedOffer.equals(offer))
                {
                    offerIterator.remove();
                }
            }
        }
    }
    
    /**
     * Filters out offers that are not meant to be show to the
     * current carrier
     */
    public void filterOffersByCarrier(ArrayList<Offer> offers)
    {
        boolean isSprint = Util.isSprintUser(mActivity);
        
        Iterator<Offer> offerIterator = offers.iterator();
        
        while (offerIterator.hasNext())
        {
            Offer offer = offerIterator.next();
            
            switch (offer.getValidCarriers())
            {
                case NON_SPRINT:
                    if (isSprint)
                    {
                        offerIterator.remove();
                    }
                    break;
                
                case SPRINT_ONLY:
                    if (!isSprint)
                    {
                        offerIterator.remove();
                    }
                    break;
                
                default:
                    //No action needed
                    break;
            }
        }
    }
    
    /**
     * Removes offers that are not featured
     */
    public void removeNonFeaturedOffers(ArrayList<Offer> offers)
    {
        Iterator<Offer> offerIterator = offers.iterator();
        
        while (offerIterator.hasNext())
        {
            Offer offer = offerIterator.next();
            
            if (!offer.isFeatured())
            {
                offerIterator.remove();
                continue;
            }
        }
    }
    
    public Offer getSavedOffer(int id)
    {
        // Reads the table directly and does not consult the cached list.
        return mDataSource.getSavedOffer(id);
    }
    
    public int getDragState()
    {
        return mDragState;
    }
    
    /**
     * Switches to the National tab; the pager must already be built.
     */
    public void notifyFeaturedOffersEmpty()
    {
        //Switch to the National Offers
        mOffersVP.setCurrentItem(VP_POS_NATIONAL);
    }
    
    /**
     * Only the National, Local and Deals tabs are told about the column change. Each lookup has
     * its own try block, so a failure for one tab does not skip the others.
     */
    public void notifyColumnChange(boolean singleColumn)
    {
        try
        {
            NationalOffersFragment natOffers = getNationalOffersFragment();
            
            if (natOffers != null)
            {
                natOffers.notifyColumnChange(singleColumn);
            }
        }
        catch (NullPointerException npe)
        {
            npe.printStackTrace();
        }
        
        try
        {
            LocalOffersFragment localOffers = getLocalOffersFragment();
            
            if (localOffers != null)
            {
                localOffers.notifyColumnChange(singleColumn);
            }
        }
        catch (NullPointerException npe)
        {
            npe.printStackTrace();
        }
        
        try
        {
            DealsFragment deals = getDealsFragment();
            
            if (deals != null)
            {
                deals.notifyColumnChange(singleColumn);
            }
        }
        catch (NullPointerException npe)
        {
            npe.printStackTrace();
        }
    }
    
    /**
     * Returns null when the Featured tab is not registered or its weak reference has been cleared.
     * The cast assumes position 0 holds the type getItem builds for it.
     */
    private FeaturedOffersFragment getFeaturedOffersFragment()
    {
        FeaturedOffersFragment toReturn;
        try
        {
            toReturn = (FeaturedOffersFragment) mVPAdapter.getRegisteredFrag(VP_POS_FEATURED);
        }
        catch (NullPointerException npe)
        {
            toReturn = null;
            npe.printStackTrace();
        }
        return toReturn;
    }
    
    /**
     * Same lookup for position 2; null when that tab is not registered or has been collected.
     */
    private NationalOffersFragment getNationalOffersFragment()
    {
        NationalOffersFragment toReturn;
        try
        {
            toReturn = (NationalOffersFragment) mVPAdapter.getRegisteredFrag(VP_POS_NATIONAL);
        }
        catch (NullPointerException npe)
        {
            toReturn = null;
            npe.printStackTrace();
        }
        return toReturn;
    }
    
    /**
     * Same lookup for position 3; null when that tab is not registered or has been collected.
     */
    private LocalOffersFragment getLocalOffersFragment()
    {
        LocalOffersFragment toReturn;
        try
        {
            toReturn = (LocalOffersFragment) mVPAdapter.getRegisteredFrag(VP_POS_LOCAL);
        }
        catch (NullPointerException npe)
        {
            toReturn = null;
            npe.printStackTrace();
        }
        return toReturn;
    }
    
    /**
     * Same lookup for position 1; null when that tab is not registered or has been collected.
     */
    private DealsFragment getDealsFragment()
    {
        DealsFragment toReturn;
        try
        {
            toReturn = (DealsFragment) mVPAdapter.getRegisteredFrag(VP_POS_DEALS);
        }
        catch (NullPointerException npe)
        {
            toReturn = null;
            npe.printStackTrace();
        }
        return toReturn;
    }
    
    public void openSavedDrawer()
    {
        // Opens the activity's menu drawer, which also acts as the drop target for dragged offers.
        mActivity.openMenuDrawer();
    }
    
    public void openSearchBar()
    {
        mActivity.openSearchBar();
    }
    
    public void onDetach()
    {
        super.onDetach();
        
        if (sChildFragmentManagerField != null)
        {
            try
            {
                // Setting the private field to null makes the next getChildFragmentManager call
                // create a new child manager for the next host, instead of reusing one bound to
                // the detached activity. Any reflection failure is only logged.
                sChildFragmentManagerField.set(this, null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e(TAG, "Error setting mChildFragmentManager field");
            }
        }
    }
}
