/*
 * Pairs a symbology option text with a UniqueValueRenderer; ConfigLayer holds one of these as the
 * symbology of the primary layer. Both values come from the constructor and can be replaced
 * through the setters.
 */
package com.telrenor.gisagri.models.GISagriLink;

public class Symbology {
    private String field;
    private String symbology_option;
    private UniqueValueRenderer renderer;

    public Symbology(String symbology_option, UniqueValueRenderer renderer) {
        this.symbology_option = symbology_option;
        this.renderer = renderer;
    }

    public String getSymbology_option() {
        return symbology_option;
    }

    public void setSymbology_option(String symbology_option) {
        this.symbology_option = symbology_option;
    }

    public UniqueValueRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(UniqueValueRenderer renderer) {
        this.renderer = renderer;
    }
}
