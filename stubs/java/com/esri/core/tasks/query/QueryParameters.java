/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: what a feature-table query
 * selects (where clause, geometry with a spatial relationship, object ids) and returns (fields,
 * geometry, output spatial reference). Unset parts do not filter.
 */
package com.esri.core.tasks.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.SpatialRelationship;

public class QueryParameters {

    private String where;
    private Geometry geometry;
    private SpatialRelationship spatialRelationship = SpatialRelationship.INTERSECTS;
    private SpatialReference inSpatialReference;
    private SpatialReference outSpatialReference;
    private boolean returnGeometry = true;
    private String[] outFields;
    private long[] objectIds;

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public SpatialRelationship getSpatialRelationship() {
        return spatialRelationship;
    }

    public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
        this.spatialRelationship = spatialRelationship;
    }

    public SpatialReference getInSpatialReference() {
        return inSpatialReference;
    }

    /** The spatial reference of the query geometry (the table's when unset). */
    public void setInSpatialReference(SpatialReference inSpatialReference) {
        this.inSpatialReference = inSpatialReference;
    }

    public SpatialReference getOutSpatialReference() {
        return outSpatialReference;
    }

    /** The spatial reference of the returned geometries (the table's when unset). */
    public void setOutSpatialReference(SpatialReference outSpatialReference) {
        this.outSpatialReference = outSpatialReference;
    }

    public boolean isReturnGeometry() {
        return returnGeometry;
    }

    public void setReturnGeometry(boolean returnGeometry) {
        this.returnGeometry = returnGeometry;
    }

    public String[] getOutFields() {
        return outFields;
    }

    /** Null, or a list holding "*", returns every field. */
    public void setOutFields(String[] outFields) {
        this.outFields = outFields;
    }

    public long[] getObjectIds() {
        return objectIds;
    }

    public void setObjectIds(long[] objectIds) {
        this.objectIds = objectIds;
    }
}
