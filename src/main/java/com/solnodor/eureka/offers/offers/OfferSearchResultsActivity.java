/*
 * Searches offers for the query passed in the launching intent and lists the results. onCreate
 * shows the action-bar spinner and calls search, which picks one of three EurekaCore.searchOffers
 * overloads from the cached coordinates, the auto-locate preference and a saved zip code. The
 * callback merges offers matched locally by OfferFilter with the server's offers, dropping server
 * offers whose id matches a local one. It then shows the merged list through
 * OfferSearchResultsAdapter or reveals the empty view; both paths hide the spinner. Tapping a row
 * opens OfferDetailActivity with that one offer and logs the view.
 */
package com.solnodor.eureka.offers.offers;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnodor.eureka.EurekaCore;
import com.solnodor.eureka.EventLogger;
import com.solnodor.eureka.Offer;
import com.solnodor.eureka.SearchOffersCallback;
import com.solnodor.eureka.base.activity.BaseActivity;
import com.solnodor.eureka.offers.R;
import com.solnodor.eureka.offers.utils.Constants;
import com.solnodor.eureka.offers.utils.FlurryHelper;
import com.solnodor.eureka.offers.utils.Util;

import java.util.ArrayList;
import java.util.Iterator;

public class OfferSearchResultsActivity extends BaseActivity{

	/*Static Members*/
	private static final int MAX_SEARCH_RESULTS = 100;
	/**
	 * Callers must put the query string under this intent extra key.
	 */
	public static final String SEARCH_QUERY_KEY = "Query";

	/*Instance Members*/
	private String mQuery;
	private SharedPreferences mPrefMgr;
	private OfferSearchResultsAdapter mAdapter;
	private ListView mResultsLV;

