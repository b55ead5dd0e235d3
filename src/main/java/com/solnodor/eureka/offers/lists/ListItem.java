/*
 * A single list entry: a name plus a state that is either 0 (incomplete) or 1 (complete). NAME_KEY
 * and STATE_KEY name its JSON fields, which List uses to write and parse item arrays. It is
 * parcelled as the name, then the state.
 */
package com.solnodor.eureka.offers.lists;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ListItem implements  Parcelable {

	public static final int STATE_INCOMPLETE = 0;
	public static final int STATE_COMPLETE = 1;
	public static final String NAME_KEY = "ItemName";
	public static final String STATE_KEY = "ItemState";
	
	private String mName;
	/**
	 * This stays 0, the incomplete state, when the one-argument constructor is used or an
	 * out-of-range state is passed.
	 */
	private int mState;

	public ListItem(String name){
		this.setName(name);
	}

	public ListItem(String name, int state){
		this.setName(name);
		this.setState(state);
	}

	public void setName(String name){
		this.mName = name;
	}

	public String getName(){
		return this.mName;
	}

	/**
	 * Values other than 0 and 1 are ignored, so the previous state is kept. For example,
	 * setState(5) on a new item leaves it at 0.
	 */
	public void setState(int state){
		if(state == STATE_INCOMPLETE || state == STATE_COMPLETE){
			this.mState = state;
		}
	}

	public int getState(){
		return this.mState;
	}
	
	public boolean isCompleted(){
		return this.getState() == STATE_COMPLETE;
	}

	public void setCompleted(boolean completed){

		if(completed){
			this.setState(STATE_COMPLETE);
		}
		else{
			this.setState(STATE_INCOMPLETE);
		}
	}
	
	/**
	 * This builds the same two fields as toJsonObject but returns them as text.
	 */
	public String getJsonString() throws JSONException{
		JSONObject obj = new JSONObject();
		obj.put(ListItem.NAME_KEY, this.getName());
		obj.put(ListItem.STATE_KEY, this.getState());
		return obj.toString();
	}
	
	public JSONObject toJsonObject() throws JSONException{
		JSONObject obj = new JSONObject();
		obj.put(ListItem.NAME_KEY, this.getName());
		obj.put(ListItem.STATE_KEY, this.getState());
		return obj;
	}

	public int describeContents(){
		return 0;
	}
	
	public static final Parcelable.Creator<ListItem> CREATOR = new Parcelable.Creator<ListItem>() {
        public ListItem createFromParcel(Parcel in) {
        	return new ListItem(in);
        }

        public ListItem[] newArray(int size) {
            return new ListItem[size];
        }
    };
	
    public ListItem(Parcel in) {
    	readFromParcel(in);
    }
    
	/**
	 * The order is name, then state, and it must match readFromParcel.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.getName());
		dest.writeInt(this.getState());
	}
	
    private void readFromParcel(Parcel in) {     
        this.setName(in.readString());
        this.setState(in.readInt());
	}

}
