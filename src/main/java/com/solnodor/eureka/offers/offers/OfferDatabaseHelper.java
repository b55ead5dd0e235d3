/*
 * Creates and upgrades the SQLite database that holds saved offers in a single table,
 * saved_offers. The column name constants and ALL_COLUMNS are protected so that other code in the
 * package can build its queries from them, and ALL_COLUMNS lists every column in the order the
 * create statement defines it. SQLiteOpenHelper compares DB_VERSION with the version stored on the
 * device to choose between onCreate and onUpgrade.
 */
package com.solnodor.eureka.offers.offers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OfferDatabaseHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "offers";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database with the old and
	 * new numbers.
	 */
	private static final int DB_VERSION = 10;

	// SAVED OFFERS TABLE
	protected static final String TABLE_SAVED_OFFERS = "saved_offers";
	protected static final String COLUMN_ID = "id";
	protected static final String COLUMN_OFFER_ID = "offer_id";
	protected static final String COLUMN_COUPON_ID = "coupon_id";
	protected static final String COLUMN_VENDOR = "vendor";
	protected static final String COLUMN_TITLE = "title";
	protected static final String COLUMN_DESCRIPTION = "description";
	protected static final String COLUMN_MEDIA_URL = "media_url";
	protected static final String COLUMN_VENDOR_LOGO = "vendor_logo";
	protected static final String COLUMN_BEGIN_MILLIS = "begin_millis";
	protected static final String COLUMN_EXPIRE_MILLIS = "expire_millis";
	protected static final String COLUMN_BARCODE_TYPE = "barcode_type";
	protected static final String COLUMN_BARCODE = "barcode";
	protected static final String COLUMN_PROMO_CODE = "promo_code";
	protected static final String COLUMN_RATING = "rating";
	protected static final String COLUMN_PROVIDER = "provider";
	protected static final String COLUMN_PUBLISHED_URL = "published_url";
	protected static final String COLUMN_TERMS = "terms";
	protected static final String COLUMN_RULES = "rules";
	protected static final String COLUMN_ADDRESSES = "addresses";
	protected static final String COLUMN_IS_FEATURED = "is_featured";
	protected static final String COLUMN_REDEMPTION_TYPE = "redemption_type";
	protected static final String COLUMN_DEAL_MSRP = "deal_msrp";
	protected static final String COLUMN_DEAL_PRICE = "deal_price";
	protected static final String COLUMN_DEAL_HOT = "is_hot";
	protected static final String COLUMN_IS_ONE_TIME_USE = "is_one_time_use";
	protected static final String[] ALL_COLUMNS = { COLUMN_ID, COLUMN_OFFER_ID,
			COLUMN_COUPON_ID, COLUMN_VENDOR, COLUMN_TITLE, COLUMN_DESCRIPTION,
			COLUMN_MEDIA_URL, COLUMN_VENDOR_LOGO, COLUMN_BEGIN_MILLIS,
			COLUMN_EXPIRE_MILLIS, COLUMN_BARCODE_TYPE, COLUMN_BARCODE,
			COLUMN_PROMO_CODE, COLUMN_RATING, COLUMN_PROVIDER,
			COLUMN_PUBLISHED_URL, COLUMN_TERMS, COLUMN_RULES,
			COLUMN_ADDRESSES, COLUMN_IS_FEATURED, COLUMN_REDEMPTION_TYPE,
			COLUMN_DEAL_MSRP, COLUMN_DEAL_PRICE, COLUMN_DEAL_HOT, COLUMN_IS_ONE_TIME_USE };

	/**
	 * Vendor, title and description are required; id is an integer primary key, so SQLite assigns
	 * it when a row leaves it out. Flags and times are stored as integers.
	 */
	private static final String SQL_CREATE_SAVED_OFFERS_TABLE = "create table "
			+ TABLE_SAVED_OFFERS + "(" + COLUMN_ID
			+ " integer primary key, " + COLUMN_OFFER_ID + " text, "
			+ COLUMN_COUPON_ID + " text, " + COLUMN_VENDOR + " text not null, "
			+ COLUMN_TITLE + " text not null, " + COLUMN_DESCRIPTION
			+ " text not null, " + COLUMN_MEDIA_URL + " text, "
			+ COLUMN_VENDOR_LOGO + " text, " + COLUMN_BEGIN_MILLIS
			+ " integer, " + COLUMN_EXPIRE_MILLIS + " integer, "
			+ COLUMN_BARCODE_TYPE + " text, " + COLUMN_BARCODE + " text, "
			+ COLUMN_PROMO_CODE + " text, " + COLUMN_RATING + " integer, "
			+ COLUMN_PROVIDER + " text, " + COLUMN_PUBLISHED_URL + " text, "
			+ COLUMN_TERMS + " text, " + COLUMN_RULES + " text, "
			+ COLUMN_ADDRESSES + " text, " + COLUMN_IS_FEATURED + " integer, "
			+ COLUMN_REDEMPTION_TYPE + " integer, " + COLUMN_DEAL_MSRP + " text, "
			+ COLUMN_DEAL_PRICE + " text, " + COLUMN_DEAL_HOT + " integer, "
			+ COLUMN_IS_ONE_TIME_USE + " integer);";

	public OfferDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Runs only when no database exists yet, so it builds the current schema, one-time-use
		// column included.
		database.execSQL(SQL_CREATE_SAVED_OFFERS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		if(newV > oldV) {
			// Existing rows get 0 in the new column, so they read as not one-time use.
			db.execSQL("ALTER TABLE " + TABLE_SAVED_OFFERS + " ADD COLUMN " + COLUMN_IS_ONE_TIME_USE + " INTEGER DEFAULT 0");
		}
	}
}
