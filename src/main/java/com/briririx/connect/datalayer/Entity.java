package com.briririx.connect.datalayer;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.datalayer.forms.Form;
import com.briririx.connect.datalayer.forms.FormDescriptor;
import com.briririx.connect.datalayer.forms.FormsParser;
import com.briririx.connect.datalayer.forms.SaveFormNetworkRequestHandler;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestHandler.NetworkRequestHandlerDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

/**
 * Represents a Briririx Connect entity, always holds reference to its ID, associated forms and the entity type.
 * Entities keep a map of links and have forms, grouped by their Form Descriptor.
 */
public abstract class Entity implements Serializable {
	
	public static class DeleteEntityRequestHandler extends NetworkRequestHandler {
		
		public Entity entity;
		
		public DeleteEntityRequestHandler(Entity anEntity, NetworkRequestHandlerDelegate aDelegate) {
			super(aDelegate);
			this.entity = anEntity;
		}
		
		@Override
		public void doWork() {
			// The URL is the server base, the entity type, a slash and the id. For type "person"
			// and id "42" it is the base followed by "person/42".
			String entityUrl = BriririxConnect.instance().serverBaseUrl()+this.entity.getEntityType()+"/"+this.entity.getEntityId();
			
			InputStream inputStream = null;
		    HttpURLConnection conn = null;
		    
		    try {
		        conn = getConnection(entityUrl, false);
		        conn.setRequestMethod("DELETE");
		        
		        prepareURLRequest(conn);
		        
		        mResultStatus = conn.getResponseCode();
		        boolean error = handleResponseStatusCode(mResultStatus);
		        if (!error) {
		            // The success body is not read. It is only opened here so that finally can
		            // close it.
		            inputStream = getInputStream(conn);
		        } else {
		            inputStream = getInputStream(conn);
		            handleError(inputStream, mResultStatus);
		        }
		    }catch (IOException e) {
	            handleError(conn.getErrorStream(), mResultStatus);
	        }finally {
		        if (inputStream != null) {
		            try {
		                inputStream.close();
		            }catch (IOException ignored) {} 
		        }
		        if (conn != null) {
		            conn.disconnect();
		        }
		    }
		}

		@Override
		public String getDescription() {
			return "DeleteEntityNetworkRequestHandler";
		}
		
	}
	
	public static class ReloadEntityRequestHandler extends NetworkRequestHandler {
		public Entity entity;
		public ReloadEntityRequestHandler(Entity anEntity, NetworkRequestHandlerDelegate aDelegate) {
			super(aDelegate);
			this.entity = anEntity;
		}
		
		@Override
		public void doWork() {
			String entityUrl = BriririxConnect.instance().serverBaseUrl()+this.entity.getEntityType()+"/"+this.entity.getEntityId();

			InputStream inputStream = null;
			HttpURLConnection conn = null;
			try {
		        conn = getConnection(entityUrl, false);
		        conn.setRequestMethod("GET");
		        
		        prepareURLRequest(conn);
		        
		        mResultStatus = conn.getResponseCode();
		        boolean error = handleResponseStatusCode(mResultStatus);
		        if (!error) {
		            inputStream = getInputStream(conn);
		            // Only the ETag and the created and updated fields are copied from the parsed
		            // entity. Links, forms and the id stay as they are.
		            Entity deserializedEntity = this.entity.entityFromXML(inputStream);
		            this.entity.copyDataFromEntity(deserializedEntity);

		            // The dirty flag is cleared after the copy, so an entity flagged as changed
		            // counts as clean once it is reloaded.
		            this.entity.clearDirtyFlags();
		        } else {
		            handleError(null, mResultStatus);
		        }
		        
		    }catch (IOException e) {
	            handleError(conn.getErrorStream(), mResultStatus);
	        }catch (SearchDataParserException ignored) {
	        	handleError(null, mResultStatus);
	        }finally {
		        if (inputStream != null) {
		            try {
		                inputStream.close();
		            }catch (IOException ignored) {} 
		        }
		        if (conn != null) {
		            conn.disconnect();
		        }
		    }
		}

		@Override
		public String getDescription() {
			return "ReloadEntityNetworkRequestHandler";
		}
		
	}
	
	public static class LoadMoreFormDataRequestHandler extends NetworkRequestHandler {
		
		public String url = null;
		public String nextLinkHref = null;
		public final FormDescriptor formDescriptor;
		public List<Form> forms = null;
		
		public LoadMoreFormDataRequestHandler(	String anUrl, 
												FormDescriptor aFormDescriptor, 
												NetworkRequestHandlerDelegate aDelegate) {
			super(aDelegate);
			this.url = anUrl;
			this.formDescriptor = aFormDescriptor;
		}
		
