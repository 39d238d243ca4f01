/*
 * Keeps the signed-in user's hunt groups, hunt area groups and hunt invites in memory and persists
 * them to disk. Group events from HCEventsManager arrive as notifications and are passed to
 * registerMemberGroup or scheduleMetaDataLoad. Queued groups are sent in batches of up to 25 ids
 * to a server function, and processLoadedObjects sorts the returned entities into member
 * containers, area groups, invites or the ignored list. Each HuntGroupContainer is ready only once
 * its hunt area group is known, and the public getters return ready groups from lazily built lists
 * that clearCachedLists empties. Changes call scheduleSave, which writes a CachedData snapshot on
 * a background thread at most once per second; startSession reads that snapshot back before
 * loading member groups.
 */
package se.jalbemex.wehunt.datahandling;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.DiskStore;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCFunction;
import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.HCQuery;
import com.briririx.connect.v2.channels.HCEventsManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.pois.PoIManager;
import se.jalbemex.wehunt.devices.GPSDeviceLocationsManager;
import se.jalbemex.wehunt.devices.LocationsCache;
import se.jalbemex.wehunt.location.HuntGPSLocation;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

public class HuntDataManager implements PropertyChangeListener
{
	public static final String HUNT_DATA_MANAGER_HUNT_GROUPS_CHANGED_NOTIFICATION = "HuntDataManagerHuntGroupsChanged";
	public static final String HUNT_DATA_MANAGER_HUNT_AREA_GROUPS_CHANGED_NOTIFICATION = "HuntDataManagerHuntAreaGroupsChanged";
	public static final String HUNT_DATA_MANAGER_HUNT_GROUP_INVITES_CHANGED_NOTIFICATION = "HuntDataManagerHuntGroupInvitesChanged";
	public static final String HUNT_DATA_MANAGER_ACTIVE_GROUP_CHANGED_NOTIFICATION = "HuntDataManagerActiveGroupChanged";
	public static final String HUNT_DATA_MANAGER_HUNT_GROUP_STATE_CHANGED_NOTIFICATION = "HuntDataManagerHuntGroupStateChanged";
	public static final String HUNT_DATA_MANAGER_LOAD_PROGRESS_CHANGED_NOTIFICATION = "HuntDataManagerLoadProgressChanged";
	public static final String HUNT_DATA_MANAGER_LOAD_IN_PROGRESS_CHANGED_NOTIFICATION = "HuntDataManagerLoadInProgressChanged";
	public static final String HUNT_DATA_MANAGER_CACHE_LOADED_NOTIFICATION = "HuntDataManagerCacheLoadedNotification";

	/**
	 * Disk store key used by the shared instance; a null cacheKey turns off both saving and
	 * loading.
	 */
	public static final String CACHE_NAME = "HuntDataManager_cache";

	/**
	 * Name of the server function that loadGroupObjectsBatch calls, with a "groupIds" parameter
	 * holding a JSON array of group ids.
	 */
	public static final String LOAD_GROUP_OBJECTS_FUNCTION = "loadgroupobjects2";
	/**
	 * The only message code that messageHandler handles itself; any other code goes to the default
	 * Handler behaviour.
	 */
	protected static final int PERFORM_PENDING_GROUP_METADATA_OBJECTS_LOAD_MESSAGE = 2001;
	public static final String ENTITIES_KEY = "entities";

	public static final String TYPE_KEY = "type";
	public static final String PARENT_ID_KEY = "parentId";
	public static final String HUNT_TYPE = "hunt";
	public static final String HUNT_AREA_TYPE = "hunt_area";
	/**
	 * Display name that setActiveGroup looks for when it falls back to a hunt area the user
	 * created.
	 */
	public static final String HUNT_AREA_DEFAULT_NAME = "_default_huntarea_";
	public static final String DEVICE_LOCATIONS_CACHE_NAME = "HuntDataManager_deviceLocationsManagers";
	/**
	 * Joins a hunt group id and a GPS device id, for example "g1" and "gps7" give "g1_gps7".
	 */
	public static final String KEY_FORMAT = "%s_%s";
	/**
	 * 1000 * 60 * 60 * 24 * 2 = 172,800,000 ms; passed as the maximum age to every LocationsCache
	 * created here.
	 */
	public static final long CACHE_MAX_AGE_MS = 1000L * 60 * 60 * 24 * 2; // 2 days
	/**
	 * Created lazily by sharedInstance. The field is public, so other code can replace or clear
	 * it.
	 */
	public static HuntDataManager instance;

	// Shared instance access
	public static synchronized HuntDataManager sharedInstance()
	{
		// The method is synchronized, so two threads calling it at the same time still get one
		// instance. The constructor only posts startSession to the main looper, so the session
		// starts after this call returns.
		if (instance == null)
		{
			instance = new HuntDataManager(HCEventsManager.sharedInstance(), CACHE_NAME);
		}
		return instance;
	}

	// Wraps a hunt group and tracks whether its hunt area group is available
	public static class HuntGroupContainer implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final HuntGroup mHuntGroup;
		private boolean mIsHuntGroupReady;
		private boolean mIsLoadingHuntAreaGroup;
		/**
		 * Transient, so after deserialization it is null until attachManagerReferences sets it
		 * again. While it is null, updateReadyState returns at once and the readiness flag keeps
		 * its stored value.
		 */
		public transient WeakReference<HuntDataManager> managerRef;

		public HuntGroupContainer(HuntGroup huntGroup, HuntDataManager manager)
		{
			this.mHuntGroup = huntGroup;
			managerRef = new WeakReference<HuntDataManager>(manager);
			mIsHuntGroupReady = false;
			mIsLoadingHuntAreaGroup = false;
			// Readiness is checked at construction, so creating a container can start a hunt area
			// group load straight away.
			updateReadyState();
		}

		public HuntGroup getHuntGroup()
		{
			return mHuntGroup;
		}

		/**
		 * Equality and hashCode depend only on the wrapped HuntGroup, so contains and remove on
		 * the container lists match by the group and ignore the readiness flags.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (o == null)
			{
				return false;
			}
			if (getClass() != o.getClass())
			{
				return false;
			}
			HuntGroupContainer other = (HuntGroupContainer) o;
			if (mHuntGroup == null)
			{
				if (other.mHuntGroup != null)
				{
					return false;
				}
			}
			else if (!mHuntGroup.equals(other.mHuntGroup))
			{
				return false;
			}
			return true;
		}

		public boolean isHuntGroupReady()
		{
			return mIsHuntGroupReady;
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((mHuntGroup == null) ? 0 : mHuntGroup.hashCode());
			return result;
		}

		/**
		 * Sets ready when the events manager is not loading member groups and huntAreaGroups holds
		 * the group's hunt area id. If the group is not ready and no load is running, and the
		 * group is a member or appears in the invited list and names an area id, it starts one
		 * area load; mIsLoadingHuntAreaGroup stops repeat calls from starting duplicate loads.
		 */
		public void updateReadyState()
		{
			if (managerRef == null)
			{
				return;
			}
			mIsHuntGroupReady = !managerRef.get().getEventsManager().isLoadingMemberGroups()
					&& managerRef.get().getHuntAreaGroupWithId(mHuntGroup.getHuntAreaGroupId()) != null;

			// While member groups are loading, readiness stays false and no area load starts;
			// propertyChange calls notifyContainerReadinessChanged once loading ends.
			if (managerRef.get().getEventsManager().isLoadingMemberGroups())
			{
				return;
			}

			if (mIsHuntGroupReady)
			{
				return;
			}

			List<HCGroup> list = HCEventsManager.sharedInstance().getInvitedToGroups();
			Boolean isInvite = HuntDataManager.sharedInstance().findGroupInList(mHuntGroup.getEntityId(), list) != null;

			if (!mIsLoadingHuntAreaGroup && (mHuntGroup.isMember() || isInvite) && mHuntGroup.getHuntAreaGroupId() != null)
			{
				mIsLoadingHuntAreaGroup = true;
				final HuntGroupContainer selfref = this;
				HCGroup.loadById(mHuntGroup.getHuntAreaGroupId(), EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
						(entity, success) -> selfref.onHuntAreaGroupLoaded(entity, success),
						(groupId, error) -> selfref.onHuntAreaGroupLoadError(groupId, error));
			}
		}

		/**
		 * The loaded area group is only queued for a metadata load here. It joins huntAreaGroups
		 * when processLoadedObjects classifies the batch response as hunt_area, and
		 * addHuntAreaGroup then marks the waiting containers ready.
		 */
		private void onHuntAreaGroupLoaded(HCEntity entity, boolean success)
		{
			mIsLoadingHuntAreaGroup = false;
			managerRef.get().scheduleMetaDataLoad((HCGroup) entity);
		}

