package com.solnodor.eureka;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the user tells about themselves; its JSON is the body EurekaCore.sendUserData posts.
 */
public class UserData {

	private static final String KEY_INTERESTS = "interests";

	/**
	 * Starts empty, so toJSON sends an empty interests array when nothing was set.
	 */
	private ArrayList<String> mInterests = new ArrayList<String>();

	public void setInterests(ArrayList<String> interests) {
		// The given list is kept, not copied, so later changes to it show in the next toJSON.
		mInterests = interests;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(KEY_INTERESTS, new JSONArray(mInterests));
		return json;
	}
}
