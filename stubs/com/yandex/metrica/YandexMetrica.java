// Stand-in for the AppMetrica analytics service (an analytics service is not rebuilt): logs what
// it is given and sends nothing.
package com.yandex.metrica;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class YandexMetrica {
    private static final String TAG = "YandexMetrica";

    public static void activate(Context context, YandexMetricaConfig config) {
        Log.d(TAG, "activate " + config.apiKey);
    }

    /**
     * Only logs, whereas AppMetrica from here on tracks each activity's resume and pause by
     * itself.
     */
    public static void enableActivityAutoTracking(Application application) {
        Log.d(TAG, "enableActivityAutoTracking");
    }

    public static void onResumeActivity(Activity activity) {
        Log.d(TAG, "onResumeActivity " + activity);
    }

    public static void onPauseActivity(Activity activity) {
        Log.d(TAG, "onPauseActivity " + activity);
    }

    public static void reportEvent(String name, Map<String, Object> attributes) {
        Log.d(TAG, "event " + name + " " + attributes);
    }

    public static void reportError(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
