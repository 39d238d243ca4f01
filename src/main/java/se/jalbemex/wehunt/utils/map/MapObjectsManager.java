/*
 * Keeps the map in step with a set of MapObjectsProvider instances: each provider gets a
 * ProviderState that remembers which of its objects are shown, and a sync diffs the provider's
 * current set against that record, queuing addToMap or removeFromMap calls on the UI thread. A
 * provider's change callback resyncs only that provider, while visibility changes, hunt report
 * events and the data notifications registered in the constructor resync every provider. While the
 * manager is not visible, a sync treats the provider's set as null, so every shown object is
 * removed. The report observer is attached to the active hunt group's area report manager on
 * construction and again on each group state notification.
 */
package se.jalbemex.wehunt.utils.map;

import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.huntreports.HuntReportManager;
import se.jalbemex.wehunt.huntreports.HuntReportManagerObserver;
import se.jalbemex.wehunt.huntreports.data.HuntReport;

/**
 * This class manages objects on a MapWrapper. Providers tell the manager when
 * their objects change, and the manager adds and removes them on the map.
 *
 */
public class MapObjectsManager implements MapObjectsProvider.MapObjectsChangedDelegate
{
    public final MapWrapper map;
    /**
     * Copy-on-write, so loops such as updateAllMapObjects iterate over a snapshot while providers
     * are added or removed. ProviderState keeps Object identity equality, so this set cannot spot
     * two states for one provider; addMapObjectsProvider checks for that with hasProvider.
     */
    public final CopyOnWriteArraySet<ProviderState> providerStates;
    /**
     * Starts false, so syncs remove objects and fetch nothing from providers until
     * setVisible(true) is called.
     */
    public boolean visible;

    /**
     * The hunt area we're currently observing
     */
    public HuntAreaGroup observedAreaGroup = null;

    /**
     * Any report added, removed or updated resyncs all providers. It only hears reports from the
     * manager of observedAreaGroup, which updateReportObserver sets.
     */
    public HuntReportManagerObserver reportObserver = new HuntReportManagerObserver()
    {
        @Override
        public void onHuntReportAdded(HuntReport hunt)
        {
        	updateAllMapObjects();
        	
            Log.v("MapObjectsManager", "onHuntReportAdded");

        }

        @Override
        public void onHuntReportRemoved(HuntReport hunt)
        {
        	updateAllMapObjects();
            Log.v("MapObjectsManager", "onHuntReportRemoved");


        }

        @Override
        public void onHuntReportUpdated(HuntReport hunt)
        {
        	updateAllMapObjects();
            Log.v("MapObjectsManager", "onHuntReportUpdated");

        }
    };

    /**
     * Runs two registrations. Because visible is still false, no provider objects are fetched
     * until setVisible(true).
     */
    public MapObjectsManager(MapWrapper map)
    {
        this.map = map;
        this.providerStates = new CopyOnWriteArraySet<>();

        updateReportObserver();

        registerNotifications();
    }

    public MapWrapper getMap()
    {
        return map;
    }

    /**
     * Linear search by provider equals. Returns null when the provider is not registered, which
     * the callers below use as their no-op case.
     */
    public final ProviderState findProviderState(MapObjectsProvider provider)
    {
        for(ProviderState providerState : providerStates)
        {
            if (providerState.getProvider().equals(provider))
                return providerState;
        }
        return null;
    }

    public final boolean hasProvider(MapObjectsProvider provider)
    {
        return findProviderState(provider) != null;
    }

	/**
	 * Adds a new state without checking for an existing one; addMapObjectsProvider makes that
	 * check first.
	 */
	public final ProviderState addProviderState(MapObjectsProvider provider)
    {
        ProviderState state = new ProviderState();
        state.setProvider(provider);

        providerStates.add(state);

        return state;
    }

    /**
     * Removal of the shown objects is queued before the state is dropped, so no object stays on
     * the map after its state is gone.
     */
    public final void removeStaleState(ProviderState state)
    {
        state.removeAllObjects(this);

        providerStates.remove(state);
    }

    public boolean isVisible()
    {
        return visible;
    }

    /**
     * Builds a new set on each call, so changing it does not add or remove providers.
     */
    public Set<MapObjectsProvider> getMapObjectsProviders()
    {
        HashSet<MapObjectsProvider> providers = new HashSet<>(providerStates.size());

        for(ProviderState state : providerStates)
            providers.add(state.getProvider());

        return providers;
    }

