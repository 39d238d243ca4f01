package com.briririx.connect.datalayer.forms;

/**
 * A field with no separate data to load or prepare. Its XML comes from the descriptor's type.
 */
public class DefaultFormField extends FormField {

    public DefaultFormField(FieldDescriptor fieldDescriptor) {
        super(fieldDescriptor);
    }

    public DefaultFormField(FieldDescriptor fieldDescriptor, int flags) {
        super(fieldDescriptor);
    }

    @Override
    public String getDataXMLValue() {
        // Without a descriptor there is no type to serialize with, so null is returned.
        if (mFieldDescriptor != null) {
            return mFieldDescriptor.getType().toXml(this,mData);
        }
        else return null;
    }

    @Override
    public void loadData(FormFieldDelegate delegate) {
        //Nothing to load, just report it as finished
        if (delegate != null) {
            delegate.formFieldDataLoadFinished(this);
        }
    }

    @Override
    public boolean isPreparedForSave() {
        //There is no code to prepare, so always report ready
        return true;
    }

    @Override
    public void prepareForSave() {
        //Nothing to do
    }
}
