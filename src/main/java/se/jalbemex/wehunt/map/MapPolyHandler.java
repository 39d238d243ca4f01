/*
 * Keeps the objects manager showing polygon providers for a set of ids: the signed-in user's own
 * entity id, the active group, and the hunt area group when the active group is a HuntGroup.
 * refreshProviders removes providers whose ids have left that set, creates providers for new ids
 * and records the set in currentIds. The constructor runs it once and subscribes five notification
 * names, including sign-in status changes, and every handler refreshes. cleanUp unregisters all of
 * them.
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
 * Handles displaying of polygons in the hunt map.
 *
 */
public class MapPolyHandler
{
	public final MapObjectsManager objectsManager;
	/**
	 * After any refresh that changed the set, these keys equal currentIds, because every missing
	 * id gets an entry.
	 */
	public final HashMap<String, MapObjectsProvider> providersByGroupId; // group id to provider
	public final HashSet<String> currentIds = new HashSet<String>();

	public MapPolyHandler(MapObjectsManager objectsManager)
	{
		this.objectsManager = objectsManager;
		this.providersByGroupId = new HashMap<String, MapObjectsProvider>();

		// Runs before the subscriptions, so the map reflects the current user and group from
		// construction on.
		refreshProviders();

		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntGroupsChangedNotification", new Class[] { NSNotification.class }), "HuntDataManagerHuntGroupsChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntAreaGroupsChangedNotification", new Class[] { NSNotification.class }), "HuntDataManagerHuntAreaGroupsChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleActiveGroupChangedNotification", new Class[] { NSNotification.class }), "HuntDataManagerActiveGroupChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePreferencesChangedNotification", new Class[] { NSNotification.class }), "HuntMapPreferencesPreferenceChanged", null);
		// Signing in or out adds or removes the user id, so this change must trigger a refresh as
		// well.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleSignedInChanged", new Class[] { NSNotification.class }), "SecurityManagerSignedInStatusChanged", null);
	}

	public final void addProvidersForGroups(Set<String> identifiers)
	{
		for (String identifier : identifiers)
		{
			// Any id without an entry gets one, whatever the poly manager returns for it.
			if (providersByGroupId.get(identifier) == null)
			{
				MapObjectsProvider provider = HuntDataManager.sharedInstance().getPolyManagerForGroupId(identifier).createMapPolyMapObjectsProvider();
				providersByGroupId.put(identifier, provider);
				objectsManager.addMapObjectsProvider(provider);
			}
		}
	}

	public final Set<String> getActiveGroupIds()
	{
		HashSet<String> ids = new HashSet<String>();

		// With no signed-in user the set stays empty, even if a group is active.
		if (com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser() != null)
		{
			// The user's own id comes first, so the user's polygons show even without an active
			// group.
			ids.add(com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser().getEntityId());

			HCEntity activeGroup = HuntDataManager.sharedInstance().getActiveGroup();
			if (activeGroup != null)
			{
				ids.add(activeGroup.getEntityId());

				if (activeGroup instanceof HuntGroup)
				{
					ids.add(((HuntGroup)activeGroup).getHuntAreaGroupId());
				}
			}
		}

		return ids;
	}

	public final void removeStaleProviders(Set<String> identifiers)
	{
		// Copies the keys so that removing map entries does not disturb the loop.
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
		// Example: a signed-in user U in HuntGroup G with area A gives {U, G, A}. After signing
		// out the set is {}, so all three providers are removed.
		if (!currentIds.equals(identifiers))
		{
			removeStaleProviders(identifiers);
			addProvidersForGroups(identifiers);

			currentIds.clear();
			currentIds.addAll(identifiers);
		}
	}

	/**
	 * Each handler discards its notification and recomputes the whole id set.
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

	public void handleSignedInChanged(NSNotification notification)
	{
		refreshProviders();
	}
}
