/*
 * Data holder for one buffer value tied to a geofence through cdGeofence, with its own id
 * cdGeofenceBuffer; it has no logic beyond getters and setters.
 */
package com.telrenor.gisagri.models;

public class GeofenceBuffer implements IDatabaseEntity {
    private int cdGeofenceBuffer;
    private int cdGeofence;
    private int value;

    public int getCdGeofenceBuffer() {
        return cdGeofenceBuffer;
    }

    public void setCdGeofenceBuffer(int cdGeofenceBuffer) {
        this.cdGeofenceBuffer = cdGeofenceBuffer;
    }

    public int getCdGeofence() {
        return cdGeofence;
    }

    public void setCdGeofence(int cdGeofence) {
        this.cdGeofence = cdGeofence;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
