/*
 * Holds the colors for five kinds of map symbols: simple markers, lines, fills, fill outlines and
 * text. Each color is a packed ARGB int stored as an Integer, so null means not set; setters take
 * a packed value, RGB components through Color.rgb, or a string through Color.parseColor, and only
 * the fill color accepts an explicit alpha.
 */
package com.telrenor.gisagri.utils;

import android.graphics.Color;

public class GeometryColorSet {

    private Integer simpleMarkerColor;

    private Integer lineSymbolColor;

    private Integer fillSymbolColor;

    private Integer fillSymbolOutlinelColor;

    private Integer textSymbolColor;

    /**
     * Leaves every color null until a setter is called.
     */
    public GeometryColorSet() {
    }

    public GeometryColorSet(Integer simpleMarkerColor, Integer lineSymbolColor,
                            Integer fillSymbolColor, Integer fillSymbolOutlinelColor, Integer textSymbolColor) {
        this.simpleMarkerColor = simpleMarkerColor;
        this.lineSymbolColor = lineSymbolColor;
        this.fillSymbolColor = fillSymbolColor;
        this.fillSymbolOutlinelColor = fillSymbolOutlinelColor;
        this.textSymbolColor = textSymbolColor;
    }

    public Integer getSimpleMarkerColor() {
        return simpleMarkerColor;
    }

    public void setSimpleMarkerColor(Integer simpleMarkerColor) {
        this.simpleMarkerColor = simpleMarkerColor;
    }

    public void setSimpleMarkerColor(int red, int green, int blue) {
        // Color.rgb yields an opaque color with alpha 255.
        this.simpleMarkerColor = Color.rgb(red, green, blue);
    }

    public Integer getLineSymbolColor() {
        return lineSymbolColor;
    }

    public void setLineSymbolColor(Integer lineSymbolColor) {
        this.lineSymbolColor = lineSymbolColor;
    }

    public void setLineSymbolColor(int red, int green, int blue) {
        this.lineSymbolColor = Color.rgb(red, green, blue);
    }

    public void setLineSymbolColor(String color) {
        // parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
        // IllegalArgumentException for text it cannot read, leaving the previous value in place.
        this.lineSymbolColor = Color.parseColor(color);
    }

    public Integer getFillSymbolColor() {
        return fillSymbolColor;
    }

    public void setFillSymbolColor(Integer fillSymbolColor) {
        this.fillSymbolColor = fillSymbolColor;
    }

    public void setFillSymbolColor(int alpha, int red, int green, int blue) {
        // Alpha comes first, from 0 transparent to 255 opaque.
        this.fillSymbolColor = Color.argb(alpha,red, green, blue);
    }

    public void setFillSymbolColor(int red, int green, int blue) {
        // Uses a fixed alpha of 100 out of 255, about 39% opacity, so (0, 128, 0) becomes a
        // translucent green that lets the map show through.
        this.fillSymbolColor = Color.argb(100,red, green, blue);
    }

    public void setFillSymbolColor(String color) {
        this.fillSymbolColor = Color.parseColor(color);
    }

    public Integer getFillSymbolOutlinelColor() {
        return fillSymbolOutlinelColor;
    }

    public void setFillSymbolOutlinelColor(Integer fillSymbolOutlinelColor) {
        this.fillSymbolOutlinelColor = fillSymbolOutlinelColor;
    }

    public void setFillSymbolOutlinelColor(int red, int green, int blue) {
        this.fillSymbolOutlinelColor = Color.rgb(red, green, blue);
    }

    public void setFillSymbolOutlinelColor(String color) {
        this.fillSymbolOutlinelColor = Color.parseColor(color);
    }

    public Integer getTextSymbolColor() {
        return textSymbolColor;
    }

    public void setTextSymbolColor(Integer textSymbolColor) {
        this.textSymbolColor = textSymbolColor;
    }

    public void setTextSymbolColor(int red, int green, int blue) {
        this.textSymbolColor = Color.rgb(red, green, blue);
    }

    public void setTextSymbolColor(String color) {
        this.textSymbolColor = Color.parseColor(color);
    }
}
