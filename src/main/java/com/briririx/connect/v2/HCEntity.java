package com.briririx.connect.v2;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.errorhandling.ErrorManager;
import com.briririx.connect.utils.DateUtils;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestQueue;
import com.briririx.connect.v2.transactions.HCDeleteEntityTransaction;
import com.briririx.connect.v2.transactions.HCRefreshEntityTransaction;
import com.briririx.connect.v2.transactions.HCSaveEntityTransaction;
import com.briririx.connect.v2.transactions.HCTransactionQueue;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;

import net.wotonomy.foundation.NSData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * Base class for entities whose properties are kept in a JSON data dictionary.
 * <p/>
 */

public abstract class HCEntity extends HCJSONObject {

    /**
     * Name of the notification for a deleted entity.
     */
    public static final String HCENTITY_DELETED_NOTIFICATION = "HCEntityDeleted";
    /**
     * Name of the notification for a refreshed entity.
     */
    public static final String HCENTITY_REFRESHED_NOTIFICATION = "HCEntityRefreshed";
    /**
     * Name of the notification for a saved entity.
     */
    public static final String HCENTITY_SAVED_NOTIFICATION = "HCEntitySaved";
    /**
     * This is the error domain for HCEntity errors.
     */
    public static final String HC_ENTITY_ERROR_DOMAIN = "HCEntityError";
    /**
     * Keys in the data dictionary. toJson repeats some of them as literals.
     */
    protected static final String PROPERTY_NAME_CREATED = "created";
    protected static final String PROPERTY_NAME_CREATED_BY = "createdBy";
    protected static final String PROPERTY_NAME_ENTITY_ID = "id";
    protected static final String PROPERTY_NAME_ETAG = "etag";
    protected static final String PROPERTY_NAME_UPDATED = "updated";
    protected static final String PROPERTY_NAME_UPDATED_BY = "updatedBy";
    private static final long serialVersionUID = 1L;
    /**
     * Queue that runs the save, refresh and delete transactions of this entity.
     */
    public transient HCTransactionQueue transactionQueue;
    private boolean mDeleteInProgress, mRefreshInProgress;
    private PropertyChangeSupport mPcs = new PropertyChangeSupport(this);

    /**
     * New entities start clean. They are still saved, because saveWithOptions also queues entities
     * that are not persistent.
     */
    protected boolean mEntityDirtyFlag = false, mDeleted = false;

    public HCEntity() {
        super();
        setupInitialState();
    }

    /**
     * Creates the entity from the given JSON data.
     *
     * @param data The JSON data of the entity.
     */
    public HCEntity(JSONObject data) {
        super(data);
        setupInitialState();
    }

    /**
     * Loads an entity by its id from the server.
     *
     * @param entityClass              The concrete class to build the loaded entity as.
     * @param entityId                 The id of the entity to load.
     * @param entityPath               The path of the entity on the server.
     * @param options                  The options used for the request.
     * @param requestCompletedDelegate Called with the loaded entity.
     * @param requestErrorDelegate     Called when the request failed.
     */
    @SuppressWarnings({"unchecked"})
    public static void loadById(Class<? extends HCEntity> entityClass,
                                final String entityId, final String entityPath,
                                EnumSet<HCEntityOptions> options,
                                final HCEntityRequestCompletedDelegate requestCompletedDelegate,
                                final HCLoadEntityRequestErrorDelegate requestErrorDelegate) {
        LoadEntityRequestHandler handler = new LoadEntityRequestHandler(entityClass, entityId,
                entityPath, options,
                new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
                    @Override
                    public void doOnExecutionFinished(NetworkRequestHandler handler, Error error) {
                        // Neither delegate is null-checked here, so callers of loadById must pass
                        // both.
                        if (error != null) {
                            requestErrorDelegate.requestError(entityId, error);
                        } else {
                            LoadEntityRequestHandler requestHandler = (LoadEntityRequestHandler) handler;
                            HCEntity entity = requestHandler.getEntity();
                            requestCompletedDelegate.requestCompleted(entity, true);
                        }
                    }

                    @Override
                    public void doOnProgressUpdate(NetworkRequestHandler handler, Float... values) {

                    }
                });

