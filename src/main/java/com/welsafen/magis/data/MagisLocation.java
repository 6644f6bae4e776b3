package com.welsafen.magis.data;

/**
 * The place of a schedule, known by the request id of its geofence. Active while the user is
 * inside it.
 */
public class MagisLocation {
    private final String geofenceRequestId;
    private boolean active;

    public MagisLocation(String geofenceRequestId, boolean active) {
        this.geofenceRequestId = geofenceRequestId;
        this.active = active;
    }

    public String getGeofenceRequestId() {
        return geofenceRequestId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
