/*
 * Callback passed to FormField.loadData for reporting that a field finished loading.
 */
package com.briririx.connect.datalayer.forms;

public interface FormFieldDelegate
{
    public void formFieldDataLoadFinished(FormField field);
}