		public List<Form> getLoadedForms() {
			return this.forms;
		}
		
		@Override
		public void doWork() {
			InputStream inputStream = null;
			HttpURLConnection conn = null;
			try {
		        conn = getConnection(this.url, false);
		        conn.setRequestMethod("GET");
		        
		        prepareURLRequest(conn);
		        
		        mResultStatus = conn.getResponseCode();
		        // The body is opened before the status check, so on an error the same stream goes
		        // to handleError.
		        inputStream = getInputStream(conn);
		        
		        boolean error = handleResponseStatusCode(mResultStatus);
		        
		        // forms and nextLinkHref stay null unless the parse succeeds.
		        if (!error) {
		            FormsParser parser = new FormsParser();
		             this.forms = parser.parse(inputStream, this.formDescriptor);
		             this.nextLinkHref = parser.getNextLinkHref();
		        }else {
		            handleError(inputStream, mResultStatus);
		        }
		        
		    }catch (IOException e) {
	            handleError(conn.getErrorStream(), mResultStatus);
	        }catch (SearchDataParserException e) {
	        	handleError(null, mResultStatus);
	        }finally {
		        if (inputStream != null) {
		            try {
		                inputStream.close();
		            }catch (IOException ignored) {} 
		        }
		        if (conn != null) {
		            conn.disconnect();
		        }
		    }
		}

		@Override
		public String getDescription() {
			return "LoadMoreFormDataRequestHandler:url="+this.url;
		}

		public String getNextLinkHref() {
			return nextLinkHref;
		}
		
	}
	
	public static class DeleteFormRequestHandler extends NetworkRequestHandler {
		
		public Form form;
		
		public DeleteFormRequestHandler(Form aForm, NetworkRequestHandlerDelegate aDelegate) {
			super(aDelegate);
			this.form = aForm;
		}
		
		/**
		 * Starts the delete asynchronously. The result reaches only the delegate.
		 */
		public static void deleteForm(Form aForm, NetworkRequestHandlerDelegate aDelegate) {
			DeleteFormRequestHandler handler = new DeleteFormRequestHandler(aForm, aDelegate);
			handler.asyncExecute();
		}
		
		@Override
		public void doWork() {
			final StringBuilder urlBuilder = new StringBuilder();
			ServerUrlUtils.appendServerUrl(urlBuilder, "forms/");
			urlBuilder.append(this.form.getFormId());
			final String url = urlBuilder.toString();
			
			InputStream inputStream = null;
		    HttpURLConnection conn = null;
		    
		    try {
		        conn = getConnection(url, false);
		        conn.setRequestMethod("DELETE");
		        
		        prepareURLRequest(conn);
		        
		        mResultStatus = conn.getResponseCode();
		        boolean error = handleResponseStatusCode(mResultStatus);
		        if (!error) {
		            inputStream = getInputStream(conn);
		        } else {
		            inputStream = getInputStream(conn);
		            handleError(inputStream, mResultStatus);
		        }
		    }catch (IOException e) {
	            handleError(conn.getErrorStream(), mResultStatus);
	        }finally {
		        if (inputStream != null) {
		            try {
		                inputStream.close();
		            }catch (IOException ignored) {} 
		        }
		        if (conn != null) {
		            conn.disconnect();
		        }
		    }
		}

		@Override
		public String getDescription() {
			return "DeleteFormNetworkRequestHandler";
		}
		
	}
	
	public static interface IFormListDelegate {
		public void formListLoaded(FormList aList, Error anError);
		public void formListFinishedLoad(FormList aList);
	}
	
	public static class FormList implements Serializable, NetworkRequestHandlerDelegate {
		
		private static final long serialVersionUID = 1L;
		
		private final FormDescriptor mFormDescriptor;
		
		/**
		 * This is null once every page is loaded, which is what isCompletelyLoaded tests.
		 */
		private String mLoadMoreURL;
		
		private final ArrayList<Form> mForms;
		//Array containing the most recently loaded forms, filled by the constructor and by loadMore
		private List<Form> mMostRecentlyLoadedForms;
		
		/**
		 * Transient, so a deserialized list never reports a load in progress.
		 */
		public transient boolean loadingMore;
			
		public transient IFormListDelegate delegate;
		
