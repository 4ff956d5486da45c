/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: a geometry with a symbol,
 * an attribute map and a draw order. The attributes given are copied into a map of its own, which
 * getAttributes returns (callers add to it). The id is -1 unless a subclass sets it.
 */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

import java.util.LinkedHashMap;
import java.util.Map;

public class Graphic implements Feature {

    private final Geometry geometry;
    private final Symbol symbol;
    private final LinkedHashMap<String, Object> attributes = new LinkedHashMap<String, Object>();
    private final int drawOrder;
    protected long id = -1;

    public Graphic(Geometry geometry, Symbol symbol) {
        this(geometry, symbol, null, 0);
    }

    public Graphic(Geometry geometry, Symbol symbol, int drawOrder) {
        this(geometry, symbol, null, drawOrder);
    }

    public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes) {
        this(geometry, symbol, attributes, 0);
    }

    public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes, int drawOrder) {
        this.geometry = geometry;
        this.symbol = symbol;
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
        this.drawOrder = drawOrder;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    @Override
    public Symbol getSymbol() {
        return symbol;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public Object getAttributeValue(String name) {
        return attributes.get(name);
    }

    public int getDrawOrder() {
        return drawOrder;
    }

    @Override
    public String toString() {
        return "Graphic[id=" + id + ", geometry=" + geometry + ", attributes=" + attributes + "]";
    }
}
