/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.symbol.SimpleLineSymbol: a
 * line of a colour and width in a style (solid, dashed...). A plain value holder.
 */
package com.esri.core.symbol;

public class SimpleLineSymbol extends LineSymbol {

    private static final long serialVersionUID = 1L;

    public enum STYLE {
        SOLID,
        DASH,
        DOT,
        DASHDOT,
        DASHDOTDOT,
        NULL
    }

    private STYLE style;

    public SimpleLineSymbol(int color, float width) {
        this(color, width, STYLE.SOLID);
    }

    public SimpleLineSymbol(int color, float width, STYLE style) {
        super(color, width);
        this.style = style;
    }

    public STYLE getStyle() {
        return style;
    }

    public void setStyle(STYLE style) {
        this.style = style;
    }
}
