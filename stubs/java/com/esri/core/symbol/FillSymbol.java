/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.symbol.FillSymbol: a
 * symbol for areas, with a fill colour (ARGB) and an outline. A plain value holder.
 */
package com.esri.core.symbol;

import android.graphics.Color;

public abstract class FillSymbol implements Symbol {

    private static final long serialVersionUID = 1L;

    private int color;

    private SimpleLineSymbol outline;

    protected FillSymbol(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** The fill colour's alpha, 0 (transparent) to 255 (opaque). */
    public int getAlpha() {
        return Color.alpha(color);
    }

    /** Sets the fill colour's alpha, 0 (transparent) to 255 (opaque). */
    public void setAlpha(int alpha) {
        color = (color & 0x00FFFFFF) | ((LineSymbol.clamp(alpha) & 0xFF) << 24);
    }

    public SimpleLineSymbol getOutline() {
        return outline;
    }

    /** Sets the outline (null for none) and returns this symbol. */
    public FillSymbol setOutline(SimpleLineSymbol outline) {
        this.outline = outline;
        return this;
    }
}
