package com.telrenor.gisagri.models.Workflow;

/**
 * Maps each geometry operation to the lowercase string stored under the shared property key
 * geometry_operation; getPropertyValue returns one constant's string.
 */
public enum WorkflowGeometryOperation {
    INSERT("insert"),
    UPDATE("update"),
    SELECT("select"),
    UPDATE_INSERT("update_insert"),
    AREA_SELECT("area_select");

    private String propertyValue;

    WorkflowGeometryOperation(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public static String getPropertyName(){
        return "geometry_operation";
    }

    public String getPropertyValue() {
        return propertyValue;
    }
}
