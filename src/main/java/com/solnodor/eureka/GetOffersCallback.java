/*
 * Turns an offers JSON response into either a flat list of Offer objects or a list of OfferGroup
 * runs, then hands the list and any error to done. onResponse may first log the raw response in
 * 4000-character pieces, then picks the flat or grouped parser using the flag fixed at
 * construction. Both parsers build their Offer list through getOffersFromJson. The grouped path
 * may then move leading RETAIL_ME_NOT groups to random later positions.
 */
package com.solnodor.eureka;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetOffersCallback extends EurekaCallback<ArrayList<?>>{

	private static final String TAG = GetOffersCallback.class.getSimpleName();
	private static final String OFFERS_KEY = "offers";
	private boolean mGroupOffers;
	private boolean mLogResponse;

	public GetOffersCallback(boolean groupOffers) {
		super();
		mGroupOffers = groupOffers;
		// Without an explicit choice, logging follows Log.ENABLED.
		mLogResponse = Log.ENABLED;
	}
	
	public GetOffersCallback(boolean logResponse, boolean groupOffers) {
		super();
		mGroupOffers = groupOffers;
		mLogResponse = logResponse;
	}

	@Override
	public void onResponse(JSONObject response) {
		if (mLogResponse) {
			String responseString = response.toString();
			// Only responses over 4000 characters are logged, and they are split into pieces. For
			// example, length 9500 gives chunks 2, so pos 0..2 logs [0,4000), [4000,8000) and
			// [8000,9500).
			if (responseString.length() > 4000) {
				Log.d(TAG, "response length = " + responseString.length());
				int pos;  // Position marker
				int responseLength = responseString.length();
				int chunks = responseLength/4000;     // Dump string chunk number
				for (pos = 0; pos <= chunks; pos++) {
					int max = 4000*(pos+1);
					if (max >= responseString.length()) {
						Log.d(TAG, "chunk " + pos + " of " + chunks
								+ ":"+ responseString.substring(4000*pos));
					} else {
						Log.d(TAG, "chunk " + pos + " of " + chunks
								+":"+responseString.substring(4000*pos, max));
					}
				}   
			}
		}
		
		if (mGroupOffers) {
			parseOffersGrouped(response);
		} else
			parseOffers(response);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Network failures reach done with a null list and the VolleyError.
		done(null, error);
	}


	private void parseOffers(JSONObject response) {
		ArrayList<Offer> offers = null;
		Exception exception = null;
		try {
			offers = getOffersFromJson(response);
		} catch (JSONException e) {
			e.printStackTrace();
			exception = e;
		} finally {
			// The finally block gives done exactly one call, with either the list or null plus the
			// JSONException.
			done(offers, exception);
		}
	}

	private ArrayList<Offer> getOffersFromJson(JSONObject response) throws JSONException {
		ArrayList<Offer> offers = null;
		// With org.json, getJSONArray throws JSONException when the key is missing or is not an
		// array.
		JSONArray jsonOffers = response.getJSONArray(OFFERS_KEY);
		if (jsonOffers != null) {
			offers = new ArrayList<Offer>();
			for (int i = 0; i < jsonOffers.length(); i++) {
				JSONObject jsonOffer = jsonOffers.getJSONObject(i);
				Offer currOffer = new Offer(jsonOffer);
				offers.add(currOffer);
			}
		}
		return offers;
	}


	@SuppressWarnings("finally")
	private void parseOffersGrouped(JSONObject response) {
		ArrayList<OfferGroup> offerGroups = null;
		Exception exception = null;
		try {
			ArrayList<Offer> offers = getOffersFromJson(response);

			offerGroups = new ArrayList<OfferGroup>();
			OfferGroup currOfferGroup = null;

			// Only adjacent offers that share a group id are merged, so order matters. Ids A,A,B,A
			// give groups A(2), B(1), A(1): i=2 closes the first A, and i=3 closes B and adds the
			// final A because it is the last index.
			for (int i = 0; i < offers.size(); i++) {
				Offer currOffer = offers.get(i);
				if (i == 0)
					currOfferGroup = new OfferGroup(currOffer.getOfferGroupId());

				if (currOfferGroup.getOfferGroupId().equals(currOffer.getOfferGroupId())) {
					currOfferGroup.addOffer(currOffer);
					if (i == offers.size() - 1) {
						offerGroups.add(currOfferGroup);
					}
				} else {
					offerGroups.add(currOfferGroup);
					currOfferGroup = new OfferGroup(currOffer.getOfferGroupId());
					currOfferGroup.addOffer(currOffer);
					if (i == offers.size() - 1) {
						offerGroups.add(currOfferGroup);
					}
				}
			}
			
			// Reordering happens only when the first group's top offer is RETAIL_ME_NOT and the
			// last group's top offer is SPOTZOT.
			if (offerGroups.size() > 0 
					&& offerGroups.get(0).getTopOffer().getProvider() == Offer.Provider.RETAIL_ME_NOT
					&& offerGroups.get(offerGroups.size() - 1).getTopOffer().getProvider() == Offer.Provider.SPOTZOT) {
				offerGroups = shuffleRMN(offerGroups);
			}
	
		} catch (JSONException e) {
			e.printStackTrace();
			exception = e;
		} finally {
			done(offerGroups, exception);
		}
	}
	
	//Moves the RetailMeNot offer groups at the top of the list
	//to random positions after the first one
	private ArrayList<OfferGroup> shuffleRMN(ArrayList<OfferGroup> offerGroups) {
		//take the leading RMN offer groups out of the list
		ArrayList<OfferGroup> rMNOffers = new ArrayList<OfferGroup>();
		Iterator<OfferGroup> iterator = offerGroups.iterator();
		while (iterator.hasNext()) {
			OfferGroup current = iterator.next();
			if (current.getTopOffer().getProvider() == Offer.Provider.RETAIL_ME_NOT) {
				rMNOffers.add(current);
				iterator.remove();
			} else {
				break;
			}
		}
		if (rMNOffers.size() > 0) {
			Random rand = new Random();
			int offerGroupSize = offerGroups.size();
			for (OfferGroup rMNOffer : rMNOffers) {
				if (offerGroupSize < 1) {
					offerGroups.add(rMNOffer);
				} else {
					// The bound stays at the size after removal, so inserted groups land among the
					// earlier positions, and at the end only when a single group was left.
					int insertAtIndex = rand.nextInt(offerGroupSize);
					// Index 0 is bumped to 1, so a moved group never regains the top spot. With
					// two groups left, nextInt(2) yields 0 or 1, and every moved group goes in at
					// index 1.
					if (insertAtIndex == 0) insertAtIndex++;
					offerGroups.add(insertAtIndex, rMNOffer);
				}
			}
		}
		return offerGroups;
	}

}
