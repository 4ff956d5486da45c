/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class com.esri.core.portal.PortalQueryParams:
 * a portal search (query text, sort field, sort order). A plain value holder.
 */
package com.esri.core.portal;

public class PortalQueryParams {

    public enum PortalQuerySortOrder {
        ASCENDING,
        DESCENDING
    }

    private String query;

    private String sortField;

    private PortalQuerySortOrder sortOrder = PortalQuerySortOrder.ASCENDING;

    public PortalQueryParams() {
    }

    public PortalQueryParams setQuery(String query) {
        this.query = query;
        return this;
    }

    public String getQuery() {
        return query;
    }

    public PortalQueryParams setSortField(String sortField) {
        this.sortField = sortField;
        return this;
    }

    public String getSortField() {
        return sortField;
    }

    public PortalQueryParams setSortOrder(PortalQuerySortOrder sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    public PortalQuerySortOrder getSortOrder() {
        return sortOrder;
    }
}
