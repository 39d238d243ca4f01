/*
 * Keeps the objects manager showing point-of-interest providers for the active group and, when
 * that group is a HuntGroup, for its hunt area group. refreshProviders builds that id set, removes
 * providers whose ids have left it, adds providers for new ids and stores the set in currentIds.
 * The constructor runs it once and then subscribes four notification names, and every handler
 * calls it again. cleanUp unregisters this object from the default notification center.
 */
package se.jalbemex.wehunt.map;

import com.briririx.connect.v2.HCEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.utils.map.MapObjectsManager;
import se.jalbemex.wehunt.utils.map.MapObjectsProvider;

/**
 * Handles displaying of points of interest in the hunt map.
 *
 */
public class MapPoIHandler
{
	public final MapObjectsManager objectsManager;
	/**
	 * Holds one entry per id whose provider is registered with objectsManager. An id whose manager
	 * returned no provider is in currentIds but not here.
	 */
	public final HashMap<String, MapObjectsProvider> providersByGroupId;
	/**
	 * Holds the id set from the last refresh that changed anything, so an unchanged set costs no
	 * provider work.
	 */
	public final HashSet<String> currentIds = new HashSet<String>();

	public MapPoIHandler(MapObjectsManager objectsManager)
	{
		this.objectsManager = objectsManager;
		this.providersByGroupId = new HashMap<String, MapObjectsProvider>();

		// The initial load runs before subscribing, so providers are present even if no
		// notification ever arrives.
		refreshProviders();

		// Each selector is found by method name with one NSNotification parameter, so the handler
		// names below must match these strings.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntGroupsChangedNotification", new Class[] { NSNotification.class }), "HuntDataManagerHuntGroupsChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntAreaGroupsChangedNotification", new Class[] { NSNotification.class }), "HuntDataManagerHuntAreaGroupsChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleActiveGroupChangedNotification", new Class[] { NSNotification.class }), "HuntDataManagerActiveGroupChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePreferencesChangedNotification", new Class[] { NSNotification.class }), "HuntMapPreferencesPreferenceChanged", null);
	}

	public final void addProvidersForGroups(Set<String> identifiers)
	{
		for (String identifier : identifiers)
		{
			// Skips null ids and ids that already have a provider. A null provider leaves the id
			// unmapped, so it is tried again the next time the id set changes.
			if (identifier != null && providersByGroupId.get(identifier) == null)
			{
				MapObjectsProvider provider = HuntDataManager.sharedInstance().getPoIManagerForGroupId(identifier).createPoIMapObjectsProvider();
				if (provider != null)
				{
					providersByGroupId.put(identifier, provider);
					objectsManager.addMapObjectsProvider(provider);
				}
			}
		}
	}

	public final Set<String> getActiveGroupIds()
	{
		HashSet<String> ids = new HashSet<String>();

		// With no active group the set is empty, and the next changed refresh removes every
		// provider.
		HCEntity activeGroup = HuntDataManager.sharedInstance().getActiveGroup();
		if (activeGroup != null)
		{
			ids.add(activeGroup.getEntityId());

			if (activeGroup instanceof HuntGroup)
			{
				ids.add(((HuntGroup)activeGroup).getHuntAreaGroupId());
			}
		}

		return ids;
	}

	public final void removeStaleProviders(Set<String> identifiers)
	{
		// Works on a copy of the keys so that removing entries inside the loop does not disturb
		// iteration over the map.
		HashSet<String> staleKeys = new HashSet<String>(providersByGroupId.keySet());
		staleKeys.removeAll(identifiers);

		for (String staleKey : staleKeys)
		{
			objectsManager.removeMapObjectsProvider(providersByGroupId.get(staleKey));
			providersByGroupId.remove(staleKey);
		}
	}

	public void cleanUp()
	{
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

	public final void refreshProviders()
	{
		Set<String> identifiers = getActiveGroupIds();
		// Example: currentIds {A} and a new set {A, B} keep A's provider, add B's, and leave
		// currentIds as {A, B}. An equal set returns at once.
		if (!currentIds.equals(identifiers))
		{
			removeStaleProviders(identifiers);
			addProvidersForGroups(identifiers);

			currentIds.clear();
			currentIds.addAll(identifiers);
		}
	}

	/**
	 * All four handlers ignore the notification contents and simply recompute the id set.
	 */
	public void handleActiveGroupChangedNotification(NSNotification notification)
	{
		refreshProviders();
	}

	public void handleHuntAreaGroupsChangedNotification(NSNotification notification)
	{
		refreshProviders();
	}

	public void handleHuntGroupsChangedNotification(NSNotification notification)
	{
		refreshProviders();
	}

	public void handlePreferencesChangedNotification(NSNotification notification)
	{
		refreshProviders();
	}
}
