/*
 * Supplies one card view per saved offer to a ListView, reusing recycled views. For each position
 * it fills in the image, the vendor or the prices, the title, the expiry marker and the selection
 * state. The parent passed to getView must be a ListView because the card reads its checked state.
 * logPresentation records an Offer_Presented event for each offer the first time it runs with a
 * non-empty list.
 */
package com.solnodor.eureka.offers.offers;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnodor.eureka.EventLogger;
import com.solnodor.eureka.Offer;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.FlurryHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SavedOffersGridAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Offer> mSavedOffers;

    private boolean mPresentationLogged = false;

    public SavedOffersGridAdapter(Context context, ArrayList<Offer> savedOffers) {
        mContext = context;
        mSavedOffers = savedOffers;
    }

    @Override
    public int getCount() {
        return mSavedOffers.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast throws ClassCastException if the adapter is attached to any other kind of
        // AdapterView.
        return getOfferCard(position, convertView, (ListView) parent);
    }

    @Override
    public Offer getItem(int position) {
        return mSavedOffers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private View getOfferCard(int index, View toReturn, ListView parent) {

        Offer currentOffer = mSavedOffers.get(index);
        // Inflates only when there is no recycled view. Each visibility below is set in both
        // branches, so a reused card never keeps the previous offer's state.
        if (toReturn == null) {
            toReturn = ((LayoutInflater) (mContext.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(R.layout.saved_offer_row, parent, false);
        }

        ImageView offerIV = (ImageView) toReturn.findViewById(R.id.offerIV);
        TextView offerVendorTV = (TextView) toReturn.findViewById(R.id.offerVendorTV);
        TextView offerTitleTV = (TextView) toReturn.findViewById(R.id.offerTitleTV);

        // Prefers the vendor logo, then the media URL, and falls back to the bundled icon.
        if (currentOffer.hasVendorLogo()) {
            Picasso.with(mContext).load(currentOffer.getVendorLogo()).into(offerIV);
        } else if(currentOffer.hasMediaUrl()) {
            Picasso.with(mContext).load(currentOffer.getMediaUrl()).into(offerIV);
        } else {
            offerIV.setImageResource(R.drawable.ic_offers);
        }

        if (currentOffer.getProvider() == Offer.Provider.EBAY) {
            offerVendorTV.setVisibility(View.GONE);
            toReturn.findViewById(R.id.dealPriceContainer).setVisibility(View.VISIBLE);
            TextView dealMsrpTV = (TextView) toReturn.findViewById(R.id.dealMsrpTV);
            TextView dealPriceTV = (TextView) toReturn.findViewById(R.id.dealPriceTV);
            dealMsrpTV.setText("$" + currentOffer.getDealMsrp());
            // Adds strike-through to the MSRP text, which is shown beside the deal price.
            dealMsrpTV.setPaintFlags(dealMsrpTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            dealPriceTV.setText("$" + currentOffer.getDealPrice());
        } else {
            toReturn.findViewById(R.id.dealPriceContainer).setVisibility(View.GONE);
            offerVendorTV.setVisibility(View.VISIBLE);
            offerVendorTV.setText(Html.fromHtml(currentOffer.getVendor()));
        }

        offerTitleTV.setText(Html.fromHtml(currentOffer.getTitle()));

        if (currentOffer.isExpired()) {
            toReturn.findViewById(R.id.expiredTV).setVisibility(View.VISIBLE);
        } else {
            toReturn.findViewById(R.id.expiredTV).setVisibility(View.GONE);
        }

        View selectedView = toReturn.findViewById(R.id.selectedView);
        // Shows the selection overlay only while the ListView has this position checked.
        if (parent.isItemChecked(index)) {
            selectedView.setVisibility(View.VISIBLE);
        } else {
            selectedView.setVisibility(View.GONE);
        }

        return toReturn;
    }

    public void logPresentation() {
        if (!mPresentationLogged) {
            for (int i = 0; i < getCount(); i++) {

                Offer offer = mSavedOffers.get(i);

                EventLogger.log("Offer_Presented", offer.getOfferId());
                FlurryHelper.logOfferAction("Offer_Presented", offer);

                // The flag is set on the last offer, so with an empty list it stays false, and a
                // later call logs whatever the list then holds.
                if (i == getCount() - 1) {
                    mPresentationLogged = true;
                }
            }
        }
    }
}
