/*
 * Mutable holder for the selection options that Parameter carries as its select option: the field
 * to return, a spatial validation value with an optional numeric tolerance, an optional record cap
 * and an optional label. Values are stored exactly as passed, with no range checks.
 */
package com.telrenor.gisagri.models.GISagriLink;

import android.support.annotation.Nullable;

public class ConfigSelect {
    @Nullable
    private String label;
    private String return_field;
    private String spatial_validation;
    /**
     * Boxed Integer so that null can mark an absent tolerance; unboxing it into an int while it is
     * null throws NullPointerException.
     */
    @Nullable
    private Integer spatial_validation_tolerance;
    /**
     * Also boxed and nullable; zero or negative values are stored unchanged, since nothing here
     * checks them.
     */
    @Nullable
    private Integer max_records;

    public ConfigSelect(@Nullable String label, String return_field, String spatial_validation, @Nullable Integer spatial_validation_tolerance, @Nullable Integer max_records) {
        this.label = label;
        this.return_field = return_field;
        this.spatial_validation = spatial_validation;
        this.spatial_validation_tolerance = spatial_validation_tolerance;
        this.max_records = max_records;
    }

    public String getReturn_field() {
        return return_field;
    }

    public void setReturn_field(String return_field) {
        this.return_field = return_field;
    }

    public String getSpatial_validation() {
        return spatial_validation;
    }

    public void setSpatial_validation(String spatial_validation) {
        this.spatial_validation = spatial_validation;
    }

    @Nullable
    public Integer getSpatial_validation_tolerance() {
        return spatial_validation_tolerance;
    }

    public void setSpatial_validation_tolerance(@Nullable Integer spatial_validation_tolerance) {
        this.spatial_validation_tolerance = spatial_validation_tolerance;
    }

    @Nullable
    public Integer getMax_records() {
        return max_records;
    }

    public void setMax_records(@Nullable Integer max_records) {
        this.max_records = max_records;
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    public void setLabel(@Nullable String label) {
        this.label = label;
    }
}
