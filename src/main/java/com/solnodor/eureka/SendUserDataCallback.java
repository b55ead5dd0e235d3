package com.solnodor.eureka;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * The EurekaCallback to implement when receiving a user (segment) is saved
 * successfully. This is just a simple acknowledgment and does not provide any
 * useful data.
 * 
 */
public abstract class SendUserDataCallback extends EurekaCallback<Boolean> {
	@Override
	public void onResponse(JSONObject response) {
		done(true, null);
	}

	/**
	 * An error caused by parsing an empty response body is treated as
	 * success; the error is still passed on.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		boolean success = false;
		
		if (error != null && (error.getMessage() != null)) {
			// Unlike the event log callback, the error still reaches done alongside success =
			// true.
			success = error.getMessage().contains("End of input at character 0");
		}

		done(success, error);
	}
}
