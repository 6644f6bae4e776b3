/*
 * Stand-in for the ad-attribution SDK's tracker, an ad service that is not rebuilt here: it logs
 * each event with its values instead of sending it.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class k {
    private static final k instance = new k();

    public static k getInstance() {
        return instance;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyer", "trackEvent " + eventName + " " + eventValues);
    }
}
