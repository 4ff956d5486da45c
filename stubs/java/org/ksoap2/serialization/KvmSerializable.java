// Stands in for ksoap2-android's org.ksoap2.serialization.KvmSerializable, which is not served
// here. Here an object that implements it is written as an element whose children are its
// indexed properties (getPropertyInfo gives each one's name and type, getProperty its value),
// followed by getInnerText() when that is not null. The setters are part of the interface the
// app's parameter classes implement; this stand-in never reads answers into them.
package org.ksoap2.serialization;

import java.util.Hashtable;

public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    @SuppressWarnings("rawtypes")
    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);

    String getInnerText();

    void setInnerText(String innerText);
}
