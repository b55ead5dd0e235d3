/*
 * Wraps the app's default SharedPreferences so callers can store and read typed values by key.
 * Every put overload writes through one editor made at construction and commits at once, returning
 * whether the write was stored. Reads go straight to the preferences with a fallback from the
 * caller. JSONObjects are kept as their string form and parsed back on read.
 */
package com.solnodor.eureka;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the SharedPreferences of the Application
 */
public class EurekaDataManager {
    private SharedPreferences mPrefManager;
    /**
     * One editor is made in the constructor and reused by every put; since each put commits at
     * once, no change waits for a later call.
     */
    private SharedPreferences.Editor mPrefEditor;

    public EurekaDataManager(Context context) {
        mPrefManager = PreferenceManager.getDefaultSharedPreferences(context);
        mPrefEditor = mPrefManager.edit();
    }

    /**
     * data setting methods
     */
    public boolean put(String key, boolean value) {
        // commit() writes synchronously, so the returned flag tells whether the value reached
        // storage.
        return mPrefEditor.putBoolean(key, value).commit();
    }
    public boolean put(String key, String value) {
        return mPrefEditor.putString(key, value).commit();
    }
    public boolean put(String key, int value) {
        return mPrefEditor.putInt(key, value).commit();
    }
    public boolean put(String key, float value) {
        return mPrefEditor.putFloat(key, value).commit();
    }
    public boolean put(String key, long value) {
        return mPrefEditor.putLong(key, value).commit();
    }
    public boolean put(String key, Set<String> value) {
        return mPrefEditor.putStringSet(key, value).commit();
    }
    public boolean put(String key, JSONObject value) {
        // Stored as plain text under the same key, for getJSONObject to parse later; value must be
        // non-null because toString is called on it.
        return put(key, value.toString());
    }

    /**
     * data query methods
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return mPrefManager.getBoolean(key, defaultValue);
    }
    public String getString(String key, String defaultValue) {
        return mPrefManager.getString(key, defaultValue);
    }
    public int getInt(String key, int defaultValue) {
        return mPrefManager.getInt(key, defaultValue);
    }
    public float getFloat(String key, float defaultValue) {
        return mPrefManager.getFloat(key, defaultValue);
    }
    public long getLong(String key, long defaultValue) {
        return mPrefManager.getLong(key, defaultValue);
    }
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return mPrefManager.getStringSet(key, defaultValue);
    }
    /**
     * With a null default, a missing key gives null. Otherwise the stored text, or the default's
     * own text when the key is absent, is parsed into a new JSONObject. Stored text that is not
     * valid JSON throws JSONException.
     */
    public JSONObject getJSONObject(String key, JSONObject defaultValue) throws JSONException {
        JSONObject jsonToReturn = null;

        if (defaultValue == null) {
            String stringResult = getString(key, null);
            if (stringResult != null) {
                jsonToReturn = new JSONObject(stringResult);
            }
        } else {
            jsonToReturn = new JSONObject(getString(key, defaultValue.toString()));
        }

        return jsonToReturn;
    }
}
