/*
 * Listens for SIP registration events from the SIP service library and records the result. A
 * success code persists a SipOk flag in shared preferences, starts the keep-alive service with a
 * SIP_OK action, sends a local SipServiceRegistration broadcast and sets the static SIP_REGISTERED
 * flag; any other code clears that flag. In either case the account ID is then saved to the login
 * session.
 */
package com.welsafen.magis.broadcast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.welsafen.magis.b.LoginSessionManager;
import com.welsafen.magis.service.KeepAliveService;

import net.gotev.sipservice.BroadcastEventEmitter;

import org.pjsip.pjsua2.pjsip_status_code;

public class SipAccountRegistrationReceiver extends BroadcastReceiver {
    private static final String TAG = "SipAccountRegistrationReceiver";
    /**
     * Compared with the raw code extra; 200 is the SIP OK response code.
     */
    public static final int REGISTRATION_SUCCESS = 200;
    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;
    /**
     * Static so other receivers can read it; SipBroadcastReceiver checks it before removing the
     * SIP account after a disconnected call.
     */
    public static boolean SIP_REGISTERED = false;

    @SuppressLint("LongLogTag")
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction().equals(BroadcastEventEmitter.getAction
                (BroadcastEventEmitter.BroadcastAction.REGISTRATION))) {
            // A missing code extra yields -1, which takes the failure branch.
            final int registrationStateCode = intent.getIntExtra("code", -1);
            final String accountId = intent.getStringExtra("account_id");

            if (registrationStateCode == REGISTRATION_SUCCESS) {
                sharedpreferences = context.getSharedPreferences("mySharedPreferences", Context.MODE_PRIVATE);
                editor = sharedpreferences.edit();
                editor.putBoolean("SipOk", true);
                editor.apply();
                Intent startKeepAliveService = new Intent(context, KeepAliveService.class);
                startKeepAliveService.setAction("com.welsafen.magis.mysecretphone.service.action.SIP_OK");
                context.startService(startKeepAliveService);


                Intent sipOkIntent = new Intent("SipServiceRegistration");
                sipOkIntent.putExtra("sipOk", true);
                LocalBroadcastManager.getInstance(context).sendBroadcast(sipOkIntent);
                SIP_REGISTERED = true;
            } else {
                SIP_REGISTERED = false;
                Log.d(TAG, "registration failed");
            }

            // Runs for failures as well, so the account ID is saved even when registration did not
            // succeed; the raw code is converted to the pjsip enum only for logging.
            onRegistrationCompleted(accountId, pjsip_status_code.swigToEnum(registrationStateCode), context);
        }
    }

    @SuppressLint("LongLogTag")
    public void onRegistrationCompleted(String accountId, pjsip_status_code statusCode, Context context) {
        // The account ID is whatever the intent carried, which is null when the extra is missing.
        LoginSessionManager.getmInstance().saveAccountId(accountId);
        Log.d(TAG, "onRegistration - accountID: "
                + accountId + ", registrationStateCode: " + statusCode);
    }
}
