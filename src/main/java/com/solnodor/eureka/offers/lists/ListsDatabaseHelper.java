/*
 * Defines and creates the schema of the "lists" database. One table holds saved lists: an
 * autoincrement id, name, created and edited times, the items as JSON text, and a linked loyalty
 * id. The other holds item-name history keyed by the name, with the time it was added. The
 * package-visible constants let ListsDataSource name the same tables and columns.
 */
package com.solnodor.eureka.offers.lists;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ListsDatabaseHelper extends SQLiteOpenHelper{

	public static final String DB_NAME = "lists";
	/**
	 * Raising this number makes onUpgrade run on existing installs, which drops both tables and
	 * all their data.
	 */
	private static final int DB_VERSION = 1;
	
	// TABLE NAMES
	protected static final String TABLE_LISTS = "lists";
	protected static final String TABLE_LIST_ITEM_HISTORY = "list_item_history";
	
	// LISTS COLUMNS
	protected static final String COLUMN_LIST_ID = "_id";
	protected static final String COLUMN_NAME = "name";
	protected static final String COLUMN_CREATED = "created";
	protected static final String COLUMN_EDITED = "edited";
	protected static final String COLUMN_ITEMS = "items";
	protected static final String COLUMN_LINKED_LOYALTY_ID = "linked_loyalty_id"; 
	
	
	// LIST_ITEM_HISTORY COLUMNS
	protected static final String COLUMN_ITEM = "item";
	protected static final String COLUMN_ADDED = "added";
	
	/**
	 * ListsDataSource queries the lists table with these columns. The id must stay first because
	 * getList checks column 0 for null.
	 */
	protected static final String[] ALL_COLUMNS = { COLUMN_LIST_ID, COLUMN_NAME, COLUMN_CREATED, COLUMN_EDITED, COLUMN_ITEMS, COLUMN_LINKED_LOYALTY_ID };
	protected static final String[] LIST_ITEM_COLUMNS = { COLUMN_ITEM, COLUMN_ADDED };
	
	// Database creation sql statements
	private static final String SQL_CREATE_LISTS_TABLE = "create table " + TABLE_LISTS
			+ "(" + COLUMN_LIST_ID + " integer primary key autoincrement, "
			+ COLUMN_NAME + " text not null, " + COLUMN_CREATED + " integer not null, "
			+ COLUMN_EDITED + " integer not null, " + COLUMN_ITEMS + " text"
			+ ", " + COLUMN_LINKED_LOYALTY_ID + " integer" + ");";
	
	/**
	 * With the item text as the primary key, each exact spelling can appear only once.
	 * ListsDataSource also matches case-insensitively before it inserts.
	 */
	private static final String SQL_CREATE_LIST_ITEM_HISTORY_TABLE = "create table " + TABLE_LIST_ITEM_HISTORY
			+ "(" + COLUMN_ITEM + " text primary key not null, "
			+ COLUMN_ADDED + " integer not null" + ");";
	

	public ListsDatabaseHelper(Context context){
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database){
		database.execSQL(SQL_CREATE_LISTS_TABLE);
		database.execSQL(SQL_CREATE_LIST_ITEM_HISTORY_TABLE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		// An upgrade discards every saved list and all history before recreating the tables empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LISTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LIST_ITEM_HISTORY);
		onCreate(db); //create the new version of tables
	}
}
