/*
 * Keeps one group's points of interest in memory and turns them into map markers. PoIManager fills
 * its list by calling a remote function page by page, then keeps it current from
 * notification-center events, and posts its own added, removed, updated and load notifications.
 * PoIMapObjectsProvider listens for those notifications from its own manager and asks its delegate
 * to re-query. Each query builds a fresh set of PoIMapObject wrappers from a snapshot of the list
 * plus the active hunt report's events. The PoI list is the shared state; it is touched from a
 * background thread as well as from notification handlers, so each access to it takes its lock.
 * Observers are registered on construction and again after deserialization, and must be dropped
 * with cleanUp.
 */
package se.jalbemex.wehunt.datahandling.pois;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.utils.network.NetworkRequestQueue;
import com.briririx.connect.v2.HCFunction;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.channels.HCChannelEvent;
import com.briririx.connect.v2.channels.HCEventsManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.huntreports.HuntReportManager;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEvent;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventGame;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.location.CheckInInfo;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.logging.CrudAction;
import se.jalbemex.wehunt.logging.CrudEvent;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.HCObjectType;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.utils.FormattingHelper;
import se.jalbemex.wehunt.utils.map.MapObject;
import se.jalbemex.wehunt.utils.map.MapObjectsProvider;
import se.jalbemex.wehunt.utils.map.MapWrapper;

import timber.log.Timber;

/**
 * One instance per group id. It is Serializable so it can be cached, but notification
 * registrations are not part of its serialized state; they are added in the constructor and in
 * readObject, and removed only by cleanUp.
 */
public class PoIManager implements Serializable {
    /**
     * The PoI load page size. Defaults to DEFAULT_PAGE_SIZE.
     */
    private int mPoisLoadPageSize;

    /**
     * The ID of the group for which this manager manages PoIs.
     */
    private final String mGroupId;

    /**
     * The PoIs for this group. Pages are appended on a background thread while notifications and
     * readers use it on others, so every access holds its lock.
     */
    private final ArrayList<PoI> mPois;

    /**
     * Indicates if a reload is in progress or not.
     */
    private boolean mReloadInProgress;

    /**
     * Default page size for HCConnect PoI loading.
     */
    public static final int DEFAULT_PAGE_SIZE = 100;

    /**
     * The added, removed and updated notifications are posted with this manager as the object and
     * a userInfo map holding the affected PoI under POI_TYPE_KEY; the load started and finished
     * notifications carry no userInfo.
     */
    public static final String POIMANAGER_POI_ADDED_NOTIFICATION = "PoIManagerPoIAdded";
    public static final String POIMANAGER_POI_REMOVED_NOTIFICATION = "PoIManagerPoIRemoved";
    public static final String POIMANAGER_POI_UPDATED_NOTIFICATION = "PoIManagerPoIUpdated";
    public static final String POIMANAGER_POI_LOAD_STARTED_NOTIFICATION = "PoIManagerPoILoadStarted";
    public static final String POIMANAGER_POI_LOAD_FINISHED_NOTIFICATION = "PoIManagerPoILoadFinished";

    /**
     * Observed by the provider below with any sender; nothing in this class posts it.
     */
    public static final String POI_DISTANCE_FILTER_UPDATE_NOTIFICATION = "PoiDistanceFilterUpdate";

    /**
     * Used both as the userInfo key and as the object type string that
     * handleEventsManagerObjectAddedNotification matches against.
     */
    public static final String POI_TYPE_KEY = "poi";

    /**
     * The remote call takes groupId, startIndex and count parameters, built in loadPoIsPage.
     */
    public static final String LOAD_POIS_FOR_GROUP_FUNCTION = "loadpoisforgroup";
    public static final String ENTITIES_KEY = "entities";
    /**
     * Property of an incoming object that must equal mGroupId for the object to be treated as one
     * of this group's PoIs.
     */
    public static final String PARENT_ID_KEY = "parentId";

    private static final long serialVersionUID = 1;

    /**
     * The list is created before initialize registers the observers, because any handler that runs
     * after registration reads or writes it.
     */
    public PoIManager(final String groupId) {
        mGroupId = groupId;
        mReloadInProgress = false;
        mPois = new ArrayList<>();

        initialize();
    }

    /**
     * defaultReadObject restores the group id, the list, the page size and the reload flag as they
     * were written; initialize is not run, so the page size comes from the stream instead of being
     * reset to the default.
     */
    private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();

