/*
 * Holds one form instance: its field values keyed by field name, its server metadata and a dirty
 * flag, and writes them out as XML. The methods that read or change field entries lock on the map
 * object itself. Each added field gets a back reference to this form, which readObject restores
 * after deserialization. The form is dirty when its own flag is set or any field is dirty.
 * reloadData starts a ReloadFormHandler that fetches the form by id in an asynchronous request,
 * and the result comes back through doOnExecutionFinished, which merges it in with
 * copyDataFromForm and posts a notification.
 */
package com.briririx.connect.datalayer.forms;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.datalayer.ServerUrlUtils;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.wotonomy.foundation.NSNotificationCenter;

public class Form implements Serializable, NetworkRequestHandler.NetworkRequestHandlerDelegate {
    
	private static final long serialVersionUID = 1L;
	/**
	 * Written as parentid in toXML; setParentId marks the form dirty, unlike the other metadata
	 * setters.
	 */
	private String mParentId;
    private String mFormId;
    private String mETag;
    private Date mCreated;
    private String mCreatedBy;
    private Date mUpdated;
    private String mUpdatedBy;
    /**
     * Form-level flag only; isDirty also reports true when any field is dirty, and assigning this
     * field directly leaves the field flags as they are.
     */
    private boolean mDirty;
    private boolean mPersistent;
    private boolean mAllowsOverwrite;
    /**
     * Fields keyed by their descriptor name, so two fields with the same name cannot both be held;
     * null until the first addField.
     */
    private HashMap<String,FormField> mFields;
    private FormDescriptor mFormDescriptor;
    
    public Form(FormDescriptor fd) {
        mFormDescriptor = fd;
    }
    
    public Form(String parentId, FormDescriptor fd) {
        mParentId = parentId;
        mFormDescriptor = fd;
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Must run first so mFields is filled before the back references are restored.
        in.defaultReadObject();
        
        if (mFields != null) {
        //Reset the form property in the fields, as it wasn't serialized
	        synchronized (mFields) {
		        for (FormField f : mFields.values()) {
		            f.setForm(this);
		        }
	        }
        }
    }
    
    /**
     * Adding a field whose name is already present replaces the old one without marking the form
     * dirty; the new field then points back to this form.
     */
    public void addField(FormField ff) {
        if (mFields == null) {
            mFields = new HashMap<String,FormField>();
        }
        synchronized (mFields) {
            mFields.put(ff.getFieldDescriptor().getName(), ff);
        }
        ff.setForm(this);
    }
    
    /**
     * Merges another form's fields into this one, but only when both descriptors are equal, which
     * compares descriptor ids; otherwise nothing changes. For example, with this form holding a
     * and b and the other holding b and c, b's data is copied into the existing b, a new c is
     * built from c's type with its data and dirty flag, and a is removed, which marks this form
     * dirty.
     */
    public void copyDataFromForm(Form other) {
        if (other.getFormDescriptor().equals(getFormDescriptor())) {
            //List of fields to remove. The ones not included in the other form
            List<FormField> removeFields = getAllFields();
            if (removeFields != null) {
                removeFields = new ArrayList<FormField>(removeFields);
            }
            else {
                removeFields = new ArrayList<FormField>();
            }
                
            //Copy the form data
            List<FormField> fields = other.getAllFields();
            if (fields == null) {
                fields = new ArrayList<FormField>();
            }
            for (FormField otherFormField : fields) {
                FormField ff = getFieldWithName(otherFormField.getFieldDescriptor().getName());
                if (ff != null) {
                    //It already exists, copy the data
                    removeFields.remove(ff);
                    ff.copyDataFromField(otherFormField);
                }
                else {
                    //Doesn't exist, create it
                    ff = otherFormField.getFieldDescriptor().getType().createField(otherFormField.getFieldDescriptor());
                    ff.setData(otherFormField.getData());
                    ff.setDirty(otherFormField.isDirty());
                    addField(ff);
                }
            }
            //Remove the unused fields
            for (FormField f : removeFields) {
                // Each removal of a field that is present sets mDirty.
                removeField(f);
            }
            //If both forms have the same id, we can copy the metadata. If they have different ids it doesn't make sense copying them
            if (getFormId().equals(other.getFormId())) {
                setETag(other.getETag());
                setCreatedBy(other.getCreatedBy());
                setCreated(other.getCreated());
                setUpdatedBy(other.getUpdatedBy());
                setUpdated(other.getUpdated());
                setParentId(other.getParentId());
	            setDirty(other.isDirty());    
            }
            
        }
    }
    
    /**
     * Reacts only to ReloadFormHandler results. If nothing was parsed, the handler still holds
     * this form, so the copy is skipped but FormDataChanged is still posted; otherwise the fetched
     * data replaces the current fields before the notification.
     */
    @Override
    public void doOnExecutionFinished(
			NetworkRequestHandler handler, com.briririx.connect.errorhandling.Error error) {
    	if (handler instanceof Form.ReloadFormHandler) {
	    	if (error == null) {
	    		Form f = ((ReloadFormHandler) handler).getForm();
	    		if (f != null) {
		    		if (f != this) {
		    			copyDataFromForm(f);
		    		}
		    		//Post notification
		    		NSNotificationCenter.defaultCenter().postNotification("FormDataChanged", this);
	    		}
			} else {
				//Error loading, post notification as well
				NSNotificationCenter.defaultCenter().postNotification("FormDataLoadError", this, error.getUserInfo());
			}
    	}
    }

