/*
 * On each broadcast it swaps in a fresh call-state listener, first unregistering the previous one
 * kept in a static field so only one stays active. A matching ringing call makes the receiver post
 * a task on a handler that ends the call through the telephony interface reached by reflection.
 * After that attempt, a Once tag ensures a local broadcast reporting whether the call was ended
 * goes out at most once per install, whether ending succeeded or failed.
 */
package com.welsafen.magis.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welsafen.magis.MagisApplication;

import java.lang.reflect.Method;

import jonathanfinerty.once.Once;

/**
 * Each broadcast replaces the call-state listener with a new one that ends a ringing call from the
 * expected verification number, or one with no number, and reports the outcome locally.
 */
public class VerificationCallReceiver extends BroadcastReceiver {
    public static final String ACTION_VERIFICATION_CALL_RECEIVED = "com.welsafen.magis.mysecretphone.verification_received";
    public static final String EXTRA_VERIFICATION_CALL_RECEIVED = "com.welsafen.magis.mysecretphone.extra_verification_received";
    public static final String VERIFICATION_CALL_ARRIVED = "com.welsafen.magis.mysecretphone.verification_call_arrived";

    /**
     * Static so a later broadcast can find and unregister the listener created by an earlier one.
     */
    private static PhoneStateListener callStateListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Without this, each broadcast would add another listener and one ringing call would
        // trigger several end attempts.
        if (callStateListener != null)
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        callStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                // Idle and off-hook (outgoing or answered) states carry no call to verify.
                if (state != TelephonyManager.CALL_STATE_RINGING)
                    return;

                if (incomingNumber != null && !incomingNumber.isEmpty()) {
                    String tmpIncommingNumbe = incomingNumber;
                    // String.replace rewrites every "00" occurrence, not only the prefix; the
                    // result is then compared with the expected number.
                    if (tmpIncommingNumbe.startsWith("00"))
                        tmpIncommingNumbe = tmpIncommingNumbe.replace("00", "+");
                    if (tmpIncommingNumbe.equals("+15555550123")) {
                        cancelCall();
                    }
                } else {
                    // A ringing call with a null or empty number is ended too.
                    cancelCall();
                }

            }
        };
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void cancelCall() {
        // A zero delay still posts the end-call step to the handler's looper instead of running it
        // inside the listener callback.
        int delayCanceling = 0;
        handler_interact.postDelayed(runnable_interact, delayCanceling);
    }

    /**
     * Bound to the looper of the thread that constructs the receiver.
     */
    final Handler handler_interact = new Handler();

    final Runnable runnable_interact = new Runnable() {

        public void run() {
            disconnectCall();

        }
    };

    /**
     * Resolves ServiceManager and ITelephony by reflection, asks the service manager for the
     * "phone" binder, converts it to ITelephony and invokes endCall; callEnded becomes true only
     * if every step succeeds.
     */
    public void disconnectCall() {
        boolean callEnded = false;
        try {

            String serviceManagerName = "android.os.ServiceManager";
            String serviceManagerNativeName = "android.os.ServiceManagerNative";
            String telephonyName = "com.android.internal.telephony.ITelephony";
            Class<?> telephonyClass;
            Class<?> telephonyStubClass;
            Class<?> serviceManagerClass;
            Class<?> serviceManagerNativeClass;
            Method telephonyEndCall;
            Object telephonyObject;
            Object serviceManagerObject;
            telephonyClass = Class.forName(telephonyName);
            // Takes the first nested class of ITelephony as its stub, so this depends on that
            // class order.
            telephonyStubClass = telephonyClass.getClasses()[0];
            serviceManagerClass = Class.forName(serviceManagerName);
            serviceManagerNativeClass = Class.forName(serviceManagerNativeName);
            Method getService =
                    serviceManagerClass.getMethod("getService", String.class);
            Method tempInterfaceMethod = serviceManagerNativeClass.getMethod(
                    "asInterface", IBinder.class);
            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
            Method serviceMethod = telephonyStubClass.getMethod("asInterface", IBinder.class);
            telephonyObject = serviceMethod.invoke(null, retbinder);
            telephonyEndCall = telephonyClass.getMethod("endCall");
            telephonyEndCall.invoke(telephonyObject);
            Log.d("CALL", "ENDED");
            callEnded = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("zz", "FATAL ERROR: could not connect to telephony subsystem");
            Log.d("zz", "Exception object: " + e);
        } finally {
            // Runs after success or failure alike: the first call after install marks the tag done
            // and reports the outcome, and later calls report nothing.
            if (!Once.beenDone(Once.THIS_APP_INSTALL, VERIFICATION_CALL_ARRIVED)) {
                Once.markDone(VERIFICATION_CALL_ARRIVED);
                sendVerificationCallReceived(callEnded);
            }
        }
    }

    private void sendVerificationCallReceived(boolean verificationCallReceived) {
        Intent verificationCall = new Intent(ACTION_VERIFICATION_CALL_RECEIVED)
                .putExtra(EXTRA_VERIFICATION_CALL_RECEIVED, verificationCallReceived);
        // Uses the application context from MagisApplication, since this method has no Context of
        // its own.
        LocalBroadcastManager.getInstance(MagisApplication.getAppContext()).sendBroadcast(verificationCall);
    }
}
