/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.symbol.PictureMarkerSymbol:
 * a point drawn as a picture, given as a Drawable, a Bitmap or a URL. A plain value holder; the
 * size is the picture's own size unless set.
 */
package com.esri.core.symbol;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class PictureMarkerSymbol extends MarkerSymbol {

    private static final long serialVersionUID = 1L;

    private transient Drawable drawable;

    private String url;

    private float width;

    private float height;

    public PictureMarkerSymbol(Drawable drawable) {
        this.drawable = drawable;
        if (drawable != null) {
            width = Math.max(0, drawable.getIntrinsicWidth());
            height = Math.max(0, drawable.getIntrinsicHeight());
            setSize(Math.max(width, height));
        }
    }

    public PictureMarkerSymbol(Bitmap bitmap) {
        this(bitmap == null ? null : new BitmapDrawable(null, bitmap));
    }

    public PictureMarkerSymbol(String url) {
        this.url = url;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public String getUrl() {
        return url;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }
}
