/*
 * Keeps a two-level cache of server objects by group id, then type, then entity id.
 * persistentCache holds each object's JSON text and is mirrored to disk under a per-user key.
 * objectCache holds objects built from that JSON; getObjects builds them on demand. cacheObjects
 * starts the first server load for a type and writes the results, plus a marker key, into
 * persistentCache. Save, delete and channel notifications change the JSON, drop the matching built
 * object, save the group to disk and post OBJECTS_STORE_UPDATED; shared state in persistentCache
 * is guarded by synchronizing on that map.
 */
package se.jalbemex.wehunt.datahandling;

import android.annotation.SuppressLint;

import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.DiskStore;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.HCQuery;
import com.briririx.connect.v2.channels.HCChannelEvent;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.WeHuntApplication;

public class ObjectsStore
{
	/**
	 * Singleton created lazily by getInstance and set back to null by clearAll, so the next
	 * getInstance builds a fresh store and registers its observers again.
	 */
	public static ObjectsStore 						instance;
	/**
	 * group id -> type name -> entity id -> built object. It is filled only by getObjects, from
	 * persistentCache, and entries are removed whenever their JSON changes or is deleted.
	 */
	public final ConcurrentHashMap<String, HashMap<String, HashMap<String, HCObject>>> 	objectCache 	= new ConcurrentHashMap<String, HashMap<String, HashMap<String,HCObject>>>();
	/**
	 * group id -> type name -> entity id -> JSON text. A group mapped to null means the disk load
	 * found nothing. A type map exists once cacheObjects has started loading that type, and it
	 * holds FIRST_LOAD_DUMMY_KEY once the first server answer has arrived.
	 */
	public final HashMap<String, HashMap<String, HashMap<String, String>>> 	persistentCache = new HashMap<String, HashMap<String,HashMap<String,String>>>();
	
	/**
	 * Marker key, stored with a null value, that a type map gets once its first query answer has
	 * arrived. cacheObjects reports success by it, loadFromDisk rejects stored type maps without
	 * it, and getObjects skips it when building objects.
	 */
	public static final String FIRST_LOAD_DUMMY_KEY = "_firstLoadDummy_";
	
	public static final String OBJECTS_STORE_UPDATED = "objectsStoreUpdatedNotification";

	/**
	 * Payload posted with OBJECTS_STORE_UPDATED, naming the group and type that changed; objectId
	 * is null when an object was removed and may be null after a query load.
	 */
	public class ObjectsStoreNotification
	{
		public String groupId;
		public String objectType;
		public String objectId;
		
		public ObjectsStoreNotification()
		{
		}
		public String getGroupId() 
		{
			return groupId;
		}
		public String getObjectType() 
		{
			return objectType;
		}
		public String getObjectId() 
		{
			return objectId;
		}
		public ObjectsStoreNotification(String groupId, String objectType,String objectId) 
		{
			this.groupId = groupId;
			this.objectType = objectType;
			this.objectId	= objectId;
		}
	}
	
	/**
	 * Observers are registered right after construction, so a new instance starts tracking entity
	 * and channel changes before its first use.
	 */
	public static ObjectsStore getInstance()
	{
		if(instance == null)
		{
			instance = new ObjectsStore();	
			instance.registerObservers();
		}
		
		return instance;
	}
	