		/**
		 * Creates a FormList with a given array of forms and a loadMoreURL
		 * @param forms an array of forms that this FormList should hold
		 * @param aFormDescriptor holds the form descriptor that defines what kind of forms are in the FormList
		 * @param aLoadMoreURL the loadMoreURL that can be used to load more forms to this FormList
		 */
		public FormList(List<Form> forms, FormDescriptor aFormDescriptor, String aLoadMoreURL) {
			this.mFormDescriptor = aFormDescriptor;
			this.mForms = new ArrayList<Form>();
			this.mMostRecentlyLoadedForms = new ArrayList<Form>();
			if (forms!=null) {
				this.mForms.addAll(forms);
				this.mMostRecentlyLoadedForms.addAll(forms);
			}
				
			this.mLoadMoreURL = aLoadMoreURL;
		}	
		
		/**
		 * Rebuilds the recent list after deserialization. Each recent entry that equals a form in
		 * mForms is replaced in place by that form, so the recent list keeps its order and holds
		 * only the most recently loaded page.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		     in.defaultReadObject();
		     
		     if (this.mMostRecentlyLoadedForms!=null && this.mForms!=null) {
		    	 for (Form f: this.mForms) {
		    		 int index = this.mMostRecentlyLoadedForms.indexOf(f);
		    		 if (index >= 0) {
		    			 this.mMostRecentlyLoadedForms.set(index, f);
		    		 }
		    	 }
		     }
		}
		
		/**
		 * Adds a form to the FormList by moving it to the first index
		 * @param aForm the form to add to the FormList
		 */
		public void addForm(Form aForm) {
			/* does not save the form, the parent Entity must be saved to actually save the form. */
			this.mForms.remove(aForm);
			// Removing first keeps each form in the list only once, and a form already present
			// moves to the front. The recent list is not changed.
			this.mForms.add(0,aForm);
			
		}
		
		/**
		 * Gets all the forms contained in this list
		 * @return a copy of the forms in this list, or null if there are none
		 */
		public List<Form> getAllForms() {
			List<Form> returnForms = null;
			if (this.mForms != null) {
				returnForms = new ArrayList<Form>(this.mForms);
			}	
			return returnForms;
		}
		
		public Form getFormAtIndex(int anIndex){
			return this.mForms.get(anIndex);
		}
		
		public FormDescriptor getFormDescriptor() {
			return this.mFormDescriptor;
		}
		
		/**
		 * Gets the most recently loaded forms
		 * @return a copy of the most recently loaded forms, or null if there are none
		 */
		public List<Form> getMostRecentlyLoadedForms() {
			List<Form> returnForms = null;
			if (this.mMostRecentlyLoadedForms != null) {
				returnForms = new ArrayList<Form>(this.mMostRecentlyLoadedForms);
			}	
			return returnForms;
		}
		
		/**
		 * Checks whether or not all forms have been loaded
		 * @return a boolean describing if all forms are loaded
		 */
		public boolean isCompletelyLoaded() {
			return this.mLoadMoreURL == null;
		}
		
		/**
		 * Checks if the FormList is currently loading more data
		 * @return a boolean describing if the FormList is loading more data
		 */
		public boolean isLoadingMoreData() {
			return this.loadingMore;
		}
		
		/**
		 * Loads more forms into the list. Possible notifications that this list gives are: FormListFormsLoadedNotification and FormListFormsLoadFailed,
		 * the delegate methods formListFinishedLoad or formListLoaded are called as well
		 */
		public void loadMore() {
			// The call is ignored when everything is loaded or a page is already on its way, so
			// two pages are never fetched at once.
			if (this.mLoadMoreURL!=null && !this.loadingMore) {
				this.loadingMore = true;
				LoadMoreFormDataRequestHandler handler = new LoadMoreFormDataRequestHandler(this.mLoadMoreURL, this.mFormDescriptor, this);
				handler.asyncExecute();
			}
		}
		
		/**
		 * Gets the number of forms in the list
		 * @return an integer representing the amount of forms in the list
		 */
		public int nrOfForms() {
			if (this.mForms!=null) {
				return this.mForms.size();
			} else {
				return 0;
			}
			
		}
		
		/**
		* Removes a form from FormList.
		* 
		* @param aForm : The Form to remove.
		* 
		* @return YES if the Form was removed succesfully, NO if the Form wasn't contained by the FormList.
		*/
		public boolean removeForm(Form aForm) {
			if (this.mForms.contains(aForm)) {
				this.mForms.remove(aForm);
				return true;
			} else {
				return false;
			}
		}
		
		public void setDelegate(IFormListDelegate delegate) {
			this.delegate = delegate;
		}
		
		public IFormListDelegate getDelegate() {
			return this.delegate;
		}

		@Override
		public void doOnProgressUpdate(NetworkRequestHandler aHandler, Float... aValue) {}

