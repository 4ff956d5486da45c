package com.telrenor.gisagri.models;

import com.esri.core.geometry.Envelope;

import java.io.Serializable;

/**
 * Limites retangulares de um mapa (canto inferior esquerdo xMin/yMin, superior direito
 * xMax/yMax). Serializable, pois faz parte de GISagriMap. Nada confere que min seja menor que max.
 */
public class Extent implements Serializable {
    private double xMax;
    private double xMin;
    private double yMax;
    private double yMin;

    public double getxMax() {
        return xMax;
    }

    public void setxMax(double xMax) {
        this.xMax = xMax;
    }

    public double getxMin() {
        return xMin;
    }

    public void setxMin(double xMin) {
        this.xMin = xMin;
    }

    public double getyMax() {
        return yMax;
    }

    public void setyMax(double yMax) {
        this.yMax = yMax;
    }

    public double getyMin() {
        return yMin;
    }

    public void setyMin(double yMin) {
        this.yMin = yMin;
    }

    /**
     * Um Envelope novo a cada chamada, então mudanças nele não alteram este extent.
     */
    public Envelope getEnvelope() {
        return new Envelope(xMin, yMin, xMax, yMax);
    }
}
