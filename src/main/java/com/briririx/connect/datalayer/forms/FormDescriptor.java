/*
 * Describes one form type: its id, its name, its multiplicity strings and the ordered list of
 * field descriptors that Form uses to look up field types by name. Two descriptors count as the
 * same when their ids match, which is what Form.copyDataFromForm checks before merging.
 */
package com.briririx.connect.datalayer.forms;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FormDescriptor implements Serializable {
    
	private static final long serialVersionUID = 1L;
	private String mFormDescriptorId;
    /**
     * Kept in insertion order; names are not checked for duplicates, and getFieldWithName returns
     * the first match.
     */
    private ArrayList<FieldDescriptor> mFieldDescriptors = new ArrayList<FieldDescriptor>();
    private String mName;
    private String mMultiplicity;
    private String mUserMultiplicity;
    
    /**
     * Expected multiplicity values; the setters accept any string.
     */
    public static final String MULTIPLICITY_ONE = "one";
    public static final String MULTIPLICITY_MANY = "many";

    public void addField(FieldDescriptor fd) {
        if (mFieldDescriptors == null) {
            mFieldDescriptors = new ArrayList<FieldDescriptor>();
        }
        mFieldDescriptors.add(fd);
    }
    
    /**
     * Compares only ids; unlike Form.equals, two descriptors with null ids are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FormDescriptor other = (FormDescriptor) obj;
        if (mFormDescriptorId == null) {
			if (other.mFormDescriptorId == null) {
				return true;
			}
			return false;
        } else if (!mFormDescriptorId.equals(other.mFormDescriptorId))
            return false;
        return true;
    }
    
    /**
     * Returns a fresh list, empty when there are none, so callers cannot change the descriptor's
     * own list.
     */
    public List<FieldDescriptor> getAllFields() {
        ArrayList<FieldDescriptor> l = new ArrayList<FieldDescriptor>();
        if (mFieldDescriptors != null) {
            l.addAll(mFieldDescriptors);
        }
        return l;
    }

    
    /**
     * Linear search by exact, case-sensitive name; null when no descriptor matches.
     */
    public FieldDescriptor getFieldWithName(String name) {
    	for(FieldDescriptor fd : mFieldDescriptors)
    	{
    		if(fd.getName().equals(name))
    			return fd;
    	}
    	return null;
    }

    public String getFormDescriptorId() {
        return mFormDescriptorId;
    }
    
    public String getMultiplicity() {
        return mMultiplicity;
    }
    
    public String getName() {
        return mName;
    }

    public String getUserMultiplicity() {
        return mUserMultiplicity;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mFormDescriptorId == null) ? 0 : mFormDescriptorId.hashCode());
        return result;
    }
    
    public void setFormDescriptorId(String formDescriptorId) {
        mFormDescriptorId = formDescriptorId;
    }
    
    public void setMultiplicity(String multiplicity) {
        mMultiplicity = multiplicity;
    }
    
    public void setName(String name) {
        mName = name;
    }
    
    public void setUserMultiplicity(String userMultiplicity) {
        mUserMultiplicity = userMultiplicity;
    }
    
}
