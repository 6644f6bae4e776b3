package com.welsafen.magis.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.welsafen.magis.MagisApplication;
import com.welsafen.magis.data.AppInQueue;

import java.util.ArrayDeque;
import java.util.Collection;

/**
 * The app install queue: downloads each app with DownloadManager, then opens the system installer
 * on it, one app at a time. AppDownloadStatusReceiver moves it on.
 */
public class AppsManager {
    public static final String ACTION_APP_IN_Q_STATUS = "com.welsafen.magis.mysecretphone.app_in_q_status";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_PACKAGE_NAME = "package_name";
    /** Status of an app that ended without being installed; 4 is installed. */
    public static final int STATUS_FAILED = 5;
    private static AppsManager instance;
    private final ArrayDeque<AppInQueue> queue = new ArrayDeque<>();

    public static synchronized AppsManager getInstance() {
        if (instance == null)
            instance = new AppsManager();
        return instance;
    }

    /**
     * Adds the apps to the queue and starts the first download when the queue was empty.
     */
    public void addItems(Collection<AppInQueue> items) {
        boolean idle = queue.isEmpty();
        queue.addAll(items);
        if (idle && !queue.isEmpty())
            downloadCurrentItem();
    }

    public AppInQueue getCurrentItem() {
        return queue.peek();
    }

    public int getTotal() {
        return queue.size();
    }

    public void installItem() {
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(getCurrentItem().getDownloadPath()), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        MagisApplication.getAppContext().startActivity(install);
    }

    /**
     * Ends the current item, reporting it when it was not installed, and starts the next download.
     */
    public void handleCurrentItemStatus(boolean downloaded, boolean installed) {
        AppInQueue item = queue.poll();
        if (item == null)
            return;
        if (!installed)
            broadcastAppInQStatus(STATUS_FAILED, item.getAppPkgName(), MagisApplication.getAppContext());
        if (!queue.isEmpty())
            downloadCurrentItem();
    }

    private void downloadCurrentItem() {
        AppInQueue item = getCurrentItem();
        Context context = MagisApplication.getAppContext();
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(new DownloadManager.Request(Uri.parse(item.getDownloadUrl()))
                .setTitle(item.getAppPkgName())
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, item.getAppPkgName() + ".apk"));
    }

    public static void broadcastAppInQStatus(int status, String packageName, Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_APP_IN_Q_STATUS)
                .putExtra(EXTRA_STATUS, status).putExtra(EXTRA_PACKAGE_NAME, packageName));
    }
}
