/*
 * Mutable holder for the settings of the primary layer: visibility as text, an optional where
 * clause, and an optional Symbology that carries a UniqueValueRenderer. Parameter references one
 * of these as its primary layer.
 */
package com.telrenor.gisagri.models.GISagriLink;

import android.support.annotation.Nullable;

public class ConfigLayer {
    private String visible;
    @Nullable
    private String where_clause;
    /**
     * Null means no symbology was supplied; the object is held by reference, so changes made
     * through getSymbology affect this layer.
     */
    @Nullable
    private Symbology symbology;

    public ConfigLayer(String visible, @Nullable String where_clause, @Nullable Symbology symbology) {
        this.visible = visible;
        this.where_clause = where_clause;
        this.symbology = symbology;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    @Nullable
    public String getWhere_clause() {
        return where_clause;
    }

    public void setWhere_clause(@Nullable String where_clause) {
        this.where_clause = where_clause;
    }

    @Nullable
    public Symbology getSymbology() {
        return symbology;
    }

    public void setSymbology(@Nullable Symbology symbology) {
        this.symbology = symbology;
    }
}
