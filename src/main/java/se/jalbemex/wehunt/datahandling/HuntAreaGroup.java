/*
 * Pairs a hunt-area group with a separate metadata HCObject of type hunt_area that holds the
 * county, border coordinates and Firebase database configuration. Edits to that metadata fire
 * property changes on the group, and a dirty listener marks the group dirty. Saving runs
 * HuntAreaGroupSaveTransaction, which saves the group, stamps the metadata with the group's entity
 * id as parentId and saves it, then posts an HCEntitySaved notification. Every registered instance
 * receives that notification, and handleEntitySavedNotification copies the saved data, metadata
 * included, into an equal instance. updateFirebaseConfig asks a server function for a fresh
 * configuration and hands it to a callback.
 */
package se.jalbemex.wehunt.datahandling;

import androidx.core.util.Consumer;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.groups.GroupDescriptor;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCFunction;
import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.channels.HCEventsManager;
import com.briririx.connect.v2.transactions.HCSaveEntityTransaction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONArray;
import org.json.JSONObject;

public class HuntAreaGroup extends HCGroup implements PropertyChangeListener
{
	/**
	 * Object type of the metadata; setMetaDataObject rejects any other type. It has the same text
	 * as HUNT_AREA_GROUP_TYPE but applies to the metadata object, not the group descriptor.
	 */
	public static final String HUNT_AREA_OBJECT_TYPE = "hunt_area";
	public static final String COUNTY_PROPERTY = "county";
	public static final String BORDER_COORDINATES_PROPERTY = "bordercoordinates";
	public static final String FIREBASE_CONFIG_PROPERTY = "firebaseDatabaseConfiguration";

	public static final String PARENT_ID_PROPERTY = "parentId";

	private static final long serialVersionUID = 1L;
	/**
	 * Descriptor name that create uses to look up the descriptor and that isMember uses to
	 * recognise hunt-area groups.
	 */
	public static final String HUNT_AREA_GROUP_TYPE = "hunt_area";
	/**
	 * Null for groups built from JSON until setMetaDataObject or copyDataFrom supplies one;
	 * meanwhile the county and border getters return null and their setters do nothing.
	 */
	private HCObject mMetaDataObject;


	public static HuntAreaGroup create()
	{
		HuntAreaGroup group = new HuntAreaGroup();
		group.mMetaDataObject = new HCObject(HUNT_AREA_OBJECT_TYPE);
		GroupDescriptor desc = BriririxConnect.instance().getGroupDescriptorByName(HUNT_AREA_GROUP_TYPE);
		// When no descriptor named hunt_area is known, the group is returned without a descriptor
		// id.
		if (desc != null)
		{
			group.setGroupDescriptorId(desc.getGroupDescriptorId());
		}

		return group;
	}

	/**
	 * Returns the live metadata object, so changes made to it show up in the group.
	 */
	public static HCObject getMetaDataObject(HuntAreaGroup group)
	{
		return group.mMetaDataObject;
	}

	private HuntAreaGroup()
	{
		// Only create uses this constructor, so groups made there listen for HCEntitySaved from
		// the start.
		registerEntitySavedObserver();
	}
	public HuntAreaGroup(JSONObject data)
	{
		super(data);
		syncEntityId();
	}

	private void syncEntityId()
	{
		// Calls getEntityId() only for its side effects; the result is not used
		getEntityId();

	}

	public final void registerEntitySavedObserver()
	{
		// NSSelector calls the method by name and parameter types, so renaming
		// handleEntitySavedNotification or changing its signature breaks updates; the null object
		// filter lets every HCEntitySaved post reach this instance.
		NSNotificationCenter.defaultCenter().addObserver(this,
				new NSSelector("handleEntitySavedNotification",
						new Class[]
								{ NSNotification.class
								}),
				"HCEntitySaved", null);
		syncEntityId();
	}

	@Override
	public void copyDataFrom(HCEntity fromEntity)
	{
		// Sources that are not groups are ignored entirely.
		if (fromEntity instanceof HCGroup)
		{
			super.copyDataFrom(fromEntity);
			syncEntityId();

			if (fromEntity instanceof HuntAreaGroup)
			{
				HuntAreaGroup fromHuntAreaGroup = (HuntAreaGroup) fromEntity;
				// A fresh HCObject of the same type takes the copied data, so this group never
				// shares the source's metadata instance; setMetaDataObject then re-attaches the
				// dirty listener and fires county and border changes.
				HCObject newMetaData = new HCObject(fromHuntAreaGroup.mMetaDataObject.getObjectType());
				newMetaData.copyDataFrom(fromHuntAreaGroup.mMetaDataObject);
				setMetaDataObject(newMetaData);
			}
		}
	}