		private void onHuntAreaGroupLoadError(String groupId, Error error)
		{
			// Clearing the guard lets the next readiness check start a new load.
			mIsLoadingHuntAreaGroup = false;
		}
	}

	// Inner persisting structures compiling the huntdatamanager state in a single persistent structure
	public static class CachedData implements Serializable
	{
		private static final long serialVersionUID = 6L;

		ArrayList<HuntGroupContainer> huntGroupsContainers;
		ArrayList<HuntAreaGroup> huntAreaGroups;
		ArrayList<HuntGroupContainer> huntGroupInvitesContainers;
		ArrayList<String> staleGroupIds;
		ArrayList<String> ignoredGroupIds;
		HashMap<String, PoIManager> poiManagers;
		HCGroup activeGroup;

		/**
		 * Private, so only the enclosing HuntDataManager creates snapshots.
		 */
		private CachedData()
		{
		}
	}

	public interface HuntAreaGroupListener
	{
		void onHuntAreaGroupAvailable(HuntAreaGroup areaGroup);
	}

	/**
	 * Ids being fetched by addHuntWithId. An id is added before the request and removed on success
	 * or on error, so a second call for the same id while the first is in flight does nothing.
	 */
	public ArrayList<String> pendingGroupIds = new ArrayList<String>();
	public Handler saveHandler;
	public HandlerThread handlerThread;
	/**
	 * Set by scheduleSave and cleared by the save runnable after each run; the runnable writes
	 * only when it finds the flag set.
	 */
	public Boolean saveScheduled = false;
	/**
	 * Copy-on-write lists let code loop over the groups while notification handlers add or remove
	 * entries, without a ConcurrentModificationException.
	 */
	public CopyOnWriteArrayList<HuntGroupContainer> huntGroupContainers;
	public CopyOnWriteArrayList<HuntAreaGroup> huntAreaGroups;
	public CopyOnWriteArrayList<HuntGroupContainer> huntGroupInviteContainers;
	public CopyOnWriteArrayList<String> staleGroupIds;
	public CopyOnWriteArrayList<String> ignoredGroupIds;
	/**
	 * Counts retries per group id for entities of type "unknown_object"; processLoadedObjects
	 * stops retrying a group at 10.
	 */
	public final HashMap<String, Integer> loadAttemptCounts;
	public HCGroup activeGroup;
	/**
	 * Managers whose first load is still running. The PoI and poly load-finished notifications
	 * move them into the loaded maps by group id.
	 */
	public HashMap<String, PoIManager> pendingPoIManagers;
	public HashMap<String, PoIManager> poiManagers;
	public HashMap<String, MapPolyManager> pendingMapPolyManagers;
	public HashMap<String, MapPolyManager> mapPolyManagers;
	public boolean loadInProgress;
	public float loadProgress;
	public final String cacheKey;
	/**
	 * True from startSession until the first loadFromDiskStore ends. It decides whether the
	 * cache-loaded notification is posted.
	 */
	public boolean initialLoad = true;
	public boolean cacheLoadedFlag = false;
	public final HashMap<String, GPSDeviceLocationsManager> deviceLocationsManagers;
	/**
	 * Groups waiting for a metadata batch. scheduleMetaDataLoad adds to it and
	 * loadGroupObjectsBatch takes up to 25 at a time.
	 */
	public CopyOnWriteArrayList<HCGroup> scheduledMetaDataGroups;
	/**
	 * Static, and created with the no-argument Handler constructor, so it is bound to the looper
	 * of the thread that first loads this class. The manager travels in msg.obj, so one handler
	 * serves any instance.
	 */
	public static Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case PERFORM_PENDING_GROUP_METADATA_OBJECTS_LOAD_MESSAGE:
					((HuntDataManager)msg.obj).loadGroupObjectsBatch();
					break;

				default:
					super.handleMessage(msg);
			}
		}
	};

	public final HCEventsManager eventsManager;

	// Initializes manager and its dependencies
	public HuntDataManager(HCEventsManager eventsManager, String cacheKey)
	{
		this.eventsManager = eventsManager;
		this.cacheKey = cacheKey;
		huntGroupContainers = new CopyOnWriteArrayList<HuntGroupContainer>();
		huntAreaGroups = new CopyOnWriteArrayList<HuntAreaGroup>();
		huntGroupInviteContainers = new CopyOnWriteArrayList<HuntGroupContainer>();
		staleGroupIds = new CopyOnWriteArrayList<String>();
		ignoredGroupIds = new CopyOnWriteArrayList<String>();
		loadAttemptCounts = new HashMap<>();
		loadInProgress = false;
		loadProgress = 0;
		scheduledMetaDataGroups = new CopyOnWriteArrayList<HCGroup>();
		this.pendingPoIManagers = new HashMap<String, PoIManager>();
		this.poiManagers = new HashMap<String, PoIManager>();
		this.pendingMapPolyManagers = new HashMap<String, MapPolyManager>();
		this.mapPolyManagers = new HashMap<String, MapPolyManager>();
		this.deviceLocationsManagers = new HashMap<>();

		registerNotificationObservers();

		// Start the session on the main loop
		new Handler(Looper.getMainLooper()).post(() -> refreshOnMainLoop());
	}

	private void refreshOnMainLoop()
	{
		startSession();
	}

	/**
	 * Orders hunt area groups by the name they report for the application context;
	 * setActiveGroup's fallbacks depend on this order through getHuntAreaGroups.
	 */
	public static int compareByName(HuntAreaGroup ha1, HuntAreaGroup ha2)
	{
		return ha1.getName(WeHuntApplication.getContext()).compareTo(ha2.getName(WeHuntApplication.getContext()));
	}

	// Gets all hunt area groups for the user sorted by name
	public List<HuntAreaGroup> getHuntAreaGroups()
	{
		synchronized (this)
		{
			if (huntAreaGroupsCache.isEmpty())
			{
				huntAreaGroupsCache = new ArrayList<HuntAreaGroup>(huntAreaGroups);
				Collections.sort(huntAreaGroupsCache, (ha1, ha2) -> compareByName(ha1, ha2));
			}

			return new ArrayList<HuntAreaGroup>(huntAreaGroupsCache);
		}
	}

	/**
	 * Emptied by clearCachedLists. Any code that changes huntAreaGroups must also clear it, or
	 * getHuntAreaGroups keeps returning the old order and contents.
	 */
	public ArrayList<HuntAreaGroup> huntAreaGroupsCache = new ArrayList<HuntAreaGroup>();

	// Registers a loaded hunt group and schedules loading of its metadata
	private void onHuntGroupLoaded(String huntId, HCEntity result, boolean success)
	{
		pendingGroupIds.remove(huntId);
		eventsManager.registerGroup((HCGroup) result);
		scheduleMetaDataLoad((HCGroup) result);
	}

	// Gets all hunt group invites for the user
	public List<HuntGroup> getHuntGroupInvites()
	{
		List<HuntGroup> result = new ArrayList<HuntGroup>();
		for (HuntGroupContainer c : huntGroupInviteContainers)
		{
			c.updateReadyState();
			if (c.isHuntGroupReady())
			{
				result.add(c.getHuntGroup());
			}
		}
		return result;
	}

	// Shared access to specific hunt area group
	public HuntAreaGroup getHuntAreaGroupWithId(String huntAreaId)
	{
		return (HuntAreaGroup) findGroupInList(huntAreaId, huntAreaGroups);
	}

	/**
	 * Filled lazily by getMyHuntGroups with ready groups the user is a member of. An empty result
	 * is not cached, so the loop runs again on the next call.
	 */
	public final ArrayList<HuntGroup> myHuntGroupsCache = new ArrayList<HuntGroup>();

	// Gets all joined hunt groups for the user
	public List<HuntGroup> getMyHuntGroups()
	{
		synchronized (this)
		{
			if (myHuntGroupsCache.isEmpty())
			{
				for (HuntGroupContainer c : huntGroupContainers)
				{
					c.updateReadyState();
					if (c.isHuntGroupReady() && c.getHuntGroup().isMember())
					{
						myHuntGroupsCache.add(c.getHuntGroup());
					}
				}
			}
			return new ArrayList<HuntGroup>(myHuntGroupsCache);
		}
	}

	public final ArrayList<HuntGroup> allHuntGroupsCache = new ArrayList<HuntGroup>();

	// Gets all known hunt groups
	public List<HuntGroup> getAllHuntGroups()
	{
		synchronized (this)
		{
			if (allHuntGroupsCache.isEmpty())
			{
				for (HuntGroupContainer c : huntGroupContainers)
				{
					c.updateReadyState();
					if (c.isHuntGroupReady())
					{
						allHuntGroupsCache.add(c.getHuntGroup());
					}
				}
			}
			return new ArrayList<HuntGroup>(allHuntGroupsCache);
		}
	}

	public final ArrayList<HuntGroup> startedHuntGroupsCache = new ArrayList<HuntGroup>();

	// Gets all joined and active hunt groups
	public List<HuntGroup> getMyStartedHuntGroups()
	{
		synchronized (this)
		{
			if (startedHuntGroupsCache.isEmpty())
			{
				for (HuntGroupContainer c : huntGroupContainers)
				{
					c.updateReadyState();
					if (c.isHuntGroupReady())
					{
						HuntGroup huntGroup = c.getHuntGroup();
						if (huntGroup.isMember() && !huntGroup.isFinished() && huntGroup.isStarted() && !huntGroup.hasLeft())
						{
							startedHuntGroupsCache.add(huntGroup);
						}
					}
				}
			}
			return new ArrayList<HuntGroup>(startedHuntGroupsCache);
		}
	}

	public final ArrayList<HuntGroup> plannedHuntGroupsCache = new ArrayList<HuntGroup>();

	// Gets all joined and future hunt groups
	public List<HuntGroup> getMyPlannedHuntGroups()
	{
		synchronized (this)
		{
			if (plannedHuntGroupsCache.isEmpty())
			{
				for (HuntGroupContainer c : huntGroupContainers)
				{
					c.updateReadyState();
					if (c.isHuntGroupReady())
					{
						HuntGroup huntGroup = c.getHuntGroup();
						if (huntGroup.isMember() && !huntGroup.isFinished() && !huntGroup.isStarted() && !huntGroup.hasLeft())
						{
							plannedHuntGroupsCache.add(huntGroup);
						}
					}
				}
			}
			return new ArrayList<HuntGroup>(plannedHuntGroupsCache);
		}
	}

	// Gets the hunt group corresponding to the passed id
	public HuntGroup getHuntGroupWithId(String huntGroupId)
	{
		HuntGroupContainer groupContainer = findContainerById(huntGroupId, huntGroupContainers);

		return groupContainer != null ? groupContainer.getHuntGroup() : null;
	}

	// Indicates ongoing process of retrieving groups
	public boolean loadInProgress()
	{
		return loadInProgress;
	}

	// Gets the progress of current ongoing retrieval process, querying remote data
	public float loadProgress()
	{
		return loadProgress;
	}

	// Gets the current active group (hunt or hunt area)
	public HCGroup getActiveGroup()
	{
		return this.activeGroup;
	}

	// Gets the currently active areagroup or group's areagroup. Null if no area present
	public HuntAreaGroup getActiveHuntAreaGroup()
	{
		HCGroup activeGroup = getActiveGroup();
		if (activeGroup == null)
		{
			return null;
		}

		if (activeGroup instanceof HuntAreaGroup)
		{
			return (HuntAreaGroup) activeGroup;
		}

		return getHuntAreaGroupWithId(((HuntGroup) activeGroup).getHuntAreaGroupId());
	}

	// Instructs to set the currently active group to the passed group
	public void setActiveGroup(HCGroup group)
	{
		if (group != null)
		{
			activeGroup = group;
		}
		else
		{
			// Active group has been cleared, try to retrieve a default group
			// First, see if current group was a hunt group whose hunt area is member of - then default to it
			if (activeGroup != null && activeGroup instanceof HuntGroup)
			{
				HuntAreaGroup huntAreaGroup = getHuntAreaGroupWithId(((HuntGroup) activeGroup).getHuntAreaGroupId());
				if (huntAreaGroup != null && huntAreaGroup.isMember())
				{
					activeGroup = huntAreaGroup;
				}
				else
				{
					activeGroup = null;
				}
			}
			else
			{
				activeGroup = null;
			}

			if (activeGroup == null)
			{
				// Then, see if the default hunt area from the preferences is one we are member of - then default to it
				activeGroup = getHuntAreaGroupWithId(WeHuntPreferences.instance().getDefaultHuntArea());
				// getHuntAreaGroupWithId returns null for a missing id, and a null fails the
				// instanceof test, so the next fallback runs.
				if (!(activeGroup instanceof HuntAreaGroup) || ((HuntAreaGroup) activeGroup).isMember() == false)
				{
					activeGroup = null;
				}

				if (activeGroup == null)
				{
					// Then, see if created default area is existing - then default it
					for (HuntAreaGroup g : getHuntAreaGroups())
					{
						if (g.isMember() && g.isCreator() && HUNT_AREA_DEFAULT_NAME.equals(g.getName(WeHuntApplication.getContext())))
						{
							activeGroup = g;
							break;
						}
					}

					if (activeGroup == null)
					{
						// Then, see if we have created an area - then default it
						for (HuntAreaGroup g : getHuntAreaGroups())
						{
							if (g.isMember() && g.isCreator())
							{
								activeGroup = g;
								break;
							}
						}
					}

					if (activeGroup == null)
					{
						// Then, see if we are member of one of the available areas - then default it
						for (HuntAreaGroup g : getHuntAreaGroups())
						{
							if (g.isMember())
							{
								activeGroup = g;
								break;
							}
						}
					}
				}
			}
		}

		// Only hunt areas are stored as the preferences default, so making a hunt group active
		// keeps the earlier default area. The change notification is posted even when the group
		// did not change.
		if (activeGroup instanceof HuntAreaGroup)
		{
			WeHuntPreferences.instance().setDefaultHuntArea(activeGroup.getEntityId());
		}
		NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_ACTIVE_GROUP_CHANGED_NOTIFICATION, activeGroup);

		scheduleSave();
	}

	// Loads the hunt with the passed id and schedules loading of its metadata
	public synchronized void addHuntWithId(String huntId)
	{
		// No single loads start while the events manager is loading member groups; the caller must
		// ask again later.
		if (eventsManager.isLoadingMemberGroups())
		{
			return;
		}

		// Dont add places that are already being added
		if (pendingGroupIds.contains(huntId))
		{
			return;
		}

		if (ignoredGroupIds.contains(huntId))
		{
			return;
		}

		// A group already registered with the events manager is not fetched again; only its
		// metadata load is queued.
		if (eventsManager.findRegisteredGroupWithId(huntId) != null)
		{
			scheduleMetaDataLoad(eventsManager.findRegisteredGroupWithId(huntId));
			return;
		}

		// Add to pending list to avoid duplicate operations
		pendingGroupIds.add(huntId);

		HuntDataManager selfref = this;
		HCGroup.loadById(huntId, EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
				(entity, success) -> selfref.onHuntGroupLoaded(huntId, entity, success),
				new HCEntity.HCLoadEntityRequestErrorDelegate()
				{
					@Override
					public void requestError(String groupId, Error error)
					{
						// Remove from pendinglist on error
						HuntDataManager.this.pendingGroupIds.remove(huntId);
						// The notification's object is this error delegate, not the manager, so
						// observers must not rely on it being the HuntDataManager.
						NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_GROUPS_CHANGED_NOTIFICATION, this);
					}
				});
	}

	// Instructs to retrieve new metadata objects from the server for a group that has already been registered and loaded
	public final void reloadGroupManagers(HCGroup group)
	{
		if (group == null)
		{
			return;
		}

		// Refresh status of group
		refreshGroup(group);

		// Reload metadata
		scheduleMetaDataLoad(group);

		// Reload detailed map features
		PoIManager poimgr = poiManagers.get(group.getEntityId());
		if (poimgr != null)
		{
			poimgr.reloadAllPoIs();
		}
		MapPolyManager polyMgr = mapPolyManagers.get(group.getEntityId());
		if (polyMgr != null)
		{
			polyMgr.reloadAllObjects();
		}
	}

	// Refreshes the group from the server
	public final void refreshGroup(HCGroup group)
	{
		if (group == null)
		{
			return;
		}

		// A failed refresh is not repeated.
		group.refreshWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY), null,
				null);
	}

	// Finds a known and tracked group with the passed id among hunt groups, hunt area groups and invites
	public HCGroup findExistingGroupWithId(String groupId)
	{
		HCGroup group;

		HuntGroupContainer groupContainer = findContainerById(groupId, huntGroupContainers);
		if (groupContainer != null)
		{
			return groupContainer.getHuntGroup();
		}

		// Return directly if we have found a real group, otherwise - continue the search
		group = findGroupInList(groupId, huntAreaGroups);
		if (group != null)
		{
			return group;
		}

		groupContainer = findContainerById(groupId, huntGroupInviteContainers);
		if (groupContainer != null)
		{
			return groupContainer.getHuntGroup();
		}

		return null;
	}

	// Gets the hunt group or hunt area group with the passed id
	public HCGroup getGroupWithId(String groupId)
	{
		// Searches huntGroups first and then huntAreaGroups.
		HCGroup res = getHuntGroupWithId(groupId);

		if (res != null)
		{
			return res;
		}

		return getHuntAreaGroupWithId(groupId);
	}

	// Returns existing poimanager if one can be found, otherwise creates and schedules load of server data
	public PoIManager getPoIManagerForGroupId(String groupId)
	{

		if (!SecurityManager.defaultSecurityManager().userIsSignedIn())
		{
			return null;
		}

		if (groupId == null)
		{
			return null;
		}

		// First, search for already registered and loaded manager
		if (poiManagers.get(groupId) != null)
		{
			return poiManagers.get(groupId);
		}

		// Check if a request has already been issued and in progress or loaded into requested managers
		if (pendingPoIManagers.get(groupId) != null)
		{
			return pendingPoIManagers.get(groupId);
		}

		// If no manager yet built, instruct reloading from server.
		PoIManager poimgr = new PoIManager(groupId);
		pendingPoIManagers.put(groupId, poimgr);

		// Instruct data reload from server.
		poimgr.reloadAllPoIs();

		scheduleSave();

		return poimgr;
	}

	// Returns existing trailmanager if one can be found, otherwise creates and schedules load of server data
	public MapPolyManager getPolyManagerForGroupId(String groupId)
	{
		if (!SecurityManager.defaultSecurityManager().userIsSignedIn())
		{
			return null;
		}

		// First, search for already registered and loaded manager
		if (mapPolyManagers.get(groupId) != null)
		{
			return mapPolyManagers.get(groupId);
		}

		// Check if a request has already been issued and in progress or loaded into requested managers
		if (pendingMapPolyManagers.get(groupId) != null)
		{
			return pendingMapPolyManagers.get(groupId);
		}

		// If no manager yet built, instruct reloading from server.
		MapPolyManager trailManager = new MapPolyManager(groupId);
		pendingMapPolyManagers.put(groupId, trailManager);

		// Instruct data reload from server.
		trailManager.reloadAllObjects();

		scheduleSave();

		return trailManager;
	}

	// Gets all poimanagers, both already loaded and loading ones.
	public List<PoIManager> getAllExistingPoIManagers()
	{
		List<PoIManager> res = new ArrayList<PoIManager>(poiManagers.values());
		res.addAll(pendingPoIManagers.values());
		return res;
	}

	// Gets all trailmanagers, both already loaded and loading ones.
	public List<MapPolyManager> getAllExistingTrailManagers()
	{
		List<MapPolyManager> res = new ArrayList<MapPolyManager>(mapPolyManagers.values());
		res.addAll(pendingMapPolyManagers.values());
		return res;
	}

	// Creates and maintains a gpsmanager for the specified device
	public synchronized GPSDeviceLocationsManager getDeviceLocationsManagerForHuntGroupAndDevice(HuntGroup huntGroup, String gpsId)
	{
		String key = buildManagerKey(huntGroup, gpsId);
		GPSDeviceLocationsManager existingManager = key != null ? deviceLocationsManagers.get(key) : null;
		if (existingManager == null)
		{
			LocationsCache cache = new LocationsCache(key, DEVICE_LOCATIONS_CACHE_NAME, CACHE_MAX_AGE_MS);

			HuntGPSDeviceLocationsManagerLoader loader = new HuntGPSDeviceLocationsManagerLoader(huntGroup);
			GPSDeviceLocationsManager manager = new GPSDeviceLocationsManager(gpsId, cache, loader);
			deviceLocationsManagers.put(key, manager);

			existingManager = manager;
		}
		return existingManager;
	}

	/**
	 * Loads one device's GPS points for the group captured at construction, using the optional
	 * date bounds, a result limit and ordering on timestamp.
	 */
	public static class HuntGPSDeviceLocationsManagerLoader implements GPSDeviceLocationsManager.GPSDeviceLocationsLoader
	{
		public final HuntGroup group;
		public String groupId;

		public HuntGPSDeviceLocationsManagerLoader(HuntGroup group)
		{
			this.group = group;
			if (group != null)
			{
				this.groupId = group.getEntityId();
			}
		}

		@Override
		public void loadLocations(String objectId, Date dateFromFilter, Date dateToFilter, int limit, GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult delegate)
		{
			HCQuery<HuntGPSLocation> query = new HCQuery<HuntGPSLocation>("objects", "HuntGPSLocation");
			query.wherePropertyEqualToValue("groupId", this.groupId);
			query.wherePropertyEqualToValue("gpsId", objectId);
			if (dateFromFilter != null)
			{
				query.wherePropertyGreaterThanOrEqualToValue("timestamp", dateFromFilter);
			}
			if (dateToFilter != null)
			{
				query.wherePropertyLessThanOrEqualToValue("timestamp", dateToFilter);
			}
			query.limit(limit);

			query.orderByProperty("timestamp", false);
			query.executeWithOptions(HuntGPSLocation.class, EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_NORMAL_NETWORK_PRIORITY), (hquery, results, loadmre) -> onLocationsLoaded(delegate, hquery, results, loadmre),
					(failedQuery, error) -> sendQueryFailure(delegate, failedQuery, error));
		}

		/**
		 * Maps each HuntGPSLocation to its location and hands the copy to the delegate on the main
		 * looper. The failure path calls the delegate directly on the thread the query used.
		 */
		private static void onLocationsLoaded(final GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult delegate, HCQuery query, List results, HCQuery.LoadMoreResults loadMore)
		{
			ArrayList resultCopy = new ArrayList(results.size());

			for (HuntGPSLocation res : (List<HuntGPSLocation>) results)
			{
				resultCopy.add(res.getLocation());
			}

			new Handler(Looper.getMainLooper()).post(new LocationsResultRunnable(delegate, resultCopy));
		}

		// Delivers the loaded locations to the delegate
		private static class LocationsResultRunnable implements Runnable
		{
			private ArrayList results;
			private final GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult delegate;

			public LocationsResultRunnable(final GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult delegate, ArrayList results)
			{
				this.results = results;
				this.delegate = delegate;
			}

			@Override
			public void run()
			{
				sendLocationsResultCopy(delegate, results);
			}
		}

		private static void sendLocationsResultCopy(GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult delegate, ArrayList results)
		{
			delegate.locationsLoaded(results, null);
		}

		private static void sendQueryFailure(GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult delegate, HCQuery query, Error error)
		{
			delegate.locationsLoaded(null, error);
		}
	}

	/**
	 * Returns null for a null group; otherwise applies KEY_FORMAT to the group id and gpsId.
	 */
	public final String buildManagerKey(HuntGroup huntGroup, String gpsId)
	{
		if (huntGroup == null)
		{
			return null;
		}
		return String.format(KEY_FORMAT, huntGroup.getEntityId(), gpsId);
	}

	// Whether the cache has been loaded from disk
	public boolean cacheLoaded()
	{
		return cacheLoadedFlag;
	}

	// gets the event manager driving the entity retrieval
	public HCEventsManager getEventsManager()
	{
		return this.eventsManager;
	}

	/**
	 * Drops any queued save, lets the looper quit safely, then waits for the thread to end.
	 * Clearing the three fields makes the next scheduleSave build a new thread and runnable.
	 */
	public void stopHandlerThread()
	{
		if (handlerThread != null)
		{
			saveHandler.removeCallbacksAndMessages(null);
			Looper looper = handlerThread.getLooper();
			if (looper != null)
			{
				looper.quitSafely();
			}
			handlerThread.interrupt();
			try
			{
				handlerThread.join();
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag so that code further up still sees the interruption.
				Thread.currentThread().interrupt();
			}

			saveHandler = null;
			handlerThread = null;
			saveRunnable = null;
		}
	}

	public Runnable saveRunnable = null;

	/**
	 * The first call creates the background thread and posts a runnable that re-posts itself every
	 * 1000 ms and writes only when saveScheduled is set. For example, five calls within one second
	 * produce a single write.
	 */
	public final void scheduleSave()
	{
		synchronized (saveScheduled)
		{
			if (cacheKey == null)
			{
				return;
			}
			if (saveHandler == null)
			{
				handlerThread = new HandlerThread("WeHunt-SaveCacheHandlerThread");
				handlerThread.setPriority(Thread.MAX_PRIORITY);
				handlerThread.start();
				saveHandler = new Handler(handlerThread.getLooper());
			}
			saveScheduled = true;

			// Not-ui blocking storage of the object once/second if there are changes in it
			if (saveRunnable == null)
			{
				saveRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						synchronized (saveScheduled)
						{
							try
							{
								if (saveScheduled)
								{
									saveCache();
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							finally
							{
								saveScheduled = false;
								// Re-posting in finally keeps the loop alive when saveCache
								// throws.
								saveHandler.postDelayed(this, 1000);
							}
						}
					}
				};
				saveHandler.post(saveRunnable);
			}
		}
	}

	/**
	 * Empties the five lazy lists under the same monitor the getters use, so the next getter call
	 * rebuilds them from the live collections.
	 */
	public final void clearCachedLists()
	{
		synchronized (this)
		{
			myHuntGroupsCache.clear();
			allHuntGroupsCache.clear();
			startedHuntGroupsCache.clear();
			plannedHuntGroupsCache.clear();
			huntAreaGroupsCache.clear();
		}
	}

	/**
	 * Does nothing while signed out. Ready, finished hunts whose metadata was last updated more
	 * than 30 days ago are dropped from the live list and added to ignoredGroupIds, so later loads
	 * skip them. For example, an update 31 days old is pruned, while a hunt without metadata
	 * counts as updated now and is kept.
	 */
	public final synchronized void saveCache()
	{
		if (SecurityManager.defaultSecurityManager().userIsSignedIn() == false)
		{
			return;
		}

		// Re-create lists
		clearCachedLists();

		CachedData data = new CachedData();
		data.huntAreaGroups = new ArrayList<HuntAreaGroup>(huntAreaGroups);

		data.huntGroupsContainers = new ArrayList<HuntGroupContainer>();
		if (huntGroupContainers != null)
		{
			for (HuntGroupContainer container : huntGroupContainers)
			{
				long cutOff = 1000L * 60 * 60 * 24 * 30; //30 days
				HCObject metaData = container.getHuntGroup().getMetaDataObject();
				long now = new Date().getTime();
				long groupAge = metaData != null ? metaData.getUpdated().getTime() : now;
				long threshold = now - cutOff;
				if (container.isHuntGroupReady() && container.getHuntGroup().isFinished() && groupAge < threshold)
				{
					if (ignoredGroupIds.contains(container.getHuntGroup().getEntityId()) == false)
					{
						ignoredGroupIds.add(container.getHuntGroup().getEntityId());
					}
					huntGroupContainers.remove(container);
				}
				else
				{
					data.huntGroupsContainers.add(container);
				}
			}
		}
		data.huntGroupInvitesContainers = new ArrayList<HuntGroupContainer>(huntGroupInviteContainers);
		data.staleGroupIds = new ArrayList<String>(staleGroupIds);
		data.ignoredGroupIds = new ArrayList<String>(ignoredGroupIds);

		data.poiManagers = new HashMap<String, PoIManager>();
		try
		{
			if (poiManagers != null)
			{
				// HashMap.clone is shallow, so these are the live PoIManager objects, and their
				// reload flag is also cleared in memory.
				data.poiManagers = (HashMap<String, PoIManager>) poiManagers.clone();

				for (Map.Entry<String, PoIManager> poiMgrEntry : data.poiManagers.entrySet())
				{
					if (poiMgrEntry != null)
					{
						PoIManager pm = poiMgrEntry.getValue();
						if (pm != null)
						{
							// Store state of reloading as false - in case of restore, all reloading must be invoked new
							pm.setReloadInProgress(false);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		data.activeGroup = activeGroup;
		try
		{
			DiskStore.cacheInstance().storeSynchronous(data, cacheKey, null, WeHuntApplication.getContext());
		}
		catch (IOException e)
		{
			// Removing the entry after a failed write means the next load finds no snapshot rather
			// than an older one.
			DiskStore.cacheInstance().removeFromStore(cacheKey, WeHuntApplication.getContext());
		}
	}

	/**
	 * A null id returns null. Otherwise the first group with an equal non-null entity id is
	 * returned.
	 */
	public final HCGroup findGroupInList(String id, List<? extends HCGroup> list)
	{
		if (id == null)
		{
			return null;
		}
		for (HCGroup item : list)
		{
			if (item != null && item.getEntityId() != null && item.getEntityId().equals(id))
			{
				return item;
			}
		}

		return null;
	}

	/**
	 * String.equals(null) is false, so a null id returns null. Each container in the list must
	 * hold a group with a non-null entity id.
	 */
	public final HuntGroupContainer findContainerById(String id, CopyOnWriteArrayList<HuntGroupContainer> list)
	{
		for (HuntGroupContainer item : list)
		{
			if (item.getHuntGroup().getEntityId().equals(id))
			{
				return item;
			}
		}

		return null;
	}

	/**
	 * Member containers are searched before invites. processLoadedObjects uses this to keep
	 * hunt_area entities that a known hunt refers to.
	 */
	public final HuntGroupContainer findContainerByHuntAreaId(String huntareaid)
	{
		if (huntareaid == null)
		{
			return null;
		}
		for (HuntGroupContainer c : huntGroupContainers)
		{
			if (huntareaid.equals(c.getHuntGroup().getHuntAreaGroupId()))
			{
				return c;
			}
		}
		for (HuntGroupContainer c : huntGroupInviteContainers)
		{
			if (huntareaid.equals(c.getHuntGroup().getHuntAreaGroupId()))
			{
				return c;
			}
		}

		return null;
	}

	/**
	 * The active group is re-checked after each add, so a running hunt in the active area can
	 * become active right away.
	 */
	public final void addGroupContainer(HuntGroup huntGroup)
	{
		addContainer(new HuntGroupContainer(huntGroup, this));
		autoSelectActiveGroup(huntGroup);
	}

	/**
	 * Acts only while no hunt group is active. A started, unfinished, not-left member hunt becomes
	 * active when its area id equals the active group's id; for example, with area A active, a
	 * running hunt in A replaces A.
	 */
	public final void autoSelectActiveGroup(HuntGroup group)
	{
		// Check for auto-selection of hunt group if in progress
		if (this.getActiveGroup() instanceof HuntGroup == false)
		{
			if (group.isMember() && group.isStarted() && !group.isFinished() && group.hasLeft() == false)
			{

				// If there is no active group in progress, but an upcoming group's area is active - we select it
				if (this.getActiveGroup() != null && this.getActiveGroup().getEntityId().equals(group.getHuntAreaGroupId()))
				{
					setActiveGroup(group);
				}
			}
		}
	}

	public boolean hasScheduledLoadMetaDataForGroup(HCGroup group)
	{
		return scheduledMetaDataGroups.contains(group);
	}

	// Schedule loading of metadata for the specified group, unless load is already scheduled
	// Returns true if scheduled load was arranged, false if load was not scheduled for one reason or another.
	public final Boolean scheduleMetaDataLoad(HCGroup group)
	{
		if (SecurityManager.defaultSecurityManager().userIsSignedIn() == false)
		{
			return false;
		}
		// Don't reschedule already queued groups
		if (hasScheduledLoadMetaDataForGroup(group))
		{
			return false;
		}

		// If we do not know this group and it has not been previously marked as ignore - we want to force a load
		if (!staleGroupIds.contains(group.getEntityId()))
		{
			if (findExistingGroupWithId(group.getEntityId()) != null || ignoredGroupIds.contains(group.getEntityId()))
			{
				return false;
			}
		}

		scheduledMetaDataGroups.add(group);
		// Removing the pending message before re-sending debounces the batch: each new group
		// pushes the run back to 750 ms after the latest call.
		messageHandler.removeMessages(PERFORM_PENDING_GROUP_METADATA_OBJECTS_LOAD_MESSAGE);
		Message msg = messageHandler.obtainMessage(PERFORM_PENDING_GROUP_METADATA_OBJECTS_LOAD_MESSAGE, this);
		messageHandler.sendMessageDelayed(msg, 750);
		return true;
	}

	/**
	 * Queues every member and invited group that is not yet tracked. If none was queued, loading
	 * is marked finished. Stale groups then have their managers reloaded, and reloadGroupManagers
	 * ignores the null returned for ids that are no longer tracked.
	 */
	public void scheduleMissingGroups()
	{
		Boolean added = false;
		for (HCGroup group : eventsManager.getMemberGroups())
		{
			if (scheduleMetaDataLoad(group))
			{
				added = true;
			}
		}
		for (HCGroup group : eventsManager.getInvitedToGroups())
		{
			if (scheduleMetaDataLoad(group))
			{
				added = true;
			}
		}

		if (!added)
		{
			loadInProgress = false;
			NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_LOAD_IN_PROGRESS_CHANGED_NOTIFICATION, this);
		}
		for (String groupId : staleGroupIds)
		{
			reloadGroupManagers(findExistingGroupWithId(groupId));
		}
	}

	/**
	 * Builds a JSON array string of up to 25 ids, for example ["a","b"], and sends it to the
	 * server function. The sent groups leave the queue before the request, so they can be queued
	 * again, and any remainder gets its own message 750 ms later.
	 */
	public void loadGroupObjectsBatch()
	{
		if (scheduledMetaDataGroups.size() == 0)
		{
			return;
		}

		loadInProgress = true;

		StringBuilder ids = new StringBuilder("[");

		int count = 0;
		for (final HCGroup group : scheduledMetaDataGroups)
		{
			if (count > 0)
			{
				ids.append(",");
			}
			ids.append("\"");
			ids.append(group.getEntityId());
			ids.append("\"");

			count++;
			if (count >= 25)
			{
				break;
			}
		}
		ids.append("]");

		// Keep a copy of the requested groups for handling the result
		final List<HCGroup> pending = new ArrayList<HCGroup>(scheduledMetaDataGroups.subList(0, count));
		// Remove the requested groups from scheduledMetaDataGroups to allow requeuing of them
		scheduledMetaDataGroups.removeAll(pending);
		if (!scheduledMetaDataGroups.isEmpty())
		{
			Message nextMsg = messageHandler.obtainMessage(PERFORM_PENDING_GROUP_METADATA_OBJECTS_LOAD_MESSAGE, this);
			messageHandler.sendMessageDelayed(nextMsg, 750);
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("groupIds", ids.toString());

		HCFunction.executeFunctionWithName(LOAD_GROUP_OBJECTS_FUNCTION, params, new HCFunction.FunctionDelegate()
		{
			@Override
			public void functionExecutionError(Error error)
			{
				// Re-queued groups pass through scheduleMetaDataLoad's checks again, so a group
				// that became known meanwhile is not requested again.
				for (HCGroup group : pending)
				{
					scheduleMetaDataLoad(group);
				}
			}

			@Override
			public void functionExecutionSuccessful(String functionName, byte[] result)
			{
				// scheduleMissingGroups afterwards queues anything still untracked and clears
				// loadInProgress once nothing more needs loading.
				processLoadedObjects(result, pending, null);
				scheduleMissingGroups();
			}
		});

		NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_LOAD_IN_PROGRESS_CHANGED_NOTIFICATION, this);
	}

	/**
	 * Returns false when signed out, when result is null, or when the JSON has no "entities"
	 * array. Otherwise each entity is matched by parentId to a requested group and filed by type,
	 * and the method returns true. The list caches are cleared first, even on the early returns.
	 */
	public final Boolean processLoadedObjects(byte[] result, List<HCGroup> groupsBeingLoaded, Error error)
	{
		// Clear list caches
		clearCachedLists();

		if (SecurityManager.defaultSecurityManager().userIsSignedIn() == false)
		{
			return false;
		}

		if (result == null)
		{
			return false;
		}

		JSONObject response = null;
		try
		{
			response = new JSONObject(new String(result, StandardCharsets.UTF_8));
		}
		catch (JSONException e)
		{
			return false;
		}
		JSONArray entities = null;
		try
		{
			entities = response.getJSONArray(ENTITIES_KEY);
		}
		catch (JSONException e)
		{
			return false;
		}
		if (entities == null)
		{
			return false;
		}

		for (int i = 0; i < entities.length(); ++i)
		{
			try
			{
				JSONObject entity = entities.getJSONObject(i);
				String parentId = entity.getString(PARENT_ID_KEY);

				HCGroup group = findGroupInList(parentId, groupsBeingLoaded);
				if (group == null)
				{
					// Entities whose parentId is not one of this batch's groups are skipped.
					continue;
				}

				String type = entity.getString(TYPE_KEY);
				List<HCGroup> invitedGroups = eventsManager.getInvitedToGroups();
				List<HCGroup> memberOfGroups = eventsManager.getMemberGroups();
				Boolean isInvited = findGroupInList(parentId, invitedGroups) != null;
				Boolean isMember = findGroupInList(parentId, memberOfGroups) != null;
				Boolean isHuntAreaReference = findContainerByHuntAreaId(parentId) != null;
				// Invites are checked before the plain hunt case, so an invited hunt becomes an
				// invite container and never a member container.
				if (isInvited && type.equals(HUNT_TYPE))
				{
					HuntGroup g = HuntGroup.create();
					g.copyDataFrom(group);
					g.setMetaDataObject(new HCObject(entity));
					addInviteContainer(g);
				}
				else if (type.equals(HUNT_TYPE))
				{
					HuntGroupContainer container = findContainerById(parentId, huntGroupContainers);
					HCObject data = new HCObject(HUNT_TYPE);
					data.setJSONData(entity);
					data.setDirty(false);
					if (container == null)
					{
						HuntGroup hg = HuntGroup.create();
						hg.copyDataFrom(group);
						// Un-ignoring the hunt's area id lets the area load that readiness starts
						// pass scheduleMetaDataLoad's ignored check.
						ignoredGroupIds.remove(hg.getHuntAreaGroupId());
						hg.setMetaDataObject(data);
						addContainer(new HuntGroupContainer(hg, this));
					}
					else
					{
						container.getHuntGroup().setMetaDataObject(data);
					}
				}
				else if ((isMember || isHuntAreaReference) && type.equals(HUNT_AREA_TYPE))
				{
					HuntAreaGroup g = (HuntAreaGroup) findGroupInList(parentId, huntAreaGroups);
					if (g == null)
					{
						g = HuntAreaGroup.create();
						g.copyDataFrom(group);
					}
					g.setMetaDataObject(new HCObject(entity));

					addHuntAreaGroup(g);
				}
				else
				{
					ignoredGroupIds.add(group.getEntityId());
				}

				try
				{
					// An "unknown_object" group, which the branch above added to ignoredGroupIds,
					// is retried after 20 s, at most 10 times per id. For example, on the tenth
					// response loadAttemptCounts reaches 10, and the eleventh response schedules
					// no further retry.
					if (type.equals("unknown_object"))
					{
						Integer attempts = loadAttemptCounts.get(group.getEntityId());
						if (attempts == null)
						{
							attempts = 0;
						}
						if (attempts < 10)
						{
							attempts += 1;
							loadAttemptCounts.put(group.getEntityId(), attempts);
							//Do another attempt at loading the group meta after some delay (the object will not be in the pending list anymore)
							new Handler(Looper.getMainLooper()).postDelayed(() -> retryIgnoredGroup(group), 20000);
						}

					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// A response for the group clears its stale mark, so later scheduleMetaDataLoad
				// calls treat it as a normal known group.
				staleGroupIds.remove(group.getEntityId());
			}
			catch (JSONException | IllegalStateException ignored)
			{
			}
		}

		scheduleSave();

		updateLoadProgress();

		return true;
	}

	/**
	 * Un-ignoring first is needed, or scheduleMetaDataLoad would refuse a group that is not stale.
	 */
	private void retryIgnoredGroup(HCGroup group)
	{
		ignoredGroupIds.remove(group.getEntityId());
		scheduleMetaDataLoad(group);
	}

	// Updates the readiness of the containers and notifies if any of them became ready
	public final void notifyContainerReadinessChanged()
	{
		boolean membersUpdated = updateContainersReady(huntGroupContainers);
		boolean invitesUpdated = updateContainersReady(huntGroupInviteContainers);

		if (membersUpdated)
		{
			NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_GROUPS_CHANGED_NOTIFICATION, this);
		}

		if (invitesUpdated)
		{
			NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_GROUP_INVITES_CHANGED_NOTIFICATION, this);
		}
	}

	/**
	 * Only containers that are not yet ready are re-checked, so this never turns a ready container
	 * back to not ready.
	 */
	public final boolean updateContainersReady(CopyOnWriteArrayList<HuntGroupContainer> huntGroupContainers2)
	{
		boolean updated = false;
		for (HuntGroupContainer container : huntGroupContainers2)
		{
			if (container.isHuntGroupReady() == false)
			{
				container.updateReadyState();
				if (container.isHuntGroupReady())
				{
					updated = true;
				}
			}
		}

		return updated;
	}

	/**
	 * A duplicate id changes nothing. A new area may complete hunts waiting on it, so readiness is
	 * re-checked before the area is registered with the events manager.
	 */
	public final void addHuntAreaGroup(HuntAreaGroup huntAreaGroup)
	{
		if (findGroupInList(huntAreaGroup.getEntityId(), huntAreaGroups) == null)
		{
			clearCachedLists();
			huntAreaGroups.add(huntAreaGroup);
			scheduleSave();
			NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_AREA_GROUPS_CHANGED_NOTIFICATION, this);

			notifyContainerReadinessChanged();

			eventsManager.registerGroup(huntAreaGroup);
		}
	}

	/**
	 * Tracked entries divided by member plus invited groups; for example, 3 entries over 5 groups
	 * gives 0.6. With no groups the float division gives NaN when nothing is tracked and Infinity
	 * otherwise.
	 */
	public final void updateLoadProgress()
	{
		int totalNumberOfGroups = eventsManager.getMemberGroups().size() + eventsManager.getInvitedToGroups().size();
		int progress = huntGroupContainers.size() + huntAreaGroups.size() + huntGroupInviteContainers.size();
		loadProgress = ((float) progress) / totalNumberOfGroups;
		NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_LOAD_PROGRESS_CHANGED_NOTIFICATION, this);
	}

	/**
	 * A container already in the list changes nothing. For a ready hunt that is running, a
	 * synthetic "started" change from "0" to "1" is posted, so observers, including this manager's
	 * own state handler, react as if it had just started.
	 */
	public final void addContainer(HuntGroupContainer container)
	{
		if (container == null)
		{
			return;
		}
		if (huntGroupContainers.contains(container) == false)
		{
			clearCachedLists();
			huntGroupContainers.add(container);
			addGroupListeners(container.getHuntGroup());
			if (container.isHuntGroupReady())
			{
				if (container.getHuntGroup().isStarted() && !container.getHuntGroup().isFinished())
				{
					NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_GROUPS_CHANGED_NOTIFICATION, this);
					HashMap<String, String> usrInfo = new HashMap<String, String>();
					usrInfo.put("huntGroupId", container.getHuntGroup().getEntityId());
					usrInfo.put("propertyName", "started");
					usrInfo.put("newValue", "1");
					usrInfo.put("oldValue", "0");
					NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_GROUP_STATE_CHANGED_NOTIFICATION, this, usrInfo);
				}
				NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_GROUPS_CHANGED_NOTIFICATION, this);
			}
		}
	}

	// Handles state changes of hunt groups and loading state changes of the events manager
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		if (event.getSource() instanceof HuntGroup)
		{
			// Changed object is a huntgroup
			HuntGroup hg = (HuntGroup) event.getSource();
			if (activeGroup != null && activeGroup.equals(hg))
			{
				// When the active hunt finishes, an area group the user is not a member of is
				// dropped, and the active group falls back through setActiveGroup's chain.
				if (event.getPropertyName().equals("finished"))
				{
					if (hg.isFinished())
					{
						HuntAreaGroup hag = getHuntAreaGroupWithId(hg.getHuntAreaGroupId());
						if (hag != null && hag.isMember() == false)
						{
							clearCachedLists();
							huntAreaGroups.remove(hag);
						}
						setActiveGroup(null);
					}
				}
				else
				{
					// Setting the same group again re-posts the active-group notification and
					// queues a save after a "started" or "paused" change.
					setActiveGroup(activeGroup);
				}
			}
			NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_GROUPS_CHANGED_NOTIFICATION, this);
			HashMap<String, Object> usrInfo = new HashMap<String, Object>();
			usrInfo.put("huntGroupId", hg.getEntityId());
			usrInfo.put("propertyName", event.getPropertyName());
			usrInfo.put("newValue", event.getNewValue());
			usrInfo.put("oldValue", event.getOldValue());
			NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_GROUP_STATE_CHANGED_NOTIFICATION, this, usrInfo);
		}
		else
		{
			// Changed object is the events manager.
			if (event.getSource() == eventsManager && eventsManager.isLoadingMemberGroups() == false)
			{
				// Containers checked while loading was running stayed not ready, so they are
				// re-checked once loading ends.
				notifyContainerReadinessChanged();
			}
		}
	}

	// Adds change listeners to enable persisting and prompting changes in hunt group states
	public final void addGroupListeners(HuntGroup huntGroup)
	{

		huntGroup.addPropertyChangeListener("started", this);
		huntGroup.addPropertyChangeListener("finished", this);
		huntGroup.addPropertyChangeListener("paused", this);
	}

	public final void removeGroupListeners(HuntGroup huntGroup)
	{

		huntGroup.removePropertyChangeListenerForProperty("started", this);
		huntGroup.removePropertyChangeListenerForProperty("finished", this);
		huntGroup.removePropertyChangeListenerForProperty("paused", this);
	}

	// registers a new group tracked by the recipient or loads external data to persist it
	public final void registerMemberGroup(HCGroup group)
	{
		HuntGroupContainer container = findContainerById(group.getEntityId(), huntGroupInviteContainers);
		if (container != null)
		{
			addContainer(container);
			autoSelectActiveGroup(container.getHuntGroup());
		}

		if (group instanceof HuntGroup)
		{
			addGroupContainer((HuntGroup) group);
		}
		if (group instanceof HuntAreaGroup)
		{
			addHuntAreaGroup((HuntAreaGroup) group);
		}

		// false also covers groups that are already known, so those take the path that refreshes
		// readiness and notifies instead of waiting for a batch.
		Boolean isScheduled = scheduleMetaDataLoad(group);
		if (isScheduled == false)
		{
			HCEntity foundGroup = findExistingGroupWithId(group.getEntityId());
			if (foundGroup instanceof HuntGroup)
			{
				HuntGroupContainer containerToUpdate = findContainerById(foundGroup.getEntityId(), huntGroupContainers);
				if (containerToUpdate != null)
				{
					containerToUpdate.updateReadyState();
				}
				NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_GROUPS_CHANGED_NOTIFICATION, this);
			}
			if (foundGroup instanceof HuntAreaGroup)
			{
				NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_AREA_GROUPS_CHANGED_NOTIFICATION, this);
			}
		}
	}

	// Registers the notification observers and the loading listener of the events manager
	public final void registerNotificationObservers()
	{
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleSignedInStatusChangedNotification", new Class[] { NSNotification.class }),
				"SecurityManagerSignedInStatusChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleMemberGroupsStateInitializedNotification", new Class[] { NSNotification.class }),
				"HCEventsManagerStateInitialized", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleMemberGroupAddedNotification", new Class[] { NSNotification.class }),
				"HCEventsManagerMemberGroupAdded", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleGroupRemovedNotification", new Class[] { NSNotification.class }),
				"HCEventsManagerMemberGroupRemoved", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleInvitedToGroupNotification", new Class[] { NSNotification.class }),
				"HCEventsManagerInvitedToGroup", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleInviteRemovedNotification", new Class[] { NSNotification.class }),
				"HCEventsManagerInviteRemoved", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleGroupRemovedNotification", new Class[] { NSNotification.class }),
				"HCEventsManagerGroupDeleted", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleMemberGroupUpdatedNotification", new Class[] { NSNotification.class }),
				"HCEventsManagerGroupUpdated", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleObjectUpdatedNotification", new Class[] { NSNotification.class }),
				"HCEventsManagerObjectUpdated", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleStaleGroupNotification", new Class[] { NSNotification.class }),
				"HCEventsManagerStaleGroup", null);
		// The manager observes its own state-change notification so that a hunt starting can be
		// auto-selected.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntGroupStateChangedNotification", new Class[] { NSNotification.class }),
				HUNT_DATA_MANAGER_HUNT_GROUP_STATE_CHANGED_NOTIFICATION, null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePoILoadFinishedNotification", new Class[] { NSNotification.class }),
				"PoIManagerPoILoadFinished", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePoIAddedNotification", new Class[] { NSNotification.class }), "PoIManagerPoIAdded",
				null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePoIUpdatedNotification", new Class[] { NSNotification.class }), "PoIManagerPoIUpdated",
				null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePoIRemovedNotification", new Class[] { NSNotification.class }), "PoIManagerPoIRemoved",
				null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePolyLoadFinishedNotification", new Class[] { NSNotification.class }),
				"PolyManagerLoadFinished", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleEntitySavedNotification", new Class[] { NSNotification.class }), "HCEntitySaved",
				null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleEntityRefreshedNotification", new Class[] { NSNotification.class }),
				"HCEntityRefreshed", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleObjectsStoreUpdated", new Class[] { NSNotification.class }),
				"objectsStoreUpdatedNotification", null);
		eventsManager.addPropertyChangeListener("isLoadingMemberGroups", this);
	}

	// performs management of a new state with a change in an aspect of a hunt - poiloading completed 
	public void handlePoILoadFinishedNotification(NSNotification notification)
	{
		PoIManager poiManager = (PoIManager) notification.object();
		if (poiManager == null)
		{
			return;
		}

		pendingPoIManagers.remove(poiManager.getGroupId());
		poiManagers.put(poiManager.getGroupId(), poiManager);

		scheduleSave();
	}

	// performs management of a new state with a change in an aspect of a hunt - a poi has been added
	public void handlePoIAddedNotification(NSNotification notification)
	{
		scheduleSave();
	}

	// performs management of a new state with a change in an aspect of a hunt - a poi has been updated
	public void handlePoIUpdatedNotification(NSNotification notification)
	{
		scheduleSave();
	}

	// performs management of a new state with a change in an aspect of a hunt - a poi has been purged
	public void handlePoIRemovedNotification(NSNotification notification)
	{
		scheduleSave();
	}

	// Loads the cache and the groups of the signed-in user
	public final void startSession()
	{
		if (SecurityManager.defaultSecurityManager().userIsSignedIn() == false)
		{
			return;
		}

		initialLoad = true;

		loadFromDiskStore();

		scheduleMissingGroups();

		notifyContainerReadinessChanged();

		loadMemberGroups();
	}

	// handles a group for which data has been detected to be updated - prompts dependencies to change state for it
	public void handleMemberGroupUpdatedNotification(NSNotification notification)
	{
		HCGroup newData = (HCGroup) notification.object();
		HCEntity existing = findExistingGroupWithId(newData.getEntityId());
		if (existing != null)
		{
			existing.copyDataFrom(newData);
			scheduleSave();
		}
	}

	// Applies an updated metadata object to its group
	public void handleObjectUpdatedNotification(NSNotification notification)
	{
		if ((notification.object() instanceof HCObject) == false)
		{
			return;
		}

		applyMetaDataObject((HCObject) notification.object());
	}

	// handles a group being stale - prompts reloading and state changing in relevant inner structures
	public void handleStaleGroupNotification(NSNotification notification)
	{
		HCGroup group = (HCGroup) notification.object();
		if (staleGroupIds.contains(group.getEntityId()))
		{
			// already processed
			return;
		}
		HCGroup existingGroup = findExistingGroupWithId(group.getEntityId());
		if (existingGroup != null)
		{
			staleGroupIds.add(existingGroup.getEntityId());
			scheduleSave();
		}

		reloadGroupManagers(existingGroup);
	}

	// performs management of a new state with a change in an aspect of a hunt - a poly load has finished
	public void handlePolyLoadFinishedNotification(NSNotification notification)
	{
		MapPolyManager trailManager = (MapPolyManager) notification.object();
		if (trailManager == null)
		{
			return;
		}

		pendingMapPolyManagers.remove(trailManager.getGroupId());
		mapPolyManagers.put(trailManager.getGroupId(), trailManager);

		scheduleSave();
	}

	// Loads the cached state from disk and restores the active group
	public final void loadFromDiskStore()
	{

		CachedData res = null;
		synchronized (saveScheduled)
		{
			if (saveScheduled)
			{
				saveCache();
				saveScheduled = false;
			}
		}

		// Clear all lists to make sure they get recreated
		clearCachedLists();

		if (cacheKey == null)
		{
			return;
		}
		try
		{
			// A failed or incompatible read deletes the stored entry and leaves res null, so the
			// live state is kept.
			res = (CachedData) DiskStore.cacheInstance().getFromStore(cacheKey, WeHuntApplication.getContext());
		}
		catch (Exception e)
		{
			DiskStore.cacheInstance().removeFromStore(cacheKey, WeHuntApplication.getContext());
		}

		if (res != null)
		{
			if (res.huntGroupsContainers != null)
			{
				// Restored containers replace the live ones, and their hunt groups get the
				// property listeners again.
				huntGroupContainers = new CopyOnWriteArrayList<HuntGroupContainer>(res.huntGroupsContainers);
			}

			if (huntGroupContainers != null)
			{
				for (HuntGroupContainer g : huntGroupContainers)
				{
					addGroupListeners(g.getHuntGroup());
				}
			}
			else
			{
				huntGroupContainers = new CopyOnWriteArrayList<HuntGroupContainer>();
			}

			if (res.huntAreaGroups != null)
			{
				huntAreaGroups = new CopyOnWriteArrayList<HuntAreaGroup>(res.huntAreaGroups);
			}
			if (huntAreaGroups == null)
			{
				huntAreaGroups = new CopyOnWriteArrayList<HuntAreaGroup>();
			}

			if (res.huntGroupInvitesContainers != null)
			{
				huntGroupInviteContainers = new CopyOnWriteArrayList<HuntGroupContainer>(res.huntGroupInvitesContainers);
			}
			if (huntGroupInviteContainers == null)
			{
				huntGroupInviteContainers = new CopyOnWriteArrayList<HuntGroupContainer>();
			}

			if (res.staleGroupIds != null)
			{
				staleGroupIds = new CopyOnWriteArrayList<String>(res.staleGroupIds);
			}
			if (staleGroupIds == null)
			{
				staleGroupIds = new CopyOnWriteArrayList<String>();
			}

			if (res.ignoredGroupIds != null)
			{
				ignoredGroupIds = new CopyOnWriteArrayList<String>(res.ignoredGroupIds);
			}
			if (ignoredGroupIds == null)
			{
				ignoredGroupIds = new CopyOnWriteArrayList<String>();
			}

			poiManagers = res.poiManagers;
			if (poiManagers == null)
			{
				poiManagers = new HashMap<String, PoIManager>();
			}

			// Poly managers are not stored, so they start empty and are rebuilt on demand by
			// getPolyManagerForGroupId.
			mapPolyManagers = new HashMap<String, MapPolyManager>();

			// The active group is matched by id, first among area groups and then among unfinished
			// hunts; a matching hunt replaces an area match, and each match posts its own
			// notification.
			activeGroup = null;
			if (res.activeGroup != null)
			{
				if (huntAreaGroups != null)
				{
					for (HuntAreaGroup g : huntAreaGroups)
					{
						if (g.getEntityId().equals(res.activeGroup.getEntityId()))
						{
							activeGroup = g;
							NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_ACTIVE_GROUP_CHANGED_NOTIFICATION, activeGroup);
							break;
						}
					}
				}
			}

			// Must run before anything calls updateReadyState on the restored containers, since
			// managerRef was not serialized.
			attachManagerReferences(huntGroupContainers);
			attachManagerReferences(huntGroupInviteContainers);
			if (res.activeGroup != null)
			{
				if (huntGroupContainers != null)
				{
					for (HuntGroupContainer g : huntGroupContainers)
					{
						if (g.getHuntGroup().getEntityId().equals(res.activeGroup.getEntityId()))
						{
							// Dont set finished groups as active
							if (!g.getHuntGroup().isFinished())
							{
								activeGroup = g.getHuntGroup();
								NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_ACTIVE_GROUP_CHANGED_NOTIFICATION, activeGroup);
								break;
							}
						}
					}
				}
			}

			if (initialLoad)
			{
				cacheLoadedFlag = true;
				// Signal out caches as loaded, if root cache has been loaded
				NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_CACHE_LOADED_NOTIFICATION, this);
			}
		}
		// The change notifications are posted even when nothing was restored, so observers always
		// re-read after a load.
		initialLoad = false;
		NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_GROUPS_CHANGED_NOTIFICATION, this);
		NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_AREA_GROUPS_CHANGED_NOTIFICATION, this);
		NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_GROUP_INVITES_CHANGED_NOTIFICATION, this);

		for (HuntGroupContainer huntGroupContainer : huntGroupContainers)
		{
			autoSelectActiveGroup(huntGroupContainer.getHuntGroup());
		}
	}

	/**
	 * Replaces each container's reference with one to this manager, including the ones just
	 * restored from disk.
	 */
	public final void attachManagerReferences(CopyOnWriteArrayList<HuntGroupContainer> containers)
	{
		if (containers == null)
		{
			return;
		}

		for (HuntGroupContainer container : containers)
		{
			container.managerRef = new WeakReference<HuntDataManager>(this);
		}
	}

	// Handles changes of hunt member states in the objects store
	public void handleObjectsStoreUpdated(NSNotification notification)
	{
		if (notification.object() == null || (notification.object() instanceof ObjectsStore.ObjectsStoreNotification) == false)
		{
			return;
		}

		ObjectsStore.ObjectsStoreNotification osn = (ObjectsStore.ObjectsStoreNotification) notification.object();

		if (osn.getObjectType() == null || osn.getObjectType().equals("HuntMemberState") == false)
		{
			return;
		}

		clearCachedLists();

		// User has left a group - reset active group and signal changes
		if (activeGroup instanceof HuntGroup && osn.getGroupId().equals(activeGroup.getEntityId()) && ((HuntGroup) activeGroup).hasLeft())
		{
			setActiveGroup(null);
		}

		NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_GROUPS_CHANGED_NOTIFICATION, this);
	}

	// Applies a saved metadata object to its group
	public void handleEntitySavedNotification(NSNotification notification)
	{
		if ((notification.object() instanceof HCObject) == false)
		{
			return;
		}

		applyMetaDataObject((HCObject) notification.object());
	}

	// Adds refreshed groups or applies a refreshed metadata object to its group
	public void handleEntityRefreshedNotification(NSNotification notification)
	{
		if (notification.object() instanceof HuntGroup)
		{
			addGroupContainer((HuntGroup) notification.object());

			return;
		}
		if (notification.object() instanceof HuntAreaGroup)
		{
			addHuntAreaGroup((HuntAreaGroup) notification.object());
			return;
		}

		if ((notification.object() instanceof HCObject) == false)
		{
			return;
		}

		applyMetaDataObject((HCObject) notification.object());
	}

	// handles a hunt group changing state - any active group associations in cache must be resolved.
	public void handleHuntGroupStateChangedNotification(NSNotification notification)
	{
		HuntGroup huntGroup = getHuntGroupWithId((String) notification.userInfo().get("huntGroupId"));
		if (huntGroup == null)
		{
			return;
		}

		autoSelectActiveGroup(huntGroup);
	}

	/**
	 * Finds the target by parentId, trying member hunt containers, then invites, then area groups
	 * by type. A save is queued only when a group was found.
	 */
	public final void applyMetaDataObject(HCObject hcObject)
	{
		boolean metaDataChanged = false;
		String parentId = hcObject.getPropertyAsString(PARENT_ID_KEY);

		HCGroup group = null;
		if (hcObject.getObjectType().equals(HUNT_TYPE))
		{
			HuntGroupContainer container = findContainerById(parentId, huntGroupContainers);
			if (container == null)
			{
				container = findContainerById(parentId, huntGroupInviteContainers);
			}
			if (container != null)
			{
				group = container.getHuntGroup();
			}
		}
		else if (hcObject.getObjectType().equals(HUNT_AREA_TYPE))
		{
			group = findGroupInList(parentId, huntAreaGroups);
		}
		if (group != null)
		{
			if (group instanceof HuntGroup)
			{
				((HuntGroup) group).setMetaDataObject(hcObject);
			}
			else
			{
				if (group instanceof HuntAreaGroup)
				{
					((HuntAreaGroup) group).setMetaDataObject(hcObject);
				}
			}
			metaDataChanged = true;
		}

		if (metaDataChanged)
		{
			scheduleSave();
		}
	}

	// handles a group invitation being removed, notifying dependencies of it
	public void handleInviteRemovedNotification(NSNotification notification)
	{

		HCGroup eventGroup = (HCGroup) notification.object();
		if (eventGroup == null)
		{
			return;
		}

		HuntGroupContainer container = findContainerById(eventGroup.getEntityId(), huntGroupInviteContainers);
		if (container != null)
		{
			huntGroupInviteContainers.remove(container);
			ignoredGroupIds.remove(container.getHuntGroup().getEntityId());

			scheduleSave();
			NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_GROUP_INVITES_CHANGED_NOTIFICATION, this);
		}
	}

	// handles a user being invited to a group, notifying an event of it and caching
	public void handleInvitedToGroupNotification(NSNotification notification)
	{

		HCGroup group = (HCGroup) notification.object();

		HCEntity foundEntity = findExistingGroupWithId(group.getEntityId());
		if (foundEntity == null || (foundEntity instanceof HuntGroup) == false)
		{
			//group not found - must be loaded individually
			scheduleMetaDataLoad(group);
			return;
		}
		addInviteContainer((HuntGroup) foundEntity);

		scheduleSave();
	}

	/**
	 * An id already in the invite list is ignored, so repeat invite events add no duplicates.
	 */
	public final void addInviteContainer(HuntGroup group)
	{
		HuntGroupContainer container = findContainerById(group.getEntityId(), huntGroupInviteContainers);

		if (container == null)
		{
			huntGroupInviteContainers.add(new HuntGroupContainer(group, this));

			scheduleSave();

			NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_GROUP_INVITES_CHANGED_NOTIFICATION, this);
		}
	}

	// handles the user being added as member of a group
	public void handleMemberGroupAddedNotification(NSNotification notification)
	{
		HCGroup group = (HCGroup) notification.object();
		ignoredGroupIds.remove(group.getEntityId());
		registerMemberGroup(group);
	}

	// handles the removal of a group for appropiate management of it in cache structures
	public void handleGroupRemovedNotification(NSNotification notification)
	{

		clearCachedLists();

		HCGroup eventGroup = (HCGroup) notification.object();
		if (eventGroup == null)
		{
			return;
		}

		HuntGroupContainer container = findContainerById(eventGroup.getEntityId(), huntGroupContainers);

		if (container != null)
		{
			huntGroupContainers.remove(container);
			removeGroupListeners(container.getHuntGroup());

			pendingPoIManagers.remove(eventGroup.getEntityId());
			poiManagers.remove(eventGroup.getEntityId());
			pendingMapPolyManagers.remove(eventGroup.getEntityId());
			mapPolyManagers.remove(eventGroup.getEntityId());

			scheduleSave();

			NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_GROUPS_CHANGED_NOTIFICATION, this);
		}
		else
		{
			HCGroup huntAreaGroup = findGroupInList(eventGroup.getEntityId(), huntAreaGroups);
			if (huntAreaGroup != null)
			{
				huntAreaGroups.remove(huntAreaGroup);
				eventsManager.unRegisterGroup(huntAreaGroup);

				pendingPoIManagers.remove(eventGroup.getEntityId());
				poiManagers.remove(eventGroup.getEntityId());
				pendingMapPolyManagers.remove(eventGroup.getEntityId());
				mapPolyManagers.remove(eventGroup.getEntityId());

				scheduleSave();

				NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_AREA_GROUPS_CHANGED_NOTIFICATION, this);
			}
		}
		if (activeGroup != null && activeGroup.getEntityId().equals(eventGroup.getEntityId()))
		{
			setActiveGroup(null);
		}
		eventsManager.unRegisterGroup(eventGroup);
	}

	// Registers the member groups once the events manager state has been initialized
	public void handleMemberGroupsStateInitializedNotification(NSNotification notification)
	{
		loadMemberGroups();
	}

	// Starts a session on sign in and resets the state on sign out
	public void handleSignedInStatusChangedNotification(NSNotification notification)
	{

		if (SecurityManager.defaultSecurityManager().userIsSignedIn())
		{
			startSession();
		}
		else
		{
			resetState();
		}
	}

	// Registers the current member groups of the events manager
	public final void loadMemberGroups()
	{
		List<HCGroup> groups = HCEventsManager.sharedInstance().getMemberGroups();
		for (HCGroup group : groups)
		{
			registerMemberGroup(group);
		}
	}

	// Stops tracked sessions and updates structures to reset the no user session state
	public void resetState()
	{
		clearCachedLists();

		removeAllGroupListeners();

		huntGroupContainers = new CopyOnWriteArrayList<HuntGroupContainer>();

		huntAreaGroups = new CopyOnWriteArrayList<HuntAreaGroup>();

		huntGroupInviteContainers = new CopyOnWriteArrayList<HuntGroupContainer>();

		staleGroupIds = new CopyOnWriteArrayList<String>();

		ignoredGroupIds = new CopyOnWriteArrayList<String>();

		scheduledMetaDataGroups = new CopyOnWriteArrayList<HCGroup>();

		activeGroup = null;

		poiManagers = new HashMap<String, PoIManager>();

		pendingPoIManagers = new HashMap<String, PoIManager>();

		mapPolyManagers = new HashMap<String, MapPolyManager>();

		pendingMapPolyManagers = new HashMap<String, MapPolyManager>();

		initialLoad = false;
		cacheLoadedFlag = false;
		loadProgress = 0f;
		loadInProgress = false;

		stopHandlerThread();

		if (cacheKey != null)
		{
			DiskStore.cacheInstance().removeFromStore(cacheKey, WeHuntApplication.getContext());
		}

		NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_GROUPS_CHANGED_NOTIFICATION, this);
		NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_AREA_GROUPS_CHANGED_NOTIFICATION, this);
		NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_HUNT_GROUP_INVITES_CHANGED_NOTIFICATION, this);
		NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_LOAD_IN_PROGRESS_CHANGED_NOTIFICATION, this);
		NSNotificationCenter.defaultCenter().postNotification(HUNT_DATA_MANAGER_LOAD_PROGRESS_CHANGED_NOTIFICATION, this);
	}

	/**
	 * Covers member containers only; invite containers never had listeners added.
	 */
	public final void removeAllGroupListeners()
	{
		for (HuntGroupContainer g : huntGroupContainers)
		{
			removeGroupListeners(g.getHuntGroup());
		}

	}
}
