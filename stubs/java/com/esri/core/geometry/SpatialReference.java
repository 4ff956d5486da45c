/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.geometry.SpatialReference.
 * Holds a well-known ID only. Two coordinate systems are understood: WGS84 geographic (4326;
 * 4674 SIRGAS 2000 is taken as the same) in degrees, and WGS84 Web Mercator (3857, and its
 * older IDs 102100, 102113, 900913) in metres. GeometryEngine projects between those two with
 * the spherical-Mercator formulas. Any other ID is kept and reported but cannot be projected;
 * it is taken as a projected system in metres.
 */
package com.esri.core.geometry;

import java.io.Serializable;

public class SpatialReference implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int WKID_WGS84 = 4326;
    public static final int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE = 3857;

    /** Half the width of the Web Mercator plane, in metres (pi * 6378137). */
    static final double MERCATOR_HALF_WORLD = Math.PI * 6378137.0;

    private final int wkid;

    private SpatialReference(int wkid) {
        this.wkid = wkid;
    }

    public static SpatialReference create(int wkid) {
        return new SpatialReference(wkid);
    }

    /** The well-known ID given to create. */
    public int getID() {
        return wkid;
    }

    /**
     * The extent a map in this system can be panned over: the whole world for WGS84
     * (-180,-90,180,90) and Web Mercator (+-20037508.34 m on both axes); an empty envelope for
     * other systems.
     */
    public Envelope getPannableExtent() {
        if (isGeographic()) {
            return new Envelope(-180, -90, 180, 90);
        }
        if (isWebMercator()) {
            return new Envelope(-MERCATOR_HALF_WORLD, -MERCATOR_HALF_WORLD, MERCATOR_HALF_WORLD, MERCATOR_HALF_WORLD);
        }
        return new Envelope();
    }

    /** WGS84 geographic (degrees). */
    boolean isGeographic() {
        return wkid == 4326 || wkid == 4674;
    }

    /** WGS84 Web Mercator (metres). */
    boolean isWebMercator() {
        return isWebMercatorId(wkid);
    }

    static boolean isWebMercatorId(int id) {
        return id == 3857 || id == 102100 || id == 102113 || id == 900913;
    }

    /** The ID used for comparisons: every Web Mercator ID counts as 3857. */
    private int canonicalId() {
        return isWebMercator() ? 3857 : wkid;
    }

    /** Same coordinate system: equal IDs, counting every Web Mercator ID as one. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SpatialReference)) {
            return false;
        }
        return canonicalId() == ((SpatialReference) o).canonicalId();
    }

    @Override
    public int hashCode() {
        return canonicalId();
    }

    @Override
    public String toString() {
        return "SpatialReference[wkid=" + wkid + "]";
    }
}
