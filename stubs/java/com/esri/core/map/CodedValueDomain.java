/*
 * Stand-in for the ArcGIS Runtime 10.2 for Android class of this name: a domain listing its
 * codes (as text) with their names, in their stored order.
 */
package com.esri.core.map;

import java.util.LinkedHashMap;
import java.util.Map;

public class CodedValueDomain extends Domain {

    private final Map<String, String> codedValues;

    public CodedValueDomain(String name, Map<String, String> codedValues) {
        super(name);
        this.codedValues = new LinkedHashMap<String, String>(codedValues);
    }

    /** Code (as text) to name. */
    public Map<String, String> getCodedValues() {
        return codedValues;
    }
}
