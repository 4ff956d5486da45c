/*
 * Defines a SOAP request body for ksoap2 that identifies process instances: XMLDocContentFields
 * wraps one DsFields, whose five indexed properties become child elements Action, SerialNumber,
 * CompanyCode, UserCode and IdsProcessInstance. The serializer reads getPropertyCount and then,
 * index by index, takes the name and type from getPropertyInfo and the value from getProperty. All
 * three must stay aligned on the same indexes, and setProperty applies incoming values by the same
 * indexes. Neither class has inner text.
 */
package com.telrenor.gisagri.utils.InflorHub;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class WorkflowParameterSyncTasks {

    /**
     * Outer element whose only property, index 0, is the nested DsFields, declared as an object so
     * it is written through its own property methods.
     */
    public static class XMLDocContentFields implements KvmSerializable {

        WorkflowParameterSyncTasks.DsFields DsFields;

        public XMLDocContentFields() {
        }

        ;

        public XMLDocContentFields(WorkflowParameterSyncTasks.DsFields DsFields) {
            this.DsFields = DsFields;
        }

        @Override
        public Object getProperty(int arg0) {
            switch (arg0) {

                case 0:
                    return DsFields;
            }
            // Returns null for every index but 0, which getPropertyCount never asks for.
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
                    // A value of any other type throws ClassCastException here.
                    DsFields = (WorkflowParameterSyncTasks.DsFields) value;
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
     * Five request fields at indexes 0 to 4. The order of the switch cases fixes the element order
     * in the request.
     */
    public static class DsFields implements KvmSerializable {

        String Action;
        String SerialNumber;
        int CompanyCode;
        int UserCode;
        String IdsProcessInstance;

        public DsFields() {
        }
        public DsFields( String Action, String SerialNumber, int CompanyCode, int UserCode, String IdsProcessInstance) {
            this.Action = Action;
            this.SerialNumber = SerialNumber;
            this.CompanyCode = CompanyCode;
            this.UserCode = UserCode;
            this.IdsProcessInstance =  IdsProcessInstance;
        }

        @Override
        public Object getProperty(int arg0) {
            switch (arg0) {
                case 0:
                    return Action;
                case 1:
                    return  SerialNumber;
                case 2:
                    // The int fields at indexes 2 and 3 come back as boxed Integer values,
                    // matching their declared INTEGER_CLASS type.
                    return  CompanyCode;
                case 3:
                    return UserCode;
                case 4:
                    return IdsProcessInstance;
            }
            return null;
        }

        @Override
        public int getPropertyCount() {
            // Equals the five handled indexes. Changing it without updating all three switches
            // would desynchronize names, types and values.
            return 5;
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
                    info.name = "IdsProcessInstance";
                    break;

                default:
                    break;
            }
        }

        @Override
        public void setProperty(int index, Object value) {
            switch (index) {

                case 0:
                    // Conversion goes through text. A null value throws NullPointerException for
                    // indexes 0, 3 and 4, while SerialNumber stores the text "null".
                    this.Action = value.toString();
                    break;
                case 1:
                    this.SerialNumber = String.valueOf(value);
                    break;
                case 2:
                    // Text "12" gives 12. Text that is not a number, including the "null" produced
                    // from a null value, throws NumberFormatException.
                    this.CompanyCode = Integer.valueOf(String.valueOf(value));
                    break;
                case 3:
                    this.UserCode = Integer.parseInt(value.toString());
                    break;
                case 4:
                    // IdsProcessInstance is stored exactly as its text, and nothing here splits or
                    // checks it.
                    this.IdsProcessInstance = String.valueOf(value.toString());
                    break;

                default:
                    break;
            }
        }

        /**
         * No inner text is kept. setInnerText drops its argument.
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
