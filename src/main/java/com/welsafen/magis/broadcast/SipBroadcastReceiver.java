/*
 * Handles SIP service broadcasts for incoming calls, call-state changes and stack status. For an
 * incoming call it cleans the caller's display name into a phone number, shows it in national form
 * when its country code matches the saved region, opens the incoming-call screen with the account
 * and call IDs, and records an analytics event. Call-state changes update static flags read
 * elsewhere, and a disconnect while registered starts removal of the SIP account and cancels
 * notification 0. Any exception is reported to Crashlytics and swallowed.
 */
package com.welsafen.magis.broadcast;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.welsafen.magis.b.LoginSessionManager;
import com.welsafen.magis.service.SipAccountRegistrationService;
import com.welsafen.magis.voice.DialerActivity;
import com.welsafen.magis.voice.IncomingCallActivity;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.HashMap;
import java.util.Map;

import net.gotev.sipservice.BroadcastEventEmitter;

import org.pjsip.pjsua2.pjsip_inv_state;

public class SipBroadcastReceiver extends BroadcastReceiver {
    private String TAG = "SipBroadcastReceiver";
    private String displayName;
    private int callState;
    /**
     * Static, so values set by one broadcast remain visible to later broadcasts and to other
     * classes.
     */
    public static int SIP_CALL_STATE;
    public static boolean SIP_INCOMING_CALL = false;
    public static boolean SIP_STACK_STARTED = false;
    public static boolean USER_IS_TALKING = false;
    private NotificationManager notificationManager;
    private SharedPreferences sharedpreferences;
    private String prefixString;
    private String checkForPrefixBug;
    private String prefixInt;
    private Phonenumber.PhoneNumber phoneNo;


