/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.portal.PortalQueryResultSet:
 * the results of a portal search, with the query that gave them.
 */
package com.esri.core.portal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PortalQueryResultSet<T> {

    private final PortalQueryParams queryParams;

    private final List<T> results;

    PortalQueryResultSet(PortalQueryParams queryParams, List<T> results) {
        this.queryParams = queryParams;
        this.results = Collections.unmodifiableList(new ArrayList<T>(results));
    }

    public List<T> getResults() {
        return results;
    }

    public int getTotalResults() {
        return results.size();
    }

    public PortalQueryParams getQueryParams() {
        return queryParams;
    }
}
