/*
 * Holds one offer from the offers server and moves it between JSON and Android Parcels. The JSON
 * constructor reads each key through optString, so absent, JSON-null and "null" values fall back
 * to defaults. It also maps the nested contentProvider object to a Provider, maps the carrier text
 * to ValidCarriers, and builds OfferAddress entries from offerAddresses. writeToParcel and the
 * private Parcel constructor must keep the same field order, and each OfferAddress is parceled
 * inside its offer through its own CREATOR. The has* checks treat null, empty and "null" text
 * alike through hasText.
 */
package com.solnodor.eureka;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An offer as sent by the offers server. Absent text fields are "", absent urls and codes null.
 * Two offers are equal when their numeric ids are.
 */
public class Offer implements Parcelable {

	/**
	 * Each constant carries the code the server sends; RETAIL_ME_NOT is the only one whose code
	 * differs from its name.
	 */
	public enum Provider {
		SPRINT("SPRINT"), GAMELOFT("GAMELOFT"), RETAIL_ME_NOT("RMN"), SPOTZOT("SPOTZOT"),
		VALPAK("VALPAK"), SAVINGS_COM("SAVINGS_COM"), LANTERN("LANTERN"), EBAY("EBAY");

		private final String mCode;

		Provider(String code) {
			mCode = code;
		}

		/**
		 * Matches the server's code or the constant's name; anything else is SPRINT, the
		 * carrier's own offers.
		 */
		public static Provider fromCode(String code) {
			// The comparison ignores case and accepts either the code or the name, so "rmn" and
			// "retail_me_not" both give RETAIL_ME_NOT. A null code matches nothing, because
			// equalsIgnoreCase(null) is false.
			for (Provider p : values()) {
				if (p.mCode.equalsIgnoreCase(code) || p.name().equalsIgnoreCase(code)) return p;
			}
			return SPRINT;
		}
	}

	public enum ValidCarriers {
		ALL, SPRINT_ONLY, NON_SPRINT
	}

	private static final String KEY_ID = "id";
	private static final String KEY_OFFER_ID = "offerId";
	private static final String KEY_OFFER_GROUP_ID = "offerGroupId";
	private static final String KEY_COUPON_ID = "couponId";
	private static final String KEY_VENDOR = "vendor";
	private static final String KEY_TITLE = "title";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_MEDIA_URL = "mediaUrl";
	private static final String KEY_VENDOR_LOGO = "vendorLogoUrl";
	private static final String KEY_BEGIN = "beginTs";
	private static final String KEY_END = "endTs";
	private static final String KEY_BARCODE_TYPE = "barCodeType";
	private static final String KEY_BARCODE = "barCode";
	private static final String KEY_PROMO_CODE = "promoCode";
	private static final String KEY_RATING = "rating";
	private static final String KEY_CONTENT_PROVIDER = "contentProvider";
	private static final String KEY_PROVIDER = "provider";
	private static final String KEY_PUBLISHED_URL = "publishedUrl";
	private static final String KEY_TERMS = "termsAndConditions";
	private static final String KEY_RULES = "rules";
	private static final String KEY_ADDRESSES = "offerAddresses";
	private static final String KEY_FEATURED = "featured";
	private static final String KEY_REDEMPTION_TYPE = "redemptionType";
	private static final String KEY_DEAL_MSRP = "dealMsrp";
	private static final String KEY_DEAL_PRICE = "dealPrice";
	private static final String KEY_HOT = "hot";
	private static final String KEY_ONE_TIME_USE = "oneTimeUse";
	private static final String KEY_CARRIER = "carrier";

	/**
	 * Read from "id", and 0 when absent. equals and hashCode rest on this field alone.
	 */
	private int mId;
	/**
	 * Text fields start as "" and urls and codes as null, matching the JSON constructor's
	 * fallbacks. So an Offer from the empty constructor looks like one parsed from an empty JSON
	 * object, with provider SPRINT and carriers ALL.
	 */
	private String mOfferId = "";
	private String mOfferGroupId = "";
	private String mCouponId;
	private String mVendor = "";
	private String mTitle = "";
	private String mDescription = "";
	private String mMediaUrl;
	private String mVendorLogo;
	/**
	 * Milliseconds since the epoch; the JSON constructor leaves 0 when beginTs or endTs is absent.
	 */
	private long mBeginDateMillis;
	private long mExpirationDateMillis;
	private String mBarcodeType;
	private String mBarcode;
	private String mPromoCode;
	private int mRating;
	private Provider mProvider = Provider.SPRINT;
	private String mPublishedUrl;
	private String mTerms;
	private String mRules;
	/**
	 * Both setAddresses methods keep this non-null: the array setter swaps null for an empty
	 * array, and the JSON setter always allocates one.
	 */
	private OfferAddress[] mAddresses = new OfferAddress[0];
	private boolean mFeatured;
	private int mRedemptionType;
	private String mDealMsrp;
	private String mDealPrice;
	private boolean mIsHot;
	private boolean mIsOneTimeUse;
	private ValidCarriers mValidCarriers = ValidCarriers.ALL;
	/**
	 * Not read from JSON; it is set only through setSaved and carried through parcels.
	 */
	private boolean mSaved;

