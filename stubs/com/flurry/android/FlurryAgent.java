// Stand-in for the Flurry analytics service (an analytics service is not rebuilt): logs what it
// is given and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        log("init " + apiKey);
    }

    public static void onStartSession(Context context) {
        log("onStartSession " + context);
    }

    public static void onEndSession(Context context) {
        log("onEndSession " + context);
    }

    private static void log(String text) {
        if (logEnabled) {
            Log.d(TAG, text);
        }
    }
}
