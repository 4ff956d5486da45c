/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: the text a locator is
 * asked to find.
 */
package com.esri.core.tasks.geocode;

public class LocatorFindParameters {

    private String text;

    public LocatorFindParameters(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