	public Offer() {
	}

	public Offer(JSONObject json) throws JSONException {
		// optInt, optLong and optBoolean give 0 or false for absent or unconvertible values, so
		// missing numbers and flags never throw.
		mId = json.optInt(KEY_ID);
		mOfferId = optString(json, KEY_OFFER_ID, "");
		// An offer without a group is a group of its own.
		mOfferGroupId = optString(json, KEY_OFFER_GROUP_ID, mOfferId);
		mCouponId = optString(json, KEY_COUPON_ID, null);
		mVendor = optString(json, KEY_VENDOR, "");
		mTitle = optString(json, KEY_TITLE, "");
		mDescription = optString(json, KEY_DESCRIPTION, "");
		mMediaUrl = optString(json, KEY_MEDIA_URL, null);
		mVendorLogo = optString(json, KEY_VENDOR_LOGO, null);
		mBeginDateMillis = json.optLong(KEY_BEGIN);
		mExpirationDateMillis = json.optLong(KEY_END);
		mBarcodeType = optString(json, KEY_BARCODE_TYPE, null);
		mBarcode = optString(json, KEY_BARCODE, null);
		mPromoCode = optString(json, KEY_PROMO_CODE, null);
		mRating = json.optInt(KEY_RATING);
		JSONObject contentProvider = json.optJSONObject(KEY_CONTENT_PROVIDER);
		// The provider sits in a nested contentProvider object. When that object is absent,
		// fromCode(null) gives SPRINT.
		mProvider = Provider.fromCode(contentProvider == null ? null
				: optString(contentProvider, KEY_PROVIDER, null));
		mPublishedUrl = optString(json, KEY_PUBLISHED_URL, null);
		mTerms = optString(json, KEY_TERMS, null);
		mRules = optString(json, KEY_RULES, null);
		setAddresses(json.optJSONArray(KEY_ADDRESSES));
		mFeatured = json.optBoolean(KEY_FEATURED);
		mRedemptionType = json.optInt(KEY_REDEMPTION_TYPE);
		mDealMsrp = optString(json, KEY_DEAL_MSRP, null);
		mDealPrice = optString(json, KEY_DEAL_PRICE, null);
		mIsHot = json.optBoolean(KEY_HOT);
		mIsOneTimeUse = json.optBoolean(KEY_ONE_TIME_USE);
		// The carrier text must equal a constant's name exactly, case included. "SPRINT_ONLY"
		// gives SPRINT_ONLY, while "sprint_only" or an absent key gives ALL.
		String carrier = optString(json, KEY_CARRIER, "");
		mValidCarriers = ValidCarriers.SPRINT_ONLY.name().equals(carrier) ? ValidCarriers.SPRINT_ONLY
				: ValidCarriers.NON_SPRINT.name().equals(carrier) ? ValidCarriers.NON_SPRINT
				: ValidCarriers.ALL;
	}

	/**
	 * A missing key, JSON null and the text "null" all give the fallback.
	 */
	private static String optString(JSONObject json, String key, String fallback) {
		// isNull is true both for a missing key and for JSON null. Otherwise optString turns any
		// value into its text, so a number 42 comes back as "42".
		String value = json.isNull(key) ? null : json.optString(key, null);
		return (value == null || value.equals("null")) ? fallback : value;
	}

