package net.gotev.sipservice;

/**
 * Names the broadcast actions of the SIP service's events.
 */
public class BroadcastEventEmitter {

    public enum BroadcastAction {
        REGISTRATION,
        INCOMING_CALL,
        CALL_STATE,
        STACK_STATUS
    }

    public static String getAction(BroadcastAction action) {
        return BuildConfig.TARGET_PKG + "." + action;
    }
}
