/*
 * Shows a swipeable pager of offer details taken from the launching intent. Above the pager sits a
 * header showing the current offer's media image or a blurred vendor logo. Intent extras set flags
 * in onCreate() that pick the action bar title, the options menu and the result finish() returns.
 * Pages are OfferDetailFragments built by the inner adapter, which also tracks live fragments by
 * position. Saves and deletes go through SavedOffersDataSource between onCreate() and onDestroy(),
 * and saved offers are remembered for the result. Redeeming in the web pushes a fragment whose
 * history back presses walk first.
 */
package com.solnodor.eureka.offers.offers;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.enrique.stackblur.StackBlurManager;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.onelouder.adlib.AdView;
import com.solnodor.eureka.EventLogger;
import com.solnodor.eureka.Offer;
import com.solnodor.eureka.offers.MainActivity;
import com.solnodor.eureka.offers.PreferencesActivity;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.FlurryHelper;
import com.solnodor.eureka.offers.utils.Log;
import com.solnodor.eureka.offers.utils.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Accepting the one-time-use warning leads to redemption of the offer on the page currently shown.
 */
public class OfferDetailActivity extends FragmentActivity
        implements OneTimeUseWarningDialogFragment.OnWarningAcceptedListener {

    /**
     * Radius given to every one of the three blur paths tried in setOfferImageContainer().
     */
    private static final int DEFAULT_BLUR_RADIUS = 25;

    /**
     * SEARCH_RESULTS_TITLE_KEY is only read when SEARCH_RESULTS_KEY is true, and that title then
     * replaces the normal action bar title.
     */
    public static final String SEARCH_RESULTS_KEY = "SearchResults";
    public static final String SEARCH_RESULTS_TITLE_KEY = "SearchResultsTitle";
    /**
     * onCreate() reads this list's size with no check, so the intent must carry it with at least
     * one offer. KEY_SELECTED_OFFER_POSITION defaults to 0 and must index into it.
     */
    public static final String KEY_OFFERS_EXTRA = "Offers";
    public static final String KEY_SELECTED_OFFER_POSITION = "offerPosition";

    /**
     * A shared offer gets no options menu; coming from a notification makes Up open MainActivity
     * before finishing.
     */
    public static final String SHARED_OFFER_KEY = "SharedOffer";
    public static final String COMING_FROM_NOTIF_KEY = "ComingFromNotif";

    /**
     * Ad lifecycle calls are forwarded from onStart, onResume, onPause, onStop and onDestroy.
     */
    private AdView mAdView;

    private OfferDetailPagerAdapter mOfferDetailAdapter;
    private JazzyViewPager mOfferDetailVP;

    // Data
    private ArrayList<Offer> mOffers;
    /**
     * Opened in onCreate() and closed in onDestroy(), so every save, update and delete must happen
     * between those calls.
     */
    private SavedOffersDataSource mDataSource;

    // For saving local offers
    private ArrayList<Offer> mSavedLocalOffers;
    /**
     * mSavedLocalOffers is non-null only when OfferType is "Local" and collects every offer saved
     * while open; otherwise mOfferToBeSaved keeps just the latest one. mOfferType defaults to
     * "National".
     */
    private String mOfferType;
    private Offer mOfferToBeSaved;


    /**
     * Index of the offer deleteOffer() removes; starts from the extra and follows
     * onPageSelected().
     */
    private int mSelectedPosition;

    private boolean mSavedOffer = false;
    private boolean mSharedOffer = false;
    private boolean mSearchResults = false;
    private boolean mComingFromNotif = false;

    /**
     * True from redeemInWeb() until a back press finds no more web history and pops the web
     * fragment.
     */
    private boolean mInWebView = false;

    /**
     * Header view whose background becomes the blurred logo or the offer's media image.
     */
    private View mOfferIVContainer;

    private String mSearchResultsTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_detail);

        Bundle extras = getIntent().getExtras();
        mSearchResults = extras.getBoolean(SEARCH_RESULTS_KEY, false);
        if (mSearchResults) {
            mSearchResultsTitle = extras.getString(SEARCH_RESULTS_TITLE_KEY);
        }

        mSelectedPosition = extras.getInt(KEY_SELECTED_OFFER_POSITION, 0);
        mSavedOffer = extras.getBoolean("SavedOffer", false);
        mSharedOffer = extras.getBoolean(SHARED_OFFER_KEY, false);
        mComingFromNotif = extras.getBoolean(COMING_FROM_NOTIF_KEY, false);
        // Any value other than "Local" takes the single-offer path in saveOffer(), deleteOffer()
        // and finish().
        mOfferType = extras.getString("OfferType", "National");
        if (mOfferType.equals("Local")) {
            mSavedLocalOffers = new ArrayList<Offer>();
        }

        // Must run after the flags above are read, because the title and icon are chosen from
        // them.
        setActionBar();

        mDataSource = new SavedOffersDataSource(this);
        mDataSource.open();

        // Set up pager
        mOffers = extras.getParcelableArrayList(KEY_OFFERS_EXTRA);
        mOfferDetailAdapter = new OfferDetailPagerAdapter(getSupportFragmentManager());
        mOfferDetailVP = (JazzyViewPager) findViewById(R.id.offerDetailVP);
        mOfferDetailVP.setAdapter(mOfferDetailAdapter);
        // The page-change listener is only attached further down, so the header for this first
        // page is built directly by setOfferImageContainer() below.
        mOfferDetailVP.setCurrentItem(mSelectedPosition);
        mOfferDetailVP.setTransitionEffect(JazzyViewPager.TransitionEffect.Accordion);
        mOfferDetailVP.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Apply the indicator
        CirclePageIndicator vpIndicator = (CirclePageIndicator) findViewById(R.id.vpIndicator);
        setOfferImageContainer(mSelectedPosition);
        // With a single offer the indicator is hidden and no page-change listener is attached, so
        // the header is never rebuilt after this.
        if (mOffers.size() > 1) {
            vpIndicator.setRadius(Util.dpToPixels(this, 4));
            vpIndicator.setFillColor(getResources().getColor(R.color.eureka_offers_green));
            vpIndicator.setStrokeColor(getResources().getColor(R.color.white));
            vpIndicator.setViewPager(mOfferDetailVP);
            vpIndicator.setOnPageChangeListener(new OnOfferPageChangeListener());
        } else {
            vpIndicator.setVisibility(View.GONE);
        }

        mAdView = (AdView) findViewById(R.id.adView);
    }

    @Override
    public void onDestroy() {
        // The data source is closed here, so any later save or delete would run against a closed
        // source.
        mAdView.destroy();
        mDataSource.close();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        AdView.startActivity(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        mAdView.resume();

    }

    @Override
    public void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        AdView.stopActivity(this);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu follows the offer on the page shown, checked in order: saved and not expired
        // gives the saved menu, then shared gives no menu (returning false), then saved and
        // expired gives the expired menu, else the plain menu. A saved offer that is also shared
        // therefore still gets a menu.
        Offer currOffer = mOffers.get(mOfferDetailVP.getCurrentItem());

        if (mSavedOffer && !currOffer.isExpired()) {
            getMenuInflater().inflate(R.menu.activity_saved_offer_detail, menu);
        } else if (mSharedOffer) {
            return false;
        } else if (mSavedOffer && currOffer.isExpired()) {
            getMenuInflater().inflate(R.menu.activity_saved_offer_detail_expired, menu);
        } else {
            getMenuInflater().inflate(R.menu.activity_offer_detail, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // The wrapper gives the delete dialog a Holo light dialog theme regardless of the
        // activity's theme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);

        Resources res = getResources();
        String title;
        String message;
        String positive;
        String negative;
        Drawable icon;
        AlertDialog.Builder builder;

        switch (item.getItemId()) {
            case android.R.id.home:
                // A notification launch has no caller underneath, so Up starts MainActivity first.
                // finish() runs either way so a result is always set.
                if (mComingFromNotif) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.menu_settings:
                startActivity(new Intent(this, PreferencesActivity.class));
                break;
            case R.id.delete_offer:
                title = res.getString(R.string.delete_offer_warning_title);
                message = res.getString(R.string.delete_offer_warning_message);
                positive = res.getString(R.string.dialog_ok);
                negative = res.getString(R.string.dialog_cancel);
                icon = res.getDrawable(R.drawable.ic_alert);
                builder = new AlertDialog.Builder(wrapper);

                builder.setTitle(title)
                        .setMessage(message)
                        .setIcon(icon)
                        .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // deleteOffer(true) also logs, shows a toast and finishes the
                                // activity.
                                deleteOffer(true);
                            }
                        })
                        .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(true)
                        .create().show();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Set up action bar
     */
    private void setActionBar() {
        // Set up action bar
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayShowCustomEnabled(true);
        ab.setCustomView(R.layout.action_bar);

        // Set title by where the offers come from
        TextView titleTV = (TextView) ab.getCustomView().findViewById(R.id.titleTV);
        // The default icon is set first and replaced only for search results. Search results take
        // precedence over the saved and shared titles.
        ab.setIcon(R.drawable.ic_offers_ab);
        if (mSearchResults) {
            titleTV.setText(mSearchResultsTitle);
            ab.setIcon(R.drawable.ic_search_dark);
        } else if (mSavedOffer) {
            titleTV.setText(R.string.saved_offers);
        } else if (mSharedOffer) {
            titleTV.setText(R.string.shared_offer);
        } else {
            titleTV.setText(getString(R.string.offers));
        }

    }

    /**
     * Set the large image for the offer detail.
     *
     * @param position Position of the offer.
     */
    private void setOfferImageContainer(int position) {
        // Rebuilds the whole header for one offer on each page change.
        boolean hasLargeImage = true;
        final Offer offer = mOffers.get(position);

        TextView vendorTV = (TextView) findViewById(R.id.vendorNameTV);
        final ImageView offerIV = (ImageView) findViewById(R.id.offerIV);
        vendorTV.setText(Html.fromHtml(offer.getVendor()));
        // The offer of the page shown before may have hidden these below.
        offerIV.setVisibility(View.VISIBLE);
        vendorTV.setVisibility(View.VISIBLE);
        findViewById(R.id.gradient_overlay).setVisibility(View.VISIBLE);

        mOfferIVContainer = findViewById(R.id.offerIVContainer);

        // On 720dp-wide screens the header swallows touches and forwards them to the pager, so
        // swiping on the image also changes pages. A new listener replaces the old one on each
        // call.
        if (Util.sw720dp(this)) {
            mOfferIVContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mOfferDetailVP.dispatchTouchEvent(event);
                    return true;
                }
            });
        }

        // The media image is used only if its URL is non-null, not the literal "null", non-empty,
        // not from an EBAY provider and not the same URL as the vendor logo. For example, a media
        // URL of "null" falls back to the logo path.
        if (offer.getMediaUrl() == null) {
            hasLargeImage = false;
        } else if (offer.getMediaUrl().equals("null")) {
            hasLargeImage = false;
        } else if (offer.getMediaUrl().length() < 1) {
            hasLargeImage = false;
        } else if (offer.getProvider() == Offer.Provider.EBAY) {
            hasLargeImage = false;
        } else if (offer.getMediaUrl().equals(offer.getVendorLogo())) {
            hasLargeImage = false;
        }

        if (!hasLargeImage) {
            // The logo is shown sharp in offerIV while a blurred copy of the same bitmap becomes
            // the header background.
            Picasso.with(this).load(offer.getVendorLogo()).into(new Target() {

                private StackBlurManager blurMgr;

                @Override
                public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom loadedFrom) {
                    offerIV.setImageBitmap(bmp);

                    try {
                        this.blurMgr = new StackBlurManager(bmp);
                        try {
                            // Blurring tries RenderScript, then the native path, then the plain
                            // path. Only a failure of the plain path reaches the outer catch
                            // blocks.
                            this.blurMgr.processRenderScript(OfferDetailActivity.this,
                                    DEFAULT_BLUR_RADIUS);
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                this.blurMgr.processNatively(DEFAULT_BLUR_RADIUS);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                this.blurMgr.process(DEFAULT_BLUR_RADIUS);
                            }
                        }
                        BitmapDrawable bmpd = new BitmapDrawable(getResources(),
                                this.blurMgr.returnBlurredImage());
                        mOfferIVContainer.setBackgroundDrawable(bmpd);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                }

                // A failed logo load leaves the header as the previous page left it.
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });

            // EBAY logos drop the vendor name and are shown in a centred square of
            // offer_detail_logo_width on each side.
            if (offer.getProvider() == Offer.Provider.EBAY) {
                vendorTV.setVisibility(View.GONE);
                int width = getResources().getDimensionPixelSize(R.dimen.offer_detail_logo_width);
                RelativeLayout.LayoutParams newLp = new RelativeLayout.LayoutParams(width, width);
                newLp.addRule(RelativeLayout.CENTER_IN_PARENT);
                offerIV.setLayoutParams(newLp);
                offerIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        } else {
            // VALPAK offers keep their logo drawn over the media image. Every other provider hides
            // the logo, vendor name and gradient so only the media image shows.
            if (offer.getProvider() == Offer.Provider.VALPAK) {
                Picasso.with(this).load(offer.getVendorLogo()).into(offerIV);
            } else {
                offerIV.setVisibility(View.GONE);
                vendorTV.setVisibility(View.GONE);
                findViewById(R.id.gradient_overlay).setVisibility(View.GONE);
            }

            Picasso.with(this).load(offer.getMediaUrl()).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom loadedFrom) {
                    BitmapDrawable bmpd = new BitmapDrawable(getResources(), bmp);
                    mOfferIVContainer.setBackgroundDrawable(bmpd);

                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // A failed media load falls back to the ic_offers drawable as the header
                    // background.
                    mOfferIVContainer.setBackgroundResource(R.drawable.ic_offers);

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });

        }
    }

    /**
     * Updates the saved offer in the data source.
     */
    public void updateSavedOffer(Offer offer) {
        // Writes through the data source opened in onCreate(), so it must not run after
        // onDestroy().
        mDataSource.updateSavedOffer(offer);
    }

    /**
     * Writes into the custom title view installed by setActionBar(), not the default action bar
     * title, so it needs setActionBar() to have run.
     */
    @Override
    public void setTitle(CharSequence title) {
        ActionBar ab = getActionBar();
        TextView titleTV = (TextView) ab.getCustomView().findViewById(R.id.titleTV);
        titleTV.setText(title);
    }

    public void deleteOffer(boolean fromActionItem) {
        // Deletes the offer at mSelectedPosition, which follows onPageSelected(), rather than
        // asking the pager for its current item.
        final Offer currOffer = mOffers.get(mSelectedPosition);
        mDataSource.deleteSavedOffer(currOffer);

        if (mSavedLocalOffers != null) {
            if (mSavedLocalOffers.size() > 0) {
                Iterator<Offer> offerIterator = mSavedLocalOffers.iterator();
                while (offerIterator.hasNext()) {
                    Offer offer = offerIterator.next();

                    // Every local entry with the deleted offer's id is removed, so finish() will
                    // not report it as saved.
                    if (offer.getId() == currOffer.getId()) {
                        offerIterator.remove();
                    }
                }
            }
        } else {
            // On the non-local path the pending saved offer is cleared whichever offer it was.
            if (mOfferToBeSaved != null) {
                mOfferToBeSaved = null;
            }
        }

        // With false the offer is removed silently and the activity stays open; only the menu path
        // logs, toasts and finishes.
        if (fromActionItem) {
            EventLogger.log("Offer_Deleted", currOffer.getOfferId());
            FlurryHelper.logOfferAction("Offer_Deleted", currOffer);
            Toast.makeText(this, "Offer deleted", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void saveOffer(Offer offer) {
        if (mSavedLocalOffers != null) {
            // Local saves accumulate in the list, while a non-local save overwrites the single
            // pending offer. Example: saving A then B gives [A, B] for Local but just B otherwise.
            mSavedLocalOffers.add(offer);
        } else {
            mOfferToBeSaved = offer;
        }

        offer.setSaved(true);
        mDataSource.createSavedOffer(offer);
        EventLogger.log("Offer_Saved", offer.getOfferId());
        FlurryHelper.logOfferAction("Offer_Saved", offer);

    }

    @Override
    public void onBackPressed() {
        // Outside the web view a back press finishes directly, which still sets the result in
        // finish().
        if (!mInWebView) {
            finish();
        } else {
            // While mInWebView is true the detail container holds the OfferWebFragment added by
            // redeemInWeb().
            OfferWebFragment frag = (OfferWebFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.offer_detail_container);
            WebView wv = frag.getWebView();

            if (wv.canGoBack()) {
                wv.goBack();
            } else {
                // With no web history left, super pops the web fragment off the back stack and the
                // flag is cleared so the next back press finishes.
                super.onBackPressed();
                mInWebView = false;
            }
        }
    }

    @Override
    public void finish() {
        // For Local the whole list is returned under "OffersSaved"; otherwise the single offer
        // goes under "OfferSaved", both with OFFERS_SAVED_RESULT_CODE. Example: saving two local
        // offers and deleting one returns a one-item list. With nothing saved the canceled code
        // comes back with an empty intent.
        if (mSavedLocalOffers != null && mOfferType.equals("Local")) {
            if (mSavedLocalOffers.size() > 0) {
                Intent savedOffersResult = new Intent();
                savedOffersResult.putExtra("OffersSaved",
                        mSavedLocalOffers);
                savedOffersResult.putExtra("OfferType", mOfferType);
                setResult(MainOffersFragment.OFFERS_SAVED_RESULT_CODE, savedOffersResult);
            } else {
                setResult(MainOffersFragment.OFFER_DETAIL_CANCELED_RESULT_CODE, new Intent());
            }
        } else {
            if (mOfferToBeSaved != null) {
                Intent savedOffersResult = new Intent();
                savedOffersResult.putExtra("OfferSaved", mOfferToBeSaved);
                savedOffersResult.putExtra("OfferType", mOfferType);
                setResult(MainOffersFragment.OFFERS_SAVED_RESULT_CODE, savedOffersResult);
            } else {
                setResult(MainOffersFragment.OFFER_DETAIL_CANCELED_RESULT_CODE, new Intent());
            }
        }

        super.finish();
    }

    /**
     * Method to view offer in a webview.
     */
    public void redeemInWeb(String url) {
        Log.d("redeeem in web", url);
        OfferWebFragment frag = new OfferWebFragment();
        Bundle args = new Bundle();
        args.putString("WebViewUrl", url);
        frag.setArguments(args);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Adding the fragment over the details and pushing it to the back stack lets
        // onBackPressed() pop it once web history runs out.
        ft.add(R.id.offer_detail_container, frag).addToBackStack(null).commit();
        mInWebView = true;
    }

    @Override
    public void onWarningAccepted() {
        // This assumes the fragment for the current page is registered. getRegisteredFragment()
        // looks it up by page position.
        OfferDetailFragment frag = (OfferDetailFragment) mOfferDetailAdapter
                .getRegisteredFragment(mOfferDetailVP.getCurrentItem());
        frag.redeemOffer();
    }

    /**
     * ViewPager adapter for holding {@link OfferDetailFragment}s.
     */
    public class OfferDetailPagerAdapter extends FragmentPagerAdapter {

        /**
         * Fragments are kept by their page position while they are instantiated.
         */
        private SparseArray<Fragment> mRegisteredFrags = new SparseArray<Fragment>();

        public OfferDetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super reuses the fragment the manager already holds for this position or calls
            // getItem(). The result is registered here and with the JazzyViewPager under its
            // position.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mOfferDetailVP.setObjectForPosition(fragment, position);

            mRegisteredFrags.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // Removed before super so the map holds only fragments that are still live.
            mRegisteredFrags.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its offer and the activity's saved flag as arguments.
            Fragment offerDetailFragment = new OfferDetailFragment();
            Bundle args = new Bundle();
            args.putParcelable("Offer", mOffers.get(position));
            args.putBoolean("SavedOffer", mSavedOffer);
            offerDetailFragment.setArguments(args);

            return offerDetailFragment;
        }

        @Override
        public int getCount() {
            return mOffers.size();
        }

        public Fragment getRegisteredFragment(int position) {

            // Returns null for a page that is not instantiated at the moment.
            return mRegisteredFrags.get(position);
        }

        public OfferDetailFragment[] getAllFrags() {
            // SparseArray keeps keys sorted, so the array comes out in ascending page position.
            // Every registered fragment must be an OfferDetailFragment for the cast to hold.
            OfferDetailFragment[] frags = new OfferDetailFragment[mRegisteredFrags.size()];

            for (int i = 0; i < frags.length; i++) {
                frags[i] = (OfferDetailFragment) mRegisteredFrags.valueAt(i);
            }

            return frags;
        }

    }

    /**
     * Listener for when pages change, will log the viewed offer.
     */
    public class OnOfferPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int scrollState) {

            // When a swipe starts settling, every live page resets its scroll, so neighbouring
            // pages come back to their top.
            if (scrollState == ViewPager.SCROLL_STATE_SETTLING) {
                OfferDetailFragment[] frags = mOfferDetailAdapter.getAllFrags();

                for (OfferDetailFragment frag : frags) {
                    frag.resetScroll();
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            // This keeps the position that deleteOffer() uses, shows the offer's header and logs
            // each viewed offer to both loggers.
            mSelectedPosition = position;
            setOfferImageContainer(position);
            EventLogger.log("Offer_Viewed", mOffers.get(position).getOfferId());

            FlurryHelper.logOfferAction("Offer_Viewed", mOffers.get(position));
        }
    }

}
