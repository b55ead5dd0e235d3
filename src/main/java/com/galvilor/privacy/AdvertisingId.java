package com.galvilor.privacy;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the device's advertising id through Google Play services and hands it to the listener.
 * Callers are on a background thread, as the Play services call requires.
 */
class AdvertisingId {

	interface AdvertisingIdListener {
		void onAdIdReady(String adid, boolean limitAdTracking);

		void onAdIdError(String error);
	}

	static void getAdvertisingId(Context context, AdvertisingIdListener listener) {
		// Any exception, including one thrown by onAdIdReady itself, reaches onAdIdError as its
		// toString text.
		try {
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
			listener.onAdIdReady(info.getId(), info.isLimitAdTrackingEnabled());
		} catch (Exception e) {
			listener.onAdIdError(e.toString());
		}
	}
}
