/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.android.map.ags.ArcGISFeatureLayer:
 * the features of a layer of an ArcGIS feature service, kept as graphics. The stand-in cannot
 * reach the service: it keeps the URL and the mode, has no feature types and no features until
 * graphics are added, and builds new features from a template's prototype attributes.
 */
package com.esri.android.map.ags;

import com.esri.android.map.GraphicsLayer;
import com.esri.core.geometry.Geometry;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;

public class ArcGISFeatureLayer extends GraphicsLayer {

    public enum MODE {
        SNAPSHOT,
        ONDEMAND,
        SELECTION
    }

    private final MODE mode;

    public ArcGISFeatureLayer(String url, MODE mode) {
        this.mode = mode;
        setUrl(url);
    }

    public MODE getMode() {
        return mode;
    }

    /** The service's feature types: none, as the stand-in cannot read the service. */
    public FeatureType[] getTypes() {
        return new FeatureType[0];
    }

    /**
     * A new feature with the template's prototype attributes and the geometry, drawn with the
     * layer renderer's symbol for it (none when the layer has no renderer).
     */
    public Graphic createFeatureWithTemplate(FeatureTemplate template, Geometry geometry) {
        Graphic plain = new Graphic(geometry, null, template == null ? null : template.getPrototype());
        Renderer renderer = getRenderer();
        Symbol symbol = renderer == null ? null : renderer.getSymbol(plain);
        return symbol == null ? plain : new Graphic(geometry, symbol, plain.getAttributes());
    }
}
