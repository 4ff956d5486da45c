/*
 * Describes one column of a cube by physical name, type, display description and visual area type,
 * all as strings, and is Serializable so it can be passed along whole.
 */
package com.telrenor.gisagri.models;

import java.io.Serializable;

public class ColunaCubo implements Serializable {

    private String nmCol;
    private String typeCol;
    private String dcrCol;
    private String tipAreaVis;

    /**
     * Argument order is name, description, type, area, which differs from the field order, so
     * callers must pass the description second.
     */
    public ColunaCubo(String nmCol, String dcrCol, String typeCol, String tipAreaVis) {
        this.nmCol = nmCol;
        this.typeCol = typeCol;
        this.dcrCol = dcrCol;
        setTipAreaVis(tipAreaVis);
    }

    public String getNmCol() {
        return nmCol;
    }

    public void setNmCol(String nmCol) {
        this.nmCol = nmCol;
    }

    public String getTypeCol() {
        return typeCol;
    }

    public void setTypeCol(String typeCol) {
        this.typeCol = typeCol;
    }

    public String getDcrCol() {
        return dcrCol;
    }

    public void setDcrCol(String dcrCol) {
        this.dcrCol = dcrCol;
    }

    public String getTipAreaVis() {
        return tipAreaVis;
    }

    public void setTipAreaVis(String tipAreaVis) {
        this.tipAreaVis = tipAreaVis;
    }

    /**
     * The display text is the description, so widgets that call toString show dcrCol.
     */
    @Override
    public String toString() {
        return dcrCol;
    }
}
