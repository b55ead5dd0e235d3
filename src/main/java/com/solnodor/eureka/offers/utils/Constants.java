/*
 * Holds shared constant values: contact and help addresses, store links, a default radius kept as
 * a string, menu indexes, other apps' package names and links, SDK-level checks, broadcast action
 * strings and index keys, and SharedPreferences key names.
 */
package com.solnodor.eureka.offers.utils;

import android.os.Build;

public class Constants
{
  // Utilities
  public static final String CONTACT_SUPPORT_EMAIL = "support@app-support.example";
  public static final String REQUEST_FEATURE_EMAIL = "features@app-support.example";
  public static final String HELP_URL = "http://help.app-support.example/forums/20986670";
  public static final String PLAY_STORE_LINK = "http://goo.gl/JIMnmD";
  /**
   * Matches what AppLinker's generatePlayDeeplinkUri builds for this app's package, so AppLinker
   * opens it directly without a network lookup.
   */
  public static final String PLAY_STORE_DEEP_LINK = "market://details?id=com.solnodor.eureka.offers";

  // Defaults
  public static final String DEFAULT_RADIUS = "50";

  // Menu Categories
  public static final int MENU_INDEX_OFFERS = 0;
  /**
   * The indexes run 0 to 3 with no gaps.
   */
  public static final int MENU_INDEX_LOYALTY = 1;
  public static final int MENU_INDEX_LISTS = 2;
  public static final int MENU_INDEX_EVENTS = 3;

  // Menu Category Play Store links
  public static final String EVENTS_PACKAGE_NAME = "com.solnodor.eureka.events";
  public static final String EVENTS_PLAY_STORE_LINK = "http://goo.gl/MvBERY";
  public static final String EBAY_PACKAGE_NAME = "com.ebay.mobile";
  public static final String EBAY_PLAY_STORE_LINK = "http://goo.gl/jRcBQ0";

  // OS Version check
  public static final int API_LEVEL = Build.VERSION.SDK_INT;
  /**
   * Read once when the class loads, from the running device: true below level 11 (API_HC) and, for
   * API_ABOVE_IC, from level 16 (API_JB) up.
   */
  public static final boolean API_BELOW_HC = API_LEVEL < 11 ? true : false;
  public static final boolean API_ABOVE_IC = API_LEVEL >= 16 ? true : false;

  // API Levels
  public static final int API_GB = 10;
  public static final int API_HC = 11;
  public static final int API_ICS = 14;
  public static final int API_JB = 16;

  // Receiver keys
  public static final String ACTION_SAVE_OFFER = "com.solnodor.eureka.offers.SaveOffer";
  public static final String ACTION_DELETE_OFFER = "com.solnodor.eureka.offers.DeleteOffer";
  public static final String ACTION_UPDATE_OFFER = "com.solnodor.eureka.offers.UpdateOffer";
  public static final String ACTION_EXPIRED_OFFERS_DELETED = "com.solnodor.eureka.offers.ExpiredOffersDeleted";
  public static final String SAVED_OFFER_INDEX_KEY = "SavedOfferIndex";
  public static final String DELETE_OFFER_INDEX_KEY = "DeleteOfferIndex";
  public static final String UPDATE_OFFER_INDEX_KEY = "UpdateOfferIndex";
  public static final String UPDATE_OFFER_KEY = "UpdateOffer";

  // Shared Pref keys
  public static final String AUTO_DELETE_EXPIRED_KEY = "AutoDeleteExpiredOffers";
  public static final String CHECK_GPS_KEY = "CheckGps";
  public static final String FIRST_EXPIRED_OFFER_KEY = "FirstExpiredOffer";
  public static final String EXPIRING_OFFER_KEY = "ExpiringOffer";
  public static final String EXPIRATION_ALARM_KEY = "ExpirationAlarmSet";
  public static final String EXPIRATION_POPUP_SHOWN_KEY = "ExpirationPopUpShown";
  public static final String IS_SAVED_OFFER_KEY = "IsSavedOffer";
  public static final String RECENTLY_REMOVED_OFFERS_KEY = "RecentlyRemovedOffers";
}
