/*
 * Singleton field type for double values. convertData keeps a Double and parses a String, so "3.5"
 * becomes 3.5. An unparsable string such as "abc" is logged and gives null, as does any other
 * type. toXml writes a Double with Double.toString and passes a String unchanged.
 */
package com.briririx.connect.datalayer.forms.fielddatatypes;

import com.briririx.connect.datalayer.forms.FormField;
import com.briririx.connect.datalayer.forms.FormFieldType;
import com.briririx.connect.utils.HLog;

import java.io.Serializable;

public class DoubleDataType extends FormFieldType {

	public static DoubleDataType instance = null;
	public static final String doubleName = "double";

	private DoubleDataType() {
	}

	/**
	 * Lazily creates the single instance on the first call; synchronized so concurrent first calls
	 * build only one.
	 */
	public static synchronized DoubleDataType getType() {
		if (instance == null) {
			instance = new DoubleDataType();
		}
		return instance;
	}

	@Override
	public String getName() {
		return doubleName;
	}

	@Override
	public String toString() {
		return doubleName;
	}

	@Override
	public Serializable convertData(FormField field, Serializable v) {
		if (v instanceof Double) {
			return v;
		} else if (v instanceof String) {
			try {
				// parseDouble trims surrounding whitespace, so " 2 " gives 2.0; a null string
				// cannot reach here because instanceof rejects null.
				return Double.parseDouble((String) v);
			} catch (NumberFormatException e) {
				HLog.e(getClass().getName(), "Unable to format double : " + v + ", got " + e);
				return null;
			}
		}
		return null;
	}

	@Override
	public String toXml(FormField field, Object v) {
		if (v instanceof Double) {
			// Double.toString can produce exponent form, e.g. 1.0E7 for ten million.
			return v.toString();
		} else if (v instanceof String) {
			return (String) v;
		}
		return null;
	}

	@Override
	public boolean validate(FormField field, Object v) {
		// Any String is accepted without parsing it, so non-numeric text passes validation.
		return (v != null && (v instanceof Double || v instanceof String));
	}

	@Override
	public boolean convertRequiredForData(Object object) {
		// Returns true for null and String, since only an existing Double needs no conversion.
		return !(object instanceof Double);
	}

}
