// Stands in for ksoap2-android's org.ksoap2.serialization.SoapPrimitive, which is not served
// here. Here it is an answer element that has no child elements: toString() gives its text
// ("" for an empty element).
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
