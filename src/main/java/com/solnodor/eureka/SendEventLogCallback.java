package com.solnodor.eureka;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * The EurekaCallback class to implement when acknowledging an event data
 * entry was stored in the Eureka Cloud successfully.
 * 
 */
public abstract class SendEventLogCallback extends EurekaCallback<Boolean> {
	
	@Override
	public void onResponse(JSONObject response) {
		done(true, null);
	}

	/**
	 * An error caused by parsing an empty response body is treated as
	 * success, and no error is passed on in that case.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		boolean success = false;
		
		if (error != null && error.getMessage() != null) {
			success = error.getMessage().contains(
					"End of input at character 0");
			// Clearing the error makes an empty body look the same as a normal success to the
			// callback.
			if (success)
				error = null;
		}
		
		done(success, error);
	}

}
