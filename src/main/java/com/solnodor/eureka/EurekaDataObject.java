/*
 * Base for objects that turn themselves into JSON: subclasses build the JSONObject and
 * toJsonString serialises it.
 */
package com.solnodor.eureka;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EurekaDataObject {

    protected String toJsonString() throws Exception {
        return toJsonObject().toString();
    }
    protected abstract JSONObject toJsonObject() throws JSONException;

}
