/*
 * On process start this stores the application context in a static field, so code holding no
 * Context (LoginSessionManager, AppsManager) can reach it. It then initialises the Facebook SDK
 * and Once, and registers one AppDownloadStatusReceiver for download success and error and for
 * install error, cancel and finish.
 */
package com.welsafen.magis;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.FacebookSdk;
import com.welsafen.magis.broadcast.AndroidDownloadManagerReceiver;
import com.welsafen.magis.broadcast.AppDownloadStatusReceiver;

import jonathanfinerty.once.Once;

/**
 * Keeps the application context for code that has none, and registers the install queue's
 * receiver for local download and install results.
 */
public class MagisApplication extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before anything calls getAppContext; until then the static field still
        // holds its default, null.
        appContext = getApplicationContext();
        FacebookSdk.sdkInitialize(this);
        Once.initialise(this);

        IntentFilter filter = new IntentFilter(AndroidDownloadManagerReceiver.ACTION_DOWNLOAD_SUCCESSFULLY);
        filter.addAction(AndroidDownloadManagerReceiver.ACTION_DOWNLOAD_ERROR);
        filter.addAction("com.welsafen.magis.mysecretphone.install_error");
        filter.addAction("com.welsafen.magis.mysecretphone.install_canceled");
        filter.addAction("com.welsafen.magis.mysecretphone.install_finished");
        // The receiver is registered on LocalBroadcastManager, so only intents sent through the
        // app's own LocalBroadcastManager reach it, not system-wide broadcasts with the same
        // actions.
        LocalBroadcastManager.getInstance(this).registerReceiver(new AppDownloadStatusReceiver(), filter);
    }
}