	@Override
	public HCSaveEntityTransaction createSaveEntityTransaction(EnumSet<HCEntityOptions> options, HCEntityRequestCompletedDelegate completedDelegate,
																								HCEntityRequestErrorDelegate errorDelegate)
	{
		// Returns the custom transaction, so saving the group also stores its metadata.
		return new HuntAreaGroupSaveTransaction(this, options, completedDelegate, errorDelegate);
	}

	public String getBorderCoordinates()
	{
		if (mMetaDataObject == null)
		{
			return null;
		}

		return mMetaDataObject.getPropertyAsString(BORDER_COORDINATES_PROPERTY);
	}

	public String getCounty()
	{
		if (mMetaDataObject == null)
		{
			return null;
		}

		return mMetaDataObject.getPropertyAsString(COUNTY_PROPERTY);
	}

	public FirebaseDatabaseConfiguration getFirebaseDatabaseConfiguration()
	{
		JSONArray array = (JSONArray)mMetaDataObject.get(FIREBASE_CONFIG_PROPERTY);

		return new FirebaseDatabaseConfiguration(array);
	}

	public void handleEntitySavedNotification(NSNotification n)
	{
		// Matches by equals rather than identity, so another instance standing for the same entity
		// pushes its data into this one.
		if (n.object() != null && n.object().equals(this))
		{
			copyDataFrom((HCEntity) n.object());
		}
	}

