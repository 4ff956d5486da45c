/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.symbol.LineSymbol: a
 * symbol for lines, with a colour (ARGB) and a width in pixels. A plain value holder.
 */
package com.esri.core.symbol;

import android.graphics.Color;

public abstract class LineSymbol implements Symbol {

    private static final long serialVersionUID = 1L;

    private int color;

    private float width;

    protected LineSymbol(int color, float width) {
        this.color = color;
        this.width = width;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    /** The colour's alpha, 0 (transparent) to 255 (opaque). */
    public int getAlpha() {
        return Color.alpha(color);
    }

    /** Sets the colour's alpha, 0 (transparent) to 255 (opaque). */
    public void setAlpha(int alpha) {
        color = (color & 0x00FFFFFF) | ((clamp(alpha) & 0xFF) << 24);
    }

    static int clamp(int alpha) {
        return Math.max(0, Math.min(255, alpha));
    }
}
