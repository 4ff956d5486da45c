/*
 * Pairs a Geofence with one geometry, a level and a description, with no logic beyond accessors.
 */
package com.telrenor.gisagri.models;

import com.esri.core.geometry.Geometry;

public class GeofenceGeometry {
    private Geofence geofence;
    private Geometry geometry;
    /**
     * Kept separately from geometry and not derived from it, so setting a new geometry leaves this
     * value unchanged until it is set as well.
     */
    private Geometry.Type geometryType;     //da classe com.esri.core.geometry.Geometry
    private int level;
    private String description;

    public Geofence getGeofence() {
        return geofence;
    }

    public void setGeofence(Geofence geofence) {
        this.geofence = geofence;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public Geometry.Type getGeometryType() {
        return geometryType;
    }

    public void setGeometryType(Geometry.Type geometryType) {
        this.geometryType = geometryType;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
