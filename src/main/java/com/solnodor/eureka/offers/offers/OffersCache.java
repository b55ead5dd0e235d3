package com.solnodor.eureka.offers.offers;

import com.solnodor.eureka.Offer;
import com.solnodor.eureka.OfferGroup;

import java.util.ArrayList;

/**
 * Process-wide static offer lists shared across screens; not synchronized, and may be null before
 * first load. sFeaturedOffersReceived counts the featured offers the server has returned, before
 * filtering, so the next page starts where the server's list left off; sDealsReceived,
 * sNationalOffersReceived and sLocalOffersReceived keep the grouped tabs' counts beside their
 * lists, so a tab shown from the cache pages on from there.
 */
public class OffersCache {

	public static ArrayList<OfferGroup> sCachedNationalOffers;
	public static int sNationalOffersReceived;
	public static ArrayList<OfferGroup> sCachedLocalOffers;
	public static int sLocalOffersReceived;
	public static ArrayList<Offer> sCachedFeaturedOffers;
	public static int sFeaturedOffersReceived;
	public static ArrayList<OfferGroup> sCachedDeals;
	public static int sDealsReceived;

}
