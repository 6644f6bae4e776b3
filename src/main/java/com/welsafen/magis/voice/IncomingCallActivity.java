package com.welsafen.magis.voice;

import android.app.Activity;
import android.os.Bundle;

/**
 * The screen an incoming call opens; its title is the caller's number.
 */
public class IncomingCallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("VoipPhone"));
    }
}
