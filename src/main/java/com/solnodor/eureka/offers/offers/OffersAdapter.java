/*
 * Shows offer groups as cards, each showing its top offer with a count badge, plus an optional
 * search card after the last group. setGridLayout stores the column count and, above one column,
 * works out card and image layout params from the screen size and integer resources. getView picks
 * one of four view types from the column count and position, and reuses a recycled view only when
 * it is the same kind of card, offer or search, as recorded in its tag. The group mutators change
 * the shared list in place and call notifyDataSetChanged. Each offer card it binds logs an
 * Offer_Presented event.
 */
package com.solnodor.eureka.offers.offers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnodor.eureka.EventLogger;
import com.solnodor.eureka.Offer;
import com.solnodor.eureka.OfferGroup;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.FlurryHelper;
import com.solnodor.eureka.offers.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class OffersAdapter extends BaseAdapter {

	/*Constants*/
	private static final int VIEW_TYPE_OFFER_LIST = 0;
	private static final int VIEW_TYPE_OFFER_GRID = 1;
	private static final int VIEW_TYPE_SEARCH_LIST = 2;
	private static final int VIEW_TYPE_SEARCH_GRID = 3;
	/**
	 * Android requires every value from getItemViewType to fall in 0 to this count minus one, and
	 * the four types use exactly 0..3.
	 */
	private static final int VIEW_TYPE_COUNT = 4;
	/**
	 * Any column count above this uses the grid layouts and the computed card sizes.
	 */
	public static final int SINGLE_COLUMN = 1;
	public static final String SINGLE_COLUMN_KEY = "SingleColumn";

	/*Instance Members*/
	private Activity mContext;
	private LayoutInflater mInflater;
	private ArrayList<OfferGroup> mOfferGroups;
	/**
	 * Set only when setGridLayout runs with more than one column; it stays null after a
	 * single-column setup and is then never applied.
	 */
	private RelativeLayout.LayoutParams mOfferImageLP;
	private int mNumColumns;
	private int mOfferCardWidth;
	private int mOfferCardHeight;
	private AbsListView.LayoutParams mCardLP;
	private boolean mShowSearchHint;

	/*Constructor*/
	public OffersAdapter(Activity context, ArrayList<OfferGroup> offerGroups, int numColumns){
		mContext = context;
		mOfferGroups = offerGroups;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setGridLayout(numColumns);
		mShowSearchHint = false;
	}

	/**
	 * showSearchHint turns on the search card after the last group.
	 */
	public OffersAdapter(Activity context, ArrayList<OfferGroup> offerGroups, int numColumns, boolean showSearchHint){
		mContext = context;
		mOfferGroups = offerGroups;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setGridLayout(numColumns);
		mShowSearchHint = showSearchHint;
	}

	/*Public API*/
	public void setGridLayout(int numColumns){
		mNumColumns = numColumns;
		// With one column nothing is computed and any earlier params are kept; they are applied
		// only while mNumColumns is above one.
		if(numColumns > SINGLE_COLUMN){
			Resources res = mContext.getResources();
			int numRows = res.getInteger(R.integer.offer_grid_num_rows);
			mOfferCardWidth = getOfferCardWidth(numColumns,
					res.getInteger(R.integer.offer_card_width_subtraction));
			mOfferCardHeight = getOfferCardHeight(numRows,
					res.getInteger(R.integer.offer_card_height_subtraction));
			mCardLP = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, mOfferCardHeight);
			mOfferImageLP = new RelativeLayout.LayoutParams(mOfferCardWidth,
					mOfferCardHeight * res.getInteger(R.integer.offer_card_image_fraction) / 100);
			mOfferImageLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
	}

	@Override
	public int getCount(){
		int count = 0;
		try{
			// With the hint on, one extra position past the last group holds the search card.
			if(mOfferGroups != null) count = mShowSearchHint ? mOfferGroups.size() + 1 :
					mOfferGroups.size();
		}
		catch(NullPointerException npe){
			//do nothing
		}

		return count;
	}

	@Override
	public OfferGroup getItem(int position){
		// The search-card slot past the last group gives null.
		return position < mOfferGroups.size() ? mOfferGroups.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position){
		int type;
		// Positions inside the group list get an offer type and the trailing one gets a search
		// type; the column count picks the grid or list form of each.
		if(position < mOfferGroups.size()) type = (mNumColumns > SINGLE_COLUMN) ? VIEW_TYPE_OFFER_GRID : VIEW_TYPE_OFFER_LIST;
		else type = (mNumColumns > SINGLE_COLUMN) ? VIEW_TYPE_SEARCH_GRID : VIEW_TYPE_SEARCH_LIST;
		return type;
	}

	@Override
	public int getViewTypeCount(){
		return VIEW_TYPE_COUNT;
	}

	public void removeItem(int position){
		mOfferGroups.remove(position);
		notifyDataSetChanged();
	}

	public Offer getTopOfferAt(int position){
		Offer topOffer;
		OfferGroup group = mOfferGroups.get(position);
		// An empty group gives null, and getOfferCard then hides the card but keeps its space.
		topOffer = group.size() > 0 ? mOfferGroups.get(position).getOfferAt(0) : null;
		return topOffer;
	}

	public void addOfferToTop(int position, Offer offer){
		// The group is changed inside the shared list, so anyone holding that list through
		// getAllItems sees the new top offer.
		mOfferGroups.get(position).addOfferOnTop(offer);
		notifyDataSetChanged();
	}

	public void removeTopOffer(int position){
		mOfferGroups.get(position).removeOfferAt(0);
		notifyDataSetChanged();
	}

	public ArrayList<OfferGroup> getAllItems(){
		return mOfferGroups;
	}

	public void setAllItems(ArrayList<OfferGroup> offers){
		// No notifyDataSetChanged is called here; the caller must call it for the list to redraw.
		mOfferGroups = offers;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View resultView;
		int requestedViewType = getItemViewType(position);
		if(convertView == null){
			convertView = mInflater.inflate(getResId(requestedViewType), null);
			// The tag records which layout this view was inflated from, for the recycling check
			// below.
			convertView.setTag(requestedViewType);
		}
		else{
			//if the recycled view type (alias for layout) is not compatible with the requested view type
			//lazy inflate a new view and assign the new view to the convert view variable
			int recycledViewType = (Integer)convertView.getTag();
			// Compatibility checks only offer against search, not grid against list: a recycled
			// OFFER_LIST view is reused for an OFFER_GRID request and keeps its old tag.
			if(!viewTypesCompatible(requestedViewType, recycledViewType)){
				convertView = mInflater.inflate(getResId(requestedViewType), null);
				convertView.setTag(requestedViewType);
			}
		}

		resultView = (requestedViewType == VIEW_TYPE_OFFER_GRID ||
				requestedViewType == VIEW_TYPE_OFFER_LIST) ? getOfferCard(position, convertView) :
					getSearchCard(convertView) ;
				return resultView;
	}

	/*Private Helpers*/
	private int getResId(int viewType){
		int resId;
		switch(viewType){
		case VIEW_TYPE_OFFER_GRID:
			resId = R.layout.card_offer;
			break;
		case VIEW_TYPE_SEARCH_GRID:
			resId = R.layout.card_search;
			break;
		case VIEW_TYPE_OFFER_LIST:
			resId = R.layout.card_offer_single_column;
			break;
		case VIEW_TYPE_SEARCH_LIST:
			resId = R.layout.card_search_single_column;
			break;
		default:
			// Unknown types give 0, which is not a valid layout resource.
			resId = 0;
		}
		return resId;
	}

	private boolean viewTypesCompatible(int requestedViewType, int recycledViewType){
		return (isOfferViewType(recycledViewType) && isOfferViewType(requestedViewType)) ||
				(isSearchViewType(requestedViewType) && isSearchViewType(recycledViewType));
	}

	private boolean isOfferViewType(int viewType){
		boolean isOfferType;
		switch(viewType){
		case VIEW_TYPE_OFFER_GRID:
			isOfferType = true;
			break;
		case VIEW_TYPE_OFFER_LIST:
			isOfferType = true;
			break;
		default:
			isOfferType = false;
		}
		return isOfferType;
	}

	private boolean isSearchViewType(int viewType){
		boolean isSearchType;
		switch(viewType){
		case VIEW_TYPE_SEARCH_GRID:
			isSearchType = true;
			break;
		case VIEW_TYPE_SEARCH_LIST:
			isSearchType = true;
			break;
		default:
			isSearchType = false;
		}
		return isSearchType;
	}

	private View getSearchCard(View cardView){
		// In single-column mode the card keeps the sizes set in its layout.
		if(mNumColumns > SINGLE_COLUMN){
			ImageView searchIV = (ImageView)cardView.findViewById(R.id.searchIV);
			searchIV.setLayoutParams(mOfferImageLP);
			cardView.setLayoutParams(mCardLP);
		}

		return cardView;
	}

	private View getOfferCard(int position, View cardView){
		// The group size drives the badge; getItem is non-null here because offer view types are
		// only given to positions inside the group list.
		int stackSize = getItem(position).size();
		Offer currentOffer = getTopOfferAt(position);
		View returnedView;
		if(currentOffer != null){
			cardView.setVisibility(View.VISIBLE);
			ImageView offerImageIV = (ImageView)cardView.findViewById(R.id.offerImageIV);
			TextView offerVendorTV = (TextView)cardView.findViewById(R.id.offerVendorTV);

			if(mNumColumns > SINGLE_COLUMN){
				offerImageIV.setLayoutParams(mOfferImageLP);
				cardView.setLayoutParams(mCardLP);
			}

			if(mOfferImageLP != null)
				Picasso.with(mContext).load(currentOffer.getVendorLogo()).
				placeholder(R.drawable.ic_offers).into(offerImageIV);
			else Picasso.with(mContext).load(currentOffer.getVendorLogo()).
			placeholder(R.drawable.ic_offers).into(offerImageIV);

			TextView badge = (TextView)cardView.findViewById(R.id.badgeTV);
			// The badge shows only for stacks of two or more; a group of 3 shows "3" and a lone
			// offer hides it.
			if(stackSize > 1){
				badge.setText(String.valueOf(stackSize));
				badge.setVisibility(View.VISIBLE);
			}
			else badge.setVisibility(View.GONE);

			TextView offerTitleTV = (TextView)cardView.findViewById(R.id.offerTitleTV);
			// Title and vendor are parsed as HTML, so markup in the offer text is rendered instead
			// of shown raw.
			offerTitleTV.setText(Html.fromHtml(currentOffer.getTitle()));

			if(currentOffer.getProvider() == Offer.Provider.EBAY){
				offerVendorTV.setVisibility(View.GONE);
				//TODO: re-examine eBay card formatting in single column layout

				if(mNumColumns == SINGLE_COLUMN){
					cardView.findViewById(R.id.dealPriceContainer).setVisibility(View.VISIBLE);
					TextView dealMsrpTV = (TextView)cardView.findViewById(R.id.dealMsrpTV);
					TextView dealPriceTV = (TextView)cardView.findViewById(R.id.dealPriceTV);
					dealMsrpTV.setText("$" + currentOffer.getDealMsrp());
					dealMsrpTV.setPaintFlags(dealMsrpTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					dealPriceTV.setText("$" + currentOffer.getDealPrice());
				}
			}
			else{
				if(mNumColumns == SINGLE_COLUMN){
					cardView.findViewById(R.id.dealPriceContainer).setVisibility(View.GONE);
				}
				offerVendorTV.setVisibility(View.VISIBLE);
				offerVendorTV.setText(Html.fromHtml(currentOffer.getVendor()));
			}

			// Runs on every bind, so an offer that scrolls back into view is logged again.
			EventLogger.log("Offer_Presented", currentOffer.getOfferId());
			FlurryHelper.logOfferAction("Offer_Presented", currentOffer);

			returnedView = cardView;
		}
		else{
			// INVISIBLE rather than GONE keeps the empty group's slot taking up space.
			cardView.setVisibility(View.INVISIBLE);
			returnedView = cardView;
		}

		return returnedView;
	}

	private int getOfferCardWidth(int numColumns, int widthSubtraction){
		int screenWidth = Util.getScreenWidth(mContext);
		// Each column takes an equal share of the screen width, minus the pixel value of the dp
		// margin. E.g. a 1080 px screen with 2 columns gives 540, and a 48 px margin leaves 492.
		return (screenWidth / numColumns - Util.dpToPixels(mContext, widthSubtraction));
	}

	private int getOfferCardHeight(int numRows, int heightSubtraction){
		int screenHeight = Util.getScreenHeight(mContext);
		// Divides by numRows + 1, not numRows: a 1920 px screen with 2 rows gives 640 px per card
		// before the margin, not 960.
		return (screenHeight / (numRows + 1) - Util.dpToPixels(mContext, heightSubtraction));
	}
}
