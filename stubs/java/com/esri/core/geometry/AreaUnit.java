/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.geometry.AreaUnit.
 * An area unit with its factor to square metres. Code holds the Esri area-unit codes the app
 * uses (109401 hectare, 109402 US survey acre, 109403 acre, 109404 square metre, 109414 square
 * kilometre).
 */
package com.esri.core.geometry;

public class AreaUnit extends Unit {

    private static final long serialVersionUID = 1L;

    /** Codes of the area units, for Unit.create(int). */
    public static final class Code {
        public static final int HECTARE = 109401;
        public static final int ACRE_US = 109402;
        public static final int ACRE = 109403;
        public static final int SQUARE_METER = 109404;
        public static final int SQUARE_KILOMETER = 109414;

        private Code() {
        }
    }

    AreaUnit(int code, String name, String abbreviation, double squareMetersPerUnit) {
        super(code, name, abbreviation, squareMetersPerUnit);
    }

    /** The area unit with the given code, or null when the code is not an area unit. */
    static AreaUnit forCode(int code) {
        switch (code) {
            case Code.HECTARE:
                return new AreaUnit(code, "Hectare", "ha", 10000.0);
            case Code.ACRE_US:
                return new AreaUnit(code, "US Survey Acre", "ACUS", 4046.872609874252);
            case Code.ACRE:
                return new AreaUnit(code, "Acre", "ac", 4046.8564224);
            case Code.SQUARE_METER:
                return new AreaUnit(code, "Square Meter", "m²", 1.0);
            case Code.SQUARE_KILOMETER:
                return new AreaUnit(code, "Square Kilometer", "km²", 1000000.0);
            default:
                return null;
        }
    }

    /** The given number of square metres expressed in this unit. */
    double convertFromSquareMeters(double squareMeters) {
        return squareMeters / getFactor();
    }
}
