/*
 * Feeds a GridView of loyalty cards, where each cell shows the card's image and name plus a
 * selection overlay when the grid marks that position checked. getView reuses a recycled cell or
 * inflates loyalty_card, then getLoyaltyCard fills it from the card at that position.
 */
package com.solnodor.eureka.offers.loyalty;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnodor.eureka.offers.R;

import java.util.ArrayList;

public class LoyaltyCardGridAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<LoyaltyCard> mLoyaltyCards;
	/**
	 * One params object is shared by every cell; it is set on each cell because inflating with a
	 * null parent drops the layout root's own params.
	 */
	private AbsListView.LayoutParams mCardLP;
	
	
	public LoyaltyCardGridAdapter(Context context, ArrayList<LoyaltyCard> loyaltyCards) {
		mContext = context;
		// The list is held by reference, so a caller that changes it must notify the adapter.
		mLoyaltyCards = loyaltyCards;
		mCardLP = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public int getCount() {
		return mLoyaltyCards.size();
	}

	@Override
	public LoyaltyCard getItem(int position) {
		return mLoyaltyCards.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cardView;
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			cardView = inflater.inflate(R.layout.loyalty_card, null);
		} else {      
			// Recycled views keep the image from their previous card until getLoyaltyCard sets
			// this card's image, or clears it when the card has no bitmap.
			cardView = convertView;     
		}

		// The cast means this adapter works only when attached to a GridView, whose check state
		// drives the overlay.
		return getLoyaltyCard(position, cardView, (GridView) parent);
	}
	
	// Sets the correct item checked/not checked when view is redrawn
 	private View getLoyaltyCard(int position, View toReturn, GridView gv) {
		LoyaltyCard card = getItem(position);
		toReturn.setLayoutParams(mCardLP);
		ImageView cardIV = (ImageView) toReturn.findViewById(R.id.cardIV);
		TextView cardNameTV = (TextView) toReturn.findViewById(R.id.cardNameTV);

		Bitmap bmp = card.getBitmap();
		if (bmp != null) {
			cardIV.setImageBitmap(bmp);
		} else {
			cardIV.setImageDrawable(null);
		}
		cardNameTV.setText(card.getName());

		View selectedView = toReturn.findViewById(R.id.selectedView);  
		// Both branches set the visibility, so a recycled cell never keeps the previous card's
		// overlay.
		if (gv.isItemChecked(position)) {
			selectedView.setVisibility(View.VISIBLE); 
		} else {
			selectedView.setVisibility(View.GONE);
		}

		return toReturn;
	}

}
