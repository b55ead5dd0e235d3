/*
 * Lets the user pick one saved loyalty card from a grid and returns its id to the calling
 * activity. onCreate loads every card into memory, closes the data source and shows the cards
 * through ChooseLoyaltyAdapter. A tap returns RESULT_OK with the card id under LINKED_LOYALTY_ID,
 * and back returns RESULT_CANCELED.
 */
package com.solnodor.eureka.offers.loyalty;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnodor.eureka.base.activity.BaseActivity;
import com.solnodor.eureka.offers.R;

import java.util.ArrayList;

public class LoyaltyChooseActivity extends BaseActivity {
	
	private LoyaltyCardsDataSource mDataSource;
	
	/**
	 * Set as the action of the result intent when a card is picked.
	 */
	public static final String CHOOSE_LINKED_LOYALTY_ACTION = "com.solnodor.eureka.offers.loyalty.choose";
	public static final String LINKED_LOYALTY_ID = "LinkedLoyaltyId";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_choose_loyalty);
		
		mDataSource = new LoyaltyCardsDataSource(this);
		mDataSource.open();
		
		GridView chooseLoyaltyGV = (GridView) findViewById(R.id.chooseLoyaltyGV);
		chooseLoyaltyGV.setAdapter(new ChooseLoyaltyAdapter(mDataSource.getSavedLoyaltyCards()));
		
		// Closing here works because getSavedLoyaltyCards has already copied every card, with its
		// decoded image, into the list.
		mDataSource.close();
		
		chooseLoyaltyGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				result.setAction(CHOOSE_LINKED_LOYALTY_ACTION);
				// This id is the value getItemId returned, which is the card's database id, and it
				// is stored as a long extra, so readers must fetch it as a long.
				result.putExtra(LINKED_LOYALTY_ID, id);
				
				setResult(RESULT_OK, result);
				finish();
			}
			
		});
	}
	
	@Override
    public void onBackPressed() {
    	// Set before super because super finishes the activity, and the result must already be in
    	// place when it does.
    	setResult(RESULT_CANCELED, new Intent());
    	super.onBackPressed();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn = true;

		switch (item.getItemId()) {
		case android.R.id.home: 
			// The up button finishes without setting a result, which the platform reports as
			// RESULT_CANCELED.
			finish();
			break;
		default:
			toReturn = super.onOptionsItemSelected(item);
			break;
		}
		return toReturn;
	}
	
	
	/**
	 * Uses the same cell layout as LoyaltyCardGridAdapter but has no selection overlay, and its
	 * item ids equal card ids so that clicks carry them.
	 */
	private class ChooseLoyaltyAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<LoyaltyCard> mLoyaltyCards;
		private AbsListView.LayoutParams mCardLP;

		public ChooseLoyaltyAdapter(ArrayList<LoyaltyCard> loyaltyCards) {
			mContext = LoyaltyChooseActivity.this;
			mLoyaltyCards = loyaltyCards;
			// Shared by every cell because inflating with a null parent drops the layout root's
			// params.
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
			LoyaltyCard card = getItem(position);
			return card.getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cardView;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				cardView = inflater.inflate(R.layout.loyalty_card, null);
			} else {      
				cardView = convertView;     
			}

			return getLoyaltyCard(position, cardView);
		}

		private View getLoyaltyCard(int position, View toReturn) {
			LoyaltyCard card = getItem(position);
			toReturn.setLayoutParams(mCardLP);
			ImageView cardIV = (ImageView) toReturn.findViewById(R.id.cardIV);
			TextView cardNameTV = (TextView) toReturn.findViewById(R.id.cardNameTV);

			Bitmap bmp = card.getBitmap();
			// A recycled view is cleared when this card has no bitmap, so no previous image stays.
			if (bmp != null) {
				cardIV.setImageBitmap(bmp);
			} else {
				cardIV.setImageDrawable(null);
			}
			cardNameTV.setText(card.getName());

			return toReturn;
		}
	}
}
