/*
 * Stand-in for the Facebook SDK's holder of the app's context, a sign-in and ad service that is
 * not rebuilt here. MagisApplication hands it the context at start.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
