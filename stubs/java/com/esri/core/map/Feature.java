/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android interface of this name: a feature with an id,
 * a geometry, a symbol and its attributes (Graphic and GeodatabaseFeature implement it).
 */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

import java.util.Map;

public interface Feature {

    long getId();

    Geometry getGeometry();

    Symbol getSymbol();

    Map<String, Object> getAttributes();

    Object getAttributeValue(String name);
}
