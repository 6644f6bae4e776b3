/*
 * Drives the app's SIP broadcast receivers, its account-removal service and the SIP job service
 * under Robolectric. The tests feed them the intents the SIP library and the telephony system
 * would send, then check the preferences, static flags, started services and activities, and local
 * broadcasts that result. Every broadcast goes through send, which also runs the main looper, so
 * receivers have finished before any assertion reads their effects.
 */
package com.welsafen.magis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.welsafen.magis.b.LoginSessionManager;
import com.welsafen.magis.broadcast.SipAccountRegistrationReceiver;
import com.welsafen.magis.broadcast.SipBroadcastReceiver;
import com.welsafen.magis.broadcast.VerificationCallReceiver;
import com.welsafen.magis.data.MagisUser;
import com.welsafen.magis.service.KeepAliveService;
import com.welsafen.magis.service.SipAccountRegistrationService;
import com.welsafen.magis.voice.DialerActivity;
import com.welsafen.magis.voice.IncomingCallActivity;

import net.gotev.sipservice.BroadcastEventEmitter;
import net.gotev.sipservice.BroadcastEventEmitter.BroadcastAction;
import net.gotev.sipservice.SipJobService;
import net.gotev.sipservice.SipService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SipJobsTest extends AppTest {
    /**
     * Prefix of the action and extra names on the app's intents, as the assertions below compare
     * them.
     */
    private static final String PKG = "com.welsafen.magis.mysecretphone";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same preferences file the receivers write to, read here to check what they saved.
        prefs = app.getSharedPreferences("mySharedPreferences", Context.MODE_PRIVATE);
        // Each test starts with user 1 saved in the login session.
        LoginSessionManager.getmInstance().saveMagisUser(new MagisUser(1));
        // Listens for these two local actions; the intents caught are later read from local, first
        // one at index 0.
        listenLocally("SipServiceRegistration", VerificationCallReceiver.ACTION_VERIFICATION_CALL_RECEIVED);
    }

    /**
     * Robolectric queues a sent broadcast on the main looper. Idling that looper delivers it, and
     * runs any work the receiver posts there, before this method returns, so each assertion sees
     * the receiver's effects.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds an intent with the action string the SIP library's emitter uses for the given event,
     * so receivers match it as they would a real one.
     */
    private Intent sip(BroadcastAction action) {
        return new Intent(BroadcastEventEmitter.getAction(action));
    }

    @Test
    public void registrationResultIsSavedAndAnnounced() {
        // A registration answered with code 200, which the status-code table names PJSIP_SC_OK.
        send(sip(BroadcastAction.REGISTRATION).putExtra("code", 200).putExtra("account_id", "sip:100@example"));
        assertTrue(prefs.getBoolean("SipOk", false));
        // getNextStartedService removes the intent it returns, so the keep-alive start is checked
        // once and later reads see newer starts.
        Intent keepAlive = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), keepAlive.getComponent().getClassName());
        assertEquals(PKG + ".service.action.SIP_OK", keepAlive.getAction());
        // The first intent caught on the local actions carries the registration result as the
        // sipOk extra.
        assertTrue(local.get(0).getBooleanExtra("sipOk", false));
        assertTrue(SipAccountRegistrationReceiver.SIP_REGISTERED);
        assertEquals("sip:100@example", prefs.getString("account_id", null));

        // A refusal with 403 clears SIP_REGISTERED, yet the account id is still replaced, so it is
        // stored whatever the code.
        send(sip(BroadcastAction.REGISTRATION).putExtra("code", 403).putExtra("account_id", "sip:101@example"));
        assertFalse(SipAccountRegistrationReceiver.SIP_REGISTERED);
        assertEquals("sip:101@example", prefs.getString("account_id", null));
    }

    @Test
    public void incomingCallOpensTheCallScreenWithTheNormalisedNumber() {
        // A country is stored before the call; the numbers expected below are computed with it set
        // to IL.
        prefs.edit().putString("Country_Name", "IL").apply();
        // The display name is a SIP address; only the part before @ is expected as the phone
        // number.
        send(sip(BroadcastAction.INCOMING_CALL).putExtra("display_name", "0501234567@sip.example")
                .putExtra("account_id", "sip:100@example").putExtra("call_id", 3));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("0501234567", screen.getStringExtra("VoipPhone"));
        assertEquals("sip:100@example", screen.getStringExtra("mAccountID"));
        assertEquals(3, screen.getIntExtra("mCallID", -1));
        // Starting the activity with that intent must make the number its title.
        assertEquals("0501234567", Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get().getTitle());

        // A leading 00 before + is dropped: 00+441234567890@x yields +441234567890. This intent
        // carries no account or call id.
        send(sip(BroadcastAction.INCOMING_CALL).putExtra("display_name", "00+441234567890@x"));
        assertEquals("+441234567890", shadowOf(app).getNextStartedActivity().getStringExtra("VoipPhone"));
    }

    @Test
    public void callStatesSetTheFlagsAndTheEndRemovesTheAccount() {
        // State 5 is PJSIP_INV_STATE_CONFIRMED in pjsip_inv_state's table, an answered call, which
        // marks the user as talking.
        send(sip(BroadcastAction.CALL_STATE).putExtra("call_state", 5));
        assertTrue(SipBroadcastReceiver.USER_IS_TALKING);

        // Sets the flags and preferences a registered account in an outgoing call would leave, so
        // the disconnect has something to clear.
        SipAccountRegistrationReceiver.SIP_REGISTERED = true;
        DialerActivity.SIP_OUTGOING_CALL_IN_PROGRESS = true;
        prefs.edit().putBoolean("SipOk", true).putString("account_id", "sip:100@example").apply();
        // State 6, PJSIP_INV_STATE_DISCONNECTED, ends the call: both call flags drop and the
        // account-removal service is started.
        send(sip(BroadcastAction.CALL_STATE).putExtra("call_state", 6));
        assertFalse(DialerActivity.SIP_OUTGOING_CALL_IN_PROGRESS);
        assertFalse(SipBroadcastReceiver.USER_IS_TALKING);
        Intent remove = shadowOf(app).getNextStartedService();
        assertEquals(PKG + ".REMOVE_SIP_ACCOUNT_SERVICE", remove.getAction());
        // Runs the removal intent through the real service (flags 0, start id 1). It must delete
        // the stored account id and remove the SipOk key itself, not just set it false.
        Robolectric.buildService(SipAccountRegistrationService.class, remove).create().startCommand(0, 1);
        assertNull(prefs.getString("account_id", null));
        assertFalse(prefs.contains("SipOk"));

        // A stack-status event reports through SIP_STACK_STARTED whether the SIP stack is running.
        send(sip(BroadcastAction.STACK_STATUS).putExtra("stack_started", true));
        assertTrue(SipBroadcastReceiver.SIP_STACK_STARTED);
    }

    @Test
    public void verificationCallIsReportedOnce() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow telephony manager starts idle, so a state change with no ringing call
        // produces no local broadcast.
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertEquals("no call rings", 0, local.size());
        // Puts the shadow into the ringing state with a caller number, so the next change reports
        // a ringing call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0015555550123");
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertEquals(1, local.size());
        // The caught intent must carry the verification extra.
        assertTrue(local.get(0).hasExtra(VerificationCallReceiver.EXTRA_VERIFICATION_CALL_RECEIVED));

        // A further change while still ringing adds no second report.
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertEquals(1, local.size());
        // Reads the Robolectric shadow's private registration map by reflection: after three
        // broadcasts exactly one phone-state listener is registered, so handling a broadcast adds
        // no further listeners.
        assertEquals("one listener", 1, ((Map<?, ?>) ReflectionHelpers.getField(shadowOf(telephony),
                "phoneStateRegistrations")).size());
    }

    @Test
    public void callStatusJobStartsTheSipService() {
        // Schedules the job that asks the SIP service for the status of call 3 on that account.
        SipJobService.scheduleJob(app, "sip:100@example", 3);
        // get(0) relies on this job being the first pending one in the scheduler.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        // JobParameters is built directly, with only the job id and extras taken from the
        // scheduled JobInfo and every other argument null, false or 0.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        // onStartJob returning false tells the scheduler no work is left running, so the job
        // starts SipService at once and finishes.
        assertFalse(Robolectric.buildService(SipJobService.class).create().get().onStartJob(params));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SipService.class.getName(), started.getComponent().getClassName());
        // The request reaches SipService as the getCallStatus action, with the account and call id
        // as PKG-prefixed extras, which SipService's onStartCommand reads.
        assertEquals(PKG + ".getCallStatus", started.getAction());
        assertEquals("sip:100@example", started.getStringExtra(PKG + ".accountID"));
        assertEquals(3, started.getIntExtra(PKG + ".callId", -1));
    }
}
