/*
 * Pairs one cube column with the values chosen for it, as a Serializable holder.
 */
package com.telrenor.gisagri.models;

import java.io.Serializable;

public class CuboFilter implements Serializable {

    private ColunaCubo coluna;
    /**
     * The array is stored as passed, so later changes the caller makes to it show through
     * getValues.
     */
    private CuboFilterValue[] values;

    public CuboFilter(ColunaCubo coluna,
                      CuboFilterValue[] values) {
        this.coluna = coluna;
        this.values = values;
    }

    public ColunaCubo getColuna() {
        return coluna;
    }

    public void setColuna(ColunaCubo coluna) {
        this.coluna = coluna;
    }

    public CuboFilterValue[] getValues() {
        return values;
    }

    public void setValues(CuboFilterValue[] values) {
        this.values = values;
    }
}
