/*
 * Sends analytics events through FlurryAgent, each with a string-to-string parameter map built
 * from offers, loyalty cards, lists or device info. Offer actions and offer shares are
 * deduplicated per offer: mLogRecord maps an offer id to nine flags, one per action kind, and an
 * event is sent only the first time its flag is set. Redemption actions skip the flags and are
 * sent on every call. logAction, logShared and the barcode-error method reuse the single
 * mOfferEventParams map, so all callers share both it and the flags.
 */
package com.solnodor.eureka.offers.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.flurry.android.FlurryAgent;
import com.solnodor.eureka.Offer;
import com.solnodor.eureka.offers.lists.List;
import com.solnodor.eureka.offers.loyalty.LoyaltyCard;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper {
	/**
	 * Gate checked by logFirstUseEvent, logOfferAction, logOfferShared, logTipShared and
	 * logValpakBarcodeRetrievalError; logOptInEvent, logCardAction, logListAction and logEbayClick
	 * send without checking it.
	 */
	private static final boolean FLURRY_ENABLED = true;

	// offer event parameters
	private static final String OFFER_ID = "Offer_Id";
	private static final String OFFER_VENDOR = "Offer_Vendor";
	private static final String OFFER_PARTNER = "Offer_Partner";

	// first use event and its parameters
	private static final String EVENT_FIRST_USE = "First_Use";
	private static final String CARRIER = "Carrier_Name";
	private static final String OPERATOR_CODE = "Operator_Code";

	private static final String EVENT_TIP_SHARED = "Tip_Shared";
	private static final String TIP = "Tip";
	private static final String SHARED_CHANNEL = "Shared_Channel";

	private static final String VALPAK_ADDRESS_ID = "Address_Id";
	private static final String ERROR_MESSAGE = "Error_Message";
	private static final String VALPAK_BARCODE_ERROR = "Valpak_Barcode_Error";

	private static final String LOYALTY_CARD_ID = "Card_Id";
	private static final String LOYALTY_CARD_NAME = "Card_Name";

	private static final String LIST_ID = "List_Id";
	private static final String LIST_NAME = "List_Name";
	private static final String LIST_CONTENT = "List_Content";
	
	private static final String EVENT_EBAY_CLICK = "Ebay_Link_Click";
	private static final String EBAY_INSTALLED = "Ebay_Already_Installed";
	
	/**
	 * Slot positions in each offer's flag array in mLogRecord; getLogRecordIndex maps action names
	 * onto them, and the arrays of length 9 must cover the highest index, 8.
	 */
	private static final int OFFER_PRESENTED_INDEX 		= 0;
	private static final int OFFER_VIEWED_INDEX 		= 1;
	private static final int OFFER_LIKED_INDEX 			= 2;
	private static final int OFFER_DISLIKED_INDEX		= 3;
	private static final int OFFER_UNLIKED_INDEX 		= 4;
	private static final int OFFER_UNDISLIKED_INDEX 	= 5;
	private static final int OFFER_SAVED_INDEX 			= 6;
	private static final int OFFER_DELETED_INDEX 		= 7;
	private static final int OFFER_SHARED_INDEX			= 8;

	// map to track the actions for a given offer at a session level
	private static Map<String, Boolean[]> mLogRecord;
	// reusable event params
	private static Map<String, String> mOfferEventParams = new HashMap<String, String>();

	/**
	 * The operator code is the SIM provider's MCC+MNC string from TelephonyManager, sent next to
	 * the carrier name in one EVENT_FIRST_USE event.
	 */
	public static void logFirstUseEvent(Context context) {
		if (FLURRY_ENABLED) {
			TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);			
			String  operatorCode = telMgr.getSimOperator();
			
			HashMap<String, String> carrierParams = new HashMap<String, String>();
			carrierParams.put(CARRIER, Util.getCarrierName(context));
			carrierParams.put(OPERATOR_CODE, operatorCode);
			FlurryAgent.logEvent(EVENT_FIRST_USE, carrierParams);
		}
	}
	
	public static void logOptInEvent(boolean optedIn) {
		FlurryAgent.logEvent(optedIn ? "User_Opt_In" : "User_Opt_Out");
	}

	/**
	 * Example: two Offer_Liked calls for offer id "42" create a record with flag 2 set and send
	 * one event, the second call sends nothing; a later Offer_Viewed for "42" finds flag 1 false
	 * and is sent.
	 */
	public static void logOfferAction(String actionType, Offer offer) {
		if (FLURRY_ENABLED) {
			initLogRecord();

			if (!isRedemptionAction(actionType)) {
				// for actions like viewed, like, dislike, there will be only one event per offer per session for flurry logging.
				int recordIndex = getLogRecordIndex(actionType);
				if (!mLogRecord.containsKey(offer.getOfferId())) {
					// offer not processed yet
					Boolean[] newRecords = new Boolean[9];
					for (int i = 0; i < newRecords.length; i++) {
						newRecords[i] = false;
					}
					logAction(actionType, offer);
					newRecords[recordIndex] = true;
					mLogRecord.put(offer.getOfferId(), newRecords);
				} else {
					Boolean[] records = mLogRecord.get(offer.getOfferId());
					if (records[recordIndex] == false) {
						logAction(actionType, offer);
						records[recordIndex] = true;
						mLogRecord.put(offer.getOfferId(), records);
					}
				}
			} else {
				// log all of redemption actions
				logAction(actionType, offer);			
			}
		}
	}
	
	/**
	 * The partner value is the name() of offer.getProvider(); vendor and id come straight from the
	 * offer.
	 */
	private static void logAction(String action, Offer offer) {
		mOfferEventParams.clear();
		mOfferEventParams.put(OFFER_ID, offer.getOfferId());
		mOfferEventParams.put(OFFER_VENDOR, offer.getVendor());
		mOfferEventParams.put(OFFER_PARTNER, offer.getProvider().name());
		FlurryAgent.logEvent(action, mOfferEventParams);
	}

	/**
	 * Shares the per-offer flags of logOfferAction at OFFER_SHARED_INDEX, so a share is reported
	 * once per offer id whatever the channel: sharing "42" by mail and then by SMS sends only the
	 * mail event.
	 */
	public static void logOfferShared(String offerId, String sharedChannel) {
		if (FLURRY_ENABLED) {
			initLogRecord();

			int recordIndex = OFFER_SHARED_INDEX;
			if (!mLogRecord.containsKey(offerId)) {
				// offer not processed yet
				Boolean[] newRecords = new Boolean[9];
				for (int i = 0; i < newRecords.length; i++) {
					newRecords[i] = false;
				}
				logShared(offerId, sharedChannel);
				newRecords[recordIndex] = true;
				mLogRecord.put(offerId, newRecords);
			} else {
				Boolean[] records = mLogRecord.get(offerId);
				if (records[recordIndex] == false) {
					logShared(offerId, sharedChannel);
					records[recordIndex] = true;
					mLogRecord.put(offerId, records);
				}
			}
		}
	}

	private static void logShared(String offerId, String sharedChannel) {
		mOfferEventParams.clear();
		mOfferEventParams.put(OFFER_ID, offerId);
		mOfferEventParams.put(SHARED_CHANNEL, sharedChannel);
		FlurryAgent.logEvent("Offer_Shared", mOfferEventParams);
	}

	/**
	 * Not deduplicated, and it builds its own map, so each call sends a Tip_Shared event.
	 */
	public static void logTipShared(String tip, String sharedChannel) {
		if (FLURRY_ENABLED) {
			Map<String, String> eventParams = new HashMap<String, String>();
			eventParams.put(TIP, tip);
			eventParams.put(SHARED_CHANNEL, sharedChannel);
			FlurryAgent.logEvent(EVENT_TIP_SHARED, eventParams);
		}
	}
	
	/**
	 * selectedAddressIndex picks which of the offer's addresses supplies Address_Id; the other
	 * offer parameters match logAction, with the error text added.
	 */
	public static void logValpakBarcodeRetrievalError(Offer offer, int selectedAddressIndex, String errorMessage) {
		if (FLURRY_ENABLED) {
			mOfferEventParams.clear();
			mOfferEventParams.put(OFFER_ID, offer.getOfferId());
			mOfferEventParams.put(OFFER_VENDOR, offer.getVendor());
			mOfferEventParams.put(OFFER_PARTNER, offer.getProvider().name());
			mOfferEventParams.put(VALPAK_ADDRESS_ID, offer.getAddressAt(selectedAddressIndex).getAddressId());
			mOfferEventParams.put(ERROR_MESSAGE, errorMessage);
			FlurryAgent.logEvent(VALPAK_BARCODE_ERROR, mOfferEventParams);			
		}
	}
	
	public static void logCardAction(String action, LoyaltyCard card) {
	    Map<String,String> loyaltyCardActionParams = new HashMap<String,String>();
	    loyaltyCardActionParams.put(LOYALTY_CARD_ID, String.valueOf(card.getId()));
	    loyaltyCardActionParams.put(LOYALTY_CARD_NAME, card.getName());
	    FlurryAgent.logEvent(action, loyaltyCardActionParams);
	}
	
	public static void logListAction(String action, List list) {
	    Map<String, String> listActionParams = new HashMap<String,String>();
	    listActionParams.put(LIST_ID, String.valueOf(list.getId()));
	    listActionParams.put(LIST_NAME, list.getName());
	    listActionParams.put(LIST_CONTENT, list.itemsToString());
	    FlurryAgent.logEvent(action, listActionParams);
	}
	
	public static void logEbayClick(boolean alreadyInstalled) {
	    Map<String,String> params = new HashMap<String,String>();
	    params.put(EBAY_INSTALLED, String.valueOf(alreadyInstalled));
	    FlurryAgent.logEvent(EVENT_EBAY_CLICK, params);
	}

	private static void initLogRecord() {
		if (mLogRecord == null) {
			mLogRecord = new HashMap<String, Boolean[]>();
		}
	}

	/**
	 * Any name not listed, including "Offer_Shared", falls through to OFFER_SHARED_INDEX, so such
	 * an action shares the flag that logOfferShared sets.
	 */
	private static int getLogRecordIndex(String action) {
		return	action.equals("Offer_Presented") 		? OFFER_PRESENTED_INDEX : 
				action.equals("Offer_Viewed") 			? OFFER_VIEWED_INDEX : 
				action.equals("Offer_Liked") 			? OFFER_LIKED_INDEX :
				action.equals("Offer_Disliked") 		? OFFER_DISLIKED_INDEX :
				action.equals("Offer_Unliked") 			? OFFER_UNLIKED_INDEX : 
				action.equals("Offer_Undisliked")		? OFFER_UNDISLIKED_INDEX : 
				action.equals("Offer_Saved") 			? OFFER_SAVED_INDEX :
				action.equals("Offer_Deleted") 			? OFFER_DELETED_INDEX : OFFER_SHARED_INDEX;
	}

	/**
	 * Only these three names bypass deduplication in logOfferAction.
	 */
	private static boolean isRedemptionAction(String action) {
		return 	action.equals("Offer_Redeemed_Intent") 	||
				action.equals("Offer_Redemption_Success") ||
				action.equals("Offer_Redemption_Fail");
	}
}