		@Override
		public void doOnExecutionFinished(NetworkRequestHandler aHandler, Error anError) {
			if (anError!=null) {
				this.loadingMore = false;
				if (this.delegate!=null) {
					this.delegate.formListLoaded(this, anError);
				}
				NSNotificationCenter.defaultCenter().postNotification("FormListFormsLoadFailed", this);
			} else {
					this.loadingMore = false;
					LoadMoreFormDataRequestHandler resp = (LoadMoreFormDataRequestHandler) aHandler;
					List<Form> loadedForms = resp.getLoadedForms();
					// A null next link marks the list as completely loaded. The recent list is
					// replaced by this page alone and may be null. The page is appended after the
					// forms already held.
					this.mLoadMoreURL = resp.getNextLinkHref();
					this.mMostRecentlyLoadedForms = loadedForms;
					if (loadedForms!=null) {
						this.mForms.addAll(loadedForms);
					}
					// The delegate hears first, then the notification goes out.
					if (this.delegate!=null) {
						this.delegate.formListFinishedLoad(this);
					}
					NSNotificationCenter.defaultCenter().postNotification("FormListFormsLoadedNotification", this);
			}
		}
		
	}
	
	public class SaveFormDelegate implements NetworkRequestHandlerDelegate {
		public final Entity entity;
		
		public SaveFormDelegate(Entity anEntity) {
			this.entity = anEntity;
		}
		
		@Override
		public void doOnProgressUpdate(NetworkRequestHandler aHandler, Float... aValue) {}

		@Override
		public void doOnExecutionFinished(NetworkRequestHandler aHandler, Error anError) {
			if (anError == null) {
                //check next form
                entity.finishSaveRequest();
            } else {
                //an error has occurred, we send out error and cancel the save
                entity.saveFailed(anError);
            }
		}
		
	}
	
	public class DeleteFormDelegate implements NetworkRequestHandlerDelegate {
		public final Entity entity;
		
		public DeleteFormDelegate(Entity anEntity) {
			this.entity = anEntity;
		}
		
		@Override
		public void doOnProgressUpdate(NetworkRequestHandler aHandler, Float... aValue) {}

		@Override
		public void doOnExecutionFinished(NetworkRequestHandler aHandler, Error anError) {
			if (anError == null) {
                //check next form
                entity.completeSave();
            } else {
                //an error has occurred, we send out error and cancel the save
                entity.saveFailed(anError);
            }
		}
		
	}
	
	public interface IEntityDelegate extends Serializable {
		/**
		 * Gets called when a deletion of the entity has failed for any reason
		 * @param anEntity: The entity that could not be deleted
		 * @param anError: The error that occurred during deletion
		 */
		public abstract void deleteFailedWithError(Entity anEntity, Error anError);
		
		/**
		 * Gets called when an entity has been deleted
		 * @param anEntity: The entity that has been deleted
		 */
		public abstract void entityDeleted(Entity anEntity);
		
		/**
		 * Gets called when an entity has been successfully reloaded
		 * @param anEntity: The entity that has been reloaded
		 */
		public abstract void entityReloaded(Entity anEntity);
		
		/**
		 * Gets called when an entity has been successfully saved
		 * @param anEntity: The entity that has been saved
		 */
		public abstract void entitySaved(Entity anEntity);
		
		/**
		 * Gets called when an entity has failed to reload for any reason
		 * @param anEntity: The entity that could not be reloaded
		 * @param anError: The error that triggered the failure during reloading
		 */
		public abstract void reloadFailedWithError(Entity anEntity, Error anError);
		
		/**
		 * Gets called when an entity has failed to save for any reason
		 * @param anEntity: The entity that could not be saved
		 * @param anError: The error that triggered the failure during saving
		 */
		public abstract void saveFailedWithError(Entity anEntity, Error anError);
	}
	
	public class DeleteEntityDelegate implements NetworkRequestHandlerDelegate {
		public final Entity entity;
		
		public DeleteEntityDelegate(Entity anEntity) {
			this.entity = anEntity;
		}
		
		@Override
		public void doOnProgressUpdate(NetworkRequestHandler aHandler, Float... aValue) {}

		@Override
		public void doOnExecutionFinished(NetworkRequestHandler aHandler, Error anError) {
			if (anError==null) {
				this.entity.deleteSucceeded();
			} else {
				this.entity.deleteFailed(anError);
			}
		}
		
	}
	
	public static class ReloadEntityDelegate implements NetworkRequestHandlerDelegate {
		public final Entity entity;
		
		public ReloadEntityDelegate(Entity anEntity) {
			this.entity = anEntity;
		}
		
