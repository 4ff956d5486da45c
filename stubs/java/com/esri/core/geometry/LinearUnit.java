/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.geometry.LinearUnit.
 * A length unit with its factor to metres. Code holds the unit codes (EPSG codes, plus Esri's
 * 109008/109009 for the inch) that the app passes to Unit.create.
 */
package com.esri.core.geometry;

public class LinearUnit extends Unit {

    private static final long serialVersionUID = 1L;

    /** Codes of the length units, for Unit.create(int). */
    public static final class Code {
        public static final int METER = 9001;
        public static final int FOOT = 9002;
        public static final int NAUTICAL_MILE = 9030;
        public static final int MILE = 9035;
        public static final int KILOMETER = 9036;
        public static final int INCH = 109008;
        public static final int INCH_US = 109009;

        private Code() {
        }
    }

    LinearUnit(int code, String name, String abbreviation, double metersPerUnit) {
        super(code, name, abbreviation, metersPerUnit);
    }

    /** The length unit with the given code, or null when the code is not a length unit. */
    static LinearUnit forCode(int code) {
        switch (code) {
            case Code.METER:
                return new LinearUnit(code, "Meter", "m", 1.0);
            case Code.FOOT:
                return new LinearUnit(code, "Foot", "ft", 0.3048);
            case Code.NAUTICAL_MILE:
                return new LinearUnit(code, "Nautical Mile", "nmi", 1852.0);
            case Code.MILE:
                return new LinearUnit(code, "Mile", "mi", 1609.344);
            case Code.KILOMETER:
                return new LinearUnit(code, "Kilometer", "km", 1000.0);
            case Code.INCH:
                return new LinearUnit(code, "Inch", "in", 0.0254);
            case Code.INCH_US:
                return new LinearUnit(code, "US Survey Inch", "in", 1200.0 / 3937.0 / 12.0);
            default:
                return null;
        }
    }

    /** The given number of metres expressed in this unit. */
    public double convertFromMeters(double meters) {
        return meters / getFactor();
    }

    /** The given length in this unit expressed in metres. */
    double convertToMeters(double value) {
        return value * getFactor();
    }
}
