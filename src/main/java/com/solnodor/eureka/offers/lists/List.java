/*
 * A named list of ListItem entries that also carries an id, created and edited times in
 * milliseconds, and a linked loyalty id. Items can be added at any position and reordered so that
 * completed items sit after the incomplete ones. The items can be turned into a comma-joined
 * string of names or a JSON array string. ListsDataSource stores that JSON string in the database,
 * and the Parcel code carries it as the last field. The JSON string is read back by appending to
 * the current items.
 */
package com.solnodor.eureka.offers.lists;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class List implements Parcelable {

	private int mId;
	private long mCreated;
	private long mEdited;
	private String mName;
	private ArrayList<ListItem> mItems;
	private int mLinkedLoyaltyId; // defaults to -1 if not linked to anything
									// (invalid id).
	
	public List(){
		// The name stays null and the id stays 0 until a setter or cursorToList fills them in.
		this.mItems = new ArrayList<ListItem>();
		this.setLinkedLoyaltyId(-1);
	}

	public List(String name){
		this.mItems = new ArrayList<ListItem>();
		this.setName(name);
		this.setLinkedLoyaltyId(-1);
	}
	
	public void setId(int id){
		this.mId = id;
	}

	public int getId(){
		return this.mId;
	}

	public void setCreated(long created){
		this.mCreated = created;
	}

	public long getCreated(){
		return this.mCreated;
	}

	public void setEdited(long edited){
		this.mEdited = edited;
	}

	public long getEdited(){
		return this.mEdited;
	}

	public void setName(String name){
		this.mName = name;
	}

	public String getName(){
		return this.mName;
	}
	
	public void setLinkedLoyaltyId(int id){
		this.mLinkedLoyaltyId = id;
	}
	
	public int getLinkedLoyaltyId(){
		return this.mLinkedLoyaltyId;
	}

	public void setItems(ArrayList<ListItem> items){
		this.mItems = items;
	}

	public ArrayList<ListItem> getItems(){
		return this.mItems;
	}

	public void addItem(ListItem item){
		this.mItems.add(item);
	}

	public void addItem(int index, ListItem item){

		this.mItems.add(index, item);
	}

	public void addItemInFront(ListItem item){
		this.mItems.add(0, item);
	}

	public void addItems(ArrayList<ListItem> items){
		this.mItems.addAll(items);
	}

	/**
	 * Example with rearrange on [A, B, C(done)], marking A complete: A is removed, leaving [B, C].
	 * The first completed index is then 1, so the result is [B, A, C]. An item marked incomplete
	 * lands just before the completed block instead.
	 */
	public void setItemCompleted(int position, boolean completed, boolean rearrange){

		ListItem item = this.mItems.get(position);
		item.setCompleted(completed);
		if(rearrange){
			// The item is removed before the completed block is searched. Otherwise an item just
			// marked complete could find itself as the first completed entry.
			this.mItems.remove(position);
			int index = getCompleteStartIndex();

			// A result of -1 means no completed items remain, so the item goes to the end.
			if(index == -1){
				this.addItem(item);
			}
			else {
				this.mItems.add(index, item);
			}
		}
	}

	public void removeItem(ListItem item){
		this.mItems.remove(item);
	}

	public void removeItem(int index){ 
		this.mItems.remove(index);
	}


	public void setItemName(int position, String name){
		ListItem item = this.mItems.get(position);
		item.setName(name);
	}

	//returns the index of the first completed item, and -1 if none are completed
	public int getCompleteStartIndex(){
		for(int i=0; i<this.mItems.size(); i++){
			if(this.mItems.get(i).isCompleted()){
				return i;
			}
		}
		return -1;
	}

	/**
	 * The item is removed first and then appended, so the list size is unchanged. Any
	 * completed-block ordering is not kept.
	 */
	public void moveItemToBottom(int position){
		ListItem itemToMove = this.mItems.get(position);
		this.mItems.remove(position);
		this.addItem(itemToMove);
	}
	
	public String itemsToString(){
		String toReturn = "";

		// Example: [Milk, Eggs] gives "Milk,Eggs", and an empty list gives "".
		for(int i=0; i<this.mItems.size(); i++){
			if(i != this.mItems.size()-1){ // if not last item in list, put a comma
				toReturn += this.mItems.get(i).getName() + ",";
			}
			else{
				toReturn += this.mItems.get(i).getName();
			}
		}
		return toReturn;
	}

	public String itemsToJsonArrayString() throws JSONException{

		JSONArray itemArray = new JSONArray();

		for(int i=0; i<this.mItems.size(); i++){
			ListItem currItem = this.mItems.get(i);

			itemArray.put(currItem.toJsonObject());
		}

		return itemArray.toString();
	}

	/**
	 * This replaces the current items rather than adding to them. Empty pieces are dropped, so
	 * "a,,b," yields two items. Each item starts in state 0, which is incomplete.
	 */
	public void setListItemsFromString(String string){
		ArrayList<ListItem> items = new ArrayList<ListItem>();

		String[] itemsArray = string.split(",");

		for(String itemName : itemsArray){
			if(itemName.length() > 0){ // ignore empty strings
				items.add(new ListItem(itemName));
			}
		}
		this.mItems = items;
	}
	
	/**
	 * Unlike setListItemsFromString, this appends to whatever items exist. The null check matters
	 * on the Parcel path, where the constructor never creates mItems.
	 */
	public void setItemsFromJsonArrayString(String jsonArray) throws JSONException{
		
		if(this.mItems == null){
			this.mItems = new ArrayList<ListItem>();
		}
		
		// An empty string adds nothing and does not reach the JSON parser.
		if(jsonArray.length() > 0){
			JSONArray array = new JSONArray(jsonArray);
			for(int i=0; i<array.length(); i++){
				JSONObject itemJson = array.getJSONObject(i);
				// getString and getInt throw JSONException when an entry lacks either key, and the
				// items parsed before it stay added.
				String name = itemJson.getString(ListItem.NAME_KEY);
				int state = itemJson.getInt(ListItem.STATE_KEY);
				this.addItem(new ListItem(name, state));
			}
		}
		

	}
	
	public int describeContents(){
		return 0;
	}
	
	public static final Parcelable.Creator<List> CREATOR = new Parcelable.Creator<List>() {
        public List createFromParcel(Parcel in) {
        	return new List(in);
        }

        public List[] newArray(int size) {
            return new List[size];
        }
    };
	
    /**
     * This does not chain to the no-arg constructor, so every field comes from the parcel.
     */
    public List(Parcel in) {
    	readFromParcel(in);
    }
    
	/**
	 * The write order is id, created, edited, name, linked loyalty id, then the items JSON.
	 * readFromParcel must read back in exactly this order.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.getId());
		dest.writeLong(this.getCreated());
		dest.writeLong(this.getEdited());
		dest.writeString(this.getName());
		dest.writeInt(this.getLinkedLoyaltyId());
		try {
			dest.writeString(this.itemsToJsonArrayString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    private void readFromParcel(Parcel in) {     
        this.setId(in.readInt());
        this.setCreated(in.readLong());
        this.setEdited(in.readLong());
        this.setName(in.readString());
        this.setLinkedLoyaltyId(in.readInt());
        try {
			// The items are appended here to the list that setItemsFromJsonArrayString creates.
			this.setItemsFromJsonArrayString(in.readString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