		@Override
		public void doOnProgressUpdate(NetworkRequestHandler aHandler, Float... aValue) {}

		@Override
		public void doOnExecutionFinished(NetworkRequestHandler aHandler, Error anError) {
			if (anError==null) {
				this.entity.reloadSucceeded();
			} else {
				this.entity.reloadFailed(anError);
			}
		}
		
	}
	
	private static final long serialVersionUID = 1L;
	
	public static final String EntityFormTypeUserInfoKey = "FormType";
	public static final String EntityErrorUserInfoKey = "EntityError";
	
	/**
	 * Transient fields are not serialized. After deserialization they are null or false, and the
	 * delegate must be set again.
	 */
	public transient SaveEntityNetworkRequestHandler saveRequest;
	
	public transient boolean saving;
	public transient boolean deleting;
	
	protected boolean mEntityDirtyFlag;
	private boolean mPersistent;
	
	private ArrayList<String> mEntityDataKeyPaths;
	private String mEntityId;
	private String mETag;
	
	private String mCreatedBy;
	private Date mCreated;
	private String mUpdatedBy;
	private Date mUpdated;

	private HashMap<String, String> mLinks;
	
	/**
	 * Keyed by form descriptor id.
	 */
	private HashMap<String,FormList> mForms;
	
	/**
	 * Holds forms removed locally that have a form id. It is created on first use and drained by
	 * completeSave.
	 */
	private ArrayList<Form> mFormsToDelete;
	
	private boolean mAllowsOverwrite;
	
	private boolean mReloadInProgress; 
	
	public transient IEntityDelegate delegate;
	
	public Entity() {
		this.mEntityDataKeyPaths = new ArrayList<String>();
		this.mLinks = new HashMap<String, String>();
		this.mForms = new HashMap<String,FormList>();
		this.mEntityDirtyFlag = false;
		this.mPersistent = false;
		this.mAllowsOverwrite = false;
		
		
		this.saving = false;
		this.deleting = false;
	}
	/**
	 * There is one FormList per descriptor id. A new list starts empty with a load-more URL, so it
	 * reports not completely loaded until loadMore has run. The URL is fixed here, using the
	 * entity id at this moment.
	 */
	public final FormList getOrCreateFormList(FormDescriptor aDescriptor) {
		FormList formList = this.mForms.get(aDescriptor.getFormDescriptorId());
		if (formList == null) {
				String loadMoreURL = BriririxConnect.instance().serverBaseUrl()+"forms/?parentid="+this.getEntityId()+"&formdescriptorid="+aDescriptor.getFormDescriptorId();
				formList = new FormList(null, aDescriptor, loadMoreURL);
				this.mForms.put(aDescriptor.getFormDescriptorId(), formList);
			
		}
		return formList;
	}
	
	public void addForm(Form aForm) {
		FormList formList = this.getOrCreateFormList(aForm.getFormDescriptor());
		formList.addForm(aForm);
	}
	
	/**
	 * The map is recreated here because setLinks may have set it to null.
	 */
	public void addLink(String aKey, String aLinkId) {
		if (this.mLinks == null) this.mLinks = new HashMap<String, String>();
		
		this.mLinks.put(aKey,aLinkId);
	}
	
	public abstract SaveEntityNetworkRequestHandler createSaveRequest();
	
	/**
	 * Returns only the forms already held in each list. Nothing is loaded here.
	 */
	public List<Form> allLoadedForms() {
		ArrayList<Form> returnForms = new ArrayList<Form>();
		for (FormList formList : this.mForms.values()) {
			returnForms.addAll(formList.getAllForms());
		}
		return returnForms;
	}
	
	/**
	 * An unknown name is ignored. Once a list is dropped, the next getFormsOfType builds a fresh
	 * one that loads again from the server.
	 */
	public void clearCachedFormsOfType(String aType) {
		FormDescriptor desc = BriririxConnect.instance().getFormDescriptorByName(aType);
		if (this.mForms != null && desc != null) {
			this.mForms.remove(desc.getFormDescriptorId());
		}
	}
	
	public void clearDirtyFlags() {
		this.mEntityDirtyFlag = false;
	}
	
	public void copyDataFromEntity(Entity anEntity) {
		this.mETag = anEntity.getETag();
		this.mCreated = anEntity.getCreated();
		this.mCreatedBy = anEntity.getCreatedBy();
		this.mUpdated = anEntity.getUpdated();
		this.mUpdatedBy = anEntity.getUpdatedBy();
	}
	