    @Override
    public void onReceive(Context context, Intent intent) {
        String action="";

        try {
            action = intent.getAction();
            if (action.equals(BroadcastEventEmitter.getAction(
                    BroadcastEventEmitter.BroadcastAction.INCOMING_CALL))) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.createInstance(context);
                sharedpreferences = context.getSharedPreferences("mySharedPreferences", Context.MODE_PRIVATE);
                // The saved country value serves as the default region for parsing and may be
                // null.
                prefixString = sharedpreferences.getString("Country_Name", null);
                SIP_INCOMING_CALL = true;
                displayName = intent.getStringExtra("display_name");
                final String accountID = intent.getStringExtra("account_id");
                final int callId = intent.getIntExtra("call_id", -1);
                Log.d("KK", "in Receive INCOMING_CALL wiht ID " + callId);
                // The "00+" prefix is rewritten to "+" before the '@' truncation below.
                displayName = filter015Bug(displayName);
                // keep only the part before '@' of a SIP address
                char[] chararray = displayName.toCharArray();
                int i = 0;
                String str = "";
                while (i < chararray.length && chararray[i] != '@') {
                    str += chararray[i];
                    i++;
                }
                if (str != null && !str.isEmpty()) {
                    displayName = str;
                }
                displayName = checkForNumberLenghtAndPrefix(displayName);
                try {
                    // A parse failure is only printed, and phoneNo keeps whatever value it already
                    // held.
                    phoneNo = phoneUtil.parse(displayName, prefixString);
                    Log.d("KK", "vo TRY " + phoneNo.toString());
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
                // Reformatting happens only when the saved region's calling code equals the parsed
                // number's; for example "+972541234567" under a region whose code is 972 becomes
                // "0541234567" once separators are stripped, while numbers from other countries
                // keep their international form.
                if (phoneNo != null && prefixString != null && !prefixString.isEmpty()) {
                    int prefixInt = phoneUtil.getCountryCodeForRegion(prefixString);
                    if (prefixInt == phoneNo.getCountryCode())
                        displayName = PhoneNumberUtils.stripSeparators(phoneUtil.format(phoneNo, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                }

                Intent reintent = new Intent(context, IncomingCallActivity.class);
                reintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                reintent.putExtra("VoipPhone", displayName);
                reintent.putExtra("mAccountID", accountID);
                reintent.putExtra("mCallID", callId);

                context.startActivity(reintent);
                // The outgoing-call flag is set on an incoming call too; it is cleared when state
                // 6 arrives.
                DialerActivity.SIP_OUTGOING_CALL_IN_PROGRESS = true;

                Map<String, Object> props = new HashMap<>();
                // Runs after the activity start, so an exception here, caught below, does not stop
                // the incoming-call screen from opening.
                props.put("user_id", String.valueOf(LoginSessionManager.getmInstance().getMagisUser().getId()));
                AppsFlyerLib.getInstance().trackEvent(context, "Incoming Call", props);

            } else if (action.equals(BroadcastEventEmitter.getAction(
                    BroadcastEventEmitter.BroadcastAction.CALL_STATE))) {
                callState = intent.getIntExtra("call_state", -1);
                // Stored before the branches, so every state, including values not listed, is
                // visible through SIP_CALL_STATE.
                SIP_CALL_STATE = callState;

                Log.d("KK", "CALL_STATE: " + pjsip_inv_state.swigToEnum(callState));
                Log.d("KK", "CALL_STATE INT: " + callState);
                if (callState == 0) {
                    Log.d("KK", "CALL STATE 0: " + callState);
                } else if (callState == 1) {
                    Log.d("KK", "CALL STATE 1: " + callState);
                } else if (callState == 2) {
                    Log.d("KK", "CALL STATE 2: " + callState);
                } else if (callState == 3) {
                    // States 3 and 5 mark the user as talking; only state 6 clears it, and only
                    // while registered.
                    USER_IS_TALKING = true;
                } else if (callState == 4) {
                    Log.d("KK", "CALL STATE 4: " + callState);
                } else if (callState == 5) {
                    USER_IS_TALKING = true;
                    Log.d("KK", "CALL STATE 5: " + callState);
                } else if (callState == 6) {
                    // State 6 always clears the outgoing flag, but removal of the SIP account and
                    // cancelling notification 0 happen only if the registration receiver last saw
                    // a success.
                    DialerActivity.SIP_OUTGOING_CALL_IN_PROGRESS = false;
                    if (SipAccountRegistrationReceiver.SIP_REGISTERED) {
                        USER_IS_TALKING = false;
                        Log.d(TAG, "Disconnected");
                        Intent startRemoveSipClientService = new Intent(context, SipAccountRegistrationService.class);
                        startRemoveSipClientService.setAction("com.welsafen.magis.mysecretphone.REMOVE_SIP_ACCOUNT_SERVICE");
                        context.startService(startRemoveSipClientService);
                        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(0);
                    }
                }
            } else if (action.equals(BroadcastEventEmitter.getAction(
                    BroadcastEventEmitter.BroadcastAction.STACK_STATUS))) {
                // A missing extra counts as not started.
                SIP_STACK_STARTED = intent.getBooleanExtra("stack_started", false);
            }
        }catch(Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Normalizes a number: "00+…" becomes "+…", adding "+" only if absent after the prefix; a
     * 14-character string or one starting with "00" is returned unchanged; a single leading "0" is
     * replaced by "+972", so "0541234567" becomes "+972541234567"; anything else gets "+"
     * prepended unless it already starts with one.
     */
    private String checkForNumberLenghtAndPrefix(String str) {
        if (str.startsWith("00+")) {
            String tmp = str.substring(3);
            if (!tmp.startsWith("+"))
                tmp = "+" + tmp;
            return tmp;
        } else if (str.length() == 14 || str.startsWith("00")) {
            return str;
        } else if (str.startsWith("0")) {
            str = "+" + "972" + str.substring(1);
        } else {
            if (!str.startsWith("+"))
                str = "+" + str;
        }
        return str;
    }

    /**
     * Only the "00+" prefix is rewritten, so "00+15551234" becomes "+15551234"; any other string
     * is returned as is.
     */
    private String filter015Bug(String str) {
        if (str.startsWith("00+")) {
            return "+" + str.substring(3);
        }
        return str;
    }
}