    /**
     * An already registered provider is ignored. The delegate is set before the first sync so that
     * later change callbacks reach doOnMapObjectsChangedForProvider. That first sync shows objects
     * only if the manager is visible.
     */
    public void addMapObjectsProvider(MapObjectsProvider mapObjectsProvider)
    {
        if (hasProvider(mapObjectsProvider))
            return;

        mapObjectsProvider.setMapObjectsChangedDelegate(this);
        addProviderState(mapObjectsProvider).syncWithManager(this);
    }

    /**
     * Unknown providers are a no-op; otherwise the shown objects are queued for removal before the
     * state is dropped.
     */
    public void removeMapObjectsProvider(MapObjectsProvider mapObjectsProvider)
    {
        ProviderState state = findProviderState(mapObjectsProvider);
        if (state == null)
            return;

        state.removeAllObjects(this);
        providerStates.remove(state);
    }

    /**
     * Does nothing for a provider that was never added or has been removed.
     */
    public void syncMapObjectsForProvider(MapObjectsProvider provider)
    {
        ProviderState state = findProviderState(provider);
        if (state == null)
            return;

        state.syncWithManager(this);
    }

    @Override
    public void doOnMapObjectsChangedForProvider(MapObjectsProvider provider)
    {
        syncMapObjectsForProvider(provider);
    }

    /**
     * Setting the current value does nothing. Setting false resyncs with a null set, removing
     * every shown object; setting true fetches each provider's objects again.
     */
    public void setVisible(boolean visible)
    {
        if (this.visible == visible)
            return;

        this.visible = visible;
        updateAllMapObjects();
    }

    /**
     * Per-provider record of what is on the map, used to work out additions and removals on each
     * sync.
     */
    public static class ProviderState
    {
        public MapObjectsProvider provider;

        /**
         * The objects we are currently displaying.
         */
        public final Set<MapObject> shownObjects;

        public ProviderState()
        {
            shownObjects = new HashSet<>();
        }

        public MapObjectsProvider getProvider()
        {
            return provider;
        }

        public void setProvider(MapObjectsProvider provider)
        {
            this.provider = provider;
        }

        /**
         * Example: with shown {A, B} and a provider returning {B, C}, C is queued for adding, A
         * for removal, and shownObjects becomes {B, C} at once, even though the map calls run
         * later on the UI thread.
         */
        public void syncWithManager(MapObjectsManager manager)
        {
            Set<MapObject> mapObjects = null;

            if (manager.isVisible())
                mapObjects = provider.getMapObjects();

            addNewObjects(mapObjects, manager);
            removeStaleObjects(mapObjects, manager);

            updateShownObjects(mapObjects);
        }

