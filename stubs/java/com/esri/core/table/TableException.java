/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: the checked exception a
 * feature table throws when an edit fails (unknown field, bad value, wrong geometry, no row).
 */
package com.esri.core.table;

public class TableException extends Exception {

    private static final long serialVersionUID = 1L;

    public TableException(String message) {
        super(message);
    }

    public TableException(String message, Throwable cause) {
        super(message, cause);
    }
}
