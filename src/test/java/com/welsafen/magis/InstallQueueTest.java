/*
 * Drives the install queue end to end under Robolectric. setUp logs user 1 in, records local
 * broadcasts for download results, queue status and the prepare-finished action, and queues two
 * apps. Queueing the apps starts the first download. The tests then fake DownloadManager
 * completions and locally sent install results. They check what the receivers broadcast, which app
 * is current, how many downloads were requested and what the installer was opened on.
 */
package com.welsafen.magis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.welsafen.magis.b.LoginSessionManager;
import com.welsafen.magis.broadcast.AndroidDownloadManagerReceiver;
import com.welsafen.magis.data.AppInQueue;
import com.welsafen.magis.data.MagisUser;
import com.welsafen.magis.utils.AppsManager;
import com.welsafen.magis.utils.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InstallQueueTest extends AppTest {
    private Application app;
    private AppsManager queue;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LoginSessionManager.getmInstance().saveMagisUser(new MagisUser(1));
        listenLocally(AndroidDownloadManagerReceiver.ACTION_DOWNLOAD_SUCCESSFULLY,
                AndroidDownloadManagerReceiver.ACTION_DOWNLOAD_ERROR, AppsManager.ACTION_APP_IN_Q_STATUS,
                "com.welsafen.magis.mysecretphone.prepare_finished");
        // The queue is empty here because AppTest drops the AppsManager singleton after each test.
        // addItems therefore enqueues the first download at once, so the request count starts at
        // 1.
        queue = AppsManager.getInstance();
        queue.addItems(Arrays.asList(new AppInQueue("com.example.one", "http://localhost/one.apk"),
                new AppInQueue("com.example.two", "http://localhost/two.apk")));
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** DownloadManager reports the latest download with the status given. */
    private String completeDownload(int status) {
        // ShadowDownloadManager keeps its requests in this static map. The highest key belongs to
        // the download enqueued last, which is the current item's.
        Map<Long, DownloadManager.Request> requests = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        long id = Collections.max(requests.keySet());
        DownloadManager.Request request = downloads().getRequest(id);
        shadowOf(request).setStatus(status);
        // Sent as a normal broadcast, as the system would send it. Idling the main looper then
        // delivers it to the app's receiver, along with any local broadcasts that receiver sends.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // The destination is the file set by setDestinationInExternalFilesDir, that is, the .apk
        // path that the item should now hold.
        return shadowOf(request).getDestination().toString();
    }

    private void sendLocal(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        // LocalBroadcastManager delivers on the main looper, so the looper must idle before
        // anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The status and package of the local broadcast that many from the end (1 is the last). */
    private String status(int fromEnd) {
        // Example: with local holding a download result and then a status, status(1) reads the
        // status. status(2) is used where a prepare-finished broadcast comes last.
        Intent status = local.get(local.size() - fromEnd);
        // A broadcast without these extras reads as "0 null".
        return status.getIntExtra(AppsManager.EXTRA_STATUS, 0) + " " + status.getStringExtra(AppsManager.EXTRA_PACKAGE_NAME);
    }

    @Test
    public void downloadResultsAreBroadcastLocallyAndTheFileIsStored() {
        String file = completeDownload(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(AndroidDownloadManagerReceiver.ACTION_DOWNLOAD_SUCCESSFULLY, local.get(0).getAction());
        assertEquals(file, queue.getCurrentItem().getDownloadPath());

        // Ending the first app as installed enqueues the second download with a higher id, so the
        // next completeDownload fails that one. Its error is the second local broadcast.
        queue.handleCurrentItemStatus(true, true);
        completeDownload(DownloadManager.STATUS_FAILED);
        assertEquals(AndroidDownloadManagerReceiver.ACTION_DOWNLOAD_ERROR, local.get(1).getAction());
    }

    @Test
    public void installQueueInstallsEachAppAndMovesOn() {
        String file = completeDownload(DownloadManager.STATUS_SUCCESSFUL);
        // A successful download opens the system installer with ACTION_VIEW on the stored file.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(file, installer.getDataString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This posts a notification under the tag and id that the install-finished handling is
        // expected to cancel; the assertion below checks it.
        notifications.notify("notification prep app id", 9, new Notification());

        // install_finished with no extras reports the first app as status 4. The queue moves to
        // the second app and enqueues its download, making two requests in all.
        sendLocal(new Intent("com.welsafen.magis.mysecretphone.install_finished"));
        assertEquals("4 com.example.one", status(1));
        assertEquals("com.example.two", queue.getCurrentItem().getAppPkgName());
        assertEquals(2, downloads().getRequestCount());
        assertEquals("preparing notification cancelled", 0, shadowOf(notifications).size());

        // With key_apk set to "bad" the second app ends with status 5. The queue is then empty, so
        // prepare_finished arrives last and the failure is second to last.
        sendLocal(new Intent("com.welsafen.magis.mysecretphone.install_finished").putExtra("key_apk", "bad"));
        assertEquals("com.welsafen.magis.mysecretphone.prepare_finished", local.get(local.size() - 1).getAction());
        assertEquals("5 com.example.two", status(2));
        assertNull(queue.getCurrentItem());
    }

    @Test
    public void installAndDownloadErrorsEndTheItemAsFailed() {
        // An install error before any download completes still ends the first app with status 5,
        // leaving one item whose download has been started.
        sendLocal(new Intent("com.welsafen.magis.mysecretphone.install_error"));
        assertEquals("5 com.example.one", status(1));
        assertEquals(1, queue.getTotal());

        // A failed download of the second app reports status 5, and because the queue empties,
        // prepare_finished follows it.
        completeDownload(DownloadManager.STATUS_FAILED);
        assertEquals("5 com.example.two", status(2));
        assertEquals("com.welsafen.magis.mysecretphone.prepare_finished", local.get(local.size() - 1).getAction());
    }
}
