/*
 * Handles schedule events in the background. The events are a time period starting, a time period
 * ending and a geofence being entered or exited. Start and enter events mark the schedule's period
 * or location as active and save it through ScheduleRepository. When canApplyPrivacySettings then
 * agrees, they post a notification and hand the schedule to AppLockManager to apply its app-lock
 * state. End and exit events ask AppLockManager to restore the privacy level. A time end also
 * moves a repeating schedule to its next period, or deletes a one-time schedule and removes its
 * geofence. Every handler depends on the fields that onCreate fills in before any intent is
 * handled.
 */
package com.welsafen.magis.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welsafen.magis.b.LoginSessionManager;
import com.welsafen.magis.d.AppLockManager;
import com.welsafen.magis.data.b.a.ScheduleRepository;
import com.welsafen.magis.data.MagisSchedule;
import com.welsafen.magis.mysecretphone.R;
import com.welsafen.magis.utils.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link IntentService} subclass that applies and restores the privacy settings of
 * schedules when their time period or geofence starts or ends.
 */
public class PrivacySchedulingService extends IntentService {

    public static final  String TAG                                   = "schedule_service";
    public static final int GEOFENCE_NOTIFICATION_ID = 0;
    private boolean geofenceRemovedSuccesfull;

    private AppLockManager appLockManager;
    private ScheduleRepository                       scheduleRepository;

    private LoginSessionManager loginSessionManager;
    private GeofencingClient geofencingClient;

    public static final String ACTION_PRIVACY_SCHEDULE_EVENT_START = "com.welsafen.magis.mysecretphone.service.action.START";
    public static final String ACTION_PRIVACY_SCHEDULE_EVENT_END   = "com.welsafen.magis.mysecretphone.service.action.END";
    /**
     * Intents with this action are read by GeofencingEvent.fromIntent. They must therefore carry
     * the geofencing event data as well as the schedule id extra.
     */
    public static final String ACTION_PRIVACY_SCHEDULE_GEOFENCE   = "com.welsafen.magis.mysecretphone.service.action.GEOFENCE";

    /**
     * Read with a default of -1, so an intent without this extra looks up schedule id -1.
     */
    public static final  String EXTRA_PARAM_SCHEDULE_ID  = "com.welsafen.magis.mysecretphone.service.extra.SCHEDULE_ID";
    public static final String EXTRA_NOTIFICATION_ID    = "extra notification id";

    public PrivacySchedulingService() {
        // IntentService uses this name for its worker thread.
        super("ApplicationPrivacyService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These collaborators are fetched once per service instance. IntentService calls onCreate
        // before it delivers any intent to onHandleIntent.
        this.appLockManager = AppLockManager.getmInstance(this);
        this.scheduleRepository = ScheduleRepository.getInstance(this);
        this.loginSessionManager = LoginSessionManager.getmInstance();
        geofencingClient = LocationServices.getGeofencingClient(this);
    }

    /**
     * Starts the service to apply the privacy settings of the given schedule.
     *
     * @param context  - the context used to start the service
     * @param scheduleId - the id of the schedule whose period begins
     */
    public static void startActionEventBeginning(Context context, long scheduleId) {
        Intent intent = new Intent(context, PrivacySchedulingService.class);
        intent.setAction(ACTION_PRIVACY_SCHEDULE_EVENT_START);
        intent.putExtra(EXTRA_PARAM_SCHEDULE_ID, scheduleId);
        // IntentService queues the intent and hands it to onHandleIntent on its worker thread, one
        // request at a time.
        context.startService(intent);
    }

    /**
     * Counterpart of startActionEventBeginning. Unlike the start path, the end path is not gated
     * on a stored user before it reaches its handler.
     */
    public static void startActionEventEnd(Context context, long scheduleId) {
        Intent intent = new Intent(context, PrivacySchedulingService.class);
        intent.setAction(ACTION_PRIVACY_SCHEDULE_EVENT_END);
        intent.putExtra(EXTRA_PARAM_SCHEDULE_ID, scheduleId);
        context.startService(intent);

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            Log.d(TAG, "onHandleIntent:  != null ");
            final String action = intent.getAction();
            // Determine the type of event to apply or restore the privacy settings

            if (ACTION_PRIVACY_SCHEDULE_EVENT_START.equals(action)) {

                // A stored user id of -1 is treated as no user, and the start event is dropped.
                if (loginSessionManager.getPrefsUserId() != -1){

                    // get the schedule id to be applied
                    final long scheduleId = intent
                            .getLongExtra(EXTRA_PARAM_SCHEDULE_ID, -1);
                    final long userId = loginSessionManager.getMagisUser().getId();
                    // The schedule must exist for the current user. This is why
                    // handleActionTimeStart can use the schedule it loads without a null check.
                    if (scheduleRepository.getScheduleFromUser(scheduleId,userId) != null){
                        handleActionTimeStart(scheduleId);
                    }

                }


            } else if (ACTION_PRIVACY_SCHEDULE_EVENT_END.equals(action)) {
                // get the schedule id to be applied
                final long scheduleId = intent
                        .getLongExtra(EXTRA_PARAM_SCHEDULE_ID, -1);
                // Runs regardless of the stored user. handleActionTimeEnd checks ownership only
                // for the restore step and still reschedules or deletes the schedule.
                handleActionTimeEnd(scheduleId);
            } else if (ACTION_PRIVACY_SCHEDULE_GEOFENCE.equals(action)) {
                Log.d("zz", "onHandleIntent: action geofence " + action);
                if (loginSessionManager.getPrefsUserId() != -1){

                    // get the schedule id to be applied
                    final long scheduleId = intent
                            .getLongExtra(EXTRA_PARAM_SCHEDULE_ID, -1);

                    // Ownership is not checked here. canApplyPrivacySettings compares the schedule
                    // owner with the current user later on.
                    handleGeofenceEvent(scheduleId, intent);
                }

            }
        }
    }

