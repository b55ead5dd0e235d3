/*
 * Models one local event: it is built from a JSON object, carried between Android components as a
 * Parcelable, written back out as JSON for toString, and sorted by its next occurrence. Parsing
 * goes through setAttributesFromJson, which fills every field through the setters and shifts the
 * two next-occurrence timestamps from GMT into device-zone values. Parceling writes and reads the
 * same fields in one fixed order without shifting them again. A timestamp of 0 means unset
 * throughout, and the has* checks treat empty strings, and most of them the literal text "null",
 * as absent.
 */
package com.solnodor.eureka;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances sort by next occurrence through compareTo, so a list of events can be ordered soonest
 * first with Collections.sort.
 */
public class LocalEvent extends EurekaDataObject implements Parcelable, Comparable<LocalEvent> {

	public final static String PROVIDER_EVENTFUL = "EVENTFUL";
	public final static String PROVIDER_UNKNOWN = "UNKNOWN";
	public final static String PROVIDER_HOOPLA_IO = "LOCAL_RUCKUS";

	/**
	 * Android finds this static field by name to rebuild events from a Parcel; createFromParcel
	 * hands the work to the Parcel constructor.
	 */
	public static final Creator<LocalEvent> CREATOR = new Creator<LocalEvent>() {

		public LocalEvent createFromParcel(Parcel source) {
			return new LocalEvent(source);
		}

		public LocalEvent[] newArray(int size) {
			return new LocalEvent[size];
		}

	};

	/**
	 * The event type field below is kept as the raw string from the source, not as one of these
	 * constants.
	 */
	public enum EventType {
		ALL, ARTS, MUSIC, FAMILY, FOOD_DRINK, COMMUNITY, SPORTS, OTHER
	}
	private static final String KEY_EVENT_ID = "cityEventId";

	private static final String KEY_EVENT_NAME = "eventName";

	private static final String KEY_VENUE_NAME = "venueName";

	private static final String KEY_ADDRESS = "address";

	private static final String KEY_VENUE_LOGO_URL = "venueLogoUrl";
	private static final String KEY_VENUE_IMAGE_URL = "venueImage";
	private static final String KEY_EVENT_IMAGE_URL = "eventImage";

	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_VENUE_ID = "venueId";
	private static final String KEY_WEBSITE_URL = "websiteUrl";
	private static final String KEY_TICKET_URL = "ticketUrl";
	private static final String KEY_EVENT_TYPE = "eventType";
	private static final String KEY_COST = "cost";
	private static final String KEY_LAT = "latitude";
	private static final String KEY_LON = "longitude";
	private static final String KEY_START = "beginTs";
	private static final String KEY_END = "endTs";
	private static final String KEY_NEXT_OCCURRENCE = "nextOccurrenceTs";
	private static final String KEY_NEXT_OCCURRENCE_END = "nextOccurrenceEndTs";
	private static final String KEY_RECURRING = "recurring";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_CONTENT_PROVIDER = "contentProvider";
	protected static final String KEY_PROVIDER = "provider";
	private static final String KEY_PROVIDER_URL = "providerUrl";
	private static final String PROVIDER_URL_EVENTFUL = "http://eventful.com";
	private static final String PROVIDER_URL_HOOPLA_IO = "http://hoopla.io";
	private static final String PROVIDER_URL_NONE = "";

	private String mEventId;
	private String mEventName;
	private String mVenueId;
	private String mVenueName;
	private String mAddress;
	private String mDescription;
	private String mVenueLogoUrl;
	private String mVenueImageUrl;
	private String mEventImageUrl;
	private String mEventType;
	private String mWebsiteUrl;
	private String mTicketUrl;
	private String mCost;
	private String mEmail;
	private String mPhone;
	private String mProvider;
	private String mProviderUrl;
	private double mLat;
	private double mLon;
	private long mStartTime;
	private long mEndTime;
	private long mNextOccurrence;
	private long mNextOccurrenceEnd;
	private boolean mRecurring;

	/**
	 * Marks an unset timestamp, so an event really set to the epoch instant cannot be told apart
	 * from one with no time.
	 */
	private static final long NULL_LONG_VALUE = 0;

	public LocalEvent() {
	}

