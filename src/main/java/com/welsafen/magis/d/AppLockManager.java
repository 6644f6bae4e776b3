package com.welsafen.magis.d;

import android.content.Context;
import android.content.SharedPreferences;

import com.welsafen.magis.data.MagisSchedule;

/**
 * Puts a schedule's privacy settings in force, or the user's own, and records which schedule is
 * in force (-1 for the user's own) so that it outlives the service that applied it.
 */
public class AppLockManager {
    private static final String KEY_SCHEDULE_IN_FORCE = "schedule_in_force";
    private static AppLockManager mInstance;
    private final SharedPreferences prefs;

    public static synchronized AppLockManager getmInstance(Context context) {
        if (mInstance == null)
            mInstance = new AppLockManager(context.getApplicationContext());
        return mInstance;
    }

    private AppLockManager(Context context) {
        prefs = context.getSharedPreferences("app_lock", Context.MODE_PRIVATE);
    }

    public void onEventUpdateAppState(MagisSchedule schedule) {
        prefs.edit().putLong(KEY_SCHEDULE_IN_FORCE, schedule.getId()).apply();
    }

    public void restorePrivacySecurity() {
        prefs.edit().putLong(KEY_SCHEDULE_IN_FORCE, -1).apply();
    }
}
