// Stands in for ksoap2-android's org.ksoap2.serialization.PropertyInfo, which is not served
// here. Here it is what KvmSerializable.getPropertyInfo fills in: the property's element name
// and its type. The type only changes how a value is written when it is
// org.w3c.dom.CDATASection.class: the text then goes out as a CDATA section.
package org.ksoap2.serialization;

public class PropertyInfo {

    public static final Class<?> STRING_CLASS = String.class;
    public static final Class<?> INTEGER_CLASS = Integer.class;
    public static final Class<?> OBJECT_TYPE = Object.class;

    public String name;
    public Class<?> type = OBJECT_TYPE;
}