        // The queue priority comes from the priority option in the options set.
        NetworkRequestQueue.instance().scheduleRequestHandler
                (handler, HCNetwork.networkPriorityForOptions(options));
    }

    /**
     * Restores the transient state after deserialization.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // The default fields must be read first. Then setupInitialState rebuilds the transient
        // transactionQueue and a fresh mPcs, so listeners registered before serialization are gone
        // afterwards.
        stream.defaultReadObject();
        setupInitialState();
    }

    /**
     * Adds an PropertyChangeListener to the HCEntityObject. Using this method, it is possible
     * to receive updates whenever a property is changed in the data dictionary.
     *
     * @param propertyName The property to receive updates for.
     * @param listener     The PropertyChangeListener with the implementation to use whenever the
     *                     property is changed.
     */
    public void addPropertyChangeListener(String propertyName,
                                          PropertyChangeListener listener) {
        mPcs.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Used internally to report errors when problems occur.
     *
     * @param errorDelegate  The error delegate to call upon when there is a problem.
     * @param error          The HCEntityErrors to use when reporting errors.
     */
    public final void reportError(HCEntityRequestErrorDelegate errorDelegate,
                                  HCEntityErrors error) {
        if (errorDelegate != null) {
            // The enum's numeric value becomes the error code within HC_ENTITY_ERROR_DOMAIN. A
            // null delegate means the error is silently dropped.
            Error connectError = ErrorManager.error(HC_ENTITY_ERROR_DOMAIN, error.value(), null);
            errorDelegate.requestError(this, connectError);
        }
    }

    /**
     * The returned Date object is from the "created" property in the data dictionary.
     *
     * @return A Date object representing the "created" value in the data dictionary. Returns null if no such
     *         date is known.
     */
    public Date getCreated() {
        return getPropertyAsDate(PROPERTY_NAME_CREATED);
    }

    /**
     * The returned String is from the "createdBy" property in the data dictionary.
     *
     * @return The "createdBy" value from the data dictionary.
     */
    public String getCreatedBy() {
        // The cast throws ClassCastException if the stored value is not a String. The same applies
        // to the other String getters.
        return (String) this.get(PROPERTY_NAME_CREATED_BY);
    }

    /**
     * The returned String is from the "etag" property in the data dictionary.
     *
     * @return The "etag" value from the data dictionary.
     */
    public String getETag() {
        return (String) this.get(PROPERTY_NAME_ETAG);
    }

    /**
     * The returned String is from the "id" property in the data dictionary.
     *
     * @return The "id" value from the data dictionary.
     */
    public String getEntityId() {
        return (String) this.get(PROPERTY_NAME_ENTITY_ID);
    }

    /**
     * @return The type name of the entity.
     */
    public abstract String getEntityType();

    /**
     * @return The data dictionary of the entity.
     */
    public JSONObject getJSONData() {
        return this.getData();
    }

    /**
     * The returned Date object is from the "updated" property in the data dictionary.
     *
     * @return A Date object representing the "updated" value in the data dictionary. Returns null if no
     *         date is known.
     */
    public Date getUpdated() {
        return getPropertyAsDate(PROPERTY_NAME_UPDATED);
    }

    /**
     * The returned String is from the "updatedBy" property in the data dictionary.
     *
     * @return The "updatedBy" value from the data dictionary.
     */
    public String getUpdatedBy() {
        return (String) this.get(PROPERTY_NAME_UPDATED_BY);
    }

    /**
     * The hash code is based on the entity id only.
     *
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        String entityId = this.getEntityId();
        // The hash depends only on the entity id: 31 when there is no id, otherwise 31 +
        // id.hashCode(). Saving usually assigns an id, so an entity placed in a hash set or map
        // before its first save can no longer be found there afterwards.
        result = prime * result + ((entityId == null) ? 0 : entityId.hashCode());
        return result;
    }

    /**
     * Returns true if the object has been deleted. Deleted objects should not be used.
     *
     * @return True if the object has been deleted, otherwise False.
     */
    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * Use this method to get the dirty flag of the HCEntity instance.
     *
     * @return The dirty flag.
     */
    public boolean isDirty() {
        return mEntityDirtyFlag;
    }

    /**
     * Returns true if the HCEntityObject is persistent, that is, it has an entity id.
     *
     * @return True if the HCEntityObject is persistent, false otherwise.
     */
    public boolean isPersistent() {
        // Persistence means only that an id is present. The id's content is not checked.
        String entityId = getEntityId();
        return entityId != null;
    }

    /**
     * Use this to change properties in the HCEntity object.
     */
    @Override
    public void put(String name, Object value) {
        Object oldValue = this.get(name);
        // Writing a value equal to the current one does nothing: the dirty flag is untouched and
        // no event fires. Equality uses equals(), so Integer 1 and Long 1 count as different, and
        // so do two org.json objects with the same content.
        if (!valuesEqual(name, oldValue, value)) {
            oldValue = this.get(name);
            // Write before firing, so listeners that read the entity see the new value.
            super.put(name, value);
            boolean oldValueDirty = mEntityDirtyFlag;
            mEntityDirtyFlag = true;
            this.firePropertyChange(name, oldValue, value);
            // The "dirty" event is sent only when the flag goes from false to true, because
            // PropertyChangeSupport skips events whose old and new values are equal.
            this.firePropertyChange("dirty", oldValueDirty, mEntityDirtyFlag);
        }
    }

    /**
     * Downloads the latest data for this HCEntityObject.
     *
     * @param requestCompletedDelegate A HCEntityRequestCompletedDelegate that is called upon completion. Can be null.
     * @param requestErrorDelegate     A HCEntityRequestErrorDelegate that is called upon error. Can be null.
     */
    public void refresh(HCEntityRequestCompletedDelegate requestCompletedDelegate,
                        HCEntityRequestErrorDelegate requestErrorDelegate) {
        // The default refresh may not start in the background. The default save and delete may.
        refreshWithOptions(EnumSet.of(HCEntityOptions.HC_ENTITY_NOT_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntityOptions.HC_ENTITY_NORMAL_NETWORK_PRIORITY),
                requestCompletedDelegate, requestErrorDelegate);
    }

    /**
     * Downloads the latest data for this HCEntityObject.
     *
     * @param options                  The options used for the request.
     * @param requestCompletedDelegate A HCEntityRequestCompletedDelegate that is called upon completion. Can be null.
     * @param requestErrorDelegate     A HCEntityRequestErrorDelegate that is called upon error. Can be null.
     */
    public void refreshWithOptions(EnumSet<HCEntityOptions> options,
                                   HCEntityRequestCompletedDelegate requestCompletedDelegate,
                                   HCEntityRequestErrorDelegate requestErrorDelegate) {
        if (isDeleted()) {
            this.reportError(requestErrorDelegate, HCEntityErrors.HC_ENTITY_ERROR_DELETED);
            return;
        } else if (!isPersistent()) {
            if (requestCompletedDelegate != null) {
                requestCompletedDelegate.requestCompleted(this, false);
            }
            return;
        } else {
            HCRefreshEntityTransaction refreshEntityTransaction =
                    new HCRefreshEntityTransaction(this, options, requestCompletedDelegate, requestErrorDelegate);
            // Refresh is queued without the delete or refresh in-progress checks that
            // saveWithOptions performs.
            this.transactionQueue.addTransaction(refreshEntityTransaction);
        }
    }

    /**
     * Use this to remove a property in the HCEntity object.
     */
    @Override
    public void remove(String name) {
        // Removing an absent key does nothing: no event fires and the dirty flag is not set.
        if (this.getData().has(name)) {
            Object oldValue = this.get(name);
            this.getData().remove(name);
            boolean oldValueDirty = mEntityDirtyFlag;
            mEntityDirtyFlag = true;
            // The removed property is reported with a null new value.
            this.firePropertyChange(name, oldValue, null);
            this.firePropertyChange("dirty", oldValueDirty, mEntityDirtyFlag);
        }
    }

    /**
     * Removes a PropertyChangeListener that was added for the given property.
     *
     * @param propertyName The property to remove the PropertyChangeListener for.
     * @param listener     The PropertyChangeListener to remove.
     */
    public void removePropertyChangeListenerForProperty(String propertyName,
                                                        PropertyChangeListener listener) {
        mPcs.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Use this method to save this entity to the server.
     *
     * @param requestCompletedDelegate The delegate to be called upon success. Can be null.
     * @param requestErrorDelegate     The delegate to be called upon error. Can be null.
     */
    public void save(HCEntityRequestCompletedDelegate requestCompletedDelegate,
                     HCEntityRequestErrorDelegate requestErrorDelegate) {
        saveWithOptions(EnumSet.of(HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
                        HCEntityOptions.HC_ENTITY_NORMAL_NETWORK_PRIORITY), requestCompletedDelegate,
                requestErrorDelegate);
    }

    /**
     * Saves this entity to the server if it is dirty or not yet persistent.
     *
     * @param options                  The options used for the request.
     * @param requestCompletedDelegate The delegate to be called upon success. Can be null.
     * @param requestErrorDelegate     The delegate to be called upon error. Can be null.
     */
    public void saveWithOptions(EnumSet<HCEntityOptions> options,
                                HCEntityRequestCompletedDelegate requestCompletedDelegate,
                                HCEntityRequestErrorDelegate requestErrorDelegate) {
        // Deleted is checked before the in-progress flags, so a deleted entity always reports
        // HC_ENTITY_ERROR_DELETED.
        if (mDeleted) {
            this.reportError(requestErrorDelegate, HCEntityErrors.HC_ENTITY_ERROR_DELETED);
            return;
        } else if (mDeleteInProgress) {
            this.reportError(requestErrorDelegate, HCEntityErrors.HC_ENTITY_ERROR_DELETE_IN_PROGRESS);
            return;
        } else if (mRefreshInProgress) {
            this.reportError(requestErrorDelegate, HCEntityErrors.HC_ENTITY_ERROR_REFRESH_IN_PROGRESS);
            return;
        } else if (!isDirty() && isPersistent()) {
            if (requestCompletedDelegate != null) {
                requestCompletedDelegate.requestCompleted(this, false);
            }
            return;
        } else {
            HCSaveEntityTransaction saveObjTransaction = this.createSaveEntityTransaction(
                    options, requestCompletedDelegate, requestErrorDelegate);
            this.transactionQueue.addTransaction(saveObjTransaction);
        }
    }

    /**
     * @param created The Date to associate with the key "created" in the data dictionary.
     */
    public void setCreated(Date created) {
        this.put(PROPERTY_NAME_CREATED, created);
    }

    /**
     * Set the String to associate with the "createdBy" value in the data dictionary.
     *
     * @param createdBy A String to associate with the key "createdBy" in the data dictionary.
     */
    public void setCreatedBy(String createdBy) {
        this.put(PROPERTY_NAME_CREATED_BY, createdBy);
    }

    /**
     * Replaces the data dictionary and fires property changes for the changed properties.
     */
    @Override
    public void setData(JSONObject data) {
        // Capture the old dictionary before super.setData replaces it, since it is the baseline
        // for the change events below. A JSONException while firing is only logged, so the new
        // data stays in place even if some events were not sent.
        JSONObject oldData = this.getData();
        super.setData(data);
        try {
            firePropertyChangesForData(oldData);
        } catch (JSONException e) {
            HLog.w("HCEntity", "Error when firing propertyChanges: " + e);
        }
    }

    /**
     * Set the mDeleted flag to the bool value specified.
     *
     * @param deleted A bool indicating if the object has been deleted or not.
     */
    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    /**
     * Use this method to set the dirty flag of the HCEntity object. It is called with false
     * from backend methods when an HCEntity instance has been saved to the server. Should only
     * be called with false from the framework when committing data to the server.
     *
     * @param dirty A bool value to set the dirty flag to.
     */
    public void setDirty(boolean dirty) {
        boolean oldDirty = mEntityDirtyFlag;
        mEntityDirtyFlag = dirty;
        // Listeners are notified only when the flag actually changes.
        this.firePropertyChange("dirty", oldDirty, mEntityDirtyFlag);
    }

    /**
     * Set the String to associate with the "etag" value in the data dictionary.
     *
     * @param etag A String to associate with the key "etag" in the data dictionary.
     */
    public void setETag(String etag) {
        this.put(PROPERTY_NAME_ETAG, etag);
    }

    /**
     * Set the String to associate with the "id" value in the data dictionary.
     *
     * @param entityId the id to set
     */
    public void setEntityId(String entityId) {
        this.put(PROPERTY_NAME_ENTITY_ID, entityId);
    }

    /**
     * @param jsonData The new data dictionary of the entity.
     */
    public void setJSONData(JSONObject jsonData) {
        this.setData(jsonData);
    }

    /**
     * Converts the Date to a String and associates it with the "updated" value in the data dictionary.
     *
     * @param updated A Date to associate with the key "updated" in the data dictionary.
     */
    public void setUpdated(Date updated) {
        String dateStr = DateUtils.convertDateToString(updated);
        // When the conversion yields null, the "updated" property is left unchanged. Unlike
        // setCreated, the value is stored as a String.
        if (dateStr != null) {
            this.put(PROPERTY_NAME_UPDATED, dateStr);
        }
    }

    /**
     * Set the String to associate with the "updatedBy" value in the data dictionary.
     *
     * @param updatedBy A String to associate with the key "updatedBy" in the data dictionary.
     */
    public void setUpdatedBy(String updatedBy) {
        this.put(PROPERTY_NAME_UPDATED_BY, updatedBy);
    }

    /**
     * Sets up the the initial state of HCEntity object.
     */
    public void setupInitialState() {
        // transactionQueue is assigned only here. refresh, save and delete dereference it, so
        // every construction path must run this method.
        this.transactionQueue = new HCTransactionQueue();
        mPcs = new PropertyChangeSupport(this);
    }

    /**
     * Serializes the data dictionary, optionally without the metadata properties.
     */
    public String toJson(boolean includeMetaData) {
        try {
            // Copy through a string so the removals below never touch this entity's own data.
            JSONObject jsonData = new JSONObject(this.getData().toString());
            if (!includeMetaData) {
                // These literals must stay in sync with the PROPERTY_NAME_* constants and the
                // server's metadata keys.
                jsonData.remove("links");
                jsonData.remove("etag");
                jsonData.remove("createdBy");
                jsonData.remove("created");
                jsonData.remove("updatedBy");
                jsonData.remove("updated");
                // Image metadata is stripped only when "image" is a JSON object. Any other value
                // is left as is.
                if (jsonData.has("image") && jsonData.get("image") instanceof JSONObject) {
                    JSONObject image = jsonData.getJSONObject("image");
                    image.remove("fileName");
                    image.remove("mimeType");
                    image.remove("size");
                    image.remove("fileETag");
                }
            }
            return jsonData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns null when the JSON could not be copied.
        return null;
    }

    /**
     * Copies the data and the dirty flag of the given entity into this entity.
     *
     * @param entity The entity to copy from.
     */
    public void copyDataFrom(HCEntity entity) {
        try {
            // The string round trip gives a deep copy, so the two entities share no nested JSON
            // objects.
            JSONObject data = new JSONObject(entity.getData().toString());
            this.setData(data);
            // setData does not touch the dirty flag, so the source's flag is copied separately
            // afterwards.
            this.setDirty(entity.isDirty());
        } catch (JSONException e) {
            // Unlike setData, a JSON failure here is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates the transaction used to save this entity.
     */
    public HCSaveEntityTransaction createSaveEntityTransaction(EnumSet<HCEntityOptions> options,
                                                                  HCEntityRequestCompletedDelegate requestCompletedDelegate,
                                                                  HCEntityRequestErrorDelegate requestErrorDelegate) {
        return new HCSaveEntityTransaction(this,
                options, requestCompletedDelegate, requestErrorDelegate);
    }

    /**
     * Fires property changes comparing the given old data with the current data.
     *
     * @param data The old data dictionary.
     * @throws JSONException
     */
    public final void firePropertyChangesForData(JSONObject data)
            throws JSONException {

        // Events are worked out by comparing old and new keys. Example: old {a:1, b:2}, new {a:1,
        // c:3} gives c null->3 and b 2->null. For a, the event is sent with equal old and new
        // values, which PropertyChangeSupport drops.
        ArrayList<String> propertyChangesFired = new ArrayList<String>();
        JSONArray keys = data.names();
        if (keys != null && keys.length() > 0) {
            for (int i = 0; i < keys.length(); i++) {
                propertyChangesFired.add(keys.getString(i));
            }

        }
        JSONArray currentKeys = this.getData().names();
        if (currentKeys != null) {
            for (int i = 0; i < currentKeys.length(); i++) {
                String key = currentKeys.getString(i);
                if (key != null) {
                    Object oldValue = null;
                    try {
                        // org.json throws on a missing key, so a key that exists only in the new
                        // data gets a null old value and is reported as added.
                        oldValue = data.get(key);
                    } catch (JSONException e) {
                        // key not present in the old data
                    }
                    firePropertyChange(key, oldValue, this.get(key));
                }
                // Cross off every current key. Whatever is left afterwards existed only in the old
                // data and is reported below as removed.
                propertyChangesFired.remove(key);
            }
        }
        if (propertyChangesFired.size() > 0) {
            for (String key : propertyChangesFired) {
                // These keys came from data.names(), so data.get cannot miss here.
                firePropertyChange(key, data.get(key), null);
            }
        }
    }

    /**
     * Deletes this HCEntityObject from the server.
     *
     * @param requestCompletedDelegate The HCEntityRequestCompletedDelegate to be called upon completion. Can be null.
     * @param requestErrorDelegate     The HCEntityRequestErrorDelegate to be called upon error. Can be null.
     */
    public void delete(
            HCEntityRequestCompletedDelegate requestCompletedDelegate,
            HCEntityRequestErrorDelegate requestErrorDelegate) {
        // The default delete also carries HC_ENTITY_SAVE_ALLOW_OVERWRITE.
        deleteWithOptions(
                EnumSet.of(HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
                        HCEntityOptions.HC_ENTITY_SAVE_ALLOW_OVERWRITE,
                        HCEntityOptions.HC_ENTITY_NORMAL_NETWORK_PRIORITY),
                requestCompletedDelegate, requestErrorDelegate);
    }

    /**
     * Deletes this HCEntityObject from the server.
     * @param options  The options specified for the a HCEntity delete.
     * @param requestCompletedDelegate The HCEntityRequestCompletedDelegate to be called upon completion. Can be null.
     * @param requestErrorDelegate     The HCEntityRequestErrorDelegate to be called upon error. Can be null.
     */
    public void deleteWithOptions(
            EnumSet<HCEntityOptions> options,
            HCEntityRequestCompletedDelegate requestCompletedDelegate,
            HCEntityRequestErrorDelegate requestErrorDelegate) {

        if (isDeleted()) {
            this.reportError(requestErrorDelegate,
                    HCEntityErrors.HC_ENTITY_ERROR_DELETED);
            return;
        }

        // Deleting an entity that has no id completes with false. It does not set mDeleted.
        if (!this.isPersistent()) {
            if (requestCompletedDelegate != null) {
                requestCompletedDelegate.requestCompleted(this, false);
            }
            return;
        }

        HCDeleteEntityTransaction deleteEntityTransaction = new HCDeleteEntityTransaction(
                this, options, requestCompletedDelegate, requestErrorDelegate);
        this.transactionQueue.addTransaction(deleteEntityTransaction);
    }

    /**
     * Checks to see if the HCEntity object equals another HCEntity object. The check for this
     * is by looking at the entityId property and evaluating it; an object might be equal to
     * another if both have the same entityId.
     *
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Classes must match exactly, so a subclass instance never equals a parent instance with
        // the same id.
        if (getClass() != obj.getClass()) {
            return false;
        }
        HCEntity other = (HCEntity) obj;
        String entityId = this.getEntityId();
        String otherEntityId = other.getEntityId();
        // Two entities of the same class without an id count as equal, matching hashCode, which
        // gives 31 for both.
        if (entityId == null && otherEntityId == null) {
            return true;
        } else if (entityId == null) {
            return false;
        } else return entityId.equals(otherEntityId);
    }

    /**
     * @param name The property name for the property that changed it's value.
     * @param oldValue The property's old value.
     * @param value The property's new value.
     */
    public void firePropertyChange(String name, Object oldValue,
                                      Object value) {
        mPcs.firePropertyChange(name, oldValue, value);
    }

    /**
     * @param name   The name of the property to check for value equality.
     * @param value1 The old value of the property.
     * @param value2 The new value of the property.
     * @return True if values equal. False if values does not equal.
     */
    public final boolean valuesEqual(String name, Object value1, Object value2) {
        if (value1 == null && value2 != null) {
            return false;
        } else if (value1 != null && value2 == null) {
            return false;
        } else if (value1 == null && value2 == null) {
            return true;
        } else if (!value1.equals(value2)) {
            return false;
        }
        return true;
    }

    /**
     * These are errors related to HCEntity operations.
     */
    public static enum HCEntityErrors {
        /**
         * Codes start at 1 and are passed on as error codes, so changing them changes the codes
         * callers see.
         */
        HC_ENTITY_ERROR_DELETE_IN_PROGRESS(0x1), HC_ENTITY_ERROR_DELETED(0x2), HC_ENTITY_ERROR_REFRESH_IN_PROGRESS(0x3);

        private final int mValue;

        HCEntityErrors(int value) {
            mValue = value;
        }

        /**
         * Must list every constant, in declaration order, whenever one is added.
         */
        public static HCEntityErrors[] allErrors() {
            return new HCEntityErrors[]{HC_ENTITY_ERROR_DELETE_IN_PROGRESS, HC_ENTITY_ERROR_DELETED, HC_ENTITY_ERROR_REFRESH_IN_PROGRESS};
        }

        public int value() {
            return mValue;
        }
    }

    /**
     * These are the allowed HCEntityOptions options that can be passed in to request methods
     * in the HCEntity framework classes.
     */
    public static enum HCEntityOptions {
        HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND(0x0),
        HC_ENTITY_NOT_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND(0x0),
        HC_ENTITY_HIGH_NETWORK_PRIORITY(0x0),
        HC_ENTITY_NORMAL_NETWORK_PRIORITY(0x0),
        HC_ENTITY_LOW_NETWORK_PRIORITY(0x0), HC_ENTITY_SAVE_ALLOW_OVERWRITE(0x0);

        HCEntityOptions() {
        }

        HCEntityOptions(int value) {
        }

        public static HCEntityOptions[] allOptions() {
            return new HCEntityOptions[]{HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HC_ENTITY_NOT_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HC_ENTITY_HIGH_NETWORK_PRIORITY, HC_ENTITY_NORMAL_NETWORK_PRIORITY, HC_ENTITY_LOW_NETWORK_PRIORITY, HC_ENTITY_SAVE_ALLOW_OVERWRITE};
        }
    }

    /**
     * Receives success == false when nothing needed to be done, for example saving a clean
     * persistent entity.
     */
    public static interface HCEntityRequestCompletedDelegate {

        /**
         *  Called when an entity request has completed.
         *
         * @param entity The HCEntity the request was made for (if any)
         * @param success True if a request was performed, false if nothing needed to be done.
         */
        public void requestCompleted(HCEntity entity, boolean success);

    }

    public static interface HCEntityRequestErrorDelegate {

        /**
         * Called when an error occurred during the initiated request.
         *
         * @param entity The entity the request was made for.
         * @param error The error which occurred during the request.
         */
        public void requestError(HCEntity entity, Error error);

    }

    /**
     * Takes the requested id rather than an entity, because the load failed before any entity
     * existed.
     */
    public static interface HCLoadEntityRequestErrorDelegate {

        /**
         * Called when an error occurred during the initiated network request.
         *
         * @param entityId The entity id for which the entity request was made.
         * @param error The error which occurred during the network request.
         */
        public void requestError(String entityId, Error error);

    }

    /**
     * This class is used in conjunction with the static loadById method in the HCEntity class.
     *
     * @param <T> The specific subclass to the HCEntity.
     */
    public static class LoadEntityRequestHandler<T extends HCEntity> extends NetworkRequestHandler implements NetworkRequestHandler.JSONResultHandler {

        public final String entityId, entityPath;
        public final EnumSet<HCEntityOptions> options;
        public final Class<T> entityClass;
        public JSONObject jsonResult;
        public T entity;

        /**
         * Constructor
         *
         * @param entityClass The class to instantiate from the loaded JSON data.
         * @param entityId    The id of the entity to load.
         * @param entityPath  The path of the entity on the server.
         * @param options     The options used for the request.
         * @param delegate    The delegate notified about the request.
         */
        public LoadEntityRequestHandler(Class<T> entityClass,
                                        String entityId,
                                        String entityPath,
                                        EnumSet<HCEntityOptions> options,
                                        final NetworkRequestHandlerDelegate delegate) {
            super(delegate);
            this.entityId = entityId;
            this.entityPath = entityPath;
            this.options = options;
            this.entityClass = entityClass;
        }

        @Override
        public void doWork() {
            // A missing path or id is reported as HTTP 400 without sending any request.
            if (entityPath == null || entityId == null) {
                this.handleError(null, 400);
                return;
            }
            // The URL is base + path + "/" + id, with no separator added between base and path.
            // Example: base "B", path "items", id "7" gives "Bitems/7".
            String requestPath = new StringBuilder(BriririxConnect.instance().serverBaseUrl())
                    .append(entityPath)
                    .append("/")
                    .append(entityId).toString();

            this.doJSONRequest(requestPath, "GET", null, null, this, NetworkRequestHandler.JSONReturnFormat.JSON);
        }


        @Override
        public String getDescription() {
            return "LoadEntityRequestHandler:entityId=" + entityId;
        }

        /**
         * Returns the entity if loaded successful
         * @return The HCEntity if it was loaded, null if not.
         */
        public T getEntity() {
            return this.entity;
        }

        /**
         *
         * @return The entity id as String.
         */
        public String getEntityId() {
            return this.entityId;
        }

        @Override
        public void handleJSONResult(JSONObject jsonResult,
                                     HttpURLConnection connection) {
            this.jsonResult = jsonResult;
            if (this.jsonResult != null) {
                try {
                    // entityClass must be concrete and have a public constructor taking a
                    // JSONObject. Any reflective failure is rethrown as IllegalArgumentException.
                    // A null result leaves entity null.
                    this.entity = entityClass.getConstructor(JSONObject.class).newInstance(this.jsonResult);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Error when invoking Class. " +
                            "Must specify constructor that takes JSONObject", e);
                }
            }
        }

        @Override
        public void handleBinaryResult(NSData nsData, HttpURLConnection connection) {
            // only JSON results are expected
        }
    }

}
