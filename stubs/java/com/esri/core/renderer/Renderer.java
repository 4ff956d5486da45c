/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android interface com.esri.core.renderer.Renderer: picks
 * the symbol a feature is drawn with.
 */
package com.esri.core.renderer;

import com.esri.core.map.Feature;
import com.esri.core.symbol.Symbol;

import java.io.Serializable;

public interface Renderer extends Serializable {

    /** The symbol for that feature, or null when the renderer has none for it. */
    Symbol getSymbol(Feature feature);
}
