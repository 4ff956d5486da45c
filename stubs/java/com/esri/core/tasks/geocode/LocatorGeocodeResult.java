/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: one place a locator found,
 * with its address, location and extent. The app's Geocode model extends it and computes its own
 * extent.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

public class LocatorGeocodeResult {

    private String address;
    private Point location;
    private Envelope extent;

    public LocatorGeocodeResult() {
    }

    public LocatorGeocodeResult(String address, Point location, Envelope extent) {
        this.address = address;
        this.location = location;
        this.extent = extent;
    }

    public String getAddress() {
        return address;
    }

    public Point getLocation() {
        return location;
    }

    public Envelope getExtent() {
        return extent;
    }
}
