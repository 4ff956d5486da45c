/*
 * Holds one coordinate of an event's geometry. cdEvento links it to the event, numCoordenada gives
 * its place among that event's points, vlrX and vlrY are the coordinate values, and a wkid is
 * stored with each point. There is no logic beyond the constructors, accessors and toString.
 */
package com.telrenor.gisagri.models;

public class Geometria {
    private long cdGeometria;
    private long cdEvento;
    private int numCoordenada;
    private double vlrX;
    private double vlrY;
    private int wkid;

    public Geometria() {
    }

    /**
     * Sets all six fields at once; the empty constructor leaves them at 0.
     */
    public Geometria(long cdGeometria, long cdEvento, int numCoordenada, double vlrX, double vlrY, int wkid) {
        this.cdGeometria = cdGeometria;
        this.cdEvento = cdEvento;
        this.numCoordenada = numCoordenada;
        this.vlrX = vlrX;
        this.vlrY = vlrY;
        this.wkid = wkid;
    }

    public long getCdGeometria() {
        return cdGeometria;
    }

    public void setCdGeometria(long cdGeometria) {
        this.cdGeometria = cdGeometria;
    }

    public long getCdEvento() {
        return cdEvento;
    }

    public void setCdEvento(long cdEvento) {
        this.cdEvento = cdEvento;
    }

    public int getNumCoordenada() {
        return numCoordenada;
    }

    public void setNumCoordenada(int numCoordenada) {
        this.numCoordenada = numCoordenada;
    }

    public double getVlrX() {
        return vlrX;
    }

    public void setVlrX(double vlrX) {
        this.vlrX = vlrX;
    }

    public double getVlrY() {
        return vlrY;
    }

    public void setVlrY(double vlrY) {
        this.vlrY = vlrY;
    }

    public int getWkid() {
        return wkid;
    }

    public void setWkid(int wkid) {
        this.wkid = wkid;
    }

    /**
     * Lists all six fields in declaration order.
     */
    @Override
    public String toString() {
        return "Geometria{" +
                "cdGeometria=" + cdGeometria +
                ", cdEvento=" + cdEvento +
                ", numCoordenada=" + numCoordenada +
                ", vlrX=" + vlrX +
                ", vlrY=" + vlrY +
                ", wkid=" + wkid +
                '}';
    }
}
