/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.geometry.Geometry.
 * Abstract base of the geometry types. Geometries are plain in-memory coordinate holders;
 * the spatial operations on them live in GeometryEngine, which hands them on to JTS.
 * Geometries compare by value (type and coordinates), as List.contains in the app relies on.
 */
package com.esri.core.geometry;

import java.io.Serializable;

public abstract class Geometry implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Geometry kinds, spelt as the 10.2 API spells them. */
    public enum Type {
        UNKNOWN,
        POINT,
        LINE,
        ENVELOPE,
        MULTIPOINT,
        POLYLINE,
        POLYGON
    }

    public abstract Type getType();

    /** True when the geometry holds no coordinates. */
    public abstract boolean isEmpty();

    /** Makes the geometry empty. */
    public abstract void setEmpty();

    /** A deep copy of the same class. */
    public abstract Geometry copy();

    /** Sets env to the bounding box of this geometry (empty when this one is empty). */
    public abstract void queryEnvelope(Envelope env);

    /** 0 for points, 1 for lines, 2 for areas. */
    abstract int getDimension();

    /** Planar area in square map units; 0 for points and lines. */
    public double calculateArea2D() {
        return 0;
    }

    /** Planar length in map units; 0 for points. */
    public double calculateLength2D() {
        return 0;
    }

    /** True when every coordinate is a finite number. */
    public boolean isValid() {
        return true;
    }

    static boolean finite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }
}