    /**
     * Only enter and exit transitions act on the schedule; any other transition is ignored.
     */
    private void handleGeofenceEvent(long scheduleId, Intent intent) {

        // Get the geofence transition type
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // On an error the method only logs a message and returns, so no schedule state changes.
        if (geofencingEvent.hasError()){
            String errorMessage = getErrorString(geofencingEvent.getErrorCode());
            Log.d(TAG, "onHandleIntent: " + errorMessage);
            return;
        }

        // get the transition the trigger the event
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER){
            //get the geofences that have been triggered
            getTransitionDetails(geofenceTransition, geofencingEvent
                    .getTriggeringGeofences());

            handleGeofenceEnter(scheduleId);
        }

        // Only enter and exit match these two checks. Any other transition value leaves the
        // schedule untouched.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT){
            //get the geofences that have been triggered
            getTransitionDetails(geofenceTransition, geofencingEvent
                    .getTriggeringGeofences());

            handleGeofenceExit(scheduleId);
        }

    }

    /**
     * The location is marked active and saved before the check, so the state survives even if
     * privacy can't be applied yet. Example: a schedule for 10:00 to 12:00 is entered at 9:00. The
     * location is saved as active, but nothing is applied. At 10:00 the time start sets the period
     * active, and canApplyPrivacySettings then returns true.
     */
    private void handleGeofenceEnter(long scheduleId) {

        MagisSchedule magisSchedule = getMagisSchedule(scheduleId);

        if (magisSchedule != null) {
            magisSchedule.getMagisLocation().setActive(true);

            scheduleRepository.saveMagisLocation(magisSchedule.getMagisLocation());
            Log.d(TAG, " enter geofence set active");

            if (canApplyPrivacySettings(magisSchedule)) {

                NotificationHelper.getInstance(this).createScheduleActiveNotification(this, getString
                        (R.string.start_schedule_title), getString(R.string.start_schedule_content),
                        magisSchedule);
                Log.d(TAG, "can apply privacy settngs enter geofence");
                setTempPrivacySettings(magisSchedule);
            } else
                Log.d(TAG, "can not change privacy setings ");

        }
    }

    /**
     * The restore check runs while the location is still marked active. If the flag were cleared
     * first, canApplyPrivacySettings would return false and the privacy level would not be
     * restored.
     */
    private void handleGeofenceExit(long scheduleId) {

        MagisSchedule magisSchedule = getMagisSchedule(scheduleId);
        if (magisSchedule == null)
            return;

        if (canApplyPrivacySettings(magisSchedule)) {
            restorePrivacyLevel();
        }
        // Saved in every case, so that a later time start reads the location as inactive.
        magisSchedule.getMagisLocation().setActive(false);
        scheduleRepository.saveMagisLocation(magisSchedule.getMagisLocation());

        Log.d(TAG, "geofence exit" + magisSchedule.getTitle());
    }

    private MagisSchedule getMagisSchedule(long scheduleId) {
        return scheduleRepository.getSchedule(scheduleId);
    }

    /**
     * The period flag is saved before the check. A geofence enter that comes later then finds the
     * period already active.
     */
    private void handleActionTimeStart(long scheduleId) {

        MagisSchedule magisSchedule = getMagisSchedule(scheduleId);
        String title = magisSchedule.getTitle();

        magisSchedule.setSchedulePeriodActive(true);
        scheduleRepository.saveSchedule(magisSchedule);
        Log.d(TAG, " enter hours start set active");

        if (canApplyPrivacySettings(magisSchedule)) {


            NotificationHelper.getInstance(this).createScheduleActiveNotification(this, getString
                    (R.string.start_schedule_title), getString(R.string.start_schedule_content),
                    magisSchedule);

            Log.d(TAG, "handleActionTimeStart: can apply setting for " + title + " schdeule hours enter");
            setTempPrivacySettings(magisSchedule);
        }

    }


    /**
     * Applies three rules in order. A schedule owned by another user gives false. A schedule
     * without a location depends on ownership alone. Otherwise both the period flag and the
     * location flag must be set; for example, period true and location false gives false.
     */
    private boolean canApplyPrivacySettings(MagisSchedule magisSchedule) {

        // privacy setting can only be applied to the same user which has created it
        if (magisSchedule.getMagisUserId() != loginSessionManager.getMagisUser().getId())
            return false;

        // For a schedule with no location, the period flag is not consulted, so the result is true
        // whenever the owner matches.
        if (magisSchedule.getMagisLocation() == null)
            return true;

        return magisSchedule.getSchedulePeriodActive() && magisSchedule.getMagisLocation()
                .isActive();
    }


    /**
     * Restoring needs the stored user id to be set and equal to the schedule's owner. The
     * repetition step below runs in every case.
     */
    private void handleActionTimeEnd(long scheduleId) {

        MagisSchedule magisSchedule = getMagisSchedule(scheduleId);
        if (loginSessionManager.getPrefsUserId() != -1 && loginSessionManager
                .getPrefsUserId() == magisSchedule.getMagisUserId()) {
            NotificationHelper.getInstance(this).createScheduleActiveNotification(this, getString
                    (R.string.end_schedule_title), getString(R.string.end_schedule_content),
                    magisSchedule);
            restorePrivacyLevel();
        }

        // move repeating schedules to their next period, drop one-time schedules
        switch (magisSchedule.getRepetitionType()) {
            // Repetition values are matched as exact strings. Any value not listed leaves the
            // schedule as it is.
            case "no repetition":
                // A one-time schedule is deleted, and its geofence is unregistered so it no longer
                // triggers events.
                scheduleRepository.deleteSchedule(magisSchedule.getId());
                removeGeofence(magisSchedule);
                break;
            case "every day":
                // Both ends shift by the same amount, so the duration is kept.
                magisSchedule.setTimeFrom(magisSchedule.getTimeFrom() + DateUtils.DAY_IN_MILLIS);
                // Each end is shifted by a fixed 86,400,000 ms. Example: 10:00 to 12:00 becomes
                // 10:00 to 12:00 on the next day.
                magisSchedule.setTimeTo(magisSchedule.getTimeTo() + DateUtils.DAY_IN_MILLIS);
                // Both flags are reset, so the next period must again see a time start, plus a
                // geofence enter if the schedule has a location.
                magisSchedule.setSchedulePeriodActive(false);
                if (magisSchedule.getMagisLocation() != null)
                    magisSchedule.getMagisLocation().setActive(false);
                scheduleRepository.saveSchedule(magisSchedule);
                break;
            case "every week":
                // Each end is shifted by a fixed 604,800,000 ms, so the schedule recurs on the
                // same weekday and time.
                magisSchedule.setTimeFrom(magisSchedule.getTimeFrom() + DateUtils.WEEK_IN_MILLIS);
                magisSchedule.setTimeTo(magisSchedule.getTimeTo() + DateUtils.WEEK_IN_MILLIS);
                magisSchedule.setSchedulePeriodActive(false);
                if (magisSchedule.getMagisLocation() != null)
                    magisSchedule.getMagisLocation().setActive(false);
                scheduleRepository.saveSchedule(magisSchedule);
                break;
        }

    }

    private void setTempPrivacySettings(MagisSchedule magisSchedule) {

        // AppLockManager receives the whole schedule and applies its app-lock state.
        appLockManager.onEventUpdateAppState(magisSchedule);
    }

    private void restorePrivacyLevel() {

        // Restores the privacy level through AppLockManager; no schedule is passed in.
        appLockManager.restorePrivacySecurity();
    }

    /**
     * Removes the geofence of the schedule, if it has a location.
     */
    private void removeGeofence(MagisSchedule magisSchedule) {
        // A schedule without a location has no geofence to remove.
        if (magisSchedule.getMagisLocation() == null) {
            return;
        }
        List<String> geofencesIdsToRemove = new ArrayList<>();
        geofencesIdsToRemove.add(magisSchedule.getMagisLocation().getGeofenceRequestId());

        // Geofences are removed by request id. The removal finishes asynchronously, possibly after
        // this method has returned.
        geofencingClient.removeGeofences(geofencesIdsToRemove)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });

    }

    /**
     * Gets transition details and returns them as a formatted string.
     *
     * @param geofenceTransition    The ID of the geofence transition.
     * @param triggeringGeofences   The geofence(s) triggered.
     * @return                      The transition details formatted as String.
     */
    private String getTransitionDetails(
            int geofenceTransition,
            List<Geofence> triggeringGeofences) {
        // Collects the request id of each triggering geofence, keeping their order.
        ArrayList<String> triggeringGeofencesIdsList = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }

        // Callers pass only enter or exit, so status is always set before the join.
        String status = null;
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
            status = "Entering ";
        else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
            status = "Exiting ";

        // Example: an enter transition for geofences with ids home and work gives "Entering home,
        // work".
        return status + TextUtils.join(", ", triggeringGeofencesIdsList);
    }

    /**
     * Maps the geofence status codes to log messages; every other code gives "Unknown error."
     */
    private static String getErrorString(int errorCode) {
        // Only three status codes get their own message.
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "GeoFence not available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many GeoFences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                return "Unknown error.";
        }
    }
}
