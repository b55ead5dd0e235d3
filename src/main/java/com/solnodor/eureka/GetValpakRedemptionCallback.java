/*
 * Reads the redemptionCode string from the response and passes it to done. If that read throws
 * JSONException, done receives an empty string plus the exception.
 */
package com.solnodor.eureka;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetValpakRedemptionCallback extends EurekaCallback<String> {

	private static final String REDEMPTION_CODE_KEY = "redemptionCode";

	@Override
	public void onResponse(JSONObject response) {
		String redemptionCode = "";
		Exception exception = null;
		try {
			redemptionCode = response.getString(REDEMPTION_CODE_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
			exception = e;
		}
		done(redemptionCode, exception);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Network failures pass null instead of the empty string.
		done(null, error);
	}

}
