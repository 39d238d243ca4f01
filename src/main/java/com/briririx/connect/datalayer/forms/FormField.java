package com.briririx.connect.datalayer.forms;

import android.content.Context;

import com.briririx.connect.BriririxConnectException;
import com.briririx.connect.utils.DiskCache;
import com.briririx.connect.utils.HLog;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import net.wotonomy.foundation.NSNotificationCenter;

/**
 * Base for a field value in a form. Data can load lazily through loadData, and the loader reports
 * back through the FormFieldDelegate callback this class also implements.
 */
public abstract class FormField implements Serializable, FormFieldDelegate
{
    private static final long serialVersionUID = 1L;

    protected Serializable mData;
    private boolean mLoaded;
    private boolean mDirty;
    private boolean mPersistent;
    protected FieldDescriptor mFieldDescriptor;
    /**
     * Transient, so a deserialized field has no form until setForm is called again, and
     * getCacheKey then returns null.
     */
    public transient WeakReference<Form> formRef;

    /**
     * Also transient, so it is false after deserialization, and getData may start a new load for a
     * field that is not loaded.
     */
    public transient boolean loading;

    public abstract boolean isPreparedForSave();
    public abstract void prepareForSave() throws BriririxConnectException;
    public abstract String getDataXMLValue();
    public abstract void loadData(FormFieldDelegate delegate);

    public FormField()
    {
        // Fields start out loaded. A lazily loading subclass has to clear the flag with
        // setLoaded(false) for getData to call loadData.
        mLoaded = true;
    }

    public FormField(FieldDescriptor fieldDescriptor)
    {
        this.mFieldDescriptor = fieldDescriptor;
        mLoaded = true;
    }
    
    public void copyDataFromField(FormField otherField)
    {
        setData(otherField.getData());
    }

    /**
     * This is the identifier for the field that will be used to identify it in
     * the cache.
     * It is a unique key combining the form UUID and the field name.
     * IE: b0326b7c-096e-11e0-ac64-0800200c9a66_things_done
     *
     * @return A unique identifier to the field in the cache
     */
    public String getCacheKey()
    {
        if(getForm() == null || getForm().getFormId() == null)
        {
            //If the form no longer exist or the form does not have an id then we can not generate an id as the
            //form has gone or it's a new form that has not yet got an id.
            return null;
        }

        // Example: form id "abc" and field name "notes" give the key "abc_notes".
        return String.format("%s_%s", getForm().getFormId(), getFieldDescriptor().getName());
    }

    /**
     * Returns the data of the field, starting a load if it is neither
     * loaded nor loading.
     *
     * @return The data, or null while it is not loaded.
     **/
    public Serializable getData()
    {
        if(!isLoaded() && !isLoading())
        {
            // Set before loadData, so a loader that calls back into getData does not start a
            // second load.
            loading = true;
            loadData(this);
        }

        // The load may have finished synchronously inside loadData, so the flag is checked again
        // instead of returning null at once.
        if(!isLoaded())
        {
            return null;
        }

        // The converted value replaces mData, so later calls return it without converting again
        // unless the type still asks for it.
        if(this.mFieldDescriptor.getType().convertRequiredForData(mData))
        {
            mData = this.mFieldDescriptor.getType().convertData(this, mData);
        }

        return mData;
    }
    
    /**
     * Sets the data for the field.
     *
     * This will also set the field as loaded.
     **/
    public void setData(Serializable data)
    {
        // Any set marks the field dirty, including the one the parser makes while reading; only
        // setDirty(false) clears it.
        this.mData = data;
        this.mLoaded = true;
        this.loading = false;
        this.mDirty = true;
    }

    public FieldDescriptor getFieldDescriptor()
    {
        return mFieldDescriptor;
    }
    
    public void setFieldDescriptor(FieldDescriptor fieldDescriptor)
    {
        this.mFieldDescriptor = fieldDescriptor;
    }
    
    public boolean isDirty()
    {
        return mDirty;
    }
    
    public void setDirty(boolean dirty)
    {
        this.mDirty = dirty;
    }
    
    public String toXml()
    {
        if(mFieldDescriptor == null || mFieldDescriptor.getName() == null)
        {
            HLog.w(getClass().getName(), "WARNING: FormField toXML called with no field descriptor set");
            return null;
        }

        // A null value from the subclass leaves the whole field element out of the output.
        String dataChunk = getDataXMLValue();
        
        if(dataChunk == null)
        {
            return null;
        }
        
        StringBuilder builder = new StringBuilder();

        builder.append("<field>");
        
        builder.append("<fieldname>");
        // Name and value are appended as they are, with no escaping, so both have to be text that
        // is already fit for XML.
        builder.append(this.mFieldDescriptor.getName());
        builder.append("</fieldname>");
        
        builder.append("<fieldvalue>");
        builder.append(dataChunk);
        builder.append("</fieldvalue>");
        
        builder.append("</field>");

        return builder.toString();
    }
    
    public boolean isLoaded()
    {
        return mLoaded;
    }

    public boolean isLoading()
    {
        return this.loading;
    }
    
    public void setLoaded(boolean loaded)
    {
        this.mLoaded = loaded;
    }

    public void setLoading(boolean loading)
    {
        this.loading = loading;
    }

    public boolean isPersistent()
    {
        return mPersistent;
    }
    
    public void setPersistent(boolean persistent)
    {
        this.mPersistent = persistent;
    }

    public void setForm(Form form)
    {
        this.formRef = new WeakReference<Form>(form);
    }
    
    public Form getForm()
    {
        // Null when no form was set or the form has since been garbage collected.
        return this.formRef != null ? this.formRef.get() : null;
    }

    /**
     * Retrieves the data for this field from the cache.
     *
     * @param context A context to use to access the cache.
     *
     * @return The cached data or null if for some reason we can't
     * get the cached data.
     **/
    public Serializable getDataFromCache(Context context)
    {
        //If we can't generate a cache key then it means we can't cache.
        String key = getCacheKey();
        if(key != null)
        {
            return DiskCache.instance().getFromCache(key, FORM_FIELDS_CACHE, context);
        }
        else
        {
            return null;
        }
    }

    public void deleteCachedData(Context context)
    {
        //If we can't generate a cache key then it means we can't cache.
        String key = getCacheKey();
        if(key != null)
        {
            DiskCache.instance().removeFromCache(key, FORM_FIELDS_CACHE, context);
        }
    }

    /**
     * Adds the field to the cache.  This will be stored in a separate
     * cache from the forms themselves.
     *
     * @param context A context that will be used to access the cache.
     **/
    public void addDataToCache(Serializable data, Context context)
    {
        //If we can't generate a cache key then it means we can't cache.
        String key = getCacheKey();
        if(key != null)
        {
            // Without a form id nothing is stored, so data for forms that have no id yet is never
            // cached.
            DiskCache.instance().storeInCache(data, key, FORM_FIELDS_CACHE, context, null);
        }
    }

    /**
     * Part of the FormFieldDelegate. Will get called when the load finishes.
     *
     * @param field The field that finished loading.
     */
    @Override public void formFieldDataLoadFinished(FormField field)
    {
        // Clears only the loading flag. Whether the field counts as loaded is left to the loader
        // calling setData or setLoaded.
        loading = false;

        //Send a notification about the field itself and not the data.
        NSNotificationCenter.defaultCenter().postNotification("FormFieldDataChanged", this, null);
    }

    /**
     * Name of the disk cache that holds field data. It is shared by every field and kept apart
     * from the forms' own cache.
     */
    public static String FORM_FIELDS_CACHE = "FormFieldsCache";
}
