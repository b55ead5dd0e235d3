/*
 * Receives expiration broadcasts and, unless the user has turned the preference off, posts a
 * notification for the offer carried in the "ExpiringOffer" extra. Tapping the notification opens
 * the offer detail screen with that offer as a one-element list at position 0, flagged as a saved
 * offer that came from a notification.
 */
package com.solnodor.eureka.offers.offers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.solnodor.eureka.Offer;
import com.solnodor.eureka.offers.R;

import java.util.ArrayList;

public class ExpirationNotificationReceiver extends BroadcastReceiver {
	public static final String EXPIRATION_NOTIFICATION_ACTION = "com.solnodor.eureka.offers.ExpirationNotification";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefMgr = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference defaults to true, so notifications show until the user opts out.
		boolean notify = prefMgr.getBoolean(context.getResources().getString(R.string.notify_expiration_preference_key), true);
		if (notify) {
			Offer expiringOffer = intent.getExtras().getParcelable("ExpiringOffer");
			if (expiringOffer != null) {
				showNotification(context, expiringOffer);
			}
		}
	}

	private void showNotification(Context context, Offer offer) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent = new Intent(context, OfferDetailActivity.class);
		ArrayList<Offer> expiringOffer = new ArrayList<Offer>(1);
		expiringOffer.add(offer);
		intent.putExtra("Offers", expiringOffer);
		intent.putExtra("offerPosition", 0);
		intent.putExtra("ComingFromNotif", true);
		intent.putExtra("SavedOffer", true);
		
		// The offer id is the request code, so pending intents for different offers stay distinct
		// instead of one reusing another's extras.
		PendingIntent pIntent = PendingIntent.getActivity(context, offer.getId(), intent, 0);
		
		Notification n  = new NotificationCompat.Builder(context)
			.setContentTitle(context.getResources().getString(R.string.offer_expiring_notification))
			.setContentText(offer.getTitle())
			.setTicker(context.getResources().getString(R.string.offer_expiring_notification))
			.setSmallIcon(R.drawable.eureka_notification)
			.setContentIntent(pIntent)
			.getNotification();
		
		// Removes the notification once the user taps it.
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// Every notification uses id 0, so a new one replaces any expiration notification still
		// showing.
		notificationManager.notify(0, n);
	}

}
