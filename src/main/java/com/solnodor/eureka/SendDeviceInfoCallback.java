package com.solnodor.eureka;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * The EurekaCallback class to implement when acknowledging a
 * user->device entry was stored in the Eureka Cloud successfully.
 * 
 */
public abstract class SendDeviceInfoCallback extends EurekaCallback<Boolean> {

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
		
		if (error != null && error.getMessage() != null &&
				error.getMessage().contains("End of input at character 0")) {
			success = true;
		}
		
		// The error is passed even when success is true, so callers must check success, not only
		// error.
		done(success, error);
	}
}
