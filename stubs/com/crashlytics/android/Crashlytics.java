/*
 * Stand-in for the Crashlytics crash-reporting service, which can't be had here: it writes the
 * reported exception to the log instead of sending it.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
