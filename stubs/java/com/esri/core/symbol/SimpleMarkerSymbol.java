/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.symbol.SimpleMarkerSymbol:
 * a point drawn as a shape (circle, cross, X...) of a colour and size, with an outline. A plain
 * value holder.
 */
package com.esri.core.symbol;

import android.graphics.Color;

public class SimpleMarkerSymbol extends MarkerSymbol {

    private static final long serialVersionUID = 1L;

    public enum STYLE {
        CIRCLE,
        CROSS,
        DIAMOND,
        SQUARE,
        TRIANGLE,
        X
    }

    private int color;

    private STYLE style;

    private SimpleLineSymbol outline;

    public SimpleMarkerSymbol(int color, int size, STYLE style) {
        super(size);
        this.color = color;
        this.style = style;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** The colour's alpha, 0 (transparent) to 255 (opaque). */
    public int getAlpha() {
        return Color.alpha(color);
    }

    /** Sets the colour's alpha, 0 (transparent) to 255 (opaque). */
    public void setAlpha(int alpha) {
        color = (color & 0x00FFFFFF) | ((LineSymbol.clamp(alpha) & 0xFF) << 24);
    }

    public STYLE getStyle() {
        return style;
    }

    public void setStyle(STYLE style) {
        this.style = style;
    }

    public SimpleLineSymbol getOutline() {
        return outline;
    }

    /** Sets the outline (null for none) and returns this symbol. */
    public SimpleMarkerSymbol setOutline(SimpleLineSymbol outline) {
        this.outline = outline;
        return this;
    }
}
