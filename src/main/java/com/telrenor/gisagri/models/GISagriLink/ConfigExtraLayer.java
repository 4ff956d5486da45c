/*
 * Mutable holder for the settings of an additional layer: a visibility value kept as text, plus an
 * optional where clause and an optional spatial filter, all stored exactly as given through the
 * constructor or the setters. Parameter references one of these as its additional layer.
 */
package com.telrenor.gisagri.models.GISagriLink;

import android.support.annotation.Nullable;

public class ConfigExtraLayer {
    /**
     * Held as a String, not a boolean, so whatever text the caller passes is stored unchanged.
     */
    private String visible;
    @Nullable
    private String where_clause;
    @Nullable
    private String spatial_filter;

    public ConfigExtraLayer(String visible, @Nullable String where_clause, @Nullable String spatial_filter) {
        this.visible = visible;
        this.where_clause = where_clause;
        this.spatial_filter = spatial_filter;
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
    public String getSpatial_filter() {
        return spatial_filter;
    }

    public void setSpatial_filter(@Nullable String spatial_filter) {
        this.spatial_filter = spatial_filter;
    }
}
