/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: the edits of one layer
 * that the server refused during a sync, as (object id, description) pairs.
 */
package com.esri.core.geodatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeodatabaseFeatureTableEditErrors {

    /** One refused edit. */
    public static class EditError {
        private final long objectId;
        private final String description;

        public EditError(long objectId, String description) {
            this.objectId = objectId;
            this.description = description;
        }

        public long getObjectId() {
            return objectId;
        }

        public String getDescription() {
            return description;
        }
    }

    private final int layerId;
    private final List<EditError> errors = new ArrayList<EditError>();

    public GeodatabaseFeatureTableEditErrors(int layerId) {
        this.layerId = layerId;
    }

    public int getLayerId() {
        return layerId;
    }

    public List<EditError> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    void add(EditError error) {
        errors.add(error);
    }
}