        /**
         * A null set adds nothing. Additions are the new objects minus those already shown, so
         * each object is added once.
         */
        public final void addNewObjects(Set<MapObject> newObjects, final MapObjectsManager manager)
        {
            if (newObjects == null)
                return;

            Set<MapObject> additions = new HashSet<>(newObjects);

            additions.removeAll(shownObjects);

            for(final MapObject mapObject : additions)
            {
               WeHuntApplication.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mapObject.addToMap(manager.getMap());
                    }
                });
            }
        }

        /**
         * Removals are the shown objects minus the new set; a null set removes everything that is
         * shown.
         */
        public final void removeStaleObjects(Set<MapObject> newObjects, final MapObjectsManager manager)
        {
            Set<MapObject> removals = new HashSet<>(shownObjects);
            if (newObjects != null)
                removals.removeAll(newObjects);

            for(final MapObject removal : removals)
            {
                WeHuntApplication.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        removal.removeFromMap(manager.getMap());
                    }
                });
            }
        }

        /**
         * Each Runnable captures its own object, so clearing the set right away does not affect
         * the queued removals.
         */
        public void removeAllObjects(MapObjectsManager manager)
        {
            for(final MapObject mapObject : shownObjects)
            {
                WeHuntApplication.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mapObject.removeFromMap(manager.getMap());

                    }
                });
            }

            shownObjects.clear();
        }

        /**
         * Makes shownObjects hold the same elements as mapObjects, adding missing ones and
         * dropping absent ones; null empties it. The set stays separate from the provider's set,
         * so later changes by the provider show up as differences on the next sync.
         */
        public final void updateShownObjects(Set<MapObject> mapObjects)
        {
            if (mapObjects == null)
            {
                shownObjects.clear();
                return;
            }

            for(MapObject mapObject : mapObjects)
            {
                if (!shownObjects.contains(mapObject))
                    shownObjects.add(mapObject);
            }

            Iterator<MapObject> iterator = shownObjects.iterator();

            while(iterator.hasNext())
            {
                MapObject shownObject = iterator.next();
                if (!mapObjects.contains(shownObject))
                    iterator.remove();
            }
        }
    }


    /**
     * Returns null both when nothing is active and when the active group is not a HuntGroup.
     */
    public final HuntGroup getActiveHuntGroup()
    {
        if (HuntDataManager.sharedInstance().getActiveGroup() != null && HuntDataManager.sharedInstance().getActiveGroup() instanceof HuntGroup)
        {
            return (HuntGroup) HuntDataManager.sharedInstance().getActiveGroup();
        }

        return null;
    }

    /**
     * Detaches from the previously observed area group. With an active hunt group, observes that
     * group's area report manager; without one, forgets the area group.
     */
    public final void updateReportObserver()
    {
        HuntGroup huntGroup = getActiveHuntGroup();

        // Looked up with the old observedAreaGroup, which may be null; the result is null-checked
        // before the observer is detached.
        HuntReportManager previousReportManager = HuntReportManager.getInstance(observedAreaGroup);
        if (previousReportManager != null)
            previousReportManager.removeObserver(reportObserver);

        if (huntGroup != null)
        {
            String groupId = huntGroup.getHuntAreaGroupId();
            // The area group is resolved from the hunt group's area id, and the observer is
            // attached only if that group has a report manager.
            observedAreaGroup = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(groupId);

            HuntReportManager reportManager = HuntReportManager.getInstance(observedAreaGroup);
            if (reportManager != null)
                reportManager.addObserver(reportObserver);
        }
        else
        {
            observedAreaGroup = null;
        }
    }

    // region Manually trigger map repaint when HuntGroup data changes
    public final void registerNotifications()
    {
        // Each selector names a public handler below with a single NSNotification parameter;
        // renaming a handler or changing its parameters breaks its registration. The notification
        // names must match those that are posted.
        NSNotificationCenter.defaultCenter().addObserver(
                this,
                new NSSelector("handleHuntAreasChanged", new Class[]
                        { NSNotification.class }), "HuntDataManagerHuntAreaGroupsChanged", null);

        NSNotificationCenter.defaultCenter().addObserver(
                this,
                new NSSelector("handleHuntsChanged", new Class[]
                        { NSNotification.class }), "HuntDataManagerHuntGroupsChanged", null);

        NSNotificationCenter.defaultCenter().addObserver(
                this,
                new NSSelector("handleHuntGroupInvitesChangedNotification", new Class[]
                        { NSNotification.class }), "HuntDataManagerHuntGroupInvitesChanged", null);

        NSNotificationCenter.defaultCenter().addObserver(
                this,
                new NSSelector("handleHuntGroupStateChanged", new Class[]
                        { NSNotification.class }), "HuntDataManagerHuntGroupStateChanged", null);

        NSNotificationCenter.defaultCenter().addObserver(
                this,
                new NSSelector("handleActiveGroupChangedNotification", new Class[]
                        { NSNotification.class }), "HuntDataManagerActiveGroupChanged", null);
    }


    public void handleActiveGroupChangedNotification(NSNotification notification)
    {
        updateAllMapObjects();

        Log.v("MapObjectsManager", "handleActiveGroupChangedNotification");
    }


    public void handleHuntAreasChanged(NSNotification notification)
    {
    	updateAllMapObjects();
        Log.v("MapObjectsManager", "handleHuntAreasChanged");
    }

    public void handleHuntGroupInvitesChangedNotification(NSNotification notification)
    {
    	updateAllMapObjects();
        Log.v("MapObjectsManager", "handleHuntGroupInvitesChangedNotification");
    }

    /**
     * The only handler that moves the report observer before resyncing, so reports follow the area
     * group of the current active hunt group.
     */
    public void handleHuntGroupStateChanged(NSNotification notification)
    {
        updateReportObserver();

    	updateAllMapObjects();
        Log.v("MapObjectsManager", "handleHuntGroupStateChanged");
    }

    public void handleHuntsChanged(NSNotification notification)
    {
    	updateAllMapObjects();
        Log.v("MapObjectsManager", "handleHuntsChanged");
    }

    /**
     * Iterates the copy-on-write snapshot, so a sync may add or remove providers without
     * disturbing the loop.
     */
    public final void updateAllMapObjects()
    {
        for(ProviderState state : providerStates)
            state.syncWithManager(this);
    }
    // endregion


}
