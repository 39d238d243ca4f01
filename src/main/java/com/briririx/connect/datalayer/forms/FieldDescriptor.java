/*
 * Describes one form field by name, value type and lazy flag. Form uses the name as the key of its
 * field map and the type to create new fields.
 */
package com.briririx.connect.datalayer.forms;

import java.io.Serializable;

public class FieldDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;
	private String mName;
    private FormFieldType mType;
    private boolean mLazy;

    public String getName() {
        return mName;
    }
    public FormFieldType getType() {
        return mType;
    }
    public boolean isLazy() {
        return mLazy;
    }
    
    public void setLazy(boolean lazy) {
        mLazy = lazy;
    }
    public void setName(String name) {
        mName = name;
    }
    public void setType(FormFieldType type) {
        mType = type;
    }
}
