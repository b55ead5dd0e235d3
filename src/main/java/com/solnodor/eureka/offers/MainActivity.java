/*
 * Launcher activity that hosts a menu drawer around whichever item's fragment fills
 * R.id.content_frame. The shown fragment reports itself through setCurrentDrawerItem, and the
 * options menu's visible items follow from that index in onPrepareOptionsMenu. Offers-specific
 * actions reach MainOffersFragment only while it is the content fragment. The device's location is
 * cached in default shared preferences on start, on refresh and on each new fix. A receiver
 * registered only between onResume and onPause refreshes saved offers after expired ones are
 * deleted.
 */
package com.solnodor.eureka.offers;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.solnodor.eureka.offers.lists.List;
import com.solnodor.eureka.offers.lists.ListsDetailActivity;
import com.solnodor.eureka.offers.lists.ListsDetailFragment;
import com.solnodor.eureka.offers.lists.ListsFragment;
import com.solnodor.eureka.offers.loyalty.LoyaltyEditActivity;
import com.solnodor.eureka.offers.loyalty.LoyaltyFragment;
import com.solnodor.eureka.offers.offers.MainOffersFragment;
import com.solnodor.eureka.offers.offers.OfferSearchResultsActivity;
import com.solnodor.eureka.offers.offers.OffersAdapter;
import com.solnodor.eureka.offers.offers.SetLocationFragment;
import com.solnodor.eureka.offers.utils.AppLinker;
import com.solnodor.eureka.offers.utils.Constants;
import com.solnodor.eureka.offers.utils.Util;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

/**
 * Launcher screen: a menu drawer (Offers, Loyalty, Lists, Events) around the chosen item's
 * fragment in R.id.content_frame, plus a third panel that tablets use for a list's detail.
 */
public class MainActivity extends FragmentActivity
{
    /**
     * Fragment tag under which the set-location dialog is shown.
     */
    private static final String SET_LOCATION_TAG = "SetLocation";
    
    private MenuDrawer mMenuDrawer;
    private ListView mDrawerLV;
    private View mThirdPanel;
    private MenuItem mSearchItem;
    private Menu mMenu;
    private String[] mDrawerItems;
    /**
     * Default shared preferences, holding the auto-locate and check-GPS flags, the cached
     * coordinates and the single-column choice.
     */
    private SharedPreferences mPrefMgr;
    /**
     * Decides which action items onPrepareOptionsMenu shows. Fragments set it through
     * setCurrentDrawerItem when they resume.
     */
    private int mCurrentDrawerItem = Constants.MENU_INDEX_OFFERS;
    
    // Tab and scroll position of the offers, kept while another drawer item is shown
    private int mOffersVPPos = MainOffersFragment.VP_POS_FEATURED;
    private int mOffersTopIndex = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Read before cacheLocation below, which checks the auto-locate preference.
        mPrefMgr = PreferenceManager.getDefaultSharedPreferences(this);
        
