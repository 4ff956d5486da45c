/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: a geocoder. The online
 * locator it stands for is Esri's World GeocodeServer, which can't be reached here, and the app
 * gives it no candidates of its own (its only caller, LocatorOnlineManager, is never started), so
 * find answers with an empty list.
 */
package com.esri.core.tasks.geocode;

import java.util.ArrayList;
import java.util.List;

public class Locator {

    private final String url;

    private Locator(String url) {
        this.url = url;
    }

    public static Locator createOnlineLocator(String url) {
        return new Locator(url);
    }

    public String getUrl() {
        return url;
    }

    /** No places: see the comment at the top. */
    public List<LocatorGeocodeResult> find(LocatorFindParameters params) {
        return new ArrayList<LocatorGeocodeResult>();
    }
}
