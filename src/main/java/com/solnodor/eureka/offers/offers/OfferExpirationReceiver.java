/*
 * Deletes each expired saved offer, logging each deletion to both loggers, when auto-deletion is
 * on. The data source is opened and closed within one onReceive().
 */
package com.solnodor.eureka.offers.offers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solnodor.eureka.EventLogger;
import com.solnodor.eureka.Offer;
import com.solnodor.eureka.offers.utils.FlurryHelper;

import java.util.ArrayList;

/**
 * Deletes the expired saved offers when auto-deletion is enabled in the preferences.
 */
public class OfferExpirationReceiver extends BroadcastReceiver {

    /**
     * Action string for intents meant to trigger this receiver.
     */
    public static final String OFFER_EXPIRATION_ACTION = "com.solnodor.eureka.offers.OfferExpiration";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("OfferExpirationReceiver", "onReceive");

        SharedPreferences prefMgr = PreferenceManager.getDefaultSharedPreferences(context);

        SavedOffersDataSource savedOffersSource = new SavedOffersDataSource(context);
        savedOffersSource.open();

        // Defaults to false, so with the preference unset the saved list is still read but nothing
        // is deleted.
        boolean deleteOffers = prefMgr.getBoolean("AutoDeleteExpiredOffers",
                false);
        // The loop deletes through the data source, not this list, so iterating it while deleting
        // is fine.
        ArrayList<Offer> allOffers = savedOffersSource.getSavedOffers();
        boolean deletedAnyOffers = false;

        for (Offer offer : allOffers) {
            if (offer.isExpired() && deleteOffers) {
                savedOffersSource.deleteSavedOffer(offer);
                deletedAnyOffers = true;

                EventLogger.log("Offer_Deleted", offer.getOfferId());
                FlurryHelper.logOfferAction("Offer_Deleted", offer);
            }
        }

        savedOffersSource.close();

        // The broadcast goes out only if at least one offer was deleted.
        if (deletedAnyOffers) {
            context.sendBroadcast(new Intent("com.solnodor.eureka.offers.ExpiredOffersDeleted"));
        }
    }
}
