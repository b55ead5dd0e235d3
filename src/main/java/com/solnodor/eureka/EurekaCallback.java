package com.solnodor.eureka;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/** Callback for data retrieval from Eureka.
 *
 * @param <T> Result type, implicitly created from Eureka API response.
 */
public abstract class EurekaCallback<T> implements Response.Listener<JSONObject>, Response.ErrorListener {

    /** This is implicitly called upon receiving successful or failed Eureka API response.
     * @param thing Result of Eureka API call.
     * @param exception Exception if occurred, null otherwise.
     */
    public abstract void done(T thing, Exception exception);

    /**
     * Subclasses must turn this into a done call with a non-null exception.
     */
    @Override
    public abstract void onErrorResponse(VolleyError error);

    /**
     * Calls to done are left to subclasses, along with whether done runs once per response.
     */
    @Override
    public abstract void onResponse(JSONObject response);
}
