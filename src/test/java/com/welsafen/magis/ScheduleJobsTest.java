/*
 * Checks the privacy scheduling jobs under Robolectric against the real ScheduleRepository. It
 * covers AlarmReceiver forwarding alarms to PrivacySchedulingService, the service's handling of
 * period start and period end, and geofence enter and exit. Each job runs by building the service
 * with an intent that carries the action and schedule id, then idling the service's worker looper
 * and the main looper. Results are read back from the repository, from the app_lock preference
 * that AppLockManager writes, and from the count of posted notifications.
 */
package com.welsafen.magis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.welsafen.magis.b.LoginSessionManager;
import com.welsafen.magis.d.AppLockManager;
import com.welsafen.magis.data.MagisLocation;
import com.welsafen.magis.data.MagisSchedule;
import com.welsafen.magis.data.MagisUser;
import com.welsafen.magis.data.b.a.ScheduleRepository;
import com.welsafen.magis.service.PrivacySchedulingService;
import com.welsafen.magis.utils.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest extends AppTest {
    /**
     * One day in ms, used to check how far period end moves a repeating schedule.
     */
    private static final long DAY = 86400000L;
    private Application app;
    private ScheduleRepository repository;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        repository = ScheduleRepository.getInstance(app);
    }

    private MagisSchedule save(long userId, String repetition, boolean periodActive, MagisLocation location) {
        // Every schedule spans 1000 to 5000 ms and starts with id 0. saveSchedule therefore
        // inserts it and sets the new id on the returned object.
        MagisSchedule schedule = new MagisSchedule(0, userId, "work", 1000, 5000, repetition, periodActive, location);
        repository.saveSchedule(schedule);
        return schedule;
    }

    private void run(String action, long scheduleId, Intent intent) {
        // startCommand is called with flags 0 and startId 1. The work runs on the looper kept in
        // the service's mServiceLooper field, so that looper is idled first, then the main looper
        // for anything the work posted there.
        PrivacySchedulingService service = Robolectric.buildService(PrivacySchedulingService.class,
                intent.setAction(action).putExtra(PrivacySchedulingService.EXTRA_PARAM_SCHEDULE_ID, scheduleId))
                .create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long scheduleInForce() {
        // The default -1 equals what restorePrivacySecurity writes, so "never set" and "privacy
        // restored" read the same.
        return app.getSharedPreferences("app_lock", Context.MODE_PRIVATE).getLong("schedule_in_force", -1);
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private Intent geofenceEvent(int transition) {
        // Builds a real Geofence with request id "home" and parcels it into the byte-array list
        // from which the Play services geofencing event reads an intent. transition is 1 for enter
        // and 2 for exit, the Geofence constants.
        Geofence geofence = new Geofence.Builder().setRequestId("home").setCircularRegion(32.08, 34.78, 150f)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        parcel.recycle();
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
    }

    @Test
    public void alarmsStartTheSchedulingServiceWithTheirActionAndScheduleId() {
        // For both the start and the end action, a broadcast carrying schedule id 7 must start
        // PrivacySchedulingService with that same action and id.
        for (String action : new String[]{PrivacySchedulingService.ACTION_PRIVACY_SCHEDULE_EVENT_START,
                PrivacySchedulingService.ACTION_PRIVACY_SCHEDULE_EVENT_END}) {
            app.sendBroadcast(new Intent(action).putExtra(PrivacySchedulingService.EXTRA_PARAM_SCHEDULE_ID, 7L));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(PrivacySchedulingService.class.getName(), started.getComponent().getClassName());
            assertEquals(action, started.getAction());
            assertEquals(7L, started.getLongExtra(PrivacySchedulingService.EXTRA_PARAM_SCHEDULE_ID, -1));
        }
        // Any other action must start nothing.
        new com.welsafen.magis.broadcast.AlarmReceiver().onReceive(app, new Intent("other"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void periodStartAppliesTheOwnersScheduleOnly() {
        MagisSchedule mine = save(1, "every day", false, null);
        MagisSchedule others = save(2, "every day", false, null);
        // Nobody is logged in yet, so the start leaves the owner's schedule untouched.
        run(PrivacySchedulingService.ACTION_PRIVACY_SCHEDULE_EVENT_START, mine.getId(), new Intent());
        assertFalse("nobody logged in", repository.getSchedule(mine.getId()).getSchedulePeriodActive());

        LoginSessionManager.getmInstance().saveMagisUser(new MagisUser(1));
        // With user 1 logged in, a start for user 2's schedule changes nothing and puts no
        // schedule in force.
        run(PrivacySchedulingService.ACTION_PRIVACY_SCHEDULE_EVENT_START, others.getId(), new Intent());
        assertFalse(repository.getSchedule(others.getId()).getSchedulePeriodActive());
        assertEquals(-1, scheduleInForce());

        // The owner's schedule, which has no location, is applied at once: its period is marked
        // active, one notification is posted and its id is recorded as in force.
        run(PrivacySchedulingService.ACTION_PRIVACY_SCHEDULE_EVENT_START, mine.getId(), new Intent());
        assertTrue(repository.getSchedule(mine.getId()).getSchedulePeriodActive());
        assertEquals(1, notifications());
        assertEquals(mine.getId(), scheduleInForce());
    }

    @Test
    public void periodStartWaitsForTheLocation() {
        LoginSessionManager.getmInstance().saveMagisUser(new MagisUser(1));
        // With a location the user is not in, the period is still marked active. Nothing is
        // applied, though: no notification is posted and -1 stays in force.
        MagisSchedule schedule = save(1, "every day", false, new MagisLocation("home", false));
        run(PrivacySchedulingService.ACTION_PRIVACY_SCHEDULE_EVENT_START, schedule.getId(), new Intent());
        assertTrue(repository.getSchedule(schedule.getId()).getSchedulePeriodActive());
        assertEquals(0, notifications());
        assertEquals(-1, scheduleInForce());
    }

    @Test
    public void periodEndRestoresAndMovesOrDeletesTheSchedule() {
        LoginSessionManager.getmInstance().saveMagisUser(new MagisUser(1));
        MagisSchedule daily = save(1, "every day", true, new MagisLocation("home", true));
        MagisSchedule weekly = save(1, "every week", true, null);
        MagisSchedule once = save(1, "no repetition", true, new MagisLocation("office", true));
        // Three active schedules; the daily one is recorded as in force before its period ends.
        AppLockManager.getmInstance(app).onEventUpdateAppState(daily);

        // Ending the daily period posts one notification and restores -1. It moves both times by
        // one day, 1000 to 87401000 and 5000 to 87405000, and clears the period and location
        // flags.
        run(PrivacySchedulingService.ACTION_PRIVACY_SCHEDULE_EVENT_END, daily.getId(), new Intent());
        assertEquals(1, notifications());
        assertEquals(-1, scheduleInForce());
        MagisSchedule moved = repository.getSchedule(daily.getId());
        assertEquals(1000 + DAY, moved.getTimeFrom());
        assertEquals(5000 + DAY, moved.getTimeTo());
        assertFalse(moved.getSchedulePeriodActive());
        assertFalse(moved.getMagisLocation().isActive());

        // The weekly schedule moves by 7 days: 1000 becomes 604801000 and 5000 becomes 604805000.
        run(PrivacySchedulingService.ACTION_PRIVACY_SCHEDULE_EVENT_END, weekly.getId(), new Intent());
        assertEquals(1000 + 7 * DAY, repository.getSchedule(weekly.getId()).getTimeFrom());
        assertEquals(5000 + 7 * DAY, repository.getSchedule(weekly.getId()).getTimeTo());

        // A schedule with no repetition is deleted when its period ends, so reading it back yields
        // null.
        run(PrivacySchedulingService.ACTION_PRIVACY_SCHEDULE_EVENT_END, once.getId(), new Intent());
        assertNull(repository.getSchedule(once.getId()));
    }

    @Test
    public void geofenceTransitionsApplyDuringThePeriodAndRestoreOnExit() {
        LoginSessionManager.getmInstance().saveMagisUser(new MagisUser(1));
        // Before the period starts, an enter only marks the location active and applies nothing;
        // an exit clears the flag again.
        MagisSchedule before = save(1, "every day", false, new MagisLocation("gym", false));
        run(PrivacySchedulingService.ACTION_PRIVACY_SCHEDULE_GEOFENCE, before.getId(), geofenceEvent(1));
        assertTrue(repository.getSchedule(before.getId()).getMagisLocation().isActive());
        assertEquals(-1, scheduleInForce());
        run(PrivacySchedulingService.ACTION_PRIVACY_SCHEDULE_GEOFENCE, before.getId(), geofenceEvent(2));
        assertFalse(repository.getSchedule(before.getId()).getMagisLocation().isActive());

        MagisSchedule during = save(1, "every day", true, new MagisLocation("home", false));
        // An event carrying an error code leaves the location flag as it was.
        run(PrivacySchedulingService.ACTION_PRIVACY_SCHEDULE_GEOFENCE, during.getId(),
                new Intent().putExtra("gms_error_code", 1000));
        assertFalse(repository.getSchedule(during.getId()).getMagisLocation().isActive());

        // During an active period, entering the place applies the schedule and records its id as
        // in force.
        run(PrivacySchedulingService.ACTION_PRIVACY_SCHEDULE_GEOFENCE, during.getId(), geofenceEvent(1));
        assertTrue(repository.getSchedule(during.getId()).getMagisLocation().isActive());
        assertEquals(during.getId(), scheduleInForce());

        // Leaving the place during the period restores the user's own settings, -1.
        run(PrivacySchedulingService.ACTION_PRIVACY_SCHEDULE_GEOFENCE, during.getId(), geofenceEvent(2));
        assertEquals(-1, scheduleInForce());
        // an exit for a schedule already deleted
        run(PrivacySchedulingService.ACTION_PRIVACY_SCHEDULE_GEOFENCE, 999, geofenceEvent(2));
    }
}
