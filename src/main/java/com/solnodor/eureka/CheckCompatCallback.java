/*
 * Turns the compatibility object of a Eureka API response into a three-slot string array and
 * passes it, with any parse or network error, to done.
 */
package com.solnodor.eureka;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CheckCompatCallback extends EurekaCallback<String[]>{

    public static final int VERSION_COMPAT = 0;
    public static final int TERMS_COMPAT = 1;
    public static final int PP_COMPAT = 2;

    private static final String COMPATIBILITY_KEY = "compatibility";
    private static final String VERSION_SUPPORTED_KEY = "versionSupported";
    private static final String TNC_LAST_UPDATED_KEY = "termsConditionUpdatedTime";
    private static final String PP_LAST_UPDATED_KEY = "privacyPolicyUpdatedTime";

    @Override
    public void onResponse(JSONObject response) {
        // Slots are indexed by the three constants above, so the array size must match them.
        String[] results = new String[3];
        JSONException error = null;
        try {
            JSONObject compat = response.getJSONObject(COMPATIBILITY_KEY);
            results[VERSION_COMPAT]= compat.getString(VERSION_SUPPORTED_KEY);
            results[TERMS_COMPAT] = compat.getString(TNC_LAST_UPDATED_KEY);
            results[PP_COMPAT] = compat.getString(PP_LAST_UPDATED_KEY);
        } catch (JSONException e) {
            error = e;
        } finally {
            // Runs on success and on parse failure alike, so done always receives the array; if
            // the terms key is missing, slot 0 is filled and slots 1 and 2 stay null.
            done(results, error);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A network failure gives null results, with the Volley message wrapped in a plain
        // Exception.
        done(null, new Exception(error.getMessage()));
    }
}
