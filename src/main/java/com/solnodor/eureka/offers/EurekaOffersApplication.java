package com.solnodor.eureka.offers;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galvilor.privacy.PermissionType;
import com.galvilor.privacy.SolnodorPrivacyManager;
import com.solnodor.eureka.EurekaCore;
import com.solnodor.eureka.EventLogger;
import com.solnodor.eureka.offers.offers.OfferExpirationReceiver;
import com.solnodor.eureka.offers.privacymanager.AppStartupPrivacyCallback;

/**
 * Start-up shared by every entry (activities and receivers): the SDK and the event log are ready
 * before any of them runs.
 */
public class EurekaOffersApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // The event log reads its saved log through the SDK's data manager, so the SDK goes first
        EurekaCore.initialize(this);
        EventLogger.initialize(this);
        
        //Ask the privacy server for the user's opt-in state
        SolnodorPrivacyManager.getPermission(this, getPackageName(), PermissionType.MobileActivity,
                new AppStartupPrivacyCallback(this));
        
        scheduleOfferExpiration();
    }
    
    /**
     * Sets the daily expired-offer clean-up alarm, unless it is already pending
     */
    private void scheduleOfferExpiration()
    {
        Intent i = new Intent(this, OfferExpirationReceiver.class);
        i.setAction(OfferExpirationReceiver.OFFER_EXPIRATION_ACTION);
        
        // FLAG_NO_CREATE returns null when no matching broadcast is pending. It matches only on
        // the same request code, component and action as below.
        if (PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_NO_CREATE) == null)
        {
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The first run is a day from now. RTC does not wake the device, and inexact timing
            // lets the system shift the run.
            mgr.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                    AlarmManager.INTERVAL_DAY, pi);
        }
    }
}
