/*
 * Renders search-result rows over a list of offers supplied by the caller. It keeps its own list
 * reference and overrides getCount and getItem to read from it, so the superclass's item store
 * stays empty and unused. Each row loads the offer's media image with Picasso. Offers from the
 * EBAY provider show a struck-through MSRP and a deal price; all other offers show the vendor
 * name.
 */
package com.solnodor.eureka.offers.offers;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnodor.eureka.Offer;
import com.solnodor.eureka.offers.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class OfferSearchResultsAdapter extends ArrayAdapter<Offer> {

	/*Instance Members*/
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<Offer> mOffers;
	private Typeface mRobotoLight;

	public OfferSearchResultsAdapter(Context context, ArrayList<Offer> offers) {
		// Resource id 0 is passed because getView inflates its own layout and never asks the
		// superclass for a view.
		super(context, 0);
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mOffers = offers;
		// The font is loaded from assets once per adapter, not once per row.
		mRobotoLight = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	}

	@Override
	public int getCount() {
		return mOffers.size();
	}

	@Override
	public Offer getItem(int position){
		return mOffers.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View resultView;
		ImageView offerIV;
		TextView vendorTV;
		TextView titleTV;
		Offer currOffer = getItem(position);

		// Recycled rows keep the state of the offer they showed last, so both branches below set
		// the visibility of every view they use.
		if(convertView == null) convertView = mInflater.inflate(R.layout.offer_search_result, null);
		resultView = convertView;

		offerIV = (ImageView)resultView.findViewById(R.id.offerIV);
		vendorTV = (TextView)resultView.findViewById(R.id.offerVendorTV);
		titleTV = (TextView)resultView.findViewById(R.id.offerTitleTV);

		// The image loads asynchronously into the row's ImageView.
		Picasso.with(mContext).load(currOffer.getMediaUrl()).into(offerIV);

		if(currOffer.getProvider() == Offer.Provider.EBAY){
			vendorTV.setVisibility(View.GONE);
			resultView.findViewById(R.id.dealPriceContainer).setVisibility(View.VISIBLE);
			TextView dealMsrpTV = (TextView)resultView.findViewById(R.id.dealMsrpTV);
			TextView dealPriceTV = (TextView)resultView.findViewById(R.id.dealPriceTV);
			dealMsrpTV.setText("$" + currOffer.getDealMsrp());
			// OR-ing adds strike-through while keeping the existing paint flags; the other branch
			// never clears it but hides the whole price container.
			dealMsrpTV.setPaintFlags(dealMsrpTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			dealPriceTV.setText("$" + currOffer.getDealPrice());
		}
		else{
			resultView.findViewById(R.id.dealPriceContainer).setVisibility(View.GONE);
			vendorTV.setVisibility(View.VISIBLE);
			vendorTV.setText(currOffer.getVendor());
		}
		vendorTV.setText(currOffer.getVendor());
		vendorTV.setTypeface(mRobotoLight);
		titleTV.setText(currOffer.getTitle());

		return resultView;
	}

	/**
	 * Returns the adapter's own list, so changes a caller makes to it change what the adapter
	 * shows.
	 */
	public ArrayList<Offer> getAllItems(){
		return mOffers;
	}
}
