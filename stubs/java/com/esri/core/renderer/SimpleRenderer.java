/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.renderer.SimpleRenderer:
 * draws every feature with the same symbol.
 */
package com.esri.core.renderer;

import com.esri.core.map.Feature;
import com.esri.core.symbol.Symbol;

public class SimpleRenderer extends BaseRenderer {

    private static final long serialVersionUID = 1L;

    private Symbol symbol;

    public SimpleRenderer(Symbol symbol) {
        this.symbol = symbol;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    /** The renderer's one symbol, whatever the feature. */
    @Override
    public Symbol getSymbol(Feature feature) {
        return symbol;
    }
}
