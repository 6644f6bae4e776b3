/*
 * Stand-in for the service that runs the native SIP stack against a SIP server; neither can be
 * had here. It takes the getCallStatus request that SipJobService sends, logs it and stops.
 */
package net.gotev.sipservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class SipService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (BuildConfig.TARGET_PKG + ".getCallStatus").equals(intent.getAction())) {
            Log.d("SipService", "getCallStatus account "
                    + intent.getStringExtra(BuildConfig.TARGET_PKG + ".accountID")
                    + ", call " + intent.getIntExtra(BuildConfig.TARGET_PKG + ".callId", -1));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
