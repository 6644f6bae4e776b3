/*
 * Wraps the system NotificationManager in one instance per process, built from the application
 * context. Schedule notifications use a single channel, which is created on every post on Android
 * O and later. Each is keyed by its schedule id, so a later post or cancelNotification can address
 * it.
 */
package com.welsafen.magis.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.welsafen.magis.data.MagisSchedule;

/**
 * Posts the app's notifications and cancels them.
 */
public class NotificationHelper {
    private static final String SCHEDULE_CHANNEL_ID = "schedules";
    private static NotificationHelper instance;
    private final NotificationManager notificationManager;

    public static synchronized NotificationHelper getInstance(Context context) {
        if (instance == null)
            instance = new NotificationHelper(context.getApplicationContext());
        return instance;
    }

    private NotificationHelper(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * One notification per schedule, with the schedule's id.
     */
    public void createScheduleActiveNotification(Context context, String title, String content, MagisSchedule schedule) {
        Notification.Builder builder;
        // From Android O a notification needs a channel. Creating a channel that already exists
        // does nothing beyond updating its name, so repeating it on each post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(SCHEDULE_CHANNEL_ID,
                    "Schedules", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, SCHEDULE_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle(title).setContentText(content);
        // The schedule id is narrowed to int and posted with no tag. Posting again for the same
        // schedule, for example id 7, replaces notification 7 instead of adding a second one.
        notificationManager.notify((int) schedule.getId(), builder.build());
    }

    public void cancelNotification(String tag, int id) {
        // Both the tag and the id must match those used when posting; schedule notifications were
        // posted with a null tag.
        notificationManager.cancel(tag, id);
    }
}