        // The drawer must exist before any fragment view is made, since MainOffersFragment sets
        // its drag listener on the drawer's menu view.
        mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT, MenuDrawer.MENU_DRAG_CONTENT);
        // The layout goes in through the drawer, which places it as the drawer's content, so
        // findViewById for thirdPanel works only after this line.
        mMenuDrawer.setContentView(R.layout.activity_main);
        mMenuDrawer.setMenuView(R.layout.menu_drawer);
        
        mThirdPanel = findViewById(R.id.thirdPanel);
        
        mDrawerItems = getResources().getStringArray(R.array.main_drawer_items);
        // The list lives in the drawer's menu view, so it is looked up there.
        mDrawerLV = (ListView) mMenuDrawer.getMenuView().findViewById(R.id.drawerLV);
        // An activated row layout with single choice mode lets setItemChecked highlight the shown
        // item.
        mDrawerLV.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, mDrawerItems));
        mDrawerLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectDrawerItem(position);
            }
        });
        
        // Installs the custom bar view in which setCurrentDrawerItem and showLoading later look up
        // titleTV and loading.
        setActionBar();
        // Stores a last known place early, so the first offers fragment can use it.
        cacheLocation();
        
        // On recreation the fragment manager restores the shown fragment, and its onResume sets
        // the drawer item again.
        if (savedInstanceState == null)
        {
            showDrawerItem(Constants.MENU_INDEX_OFFERS);
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Registered only while resumed, so the broadcast is handled only when this screen is in
        // front.
        registerReceiver(mExpiredOffersDeletedReceiver, new IntentFilter(Constants.ACTION_EXPIRED_OFFERS_DELETED));
    }
    
    @Override
    public void onPause()
    {
        // Must mirror the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mExpiredOffersDeletedReceiver);
        
        super.onPause();
    }
    
    @Override
    public void onBackPressed()
    {
        // Back closes things in order: first an open or opening drawer, then the saved offers
        // view, and only then the default action of leaving the screen.
        MainOffersFragment offersFrag = getMainOffersFragment();
        int drawerState = mMenuDrawer.getDrawerState();
        
        // An opening drawer counts too, so a back press during the animation closes it instead of
        // leaving.
        if (drawerState == MenuDrawer.STATE_OPEN || drawerState == MenuDrawer.STATE_OPENING)
        {
            closeMenuDrawer();
        }
        else if (offersFrag != null && offersFrag.isSavedOffersOpen())
        {
            offersFrag.closeSavedOffers();
        }
        else
        {
            super.onBackPressed();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept for toggleOfferMenuOptions, which runs outside the menu callbacks. It stays null
        // until the menu is created.
        mMenu = menu;
        
        mSearchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) mSearchItem.getActionView();
        searchView.setQueryHint(getString(R.string.main_search_hint));
        // Submitting opens OfferSearchResultsActivity with the query and collapses the bar, so the
        // field is closed when the user comes back. Returning false on text change leaves
        // SearchView's own handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            public boolean onQueryTextSubmit(String query)
            {
                Intent searchIntent = new Intent(MainActivity.this, OfferSearchResultsActivity.class);
                searchIntent.putExtra(OfferSearchResultsActivity.SEARCH_QUERY_KEY, query);
                startActivity(searchIntent);
                mSearchItem.collapseActionView();
                return true;
            }
            
            public boolean onQueryTextChange(String newText)
            {
                return false;
            }
        });
        
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each drawer item shows its own action item. This method runs again after
        // invalidateOptionsMenu, which setCurrentDrawerItem and toggleSingleColumn call.
        boolean offers = mCurrentDrawerItem == Constants.MENU_INDEX_OFFERS;
        menu.findItem(R.id.menu_search).setVisible(offers);
        menu.findItem(R.id.menu_add_card).setVisible(mCurrentDrawerItem == Constants.MENU_INDEX_LOYALTY);
        menu.findItem(R.id.menu_new_list).setVisible(mCurrentDrawerItem == Constants.MENU_INDEX_LISTS);
        // The title names the mode the item would switch to, so in single column it reads as the
        // grid option.
        menu.findItem(R.id.menu_single_column).setTitle(isSingleColumn() ? R.string.main_grid : R.string.main_single_column);
        
        MainOffersFragment offersFrag = getMainOffersFragment();
        // Under Offers with no MainOffersFragment yet in the frame, both offers items stay hidden
        // until the next invalidate.
        if (offers && offersFrag != null)
        {
            setOfferMenuOptions(menu, offersFrag.getCurrentVPPosition());
        }
        else
        {
            menu.findItem(R.id.menu_set_location).setVisible(false);
            menu.findItem(R.id.menu_single_column).setVisible(false);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every listed item counts as handled; only the default branch asks the superclass.
        boolean handled = true;
        
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home button opens and closes the drawer rather than going up.
                mMenuDrawer.toggleMenu();
                break;
            case R.id.menu_search:
                openSearchBar();
                break;
            case R.id.menu_set_location:
                new SetLocationFragment().show(getSupportFragmentManager(), SET_LOCATION_TAG);
                break;
            case R.id.menu_single_column:
                toggleSingleColumn();
                break;
            case R.id.menu_add_card:
                startActivity(new Intent(this, LoyaltyEditActivity.class));
                break;
            case R.id.menu_new_list:
                createNewList();
                break;
            case R.id.menu_settings:
                startActivity(new Intent(this, PreferencesActivity.class));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        
        return handled;
    }
    
    public MenuDrawer getMenuDrawer()
    {
        return mMenuDrawer;
    }
    
    public void openMenuDrawer()
    {
        mMenuDrawer.openMenu();
    }
    
    public void closeMenuDrawer()
    {
        mMenuDrawer.closeMenu();
    }
    
    /**
     * Peeks the drawer once to show the user where it is
     */
    public void hintDrawer()
    {
        mMenuDrawer.peekDrawer(0, 0);
    }
    
    public void openSearchBar()
    {
        // Null until onCreateOptionsMenu has run.
        if (mSearchItem != null)
        {
            mSearchItem.expandActionView();
        }
    }
    
    /**
     * Called by the shown fragment when it resumes; marks its drawer row and sets the title and
     * action items.
     */
    public void setCurrentDrawerItem(int index)
    {
        mCurrentDrawerItem = index;
        // The index serves as both the list row and the index into mDrawerItems, and it is
        // compared with the Constants.MENU_INDEX values. So the order of R.array.main_drawer_items
        // must match those constants.
        mDrawerLV.setItemChecked(index, true);
        
        TextView titleTV = (TextView) getActionBar().getCustomView().findViewById(R.id.titleTV);
        titleTV.setText(mDrawerItems[index]);
        
        // Reruns onPrepareOptionsMenu, so the action items match the new drawer item.
        invalidateOptionsMenu();
    }
    
    public void showLoading(boolean show)
    {
        View loading = getActionBar().getCustomView().findViewById(R.id.loading);
        loading.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Called when the offers tab changes: set location applies to Local only, and the column
     * switch to every tab but Featured.
     */
    public void toggleOfferMenuOptions(int page)
    {
        // Ignored before the menu exists and while another drawer item is shown.
        if (mMenu != null && mCurrentDrawerItem == Constants.MENU_INDEX_OFFERS)
        {
            setOfferMenuOptions(mMenu, page);
        }
    }
    
    public void refreshOffers()
    {
        refreshOffers(false);
    }
    
    public void refreshOffers(boolean refreshAll)
    {
        // Refreshes the cached place first, so the offers reload with the newest location.
        cacheLocation();
        MainOffersFragment offersFrag = getMainOffersFragment();
        
        if (offersFrag != null)
        {
            offersFrag.refresh(refreshAll);
        }
    }
    
    public void setThirdPanel(Fragment fragment)
    {
        // The panel is shown before the fragment is put in it. replace drops any fragment already
        // there.
        mThirdPanel.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.thirdPanel, fragment).commit();
    }
    
    public void hideThirdPanel()
    {
        // Removing is skipped when the panel is empty; the panel is hidden either way.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.thirdPanel);
        
        if (fragment != null)
        {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
        
        mThirdPanel.setVisibility(View.GONE);
    }
    
    /**
     * Home is enabled without an Up indicator, and its click is handled in onOptionsItemSelected
     * to toggle the drawer.
     */
    private void setActionBar()
    {
        ActionBar ab = getActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayShowCustomEnabled(true);
        ab.setCustomView(R.layout.action_bar);
        ab.setIcon(R.drawable.ic_offers_ab);
    }
    
    private void setOfferMenuOptions(Menu menu, int page)
    {
        // On page VP_POS_LOCAL, set location shows and the column switch shows. On
        // VP_POS_FEATURED, both are hidden.
        menu.findItem(R.id.menu_set_location).setVisible(page == MainOffersFragment.VP_POS_LOCAL);
        menu.findItem(R.id.menu_single_column).setVisible(page != MainOffersFragment.VP_POS_FEATURED);
    }
    
    /**
     * With auto-locate on, keeps the device's last known place in CachedLat/CachedLon, where the
     * Local tab and search read it, and asks for a new fix; without location services, asks the
     * user to turn them on unless told not to ask again.
     */
    private void cacheLocation()
    {
        // Auto-locate counts as on until the user turns the preference off.
        if (!mPrefMgr.getBoolean(getString(R.string.location_preference_key), true))
        {
            return;
        }
        if (!Util.getLocationServicesEnabled(this))
        {
            // The dialog appears only while CHECK_GPS_KEY is unset or true; either way nothing is
            // cached.
            if (mPrefMgr.getBoolean(Constants.CHECK_GPS_KEY, true))
            {
                Util.showLocationDialog(this, R.string.auto_locate_error, true);
            }
            return;
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are tried, and the first one with a last known fix is stored.
        for (String provider : lm.getProviders(true))
        {
            if (storeLocation(lm.getLastKnownLocation(provider)))
            {
                break;
            }
        }
        // The empty Criteria accepts any provider. With a null looper, the listener runs on the
        // looper of the calling thread, here the main thread.
        lm.requestSingleUpdate(new Criteria(), mLocationListener, null);
    }
    
    private boolean storeLocation(Location location)
    {
        if (location != null)
        {
            // SharedPreferences stores no doubles, so the coordinates are kept as text, for
            // example 37.5 as "37.5". commit writes synchronously.
            mPrefMgr.edit().putString(Util.CACHED_LAT_KEY, String.valueOf(location.getLatitude()))
                    .putString(Util.CACHED_LON_KEY, String.valueOf(location.getLongitude())).commit();
        }
        // True only when something was stored, which ends the provider loop in cacheLocation.
        return location != null;
    }
    
    // A first fix reloads the offers, which had no place to use yet
    private final LocationListener mLocationListener = new LocationListener()
    {
        public void onLocationChanged(Location location)
        {
            // Checked before storeLocation writes the new fix. While a place is already cached, a
            // new fix only updates the stored place.
            boolean hadLocation = Util.hasCachedLocation(mPrefMgr);
            storeLocation(location);
            MainOffersFragment offersFrag = getMainOffersFragment();
            if (!hadLocation && offersFrag != null)
            {
                // Refreshes every tab, since none of them had a place when they loaded.
                offersFrag.refresh(true);
            }
        }
        
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
        
        public void onProviderEnabled(String provider)
        {
        }
        
        public void onProviderDisabled(String provider)
        {
        }
    };
    
    private void selectDrawerItem(int index)
    {
        if (index == Constants.MENU_INDEX_EVENTS)
        {
            // Events is another app; the shown item stays checked
            AppLinker linker = new AppLinker(this, Constants.EVENTS_PACKAGE_NAME, Constants.EVENTS_PLAY_STORE_LINK);
            linker.openApp(Util.getLoadingDialog(this, true));
            // The click has checked the Events row, so the row of the shown item is checked again.
            mDrawerLV.setItemChecked(mCurrentDrawerItem, true);
        }
        else if (index != mCurrentDrawerItem)
        {
            // Tapping the shown item rebuilds nothing; the drawer just closes.
            showDrawerItem(index);
        }
        
        // The drawer closes after every choice, Events included.
        closeMenuDrawer();
    }
    
    private void showDrawerItem(int index)
    {
        MainOffersFragment offersFrag = getMainOffersFragment();
        
        // Remember where the offers were, so coming back to them restores the tab and scroll
        if (offersFrag != null)
        {
            // Saved before the fragment is replaced, since afterwards it is gone from the frame.
            mOffersVPPos = offersFrag.getCurrentVPPosition();
            mOffersTopIndex = offersFrag.getCurrentTopIndex();
        }
        
        Fragment fragment;
        switch (index)
        {
            case Constants.MENU_INDEX_LOYALTY:
                fragment = new LoyaltyFragment();
                break;
            case Constants.MENU_INDEX_LISTS:
                fragment = new ListsFragment();
                break;
            // Offers, and any index that is neither Loyalty nor Lists. Events never gets here,
            // because selectDrawerItem handles it first.
            default:
                fragment = new MainOffersFragment();
                Bundle args = new Bundle();
                // The new offers fragment reopens at the saved tab and top row.
                args.putInt(MainOffersFragment.CURRENT_VP_POS_KEY, mOffersVPPos);
                args.putInt(MainOffersFragment.CURRENT_TOP_INDEX_KEY, mOffersTopIndex);
                fragment.setArguments(args);
                break;
        }
        
        // A list detail from the Lists item does not stay beside other items.
        hideThirdPanel();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }
    
    private MainOffersFragment getMainOffersFragment()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Null while another item is shown. commit runs later, so right after showDrawerItem this
        // may still return the previous fragment.
        return fragment instanceof MainOffersFragment ? (MainOffersFragment) fragment : null;
    }
    
    private boolean isSingleColumn()
    {
        // The resource default applies until the user first toggles the layout.
        boolean defaultToList = getResources().getBoolean(R.bool.offer_grid_default_to_list);
        return mPrefMgr.getBoolean(OffersAdapter.SINGLE_COLUMN_KEY, defaultToList);
    }
    
    private void toggleSingleColumn()
    {
        boolean singleColumn = !isSingleColumn();
        // The choice is stored before the fragment is told, and the menu is then refreshed so its
        // title flips.
        mPrefMgr.edit().putBoolean(OffersAdapter.SINGLE_COLUMN_KEY, singleColumn).commit();
        
        MainOffersFragment offersFrag = getMainOffersFragment();
        if (offersFrag != null)
        {
            offersFrag.notifyColumnChange(singleColumn);
        }
        
        invalidateOptionsMenu();
    }
    
    /**
     * Creates a list through the shown ListsFragment and opens it: in the third panel on a
     * tablet, otherwise in ListsDetailActivity.
     */
    private void createNewList()
    {
        // The cast holds because menu_new_list is visible only while Lists is the current item,
        // which puts ListsFragment in the content frame.
        ListsFragment listsFrag = (ListsFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        listsFrag.createNewList(this, getString(R.string.main_new_list_name));
        
        // On wide screens the new list opens in place. Both branches take the new list to be at
        // index 0.
        if (Util.sw720dp(this))
        {
            listsFrag.openListDetail(0);
        }
        else
        {
            List newList = listsFrag.getNewlyAddedList();
            Intent detailIntent = new Intent(this, ListsDetailActivity.class);
            detailIntent.putExtra(ListsDetailFragment.LIST_KEY, newList);
            detailIntent.putExtra(ListsDetailActivity.LIST_TITLE_KEY, newList.getName());
            detailIntent.putParcelableArrayListExtra(ListsDetailActivity.LISTS_KEY, listsFrag.getAllLists());
            detailIntent.putExtra(ListsDetailActivity.SELECTED_INDEX_KEY, 0);
            // Marks the list as just created for the detail screen.
            detailIntent.putExtra(ListsDetailFragment.NEW_LIST_KEY, true);
            startActivity(detailIntent);
        }
    }
    
    /**
     * OfferExpirationReceiver sends this after deleting expired saved offers
     */
    private BroadcastReceiver mExpiredOffersDeletedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only a shown offers fragment is refreshed; other items read saved offers again when
            // they load.
            MainOffersFragment offersFrag = getMainOffersFragment();
            
            if (offersFrag != null)
            {
                offersFrag.refreshSavedOffers();
            }
        }
    };
}
