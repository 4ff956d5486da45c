package com.telrenor.gisagri.models;

/**
 * Par atributo/valor mostrado no resultado de identificação (nome ou alias do campo e o valor já
 * formatado como texto).
 */
public class IdentifyAttributeValue {
    private String attribute;
    private String value;

    public IdentifyAttributeValue(String attribute, String value) {
        this.attribute = attribute;
        this.value = value;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