	/**
	 * Returns true only if the type had already received its first answer before this call. The
	 * first call for a type returns false, creates an empty type map and starts an asynchronous
	 * query for every object whose owner property equals groupId. Later calls keep returning
	 * false, without querying again, until the answer sets the marker.
	 */
	public <T extends HCObject> boolean cacheObjects(final String groupId, final Class<T> classType, EnumSet<HCEntity.HCEntityOptions> options)
	{
		boolean result;
		
		synchronized (persistentCache)
		{
			// Reads the group from disk only once. A null result is kept as the value here and
			// then replaced by an empty map just below.
			if(!persistentCache.containsKey(groupId))
			{
				persistentCache.put(groupId, loadFromDisk(groupId));
			}
			
			if(persistentCache.get(groupId) == null)
			{
				persistentCache.put(groupId, new HashMap<String, HashMap<String,String>>());
			}
			
			result = persistentCache.get(groupId).get(classType.getSimpleName()) != null && persistentCache.get(groupId).get(classType.getSimpleName()).containsKey(FIRST_LOAD_DUMMY_KEY);
	
			// Creating the type map here claims the load, so repeated calls skip the query, and it
			// gives the result callback a map to write into.
			if(persistentCache.get(groupId).get(classType.getSimpleName()) == null)
			{
				persistentCache.get(groupId).put(classType.getSimpleName(), new HashMap<String, String>());
				
				try 
				{
					// A throwaway instance supplies the server type name and the owner property
					// used for the query filter.
					final T object = classType.newInstance();
					HCQuery<T> objectsQuery = new HCQuery<T>("objects", object.getObjectType());
					objectsQuery.wherePropertyEqualToValue(getOwnerProperty(object), groupId);
					
					if(options == null)
					{
						options = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY);
					}
					objectsQuery.executeWithOptions(classType, options, (query, results, queryResults) ->
						{
							synchronized (persistentCache)
							{
								// The type map may have been removed by clearAll or by a
								// stale-group notification while the query ran; in that case the
								// results are dropped.
								HashMap<String, String> typeMap = persistentCache.get(groupId) != null ? persistentCache.get(groupId).get(classType.getSimpleName()) : null;
								if(typeMap == null)
								{
									return;
								}
								// The marker is written even with zero results, so an empty type
								// still counts as loaded.
								typeMap.put(FIRST_LOAD_DUMMY_KEY, null);

								if(results != null && results.size() > 0)
								{
									for(HCEntity o : results)
									{
										// Each result replaces any JSON for its entity id. Built
										// objects are left as they are, so getObjects only builds
										// ids it does not hold yet.
										typeMap.put(o.getEntityId(), o.getJSONData().toString());
									}
								}
							}
							// The whole group map is written to disk after each answer, outside
							// the lock.
							saveToDisk(groupId);
							
							NSNotificationCenter.defaultCenter().postNotification(OBJECTS_STORE_UPDATED,new ObjectsStoreNotification(groupId, object.getObjectType(), object.getEntityId()));
							
							if(query.moreResultsAvailable())
							{
								queryResults.setLoadMore(true);
							}
						}, (query, error) ->
						{
							synchronized (persistentCache)
							{
								// A type map whose first load got no answer is dropped, so the next call queries again.
								HashMap<String, HashMap<String, String>> groupMap = persistentCache.get(groupId);
								if(groupMap != null && groupMap.get(classType.getSimpleName()) != null && !groupMap.get(classType.getSimpleName()).containsKey(FIRST_LOAD_DUMMY_KEY))
								{
									groupMap.remove(classType.getSimpleName());
								}
							}
							// Propagates the query error as a RuntimeException once the type map
							// has been cleaned up.
							throwOnQueryError(query, error);
						});
				} 
				catch (IllegalAccessException e) 
				{
					// If the type cannot be instantiated, the empty type map created above stays
					// in place, so later calls neither query nor return true for this type.
					e.printStackTrace();
				} 
				catch (InstantiationException e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	public static final String OBJECTS_STORE_SUFFIX = "_objectsStore_";
	
	/**
	 * Requires ensureTypeMap to have created the group and type maps first; the object is keyed by
	 * getObjectType and its entity id.
	 */
	public final void putObject(String groupId, HCObject object)
	{
		objectCache.get(groupId).get(object.getObjectType()).put(object.getEntityId(), object);
	}
	
	/**
	 * The user whose files this store has named. It stays after sign-out, so clearAll can still
	 * delete that user's files.
	 */
	public String storeUserId;

	public final String getStoreKey(String groupId)
	{
		// Needs a signed-in user, or one named before by this store; for example, user "u1" and
		// group "g7" give "u1_objectsStore_g7".
		if(SecurityManager.defaultSecurityManager().getUser() != null)
		{
			storeUserId = SecurityManager.defaultSecurityManager().getUser().getEntityId();
		}
		return storeUserId.concat(OBJECTS_STORE_SUFFIX).concat(groupId);
	}
	/**
	 * Stores the group's JSON map under the per-user key. On an IOException the stored entry is
	 * removed instead of being left behind.
	 */
	public final void saveToDisk(String groupId) 
	{
		try 
		{
			DiskStore.cacheInstance().storeSynchronous(persistentCache.get(groupId), getStoreKey(groupId), null, WeHuntApplication.getContext());
		} 
		catch (IOException e) 
		{
			removeFromDisk(groupId);
		}
	}
	public final void removeFromDisk(String groupId) 
	{
		try 
		{
			DiskStore.cacheInstance().removeFromStore(getStoreKey(groupId), WeHuntApplication.getContext());
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
	}
	
	/**
	 * Server property linking an object to its owner. It is used both for the cacheObjects query
	 * filter and for getGroupKey; for example, a GPS object is matched by adminUserIds and any
	 * unlisted type by parentId.
	 */
	public final String getOwnerPropertyName(HCObject object)
	{
		String propertyName = null;
		switch(object.getObjectType())
		{
		case "GPS": propertyName = "adminUserIds"; break;
		case "DogProfile": propertyName = "dogHandlerUserIds"; break;
		case "GPSDetails" : propertyName = "imei"; break;
		case "Subscription": propertyName = "userId"; break;
		default: propertyName = "parentId"; break;
		}
		return propertyName;
	}
	
	public final String getOwnerProperty(HCObject object)
	{
		return getOwnerPropertyName(object);
	}
	
	@SuppressLint("INEFFICIENT_KEYSET_ITERATOR")
	public final HashMap<String,HashMap<String, String>> loadFromDisk(final String groupId)
	{
		// Returns null for a null groupId or when nothing is stored. If reading, casting or the
		// marker check fails, the stored entry is deleted and null is returned.
		HashMap<String,HashMap<String,String>> objects = null;
		if(groupId != null)
		{
			try
			{
				objects = (HashMap<String,HashMap<String,String>>)DiskStore.cacheInstance().getFromStore(getStoreKey(groupId), WeHuntApplication.getContext());
				if(objects != null)
				{
					// Every stored type map must carry the first-load marker, otherwise the stored data is discarded
					for(String key : objects.keySet())
					{
						if(!objects.get(key).containsKey(FIRST_LOAD_DUMMY_KEY))
						{
							// Thrown only to reach the catch below, which deletes the stored entry
							// and returns null.
							throw new org.apache.commons.compress.archivers.dump.InvalidFormatException();
						}
					}
				}
			}
			catch(Exception e)
			{
				removeFromDisk(groupId);
				objects = null;
			}
		}
		return objects;
	}

	/**
	 * Creates any missing group or type map in objectCache, keeping existing ones, so putObject
	 * can write without null checks.
	 */
	public final void ensureTypeMap(String groupId, String type)
	{
		if(objectCache.get(groupId) == null)
		{
			objectCache.put(groupId, new HashMap<String, HashMap<String,HCObject>>());
		}
		if(objectCache.get(groupId).get(type) == null)
		{
			objectCache.get(groupId).put(type, new HashMap<String, HCObject>());
		}
	}
	
	/**
	 * False when any of the three levels is missing.
	 */
	public final boolean containsObject(String groupId, String dataType, final String objectId)
	{
		return objectCache.get(groupId) != null && objectCache.get(groupId).get(dataType) != null && objectCache.get(groupId).get(dataType).get(objectId) != null;
	}
	
	/**
	 * Callers check first that the stored type map exists. Once the marker is stored, the stored
	 * keys include FIRST_LOAD_DUMMY_KEY, which objectCache never holds, so this returns true and
	 * getObjects walks the ids, building only the missing ones.
	 */
	public final boolean needsReload(String groupId, String type )
	{
		boolean result;
		synchronized (persistentCache)
		{
			result = objectCache.get(groupId) == null || objectCache.get(groupId).get(type) == null || !objectCache.get(groupId).get(type).keySet().equals(persistentCache.get(groupId).get(type).keySet()); 
		}
		return result;
	};
	
	@SuppressLint("INEFFICIENT_KEYSET_ITERATOR")
	public <T extends HCObject> Collection<T> getObjects(final String groupId, final Class<T> classType)
	{	
		Collection<T> result = null;
		HCObject templateObject = null;
		try 
		{
			templateObject = classType.newInstance();
			String dataType = templateObject.getObjectType();
		
			synchronized (persistentCache)
			{
				// Same lazy disk load as in cacheObjects; a group with no stored data yields no
				// objects here until cacheObjects has loaded it.
				if(!persistentCache.containsKey(groupId))
				{
					persistentCache.put(groupId, loadFromDisk(groupId));
				}
				if(persistentCache.get(groupId) != null && persistentCache.get(groupId).get(dataType) != null)
				{
					if(needsReload(groupId, dataType))
					{
						try
						{
							HashMap<String, String> objects = persistentCache.get(groupId).get(dataType);
							ensureTypeMap(groupId, dataType);

							for(final String objectId : objects.keySet())
							{
								if(!FIRST_LOAD_DUMMY_KEY.equals(objectId))
								{
									if(objects.get(objectId) != null)
									{
										if(!containsObject(groupId, dataType,objectId))
										{
											// Each object is built through the type's JSONObject
											// constructor. A JSONException or missing constructor
											// ends the loop, and the objects built so far are
											// kept.
											putObject(groupId, classType.getConstructor(new Class[] {JSONObject.class} ).newInstance(new JSONObject(objects.get(objectId))));
										}
									}
								}
							}
						} 
						catch (NoSuchMethodException e)
						{
							e.printStackTrace();
						}
						catch (InvocationTargetException e)
						{
							e.printStackTrace();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		} 
		catch (IllegalAccessException e) 
		{
			e.printStackTrace();
		} 
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		try
		{
			if(objectCache.get(groupId) != null)
			{
				// A missing type map throws here, and the catch below leaves the result null.
				result = (Collection<T>) objectCache.get(groupId).get(templateObject.getObjectType()).values();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * For DogProfile and GPS the owner property is a JSON array of user ids, and the key is the
	 * signed-in user's id if it appears there, else null. For example, dogHandlerUserIds
	 * ["a","u1"] with user "u1" gives "u1". Other types use the owner property's string value, and
	 * a null type gives null.
	 */
	public final <T extends HCObject> String getGroupKey(final T object)
	{
		String groupId;

		if(object.getObjectType() != null && object.getObjectType().equals("DogProfile"))
		{
			JSONArray array = object.getJSONArray(getOwnerPropertyName(object));
			groupId = null;
			try
			{
				for(int i = 0; i < array.length(); i++)
				{	
					if(array.getString(i).equals(SecurityManager.defaultSecurityManager().getUser().getEntityId()))
					{
						groupId = array.getString(i);
					}
					else
					{
						groupId = null;
					}
					if(groupId != null)break;
				}

			}
			catch(JSONException e)
			{
				groupId = null;
			}
		}
		else if (object.getObjectType()!= null && object.getObjectType().equals("GPS"))
		{
			JSONArray array = object.getJSONArray(getOwnerPropertyName(object));
			groupId = null;
			try
			{
				for(int i = 0; i < array.length(); i++)
				{	
					if(array.getString(i).equals(SecurityManager.defaultSecurityManager().getUser().getEntityId()))
					{
						groupId = array.getString(i);
					}
					else
					{
						groupId = null;
					}
					if(groupId != null)break;
				}

			}
			catch(JSONException e)
			{
				groupId = null;
			}
		}
		else if(object.getObjectType() == null)
		{
			groupId = null;
		}
		else
		{
			groupId = object.getPropertyAsString(getOwnerPropertyName(object));
		}
		
		return groupId;
	}
	
	/**
	 * Updates the JSON only when the object's type map already exists for its group; objects of
	 * types never cached are ignored. The update notification is still posted whenever the group
	 * key is non-null.
	 */
	public <T extends HCObject> void addOrUpdateIfCaching(final T object)
	{
		final String groupId = getGroupKey(object);
		if (groupId == null)
			return;
		synchronized (persistentCache) 
		{
			if(!persistentCache.containsKey(groupId))
			{
				persistentCache.put(groupId, loadFromDisk(groupId));
			}
			if(persistentCache.get(groupId) != null && persistentCache.get(groupId).get(object.getObjectType()) != null)
			{
				persistentCache.get(groupId).get(object.getObjectType()).put(object.getEntityId(), object.getJSONData().toString());
				// Dropping the built object makes getObjects rebuild it from the new JSON.
				removeFromObjects(groupId, object.getObjectType(), object.getEntityId());
				saveToDisk(groupId);
			}
		}
		
		NSNotificationCenter.defaultCenter().postNotification(OBJECTS_STORE_UPDATED,
				new ObjectsStoreNotification(groupId, object.getObjectType(), object.getEntityId() != null ? object.getEntityId() : null));
	}

	/**
	 * Unregisters this instance, deletes the disk entry of each group currently in
	 * persistentCache, empties both caches and clears the singleton. Groups that were never loaded
	 * in this session keep their disk entries.
	 */
	public final void clearAll()
	{
		NSNotificationCenter.defaultCenter().removeObserver(this);
		synchronized (persistentCache)
		{
			for(String groupId : persistentCache.keySet())
			{
				removeFromDisk(groupId);
			}
			persistentCache.clear();
		}
		objectCache.clear();
		instance = null;
	}

	public final void removeGroup(String groupId)
	{
		removeFromObjects(groupId,null,null);
	}
	public final void removeType(String groupId, String dataType)
	{
		removeFromObjects(groupId,dataType,null);
	}
	
	/**
	 * Works on objectCache only, at the narrowest level given: one object when both type and id
	 * are set, a whole type when only the type is set, otherwise the whole group. persistentCache
	 * and disk are left unchanged.
	 */
	public final void removeFromObjects(String groupId, String dataType, String objectId)
	{
		if(dataType != null && objectId != null)
		{
			if(objectCache.get(groupId) != null && objectCache.get(groupId).get(dataType) != null)
				objectCache.get(groupId).get(dataType).remove(objectId);
		}
		else if(dataType != null)
		{
			if(objectCache.get(groupId) != null)
				objectCache.get(groupId).remove(dataType);
		}
		else
		{
			if(objectCache.get(groupId) != null)
				objectCache.remove(groupId);
		}
	}
	/**
	 * Searches every loaded group and type for the id and removes the first match from both
	 * caches. It then saves that group and posts a notification with a null objectId; an id found
	 * in no loaded group changes nothing.
	 */
	public void removeIfCaching(final String objectId)
	{
		boolean changed = false;
		String groupId = null;
		String dataType = null;
		
		synchronized (persistentCache) 
		{
			for(final String entryGroupId : persistentCache.keySet())
			{
				if(persistentCache.get(entryGroupId) != null)
				for(final String entryDataType : persistentCache.get(entryGroupId).keySet())
				{
					for(final String entryObjectId : persistentCache.get(entryGroupId).get(entryDataType).keySet())
					{
						if(entryObjectId != null && entryObjectId.equals(objectId))
						{
							changed = true;
							groupId = entryGroupId;
							dataType = entryDataType;
							persistentCache.get(entryGroupId).get(entryDataType).remove(objectId);
							removeFromObjects(entryGroupId, entryDataType, objectId);
							saveToDisk(entryGroupId);
							// Breaking out right after the removal stops the key-set iteration
							// from continuing over the changed map.
							break;
						}
					}
					if(changed) break;
				}
				if(changed) break;
			}
		}
		if(groupId != null && dataType != null)
		{
			NSNotificationCenter.defaultCenter().postNotification(OBJECTS_STORE_UPDATED, new ObjectsStoreNotification(groupId, dataType, null));
		}
	}

	public void handleSignedInChanged(NSNotification notification)
	{
		// Signing out, or losing authorization, wipes the whole store.
		if(SecurityManager.defaultSecurityManager().getUser() == null || !SecurityManager.defaultSecurityManager().getUser().isAuthorized())
		{
			clearAll();
		}
	}

	public void handleEntitySaved(NSNotification notification)
	{
		if(notification.object() instanceof HCObject)
		{
			addOrUpdateIfCaching((HCObject)notification.object());		
		}
	}
	public void handleEntityDeleted(NSNotification notification)
	{
		if(notification.object() instanceof HCObject)
		{
			removeIfCaching(((HCObject)notification.object()).getEntityId());	
		}
	}
	public void handleObjectUpdated(NSNotification notification)
	{
		if(notification.object() instanceof HCObject)
		{
			addOrUpdateIfCaching((HCObject)notification.object());		
		}
	}
	public void handleObjectAdded(NSNotification notification)
	{
		if(notification.object() instanceof HCObject)
		{
			addOrUpdateIfCaching((HCObject)notification.object());		
		}
	}
	public void handleObjectRemoved(NSNotification notification)
	{
		// Channel removals carry the id under "objectId" in the event data rather than as an
		// HCObject.
		if(notification.object() instanceof HCChannelEvent)
		{
			removeIfCaching(((HCChannelEvent)notification.object()).getEventData().get("objectId"));;		
		}
	}

	public void handleStaleGroupNotification(NSNotification notification)
	{
		if(notification == null || !(notification.object() instanceof HCGroup))
		{
			return;
		}
		// Deletes the group's disk entry and both cache levels, so the next cacheObjects call for
		// the group reads nothing from disk and queries the server again.
		synchronized (persistentCache) 
		{
			HCGroup group = (HCGroup) notification.object();
			if(group.getEntityId() != null)
			{
				removeFromDisk(group.getEntityId());
				persistentCache.remove(group.getEntityId());
				removeGroup(group.getEntityId());
			}
		}
	}

	/**
	 * Each handler name must match a method of this class that takes one NSNotification, because
	 * NSSelector finds it by name and parameter types.
	 */
	public final void registerObservers()
	{
		registerObserver("handleObjectAdded", "HCEventsManagerObjectAdded");
		registerObserver("handleObjectUpdated","HCEventsManagerObjectUpdated");
		registerObserver("handleObjectRemoved","HCEventsManagerObjectRemoved");
		registerObserver("handleEntitySaved","HCEntitySaved");
		registerObserver("handleEntityDeleted","HCEntityDeleted");
		registerObserver("handleStaleGroupNotification", "HCEventsManagerStaleGroup");

		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleSignedInChanged", new Class[]{NSNotification.class}), "SecurityManagerSignedInStatusChanged", null);
	}
	
	public final void registerObserver(final String strMethodName, final String strNotification) 
	{
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector(strMethodName, new Class[]{NSNotification.class}), strNotification, null);
	}
	/**
	 * Always throws, turning a query failure into a RuntimeException that carries the error's
	 * text.
	 */
	public static void throwOnQueryError(HCQuery<?> query, com.briririx.connect.errorhandling.Error error) 
	{
		throw new RuntimeException(error.toString());
	}
	
	/**
	 * Lets an OBJECTS_STORE_UPDATED listener filter by group: it returns the payload only when it
	 * is an ObjectsStoreNotification for groupId, otherwise null.
	 */
	public ObjectsStoreNotification getObjectsStoreNotificationFor(final NSNotification notification, String groupId)
	{
		ObjectsStoreNotification objectsStoreNotification = null;
		
		/*
		 * Getting notification data
		 */
		if(notification.object() instanceof ObjectsStoreNotification) {
			objectsStoreNotification = (ObjectsStoreNotification)notification.object();
		}
		
		/*
		 * Return relevant event data
		 */
		if(objectsStoreNotification != null && objectsStoreNotification.getGroupId().equals(groupId))
		{
			return objectsStoreNotification;
		}
		else
			return null;
	}
}
