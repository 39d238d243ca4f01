/*
 * Singleton field type for date-time values. convertData keeps a Date, parses a String through
 * DateUtils, and returns null for anything else. toXml formats a Date with the server's normal
 * date format and passes a String through unchanged.
 */
package com.briririx.connect.datalayer.forms.fielddatatypes;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.forms.FormField;
import com.briririx.connect.datalayer.forms.FormFieldType;
import com.briririx.connect.utils.DateUtils;

import java.io.Serializable;
import java.util.Date;

public class DateDataType extends FormFieldType {

	public static DateDataType instance = null;
	public static final String datetimeName = "datetime";

	private DateDataType() {
	}

	/**
	 * Lazily creates the single instance on the first call; synchronized so concurrent first calls
	 * build only one.
	 */
	public static synchronized DateDataType getType() {
		if (instance == null) {
			instance = new DateDataType();
		}
		return instance;
	}

	@Override
	public String getName() {
		return datetimeName;
	}

	@Override
	public String toString() {
		return datetimeName;
	}

	@Override
	public Serializable convertData(FormField field, Serializable v) {
		if (v instanceof Date) {
			return v;
		} else if (v instanceof String) {
			return DateUtils.convertStringToDate((String) v);
		}
		return null;
	}

	@Override
	public String toXml(FormField field, Object v) {
		if (v instanceof Date) {
			return BriririxConnect.instance().getNormalServerDateFormat()
					.format((Date) v);
		} else if (v instanceof String) {
			return (String) v;
		}
		// Any value that is neither Date nor String, including null, yields no XML text.
		return null;
	}

	@Override
	public boolean validate(FormField field, Object v) {
		// Accepts any String without checking that it parses, so a bad string passes here and only
		// fails later in conversion.
		return (v != null && (v instanceof Date || v instanceof String));
	}

	@Override
	public boolean convertRequiredForData(Object object) {
		// Returns true for null as well as String, since only an existing Date needs no
		// conversion.
		return !(object instanceof Date);
	}

}
