/*
 * A short-lived started service. For the remove action it clears the SIP account id saved through
 * LoginSessionManager and the SipOk key in the same preferences file. Any other action, or a null
 * intent, only stops it.
 */
package com.welsafen.magis.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welsafen.magis.b.LoginSessionManager;

/**
 * On REMOVE_SIP_ACCOUNT_SERVICE removes the saved SIP account: its id and the SipOk flag.
 */
public class SipAccountRegistrationService extends Service {
    public static final String ACTION_REMOVE_SIP_ACCOUNT = "com.welsafen.magis.mysecretphone.REMOVE_SIP_ACCOUNT_SERVICE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_REMOVE_SIP_ACCOUNT.equals(intent.getAction())) {
            LoginSessionManager.getmInstance().saveAccountId(null);
            getSharedPreferences("mySharedPreferences", MODE_PRIVATE).edit().remove("SipOk").apply();
        }
        // stopSelf(startId) stops the service only if no later start has arrived. START_NOT_STICKY
        // keeps the system from restarting it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
