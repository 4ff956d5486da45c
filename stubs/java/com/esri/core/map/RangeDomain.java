/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: a domain bounded by a
 * minimum and a maximum value (for date fields, epoch milliseconds).
 */
package com.esri.core.map;

public class RangeDomain extends Domain {

    private final Number minValue;
    private final Number maxValue;

    public RangeDomain(String name, Number minValue, Number maxValue) {
        super(name);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public Number getMinValue() {
        return minValue;
    }

    public Number getMaxValue() {
        return maxValue;
    }
}
