/*
 * Stand-in for the native SIP stack's SWIG enum of call (invite session) states, which can't be
 * had here: states 0..6 by name. A state without a name still comes back, named by its number.
 */
package org.pjsip.pjsua2;

public final class pjsip_inv_state {
    private static final String[] names = {"PJSIP_INV_STATE_NULL", "PJSIP_INV_STATE_CALLING",
            "PJSIP_INV_STATE_INCOMING", "PJSIP_INV_STATE_EARLY", "PJSIP_INV_STATE_CONNECTING",
            "PJSIP_INV_STATE_CONFIRMED", "PJSIP_INV_STATE_DISCONNECTED"};
    private final String swigName;

    private pjsip_inv_state(String swigName) {
        this.swigName = swigName;
    }

    public static pjsip_inv_state swigToEnum(int swigValue) {
        return new pjsip_inv_state(swigValue >= 0 && swigValue < names.length ? names[swigValue]
                : String.valueOf(swigValue));
    }

    @Override
    public String toString() {
        return swigName;
    }
}
