package com.welsafen.magis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.welsafen.magis.d.AppLockManager;
import com.welsafen.magis.data.b.a.ScheduleRepository;
import com.welsafen.magis.utils.AppsManager;
import com.welsafen.magis.utils.NotificationHelper;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric starts a new application for each test but keeps static state: drops the app's
 * singletons after each test, so the next start makes its own, as a new process would.
 */
public abstract class AppTest {
    /** The local broadcasts received for the actions given to listenLocally. */
    protected final List<Intent> local = new ArrayList<>();

    protected void listenLocally(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        }, filter);
    }

    @After
    public void dropSingletons() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ScheduleRepository repository = ReflectionHelpers.getStaticField(ScheduleRepository.class, "instance");
        if (repository != null)
            repository.close();
        ReflectionHelpers.setStaticField(ScheduleRepository.class, "instance", null);
        ReflectionHelpers.setStaticField(AppLockManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(AppsManager.class, "instance", null);
    }
}