	private static boolean hasText(String s) {
		// Used by every has* method, so null, "" and the text "null" all count as absent.
		return s != null && s.length() > 0 && !s.equals("null");
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getOfferId() {
		return mOfferId;
	}

	public void setOfferId(String offerId) {
		mOfferId = offerId;
	}

	public String getOfferGroupId() {
		return mOfferGroupId;
	}

	public String getCouponId() {
		return mCouponId;
	}

	public void setCouponId(String couponId) {
		mCouponId = couponId;
	}

	public String getVendor() {
		return mVendor;
	}

	public void setVendor(String vendor) {
		mVendor = vendor;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public boolean hasMediaUrl() {
		return hasText(mMediaUrl);
	}

	public String getMediaUrl() {
		return mMediaUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		mMediaUrl = mediaUrl;
	}

	public boolean hasVendorLogo() {
		return hasText(mVendorLogo);
	}

	public String getVendorLogo() {
		return mVendorLogo;
	}

	public void setVendorLogo(String vendorLogo) {
		mVendorLogo = vendorLogo;
	}

	public long getBeginDateMillis() {
		return mBeginDateMillis;
	}

	public void setBeginDateMillis(long beginDateMillis) {
		mBeginDateMillis = beginDateMillis;
	}

	/**
	 * Returns a new Date on each call, so changing it leaves the offer untouched.
	 */
	public Date getExpirationDate() {
		return new Date(mExpirationDateMillis);
	}

	public long getExpirationDateMillis() {
		return mExpirationDateMillis;
	}

	public void setExpirationDateMillis(long expirationDateMillis) {
		mExpirationDateMillis = expirationDateMillis;
	}

	public boolean isExpired() {
		// An offer parsed without endTs keeps 0 here and so always counts as expired.
		return mExpirationDateMillis < System.currentTimeMillis();
	}

	public String getBarcodeType() {
		return mBarcodeType;
	}

	public void setBarcodeType(String barcodeType) {
		mBarcodeType = barcodeType;
	}

	public String getBarcode() {
		return mBarcode;
	}

	public void setBarcode(String barcode) {
		mBarcode = barcode;
	}

	public boolean hasPromoCode() {
		return hasText(mPromoCode);
	}

	public String getPromoCode() {
		return mPromoCode;
	}

	public void setPromoCode(String promoCode) {
		mPromoCode = promoCode;
	}

	public int getRating() {
		return mRating;
	}

	public void setRating(int rating) {
		mRating = rating;
	}

	public Provider getProvider() {
		return mProvider;
	}

	public void setProvider(Provider provider) {
		mProvider = provider;
	}

	public String getPublishedUrl() {
		return mPublishedUrl;
	}

	public void setPublishedUrl(String publishedUrl) {
		mPublishedUrl = publishedUrl;
	}

	public boolean hasTerms() {
		return hasText(mTerms);
	}

	public String getTerms() {
		return mTerms;
	}

	public void setTerms(String terms) {
		mTerms = terms;
	}

	public boolean hasRules() {
		return hasText(mRules);
	}

	public String getRules() {
		return mRules;
	}

	public void setRules(String rules) {
		mRules = rules;
	}

	public boolean hasAddress() {
		return mAddresses.length > 0;
	}

	public OfferAddress[] getAddresses() {
		// Returns the stored array itself, so changes to its entries show in the offer.
		return mAddresses;
	}

	public OfferAddress getAddressAt(int index) {
		// index must lie within getAddresses(), or the array access throws.
		return mAddresses[index];
	}

	public void setAddresses(OfferAddress[] addresses) {
		mAddresses = addresses == null ? new OfferAddress[0] : addresses;
	}

	/**
	 * Reads the same form getAddressesJson writes; null gives no addresses.
	 */
	public void setAddresses(JSONArray addresses) {
		// An element that is not an object becomes an address built from an empty object. This
		// keeps the array length and indexes equal to the JSON's, which the addressIndex of
		// EurekaCore.getValpakRedemptionCode relies on.
		int count = addresses == null ? 0 : addresses.length();
		mAddresses = new OfferAddress[count];
		for (int i = 0; i < count; i++) {
			JSONObject address = addresses.optJSONObject(i);
			mAddresses[i] = new OfferAddress(address == null ? new JSONObject() : address);
		}
	}

	public JSONArray getAddressesJson() throws JSONException {
		// Inverse of setAddresses(JSONArray): each address goes through toJson, in array order.
		JSONArray addresses = new JSONArray();
		for (OfferAddress address : mAddresses) {
			addresses.put(address.toJson());
		}
		return addresses;
	}

	public boolean isFeatured() {
		return mFeatured;
	}

	public void setFeatured(boolean featured) {
		mFeatured = featured;
	}

	public int getRedemptionType() {
		return mRedemptionType;
	}

	public void setRedemptionType(int redemptionType) {
		mRedemptionType = redemptionType;
	}

	public String getDealMsrp() {
		return mDealMsrp;
	}

	public void setDealMsrp(String dealMsrp) {
		mDealMsrp = dealMsrp;
	}

	public String getDealPrice() {
		return mDealPrice;
	}

	public void setDealPrice(String dealPrice) {
		mDealPrice = dealPrice;
	}

	public boolean isHot() {
		return mIsHot;
	}

	public void setIsHot(boolean isHot) {
		mIsHot = isHot;
	}

	public boolean isOneTimeUse() {
		return mIsOneTimeUse;
	}

	public void setIsOneTimeUse(boolean isOneTimeUse) {
		mIsOneTimeUse = isOneTimeUse;
	}

	public ValidCarriers getValidCarriers() {
		return mValidCarriers;
	}

	public boolean isSaved() {
		return mSaved;
	}

	public void setSaved(boolean saved) {
		mSaved = saved;
	}

	@Override
	public boolean equals(Object o) {
		// Only ids are compared, so two offers both parsed without "id" hold 0, compare equal and
		// share hash 0.
		return o instanceof Offer && ((Offer) o).mId == mId;
	}

	@Override
	public int hashCode() {
		return mId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Parcel values have no names, so this order must match the Parcel constructor exactly. A
		// new field has to be added at the same place in both.
		out.writeInt(mId);
		out.writeString(mOfferId);
		out.writeString(mOfferGroupId);
		out.writeString(mCouponId);
		out.writeString(mVendor);
		out.writeString(mTitle);
		out.writeString(mDescription);
		out.writeString(mMediaUrl);
		out.writeString(mVendorLogo);
		out.writeLong(mBeginDateMillis);
		out.writeLong(mExpirationDateMillis);
		out.writeString(mBarcodeType);
		out.writeString(mBarcode);
		out.writeString(mPromoCode);
		out.writeInt(mRating);
		// The provider travels as its constant name, or null, and comes back through valueOf.
		out.writeString(mProvider == null ? null : mProvider.name());
		out.writeString(mPublishedUrl);
		out.writeString(mTerms);
		out.writeString(mRules);
		// Addresses go through OfferAddress.writeToParcel and are read back with
		// OfferAddress.CREATOR.
		out.writeTypedArray(mAddresses, flags);
		// Booleans travel as 1 or 0 and are read back by comparing with 1.
		out.writeInt(mFeatured ? 1 : 0);
		out.writeInt(mRedemptionType);
		out.writeString(mDealMsrp);
		out.writeString(mDealPrice);
		out.writeInt(mIsHot ? 1 : 0);
		out.writeInt(mIsOneTimeUse ? 1 : 0);
		// Both constructors set mValidCarriers and it has no setter, so name() has a value to
		// write here.
		out.writeString(mValidCarriers.name());
		out.writeInt(mSaved ? 1 : 0);
	}

	private Offer(Parcel in) {
		mId = in.readInt();
		mOfferId = in.readString();
		mOfferGroupId = in.readString();
		mCouponId = in.readString();
		mVendor = in.readString();
		mTitle = in.readString();
		mDescription = in.readString();
		mMediaUrl = in.readString();
		mVendorLogo = in.readString();
		mBeginDateMillis = in.readLong();
		mExpirationDateMillis = in.readLong();
		mBarcodeType = in.readString();
		mBarcode = in.readString();
		mPromoCode = in.readString();
		mRating = in.readInt();
		String provider = in.readString();
		// A null name stays null, which keeps any null set through setProvider. valueOf throws on
		// a name that is not a constant.
		mProvider = provider == null ? null : Provider.valueOf(provider);
		mPublishedUrl = in.readString();
		mTerms = in.readString();
		mRules = in.readString();
		mAddresses = in.createTypedArray(OfferAddress.CREATOR);
		mFeatured = in.readInt() == 1;
		mRedemptionType = in.readInt();
		mDealMsrp = in.readString();
		mDealPrice = in.readString();
		mIsHot = in.readInt() == 1;
		mIsOneTimeUse = in.readInt() == 1;
		mValidCarriers = ValidCarriers.valueOf(in.readString());
		mSaved = in.readInt() == 1;
	}

	/**
	 * Android looks up this field by name to rebuild Offers, and arrays of them, from parcels.
	 */
	public static final Parcelable.Creator<Offer> CREATOR = new Parcelable.Creator<Offer>() {
		public Offer createFromParcel(Parcel in) {
			return new Offer(in);
		}

		public Offer[] newArray(int size) {
			return new Offer[size];
		}
	};

	/**
	 * One store of an offer. Absent fields are null, absent coordinates 0.
	 */
	public static class OfferAddress implements Parcelable {

		private static final String KEY_ID = "id";
		private static final String KEY_ADDRESS_ID = "addressId";
		private static final String KEY_STREET = "streetName";
		private static final String KEY_CITY = "city";
		private static final String KEY_STATE = "state";
		private static final String KEY_ZIP = "zip";
		private static final String KEY_LAT = "latitude";
		private static final String KEY_LON = "longitude";
		private static final String KEY_PHONE = "phoneNumber";

		private int mId;
		private String mAddressId;
		private String mStreetName;
		private String mCity;
		private String mState;
		private String mZip;
		private double mLat;
		private double mLon;
		private String mPhoneNumber;

		public OfferAddress(JSONObject json) {
			mId = json.optInt(KEY_ID);
			// Uses Offer's optString, so JSON null and the text "null" give null here as well.
			mAddressId = optString(json, KEY_ADDRESS_ID, null);
			mStreetName = optString(json, KEY_STREET, null);
			mCity = optString(json, KEY_CITY, null);
			mState = optString(json, KEY_STATE, null);
			mZip = optString(json, KEY_ZIP, null);
			// optDouble gives 0 when the key is absent or not a number, which isMappable reads as
			// having no coordinates.
			mLat = json.optDouble(KEY_LAT, 0);
			mLon = json.optDouble(KEY_LON, 0);
			mPhoneNumber = optString(json, KEY_PHONE, null);
		}

		/**
		 * JSONObject.put with a null value removes the key. Absent fields are therefore left out,
		 * and the constructor reads them back as null.
		 */
		JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			json.put(KEY_ID, mId);
			json.put(KEY_ADDRESS_ID, mAddressId);
			json.put(KEY_STREET, mStreetName);
			json.put(KEY_CITY, mCity);
			json.put(KEY_STATE, mState);
			json.put(KEY_ZIP, mZip);
			json.put(KEY_LAT, mLat);
			json.put(KEY_LON, mLon);
			json.put(KEY_PHONE, mPhoneNumber);
			return json;
		}

		public String getAddressId() {
			return mAddressId;
		}

		public double getLat() {
			return mLat;
		}

		public double getLon() {
			return mLon;
		}

		/**
		 * A street with a city and state or with a zip, enough to find the place by address.
		 */
		public boolean hasMinimumAddress() {
			// For example, a street with only a zip passes. A street with a city but neither a
			// state nor a zip fails.
			return hasText(mStreetName) && ((hasText(mCity) && hasText(mState)) || hasText(mZip));
		}

		public boolean isMappable() {
			// Needs either a findable address or a coordinate other than 0. A place at exactly 0,0
			// with no usable address is therefore not mappable.
			return hasMinimumAddress() || mLat != 0 || mLon != 0;
		}

		/**
		 * "street, city, state zip", leaving out the parts that are absent.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// Street, then city, each added only when it has text, joined by ", ".
			for (String part : new String[] { mStreetName, mCity }) {
				if (hasText(part)) sb.append(sb.length() > 0 ? ", " : "").append(part);
			}
			// State and zip are joined by a space and trimmed, so a missing one leaves no stray
			// space. For example, street "1 Main St", no city, state "KS" and no zip give "1 Main
			// St, KS".
			String stateZip = ((hasText(mState) ? mState : "") + " " + (hasText(mZip) ? mZip : "")).trim();
			if (stateZip.length() > 0) sb.append(sb.length() > 0 ? ", " : "").append(stateZip);
			return sb.toString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// Same order as OfferAddress(Parcel).
			out.writeInt(mId);
			out.writeString(mAddressId);
			out.writeString(mStreetName);
			out.writeString(mCity);
			out.writeString(mState);
			out.writeString(mZip);
			out.writeDouble(mLat);
			out.writeDouble(mLon);
			out.writeString(mPhoneNumber);
		}

		private OfferAddress(Parcel in) {
			mId = in.readInt();
			mAddressId = in.readString();
			mStreetName = in.readString();
			mCity = in.readString();
			mState = in.readString();
			mZip = in.readString();
			mLat = in.readDouble();
			mLon = in.readDouble();
			mPhoneNumber = in.readString();
		}

		public static final Parcelable.Creator<OfferAddress> CREATOR = new Parcelable.Creator<OfferAddress>() {
			public OfferAddress createFromParcel(Parcel in) {
				return new OfferAddress(in);
			}

			public OfferAddress[] newArray(int size) {
				return new OfferAddress[size];
			}
		};
	}
}
