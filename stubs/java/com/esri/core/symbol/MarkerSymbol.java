/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.symbol.MarkerSymbol: a
 * symbol for points, with a size in pixels, an angle and an offset. A plain value holder.
 */
package com.esri.core.symbol;

public abstract class MarkerSymbol implements Symbol {

    private static final long serialVersionUID = 1L;

    private float size;

    private float angle;

    private float offsetX;

    private float offsetY;

    protected MarkerSymbol() {
    }

    protected MarkerSymbol(float size) {
        this.size = size;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }
}
