/*
 * Reads and writes saved lists and an item-name history through the SQLite database that
 * ListsDatabaseHelper creates. open() must run before any other call, because mDb is assigned only
 * there. Each list row keeps its items as the JSON array string from List, and cursorToList
 * rebuilds a List from a row. The history table keeps one row per item name, stamped with the time
 * it was last added, and is read back newest first. Each change to the lists table is followed by
 * Util.backupDataChanged.
 */
package com.solnodor.eureka.offers.lists;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solnodor.eureka.offers.utils.Util;

import java.util.ArrayList;

import org.json.JSONException;

public class ListsDataSource {



	private Context mContext;
	private ListsDatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private boolean mIsOpen; 
	private String[] allColumns = ListsDatabaseHelper.ALL_COLUMNS;

	public ListsDataSource(Context context){
		this.mIsOpen = false;
		this.mContext = context;
		this.mDbHelper = new ListsDatabaseHelper(context);
	}

	/**
	 * getWritableDatabase triggers the helper's onCreate or onUpgrade when the schema is missing
	 * or outdated.
	 */
	public void open(){
		this.mDb = mDbHelper.getWritableDatabase();
		this.mIsOpen = true;
	}

	public boolean isOpen(){
		return this.mIsOpen;
	}

	/**
	 * The mIsOpen flag drops here, but mDb still refers to the closed database. getItemHistory
	 * therefore checks mDb.isOpen() itself.
	 */
	public void close(){
		this.mDbHelper.close();
		this.mIsOpen = false;
	}
	
	public void itemAdded(String itemName){
		
		long now = System.currentTimeMillis();
		
		ContentValues values = new ContentValues();
		// Single quotes are doubled both before storage and in the lookup, so the two always
		// match. getItemHistory turns them back. For example, "Mom's" is stored as "Mom''s".
		String itemNameEscaped = itemName.replaceAll("'", "''");
		values.put(ListsDatabaseHelper.COLUMN_ITEM, itemNameEscaped);
		values.put(ListsDatabaseHelper.COLUMN_ADDED, now);
		
		// Matches the whole name, ignoring ASCII case as LIKE did, with no wildcards.
		Cursor result = this.mDb.query(ListsDatabaseHelper.TABLE_LIST_ITEM_HISTORY,
				ListsDatabaseHelper.LIST_ITEM_COLUMNS, ListsDatabaseHelper.COLUMN_ITEM + " = ? COLLATE NOCASE", new String[] { itemNameEscaped }, null, null, null);
		
		// if wasn't in history... insert it
		if(result.getCount() == 0){
			// A name that is new under a case-insensitive comparison gets a new history row.
			this.mDb.insert(ListsDatabaseHelper.TABLE_LIST_ITEM_HISTORY, null, values);
		}
		// if already existed in history, update time (value changed to most recent)
		else{
			// The update rewrites both the name and the time. Adding "milk" and then "Milk" leaves
			// one row spelled "Milk" with the newer time.
			this.mDb.update(ListsDatabaseHelper.TABLE_LIST_ITEM_HISTORY, values,
					ListsDatabaseHelper.COLUMN_ITEM + " = ? COLLATE NOCASE", new String[] { itemNameEscaped });
		}
		
		result.close();
		
	}
	
	public ArrayList<String> getItemHistory(){
		
		// This returns null if the database throws IllegalStateException. It returns an empty list
		// if the database is not open.
		try{
		ArrayList<String> list = new ArrayList<String>();
		
		if(this.mDb.isOpen()){
			Cursor cursor = this.mDb.query(ListsDatabaseHelper.TABLE_LIST_ITEM_HISTORY,
					ListsDatabaseHelper.LIST_ITEM_COLUMNS, null, null, null, null,
					ListsDatabaseHelper.COLUMN_ADDED + " DESC");

			// On an empty table moveToFirst fails and isAfterLast is true, so the loop never runs.
			cursor.moveToFirst();

			while(!cursor.isAfterLast()){
				
				String item = cursor.getString(cursor.getColumnIndex(ListsDatabaseHelper.COLUMN_ITEM));
				
				if(item != null && item.length() > 0){
					String unescapedItem = item.replaceAll("''", "'");
					list.add(unescapedItem);
				}
				
				cursor.moveToNext();
			}

			cursor.close();
		}
		
		return list;
		}
		catch (IllegalStateException e){
			e.printStackTrace();
			return null;
		}
		
	}

	/**
	 * The created and edited times are both set to the same current time. The id held by the list
	 * is not used, because the table assigns one by autoincrement, and the passed object is not
	 * updated with it. If the items cannot be converted to JSON, nothing is inserted and no backup
	 * notice is sent.
	 */
	public void createList(List list){

		try{
			long now = System.currentTimeMillis();

			ContentValues values = new ContentValues();
			values.put(ListsDatabaseHelper.COLUMN_NAME, list.getName());
			values.put(ListsDatabaseHelper.COLUMN_CREATED, now);
			values.put(ListsDatabaseHelper.COLUMN_EDITED, now);
			values.put(ListsDatabaseHelper.COLUMN_ITEMS, list.itemsToJsonArrayString());
			values.put(ListsDatabaseHelper.COLUMN_LINKED_LOYALTY_ID, list.getLinkedLoyaltyId());

			this.mDb.insert(ListsDatabaseHelper.TABLE_LISTS, null, values);
			Util.backupDataChanged(this.mContext);
		}
		catch (JSONException e){
			e.printStackTrace();
		}
	}

