/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android enum of this name: how a query's geometry
 * must relate to a feature's geometry for the feature to be selected.
 */
package com.esri.core.tasks;

public enum SpatialRelationship {
    INTERSECTS,
    ENVELOPE_INTERSECTS,
    CONTAINS,
    WITHIN
}
