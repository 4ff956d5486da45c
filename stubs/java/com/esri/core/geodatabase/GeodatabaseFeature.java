/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: a feature read from (or
 * made for) a GeodatabaseFeatureTable: its object id (-1 while not stored), attributes and
 * geometry. It carries no symbol of its own.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.Geometry;
import com.esri.core.map.Graphic;

import java.util.Map;

public class GeodatabaseFeature extends Graphic {

    private final GeodatabaseFeatureTable table;

    public GeodatabaseFeature(Map<String, Object> attributes, Geometry geometry, GeodatabaseFeatureTable table) {
        this(attributes, geometry, table, -1);
    }

    GeodatabaseFeature(Map<String, Object> attributes, Geometry geometry, GeodatabaseFeatureTable table, long id) {
        super(geometry, null, attributes);
        this.table = table;
        this.id = id;
    }

    public GeodatabaseFeatureTable getTable() {
        return table;
    }
}
