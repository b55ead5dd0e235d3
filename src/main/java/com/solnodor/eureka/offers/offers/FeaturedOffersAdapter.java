/*
 * Adapter for a list of featured offer cards that keeps the list passed in, not ArrayAdapter's own
 * storage, and answers getCount, getItem and getItemId from it. Binding a card loads its image
 * with Picasso, sizes the image to half the card width once the card is laid out, and logs an
 * Offer_Presented event. The set, add and remove methods change that list and then notify the view
 * to redraw.
 */
package com.solnodor.eureka.offers.offers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnodor.eureka.EventLogger;
import com.solnodor.eureka.Offer;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.FlurryHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;

public class FeaturedOffersAdapter extends ArrayAdapter<Offer> {
	
	private LayoutInflater mInflater;
	
	private Context mContext;
	
	private ArrayList<Offer> mOffers;
	
	public FeaturedOffersAdapter(Context context, ArrayList<Offer> offers) {
		// Resource 0 is passed because getView inflates its own layout, and the overridden count
		// methods never read ArrayAdapter's internal list.
		super(context, 0);
		mContext = context;
		mOffers = offers;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mOffers.size();
	}

	@Override
	public Offer getItem(int position) {
		return mOffers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.card_featured_offer, null);
		}
		Offer offer = getItem(position);
		
		ImageView offerIV = (ImageView) convertView.findViewById(R.id.offerIV);
		Picasso.with(mContext).load(offer.getMediaUrl()).into(offerIV);
		setImageHeight(convertView, offerIV);
		
		TextView titleTV = (TextView) convertView.findViewById(R.id.titleTV); 
		titleTV.setText(offer.getTitle());
		
		TextView descriptionTV = (TextView) convertView.findViewById(R.id.descriptionTV);
		descriptionTV.setText(offer.getDescription());
		
		// Logs on every bind, so a card scrolled back into view is counted again.
		EventLogger.log("Offer_Presented", offer.getOfferId());
		FlurryHelper.logOfferAction("Offer_Presented", offer);

		return convertView;
	}

	public void setAllItems(ArrayList<Offer> offers) {
		mOffers = offers;
		notifyDataSetChanged();
	}
	public void addOfferBack(int position, Offer offer) {
		mOffers.add(position, offer);
		notifyDataSetChanged();
	}
	public void removeOffer(int position) {
		mOffers.remove(position);
		notifyDataSetChanged();
	}
	/**
	 * Removes only the first offer whose id matches. If none matches, the list is unchanged but
	 * observers are still notified.
	 */
	public void removeOffer(long id) {
		Iterator<Offer> offerIterator = mOffers.iterator();
		while (offerIterator.hasNext()) {
			Offer offer = offerIterator.next();
			if (offer.getId() == id) {
				offerIterator.remove();
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	private void setImageHeight(final View cardView, final ImageView offerIV) {
		cardView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Unregisters first so the height is set once per registration, on the first
				// layout pass.
				cardView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int cardWidth = cardView.getWidth();
				// Example: a 600 px wide card gets a 300 px tall image.
				int imageHeight = cardWidth / 2;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight);
				offerIV.setLayoutParams(lp);
			}
		});
	}

}
