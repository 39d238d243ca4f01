/*
 * Defines the singleton "text" field type: it accepts only non-null strings, turns any other data
 * into null and writes values inside an XML CDATA section.
 */
package com.briririx.connect.datalayer.forms.fielddatatypes;

import com.briririx.connect.datalayer.forms.FormField;
import com.briririx.connect.datalayer.forms.FormFieldType;

import java.io.Serializable;

public class StringDataType extends FormFieldType {

    public static final String TEXT_NAME = "text";
    public static StringDataType instance = null;

    /**
     * The constructor is private, so getType is the only way to get an instance.
     */
    private StringDataType() {}

    public static synchronized StringDataType getType() {
        if (instance == null) {
            instance = new StringDataType();
        }
        return instance;
    }

    @Override
    public boolean validate(FormField field, Object value) {
        return (value != null) && (value instanceof String);
    }

    @Override
    public String toXml(FormField field, Object value) {

        if (value instanceof String) {
            // Split any CDATA terminator so the value cannot end the section early.
            return "<![CDATA[" + ((String) value).replace("]]>", "]]]]><![CDATA[>") + "]]>";
        }
        return null;
    }

    @Override
    public String toString() {
        return this.getName();
    }

    @Override
    public Serializable convertData(FormField field, Serializable data) {
        // Non-string data, null included, converts to null instead of failing.
        return (data instanceof String) ? data : null;
    }

    @Override
    public String getName() {
        return TEXT_NAME;
    }
}
