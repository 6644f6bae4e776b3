/*
 * Reacts to local download and install broadcasts and advances the apps manager's queue. A
 * successful download triggers installation of the current item, while download errors, install
 * errors or cancellations, and finished installs each report the current item's status to the
 * manager, and when the manager's total then reaches zero a prepare-finished broadcast goes out.
 * Toasts appear only while the static showToast flag is set. Every broadcast with a non-null
 * action ends by cancelling a preparation notification, and exceptions are logged and reported to
 * Crashlytics instead of thrown.
 */
package com.welsafen.magis.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.welsafen.magis.data.AppInQueue;
import com.welsafen.magis.mysecretphone.R;
import com.welsafen.magis.utils.AppsManager;
import com.welsafen.magis.utils.NotificationHelper;

public class AppDownloadStatusReceiver extends BroadcastReceiver {
    /**
     * Static, so one setting governs every instance of this receiver until changed through
     * setShowToast.
     */
    static boolean showToast = true;

    public static void setShowToast(boolean showToast) {
        AppDownloadStatusReceiver.showToast = showToast;
    }

    public AppDownloadStatusReceiver() {
        Log.d("QQQ", "AppDownloadStatusReceiver");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("QQQ", "onReceive ");
        boolean isDataUpdate = false;
        String message = null;
        try {
            AppsManager appsManager = AppsManager.getInstance();
            String action = intent.getAction();
            if (action == null)
                return;

            if (action.equalsIgnoreCase(AndroidDownloadManagerReceiver.ACTION_DOWNLOAD_SUCCESSFULLY)) {    //Successfull app download
                Log.d("QQQ", "ACTION_DOWNLOAD_SUCCESSFULLY");
                appsManager.installItem();

            } else if (action.equalsIgnoreCase(AndroidDownloadManagerReceiver.ACTION_DOWNLOAD_ERROR)) {      //Application download error
                Log.d("QQQ", "ACTION_DOWNLOAD_ERROR");
                if (showToast)
                    Toast.makeText(context, "App download error", Toast.LENGTH_LONG).show();
                // Download errors pass (false, false), install errors (true, false) and a clean
                // install (true, true); these arguments are what distinguish the outcomes for the
                // manager.
                appsManager.handleCurrentItemStatus(false, false);
                notifyPreparingDownloadFinishedToInstallGMS(context, appsManager);

            } else if (action.equalsIgnoreCase("com.welsafen.magis.mysecretphone.install_error") || action.equalsIgnoreCase("com.welsafen.magis.mysecretphone.install_canceled")) {      //Application installation error
                Log.d("QQQ", "ACTION_APP_INSTALL_ERROR");
                // Marks an install-stage result so the notification cancelled at the end uses ID 9
                // instead of 10.
                isDataUpdate = true;
                appsManager.handleCurrentItemStatus(true, false);
                notifyPreparingDownloadFinishedToInstallGMS(context, appsManager);

            } else if (action.equalsIgnoreCase("com.welsafen.magis.mysecretphone.install_finished")) {        //Application installated successfully
                Log.d("QQQ", "ACTION_APP_INSTALL_FINISHED");
                isDataUpdate = true;
                // A non-empty key_apk extra is treated as an error message: the install is
                // reported as failed with that text in the toast, while an absent or empty extra
                // counts as success.
                message = intent.getStringExtra("key_apk");
                if (TextUtils.isEmpty(message)) {
                    if (showToast)
                        Toast.makeText(context, "App Installed", Toast.LENGTH_LONG).show();

                    // report the installed status of the current app
                    AppInQueue currentItem = appsManager.getCurrentItem();
                    if (currentItem != null)
                        AppsManager.broadcastAppInQStatus(4, currentItem.getAppPkgName(), context);

                    appsManager.handleCurrentItemStatus(true, true);
                } else {
                    if (showToast)
                        Toast.makeText(context, context.getResources().getString(R.string.error_downloading) + ": " + message, Toast.LENGTH_SHORT).show();
                    appsManager.handleCurrentItemStatus(true, false);
                }
                notifyPreparingDownloadFinishedToInstallGMS(context, appsManager);
            }

            // Runs for every non-null action, including unmatched ones; for example an
            // install_finished broadcast sets isDataUpdate and cancels ID 9, while a download
            // error cancels ID 10.
            NotificationHelper.getInstance(context).cancelNotification("notification prep app id", isDataUpdate ? 9 : 10);
        } catch (Exception e) {
            Log.d("QQQ", "catch exception: " + e.getMessage());
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    private void notifyPreparingDownloadFinishedToInstallGMS(Context context, AppsManager appsManager) {
        // Prepare-finished is announced only when the manager reports a total of zero or less.
        if (appsManager.getTotal() <= 0) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welsafen.magis.mysecretphone.prepare_finished"));
        }
    }
}
