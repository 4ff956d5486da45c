/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.geometry.Unit.
 * A unit of measure known by its Esri/EPSG code. create(int) returns a LinearUnit or an
 * AreaUnit for the codes this app uses (see LinearUnit.Code and AreaUnit.Code); each unit
 * carries its factor to metres or square metres, which convertUnits uses.
 */
package com.esri.core.geometry;

import java.io.Serializable;

public abstract class Unit implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int code;
    private final String name;
    private final String abbreviation;
    /** Size of one unit in the base unit (metre for lengths, square metre for areas). */
    private final double factor;

    Unit(int code, String name, String abbreviation, double factor) {
        this.code = code;
        this.name = name;
        this.abbreviation = abbreviation;
        this.factor = factor;
    }

    /**
     * The unit with the given code: a LinearUnit for the LinearUnit.Code values and an AreaUnit
     * for the AreaUnit.Code values. Throws IllegalArgumentException for any other code.
     */
    public static Unit create(int code) {
        Unit u = LinearUnit.forCode(code);
        if (u == null) {
            u = AreaUnit.forCode(code);
        }
        if (u == null) {
            throw new IllegalArgumentException("Unknown unit code: " + code);
        }
        return u;
    }

    /** Converts value from one unit to another of the same kind (both linear or both area). */
    public static double convertUnits(double value, Unit from, Unit to) {
        if (from == null || to == null) {
            throw new IllegalArgumentException("Unit must not be null");
        }
        if (from.getClass() != to.getClass()) {
            throw new IllegalArgumentException("Cannot convert " + from.getName() + " to " + to.getName());
        }
        return value * from.factor / to.factor;
    }

    public int getID() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    double getFactor() {
        return factor;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Unit && ((Unit) o).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
