// Stands in for ksoap2-android's org.ksoap2.serialization.SoapObject, which is not served here.
// Here it is an element with named, ordered properties. A request is built with addProperty
// (values: text/numbers/booleans, SoapPrimitive, nested SoapObject or KvmSerializable, or null);
// an answer element with child elements is read back into one, each child a property whose
// value is a SoapObject (it has child elements), a SoapPrimitive (text only) or null (xsi:nil).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    private final String namespace;
    private final String name;
    private final List<String> propertyNames = new ArrayList<>();
    private final List<Object> propertyValues = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public void addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
    }

    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    /** The first property with that name; throws IllegalArgumentException if there is none. */
    public Object getProperty(String name) {
        int index = indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("no property named " + name + " in " + this.name);
        }
        return propertyValues.get(index);
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }

    /** The property's text (toString()), or "" when it is missing or null. */
    public String getPropertySafelyAsString(String name) {
        int index = indexOf(name);
        if (index < 0 || propertyValues.get(index) == null) {
            return "";
        }
        return propertyValues.get(index).toString();
    }

    String getNamespace() {
        return namespace;
    }

    String getName() {
        return name;
    }

    String getPropertyName(int index) {
        return propertyNames.get(index);
    }

    private int indexOf(String name) {
        return propertyNames.indexOf(name);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (int i = 0; i < propertyValues.size(); i++) {
            text.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
        }
        return text.append('}').toString();
    }
}
