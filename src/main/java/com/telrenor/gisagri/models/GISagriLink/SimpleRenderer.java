package com.telrenor.gisagri.models.GISagriLink;

/**
 * Simbologia de cor única. default_color é uma cor que Color.parseColor aceita, como "#FF0000".
 */
public class SimpleRenderer {
    private String default_color;

    public SimpleRenderer(String default_color) {
        this.default_color = default_color;
    }

    public String getColor() {
        return default_color;
    }

    public void setColor(String default_color) {
        this.default_color = default_color;
    }
}
