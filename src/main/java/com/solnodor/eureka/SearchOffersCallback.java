package com.solnodor.eureka;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The EurekaCallback class to implement when receiving a JSON response from an offers call
 * 
 */
public abstract class SearchOffersCallback extends
		EurekaCallback<ArrayList<Offer>> {
	
	/**
	 * Upper bound on how many offers are parsed from one response.
	 */
	private static final int DEFAULT_MAX_RESULTS = 100;
	
	private int mMaxResults;

	private static final String OFFERS_KEY = "offers";

	/**
	 * default amount of expected offers in response
	 */
	public SearchOffersCallback() { 
		mMaxResults = DEFAULT_MAX_RESULTS;
	}
	
	/**
	 * allows for overriding of expected number of responses processed
	 */
	public SearchOffersCallback(int maxResults) {
		mMaxResults = maxResults;
	}

	@Override
	public void onResponse(JSONObject response) {
		JSONArray ja;
		JSONException jse = null;
		ArrayList<Offer> offers = null;
		try {
			// A missing "offers" key throws here, so offers stays null and the error is reported.
			ja = response.getJSONArray(OFFERS_KEY);
			if (ja != null) {
				offers = new ArrayList<Offer>();
				// Stops at whichever is smaller, mMaxResults or the array length.
				for (int i = 0; i < mMaxResults && i < ja.length(); i++) {
					JSONObject o = ja.getJSONObject(i);
					offers.add(new Offer(o));
				}
			}
		} catch (JSONException e) {
			jse = e;
		} finally {
			// Runs on both paths; on a failure partway through, offers is the partial list or
			// null, and it is passed along with the error.
			done(offers, jse);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Only the message is kept; the original VolleyError and its cause are not passed on.
		done(null, new Exception(error.getMessage()));
	}

}
