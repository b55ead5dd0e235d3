/*
 * Groups four callback interfaces for saved offers: deal and national offers pass one Offer, local
 * offers pass a list, and featured offers pass nothing.
 */
package com.solnodor.eureka.offers.offers;

import com.solnodor.eureka.Offer;

import java.util.ArrayList;

public class OnOfferSavedListeners {

    public interface OnDealSavedListener {
        void onDealSaved(Offer offer);
    }

    public interface OnNationalOfferSavedListener {
        void onNationalOfferSaved(Offer offer);
    }

    public interface OnLocalOfferSavedListener {
        void onLocalOfferSaved(ArrayList<Offer> offers);
    }

    public interface OnFeaturedOfferSavedListener {
        void onFeaturedOfferSaved();
    }

}
