/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.renderer.UniqueValue: one
 * entry of a UniqueValueRenderer: the values of its fields (one per field) and the symbol drawn
 * for them, with a label and a description.
 */
package com.esri.core.renderer;

import com.esri.core.symbol.Symbol;

import java.io.Serializable;

public class UniqueValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object[] value;

    private Symbol symbol;

    private String label;

    private String description;

    public UniqueValue() {
    }

    /** The values for field1, field2 and field3, in that order. */
    public Object[] getValue() {
        return value == null ? null : value.clone();
    }

    public void setValue(Object[] value) {
        this.value = value == null ? null : value.clone();
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
