/*
 * Creates and versions the SQLite database that holds the loyalty card table, and shares its
 * column names with LoyaltyCardsDataSource. onCreate builds the table on first use, and onUpgrade
 * drops the table and rebuilds it, so raising DB_VERSION deletes every stored card.
 */
package com.solnodor.eureka.offers.loyalty;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LoyaltyDatabaseHelper extends SQLiteOpenHelper {
	
	// Database
	public static final String DB_NAME = "loyalty_cards";
	/**
	 * Passed to SQLiteOpenHelper, which calls onUpgrade when this value is higher than the version
	 * of the database already on the device.
	 */
	private static final int DB_VERSION = 1;

	// Table
	protected static final String TABLE_LOYALTY_CARDS = "loyalty_cards";

	// Column IDs
	protected static final String COLUMN_LOYALTY_CARD_ID = "_id";
	protected static final String COLUMN_NAME = "name";
	protected static final String COLUMN_VENDOR = "vendor";
	protected static final String COLUMN_BARCODE_TYPE = "barcode_type";
	protected static final String COLUMN_BARCODE = "barcode";
	/**
	 * Holds the card image as the PNG bytes from LoyaltyCard.getBitmapByteArray.
	 */
	protected static final String COLUMN_BITMAP = "bitmap";

	// database creation sql statement
	private static final String SQL_CREATE_LOYALTY_CARDS_TABLE = "create table " 
			+ TABLE_LOYALTY_CARDS
			+ "(" + COLUMN_LOYALTY_CARD_ID + " integer primary key autoincrement, " 
			+ COLUMN_NAME + " text not null, " 
			+ COLUMN_VENDOR + " text, "
			+ COLUMN_BARCODE_TYPE + " text, "
			+ COLUMN_BARCODE + " text, "
			+ COLUMN_BITMAP + " blob"
			+ ");";
	
	/**
	 * Lists the same columns as the create statement; the data source queries with this list.
	 */
	protected static final String[] ALL_COLUMNS = { 
				COLUMN_LOYALTY_CARD_ID, 
				COLUMN_NAME, COLUMN_VENDOR, COLUMN_BARCODE_TYPE, COLUMN_BARCODE, COLUMN_BITMAP };

	
	public LoyaltyDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_LOYALTY_CARDS_TABLE);
	} 

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOYALTY_CARDS);
		onCreate(db);
	}

}
