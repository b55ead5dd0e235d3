/*
 * Ranks offers by how many of their text fields contain a keyword. They live in one static list
 * shared by every caller. setOffers() replaces that list, addOffers() appends to it, creating it
 * first if needed, and filterByKeyword() only reads it.
 */
package com.solnodor.eureka.offers.offers;

import com.solnodor.eureka.Offer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class OfferFilter {
	
	private static final String DELIM = "+";
	
	/**
	 * Null until setOffers() or addOffers() runs; every caller sees the same list.
	 */
	private static ArrayList<Offer> mOffers;
	
	public static void setOffers(ArrayList<Offer> offers) {
		mOffers = offers;
	}
	
	public static void addOffers(ArrayList<Offer> offersToAdd) {
		if (mOffers == null) {
			mOffers = new ArrayList<Offer>();
		}
		
		mOffers.addAll(offersToAdd);
	}
	
	/**
	 * Will filter the stored offers for offers 
	 * matching the keyword.
	 * 
	 * @return - {@link ArrayList} containing filtered offers.
	 */
	public static ArrayList<Offer> filterByKeyword(String keyword) {
		// Matching ignores case by upper-casing the keyword and each field. An empty keyword is
		// contained in every field, so every offer gets the top weight.
		keyword = keyword.toUpperCase();
		HashMap<Integer, ArrayList<Offer>> matchWeights = new HashMap<Integer, ArrayList<Offer>>();
		ArrayList<Offer> matches = new ArrayList<Offer>();
		
		if (mOffers != null) {
			for (int i = 0; i < mOffers.size(); i++) {
				int weight = 0;
				Offer currOffer = mOffers.get(i);
				String title = currOffer.getTitle().toUpperCase();
				String description = currOffer.getDescription().toUpperCase();
				String vendor = currOffer.getVendor().toUpperCase();
				
				// Each of title, description and vendor adds one, so weight runs 0 to 3. Example:
				// "pizza" against title "Pizza Deal" and vendor "City Pizza" gives 2.
				if (title.contains(keyword)) {
					weight++;
				} 
				
				if (description.contains(keyword)) {
					weight++;
				}
				
				if (vendor.contains(keyword)) {
					weight++;
				}
				
				if (weight > 0) {
					// Offers of equal weight share one list, in their stored order.
					if (!matchWeights.containsKey(weight)) {
						matchWeights.put(weight, new ArrayList<Offer>());
					}
					matchWeights.get(weight).add(currOffer);
				}
			}
			
			if (matchWeights.size() > 0) {
				// Keys are sorted then reversed so weight 3 comes first, and equal weights keep
				// their stored order.
				List<Integer> keys = new ArrayList<Integer>(matchWeights.keySet());
				Collections.sort(keys);
				Collections.reverse(keys);
				
				for (Integer key : keys) {
					matches.addAll(matchWeights.get(key));
				}
			}
		} else {
			// With no offers stored the result is an empty list, never null.
			matches = new ArrayList<Offer>();
		}
		
		
		return matches;
	}

}
