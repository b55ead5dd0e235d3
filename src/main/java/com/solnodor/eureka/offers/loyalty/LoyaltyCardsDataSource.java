/*
 * Reads and writes loyalty cards in the SQLite table defined by LoyaltyDatabaseHelper. open must
 * run before any query or write, since each of them uses the database that open fetches, and close
 * releases it through the helper. Cards are stored as ContentValues with the image as PNG bytes,
 * and are read back through cursorToLoyaltyCard, which decodes the image. Each write then calls
 * Util.backupDataChanged, and getSavedLoyaltyCardsInBackground runs the full read on a new thread
 * and hands the result to an activity's UI thread.
 */
package com.solnodor.eureka.offers.loyalty;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.solnodor.eureka.offers.utils.Log;
import com.solnodor.eureka.offers.utils.Util;

import java.util.ArrayList;

public class LoyaltyCardsDataSource {

	private SQLiteDatabase mDb;
	private LoyaltyDatabaseHelper mDbHelper;
	private String[] allColumns = LoyaltyDatabaseHelper.ALL_COLUMNS;
	/**
	 * Reflects only calls to open and close on this object.
	 */
	private boolean mIsOpen = false;
	private Context mContext;


	public LoyaltyCardsDataSource(Context context) {
		mContext = context;
		mDbHelper = new LoyaltyDatabaseHelper(context);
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

	/**
	 * The id is not written, so SQLite assigns a new one through the autoincrement key, and the
	 * card object's id is left as it was. A card with a null name is not stored, because that
	 * column is not null.
	 */
	public void createLoyaltyCard(LoyaltyCard card) {
		ContentValues values = new ContentValues();
		values.put(LoyaltyDatabaseHelper.COLUMN_NAME, card.getName());
		values.put(LoyaltyDatabaseHelper.COLUMN_BARCODE, card.getBarcode());
		values.put(LoyaltyDatabaseHelper.COLUMN_BARCODE_TYPE, card.getBarcodeType());
		values.put(LoyaltyDatabaseHelper.COLUMN_VENDOR, card.getVendor());
		values.put(LoyaltyDatabaseHelper.COLUMN_BITMAP, card.getBitmapByteArray());

		mDb.insert(LoyaltyDatabaseHelper.TABLE_LOYALTY_CARDS, null, values);	
		Util.backupDataChanged(mContext);
	}
	
	public void updateLoyaltyCard(LoyaltyCard card) {
		ContentValues values = new ContentValues();
		values.put(LoyaltyDatabaseHelper.COLUMN_NAME, card.getName());
		values.put(LoyaltyDatabaseHelper.COLUMN_BARCODE, card.getBarcode());
		values.put(LoyaltyDatabaseHelper.COLUMN_BARCODE_TYPE, card.getBarcodeType());
		values.put(LoyaltyDatabaseHelper.COLUMN_VENDOR, card.getVendor());
		values.put(LoyaltyDatabaseHelper.COLUMN_BITMAP, card.getBitmapByteArray());
		
		// Rows are matched on the card's id; a card built without setId keeps id 0, which matches
		// no autoincrement row, since those start at 1.
		mDb.update(LoyaltyDatabaseHelper.TABLE_LOYALTY_CARDS, values, LoyaltyDatabaseHelper.COLUMN_LOYALTY_CARD_ID + "=" + card.getId(), null);
		Util.backupDataChanged(mContext);
	}

	public void deleteLoyaltyCard(LoyaltyCard card) {
		mDb.delete(LoyaltyDatabaseHelper.TABLE_LOYALTY_CARDS, LoyaltyDatabaseHelper.COLUMN_LOYALTY_CARD_ID + " = " + card.getId(), null);
		Util.backupDataChanged(mContext);
	}

	public void deleteLoyaltyCard(int id) {
		mDb.delete(LoyaltyDatabaseHelper.TABLE_LOYALTY_CARDS, LoyaltyDatabaseHelper.COLUMN_LOYALTY_CARD_ID + " = " + id, null);
		Util.backupDataChanged(mContext);
	}
	
	/**
	 * The barcode is bound as an argument; String.valueOf turns a null barcode into the text
	 * "null".
	 */
	public void deleteLoyaltyCard(String barcode) {
		mDb.delete(LoyaltyDatabaseHelper.TABLE_LOYALTY_CARDS, LoyaltyDatabaseHelper.COLUMN_BARCODE + " = ?",
				new String[]{String.valueOf(barcode)});
		Util.backupDataChanged(mContext);
	}
	
	/**
	 * Any SQLiteException is swallowed and reported as false, after the cursor is closed if one
	 * was opened.
	 */
	public boolean barcodeAlreadyExists(String barcode) {
		boolean toReturn = false;
		Cursor result = null;
		
		try {
			result = mDb.query(LoyaltyDatabaseHelper.TABLE_LOYALTY_CARDS, new String[]{LoyaltyDatabaseHelper.COLUMN_BARCODE}, 
					LoyaltyDatabaseHelper.COLUMN_BARCODE + " = ?", new String[]{String.valueOf(barcode)}, null, null, null);

			// The count is read before the cursor closes; a barcode stored on several cards still
			// gives true.
			int count = result.getCount();
			result.close();

			if (count > 0) {
				toReturn = true;
			}                        
		} catch (SQLiteException quietlyFail) {
			if (result != null && !result.isClosed()) {
				result.close();
			}
		}

		return toReturn;
	}


	public Cursor getLoyaltyCardsCursor() {
		Cursor cursor = mDb.query(LoyaltyDatabaseHelper.TABLE_LOYALTY_CARDS,
				allColumns, null, null, null, null, null);

		return cursor;
	}

	/**
	 * On an empty cursor, moveToFirst leaves isAfterLast true, so an empty table gives an empty
	 * list, not null.
	 */
	public ArrayList<LoyaltyCard> getSavedLoyaltyCards() {
		Log.d("debug", "getting saved loyalty cards");

		ArrayList<LoyaltyCard> savedLoyaltyCards = new ArrayList<LoyaltyCard>();

		Cursor cursor = mDb.query(LoyaltyDatabaseHelper.TABLE_LOYALTY_CARDS,
				allColumns, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Log.d("debug", "got card, moving to next");
			LoyaltyCard card = cursorToLoyaltyCard(cursor);
			savedLoyaltyCards.add(card);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		if (!cursor.isClosed()) {
			cursor.close();
		}
		
		return savedLoyaltyCards;
	}

	/**
	 * This is an inner, non-static class, so it must be created from a data source instance.
	 */
	public abstract class GetSavedLoyaltyCardsCallback {
		private Activity mActivity;
		
		public GetSavedLoyaltyCardsCallback(Activity activity) {
			mActivity = activity;
		}
		
		public Activity getActivity() {
			return mActivity;
		}
		
		public abstract void done(ArrayList<LoyaltyCard> savedLoyaltyCards);
	}
	
	/**
	 * The read uses mDb from the new thread, so the source must stay open until the read finishes;
	 * done always runs on the activity's UI thread.
	 */
	public void getSavedLoyaltyCardsInBackground(final GetSavedLoyaltyCardsCallback callback) {
		Thread t = new Thread() {
			@Override
			public void run() {
				final ArrayList<LoyaltyCard> cards = getSavedLoyaltyCards();
				
				Activity activity = callback.getActivity();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						callback.done(cards);
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Counts by walking every row with all columns fetched, images included; an empty table gives
	 * 0.
	 */
	public int getLoyaltyCardCount() {
		Cursor cursor = mDb.query(LoyaltyDatabaseHelper.TABLE_LOYALTY_CARDS,
				allColumns, null, null, null, null, null);

		int count = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			count++;
			cursor.moveToNext();
		}
		// make sure to close the cursor
		if (!cursor.isClosed()) {
			cursor.close();
		}

		return count;
	}

	/**
	 * Returns null if no row matches.
	 */
	public LoyaltyCard getSavedLoyaltyCard(int id) {

		LoyaltyCard card = null;
		
		Cursor cursor = mDb.query(LoyaltyDatabaseHelper.TABLE_LOYALTY_CARDS, 
				allColumns, LoyaltyDatabaseHelper.COLUMN_LOYALTY_CARD_ID + " = " + id, null, null, null, null);

		// moveToFirst is false when no row has this id, which leaves card null.
		if (cursor != null && cursor.moveToFirst()) {
			// only one entry will be accessed
			card = cursorToLoyaltyCard(cursor);
			cursor.close();
		} else {
			// make sure to close the cursor
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return card;
	}
	
	

	/**
	 * Columns are looked up by name, so the order of ALL_COLUMNS does not matter here.
	 */
	private LoyaltyCard cursorToLoyaltyCard(Cursor cursor) {
		LoyaltyCard card = new LoyaltyCard();
		card.setId(cursor.getInt(cursor.getColumnIndex(LoyaltyDatabaseHelper.COLUMN_LOYALTY_CARD_ID)));
		card.setName(cursor.getString(cursor.getColumnIndex(LoyaltyDatabaseHelper.COLUMN_NAME)));
		card.setVendor(cursor.getString(cursor.getColumnIndex(LoyaltyDatabaseHelper.COLUMN_VENDOR)));
		card.setBarcodeType(cursor.getString(cursor.getColumnIndex(LoyaltyDatabaseHelper.COLUMN_BARCODE_TYPE)));
		card.setBarcode(cursor.getString(cursor.getColumnIndex(LoyaltyDatabaseHelper.COLUMN_BARCODE)));
		card.setBitmapFromByteArray(cursor.getBlob(cursor.getColumnIndex(LoyaltyDatabaseHelper.COLUMN_BITMAP)));
		return card;
	}

}