	public boolean isCreator()
	{
		Entity user = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
		// False when no one is signed in or the group has no creator id.
		if (user != null && getCreatedBy() != null && getCreatedBy().equals(user.getEntityId()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean isMember()
	{
		// The id is looked up through HCEventsManager, and a match counts only if its descriptor
		// is named hunt_area; any exception on that path, such as a missing descriptor, is printed
		// and yields false.
		HCGroup group = HCEventsManager.sharedInstance().findMemberGroupWithId(getEntityId());

		if (group != null)
		{
			try
			{
				if (BriririxConnect.instance().getGroupDescriptorForId(group.getGroupDescriptorId()).getName().equals(HUNT_AREA_GROUP_TYPE))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		return false;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Only events from the metadata object count, and OR-ing means the group is never made
		// clean here when the metadata becomes clean.
		if (evt.getSource() == this.mMetaDataObject)
		{
			setDirty(this.isDirty() || this.mMetaDataObject.isDirty());
		}
	}

	public void setBorderCoordinates(String borderCoordinates)
	{
		if (mMetaDataObject == null)
		{
			return;
		}

		// The old value is read first so the change event carries it.
		String oldVal = this.mMetaDataObject.getPropertyAsString(BORDER_COORDINATES_PROPERTY);
		this.mMetaDataObject.setProperty(BORDER_COORDINATES_PROPERTY, borderCoordinates);
		firePropertyChange("borderCoordinates", oldVal, borderCoordinates);
	}

	public void setCounty(String county)
	{
		if (mMetaDataObject == null)
		{
			return;
		}

		String oldVal = this.mMetaDataObject.getPropertyAsString(COUNTY_PROPERTY);
		this.mMetaDataObject.setProperty(COUNTY_PROPERTY, county);
		firePropertyChange("county", oldVal, county);
	}

	public void setMetaDataObject(HCObject metaData)
	{
		if (!metaData.getObjectType().equals(HUNT_AREA_OBJECT_TYPE))
		{
			throw new IllegalStateException("Meta data object must be of type " + HUNT_AREA_OBJECT_TYPE);
		}

		// Old values are read before the swap so the two change events report real before and
		// after values.
		String oldBorderCoordinates = getBorderCoordinates();
		String oldCounty = getCounty();
		if (mMetaDataObject != null)
		{
			// Detached so the replaced object can no longer mark this group dirty.
			this.mMetaDataObject.removePropertyChangeListenerForProperty("dirty", this);
		}

		this.mMetaDataObject = metaData;
		this.mMetaDataObject.addPropertyChangeListener("dirty", this);
		// Adopting metadata that is already dirty makes the group dirty too.
		setDirty(this.isDirty() || mMetaDataObject.isDirty());
		firePropertyChange("county", oldCounty, getCounty());
		firePropertyChange("borderCoordinates", oldBorderCoordinates, getBorderCoordinates());
	}

	@Override
	public void setupInitialState()
	{
		super.setupInitialState();
		// Re-attaches the dirty listener to any existing metadata and registers for save
		// notifications.
		if (mMetaDataObject != null)
		{
			mMetaDataObject.addPropertyChangeListener("dirty", this);
		}

		registerEntitySavedObserver();
	}

	public void updateFirebaseConfig(Consumer<FirebaseDatabaseConfiguration> onResult)
	{
		HashMap<String, String> params = new HashMap<>();
		// The server function identifies the group by its entity id.
		params.put("groupId", this.getEntityId());

		HCFunction.executeFunctionWithName("updatefirebaseconfig", params, new HCFunction.FunctionDelegate()
		{
			@Override
			public void functionExecutionError(com.briririx.connect.errorhandling.Error error)
			{
				// Failure reaches the consumer as null rather than as an exception.
				onResult.accept(null);
			}

			@Override
			public void functionExecutionSuccessful(String functionName, byte[] returnedData)
			{
				try
				{
					// The response is decoded as UTF-8 JSON; a missing or malformed
					// firebaseDatabaseConfiguration array lands in the catch and also yields null.
					JSONObject resObj = new JSONObject(new String(returnedData, StandardCharsets.UTF_8));
					FirebaseDatabaseConfiguration firebaseConfig = new FirebaseDatabaseConfiguration(resObj.getJSONArray(FIREBASE_CONFIG_PROPERTY));
					onResult.accept(firebaseConfig);
				}
				catch(Exception e)
				{
					onResult.accept(null);
				}
			}
		});
	}

	public static class HuntAreaGroupSaveTransaction extends HCSaveEntityTransaction {

		public HuntAreaGroupSaveTransaction(HCEntity entity, EnumSet<HCEntity.HCEntityOptions> options, HCEntity.HCEntityRequestCompletedDelegate completedDelegate,
																				HCEntity.HCEntityRequestErrorDelegate errorDelegate) {
			super(entity, options, completedDelegate, errorDelegate);
		}

		@Override
		public void doOnExecutionFinished(NetworkRequestHandler requestHandler, com.briririx.connect.errorhandling.Error error) {

			// A failed group save stops here, before the metadata is touched.
			if(error != null) {
				finishFailedTransactionWithError(error);
				return;
			}

			SaveEntityRequestHandler saveEntityRequestHandler = (SaveEntityRequestHandler) requestHandler;

			// Applies the server's data, ETag and last-modified time to the group first, so
			// mEntity reflects the server response before its id is read below.
			updateEntity(saveEntityRequestHandler.getData(), saveEntityRequestHandler.getServerETag(), saveEntityRequestHandler.getLastModified());

			// Save metadata object.
			HuntAreaGroup huntAreaGroup = (HuntAreaGroup) this.mEntity;
			HCObject metaData = HuntAreaGroup.getMetaDataObject(huntAreaGroup);
			if (metaData == null)
			{
				// No metadata object to store; the group itself is already saved.
				finishCompletedTransactionWithNotification("HCEntitySaved");
				return;
			}
			// Links the metadata to its group through the group's entity id.
			metaData.setProperty(HuntAreaGroup.PARENT_ID_PROPERTY, mEntity.getEntityId());

			// Reuses the group's save options; the transaction finishes only in one of the two
			// callbacks below.
			metaData.saveWithOptions(this.mOptions, this::onMetaDataSaved, this::onMetaDataSaveFailed);
		}

		public final void onMetaDataSaved(HCEntity entity, boolean success)
		{
			// HCEntitySaved is the notification that handleEntitySavedNotification listens for.
			finishCompletedTransactionWithNotification("HCEntitySaved");
		}

		public final void onMetaDataSaveFailed(HCEntity entity, com.briririx.connect.errorhandling.Error error)
		{
			// The group itself stays saved on the server even though the transaction reports
			// failure.
			finishFailedTransactionWithError(error);
		}

	}
}
