/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.symbol.TextSymbol: a text
 * of a colour and size (pixels) drawn at a point. A plain value holder.
 */
package com.esri.core.symbol;

public class TextSymbol implements Symbol {

    private static final long serialVersionUID = 1L;

    private float size;

    private String text;

    private int color;

    public TextSymbol(int size, String text, int color) {
        this.size = size;
        this.text = text;
        this.color = color;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
