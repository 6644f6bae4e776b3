package com.welsafen.magis;

import android.support.v4.content.LocalBroadcastManager;

import com.welsafen.magis.d.AppLockManager;
import com.welsafen.magis.data.b.a.ScheduleRepository;
import com.welsafen.magis.utils.NotificationHelper;
import com.welsafen.magis.utils.b_2;

import org.junit.After;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric starts a new application for each test but keeps static state: drops the app's
 * singletons after each test, so the next start makes its own, as a new process would.
 */
public abstract class AppTest {

    @After
    public void dropSingletons() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ScheduleRepository repository = ReflectionHelpers.getStaticField(ScheduleRepository.class, "instance");
        if (repository != null)
            repository.close();
        ReflectionHelpers.setStaticField(ScheduleRepository.class, "instance", null);
        ReflectionHelpers.setStaticField(AppLockManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(b_2.class, "instance", null);
    }
}
