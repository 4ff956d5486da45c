package com.telrenor.gisagri.models.Workflow;

/**
 * Maps geometry kinds to the strings stored under the shared property key geometry_type;
 * WorkflowGeometria.getGeometries branches on these constants.
 */
public enum WorkflowGeometryType {
    POINT("point"),
    LINE("line"),
    POLYGON("polygon");

    private String propertyValue;

    WorkflowGeometryType(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public static String getPropertyName(){
        return "geometry_type";
    }

    public String getPropertyValue() {
        return propertyValue;
    }
}