	public LocalEvent(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * A missing key or a wrong type stops the fill partway, leaving the later fields at their
	 * defaults rather than failing the constructor.
	 */
	public LocalEvent(JSONObject eventJsonObject) {
		setAttributesFromJson(eventJsonObject);
	}

	private void setAttributesFromJson(JSONObject eventJsonObject) {
		try {
			setEventId(eventJsonObject.getString(KEY_EVENT_ID));
			setEventName(eventJsonObject.getString(KEY_EVENT_NAME));
			// A JSON null read as a string arrives as the text "null", which is turned into an
			// empty description; "&nbsp;" entities are turned into spaces first.
			String description = eventJsonObject.getString(KEY_DESCRIPTION).replaceAll("&nbsp;", " ");
			if (description.equals("null")) {
				description = "";
			}
			setDescription(description);
			setVenueName(eventJsonObject.getString(KEY_VENUE_NAME));
			setVenueId(eventJsonObject.getString(KEY_VENUE_ID));
			setAddress(eventJsonObject.getString(KEY_ADDRESS));
			setVenueLogoUrl(eventJsonObject.getString(KEY_VENUE_LOGO_URL));
			setVenueImageUrl(eventJsonObject.getString(KEY_VENUE_IMAGE_URL));
			setEventImageUrl(eventJsonObject.getString(KEY_EVENT_IMAGE_URL));
			setWebsiteUrl(eventJsonObject.getString(KEY_WEBSITE_URL));
			setTicketUrl(eventJsonObject.getString(KEY_TICKET_URL));
			setEventType(eventJsonObject.getString(KEY_EVENT_TYPE));
			setCost(eventJsonObject.getString(KEY_COST));
			setLat(eventJsonObject.getDouble(KEY_LAT));
			setLon(eventJsonObject.getDouble(KEY_LON));
			// Start and end are stored exactly as parsed, unlike the two next-occurrence values
			// below, which are zone-shifted.
			setStartTime(parseJsonLong(eventJsonObject.getString(KEY_START)));
			setEndTime(parseJsonLong(eventJsonObject.getString(KEY_END)));
			// parseJsonLong maps null, empty or "null" to 0 first, and the FromGMT setters keep
			// that 0 unshifted.
			setNextOccurrenceFromGMT(parseJsonLong(eventJsonObject.getString(KEY_NEXT_OCCURRENCE)));
			setNextOccurrenceEndFromGMT(parseJsonLong(eventJsonObject.getString(KEY_NEXT_OCCURRENCE_END)));
			setRecurring(eventJsonObject.getBoolean(KEY_RECURRING));

			setEmail(eventJsonObject.getString(KEY_EMAIL));
			setPhone(eventJsonObject.getString(KEY_PHONE));

			// The provider code sits in a nested object; its URL is not read from JSON but chosen
			// below from the code.
			String provider = eventJsonObject.getJSONObject(KEY_CONTENT_PROVIDER).getString(KEY_PROVIDER);
			setProvider(provider);

			// Any provider code other than the two known constants, including PROVIDER_UNKNOWN,
			// gets the empty URL.
			if (provider.equals(PROVIDER_HOOPLA_IO)) {
				setProviderUrl(PROVIDER_URL_HOOPLA_IO);
			} else if (provider.equals(PROVIDER_EVENTFUL)) {
				setProviderUrl(PROVIDER_URL_EVENTFUL);
			} else {
				setProviderUrl(PROVIDER_URL_NONE);
			}

		} catch (JSONException e) {
			// Fields set before the failing key keep their values; nothing is rethrown.
			e.printStackTrace();
		}
	}

	public String getEventId() {
		return mEventId;
	}

	public void setEventId(String mEventId) {
		this.mEventId = mEventId;
	}

	public String getEventName() {
		return mEventName;
	}

	public void setEventName(String mEventName) {
		this.mEventName = mEventName;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public String getVenueName() {
		return mVenueName;
	}

	public void setVenueName(String mVenueName) {
		this.mVenueName = mVenueName;
	}

	public String getVenueId() {
		return mVenueId;
	}

	public void setVenueId(String mVenueId) {
		this.mVenueId = mVenueId;
	}

	/**
	 * Unlike isValidString, this matches "null" case-sensitively, so "NULL" counts as an address.
	 */
	public boolean hasAddress() {
		return (getAddress() != null && getAddress().length() > 0 && !getAddress().equals("null"));
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String mAddress) {
		this.mAddress = mAddress;
	}

	public String getVenueLogoUrl() {
		return mVenueLogoUrl;
	}

	public void setVenueLogoUrl(String mVenueLogoUrl) {
		this.mVenueLogoUrl = mVenueLogoUrl;
	}

	public String getVenueImageUrl() {
		return mVenueImageUrl;
	}

	public void setVenueImageUrl(String mVenueImageUrl) {
		this.mVenueImageUrl = mVenueImageUrl;
	}

	/**
	 * Checks only null and empty, since the setter already turns the text "null" into "".
	 */
	public boolean hasEventImageUrl() {
		return mEventImageUrl != null && mEventImageUrl.length() > 0;
	}

	public String getEventImageUrl() {
		return mEventImageUrl;
	}

	public void setEventImageUrl(String eventImageUrl) {
		// A null argument, such as readFromParcel passes for an unset url, stays null.
		mEventImageUrl = ("null".equals(eventImageUrl) ? "" : eventImageUrl);
	}

	public String getWebsiteUrl() {
		return mWebsiteUrl;
	}

	public void setWebsiteUrl(String mWebsiteUrl) {
		this.mWebsiteUrl = mWebsiteUrl;
	}

	public boolean hasWebsiteUrl() {
		return isValidString(getWebsiteUrl());
	}

	public String getTicketUrl() {
		return mTicketUrl;
	}

	public void setTicketUrl(String mTicketUrl) {
		this.mTicketUrl = mTicketUrl;
	}

	public boolean hasTicketUrl() {
		return isValidString(getTicketUrl());
	}

	public String getEventType() {
		return mEventType;
	}

	public void setEventType(String mEventType) {
		this.mEventType = mEventType;
	}

	public String getCost() {
		return mCost;
	}

	public void setCost(String mCost) {
		this.mCost = mCost;
	}

	public boolean hasCost() {
		return isValidString(getCost());
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String mEmail) {
		this.mEmail = mEmail;
	}

	public boolean hasEmail() {
		return isValidString(getEmail());
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String mPhone) {
		this.mPhone = mPhone;
	}

	public boolean hasPhone() {
		return isValidString(getPhone());
	}

	public String getProvider() {
		return mProvider;
	}

	public void setProvider(String mProvider) {
		this.mProvider = mProvider;
	}

	public String getProviderUrl() {
		return mProviderUrl;
	}

	public void setProviderUrl(String mProviderUrl) {
		this.mProviderUrl = mProviderUrl;
	}

	public double getLat() {
		return mLat;
	}

	public void setLat(double mLat) {
		this.mLat = mLat;
	}

	public double getLon() {
		return mLon;
	}

	public void setLon(double mLon) {
		this.mLon = mLon;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public void setStartTime(long mStartTime) {
		this.mStartTime = mStartTime;
	}

	public Date getStartDate() {
		return new Date(getStartTime());
	}

	public long getEndTime() {
		return mEndTime;
	}

	public void setEndTime(long mEndTime) {
		this.mEndTime = mEndTime;
	}

	public Date getEndDate() {
		return new Date(getEndTime());
	}

	/**
	 * With neither next-occurrence time set, the event counts as all-day.
	 */
	public boolean isAllDay() {
		boolean allDay = true;

		long nextOccurence = getNextOccurrence();
		long nextOccurenceEnd = getNextOccurrenceEnd();

		if (hasNextOccurrence() || hasNextOccurrenceEnd()) {
			Calendar startCal = Calendar.getInstance();
			Calendar endCal = Calendar.getInstance();
			startCal.setTimeInMillis(nextOccurence);
			endCal.setTimeInMillis(nextOccurenceEnd);

			// Both times must fall on local midnight, or the start must do so with no end set;
			// milliseconds are not checked. Example: start 00:00:00 and end 00:00:00 the next day
			// gives true, start 19:30 gives false. The second clause matters because an unset end
			// is 0, the epoch, which is midnight only in zones at UTC+0.
			allDay = isMidnight(startCal) && isMidnight(endCal) || isMidnight(startCal) && !hasNextOccurrenceEnd();
		}
		return allDay;
	}

	private boolean isMidnight(Calendar cal) {
		// Uses the default time zone from Calendar.getInstance, the same zone the shift in
		// getTimeZoneAdjustedMilliseconds applies.
		return (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0);
	}

	public boolean hasNextOccurrence() {
		return getNextOccurrence() != NULL_LONG_VALUE;
	}

	public long getNextOccurrence() {
		return mNextOccurrence;
	}

	public void setNextOccurrence(long mNextOccurrence) {
		this.mNextOccurrence = mNextOccurrence;
	}

	public void setNextOccurrenceFromGMT(long nextOccurrenceGMT) {
		// 0 must stay 0, or shifting it would give a nonzero value such as 18000000 in a UTC-5
		// zone and hasNextOccurrence would report a time.
		if (nextOccurrenceGMT != NULL_LONG_VALUE) {
			setNextOccurrence(getTimeZoneAdjustedMilliseconds(nextOccurrenceGMT));
		} else {
			setNextOccurrence(nextOccurrenceGMT);
		}
	}

	/**
	 * Shifts a GMT timestamp back by this device's raw zone offset plus the DST savings when the
	 * given instant falls in daylight time. Example: in a zone at UTC-5 with 1h DST, raw offset is
	 * -18000000 and savings 3600000, so the result is 4h later in summer and 5h later in winter.
	 */
	private long getTimeZoneAdjustedMilliseconds(long gmtTime) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(gmtTime);

		int gmtOffset = cal.getTimeZone().getRawOffset();
		// Daylight time is judged at the given instant, not now, so a winter date read in summer
		// gets no DST part.
		int dstOffset = cal.getTimeZone().inDaylightTime(cal.getTime()) ? cal.getTimeZone().getDSTSavings() : 0;

		cal.add(Calendar.MILLISECOND, -gmtOffset);
		cal.add(Calendar.MILLISECOND, -dstOffset);
		return cal.getTimeInMillis();
	}

	public Date getNextOccurrenceDate() {
		return new Date(getNextOccurrence());
	}

	public boolean hasNextOccurrenceEnd() {
		return getNextOccurrenceEnd() != NULL_LONG_VALUE;
	}

	public long getNextOccurrenceEnd() {
		return mNextOccurrenceEnd;
	}

	public void setNextOccurrenceEnd(long mNextOccurrenceEnd) {
		this.mNextOccurrenceEnd = mNextOccurrenceEnd;
	}

	public void setNextOccurrenceEndFromGMT(long nextOccurrenceEndGMT) {
		// Same rule as setNextOccurrenceFromGMT: an unset end stays 0.
		if (nextOccurrenceEndGMT != NULL_LONG_VALUE) {
			setNextOccurrenceEnd(getTimeZoneAdjustedMilliseconds(nextOccurrenceEndGMT));
		} else {
			setNextOccurrenceEnd(nextOccurrenceEndGMT);
		}

	}

	public Date getNextOccurenceEndDate() {
		return new Date(getNextOccurrenceEnd());
	}

	/**
	 * Next occurrence values go out already zone-shifted, and a null string from a getter leaves
	 * its key out, as org.json put with null removes the key.
	 */
	@Override
	protected JSONObject toJsonObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put(KEY_EVENT_ID, getEventId());
		obj.put(KEY_EVENT_NAME, getEventName());
		obj.put(KEY_DESCRIPTION, getDescription());
		obj.put(KEY_VENUE_NAME, getVenueName());
		obj.put(KEY_VENUE_ID, getVenueId());
		obj.put(KEY_ADDRESS, getAddress());
		obj.put(KEY_VENUE_LOGO_URL, getVenueLogoUrl());
		obj.put(KEY_VENUE_IMAGE_URL, getVenueImageUrl());
		obj.put(KEY_EVENT_IMAGE_URL, getEventImageUrl());
		obj.put(KEY_WEBSITE_URL, getWebsiteUrl());
		obj.put(KEY_TICKET_URL, getTicketUrl());
		obj.put(KEY_EVENT_TYPE, getEventType());
		obj.put(KEY_COST, getCost());
		// org.json refuses NaN or infinite doubles with a JSONException, which toString then
		// catches.
		obj.put(KEY_LAT, getLat());
		obj.put(KEY_LON, getLon());
		obj.put(KEY_START, getStartTime());
		obj.put(KEY_END, getEndTime());
		obj.put(KEY_NEXT_OCCURRENCE, getNextOccurrence());
		obj.put(KEY_NEXT_OCCURRENCE_END, getNextOccurrenceEnd());
		obj.put(KEY_RECURRING, isRecurring());
		obj.put(KEY_EMAIL, getEmail());
		obj.put(KEY_PHONE, getPhone());
		JSONObject contentProvider = new JSONObject();
		contentProvider.put(KEY_PROVIDER, getProvider());
		obj.put(KEY_CONTENT_PROVIDER, contentProvider);
		// The provider URL is written here although parsing derives it from the provider code
		// rather than reading this key.
		obj.put(KEY_PROVIDER_URL, getProviderUrl());
		return obj;
	}

	@Override
	public String toString() {
		String jsonString = null;
		try {
			jsonString = this.toJsonObject().toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// Falls back to the superclass text when the JSON form cannot be built.
			jsonString = super.toString();
		}
		return jsonString;
	}

	public boolean isRecurring() {
		return mRecurring;
	}

	public void setRecurring(boolean mRecurring) {
		this.mRecurring = mRecurring;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here must match readFromParcel value for value: thirteen strings, two
	 * doubles, four longs, one int, then four strings.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getEventId());
		dest.writeString(getEventName());
		dest.writeString(getDescription());
		dest.writeString(getVenueName());
		dest.writeString(getVenueId());
		dest.writeString(getAddress());
		dest.writeString(getVenueLogoUrl());
		dest.writeString(getVenueImageUrl());
		dest.writeString(getEventImageUrl());
		dest.writeString(getWebsiteUrl());
		dest.writeString(getTicketUrl());
		dest.writeString(getEventType());
		dest.writeString(getCost());
		dest.writeDouble(getLat());
		dest.writeDouble(getLon());
		dest.writeLong(getStartTime());
		dest.writeLong(getEndTime());
		// Next occurrence values are written already shifted and read back with the plain setters,
		// so a round trip does not shift them a second time.
		dest.writeLong(getNextOccurrence());
		dest.writeLong(getNextOccurrenceEnd());
		// Parcel offers no plain boolean write here, so true goes as 1 and false as 0.
		dest.writeInt((isRecurring() ? 1 : 0));
		// An email or phone that fails isValidString, such as null or "null", goes out as "" and
		// so comes back empty.
		dest.writeString((hasEmail() ? getEmail() : ""));
		dest.writeString((hasPhone() ? getPhone() : ""));
		dest.writeString(getProvider());
		dest.writeString(getProviderUrl());
	}