	public void deleteFromServer() {
		// Only a persistent entity is deleted, and a second call while a delete runs does nothing.
		if (this.mPersistent && !this.deleting) {
			this.deleting  = true;
			DeleteEntityRequestHandler handler = new DeleteEntityRequestHandler(this, new DeleteEntityDelegate(this));
			handler.asyncExecute();
		}
	}
	
	public abstract Entity entityFromXML(InputStream aStream) throws SearchDataParserException;
	
	public abstract List<String> getEntityDataKeyPaths();
	
	public abstract String getEntityType();
	
	// Getters and setters
	
	public Date getCreated() {
		return this.mCreated;
	}
	
	public String getCreatedBy() {
		return this.mCreatedBy;
	}
	
	public IEntityDelegate getDelegate() {
		return this.delegate;
	}
	
	public String getETag() {
		return this.mETag;
	}
	
	public String getEntityId() {
		return this.mEntityId;
	}
		
	/**
	 * The argument is looked up as a form descriptor name and must match a known descriptor.
	 */
	public FormList getFormsOfType(String entityType) {
		BriririxConnect.instance().getFormDescriptorByName(entityType);
		return this.getOrCreateFormList(BriririxConnect.instance().getFormDescriptorByName(entityType));
	}
	
	public HashMap<String, String> getLinks() {
		return this.mLinks;
	}
	
	public Date getUpdated() {
		return this.mUpdated;
	}
	
	public String getUpdatedBy(){
		return this.mUpdatedBy;
	}
	
	public void handleEntitySaveRequestFailedNotification(final NSNotification aNotification) {
		this.saveRequest = null;
		Error firstError = (Error)aNotification.userInfo().get("Error");
		this.saveFailed(firstError);
		
		NSNotificationCenter.defaultCenter().removeObserver(this, null, this.saveRequest);
	}
	
	/**
	 * Runs when the entity request finishes. It stores the returned ETag and then goes on to save
	 * the forms.
	 */
	public void handleEntitySaveRequestFinishedNotification(final NSNotification aNotification) {
		SaveEntityNetworkRequestHandler handler = (SaveEntityNetworkRequestHandler)aNotification.object();
		
		String newETag = handler.getNewETag();
		String etag = newETag;
		
		// The first and last characters are replaced by double quotes, for example 'a1' becomes
		// "a1". A value shorter than two characters is stored unchanged. The length is read, so
		// the handler must supply a non-null ETag.
		if (newETag.length() >= 2) {
			etag = "\""+ etag.substring(1, etag.length()-1) + "\"";
		}
		
		setETag(etag);
		
		this.saveDirtyForms();
		
		NSNotificationCenter.defaultCenter().removeObserver(this,null,this.saveRequest);
		this.saveRequest = null;
	}
	
	public boolean isAllowsOverwrite() {
		return this.mAllowsOverwrite;
	}
	
	/**
	 * The entity counts as dirty when its own flag is set, any form delete is queued, or any held
	 * form is dirty.
	 */
	public boolean isDirty() {
		boolean dirty = this.mEntityDirtyFlag;
		if (!dirty) {
			if (this.mFormsToDelete != null && this.mFormsToDelete.size() > 0) {
				return true;
			}
			
			Collection<FormList> formLists = this.mForms.values();
			for (FormList i : formLists) {
				List<Form> forms = i.getAllForms();
				for (Form form : forms) {
					if (form.isDirty()) {
						return true;
					}
				}
			}
		}
		
		return dirty;
	}
	
	public boolean isPersistent() {
		return this.mPersistent;
	}
	
	public static void completeSaveOf(Entity receiver) {
        receiver.completeSave();
    }
	
	/**
	 * This is the last stage of a save and runs after all forms are saved. Queued form deletes run
	 * one at a time, and each success calls back here through DeleteFormDelegate. Only an empty
	 * queue marks the entity clean and persistent and reports the save.
	 */
	public final void completeSave() {		
		Form formToDelete = null;
		if (this.mFormsToDelete != null && this.mFormsToDelete.size() > 0) {
			formToDelete = this.mFormsToDelete.get(0);
		}
		if (formToDelete != null) {
			// The form leaves the queue before its request starts, so the next call here takes the
			// following one.
			this.mFormsToDelete.remove(formToDelete);
			DeleteFormRequestHandler.deleteForm(formToDelete, new DeleteFormDelegate(this));
		} else {
			this.saving = false;
			this.mEntityDirtyFlag = false;
			this.mPersistent = true;
			notifySaved();
		}
	}
	
	public static void deleteFailedOf(Entity receiver, Error anError) {
        receiver.deleteFailed(anError);
    }
	
