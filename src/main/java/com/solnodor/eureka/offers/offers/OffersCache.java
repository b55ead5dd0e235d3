package com.solnodor.eureka.offers.offers;

import com.solnodor.eureka.Offer;
import com.solnodor.eureka.OfferGroup;

import java.util.ArrayList;

/**
 * Process-wide static offer lists shared across screens; not synchronized, and may be null before
 * first load.
 */
public class OffersCache {

	public static ArrayList<OfferGroup> sCachedNationalOffers;
	public static ArrayList<OfferGroup> sCachedLocalOffers;
	public static ArrayList<Offer> sCachedFeaturedOffers;
	public static ArrayList<OfferGroup> sCachedDeals;

}