	/**
	 * Uses the plain setters for next occurrence, not the FromGMT ones, because the parcel holds
	 * values already shifted.
	 */
	private void readFromParcel(Parcel in) {
		setEventId(in.readString());
		setEventName(in.readString());
		setDescription(in.readString());
		setVenueName(in.readString());
		setVenueId(in.readString());
		setAddress(in.readString());
		setVenueLogoUrl(in.readString());
		setVenueImageUrl(in.readString());
		setEventImageUrl(in.readString());
		setWebsiteUrl(in.readString());
		setTicketUrl(in.readString());
		setEventType(in.readString());
		setCost(in.readString());
		setLat(in.readDouble());
		setLon(in.readDouble());
		setStartTime(in.readLong());
		setEndTime(in.readLong());
		setNextOccurrence(in.readLong());
		setNextOccurrenceEnd(in.readLong());
		// Any int other than 1 reads as not recurring.
		setRecurring(in.readInt() == 1 ? true : false);
		setEmail(in.readString());
		setPhone(in.readString());
		setProvider(in.readString());
		setProviderUrl(in.readString());
	}

	/**
	 * Orders by next occurrence ascending; events with no next occurrence hold 0 and sort first,
	 * and equal times give 0.
	 */
	@Override
	public int compareTo(LocalEvent otherEvent) {
		int result = 0;
		long otherNextOccurrence = otherEvent.getNextOccurrence();
		long thisNextOccurrence = getNextOccurrence();
		
		// Compares with < and > instead of casting the long difference to int, which could
		// overflow and flip the sign for times far apart.
		if(thisNextOccurrence < otherNextOccurrence) {
			result = -1;
		}
		else if (thisNextOccurrence > otherNextOccurrence) {
			result = 1;
		}
		
		return result;
	}
	
	/**
	 * "null" is rejected in any case, so "NULL" or "Null" also counts as absent.
	 */
	private boolean isValidString(String string) {
		return ((string != null) && (string.length() > 0) && (!string.equalsIgnoreCase("null")));
	}

	/**
	 * Null, empty or "null" in any case become NULL_LONG_VALUE; any other text must be a whole
	 * number in range, or Long.parseLong throws NumberFormatException, which the JSONException
	 * catch in setAttributesFromJson does not handle.
	 */
	private long parseJsonLong(String longStr) {
		return ((longStr == null) || (longStr.length() < 1) || (longStr.equalsIgnoreCase("null")) ? NULL_LONG_VALUE : Long
				.parseLong(longStr));
	}
}
