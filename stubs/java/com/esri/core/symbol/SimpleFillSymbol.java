/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.symbol.SimpleFillSymbol:
 * an area filled with a colour in a style (solid, hatched...), with an outline. A plain value
 * holder.
 */
package com.esri.core.symbol;

public class SimpleFillSymbol extends FillSymbol {

    private static final long serialVersionUID = 1L;

    public enum STYLE {
        SOLID,
        NULL,
        HORIZONTAL,
        VERTICAL,
        FORWARD_DIAGONAL,
        BACKWARD_DIAGONAL,
        CROSS,
        DIAGONAL_CROSS
    }

    private STYLE style;

    public SimpleFillSymbol(int color) {
        this(color, STYLE.SOLID);
    }

    public SimpleFillSymbol(int color, STYLE style) {
        super(color);
        this.style = style;
    }

    public STYLE getStyle() {
        return style;
    }

    public void setStyle(STYLE style) {
        this.style = style;
    }

    @Override
    public SimpleFillSymbol setOutline(SimpleLineSymbol outline) {
        super.setOutline(outline);
        return this;
    }
}
