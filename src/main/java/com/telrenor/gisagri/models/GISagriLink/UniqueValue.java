package com.telrenor.gisagri.models.GISagriLink;

/**
 * Uma classe do renderizador por valor único: os valores do campo que recebem a cor color (um
 * texto que Color.parseColor aceita).
 */
public class UniqueValue {
    private String color;
    private int[] values;

    /**
     * O array é guardado por referência, não copiado.
     */
    public UniqueValue(String color, int[] values) {
        this.color = color;
        this.values = values;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int[] getValues() {
        return values;
    }

    public void setValues(int[] values) {
        this.values = values;
    }
}
