/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.renderer.BaseRenderer: the
 * common base of the renderers (SimpleRenderer, UniqueValueRenderer), with a label and a
 * description.
 */
package com.esri.core.renderer;

public abstract class BaseRenderer implements Renderer {

    private static final long serialVersionUID = 1L;

    private String label;

    private String description;

    protected BaseRenderer() {
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
