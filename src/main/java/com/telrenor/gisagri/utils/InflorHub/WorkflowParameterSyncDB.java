/*
 * Defines a SOAP request body for ksoap2: an outer XMLDocContentFields wraps one DsFields, whose
 * indexed properties become the child elements Action, SerialNumber, CompanyCode and UserCode.
 * When writing, ksoap2 takes the property count, then for each index calls getPropertyInfo for the
 * element name and type and getProperty for the value, so these methods must agree index by index.
 * setProperty is the reverse path, used when parsed values are assigned. Neither class produces
 * inner text.
 */
package com.telrenor.gisagri.utils.InflorHub;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class WorkflowParameterSyncDB {

    /**
     * Wrapper with one property, index 0, named DsFields and typed as a generic object, so the
     * nested DsFields is serialized through its own KvmSerializable methods.
     */
    public static class XMLDocContentFields implements KvmSerializable {

        WorkflowParameterSyncDB.DsFields DsFields;

        public XMLDocContentFields() {
        }

        ;

        public XMLDocContentFields(WorkflowParameterSyncDB.DsFields DsFields) {
            this.DsFields = DsFields;
        }

        @Override
        public Object getProperty(int arg0) {
            switch (arg0) {

                case 0:
                    return DsFields;
            }
            // Any index other than 0 yields null, and getPropertyCount stops ksoap2 from asking
            // for one.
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
                    // The cast throws ClassCastException if the assigned value is not this class's
                    // own DsFields.
                    DsFields = (WorkflowParameterSyncDB.DsFields) value;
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
     * The case order 0 to 3 in the methods below sets the child element order in the request.
     */
    public static class DsFields implements KvmSerializable {

        String Action;
        String SerialNumber;
        int CompanyCode;
        int UserCode;
        int[] ugs;


        public DsFields() {
        }
        public DsFields(String Action, String SerialNumber, int CompanyCode, int UserCode, int[] ugs) {
            this.Action = Action;
            this.SerialNumber = SerialNumber;
            this.CompanyCode = CompanyCode;
            this.UserCode = UserCode;
            this.ugs = ugs;
        }

        @Override
        public Object getProperty(int arg0) {
            switch (arg0) {
                case 0:
                    return Action;
                case 1:
                    return  SerialNumber;
                case 2:
                    // The int is autoboxed to Integer, which matches the INTEGER_CLASS type that
                    // getPropertyInfo declares for index 2.
                    return  CompanyCode;
                case 3:
                    return UserCode;
            }
            return null;
        }

        @Override
        public int getPropertyCount() {
            // Covers indexes 0 to 3 only. Raising it needs matching cases in getProperty,
            // getPropertyInfo and setProperty.
            return 4;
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
                default:
                    break;
            }
        }

        @Override
        public void setProperty(int index, Object value) {
            switch (index) {

                case 0:
                    // Each value is converted from its text form. A null value throws
                    // NullPointerException for Action and UserCode. SerialNumber becomes the text
                    // "null" instead.
                    this.Action = value.toString();
                    break;
                case 1:
                    this.SerialNumber = String.valueOf(value);
                    break;
                case 2:
                    // A value whose text is "42" gives 42. For non-numeric text, including the
                    // "null" produced from a null value, Integer.valueOf throws
                    // NumberFormatException.
                    this.CompanyCode = Integer.valueOf(String.valueOf(value));
                    break;
                case 3:
                    this.UserCode = Integer.parseInt(value.toString());
                    break;
                default:
                    break;
            }
        }

        /**
         * Returns no inner text, and setInnerText discards its argument, so the elements carry
         * only their child properties.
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
