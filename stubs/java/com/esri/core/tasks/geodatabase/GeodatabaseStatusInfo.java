/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: the state of a
 * GeodatabaseSyncTask job (and the error when it failed).
 */
package com.esri.core.tasks.geodatabase;

public class GeodatabaseStatusInfo {

    public enum Status {
        PENDING("Pending"),
        IN_PROGRESS("InProgress"),
        COMPLETED("Completed"),
        FAILED("Failed");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final Status status;
    private final Throwable error;

    public GeodatabaseStatusInfo(Status status, Throwable error) {
        this.status = status;
        this.error = error;
    }

    public Status getStatus() {
        return status;
    }

    public Throwable getError() {
        return error;
    }
}
