/*
 * Defines a SOAP request body for ksoap2 that carries process-definition data: XMLDocContentFields
 * wraps one DsFields, whose seven indexed properties become child elements, from Action through
 * geometries. When writing, ksoap2 reads getPropertyCount, then for each index uses
 * getPropertyInfo for the element name and type and getProperty for the value. The three methods
 * therefore have to list the same fields at the same indexes. setProperty fills the fields back
 * from values by index. Neither class holds inner text.
 */
package com.telrenor.gisagri.utils.InflorHub;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.w3c.dom.CDATASection;

public class WorkflowParameterSyncInstances {

    /**
     * Outer element with a single object-typed property at index 0, named DsFields. The nested
     * DsFields writes its own fields through the same interface.
     */
    public static class XMLDocContentFields implements KvmSerializable {

        WorkflowParameterSyncInstances.DsFields DsFields;

        public XMLDocContentFields() {
        }

        ;

        public XMLDocContentFields(WorkflowParameterSyncInstances.DsFields DsFields) {
            this.DsFields = DsFields;
        }

        @Override
        public Object getProperty(int arg0) {
            switch (arg0) {

                case 0:
                    return DsFields;
            }
            // Indexes other than 0 return null. The count of 1 keeps the serializer from
            // requesting them.
            return null;
        }

        @Override
        public int getPropertyCount() {
            return 1;
        }

        @Override
        public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
            switch (index) {
                case 0:
                    info.type = PropertyInfo.OBJECT_TYPE;
                    info.name = "DsFields";
                    break;

                default:
                    break;
            }
        }

        @Override
        public void setProperty(int index, Object value) {
            switch (index) {
                case 0:
                    // Throws ClassCastException unless the value is this class's own DsFields
                    // type.
                    DsFields = (WorkflowParameterSyncInstances.DsFields) value;
                    break;
                default:
                    break;
            }
        }

        @Override
        public String getInnerText() {
            return null;
        }

        @Override
        public void setInnerText(String arg0) {

        }

    }

    /**
     * Seven request fields, indexed 0 to 6 in the order they appear. That index order is the
     * element order in the request.
     */
    public static class DsFields implements KvmSerializable {

        String Action;
        String SerialNumber;
        int CompanyCode;
        int UserCode;
        String processDefinitionId;
        String Escope;
        String geometries;


        public DsFields() {
        }
        public DsFields(String Action, String SerialNumber, int CompanyCode, int UserCode,  String processDefinitionId, String Escope, String geometries) {
            this.Action = Action;
            this.SerialNumber = SerialNumber;
            this.CompanyCode = CompanyCode;
            this.UserCode = UserCode;
            this.processDefinitionId = processDefinitionId;
            this.Escope = Escope;
            this.geometries = geometries;
        }

        @Override
        public Object getProperty(int arg0) {
            switch (arg0) {
                case 0:
                    return Action;
                case 1:
                    return  SerialNumber;
                case 2:
                    // The ints at indexes 2 and 3 are autoboxed to Integer, matching the
                    // INTEGER_CLASS types declared for them.
                    return  CompanyCode;
                case 3:
                    return UserCode;
                case 4:
                    return processDefinitionId;
                case 5:
                    return  Escope;
                case 6:
                    return  geometries;
            }
            return null;
        }

        @Override
        public int getPropertyCount() {
            // Must equal the number of handled indexes, 0 to 6. Adding a field means adding a case
            // to each of the three switches as well.
            return 7;
        }

        @Override
        public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
            switch (index) {

                case 0:
                    info.type = PropertyInfo.STRING_CLASS;
                    info.name = "Action";
                    break;
                case 1:
                    info.type = PropertyInfo.STRING_CLASS;
                    info.name = "SerialNumber";
                    break;
                case 2:
                    info.type = PropertyInfo.INTEGER_CLASS;
                    info.name = "CompanyCode";
                    break;
                case 3:
                    info.type = PropertyInfo.INTEGER_CLASS;
                    info.name = "UserCode";
                    break;
                case 4:
                    info.type = PropertyInfo.STRING_CLASS;
                    info.name = "processDefinitionId";
                    break;
                case 5:
                    // Escope is the only property declared with the DOM CDATASection class as its
                    // type rather than a PropertyInfo constant. getProperty still returns the
                    // String field for it.
                    info.type = CDATASection.class;
                    info.name = "Escope";
                    break;
                case 6:
                    info.type = PropertyInfo.STRING_CLASS;
                    info.name = "geometries";
                    break;
                default:
                    break;
            }
        }

        @Override
        public void setProperty(int index, Object value) {
            switch (index) {

                case 0:
                    // Values are taken through their text form. For Action, UserCode and indexes 4
                    // to 6, toString is called first, so a null value throws NullPointerException.
                    // SerialNumber turns null into the text "null".
                    this.Action = value.toString();
                    break;
                case 1:
                    this.SerialNumber = String.valueOf(value);
                    break;
                case 2:
                    // Text "7" becomes 7. Text that is not a number, such as the "null" made from
                    // a null value, throws NumberFormatException.
                    this.CompanyCode = Integer.valueOf(String.valueOf(value));
                    break;
                case 3:
                    this.UserCode = Integer.parseInt(value.toString());
                    break;
                case 4:
                    // value.toString() already yields a String, so String.valueOf returns it
                    // unchanged.
                    this.processDefinitionId = String.valueOf(value.toString());
                    break;
                case 5:
                    this.Escope = String.valueOf(value.toString());
                    break;
                case 6:
                    this.geometries = String.valueOf(value.toString());
                    break;
                default:
                    break;
            }
        }

        /**
         * No inner text is produced, and setInnerText ignores its input.
         */
        @Override
        public String getInnerText() {
            return null;
        }

        @Override
        public void setInnerText(String arg0) {

        }

    }
}
