/*
 * Turns alarm broadcasts into calls on the privacy scheduling service. A START action begins the
 * scheduled event and an END action ends it, each passing along the schedule ID read from the
 * intent; any other action is ignored.
 */
package com.welsafen.magis.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welsafen.magis.service.PrivacySchedulingService;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("zz", " onRecieve alarm");
        // A null intent carries no action to dispatch, so nothing runs.
        if (intent == null)
            return;
        String action = intent.getAction();

        if ("com.welsafen.magis.mysecretphone.service.action.START".equals(action)) {
            // When the extra is absent the ID defaults to -1 and is still forwarded unchanged.
            final long scheduleID = intent.getLongExtra("com.welsafen.magis.mysecretphone.service.extra.SCHEDULE_ID", -1);
            Log.d("zz", " onRecieve alarm start");
            PrivacySchedulingService.startActionEventBeginning(context, scheduleID);
        } else if ("com.welsafen.magis.mysecretphone.service.action.END".equals(action)) {
            final long scheduleID = intent.getLongExtra("com.welsafen.magis.mysecretphone.service.extra.SCHEDULE_ID", -1);
            Log.d("zz", " onRecieve alarm end");
            PrivacySchedulingService.startActionEventEnd(context, scheduleID);
        }
    }
}