	public final void deleteFailed(Error anError) {
		this.deleting = false;
		if (this.delegate!=null) {
			this.delegate.deleteFailedWithError(this, anError);
		}
		HashMap<String,Object> userInfo = null;
		if (anError!=null) {
			userInfo = new HashMap<String,Object>();
			userInfo.put(Entity.EntityErrorUserInfoKey, anError);
		} 
		NSNotificationCenter.defaultCenter().postNotification("EntityDeleteFailed", this,userInfo);
	}
	
	public static void deleteSucceededOf(Entity receiver) {
        receiver.deleteSucceeded();
    }
	
	/**
	 * The delegate and the notification run before the id is cleared, so listeners still see the
	 * deleted entity's id. Afterwards the entity is not persistent, so deleteFromServer does
	 * nothing until it is saved again.
	 */
	public final void deleteSucceeded() {
		this.deleting = false;
		if (this.delegate!=null) {
			this.delegate.entityDeleted(this);
		}
		NSNotificationCenter.defaultCenter().postNotification("EntityDeleteSuccessfully", this);
		this.mEntityId = null;
		this.mPersistent = false;
		this.clearDirtyFlags();
		this.mLinks.clear();
		this.mForms.clear();
	}
	
	public static void reloadFailedOf(Entity receiver, Error anError) {
        receiver.reloadFailed(anError);
    }
	
	public final void reloadFailed(final Error anError) {
		this.mReloadInProgress = false;
		if (this.delegate!=null) {
			this.delegate.reloadFailedWithError(this, anError);
		}
		HashMap<String,Object> userInfo = null;
		if (anError!=null) {
			userInfo = new HashMap<String,Object>();
			userInfo.put(Entity.EntityErrorUserInfoKey, anError);
		} 
		NSNotificationCenter.defaultCenter().postNotification("EntityReloadFailed", this,userInfo);
	}
	
	public static void reloadSucceededOf(Entity receiver) {
        receiver.reloadSucceeded();
    }
	
	public final void reloadSucceeded() {
		this.mReloadInProgress = false;
		if (this.delegate!=null) {
			this.delegate.entityReloaded(this);
		}
		NSNotificationCenter.defaultCenter().postNotification("EntityReloadedSuccessfully", this);
	}
	
	public static void saveFailedOf(Entity receiver, Error anError) {
        receiver.saveFailed(anError);
    }
	
	/**
	 * State is cleared before the callbacks, so a listener can call save again at once.
	 */
	public final void saveFailed(Error anError) {
		// first cleanup and send the notifications that everything is finished
		this.saveRequest = null;
		this.saving = false;
		if (this.delegate!=null) {
			this.delegate.saveFailedWithError(this, anError);
		}
		HashMap<String,Object> userInfo = null;
		if (anError!=null) {
			userInfo = new HashMap<String,Object>();
			userInfo.put(Entity.EntityErrorUserInfoKey, anError);
		}
		NSNotificationCenter.defaultCenter().postNotification("EntitySaveFailed", this, userInfo);
	}
	
	public static void finishSaveRequestOf(Entity receiver) {
        receiver.finishSaveRequest();
    }
	
	public final void finishSaveRequest() {
		saveRequest = null;
		this.saveDirtyForms();
	}
	
	/**
	 * Saves at most one form per call. It starts the first form that is dirty or whose parent id
	 * is not this entity's id, and SaveFormDelegate calls back through finishSaveRequest for the
	 * next one. Each call scans again from the first list, so a form that still matches after a
	 * successful save is picked again. Once no form matches, the save moves on to completeSave.
	 */
	public final void saveDirtyForms() {
		// find next dirty form to save
			boolean finished = true;
			Collection<FormList> formLists = this.mForms.values();
			for (FormList i : formLists) {
				List<Form> forms = i.getAllForms();
				for (Form form : forms) {
					if (form.isDirty() || form.getParentId() == null || !form.getParentId().equals(this.getEntityId())) {
						// The parent id is set before the request starts, so a form added before
						// this entity had an id is linked to it on this save.
						form.setParentId(this.mEntityId);
						SaveFormNetworkRequestHandler.saveForm(form, new SaveFormDelegate(this));
						finished = false;
						break;
					}
				}
				
				if (!finished) {
					break;
				}
			}
			
		if (finished) {			
			this.completeSave();
		}
	}
	
	public final void notifySaved() {
		this.saving = false;
		if (this.delegate!=null) {
			this.delegate.entitySaved(this);
		}
		NSNotificationCenter.defaultCenter().postNotification("EntitySaveSuccessfully", this);
	}
	
	public abstract String toXml();
	
