package com.telrenor.gisagri.models;

import java.io.Serializable;

/**
 * Um valor de filtro de uma coluna do cubo. enable diz se o valor está aplicado ao filtro e começa
 * false. Dois valores são iguais quando value é igual (enable não conta).
 */
public class CuboFilterValue implements Serializable {
    private String value;
    private boolean enable;

    public CuboFilterValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CuboFilterValue)) return false;
        String other = ((CuboFilterValue) obj).value;
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }
}
