/*
 * Stand-in for the native SIP stack's SWIG enum of SIP status codes, which can't be had here: the
 * codes a registrar answers, by name. A code without a name still comes back, named by its number.
 */
package org.pjsip.pjsua2;

public final class pjsip_status_code {
    private static final pjsip_status_code[] values = {
            new pjsip_status_code("PJSIP_SC_TRYING", 100),
            new pjsip_status_code("PJSIP_SC_OK", 200),
            new pjsip_status_code("PJSIP_SC_UNAUTHORIZED", 401),
            new pjsip_status_code("PJSIP_SC_FORBIDDEN", 403),
            new pjsip_status_code("PJSIP_SC_NOT_FOUND", 404),
            new pjsip_status_code("PJSIP_SC_PROXY_AUTHENTICATION_REQUIRED", 407),
            new pjsip_status_code("PJSIP_SC_REQUEST_TIMEOUT", 408),
            new pjsip_status_code("PJSIP_SC_INTERVAL_TOO_BRIEF", 423),
            new pjsip_status_code("PJSIP_SC_INTERNAL_SERVER_ERROR", 500),
            new pjsip_status_code("PJSIP_SC_SERVICE_UNAVAILABLE", 503)};
    private final String swigName;
    private final int swigValue;

    private pjsip_status_code(String swigName, int swigValue) {
        this.swigName = swigName;
        this.swigValue = swigValue;
    }

    public static pjsip_status_code swigToEnum(int swigValue) {
        for (pjsip_status_code value : values) {
            if (value.swigValue == swigValue)
                return value;
        }
        return new pjsip_status_code(String.valueOf(swigValue), swigValue);
    }

    @Override
    public String toString() {
        return swigName;
    }
}
