package com.telrenor.gisagri.models.GISagriShare;

/**
 * Ponto compartilhado com o app (link de compartilhamento, geo: ou Google Maps), levado ao mapa
 * como JSON {"x": ..., "y": ..., "zoom": ...}. x e y estão em Web Mercator (102100/3857); zoom 0
 * quando o link não traz nível de zoom.
 */
public class GISagriLinkPointParam {

    private double x;
    private double y;
    private int zoom;

    public GISagriLinkPointParam(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }
}