	/**
	 * Identity depends only on the form id, matching hashCode. A form with a null id equals only
	 * itself, so two forms without ids never compare equal.
	 */
	@Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Form other = (Form) obj;
        if (mFormId == null) {
            return false;
        } else if (!mFormId.equals(other.mFormId))
            return false;
        return true;
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate or change the list without
     * affecting the map; null, not an empty list, when no field was ever added.
     */
    public List<FormField> getAllFields() {
        if (mFields != null) {
            synchronized (mFields) {
                return new ArrayList<FormField>(mFields.values());    
            }
        }
        else {
            return null;
        }
        
    }
    
    public Date getCreated() {
        return mCreated;
    }

    public String getCreatedBy() {
        return mCreatedBy;
    }

    public String getETag() {
        return mETag;
    }

    /**
     * Returns null both for an absent field and for a present field whose data is null.
     */
    public Object getFieldDataForFieldWithName(String fieldName) {
        if (mFields != null) {
            synchronized (mFields) {
                FormField f = mFields.get(fieldName);
                if (f != null) {
                    return f.getData();
                }    
            }
        }
        return null;
    }
    
    public FormField getFieldWithName(String fieldName) {
        if (mFields != null) {
            synchronized (mFields) {
                return mFields.get(fieldName);
            }
        }
        else {
            return null;
        }
    }

    /**
     * Returns the live map, the same object the other methods lock on, not a copy.
     */
    public HashMap<String, FormField> getFields() {
        return mFields;
    }

    public FormDescriptor getFormDescriptor() {
        return mFormDescriptor;
    }

    public String getFormId() {
        return mFormId;
    }
    
    public String getParentId() {
        return mParentId;
    }

    public Date getUpdated() {
        return mUpdated;
    }

    public String getUpdatedBy() {
        return mUpdatedBy;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses only the form id, so it agrees with equals; a form with a null id hashes to 31 * 1
        // + 0 = 31.
        result = prime * result + ((mFormId == null) ? 0 : mFormId.hashCode());
        return result;
    }
    
    public boolean isAllowsOverwrite() {
        return mAllowsOverwrite;
    }
    
    /**
     * True if the form's own flag is set or, checked under the lock, any field reports dirty; the
     * loop stops at the first dirty field.
     */
    public boolean isDirty() {

    	if (mDirty) {
    		return true;
    	}
    	
    	if (mFields != null) {
    		synchronized (mFields) {
	    		for (FormField f : mFields.values()) {
	    			if (f.isDirty()) {
	    				//At least one dirty field
	    				return true;
	    			}
	    		}
    		}
    	}
    	

        return false;
    }

    public boolean isPersistent() {
        return mPersistent;
    }
    
    /**
     * The form serves both as the one to load, whose id builds the request URL, and as the
     * delegate, so the result comes back to doOnExecutionFinished on this object.
     */
    public void reloadData() {
    	new ReloadFormHandler(this, this).asyncExecute();
    }
    
    /**
     * Removes by descriptor name, so whatever field is stored under that name goes, not just this
     * instance; the form becomes dirty only when an entry was actually removed.
     */
    public void removeField(FormField field) {
        if (mFields != null) {
            synchronized (mFields) {
                if (mFields.remove(field.getFieldDescriptor().getName()) != null) {
                    //A field has been removed, set dirty
                    this.mDirty = true;
                }
            }
        }
    }
    
    public void setAllowsOverwrite(boolean allowsOverwrite) {
        mAllowsOverwrite = allowsOverwrite;
    }
    