        // These need to be re-registered manually when deserializing, otherwise
        // no notifications will be received.
        registerObservers();
    }

    private void writeObject(final ObjectOutputStream stream) throws IOException {
        // The hunt data cache is written on its own thread, so the list is written under its lock.
        synchronized (mPois) {
            stream.defaultWriteObject();
        }
    }

    /**
     * Parses each array element on its own: an element that is not an object or that
     * PoI.createPoIForJSON rejects is skipped, and the loop goes on. For example, an array of
     * three where the second entry is a string yields two PoIs. Unlike addPoIFromObject, this
     * method does no duplicate check and posts no per-PoI notification; listeners learn of bulk
     * loads from the load-finished notification.
     */
    public final void addPoIsFromJson(final JSONArray jsonArray) {
        for (int ix = 0; ix < jsonArray.length(); ix++) {
            PoI poi = null;

            try {
                final JSONObject poIJson = jsonArray.getJSONObject(ix);
                poi = PoI.createPoIForJSON(poIJson);
            } catch (JSONException | IllegalArgumentException e) {
                // Ignore invalid PoIs.
                continue;
            }

            // A PoI whose type cannot be resolved is dropped, because the marker code reads the
            // type for its anchor and icon.
            if (poi != null && poi.getPoIType() != null) {
                // The lock is taken for each append rather than for the whole loop, so readers on
                // other threads can interleave with a long page.
                synchronized (mPois) {
                    mPois.add(poi);
                }
            }
        }
    }

    /**
     * After this call, none of the five handlers registered in registerObservers receives events.
     * Any provider created from this manager registers its own observers and needs its own
     * cleanUp.
     */
    public void cleanUp() {
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    /**
     * Creates a {@link MapObjectsProvider} instance which creates map objects for the PoIs
     * managed by this manager.
     */
    public MapObjectsProvider createPoIMapObjectsProvider() {
        // The provider registers its observers filtered on this manager as sender, so it only
        // reacts to this group's notifications.
        return new PoIMapObjectsProvider(this);
    }

    /**
     * Adds a single PoI from a live event and announces it. A parse rejection is logged and the
     * method then does nothing, because poi stays null.
     */
    public final void addPoIFromObject(final HCObject object) {
        PoI poi = null;

        try {
            final JSONObject poIJson = object.getJSONData();
            poi = PoI.createPoIForJSON(poIJson);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
			Timber.e(Log.getStackTraceString(e));
            // Ignore invalid PoIs.
        }

        if (poi != null && poi.getPoIType() != null) {
            final boolean added;
            synchronized (mPois) {
                // The contains test and the add run under one lock, so two threads delivering the
                // same PoI cannot both insert it. Duplicate detection relies on PoI.equals. The
                // log entry and notification are issued after the lock is released, so observers
                // that call back into the getters don't run while it is held.
                added = !mPois.contains(poi) && mPois.add(poi);
            }
            if (added) {
                final HashMap<String, Object> userInfo = new HashMap<>();
                userInfo.put(POI_TYPE_KEY, poi);

                EventLoggerManager.getInstance()
                        .logCrudEvent(new CrudEvent(HCObjectType.POI, CrudAction.Create));
                NSNotificationCenter.defaultCenter().postNotification(
                        POIMANAGER_POI_ADDED_NOTIFICATION,
                        this,
                        userInfo);
            }
        }
    }

    /**
     * The flag is cleared before posting, so observers of the finished notification already see
     * reloadInProgress() as false and may start another reload.
     */
    public final void notifyLoadFinished() {
        mReloadInProgress = false;
        NSNotificationCenter.defaultCenter().postNotification(POIMANAGER_POI_LOAD_FINISHED_NOTIFICATION, this);
    }

    public String getGroupId() {
        return mGroupId;
    }

    /**
     * Index-based callers should not rely on this size staying valid, since pages and live events
     * can change the list between calls.
     */
    public int getNumberOfPoIs() {
        synchronized (mPois) {
            return mPois.size();
        }
    }

    /**
     * Throws IndexOutOfBoundsException when index is outside 0 to getNumberOfPoIs() minus one.
     */
    public PoI getPoIAtIndex(int index) {
        synchronized (mPois) {
            return mPois.get(index);
        }
    }

    /**
     * Linear scan returning the first PoI whose entity id equals the argument; a null argument
     * matches nothing and returns null. Behaves the same as findPoIByEntityId apart from the extra
     * null test on the list.
     */
    public PoI getPoIWithPoIId(final String entityId) {
        if (mPois == null) {
            return null;
        }

        synchronized (mPois) {
            for (final PoI poi : mPois) {
                if (poi.getEntityId().equals(entityId)) {
                    return poi;
                }
            }
        }

        return null;
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate without holding it. The PoI
     * objects themselves are shared with the manager, not copied.
     */
    public List<PoI> getPoIs() {
        synchronized (mPois) {
            return new ArrayList<>(mPois);
        }
    }

    /**
     * Used by the add, update and remove paths to map an entity id to the stored instance, so
     * later changes act on the object that map markers already hold.
     */
    public final PoI findPoIByEntityId(final String entityId) {
        synchronized (mPois) {
            for (final PoI poi : mPois) {
                if (poi.getEntityId().equals(entityId)) {
                    return poi;
                }
            }
        }

        return null;
    }

    /**
     * Handle HCEntityDeleted notification.
     */
    public void handleEntityDeletedNotification(final NSNotification notification) {
        // Do we have this PoI?
        if (notification.object() instanceof PoI) {
            // Here the notification object is the PoI itself. Removal goes by entity id, so a
            // different instance with the same id still removes the stored one, and PoIs of other
            // groups are ignored.
            final PoI poi = (PoI) notification.object();
            if (poi.getParentId().equals(mGroupId)) {
                removePoIByEntityId(poi.getEntityId());
            }
        }
    }

    /**
     * Handle HCEntitySaved notification.
     */
    public void handleEntitySavedNotification(final NSNotification notification) {
        if (!(notification.object() instanceof PoI)) {
            return;
        }

        final PoI poi = (PoI) notification.object();
        if (poi.getParentId().equals(mGroupId)) {
            // Nothing to do here.
        }
    }

    /**
     * Handle HCEventsManagerObjectAdded notification.
     */
    public void handleEventsManagerObjectAddedNotification(final NSNotification notification) {
        // The notification object is cast without a type check, so it must be an HCObject. Only
        // objects of type "poi" whose parentId is this group get through; a known entity id is
        // updated in place, while an unknown one takes the add path, which posts the added
        // notification.
        final HCObject object = (HCObject) notification.object();
        if (object != null && mGroupId != null) {
            if (POI_TYPE_KEY.equals(object.getObjectType())) {
                if (mGroupId.equals(object.getPropertyAsString(PARENT_ID_KEY))) {
                    // We might already have this PoI.
                    final PoI poi = findPoIByEntityId(object.getEntityId());
                    if (poi != null) {
                        updatePoI(poi, object);
                    } else {
                        // It's a new PoI.
                        addPoIFromObject(object);
                    }
                }
            }
        }
    }

    /**
     * Handle HCEventsManagerObjectRemoved notification.
     */

    public void handleEventsManagerObjectRemovedNotification(final NSNotification notification) {
        // The removal payload differs from the add and update payloads: it is a channel event. The
        // group comes from the event's channel id and the PoI id from the event data's "objectId"
        // entry. A missing id gives null, which matches no stored PoI, so nothing changes.
        if (!(notification.object() instanceof HCChannelEvent)) {
            return;
        }

        final HCChannelEvent event = (HCChannelEvent) notification.object();
        final String groupId = HCEventsManager.sharedInstance().getGroupIdFromChannelId(event.getEventChannelId());
        final String objectId = event.getEventData().get("objectId");
        if (groupId == null) {
            return;
        }

        if (!groupId.equals(mGroupId)) {
            return;
        }

        removePoIByEntityId(objectId);
    }

    public void handleEventsManagerObjectUpdatedNotification(final NSNotification notification) {
        // No group filter is applied; an object from another group simply matches no entity id in
        // this list and has no effect.
        final HCObject object = (HCObject) notification.object();
        final PoI poi = findPoIByEntityId(object.getEntityId());
        if (poi != null) {
            updatePoI(poi, object);
        }
    }

    /**
     * Decodes the response as UTF-8 JSON, appends its "entities" array, then decides whether to
     * continue. With a page size of 100 and startIndex 0, a page of 100 entities requests
     * startIndex 100, while a page of 37 ends the load. When the total is an exact multiple of the
     * page size, one extra request returns an empty page and ends it. Returns false for null data
     * or unparsable JSON so the caller can end the load.
     */
    public boolean handlePoIsLoadResult(final byte[] data, final int startIndex, final Object result) {
        if (data == null) {
            return false;
        }
        try {
            final String string = new String(data, StandardCharsets.UTF_8);
            final JSONObject json = new JSONObject(string);

            final JSONArray entitiesJson = json.getJSONArray(ENTITIES_KEY);
            addPoIsFromJson(entitiesJson);

            if (entitiesJson.length() >= mPoisLoadPageSize) {
                // Each new page starts with a retry count of 0, so the retry limit applies per
                // page.
                loadPoIsPage(startIndex + mPoisLoadPageSize, 0);
            } else {
                // We're finished.
                notifyLoadFinished();
            }
            return true;
        } catch (final JSONException e) {
            return false;
        }
    }

    /**
     * Sends one asynchronous page request and returns at once. On success, parsing moves to a
     * background thread; on error, the same page is re-requested immediately. Pages chain through
     * handlePoIsLoadResult until a short page, a parse failure or the retry limit calls
     * notifyLoadFinished. That call is what clears the reload flag.
     */
    public final void loadPoIsPage(final int startIndex, final int retryCount) {
        final HashMap<String, String> params = new HashMap<>();

        params.put("groupId", mGroupId);
        params.put("startIndex", String.format("%d", startIndex));
        params.put("count", String.format("%d", mPoisLoadPageSize));
		
		HCFunction.executeFunctionWithName(
				LOAD_POIS_FOR_GROUP_FUNCTION, 
				params,
				NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_NORMAL,
				new HCFunction.FunctionDelegate()
				{
					@Override
					public void functionExecutionSuccessful(String functionName, byte[] result)
					{
						// Parsing and list appends happen off the callback thread, which is why
						// the list is accessed under its lock.
						WeHuntApplication.runOnBackgroundThread(() -> {

							if (!handlePoIsLoadResult(result, startIndex, null)) {
								// If we fail to load, then just assume we're done.
								notifyLoadFinished();
							}
						}, false);
						
					}
					@Override
					public void functionExecutionError(Error error)
					{
						// Try again if we haven't retried too many times
						if (retryCount < 10 /*MAX RETRY COUNT*/) {
							loadPoIsPage(startIndex, retryCount + 1);
						} else {
							notifyLoadFinished();
						}
		
						
					}
				});
    }

    /**
     * Finding and removing use separate lock acquisitions. The removal uses PoI.equals on the
     * instance that was found. The notification carries the removed PoI so listeners can tear down
     * its marker.
     */
    public final void removePoIByEntityId(final String entityId) {
        final PoI poi = findPoIByEntityId(entityId);
        if (poi != null) {
            synchronized (mPois) {
                mPois.remove(poi);
            }

            final HashMap<String, Object> userInfo = new HashMap<>();
            userInfo.put(POI_TYPE_KEY, poi);

            EventLoggerManager.getInstance()
                    .logCrudEvent(new CrudEvent(HCObjectType.POI, CrudAction.Delete));
            NSNotificationCenter.defaultCenter().postNotification(
                    POIMANAGER_POI_REMOVED_NOTIFICATION,
                    this,
                    userInfo);
        }
    }

    /**
     * Called from the constructor; it is not run on deserialization, which calls registerObservers
     * directly instead.
     */
    public final void initialize() {
        mPoisLoadPageSize = DEFAULT_PAGE_SIZE;

        registerObservers();
    }

    /**
     * Handlers are bound by method name through NSSelector, so renaming any handle method breaks
     * delivery at runtime rather than at compile time. The null object argument means events from
     * any sender are received; each handler does its own group filtering.
     */
    public final void registerObservers() {
        final NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
        notificationCenter.addObserver(this,
                new NSSelector("handleEventsManagerObjectAddedNotification", new Class[]{NSNotification.class}),
                "HCEventsManagerObjectAdded", null);
        notificationCenter.addObserver(this,
                new NSSelector("handleEventsManagerObjectUpdatedNotification", new Class[]{NSNotification.class}),
                "HCEventsManagerObjectUpdated", null);
        notificationCenter.addObserver(this,
                new NSSelector("handleEventsManagerObjectRemovedNotification", new Class[]{NSNotification.class}),
                "HCEventsManagerObjectRemoved", null);
        notificationCenter.addObserver(this,
                new NSSelector("handleEntitySavedNotification", new Class[]{NSNotification.class}),
                "HCEntitySaved", null);
        notificationCenter.addObserver(this,
                new NSSelector("handleEntityDeletedNotification", new Class[]{NSNotification.class}),
                "HCEntityDeleted", null);

    }

    /**
     * Copies the new data into the existing instance instead of replacing it, so PoIMapObjects
     * holding that instance stay valid. The bitmap cache is cleared so icons built from the old
     * data are regenerated.
     */
    public final void updatePoI(final PoI poi, final HCObject object) {
        poi.copyDataFrom(object);
        poi.clearBitmapCache();

        final HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put(POI_TYPE_KEY, poi);

        EventLoggerManager.getInstance()
                .logCrudEvent(new CrudEvent(HCObjectType.POI, CrudAction.Update));
        NSNotificationCenter.defaultCenter().postNotification(
                POIMANAGER_POI_UPDATED_NOTIFICATION,
                this,
                userInfo);
    }

    /**
     * The order is deliberate: the started notification goes out first, then the list is emptied,
     * then page 0 is requested. Observers therefore see an empty list until pages arrive.
     */
    public void reloadAllPoIs() {
        if (mReloadInProgress) {
            return;
        }

        mReloadInProgress = true;
        NSNotificationCenter.defaultCenter().postNotification(POIMANAGER_POI_LOAD_STARTED_NOTIFICATION, this);
        synchronized (mPois) {
            mPois.clear();
        }
        loadPoIsPage(0, 0);
    }

    public boolean reloadInProgress() {
        return mReloadInProgress;
    }

    /**
     * Should be positive: the continuation test in handlePoIsLoadResult is length at least page
     * size, which a size of 0 or less always passes.
     */
    public void setPoIsLoadPageSize(final int poisLoadPageSize) {
        mPoisLoadPageSize = poisLoadPageSize;
    }

    /**
     * Setting this to true from outside blocks reloadAllPoIs until notifyLoadFinished runs or the
     * flag is reset.
     */
    public void setReloadInProgress(boolean reloadInProgress) {
        mReloadInProgress = reloadInProgress;
    }

    /**
     * Wraps one PoI with its map marker. It listens to the PoI's property changes and to hunter
     * location and rescale notifications so the marker stays current. The map is held only through
     * a weak reference, so a wrapper does not keep the map alive.
     */
    public static class PoIMapObject implements MapObject, PropertyChangeListener {
        public final PoI poi;
        public Marker marker;
        public Marker secondaryMarker;
        public WeakReference<MapWrapper> mapWrapperRef;

        public PoIMapObject(final PoI poi) {
            this.poi = poi;
        }

        /**
         * Returns before adding any listener when the PoI, its location or its type is missing,
         * because createMarker reads all three. Area PoIs also listen to customType and
         * customColor, which trigger a full marker rebuild.
         */
        public final void addAreaPoIToMap(final HuntAreaPoI areaPoI, final MapWrapper mapWrapper) {
            if (areaPoI == null) {
                return;
            }

            if (areaPoI.getLocation() == null) {
                return;
            }

            if (areaPoI.getPoIType() == null) {
                return;
            }

            // Add marker for the PoI.
            areaPoI.addPropertyChangeListener("location", this);
            areaPoI.addPropertyChangeListener("name", this);
            areaPoI.addPropertyChangeListener("poiHuntingPlaceType", this);
            areaPoI.addPropertyChangeListener("dim", this);
            areaPoI.addPropertyChangeListener("customType", this);
            areaPoI.addPropertyChangeListener("customColor", this);
            areaPoI.addPropertyChangeListener("animalImage", this);

            createMarker(mapWrapper, areaPoI);
        }

        @Override
        public void addToMap(final MapWrapper mapWrapper) {
            // Stored first so propertyChange can later remove and re-add the marker on the same
            // map.
            this.mapWrapperRef = new WeakReference<>(mapWrapper);

            // A PoI of none of these three kinds gets no marker, but the observers below are still
            // registered.
            if (poi instanceof HuntPoI) {
                final HuntPoI huntPoI = (HuntPoI) poi;

                addHuntPoIToMap(huntPoI, mapWrapper);
            } else if (poi instanceof HuntAreaPoI) {
                final HuntAreaPoI areaPoI = (HuntAreaPoI) poi;

                addAreaPoIToMap(areaPoI, mapWrapper);
            } else if (poi instanceof HuntReportPoI) {
                final HuntReportPoI reportPoi = (HuntReportPoI) poi;

                addHuntReportPoIToMap(reportPoi, mapWrapper);
            }

            // Observe hunter location changes to update the distance snippet.
            final NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
            // The selector string must match the handler's name exactly as spelled below.
            notificationCenter.addObserver(this,
                    new NSSelector("handleHunterLocationChangedNotificiation", new Class[]{NSNotification.class}),
                    "HunterLocationManagerHunterLocationChanged", null);

            notificationCenter.addObserver(this,
                    new NSSelector("rescalePois", new Class[]{NSNotification.class}),
                    "rescalePois", null);
        }

        /**
         * The notification object must be a Double scale factor. Only area PoIs with a marker and
         * a type are rescaled. A scale of 1.0 loads the resource directly without decoding; any
         * other scale decodes the icon and resizes it.
         */
        public void rescalePois(NSNotification nsNotification){

            final Double scaleFactor = (Double)nsNotification.object();
            if (marker == null || this.poi == null) {
                return; //Must exist
            }

            if (! (this.poi instanceof HuntAreaPoI) ) {
                return; //Must be a basic PoI
            }
            if (this.poi.getPoIType() == null) {
                return; //Must be a valid PoI
            }

            if (this.poi.getPoIType().equals(CustomPoIType.type())) {
                marker.setIcon(CustomPoIType.type().getIconBitmapDescriptor(poi, scaleFactor));
                return;
            }

            final int iconResourceId = this.poi.getPoIType().getIconResourceId(true);
            if (iconResourceId != 0) {
                if (scaleFactor == 1.0) {
                    final BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(iconResourceId);
                    marker.setIcon(bd);
                } else {

                    Bitmap largeIcon = BitmapFactory.decodeResource(
                            WeHuntApplication.getContext().getResources(), iconResourceId);

                    // The casts truncate: a 45 by 60 pixel icon at scale 0.5 becomes 22 by 30.
                    int scaledWidth = (int)(largeIcon.getWidth() * scaleFactor);
                    int scaledHeight = (int)(largeIcon.getHeight() * scaleFactor);

                    // A filter argument of false selects nearest-neighbour scaling rather than
                    // bilinear.
                    Bitmap smallMarker = Bitmap.createScaledBitmap(largeIcon, scaledWidth, scaledHeight, false);

                    final BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(smallMarker);
                    marker.setIcon(bd);
                }
            }

        }

        /**
         * Besides name and location, it listens to the four animal flags, which select the icon in
         * updateMarkerIcon.
         */
        public final void addHuntPoIToMap(final HuntPoI huntPoI, final MapWrapper mapWrapper) {
            if (huntPoI == null) {
                return;
            }

            if (huntPoI.getLocation() == null) {
                return;
            }

            if (huntPoI.getPoIType() == null) {
                return;
            }

            // Add marker for the PoI.
            huntPoI.addPropertyChangeListener("location", this);
            huntPoI.addPropertyChangeListener("name", this);
            huntPoI.addPropertyChangeListener("poiHuntingPlaceType", this);
            huntPoI.addPropertyChangeListener("animalIsAfterSearch", this);
            huntPoI.addPropertyChangeListener("animalIsObservation", this);
            huntPoI.addPropertyChangeListener("animalIsPoo", this);
            huntPoI.addPropertyChangeListener("animalIsTracks", this);
            huntPoI.addPropertyChangeListener("dim", this);
            huntPoI.addPropertyChangeListener("animalImage", this);
            createMarker(mapWrapper, huntPoI);
        }

        /**
         * Unlike the other two add methods, this one doesn't check location or type, yet
         * createMarker reads both. Report PoIs built by createHuntReportPoI are given a location
         * when they are constructed.
         */
        public final void addHuntReportPoIToMap(final HuntReportPoI huntReportPoI, final MapWrapper mapWrapper) {
            if (huntReportPoI == null) {
                return;
            }


            // Add marker for the PoI.
            huntReportPoI.addPropertyChangeListener("location", this);
            huntReportPoI.addPropertyChangeListener("name", this);
            huntReportPoI.addPropertyChangeListener("poiHuntingPlaceType", this);
            huntReportPoI.addPropertyChangeListener("animalIsAfterSearch", this);
            huntReportPoI.addPropertyChangeListener("animalIsObservation", this);
            huntReportPoI.addPropertyChangeListener("animalIsPoo", this);
            huntReportPoI.addPropertyChangeListener("animalIsTracks", this);
            huntReportPoI.addPropertyChangeListener("dim", this);
            huntReportPoI.addPropertyChangeListener("animalImage", this);
            createMarker(mapWrapper, huntReportPoI);
        }

        /**
         * Restores the unscaled icon for an area PoI, using the same checks and icon choice as
         * rescalePois at scale 1.0.
         */
        public void clearPrintMode(NSNotification nsNotification) {
            if (marker == null ) {
                return; //Must exist
            }
            if (this.poi == null) {
                return;
            }

            if (! (this.poi instanceof HuntAreaPoI) ) {
                return; //Must be a basic PoI
            }
            if (this.poi.getPoIType() == null) {
                return; //Must be a valid PoI
            }

            if (this.poi.getPoIType().equals(CustomPoIType.type())) {
                marker.setIcon(CustomPoIType.type().getIconBitmapDescriptor(poi, 1.0));
                return;
            }

            final int iconResourceId = this.poi.getPoIType().getIconResourceId(true);
            if (iconResourceId != 0) {
                final BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(iconResourceId);
                marker.setIcon(bd);
            }
        }

        /**
         * Builds the marker from the PoI's position, name, distance snippet and the type's anchor,
         * with a zIndex of 2 so it stacks above lower-z overlays. Custom types draw their own
         * descriptor. For hunt PoIs the first set flag wins, checked in the order after-search,
         * observation, tracks, poo. Report PoIs get the observation drop or the generic report
         * marker. A resource id of 0 sets no icon, leaving the map's default marker.
         */
        public final void createMarker(final MapWrapper mapWrapper, final PoI poi) {
            final LatLng pos = new LatLng(poi.getLocation().getLatitude(), poi.getLocation().getLongitude());
            final String snippet = formatDistanceSnippet(mapWrapper, pos);

            final MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(pos);
            markerOptions.title(poi.getName());
            markerOptions.snippet(snippet);
            markerOptions.anchor(poi.getPoIType().getAnchorU(), poi.getPoIType().getAnchorV());
            markerOptions.zIndex(2.0f);

            if (poi.getPoIType().equals(CustomPoIType.type())) {
                markerOptions.icon(CustomPoIType.type().getIconBitmapDescriptor(poi, 1.0));
            } else {
                int iconResourceId = poi.getPoIType().getIconResourceId(true);
                if (poi instanceof HuntPoI) {
                    HuntPoI huntPoi = (HuntPoI)poi;
                    if ( huntPoi.isAfterSearch() )
                        iconResourceId = R.drawable.slutsokdrop;
                    else if ( huntPoi.isObservation())
                        iconResourceId = R.drawable.observationsdrop;
                    else if ( huntPoi.isTracks())
                        iconResourceId = R.drawable.trackdrop;
                    else if ( huntPoi.isPoo())
                        iconResourceId = R.drawable.skitdrop;
                }
                if (poi instanceof HuntReportPoI) {
                    HuntReportPoI huntPoi = (HuntReportPoI) poi;
                    if (huntPoi.getReportType() == HuntReportEventType.OBSERVATION)
                        iconResourceId = R.drawable.observationsdrop;
                    else
                        iconResourceId = R.drawable.huntreportevent_map_marker;
                }

                if (iconResourceId != 0) {
                    final BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(iconResourceId);
                    markerOptions.icon(bd);
                }
            }
            // The wrapper passes itself along with the options, and the returned marker is kept
            // for later updates and removal.
            marker = mapWrapper.addMarker(markerOptions, this);
        }

        /**
         * While the user is checked in, the hunter's own location is used; otherwise the map's
         * my-location is used if it is enabled. Without either, the result is an empty string.
         * Location.distanceTo gives metres, which FormattingHelper turns into display text.
         */
        public final String formatDistanceSnippet(final MapWrapper mapWrapper, final LatLng pos) {
            Location myLocation = null;
            if (HunterLocationManager.instance().getCheckInInfo() != null) {
                // When checked in, we use the hunter's own location instead.
                myLocation = HunterLocationManager.instance().getUserLocation();
            } else if (mapWrapper.isMyLocationEnabled()) {
                myLocation = mapWrapper.getMyLocation();
            }
            if (myLocation != null) {
                final Location poiLocation = new Location((String)null);
                poiLocation.setLatitude(pos.latitude);
                poiLocation.setLongitude(pos.longitude);
                return FormattingHelper.formatDistanceMeters(poiLocation.distanceTo(myLocation));
            }
            return "";
        }

        /**
         * Equality is identity of the wrapped PoI, so two wrappers for the same PoI instance
         * collapse into one entry in the provider's set. Report PoIs are new instances on every
         * query, so they never equal an earlier wrapper.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof PoIMapObject)) {
                return false;
            }

            final PoIMapObject o = (PoIMapObject) obj;
            return poi == o.poi;
        }

        /**
         * Uses the same flag precedence as createMarker, but only for hunt PoIs; other kinds keep
         * their icon when a flag event arrives.
         */
        public final void updateMarkerIcon() {
            if ((marker == null) || (poi == null)) {
                return; //Must exist
            }

            if (!(poi instanceof HuntPoI)) {
                return; //Must be a HuntPoi
            }
            if (poi.getPoIType() == null) {
                return; //Must be a valid PoI
            }

            HuntPoI huntPoi = (HuntPoI)poi;
            int iconResourceId;

            if ( huntPoi.isAfterSearch() )
                iconResourceId = R.drawable.slutsokdrop;
            else if ( huntPoi.isObservation())
                iconResourceId = R.drawable.observationsdrop;
            else if ( huntPoi.isTracks())
                iconResourceId = R.drawable.trackdrop;
            else if ( huntPoi.isPoo())
                iconResourceId = R.drawable.skitdrop;
            else
                iconResourceId = huntPoi.getPoIType().getIconResourceId(true);

            if (iconResourceId != 0) {
                final BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(iconResourceId);
                marker.setIcon(bd);
            }

        }

        public PoI getPoI() {
            return poi;
        }


        /**
         * Bound by name in addToMap; it refreshes the distance text when the hunter moves.
         */
        public void handleHunterLocationChangedNotificiation(final NSNotification notification) {
            updateSnippet();
        }

        /**
         * Consistent with equals, because equal wrappers share the same PoI and so the same hash.
         * Overflow in the multiplication only wraps the int value.
         */
        @Override
        public int hashCode() {
            return poi.hashCode() * 217;
        }

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            if (marker == null) {
                return;
            }

            if (evt.getPropertyName().equals("name")) {
                marker.setTitle(poi.getName());
            } else if (evt.getPropertyName().equals("animalImage")) {
                if (marker != null && marker.isInfoWindowShown()) {
                    marker.hideInfoWindow();
                    marker.showInfoWindow();
                }
            } else if (evt.getPropertyName().equals("location")) {
                final LatLng pos = new LatLng(poi.getLocation().getLatitude(), poi.getLocation().getLongitude());
                marker.setPosition(pos);
            } else if (evt.getPropertyName().equals("animalIsAfterSearch") ||
                    evt.getPropertyName().equals("animalIsObservation") ||
                    evt.getPropertyName().equals("animalIsTracks") ||
                    evt.getPropertyName().equals("animalIsPoo")) {
                updateMarkerIcon();
            } else if (evt.getPropertyName().equals("poiHuntingPlaceType") ||
                    evt.getPropertyName().equals("customType") ||
                    evt.getPropertyName().equals("customColor")) {
                if (mapWrapperRef != null && mapWrapperRef.get() != null) {
                    removeFromMap(mapWrapperRef.get());
                    // addToMap also renews the observers that removeFromMap dropped.
                    addToMap(mapWrapperRef.get());
                }

            } else if (evt.getPropertyName().equals("dim")) {
                if (marker != null && poi != null) {
                    // A dimmed PoI is drawn at quarter opacity.
                    marker.setAlpha(poi.getDimmed()? 0.25f: 1f);
                }
            }
        }

        @Override
        public void removeFromMap(final MapWrapper mapWrapper) {
            if (marker != null) {
                mapWrapper.removeMarker(marker);
                marker = null;
            }
            if (secondaryMarker != null) {
                mapWrapper.removeMarker(secondaryMarker);
                secondaryMarker = null;
            }
            poi.removePropertyChangeListenerForProperty("name", this);
            poi.removePropertyChangeListenerForProperty("location", this);
            poi.removePropertyChangeListenerForProperty("animalIsAfterSearch", this);
            poi.removePropertyChangeListenerForProperty("animalIsObservation", this);
            poi.removePropertyChangeListenerForProperty("animalIsTracks", this);
            poi.removePropertyChangeListenerForProperty("animalIsPoo", this);
            poi.removePropertyChangeListenerForProperty("animalImage", this);
            poi.removePropertyChangeListenerForProperty("poiHuntingPlaceType", this);
            poi.removePropertyChangeListenerForProperty("dim", this);
            poi.removePropertyChangeListenerForProperty("customType", this);
            poi.removePropertyChangeListenerForProperty("customColor", this);

            final NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
            notificationCenter.removeObserver(this);
        }

        /**
         * Returns early without a recorded hunter location, without a marker, or once the map
         * reference is gone.
         */
        public void updateSnippet() {
            if (HunterLocationManager.instance().getMostRecentHunterLocation() == null) {
                return;
            }
            if (marker == null) {
                return;
            }
            if (this.mapWrapperRef == null || this.mapWrapperRef.get() == null) {
                return;
            }
            final LatLng pos = new LatLng(poi.getLocation().getLatitude(), poi.getLocation().getLongitude());
            final String snippet = formatDistanceSnippet(mapWrapperRef.get(), pos);
            if (snippet != null) {
                marker.setSnippet(snippet);
            }
        }
    }

    /**
     * Turns the manager's PoIs into map objects and tells its delegate to re-query whenever PoIs,
     * check-in state, type preferences or the distance filter change. It holds the manager
     * strongly until cleanUp and must not be queried after that.
     */
    public static class PoIMapObjectsProvider extends MapObjectsProvider {
        public PoIManager poiManager;

        public PoIMapObjectsProvider(final PoIManager poiManager) {
            this.poiManager = poiManager;
            registerObservers();
        }

        /**
         * Returns null when there is no active group or the active group is not a HuntGroup, so
         * report events are then left off the map.
         */
        private HuntGroup getActiveHuntGroup()
        {
            if(HuntDataManager.sharedInstance().getActiveGroup() != null && HuntDataManager.sharedInstance().getActiveGroup() instanceof HuntGroup)
                return (HuntGroup) HuntDataManager.sharedInstance().getActiveGroup();
            return null;
        }
        
        /**
         * Builds a map-only PoI from one report event; an event without a coordinate yields null,
         * which the caller skips. The name lists each game as count and animal, joined by commas,
         * for example games (2, moose) and (1, boar) give "2 moose, 1 boar". With no games the
         * name is left unset.
         */
        public final HuntReportPoI createHuntReportPoI(final HuntReport huntReport, final HuntReportEvent hre)
        {
            if(hre.getCoordinate() != null)
            {
                Location loc = new Location("");
                loc.setLatitude(hre.getCoordinate().getLatitude());
                loc.setLongitude(hre.getCoordinate().getLongitude());
				
				HuntReportPoI poi = new HuntReportPoI(loc);

                poi.setReportType(hre.getType());
                poi.setHuntReport(huntReport);
                poi.setHuntReportEvent(hre);
                
                poi.setNote(hre.getComment());
                poi.setCreated(hre.getTimestamp());
                poi.setCreatedBy(hre.getCreatedBy());

                if (hre.getGames() == null || hre.getGames().isEmpty()) {
                    return poi;
                }
                StringBuilder sb = new StringBuilder();
                for (HuntReportEventGame g: hre.getGames()) {
                    if(sb.length() > 0)
                        sb.append(", ");
                    sb.append(g.getCount()).append(" ").append(g.getAnimalName());
                }
                poi.setName(sb.toString());
                
                return poi;
            }

            return null;
        }

        /**
         * Must run after poiManager is assigned. The manager notifications are filtered on it as
         * sender, and a null sender would accept every manager's posts. PoI updates are not
         * observed here; markers follow PoI property changes instead. The handler for preference
         * changes checks the key prefix itself as well.
         */
        private void registerObservers() {
            final NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
            notificationCenter.addObserver(this,
                    new NSSelector("handlePoILoadFinishedNotification", new Class[]{NSNotification.class}),
                    POIMANAGER_POI_LOAD_FINISHED_NOTIFICATION, poiManager);
            notificationCenter.addObserver(this,
                    new NSSelector("handlePoIAddedNotification", new Class[]{NSNotification.class}),
                    POIMANAGER_POI_ADDED_NOTIFICATION, poiManager);
            notificationCenter.addObserver(this,
                    new NSSelector("handlePoIRemovedNotification", new Class[]{NSNotification.class}),
                    POIMANAGER_POI_REMOVED_NOTIFICATION, poiManager);
            notificationCenter.addObserver(this,
                    new NSSelector("handleCheckInStatusChangedNotification", new Class[]{NSNotification.class}),
                    "HunterLocationManagerHunterCheckInStatusChanged",
                    null);
            notificationCenter.addObserver(this,
                    new NSSelector("handleWeHuntPreferencesChangedNotification", new Class[]{NSNotification.class}),
                    "HuntMapPreferencesPreferenceChanged", "PoIType_");
            notificationCenter.addObserver(this,
                    new NSSelector("handlePoIDistanceFilterUpdateNotification", new Class[]{NSNotification.class}),
                    POI_DISTANCE_FILTER_UPDATE_NOTIFICATION, null);

        }

        /**
         * Drops every registration of this provider and releases the manager reference.
         */
        public void cleanUp() {
            final NSNotificationCenter defaultCenter = NSNotificationCenter.defaultCenter();
            defaultCenter.removeObserver(this);
            poiManager = null;
        }

        @Override
        public CopyOnWriteArraySet<MapObject> getMapObjects() {
            final List<PoI> pois = poiManager.getPoIs();

            final CopyOnWriteArraySet<MapObject> mapObjects = new CopyOnWriteArraySet<>();
            final CheckInInfo checkInInfo = HunterLocationManager.instance().getCheckInInfo();
            for (final PoI poi : pois) {
                if (poi == null) {
                    continue;
                }
                if (poi.getPoIType() == null) {
                    continue;
                }
                if (checkInInfo != null && checkInInfo.getPoIId().equals(poi.getEntityId())) {
                    // Skip the PoI the hunter is checked in at.
                    continue;
                }
                if (!WeHuntPreferences.instance().showPoIsOfType(poi.getPoIType())) {
                    // Don't add unless we should display it.
                    continue;
                }
                mapObjects.add(new PoIMapObject(poi));
            }

            HuntGroup huntGroup = getActiveHuntGroup();
            if (huntGroup != null) {
                String huntAreaGroupId = huntGroup.getHuntAreaGroupId();
                // The report manager is looked up by the hunt group's area group id, and the
                // active report by the hunt group's entity id.
                HuntReportManager huntReportManager = HuntReportManager.getInstance(HuntDataManager.sharedInstance().getHuntAreaGroupWithId(huntAreaGroupId));
                HuntReport mHuntReport = huntReportManager.getActiveReportForHunt(huntGroup.getEntityId());
                if (mHuntReport != null && mHuntReport.getEvents() != null) {
                    for(HuntReportEvent hre : mHuntReport.getEvents())
                    {
                        final HuntReportPoI reportPoI = createHuntReportPoI(mHuntReport, hre);
                        if (reportPoI != null) {
                            mapObjects.add(new PoIMapObject(reportPoI));
                        }
                    }
                }
            }
            return mapObjects;
        }

        /**
         * This handler and the four below ask the delegate to re-query getMapObjects. Before a
         * delegate is set, events are ignored.
         */
        public void handleCheckInStatusChangedNotification(final NSNotification notification) {
            if (mMapObjectsChangedDelegate != null) {
                mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
            }
        }

        public void handlePoIAddedNotification(final NSNotification notification) {
            if (mMapObjectsChangedDelegate != null) {
                mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
            }
        }

        public void handlePoIDistanceFilterUpdateNotification(final NSNotification notification) {
            if (mMapObjectsChangedDelegate != null) {
                mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
            }
        }

        public void handlePoILoadFinishedNotification(final NSNotification notification) {
            if (mMapObjectsChangedDelegate != null) {
                mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
            }
        }

        public void handlePoIRemovedNotification(final NSNotification notification) {
            if (mMapObjectsChangedDelegate != null) {
                mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
            }
        }

        /**
         * The notification object is the changed preference key; only keys starting with
         * "PoIType_" affect which PoIs are shown.
         */
        public void handleWeHuntPreferencesChangedNotification(final NSNotification notification) {
            if (!(notification.object() instanceof String)) {
                return;
            }

            final String key = (String) notification.object();
            if (!key.startsWith("PoIType_")) {
                return;
            }

            if (mMapObjectsChangedDelegate != null) {
                mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
            }
        }
    }
}
