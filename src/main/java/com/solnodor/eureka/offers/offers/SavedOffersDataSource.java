/*
 * Stores saved offers in the saved_offers SQLite table and maps each Offer to and from a row. open
 * must run before any other call because it sets the database handle the queries use, and close
 * releases that handle through the helper. isOpen only reports the flag that these two methods
 * set. Inserts, updates and deletes each notify Util.backupDataChanged after writing.
 * getOfferContentValues and cursorToOffer must stay in step: each column one writes is read by the
 * other, with booleans stored as 1 or 0 and the provider stored as its enum name.
 */
package com.solnodor.eureka.offers.offers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.solnodor.eureka.Offer;
import com.solnodor.eureka.offers.utils.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SavedOffersDataSource {

    /**
     * Integer encodings for boolean columns; reads compare against TRUE_SQLITE, so any stored
     * value other than 1 reads back as false.
     */
    private static final int TRUE_SQLITE = 1, FALSE_SQLITE = 0;

    private SQLiteDatabase mDb;
    private OfferDatabaseHelper mDbHelper;
    /**
     * Projection used by every query, so cursorToOffer can find each column by name.
     */
    private String[] allColumns = OfferDatabaseHelper.ALL_COLUMNS;
    private Context mContext;

    private boolean mIsOpen = false;

    public SavedOffersDataSource(Context context) {
        mContext = context;
        mDbHelper = new OfferDatabaseHelper(context);
    }

    public void open() throws SQLException {
        mDb = mDbHelper.getWritableDatabase();
        mIsOpen = true;
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public void close() {
        mDbHelper.close();
        mIsOpen = false;
    }

    public void createSavedOffer(Offer offer) {
        mDb.insert("saved_offers", null, getOfferContentValues(offer));
        Util.backupDataChanged(mContext);
    }

    public void updateSavedOffer(Offer offer) {
        // Rows are matched on the local id column, not offer_id; if no row has that id, nothing
        // changes.
        mDb.update("saved_offers", getOfferContentValues(offer), "id=" + offer.getId(), null);
        Util.backupDataChanged(mContext);
    }

    private ContentValues getOfferContentValues(Offer offer) {

        ContentValues values = new ContentValues();

        values.put("id", offer.getId());
        values.put("offer_id", offer.getOfferId());
        values.put("coupon_id", offer.getCouponId());
        values.put("vendor", offer.getVendor());
        values.put("title", offer.getTitle());
        values.put("description", offer.getDescription());
        values.put("media_url", offer.getMediaUrl());
        values.put("vendor_logo", offer.getVendorLogo());
        values.put("begin_millis", offer.getBeginDateMillis());
        values.put("expire_millis", offer.getExpirationDateMillis());
        values.put("barcode_type", offer.getBarcodeType());
        values.put("barcode", offer.getBarcode());
        values.put("promo_code", offer.getPromoCode());
        values.put("rating", offer.getRating());
        // Stored as the enum constant's name so cursorToOffer can restore it with valueOf.
        // Renaming a constant would make existing rows fail to load.
        values.put("provider", offer.getProvider().name());
        values.put("published_url", offer.getPublishedUrl());
        values.put("terms", offer.getTerms());
        values.put("rules", offer.getRules());
        try {
            // If the addresses cannot be serialized, the key is left out: an insert then gets the
            // column default, and an update keeps the stored value.
            values.put("addresses", offer.getAddressesJson().toString());
        } catch (JSONException je) {
            je.printStackTrace();
        }
        values.put("is_featured", offer.isFeatured() ? TRUE_SQLITE : FALSE_SQLITE);
        values.put("redemption_type", offer.getRedemptionType());
        values.put("deal_msrp", offer.getDealMsrp());
        values.put("deal_price", offer.getDealPrice());
        values.put("is_hot", offer.isHot() ? TRUE_SQLITE : FALSE_SQLITE);
        values.put("is_one_time_use", offer.isOneTimeUse() ? TRUE_SQLITE : FALSE_SQLITE);

        return values;
    }

    public void deleteSavedOffer(Offer offer) {
        mDb.delete("saved_offers",
                "id = " + offer.getId(), null);
        Util.backupDataChanged(mContext);
    }

    public ArrayList<Offer> getSavedOffers() {

        ArrayList<Offer> savedOffers = new ArrayList<>();

        Cursor cursor = mDb.query("saved_offers",
                allColumns, null, null, null, null, null);

        // On an empty table, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            savedOffers.add(cursorToOffer(cursor));
            cursor.moveToNext();
        }

        cursor.close();

        return savedOffers;
    }

    public ArrayList<Offer> getSavedOffersByExpiration() {

        ArrayList<Offer> savedOffers = new ArrayList<>();

        // Orders by expire_millis ascending, SQLite's default direction, so the soonest expiry
        // comes first.
        Cursor cursor = mDb.query("saved_offers",
                allColumns, null, null, null, null, "expire_millis");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            savedOffers.add(cursorToOffer(cursor));
            cursor.moveToNext();
        }

        cursor.close();

        return savedOffers;
    }

    public Offer getSavedOffer(int offerId) {
        Cursor cursor = mDb.query("saved_offers",
                allColumns, "id = " + offerId, null, null, null, null);

        // Returns null if no row has that id.
        Offer offer = (cursor != null && cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex("id"))) ? cursorToOffer(cursor) : null;
        // The cursor is closed only after cursorToOffer has copied the row out of it.
        if (cursor != null) {
            cursor.close();
        }

        return offer;
    }

    private Offer cursorToOffer(Cursor cursor) {

        Offer offer = new Offer();

        // Columns are looked up by name, so their order in ALL_COLUMNS does not matter here.
        offer.setId(cursor.getInt(cursor.getColumnIndex("id")));
        offer.setOfferId(cursor.getString(cursor.getColumnIndex("offer_id")));
        offer.setCouponId(cursor.getString(cursor.getColumnIndex("coupon_id")));
        offer.setVendor(cursor.getString(cursor.getColumnIndex("vendor")));
        offer.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        offer.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        offer.setMediaUrl(cursor.getString(cursor.getColumnIndex("media_url")));
        offer.setVendorLogo(cursor.getString(cursor.getColumnIndex("vendor_logo")));
        offer.setBeginDateMillis(cursor.getLong(cursor.getColumnIndex("begin_millis")));
        offer.setExpirationDateMillis(cursor.getLong(cursor.getColumnIndex("expire_millis")));
        offer.setBarcodeType(cursor.getString(cursor.getColumnIndex("barcode_type")));
        offer.setBarcode(cursor.getString(cursor.getColumnIndex("barcode")));
        offer.setPromoCode(cursor.getString(cursor.getColumnIndex("promo_code")));
        offer.setRating(cursor.getInt(cursor.getColumnIndex("rating")));
        // valueOf throws IllegalArgumentException when the stored name matches no Provider
        // constant, which aborts the whole read.
        offer.setProvider(Offer.Provider.valueOf(cursor.getString(cursor.getColumnIndex("provider"))));
        offer.setPublishedUrl(cursor.getString(cursor.getColumnIndex("published_url")));
        offer.setTerms(cursor.getString(cursor.getColumnIndex("terms")));
        offer.setRules(cursor.getString(cursor.getColumnIndex("rules")));
        String addressesJsonArray = cursor.getString(cursor.getColumnIndex("addresses"));
        try {
            // On a parse failure the addresses stay as a new Offer has them, and the rest of the
            // row still loads.
            offer.setAddresses(new JSONArray(addressesJsonArray));
        } catch (JSONException je) {
            je.printStackTrace();
        }
        offer.setFeatured(cursor.getInt(cursor.getColumnIndex("is_featured")) == TRUE_SQLITE);
        offer.setRedemptionType(cursor.getInt(cursor.getColumnIndex("redemption_type")));
        offer.setDealMsrp(cursor.getString(cursor.getColumnIndex("deal_msrp")));
        offer.setDealPrice(cursor.getString(cursor.getColumnIndex("deal_price")));
        offer.setIsHot(cursor.getInt(cursor.getColumnIndex("is_hot")) == TRUE_SQLITE);
        offer.setIsOneTimeUse(cursor.getInt(cursor.getColumnIndex("is_one_time_use")) == TRUE_SQLITE);

        return offer;
    }
}