	/*Lifecycle Methods*/

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_offers_results);
		mQuery = getIntent().getStringExtra(SEARCH_QUERY_KEY);
		// Goes through the overridden setTitle below, so the action bar's custom view must already
		// exist at this point.
		setTitle(getString(R.string.results_for) + " '" + mQuery + "'");
		mResultsLV = (ListView)findViewById(R.id.resultsLV);

		mPrefMgr = PreferenceManager.getDefaultSharedPreferences(this);
		// The spinner stays visible until toggleHasResults hides it in the search callback.
		setLoading(true);
		search(mQuery);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled;

		if(item.getItemId() == android.R.id.home){
			finish();
			handled = true;
		}
		else handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/*Private Helpers*/
	private void search(String query){
		SearchOffersCallback callback = new SearchOffersCallback() {
			@Override
			public void done(ArrayList<Offer> responseValue, Exception error) {
				//todo: handle errors without simply silently not showing results

				//first filter local list of offers for items matching search, then merge with offers sent from server
				ArrayList<Offer> localResults = OfferFilter.filterByKeyword(mQuery);
				// Local matches come first and the server offers that survive
				// removeLocalDuplicates follow; e.g. local ids A,B and server ids B,C merge to
				// A,B,C.
				if(localResults != null){
					if(responseValue != null){
						removeLocalDuplicates(localResults, responseValue);
						localResults.addAll(responseValue);
					}
					// A merged list with nothing in it is handled the same way as no response at
					// all.
					if(localResults.size() > 0) showResults(localResults);
					else toggleHasResults(false);
				}
				else if(responseValue != null){
					if(responseValue.size() > 0) showResults(responseValue);
					else toggleHasResults(false);
				}
				else toggleHasResults(false);
			}
		};

		String lat = Util.getCachedLat(mPrefMgr);
		String lon = Util.getCachedLon(mPrefMgr);
		// These sentinel strings mean no cached value; if either coordinate is missing, the search
		// treats the location as unknown.
		boolean noCachedLocation = lat.equalsIgnoreCase("NoCachedLat") || lon.equalsIgnoreCase("NoCachedLon");
		// Auto-locate counts as on when the preference has never been saved.
		boolean autoLocate = mPrefMgr.getBoolean(getResources().getString(
				R.string.location_preference_key), true);
		String zip = mPrefMgr.getString("CustomZip", null);
		// With auto-locate on and both coordinates cached, the search centres on them. Otherwise a
		// saved CustomZip is used with the default radius, and with neither the overload without a
		// location runs. E.g. auto-locate off with a zip saved searches by zip even when
		// coordinates are cached.
		if(autoLocate){
			if(noCachedLocation){
				if(zip != null) EurekaCore.searchOffers(query, MAX_SEARCH_RESULTS, zip, Constants.DEFAULT_RADIUS, callback);
				else EurekaCore.searchOffers(query, MAX_SEARCH_RESULTS, callback);
			}
			else EurekaCore.searchOffers(query, MAX_SEARCH_RESULTS, lat, lon, Constants.DEFAULT_RADIUS, callback);
		}
		else{
			if(zip != null) EurekaCore.searchOffers(query, MAX_SEARCH_RESULTS, zip, Constants.DEFAULT_RADIUS, callback);
			else EurekaCore.searchOffers(query, MAX_SEARCH_RESULTS, callback);
		}
	}

	//TODO: Moves these operations off UI thread
	private void removeLocalDuplicates(ArrayList<Offer> localOffers, ArrayList<Offer> offersFromServer){
		// An explicit iterator is needed because server offers are removed while walking that
		// list; removing inside a for-each over it would throw ConcurrentModificationException.
		Iterator<Offer> i = offersFromServer.iterator();
		while(i.hasNext()){
			Offer offer = i.next();
			for(Offer localOffer : localOffers){
				// Offers count as the same by offer id alone; other fields are not compared.
				boolean offersAreEqual = localOffer.getOfferId().equals(offer.getOfferId());
				// One match drops the server offer; the walk stops there, so a second local offer
				// with the same id does not remove it again.
				if(offersAreEqual){
					i.remove();
					break;
				}
			}
		}
	}

	private void showResults(ArrayList<Offer> offers){
		toggleHasResults(true);
		// A new adapter is built for each result set; the click listener reads mAdapter, so it
		// must be assigned before the listener is attached.
		mAdapter = new OfferSearchResultsAdapter(this, offers);
		mResultsLV.setAdapter(mAdapter);
		mResultsLV.setOnItemClickListener(mResultClickListener);
	}

	private void toggleHasResults(boolean hasResults){
		// Both outcomes end loading, so the spinner hides whether or not results appear.
		setLoading(false);
		//todo: better visualization of errors, like offline message when phone isn't connected
		if(!hasResults) findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		else findViewById(android.R.id.empty).setVisibility(View.GONE);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setTitle(CharSequence title){
		// Writes into the custom action bar's titleTV instead of calling super, so the standard
		// activity title is left unchanged.
		TextView titleTV = (TextView)getActionBar().getCustomView().findViewById(R.id.titleTV);
		titleTV.setText(title);
	}

	@SuppressWarnings("deprecation")
	private void setLoading(boolean loading){
		ProgressBar loadingPB = (ProgressBar)getActionBar().getCustomView().findViewById(R.id.loading);
		if(loading) loadingPB.setVisibility(View.VISIBLE);
		else loadingPB.setVisibility(View.GONE);
	}

	/*Inner Class Listeners*/
	private AdapterView.OnItemClickListener mResultClickListener = new AdapterView.OnItemClickListener() {
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent detailIntent = new Intent(OfferSearchResultsActivity.this, OfferDetailActivity.class);
			// The detail screen is handed a list plus a position, so the tapped offer is wrapped
			// in a one-element list at index 0.
			ArrayList<Offer> offer = new ArrayList<Offer>(1);
			offer.add(mAdapter.getItem(position));
			detailIntent.putParcelableArrayListExtra("Offers", offer);
			detailIntent.putExtra("offerPosition", 0);
			detailIntent.putExtra("SearchResults", true);

			@SuppressWarnings("deprecation")
			String title = ((TextView)getActionBar().getCustomView().findViewById(R.id.titleTV))
					.getText().toString();
			// The text now shown in the action bar goes along under SearchResultsTitle.
			detailIntent.putExtra("SearchResultsTitle", title);

			//launch activity with custom animation on devices above ICS
			if(Constants.API_ABOVE_IC){
				// The new screen scales up from the tapped row's bounds, from its top-left corner
				// at its full width and height.
				Bundle scaleBundle = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
						view.getWidth(), view.getHeight()).toBundle();
				startActivity(detailIntent, scaleBundle);
			}
			//launch activity with normal animation on devices below ICS
			else startActivity(detailIntent);
			// Logging runs after startActivity returns, once for each tap.
			String selectedOfferId = mAdapter.getItem(position).getOfferId();
			EventLogger.log("Offer_Viewed", selectedOfferId);
			FlurryHelper.logOfferAction("Offer_Viewed", mAdapter.getItem(position));

		}
	};

}