	public void updateList(List list){

		try{
			long now = System.currentTimeMillis();

			ContentValues values = new ContentValues();
			values.put(ListsDatabaseHelper.COLUMN_NAME, list.getName());
			values.put(ListsDatabaseHelper.COLUMN_EDITED, now);
			values.put(ListsDatabaseHelper.COLUMN_ITEMS, list.itemsToJsonArrayString());
			values.put(ListsDatabaseHelper.COLUMN_LINKED_LOYALTY_ID, list.getLinkedLoyaltyId());

			// The row is matched on the list's id. The creation time is left untouched.
			this.mDb.update(ListsDatabaseHelper.TABLE_LISTS, values, ListsDatabaseHelper.COLUMN_LIST_ID + "=" + list.getId(), null);
			Util.backupDataChanged(this.mContext);
		}
		catch (JSONException e){
			e.printStackTrace();
		}
	}

	public void deleteList(List list){

		// Rows are deleted by id alone, so a list whose id was never set matches id 0.
		this.mDb.delete(ListsDatabaseHelper.TABLE_LISTS, ListsDatabaseHelper.COLUMN_LIST_ID + " = " + list.getId(), null);
		Util.backupDataChanged(this.mContext);
	}

	public ArrayList<List> getSavedLists(){

		ArrayList<List> savedLists = new ArrayList<List>();

		// There is no ORDER BY clause, so rows come back in whatever order SQLite returns them.
		Cursor cursor = this.mDb.query(ListsDatabaseHelper.TABLE_LISTS,
				this.allColumns, null, null, null, null, null);

		cursor.moveToFirst();

		while(!cursor.isAfterLast()){

			List list = cursorToList(cursor);

			savedLists.add(list);

			cursor.moveToNext();
		}

		cursor.close();
		return savedLists;
	}

	public ArrayList<List> getSavedListsByEdited(){

		ArrayList<List> savedLists = new ArrayList<List>();

		// Rows are sorted by edited time, so the most recently changed list comes first.
		Cursor cursor = this.mDb.query(ListsDatabaseHelper.TABLE_LISTS,
				this.allColumns, null, null, null, null, ListsDatabaseHelper.COLUMN_EDITED + " DESC");

		cursor.moveToFirst();

		while(!cursor.isAfterLast()){

			List list = cursorToList(cursor);

			savedLists.add(list);

			cursor.moveToNext();
		}

		cursor.close();
		return savedLists;
	}

	public List getList(int id){

		List list;
		Cursor cursor = this.mDb.query(ListsDatabaseHelper.TABLE_LISTS,
				this.allColumns, ListsDatabaseHelper.COLUMN_LIST_ID + " = " + id, null, null, null, null);

		// The result is null when no row has this id. Column 0 of ALL_COLUMNS is the id.
		if(cursor == null || !cursor.moveToFirst() || cursor.isNull(0)){
			list = null;
		}
		else{
			list = cursorToList(cursor);
		}

		if(cursor != null){
			cursor.close();
		}
		return list;
	}

	public List getLatestList(){
		// This takes the last row of the unordered query. On an empty table, size()-1 is -1, so
		// get throws IndexOutOfBoundsException.
		ArrayList<List> savedLists = this.getSavedLists();
		return savedLists.get(savedLists.size()-1);
	}

	private List cursorToList(Cursor cursor){

		List list = null;
		try{
			// Columns are looked up by name, so the order of ALL_COLUMNS does not matter here.
			// After a JSONException, the partly filled list is still returned, and its loyalty id
			// stays -1 from the constructor.
			list = new List();
			list.setId(cursor.getInt(cursor.getColumnIndex(ListsDatabaseHelper.COLUMN_LIST_ID)));
			list.setName(cursor.getString(cursor.getColumnIndex(ListsDatabaseHelper.COLUMN_NAME)));
			list.setCreated(cursor.getLong(cursor.getColumnIndex(ListsDatabaseHelper.COLUMN_CREATED)));
			list.setEdited(cursor.getLong(cursor.getColumnIndex(ListsDatabaseHelper.COLUMN_EDITED)));
			list.setItemsFromJsonArrayString(cursor.getString(cursor.getColumnIndex(ListsDatabaseHelper.COLUMN_ITEMS)));
			list.setLinkedLoyaltyId(cursor.getInt(cursor.getColumnIndex(ListsDatabaseHelper.COLUMN_LINKED_LOYALTY_ID)));
		}
		catch (JSONException e){
			e.printStackTrace();
		}
		
		return list;
	}
}