    public void setCreated(Date created) {
        mCreated = created;
    }
    
    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }
    
    /**
     * Setting true touches only the form flag; setting false also clears every field's flag, so
     * isDirty returns false right after.
     */
    public void setDirty(boolean dirty) {
        mDirty = dirty;
        
        if (!dirty) {
        	if (mFields != null) {
	        	synchronized (mFields) {
		        	//Mark fields as not dirty as well
			        for (FormField f : mFields.values()) {
			        	f.setDirty(false);
			        }
	        	}
        	}
        }
    }
    
    public void setETag(String eTag) {
        mETag = eTag;
    }
    
    /**
     * The descriptor is looked up by name in this form's descriptor. Non-null data goes into the
     * existing field or into a new one created from the descriptor's type; null data removes the
     * field, so setting x to null when no field x exists changes nothing.
     */
    public void setFieldWithName(String fieldName, Serializable data) {
        FieldDescriptor fd = mFormDescriptor.getFieldWithName(fieldName);
        FormField ff = getFieldWithName(fieldName);
        if (data != null) {
            if (ff == null) {
                ff = fd.getType().createField(fd);
                addField(ff);
            }
            ff.setData(data);
        }
        else {
            //Set data to null. Remove field
            if (ff != null) {
                removeField(ff);
            }
        }
    }
    
    /**
     * Replaces the map as given; unlike addField, it does not call setForm on the fields.
     */
    public void setFields(HashMap<String,FormField> fields) {
        mFields = fields;
    }
    
    public void setFormDescriptor(FormDescriptor formDescriptor) {
        mFormDescriptor = formDescriptor;
    }
    
    public void setFormId(String formId) {
        mFormId = formId;
    }
    
    /**
     * Marks the form dirty; copyDataFromForm calls this before setDirty, so the copied dirty state
     * wins there.
     */
    public void setParentId(String parentId) {
        mParentId = parentId;
        mDirty = true;
    }
    
    public void setPersistent(boolean persistent)
    {
        mPersistent = persistent;
    }
    
    public void setUpdated(Date updated) {
        mUpdated = updated;
    }
    
    public void setUpdatedBy(String updatedBy) {
        mUpdatedBy = updatedBy;
    }
    
    /**
     * Builds, for example, <form
     * id="7"><formdescriptorid>d</formdescriptorid><parentid>p</parentid>...</form>, with each
     * field's own XML in map iteration order, not descriptor order. A missing id, descriptor id or
     * parent id drops that part; the last two also log a warning, but the XML is still returned.
     */
    public String toXML() {
        StringBuilder xml = new StringBuilder("<form");
        if (mFormId != null) {
        	xml.append(" id=\"" + mFormId);
        	xml.append("\"");
        }
        
        xml.append(">");
        if (mFormDescriptor != null && mFormDescriptor.getFormDescriptorId() != null)
        {
            xml.append("<formdescriptorid>");
            xml.append(mFormDescriptor.getFormDescriptorId());
            xml.append("</formdescriptorid>");
        }
        else
        {
            HLog.w(this.getClass().getName(), "WARNING: Form toXML called with no form descriptor set");
        }
        
        if (mParentId != null) {
        	xml.append("<parentid>");
        	xml.append(mParentId);
        	xml.append("</parentid>");
        }
        else {
	        HLog.w(this.getClass().getName(), "WARNING: Form toXML called with no parentid set");
	    }
        
        if (mFields != null) {
	        synchronized (mFields) {
		        for (FormField ff : mFields.values()) {
		            xml.append(ff.toXml());
		        }    
	        }
        }
        xml.append("</form>");
        
        return xml.toString();
    }
    
    /**
     * Fetches one form by id. On a parsed response it swaps form for the first parsed form, so
     * getForm returns the fresh copy; otherwise getForm still returns the form it was built with.
     */
    public static class ReloadFormHandler extends NetworkRequestHandler {
    	
    	public Form form;
    	
    	public ReloadFormHandler(Form form, NetworkRequestHandler.NetworkRequestHandlerDelegate delegate) {
			super(delegate);
			this.form = form;
		}

		@Override
		public void doWork() {
			 StringBuilder sb = new StringBuilder();
	            ServerUrlUtils.appendServerUrl(sb, "forms/");
	            sb.append(form.getFormId());
	            String url;
	            
	    		url = sb.toString();
	            
	            InputStream is = null;
	            HttpURLConnection urlCon = null;
	            try {
	                urlCon = getConnection(url, false);
	                urlCon.setRequestMethod("GET");
	                prepareURLRequest(urlCon);
	    
	                // Force conection
	                mResultStatus = urlCon.getResponseCode();
	                is = getInputStream(urlCon);
	
	                // A false result from handleResponseStatusCode is treated as success and the
	                // body is parsed against this form's descriptor; true sends the body to
	                // handleError.
	                if (!handleResponseStatusCode(mResultStatus)) {
	                	List<Form> forms = new FormsParser().parse(is, form.getFormDescriptor());
	                	// Only the first parsed form is used; an empty or null list leaves form
	                	// unchanged.
	                	if (forms != null && forms.size() > 0) {
	                		//a single form will be returned
	                		form = forms.get(0);
	                	}
	                } else {
	                    handleError(is, mResultStatus);
	                }
	            } catch (IOException e) {
	                //Report the error using the error stream of the connection
	                handleError(urlCon.getErrorStream(), mResultStatus);
	            } catch (SearchDataParserException e) {
	                //The response could not be parsed
	                handleError(null, mResultStatus);
				} finally {
	                // Runs whatever the outcome above: closes the stream, ignoring close errors,
	                // and disconnects.
	                try {
	                    if (is != null) {
	                        is.close();
	                    }
	                } catch (IOException e) {
	                }
	
	                if (urlCon != null) {
	                    urlCon.disconnect();
	                }
	            }
		}
    	
    	public Form getForm() {
    		return this.form;
    	}

		@Override
		public String getDescription() {
			return "ReloadFormNetworkRequestHandler";
		}

    }

	/**
	 * Progress updates are ignored.
	 */
	@Override
	public void doOnProgressUpdate(NetworkRequestHandler handler,
			Float... progress) {
	}

    
}
