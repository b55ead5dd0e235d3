/*
 * Shows one offer in a scrolling detail page and wires its actions to maps, redemption, sharing
 * and saving. onCreate reads the parceled offer and a saved flag from the fragment arguments, and
 * onCreateView hands the inflated layout to populateOfferView, which fills each section and
 * attaches the button listeners. The host must be an OfferDetailActivity, which does the web
 * redemption, saving and deleting. A CountDownTimer refreshes the day, hour and minute fields each
 * minute until expiry. It is tied to the view's lifetime and redraws the expired state when it
 * runs out. Long description, terms and rules texts collapse to two lines behind an expand handle.
 */
package com.solnodor.eureka.offers.offers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnodor.eureka.EventLogger;
import com.solnodor.eureka.Offer;
import com.solnodor.eureka.Offer.Provider;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.AppLinker;
import com.solnodor.eureka.offers.utils.FlurryHelper;
import com.solnodor.eureka.offers.utils.FragmentUtils;
import com.solnodor.eureka.offers.utils.UiHelper;
import com.solnodor.eureka.offers.utils.Util;
import com.solnodor.eureka.offers.views.ObservableScrollView;
import com.solnodor.eureka.offers.views.RobotoTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class OfferDetailFragment extends Fragment {

    /**
     * Set in onAttach by casting the host; any other activity type throws ClassCastException
     * there.
     */
    private OfferDetailActivity mActivity;
    private ObservableScrollView mRootView;

    private Offer mOffer;
    /**
     * Copied from the arguments and also pushed into mOffer in onCreate, so the argument wins over
     * the saved state the parceled offer carried.
     */
    private boolean mSavedOffer = false;
    /**
     * Month is zero-padded to two digits, the day is not padded, and the year has two digits.
     */
    private SimpleDateFormat mExpirationSdf;
    /**
     * Null while the offer is already expired when the view is built; otherwise the running
     * countdown, cancelled in onDestroyView and onDestroy.
     */
    private CountDownTimer mExpireTimer;

    private Button mLocateButton;
    private Button mRedeemButton;

    public static final String OFFER_INDEX_KEY = "OfferIndex";
    /**
     * Argument keys read in onCreate: the Offer parcelable and the boolean saved flag.
     */
    public static final String OFFER_KEY = "Offer";
    public static final String SAVED_OFFER_KEY = "SavedOffer";

    /**
     * One minute in milliseconds (60,000), used as the countdown tick interval.
     */
    private static final long INTERVAL_MINUTE = 1000 * 60;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (OfferDetailActivity) activity;
    }

    /**
     * Needs arguments holding an Offer under OFFER_KEY. A missing bundle or offer fails here or at
     * the setSaved call. A missing saved flag reads as false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mExpirationSdf = new SimpleDateFormat("MM/d/yy");
        mOffer = args.getParcelable(OFFER_KEY);
        mSavedOffer = args.getBoolean(SAVED_OFFER_KEY);
        mOffer.setSaved(mSavedOffer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // populateOfferView returns the view it was given, so the cast relies on the layout root
        // being an ObservableScrollView.
        mRootView = (ObservableScrollView) populateOfferView(inflater.inflate(R.layout.page_offer_detail, container, false));
        mRootView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        return mRootView;
    }

    /**
     * When FragmentUtils.sDisableFragmentAnimations is set, an empty zero-length Animation makes
     * the transition instant. Otherwise the default animation is used.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation;
        if (FragmentUtils.sDisableFragmentAnimations) {
            animation = new Animation() {};
            animation.setDuration(0);
        } else {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return animation;
    }

    @Override
    public void onDestroyView() {
        // The timer writes to this view's TextViews and calls getView() in onFinish, so it stops
        // with the view. populateOfferView starts a new one when the view is created again.
        if (mExpireTimer != null) {
            mExpireTimer.cancel();
        }

        super.onDestroyView();
    }

    /**
     * Also cancels here, covering the case where the fragment is destroyed while a timer is still
     * running.
     */
    @Override
    public void onDestroy() {
        if (mExpireTimer != null) {
            mExpireTimer.cancel();
        }

        super.onDestroy();
    }

    public Offer getCurrentOffer() {
        return mOffer;
    }

    /**
     * Valid only after onCreateView has set mRootView.
     */
    public void resetScroll() {
        mRootView.smoothScrollTo(0, 0);
    }

    /**
     * Lists only addresses that pass hasMinimumAddress. The redeem flag decides whether a pick
     * opens the redeem screen or the map. If no address qualifies, the dialog shows an empty list.
     */
    private void showAddressList(final boolean redeem) {
        Offer.OfferAddress[] addresses = mOffer.getAddresses();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.choose_location);

        ArrayList<Offer.OfferAddress> addressesToDisplay = new ArrayList<Offer.OfferAddress>();

        for (Offer.OfferAddress address : addresses) {
            if (address.hasMinimumAddress()) {
                addressesToDisplay.add(address);
            }
        }

        final AddressListAdapter adapter = new AddressListAdapter(mActivity, addressesToDisplay);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (redeem) {
                    // "which" is the position in the filtered list; the offer's own index is sent.
                    startRedeemActivity(Arrays.asList(mOffer.getAddresses()).indexOf(adapter.getItem(which)));
                } else {
                    // The filtered list holds the offer's own address objects, so locate gets the
                    // same instance.
                    locate(adapter.getItem(which));
                }
            }
        });
        builder.show();
    }

    /**
     * Builds a maps URL with the address coordinates after "geo:" and a q value. For an address
     * without the minimum fields at 40.1,-75.2 and vendor "Corner Cafe", q becomes
     * 40.1,-75.2(Corner+Cafe).
     */
    private void locate(Offer.OfferAddress address) {
        String url = "http://maps.google.com/maps?geo:" + address.getLat() + ","
                + address.getLon() + "&q=";
        String vendor = mOffer.getVendor();
        try {
            vendor = URLEncoder.encode(mOffer.getVendor(), "UTF-8");
            vendor = vendor.replaceAll("%20", "+");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            vendor = vendor.replace(' ', '+');
        }

        // Addresses without the minimum fields fall back to "lat,lon"; an address is encoded with
        // Uri.encode. The vendor name is then appended in parentheses as the map label.
        String location =  address.hasMinimumAddress() ? Uri.encode(address.toString())
                : (address.getLat() + "," + address.getLon());

        location += "(" + vendor + ")";

        // For this provider, q holds only the encoded vendor name, without the address or
        // coordinates.
        if (mOffer.getProvider() == Provider.RETAIL_ME_NOT) {
            location = vendor;
        }

        url += location;

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Used when there is no mappable address: searches the map for the vendor name alone, encoded
     * the same way as in locate.
     */
    private void locateVendor() {
        String url = "http://maps.google.com/maps?q=";
        String vendor = mOffer.getVendor();
        try {
            vendor = URLEncoder.encode(mOffer.getVendor(), "UTF-8");
            vendor = vendor.replaceAll("%20", "+");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            vendor = vendor.replace(' ', '+');
        }

        url += vendor;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The index refers to the offer's full address array. redeemOffer passes 0 for a single
     * address and -1 for types 4 and 5, and the address dialog passes the chosen address's index.
     */
    private void startRedeemActivity(int selectedAddress) {
        Intent intent = new Intent(mActivity, RedeemActivity.class);
        intent.putExtra("OfferToRedeem", mOffer);
        intent.putExtra("AddressIndex", selectedAddress);
        startActivity(intent);
    }

    /**
     * The order of the steps matters. setLocateButton and setRedeemButton assign mLocateButton and
     * mRedeemButton. The provider switch may call hideLocateButton, and setExpiration disables the
     * redeem button, so both must run after those fields are set.
     */
    private View populateOfferView(View view) {
        // Loaded from assets on every view creation and shared by the four action buttons.
        Typeface robotoRegular = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Roboto-Regular.ttf");

        TextView titleTV = (TextView) view.findViewById(R.id.offerTitleTV);

        final TextView descriptionTV = (TextView) view.findViewById(R.id.descriptionTV);
        final TextView descriptionExpandedTV = (TextView) view.findViewById(R.id.descriptionExpandedTV);
        final TextView descriptionExpandTV = (TextView) view.findViewById(R.id.descriptionExpandTV);

        ImageView poweredByIV = (ImageView) view.findViewById(R.id.poweredByIV);
        Provider provider = mOffer.getProvider();

        // Title, description, promo code, terms and rules are all rendered as HTML.
        titleTV.setText(Html.fromHtml(mOffer.getTitle()));

        // ebay handled differently
        if (mOffer.getProvider() == Provider.EBAY) {
            descriptionTV.setVisibility(View.GONE);
            // The eBay branch hides the short description and never fills descriptionExpandedTV.
            // It shows the price rows and the eBay link instead.
            setEbayElements(view);
        } else if (mOffer.getDescription().length() > 0) {
            descriptionTV.setText(Html.fromHtml(mOffer.getDescription()));
            // Line count is known only after layout, so a one-shot global layout listener checks
            // it. Over two lines, the text is clipped to two and the expand handle appears. The
            // listener then removes itself, so this runs once per view.
            descriptionTV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (descriptionTV.getLineCount() > 2) {
                        descriptionTV.setMaxLines(2);
                        descriptionExpandTV.setVisibility(View.VISIBLE);
                        descriptionExpandTV.setOnClickListener(new ExpandClickListener(descriptionExpandTV, descriptionTV, descriptionExpandedTV));
                    }
                    descriptionTV.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
            // The expanded view always gets the full text; ExpandClickListener swaps it in place
            // of the clipped one.
            descriptionExpandedTV.setText(Html.fromHtml(mOffer.getDescription()));
        } else {
            // An empty description hides both the short and the full text views.
            descriptionTV.setVisibility(View.GONE);
            descriptionExpandedTV.setVisibility(View.GONE);
        }

        // The promo label and value stay at their layout visibility unless the offer has a code.
        if (mOffer.hasPromoCode()) {
            TextView promoCodeLabelTV = (TextView) view.findViewById(R.id.promoCodeLabelTV);
            TextView promoCodeTV = (TextView) view.findViewById(R.id.promoCodeTV);

            promoCodeLabelTV.setVisibility(View.VISIBLE);
            promoCodeTV.setVisibility(View.VISIBLE);
            promoCodeTV.setText(Html.fromHtml(mOffer.getPromoCode()));
        }

        setLocateButton(view, robotoRegular);

        setRedeemButton(view, robotoRegular);

        setShareButton(view, robotoRegular);

        setSaveButton(view, robotoRegular);

        setExpiration(view);

        setTimer(view);

        int logoId;
        int descriptionId;

        // Picks the provider's logo and accessibility text. Providers without a logo hide the
        // image and use the generic string.
        switch(provider) {
            case VALPAK:
                logoId = R.drawable.powered_by_valpak;
                descriptionId = R.string.powered_by_valpak;
                break;

            case RETAIL_ME_NOT:
                logoId = R.drawable.powered_by_rmn;
                descriptionId = R.string.powered_by_rmn;
                break;

            case SPOTZOT:
                logoId = R.drawable.powered_by_spotzot;
                descriptionId = R.string.powered_by_spotzot;
                break;

            case SAVINGS_COM:
                logoId = R.drawable.powered_by_savings;
                descriptionId = R.string.powered_by_savings;
                break;

            case LANTERN:
                logoId = R.drawable.powered_by_lantern;
                descriptionId = R.string.powered_by_lantern;
                break;

            // This provider also loses the locate button, even if setLocateButton enabled it.
            case GAMELOFT:
                // No icon
                logoId = 0;
                descriptionId = R.string.powered_by;

                poweredByIV.setVisibility(View.GONE);
                hideLocateButton(view);
                break;


            default:
                logoId = 0;
                descriptionId = R.string.powered_by;
                poweredByIV.setVisibility(View.GONE);
                break;
        }

        // For providers without a logo, resource 0 leaves the image empty, and the view is already
        // hidden.
        poweredByIV.setImageResource(logoId);
        poweredByIV.setContentDescription(getResources().getString(descriptionId));

        // Terms and rules containers appear only when the offer has that text.
        if (mOffer.hasTerms()) {
            addTerms(view);
        }

        if (mOffer.hasRules()) {
            addRules(view);
        }

        return view;
    }

    /**
     * Three cases. If the first address is mappable, the button maps addresses. Otherwise, for a
     * featured offer, it searches by vendor name. In any other case the button and its separator
     * are hidden.
     */
    private void setLocateButton(View view, Typeface robotoRegular) {
        mLocateButton = (Button) view.findViewById(R.id.locateButton);
        mLocateButton.setTypeface(robotoRegular);

        if (mOffer.hasAddress() && mOffer.getAddressAt(0).isMappable()) {
            // hasAddress() is true inside this branch, so the listener always takes its address
            // path here.
            mLocateButton.setOnClickListener(new LocateClickListener(mOffer.hasAddress()));
        } else if (mOffer.isFeatured()) {
            //enable button that locates vendor
            mLocateButton.setOnClickListener(new LocateClickListener(false));
        } else {
            hideLocateButton(view);
        }
    }

    /**
     * Logs the redeem intent to both loggers, then branches on the redemption type. Type 1 opens
     * the redeem screen, asking for an address first when there are several. Types 2 and 3 send
     * the published URL to the activity's web redemption. Types 4 and 5 open the redeem screen
     * with index -1. Any other type only logs.
     */
    public void redeemOffer() {
        EventLogger.log("Offer_Redeemed_Intent", mOffer.getOfferId());
        FlurryHelper.logOfferAction("Offer_Redeemed_Intent", mOffer);
        switch (mOffer.getRedemptionType()) {
            case 1:
                // With one address, or none, index 0 is passed without a dialog.
                if (mOffer.getAddresses().length > 1) {
                    showAddressList(true);
                } else {
                    startRedeemActivity(0);
                }
                break;

            case 2:
            case 3:
                String url = mOffer.getPublishedUrl();
                mActivity.redeemInWeb(url);
                break;

            case 4:
            case 5:
                startRedeemActivity(-1);
                break;

            default:
                break;
        }
    }

    private void showOneTimeUseWarning() {
        OneTimeUseWarningDialogFragment fragment = new OneTimeUseWarningDialogFragment();
        fragment.show(getFragmentManager(), OneTimeUseWarningDialogFragment.class.getSimpleName());
    }

    /**
     * Defaults to true, so the warning shows until the preference has been written as false.
     */
    private boolean shouldWarnOneTimeUse() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
        return sp.getBoolean(getResources().getString(R.string.show_one_time_use_warning_preference_key), true);
    }

    /**
     * Type 0 hides the button. Type 3 relabels it as a download. eBay offers are relabeled as
     * buy-now afterwards, so eBay wins if both apply. setExpiration may later disable and relabel
     * it for expired offers.
     */
    private void setRedeemButton(View view, Typeface robotoRegular) {
        mRedeemButton = (Button) view.findViewById(R.id.redeemButton);
        mRedeemButton.setTypeface(robotoRegular);

        if (mOffer.getRedemptionType() == 0) {
            hideRedeemButton(view);
        } else {
            if (mOffer.getRedemptionType() == 3) {
                mRedeemButton.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_action_download, 0, 0);
                mRedeemButton.setText(R.string.download);
            }

            if (mOffer.getProvider() == Provider.EBAY) {
                mRedeemButton.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_action_buy, 0, 0);
                mRedeemButton.setText(R.string.buy_now);
            }
            mRedeemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // One-time-use offers show the warning dialog instead of redeeming while the
                    // preference allows it. Otherwise redeemOffer runs directly.
                    if (mOffer.isOneTimeUse() && shouldWarnOneTimeUse()) {
                        showOneTimeUseWarning();
                    } else {
                        redeemOffer();
                    }
                }
            });
        }
    }

    /**
     * The separator is hidden with the button so no stray divider remains; hideLocateButton does
     * the same for its button.
     */
    private void hideRedeemButton(View view) {
        mRedeemButton.setVisibility(View.GONE);

        view.findViewById(R.id.redeemButtonSeparator).setVisibility(View.GONE);
    }

    private void hideLocateButton(View view) {
        mLocateButton.setVisibility(View.GONE);

        view.findViewById(R.id.locateButtonSeparator).setVisibility(View.GONE);
    }

    private void setShareButton(View view, Typeface robotoRegular) {
        Button shareButton = (Button) view.findViewById(R.id.shareButton);
        shareButton.setTypeface(robotoRegular);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareOffer();
            }
        });
    }

    /**
     * Each click flips the offer's saved flag, asks the activity to save or delete it, and swaps
     * the label, content description and icon to match. mSavedOffer itself is never changed by
     * clicks.
     */
    private void setSaveButton(View view, Typeface robotoRegular) {
        final Button saveButton = (Button) view.findViewById(R.id.saveButton);
        saveButton.setTypeface(robotoRegular);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mOffer.isSaved()) {
                    mActivity.deleteOffer(false);
                    mOffer.setSaved(false);

                    saveButton.setText(R.string.save);
                    saveButton.setContentDescription(getResources().getString(R.string.save));

                    saveButton.setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(R.drawable.ic_add_not_selected), null, null);
                } else {
                    mActivity.saveOffer(mOffer);
                    mOffer.setSaved(true);

                    saveButton.setText(R.string.saved);
                    saveButton.setContentDescription(getResources().getString(R.string.saved));

                    saveButton.setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(R.drawable.ic_add_selected), null, null);
                }
            }
        });

        // Sets the initial display. Either flag being true marks the offer saved and shows the
        // selected icon. Otherwise the layout's own unsaved state stays.
        if (mOffer.isSaved() || mSavedOffer) {
            mOffer.setSaved(true);
            saveButton.setText(R.string.saved);
            saveButton.setContentDescription(getResources().getString(R.string.saved));

            saveButton.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.ic_add_selected), null, null);
        }
    }

    /**
     * Shows the price rows with a dollar sign. The list price is struck through by adding
     * STRIKE_THRU_TEXT_FLAG to the existing paint flags.
     */
    private void setEbayElements(View view) {
        view.findViewById(R.id.dealPriceContainer).setVisibility(View.VISIBLE);
        view.findViewById(R.id.dealMsrpContainer).setVisibility(View.VISIBLE);
        view.findViewById(R.id.dealPriceSeparator).setVisibility(View.VISIBLE);

        TextView dealMsrpTV = (TextView) view.findViewById(R.id.dealMsrpTV);
        TextView dealPriceTV = (TextView) view.findViewById(R.id.dealPriceTV);

        dealMsrpTV.setText("$" + mOffer.getDealMsrp());
        dealMsrpTV.setPaintFlags(dealMsrpTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        dealPriceTV.setText("$" + mOffer.getDealPrice());

        setEbayLink(view);
    }

    /**
     * Shows the eBay link between two separators. A click builds an AppLinker from the eBay app
     * package and a link, logs whether the app is installed, then calls openApp with a loading
     * dialog.
     */
    private void setEbayLink(View view) {
        view.findViewById(R.id.ebayButtonSeparatorTop).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ebayButtonSeparatorBottom).setVisibility(View.VISIBLE);

        View ebayLinkIV = view.findViewById(R.id.ebayLinkIV);
        ebayLinkIV.setVisibility(View.VISIBLE);
        ebayLinkIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLinker linker = new AppLinker(mActivity, "com.ebay.mobile", "http://goo.gl/jRcBQ0");
                FlurryHelper.logEbayClick(linker.isAppInstalled());
                linker.openApp(Util.getLoadingDialog(mActivity, true));
            }
        });
    }

    /**
     * Writes the formatted expiration date. For an expired offer, it also disables and relabels
     * the redeem button, reddens the date and changes the header. The timer's onFinish calls it
     * again to switch the page to this state.
     */
    private void setExpiration(View view) {
        TextView dateTV = (TextView) view.findViewById(R.id.dateTV);
        String expirationDate = mExpirationSdf.format(mOffer.getExpirationDate());
        dateTV.setText(expirationDate);

        if (mOffer.isExpired()) {
            mRedeemButton.setEnabled(false);
            mRedeemButton.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.ic_action_halt, 0, 0);
            mRedeemButton.setText(R.string.expired);
            dateTV.setTextColor(getResources().getColor(R.color.light_red));

            TextView expirationHeaderTV = (TextView) view.findViewById(R.id.expirationHeaderTV);
            expirationHeaderTV.setText(R.string.expired);
        }
    }

    /**
     * For an expired offer, only reddens the three fields. Otherwise it starts a timer for the
     * remaining milliseconds that ticks each minute.
     */
    private void setTimer(View view) {
        final TextView dayTV = (TextView) view.findViewById(R.id.dayTV);
        final TextView hourTV = (TextView) view.findViewById(R.id.hourTV);
        final TextView minuteTV = (TextView) view.findViewById(R.id.minuteTV);

        if (mOffer.isExpired()) {
            int redColor = getResources().getColor(R.color.light_red);
            dayTV.setTextColor(redColor);
            hourTV.setTextColor(redColor);
            minuteTV.setTextColor(redColor);
        } else {
            // Count down to expiration, updating once a minute
            mExpireTimer = new CountDownTimer(mOffer.getExpirationDateMillis() - System.currentTimeMillis(),
                    INTERVAL_MINUTE) {
                // Zeroes the fields, then reruns setExpiration and setTimer on the current view.
                // If the offer now reports expired, the second call only colors the fields and
                // starts no new timer.
                @Override
                public void onFinish() {
                    dayTV.setText("00");
                    hourTV.setText("00");
                    minuteTV.setText("00");
                    setExpiration(getView());
                    setTimer(getView());
                }

                // Splits the remaining time into days, hours left over and minutes left over,
                // truncating each. For 93,780,000 ms: days = 1, hours = 26 - 24 = 2, minutes =
                // 1563 - 1560 = 3, shown as 01, 02, 03. %02d pads to two digits but allows more,
                // so 100 days shows as 100.
                @Override
                public void onTick(long millisUntilFinished) {
                    long days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished);
                    long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(days);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished));

                    dayTV.setText(String.format("%02d", days));
                    hourTV.setText(String.format("%02d", hours));
                    minuteTV.setText(String.format("%02d", minutes));
                }
            };

            // Started last, after both callbacks are set; onDestroyView cancels it.
            mExpireTimer.start();
        }
    }

    /**
     * Same clip-to-two-lines pattern as the description, applied to the terms container.
     */
    private void addTerms(View view) {
        view.findViewById(R.id.termsContainer).setVisibility(View.VISIBLE);

        final TextView termsTV = (TextView) view.findViewById(R.id.termsTV);
        final TextView termsExpandedTV = (TextView) view.findViewById(R.id.termsExpandedTV);
        final TextView termsExpandTV = (TextView) view.findViewById(R.id.termsExpandTV);

        termsTV.setText(Html.fromHtml(mOffer.getTerms()));
        termsTV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (termsTV.getLineCount() > 2) {
                    termsTV.setMaxLines(2);
                    termsExpandTV.setVisibility(View.VISIBLE);
                    termsExpandTV.setOnClickListener(new ExpandClickListener(termsExpandTV, termsTV, termsExpandedTV));
                }
                termsTV.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        termsExpandedTV.setText(Html.fromHtml(mOffer.getTerms()));
    }

    /**
     * Same clip-to-two-lines pattern as the description, applied to the rules container.
     */
    private void addRules(View view) {
        view.findViewById(R.id.rulesContainer).setVisibility(View.VISIBLE);

        final TextView rulesTV = (TextView) view.findViewById(R.id.rulesTV);
        final TextView rulesExpandedTV = (TextView) view.findViewById(R.id.rulesExpandedTV);
        final TextView rulesExpandTV = (TextView) view.findViewById(R.id.rulesExpandTV);

        rulesTV.setText(Html.fromHtml(mOffer.getRules()));
        rulesTV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (rulesTV.getLineCount() > 2) {
                    rulesTV.setMaxLines(2);
                    rulesExpandTV.setVisibility(View.VISIBLE);
                    rulesExpandTV.setOnClickListener(new ExpandClickListener(rulesExpandTV, rulesTV, rulesExpandedTV));
                }
                rulesTV.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        rulesExpandedTV.setText(Html.fromHtml(mOffer.getRules()));
    }

    /**
     * Shares plain text made of the title, " @ ", the vendor, the share string and a fixed link.
     * The listener logs the offer id with the text UiHelper reports to both loggers.
     */
    private void shareOffer() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        String title = mOffer.getTitle();
        String vendor = mOffer.getVendor();
        String text = title + " @ " + vendor + ". " + getString(R.string.share_text) + " " + "http://goo.gl/JIMnmD";

        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");

        UiHelper.OnShareListener onShareListener = new UiHelper.OnShareListener() {
            @Override
            public void onShare(String logText, String packageText) {
                String offerId = mOffer.getOfferId();
                EventLogger.log("Offer_Shared", offerId + "," + logText);
                FlurryHelper.logOfferShared(offerId, logText);
            }
        };

        UiHelper.createIntentChooser(mActivity, shareIntent, "Share offer via...", onShareListener);
    }

    /**
     * Passes resource 0 to ArrayAdapter and overrides getCount, getItem and getView, so rows come
     * only from mAddresses and the superclass's own list stays unused.
     */
    private class AddressListAdapter extends ArrayAdapter<Offer.OfferAddress> {

        private ArrayList<Offer.OfferAddress> mAddresses;

        public AddressListAdapter(Context context, ArrayList<Offer.OfferAddress> addresses) {
            super(context, 0);

            mAddresses = addresses;
        }

        @Override
        public int getCount() {
            return mAddresses.size();
        }

        @Override
        public Offer.OfferAddress getItem(int i) {
            return mAddresses.get(i);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // Inflated without a parent, and the root is cast to TextView below, so the row
                // layout must be a single TextView. Recycled rows only get new text.
                view = mActivity.getLayoutInflater().inflate(R.layout.select_dialog_item_holo, null);
            }
            Offer.OfferAddress address = getItem(position);
            ((TextView)view).setText(address.toString());
            return view;
        }
    }

    /**
     * The flag chooses the map path. With several addresses it opens the filtered picker. With one
     * it maps it only if mappable, else the click does nothing. Without the flag, it searches by
     * vendor name.
     */
    private class LocateClickListener implements View.OnClickListener {

        private boolean mHasAddress;

        private LocateClickListener(boolean hasAddress) {
            mHasAddress = hasAddress;
        }

        @Override
        public void onClick(View view) {
            if (mHasAddress) {
                if (mOffer.getAddresses().length > 1) {
                    showAddressList(false);
                } else {
                    if (mOffer.getAddressAt(0).isMappable()) {
                        locate(mOffer.getAddressAt(0));
                    }
                }
            } else { //locate by name
                locateVendor();
            }
        }
    }

    /**
     * Toggles a section between the two-line clipped view and the full-text view, swapping the
     * handle's text between more and less. It starts collapsed, matching the layout state the
     * layout listener sets up.
     */
    private class ExpandClickListener implements View.OnClickListener {

        private RobotoTextView mExpandHandleView;
        private View mExpandedView;
        private View mCollapsedView;
        private boolean mExpanded;

        private ExpandClickListener(View expandHandleView, View collapsedView, View expandedView) {
            // The handle view must be a RobotoTextView, or this cast throws when the listener is
            // created.
            mExpandHandleView = (RobotoTextView) expandHandleView;
            mCollapsedView = collapsedView;
            mExpandedView = expandedView;

            mExpanded = false;
        }

        @Override
        public void onClick(View view) {
            if (mExpanded) {
                collapse(mExpandedView);
                mExpandHandleView.setText(R.string.more_expand);
                mExpanded = false;
            } else {
                expand(mExpandedView);
                mExpandHandleView.setText(R.string.less_collapse);
                mExpanded = true;
            }
        }

        /**
         * The argument is ignored. expand and collapse act on the stored views and keep exactly
         * one of the pair visible.
         */
        public void expand(View view) {
            mExpandedView.setVisibility(View.VISIBLE);
            mCollapsedView.setVisibility(View.GONE);
        }

        public void collapse(View view) {
            mCollapsedView.setVisibility(View.VISIBLE);
            mExpandedView.setVisibility(View.GONE);
        }
    }
}
