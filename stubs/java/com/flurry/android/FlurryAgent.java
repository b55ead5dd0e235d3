// Stand-in for the Flurry analytics SDK: events go to android.util.Log only. Holds only the
// members this app calls.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";
    private static boolean sLogEnabled = true;
    private static int sLogLevel = Log.WARN;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        // Unlike Flurry, the log level here gates events.
        if (sLogEnabled && sLogLevel <= Log.INFO) {
            Log.i(TAG, "logEvent " + eventId + (parameters != null ? " " + parameters : ""));
        }
    }
}
