// Stand-in for the onelouder ad library's AdView: a plain grey box reading "Ad", no network.
// Holds only the members this app calls.
package com.onelouder.adlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Each lifecycle call only writes a debug log line, and only while the static flag set by
 * enableDiagnostics is on.
 */
public class AdView extends TextView {

    private static final String TAG = "AdView";
    private static boolean sDiagnostics;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setGravity(Gravity.CENTER);
        setText("Ad");
    }

    public static void enableDiagnostics() {
        sDiagnostics = true;
    }

    public static void disableDiagnostics() {
        sDiagnostics = false;
    }

    public static void startActivity(Activity activity) {
        log("startActivity " + activity.getClass().getSimpleName());
    }

    public static void stopActivity(Activity activity) {
        log("stopActivity " + activity.getClass().getSimpleName());
    }

    public void resume() {
        log("resume");
    }

    public void pause() {
        log("pause");
    }

    public void destroy() {
        log("destroy");
    }

    private static void log(String message) {
        if (sDiagnostics) {
            Log.d(TAG, message);
        }
    }
}
