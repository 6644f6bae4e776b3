package com.welsafen.magis.voice;

import android.app.Activity;

public class DialerActivity extends Activity {
    /** True from an incoming call until its call ends (state 6). */
    public static boolean SIP_OUTGOING_CALL_IN_PROGRESS = false;
}