	/**
	 * Reloads the entity
	 */
	public void reloadFromServer() {
		// A call while a delete, reload or save runs is skipped, not queued.
		if (!this.deleting && !this.mReloadInProgress && !this.saving) {
			this.mReloadInProgress = true;
			ReloadEntityRequestHandler handler = new ReloadEntityRequestHandler(this, new ReloadEntityDelegate(this));
			handler.asyncExecute();
		}
	}
	
	/**
	 * The form's descriptor must already have a list in mForms. A form without a form id never
	 * reached the server, so it is only dropped locally. Any other form is queued and deleted on
	 * the next save.
	 */
	public void removeForm(Form form) {
		boolean removed = this.mForms.get(form.getFormDescriptor().getFormDescriptorId()).removeForm(form);
		if (removed) {
			if (form.getFormId() != null) {
				/* When deleted adds to the list of forms to delete.
				 * Forms will automatically be deleted upon saving of the entity */
				if (this.mFormsToDelete == null) {
					this.mFormsToDelete = new ArrayList<Form>();
				}
				
				this.mFormsToDelete.add(form);
			}
		}
	}
	
	/**
	 * Starts the chain (entity request, then dirty forms, then queued form deletes) and returns
	 * true once it has begun, without waiting for the result. Nothing starts unless isDirty
	 * reports a change, and nothing starts while a delete or a save runs. A null request from
	 * createSaveRequest skips straight to the forms.
	 */
	public boolean save() {
		boolean didStart = false;
		if (this.isDirty() && !this.deleting && !this.saving) {
			this.saving = true;
			
			// first save the entity itself
			SaveEntityNetworkRequestHandler r = this.createSaveRequest();
			if (r != null) { 
				this.saveRequest = r;
				// register for the correct notifications
				NSNotificationCenter.defaultCenter().addObserver(this,
						new NSSelector("handleEntitySaveRequestFinishedNotification", new Class[]{NSNotification.class}),
						"NetworkRequestHandlerFinishedNotification", 
						this.saveRequest);
				NSNotificationCenter.defaultCenter().addObserver(this,
						new NSSelector("handleEntitySaveRequestFailedNotification", new Class[]{NSNotification.class}),
						"NetworkRequestHandlerErrorNotification", 
						this.saveRequest);
				NSNotificationCenter.defaultCenter().addObserver(this,
						new NSSelector("handleEntitySaveRequestFailedNotification", new Class[]{NSNotification.class}),
						"NetworkRequestHandlerCanceledNotification", 
						this.saveRequest);
				
				this.saveRequest.asyncExecute();
			} else {
				this.saveDirtyForms();
			}
			
			didStart = true;
		}
		return didStart;
	}
	
	public void setAllowsOverwrite(boolean anAllowsOverwrite) {
		this.mAllowsOverwrite = anAllowsOverwrite;
	}
	
	public void setCreated(Date aCreated) {
		this.mCreated = aCreated;
	}
	
	public void setCreatedBy(String aCreatedBy) {
		this.mCreatedBy = aCreatedBy;
	}
	
	public void setDelegate(IEntityDelegate aDelegate) {
		this.delegate = aDelegate;
	}
	
	public void setETag(String anETag) {
		this.mETag = anETag;
	}
	
	public void setEntityDataKeyPaths(ArrayList<String> anEntityDataKeyPaths) {
		this.mEntityDataKeyPaths = anEntityDataKeyPaths;
	}
	
	public void setEntityId(String anEntityId) {
		this.mEntityId = anEntityId;
	}
	
	public void setForms(FormList aFormList) {
		this.mForms.put(aFormList.getFormDescriptor().getFormDescriptorId(), aFormList);
	}
	
	public void setLinks(HashMap<String, String> aLinks) {
		this.mLinks = aLinks;
	}
	
	public void setPersistent(boolean isPersistent){
		this.mPersistent = isPersistent;
	}
	
	public void setUpdated(Date anUpdated) {
		this.mUpdated = anUpdated;
	}
	
	public void setUpdatedBy(String anUpdatedBy) {
		this.mUpdatedBy = anUpdatedBy;
	}
	
	/**
	 * Hash and equality use only the entity id. With a null id the hash is 31. setEntityId and
	 * deleteSucceeded change the hash, so an entity must not change id while it sits in a hashed
	 * collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mEntityId == null) ? 0 : mEntityId.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Entity other = (Entity) obj;
		// An entity with a null id equals only itself. Entities of different subclasses are never
		// equal, even with the same id.
		if (mEntityId == null) {
			return false;
		} else if (!mEntityId.equals(other.mEntityId))
			return false;
		return true;
	}
	
}
