/*
 * Keeps the signed-in user's GPS devices and dog profiles (device configurations) in memory,
 * mirrors them to a per-user disk cache and announces every change through NSNotificationCenter. A
 * refresh first restores the cache once per sign-in, then loads configurations and, only after
 * they succeed, loads devices, merges them into the list and links each device to its active
 * configuration. Entity saved, refreshed and deleted notifications keep both lists current between
 * loads, while Garmin broadcasts feed a separate map of local devices keyed by GPS id. The class
 * also stores per-device trail length and trail reset times in shared preferences, holds hunt
 * status maps per device and hunt group, loads location history for per-device location managers
 * and maps battery and signal levels to drawables.
 */
package se.jalbemex.wehunt.devices;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.DiskStore;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.HCQuery;
import com.briririx.lmmap.CurrentUserIds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AppResources;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.devices.model.GPSDetails;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.model.GPSLocation;
import se.jalbemex.wehunt.devices.model.LocalGPSDevice;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

import timber.log.Timber;

public class DevicesManager
{
    public static final String DEVICES_CHANGED_NOTIFICATION                      = "DevicesChanged";
    public static final String DEVICE_CONFIGURATIONS_CHANGED_NOTIFICATION        = "DeviceConfigurationsChanged";
    public static final String DEVICE_REFRESH_ALL_DEVICES                        = "DeviceManagerRefreshAllDevices";
    public static final String DEVICE_TRAIL_LENGTH_PREFERENCES_CHANGED_NOTIFICATION = "DeviceTrailLengthPreferenceChanged";
    public static final String DEVICE_COLOR_CHANGED                              = "DeviceManager_device_color_changed";
    public static final String DEVICE_GEOFENCE_CHANGED_NOTIFICATION              = "DeviceGeoFenceChanged";

    public static final String GPS_DEVICE_REPORT_FREQUENCY_EVERY_50_METERS  = "50";
    public static final String GPS_DEVICE_REPORT_FREQUENCY_EVERY_5_MINUTES  = "300";
    public static final String GPS_DEVICE_REPORT_FREQUENCY_NEVER            = "0";

    /**
     * Passed to every LocationsCache together with the device id, so the caches of all devices
     * share this key.
     */
    public static final String LOCATIONS_CACHE_KEY = "DevicesManager_locationsCache";

    /// Keeps track of the signed in user, whose cached data is cleared when the user signs out.
    public User currentUser = null;
    /**
     * Set while a configurations load is running, so loadDeviceConfigurations ignores calls made
     * in the meantime; it is cleared on sign-in changes and when a load finishes or fails.
     */
    public boolean loading = false;
    /**
     * Set by restoreFromCache after its first run for a signed-in user and cleared on sign-out, so
     * the disk cache is read at most once per sign-in.
     */
    public boolean cacheLoaded = false;

    // MARK: Constants

    public static final String DEVICE_LAST_LOCATION_KEY_FORMAT = "DevicesManager_lastLocation_%s";
    public static final String DEVICE_LAST_GARMIN_LOCATION_KEY_FORMAT = "DevicesManager_lastGarminLocation";

    // MARK: Cached

    public ArrayList<GPSDevice>                          devices                   = new ArrayList<>();
    /**
     * Garmin devices built from broadcast locations, keyed by GPS id; they are never saved to the
     * disk cache and sign-out leaves them in place.
     */
    public final ConcurrentHashMap<String, LocalGPSDevice> localDevices              = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole on each successful load or cache restore; single entries change through
     * updateDeviceConfiguration and removeDeviceConfiguration.
     */
    public ArrayList<DogProfile>                         deviceConfigurations       = new ArrayList<>();
    // MARK: per GPSDevice
    public final HashMap<String, GPSDeviceLocationsManager> locationsManagers         = new HashMap<>();
    /**
     * Outer key is the GPS device id, inner key the hunt group's entity id; the outer map is
     * concurrent, the inner maps are plain HashMaps.
     */
    public final ConcurrentHashMap<String, HashMap<String, GPSDevice.HuntVisibilityStatus>> huntVisibilityStatuses = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, HashMap<String, GPSDevice.HuntActiveStatus>>     huntActiveStatuses     = new ConcurrentHashMap<>();
    /**
     * Shared instance created lazily by instance().
     */
    public static DevicesManager instance = null;

    /**
     * Synchronized so two threads cannot each create an instance; right after creation both change
     * notifications are posted, so listeners see the initial empty state before any data arrives.
     */
    public static synchronized DevicesManager instance() {

        if(instance == null) {
            instance = new DevicesManager();
            instance.postDeviceConfigurationsChanged();
            instance.postDevicesChanged();
        }
        return instance;
    }

    /**
     * Registers every notification handler by method name through NSSelector, so renaming any
     * handler method silently stops it from being called.
     */
    public DevicesManager()
    {
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnSignedInStatusChangedNotification", new Class[]{ NSNotification.class }), "SecurityManagerSignedInStatusChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnEntitySaved", new Class[]{NSNotification.class}), "HCEntitySaved", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnEntityDeleted", new Class[]{NSNotification.class}), "HCEntityDeleted", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnEntityRefreshed", new Class[]{NSNotification.class}), "HCEntityRefreshed", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleCiqDeviceBroadcastNotification", new Class[]{NSNotification.class}), "GarminCiqDevicesBroadcast", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleActiveHuntGroupChanged", new Class[]{NSNotification.class}), "HuntDataManagerActiveGroupChanged", null);

        Looper looper = Looper.getMainLooper();
        Handler mainHandler = new Handler(looper);
        // The first refresh is posted to the main looper rather than run inline, so it runs after
        // the constructor and instance() have returned and the shared instance is already
        // assigned.
        mainHandler.post(this::refreshStateAndData);
    }

    /**
     * Removes every observer registration made in the constructor; the object does not reload
     * after this call.
     */
    public void cleanUp()
    {
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    public boolean isEmpty()
    {
        // True only when there are neither remote nor local devices.
        return devices.isEmpty() && localDevices.isEmpty();
    }


    public List<DogProfile> getDeviceConfigurations()
    {
        // Returns a copy, so callers can iterate it while this manager replaces or edits its own
        // list.
        return new ArrayList<>(deviceConfigurations);
    }

    public List<GPSDevice> getDevices()
    {
        // Remote devices come first, then local Garmin devices in the map's iteration order; the
        // returned list is a new copy.
        ArrayList<GPSDevice> list = new ArrayList<>();
        list.addAll(devices);
        list.addAll(localDevices.values());
        return list;
    }

    /**
     * Searches remote devices first, then local ones, and returns the first whose active dog
     * profile id equals dogId; a null dogId never matches.
     */
    public GPSDevice getDeviceByDogId(String dogId) {
        for(GPSDevice d : devices) {
            if(d.getActiveDogProfileId() != null && d.getActiveDogProfileId().equals(dogId)) {
                return d;
            }
        }
        for (LocalGPSDevice d : localDevices.values()) {
            if (d.getActiveDogProfileId() != null && d.getActiveDogProfileId().equals(dogId)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Remote devices are scanned linearly by entity id, local devices are looked up by map key;
     * null when neither has the id.
     */
    public GPSDevice getDeviceById(String deviceId)
    {
        for(GPSDevice d : devices) {
            if(d.getEntityId().equals(deviceId)) {
                return d;
            }
        }
        LocalGPSDevice device = this.localDevices.get(deviceId);
        if (device != null) {
            return device;
        }
        return null;
    }

    /**
     * This is the live view of the concurrent map, so later Garmin broadcasts show up in it while
     * a caller is iterating.
     */
    public Collection<LocalGPSDevice> getLocalDevices() {
        return this.localDevices.values();
    }


    /**
     * If no loaded configuration has the id, a local device whose own entity id equals configId
     * supplies its active configuration instead.
     */
    public DogProfile getDeviceConfigurationById(String configId)
    {
        for(DogProfile c : deviceConfigurations) {
            if(c.getEntityId().equals(configId)) {
                return c;
            }
        }

        for (LocalGPSDevice d : localDevices.values()) {
            if (d.getEntityId().equals(configId)) {
                return d.getActiveDeviceConfiguration();
            }
        }

        return null;
    }

    /**
     * Reading has a side effect: a device without an entry gets an empty inner map. The result is
     * null when no status was set for this group.
     */
    public GPSDevice.HuntVisibilityStatus getHuntVisibilityStatusForHuntGroup(String gpsDeviceId, HuntGroup group)
    {
        HashMap<String, GPSDevice.HuntVisibilityStatus> statuses = huntVisibilityStatuses.get(gpsDeviceId);
        if(statuses == null) {
            statuses = new HashMap<>();
            huntVisibilityStatuses.put(gpsDeviceId, statuses);
        }
        return statuses.get(group.getEntityId());
    }

    /**
     * Reuses the device's inner map when present; the put back into the outer map also covers a
     * newly created inner map.
     */
    public void setHuntVisibilityStatusForHuntGroup(GPSDevice.HuntVisibilityStatus status, String gpsDeviceId, HuntGroup group)
    {
        HashMap<String, GPSDevice.HuntVisibilityStatus> statuses = huntVisibilityStatuses.get(gpsDeviceId);
        if(statuses == null) {
            statuses = new HashMap<>();
        }
        statuses.put(group.getEntityId(), status);
        huntVisibilityStatuses.put(gpsDeviceId, statuses);
    }

    /**
     * Same lookup as the visibility status: an empty inner map is created on first use and null
     * returned when this group has no status.
     */
    public GPSDevice.HuntActiveStatus getHuntActiveStatusForHuntGroup(String gpsDeviceId, HuntGroup group)
    {
        HashMap<String, GPSDevice.HuntActiveStatus> statuses = huntActiveStatuses.get(gpsDeviceId);
        if(statuses == null) {
            statuses = new HashMap<>();
            huntActiveStatuses.put(gpsDeviceId, statuses);
        }
        return statuses.get(group.getEntityId());
    }

    public void setHuntActiveStatusForHuntGroup(GPSDevice.HuntActiveStatus status, String gpsDeviceId, HuntGroup group)
    {
        HashMap<String, GPSDevice.HuntActiveStatus> statuses = huntActiveStatuses.get(gpsDeviceId);
        if(statuses == null) {
            statuses = new HashMap<>();
        }
        statuses.put(group.getEntityId(), status);
        huntActiveStatuses.put(gpsDeviceId, statuses);
    }

    public GPSDeviceLocationsManager getDeviceLocationsManagerForDeviceId(String gpsDeviceId)
    {
        GPSDeviceLocationsManager manager = locationsManagers.get(gpsDeviceId);
        if(manager == null) {
            // Locations are cached for three days. One manager is created lazily per device id and
            // kept for the lifetime of this object.
            LocationsCache cache = new LocationsCache(gpsDeviceId, LOCATIONS_CACHE_KEY, LOCATIONS_CACHE_MAX_AGE);
            // Every manager shares the one loader instance, so all location queries go through
            // GPSDeviceLocationsManagerLoader.
            manager = new GPSDeviceLocationsManager(gpsDeviceId, cache, GPSDeviceLocationsManagerLoader.sharedInstance());
            locationsManagers.put(gpsDeviceId, manager);
        }
        return manager;
    }

    /**
     * Reads the device's stored trail length in milliseconds and falls back to the app-wide
     * default when none is stored.
     */
    public long getTrailLengthPreferenceForDevice(String deviceId)
    {
        final String _key = trailLengthKey(deviceId);
        SharedPreferences globalPreferences = BriririxConnect.instance().getGlobalSharedPreferences();
        return globalPreferences.getLong(_key, WeHuntPreferences.instance().getDefaultTrailLengthPreference());
    }

    /**
     * Zero when the trail was never reset or the reset was removed.
     */
    public long getTrailReset(String deviceId)
    {
        final String _key = trailResetKey(deviceId);
        return BriririxConnect.instance().getGlobalSharedPreferences().getLong(_key, 0);
    }

    /**
     * The visible trail is the stored length cut back to the time since the last reset. Example:
     * length one hour, reset ten minutes ago, gives ten minutes in milliseconds. With no reset,
     * the reset time is 0, so the difference is the whole epoch time and the stored length wins.
     */
    public long getResetTrailLengthForDevice(String deviceId) {
        long now = System.currentTimeMillis();
        long resetTime = getTrailReset(deviceId);

        long diff = now - resetTime;
        return Math.min(getTrailLengthPreferenceForDevice(deviceId), diff);
    }


    /**
     * When the device has a location, the reset time is set 1 ms before that fix's timestamp, so
     * that fix is later than the reset; otherwise the current time is used. commit writes
     * synchronously before listeners are told.
     */
    public void resetTrail(String deviceId)
    {
        final String _key = trailResetKey(deviceId);
        SharedPreferences globalPreferences = BriririxConnect.instance().getGlobalSharedPreferences();
        SharedPreferences.Editor editor = globalPreferences.edit();
        // getDeviceById is called up to three times here; each call scans the device list again.
        if (instance().getDeviceById(deviceId) != null && instance().getDeviceById(deviceId).getLocation() != null) {
            editor.putLong(_key, instance().getDeviceById(deviceId).getLocation().getTime() - 1);
        } else {
            editor.putLong(_key, System.currentTimeMillis());
        }
        editor.commit();
        NSNotificationCenter.defaultCenter().postNotification(DEVICE_TRAIL_LENGTH_PREFERENCES_CHANGED_NOTIFICATION, deviceId);
    }

    /**
     * Writes asynchronously with apply and notifies listeners; the length then falls back to the
     * stored trail length alone.
     */
    public void removeTrailReset(String deviceId)
    {
        final String _key = trailResetKey(deviceId);
        SharedPreferences globalPreferences = BriririxConnect.instance().getGlobalSharedPreferences();
        SharedPreferences.Editor editor = globalPreferences.edit();
        editor.remove(_key);
        editor.apply();
        NSNotificationCenter.defaultCenter().postNotification(DEVICE_TRAIL_LENGTH_PREFERENCES_CHANGED_NOTIFICATION, deviceId);
    }

    /**
     * Unlike removeTrailReset this posts no notification, because setTrailLengthPreference posts
     * one itself after changing the length.
     */
    public void deleteTrailReset(String deviceId)
    {
        final String _key = trailResetKey(deviceId);
        SharedPreferences globalPreferences = BriririxConnect.instance().getGlobalSharedPreferences();
        SharedPreferences.Editor editor = globalPreferences.edit();
        editor.remove(_key);
        editor.commit();
    }

    /**
     * Acts only when the new length differs from the stored-or-default value: it drops any trail
     * reset so the new length applies in full, stores the length and then notifies.
     */
    public void setTrailLengthPreference(long lengthMilliseconds, String deviceId)
    {
        SharedPreferences globalPreferences = BriririxConnect.instance().getGlobalSharedPreferences();
        final String _key = trailLengthKey(deviceId);
        if (globalPreferences.getLong(_key, WeHuntPreferences.instance().getDefaultTrailLengthPreference()) != lengthMilliseconds) {
            deleteTrailReset(deviceId);
            SharedPreferences.Editor editor = globalPreferences.edit();
            editor.putLong(_key, lengthMilliseconds);
            editor.apply();
            NSNotificationCenter.defaultCenter().postNotification(DEVICE_TRAIL_LENGTH_PREFERENCES_CHANGED_NOTIFICATION, deviceId);
        }

    }

    /**
     * Loads the hunt active and visibility status of the device for the active hunt group.
     * @param device The device to fill in the data on
     */

    public void loadHuntVisibilityStatusFor(GPSDevice device)
    {
        // Only a HuntGroup active group triggers loading; with no active group or another HCGroup
        // type the device is left as it is.
        HCGroup activeGroup = HuntDataManager.sharedInstance().getActiveGroup();
        if (activeGroup instanceof HuntGroup) {
            device.getHuntActiveStatusForHuntGroup((HuntGroup) activeGroup);
            device.getHuntVisibilityStatusForHuntGroup((HuntGroup) activeGroup);
        }

    }

    // MARK: Notification Handlers

    public void doOnSignedInStatusChangedNotification(NSNotification notification)
    {
        // Cleared on every sign-in change, so a load started for the previous user cannot block
        // the next loadDeviceConfigurations call.
        loading = false;
        User loggedInUser = SecurityManager.defaultSecurityManager().getUser();

        // User signed out
        if(loggedInUser == null) {
            // Empty data
            devices = new ArrayList<>();
            // Sign-out empties remote devices and configurations only; local devices, hunt
            // statuses and location managers are kept.
            deviceConfigurations = new ArrayList<>();
            // Clean up
            if (currentUser != null) {
                clearCachesForUser(currentUser);
                currentUser = null;
            }

            // Cleared so that the next sign-in reads that user's disk cache again.
            cacheLoaded = false;
            postDevicesChanged();
            postDeviceConfigurationsChanged();
        }

        // User signed in
        else {
            currentUser = loggedInUser;
            // Cached lists are shown first, then the network load replaces them.
            restoreFromCache(); // Make sure we load cached values first if any
            loadDeviceConfigurations();
        }
    }

    /**
     * Removes both disk entries saved by saveToCache for this user, using the same key prefixes
     * plus the user's entity id.
     */
    public final void clearCachesForUser(User currentUser) {
        if (currentUser == null)
            return;

        String devicesCacheKey = DEVICES_CACHE_KEY_PREFIX + currentUser.getEntityId();
        DiskStore.cacheInstance().removeFromStore(devicesCacheKey, WeHuntApplication.getContext());

        String configsCacheKey = DEVICE_CONFIGURATIONS_CACHE_KEY_PREFIX + currentUser.getEntityId();
        DiskStore.cacheInstance().removeFromStore(configsCacheKey, WeHuntApplication.getContext());
    }


    public void doOnEntitySaved(NSNotification notification)
    {
        doOnEntityChanged(notification);
    }

    /**
     * Only objects of type "GPS" and "DogProfile" are handled; the wrapper is new, so removal
     * depends on the model's equals matching the stored entry.
     */
    public void doOnEntityDeleted(NSNotification notification)
    {
        Object arg = notification.object();
        if(arg != null && arg instanceof HCObject) {
            HCObject obj = (HCObject)arg;
            if(obj.getObjectType().equals("GPS")) {
                GPSDevice device = new GPSDevice(obj);
                removeDevice(device);
            }
            else if(obj.getObjectType().equals("DogProfile")) {
                DogProfile deviceConfig = new DogProfile(obj);
                removeDeviceConfiguration(deviceConfig);
            }
        }
    }

    public void doOnEntityRefreshed(NSNotification notification)
    {
        doOnEntityChanged(notification);
    }

    /**
     * Shared by saved and refreshed notifications: GPS objects go to updateDevice, DogProfile
     * objects to updateDeviceConfiguration, and any other type is ignored.
     */
    public void doOnEntityChanged(NSNotification notification)
    {
        Object arg = notification.object();
        if(arg != null && arg instanceof HCObject) {
            HCObject obj = (HCObject)arg;
            if(obj.getObjectType().equals("GPS")) {
                GPSDevice device = new GPSDevice(obj);
                updateDevice(device);
            }
            else if(obj.getObjectType().equals("DogProfile")) {
                DogProfile deviceConfig = new DogProfile(obj);
                updateDeviceConfiguration(deviceConfig);
            }
        }
    }

    // MARK: Data Loading

    public static class GPSDeviceLocationsManagerLoader implements GPSDeviceLocationsManager.GPSDeviceLocationsLoader
    {
        /**
         * Lazily created shared loader that all location managers use.
         */
        public static GPSDeviceLocationsManagerLoader sharedInstance = null;

        public static synchronized GPSDeviceLocationsManagerLoader sharedInstance()
        {
            if(sharedInstance == null) {
                sharedInstance = new GPSDeviceLocationsManagerLoader();
            }
            return sharedInstance;
        }

        @Override
        public void loadLocations(final String gpsDeviceId, final Date dateFrom, final Date dateTo, final int limit, final GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult result)
        {
            HCQuery<GPSLocation> query = new HCQuery<>("objects", "GPSLocation");
            query.wherePropertyEqualToValue("gpsId", gpsDeviceId);
            if(dateFrom != null) {
                query.wherePropertyGreaterThanOrEqualToValue("timestamp", dateFrom);
            }
            if(dateTo != null) {
                query.wherePropertyLessThanOrEqualToValue("timestamp", dateTo);
            }
            query.limit(limit);
            query.orderByProperty("timestamp", false);
            // Only the first batch of up to limit results is passed on; the load-more handle from
            // the response is not used.
            query.executeWithOptions(GPSLocation.class, EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_NORMAL_NETWORK_PRIORITY), new LocationsQueryCompletionDelegate(this, result), new LocationsQueryErrorHandler(result));
        }

        public final void onLocationsLoaded(GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult resultDelegate, HCQuery query, List<GPSLocation> locations, HCQuery.LoadMoreResults loadMoreResultsDelegate) {
            parseAndCallDelegate(locations, resultDelegate);
        }

        /**
         * Converts each backend location to an Android Location and hands the list to the main
         * thread, so the result callback runs on the main looper.
         */
        public void parseAndCallDelegate(final List<GPSLocation> locations, final GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult result)
        {
            ArrayList<Location> androidLocations = new ArrayList<>();
            for (GPSLocation location : locations) {
                androidLocations.add(location.getLocation());
            }

            new Handler(Looper.getMainLooper()).post(new DeliverLocationsRunnable(result, androidLocations));
        }

        public static void deliverLocations(GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult result, ArrayList<Location> locations) {
            // A null error marks success; the error path below passes a null list instead.
            result.locationsLoaded(locations, null);
        }

        /**
         * Holds the result callback and the converted list until the main looper runs it.
         */
        static class DeliverLocationsRunnable implements Runnable {
            private GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult result;
            private ArrayList<Location> locations;

            public DeliverLocationsRunnable(GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult result, ArrayList<Location> androidLocations) {
                this.result = result;
                this.locations = androidLocations;
            }

            @Override
            public void run() {
                deliverLocations(result, locations);
            }
        }

        /**
         * Forwards the query response through onLocationsQuerySuccess to the loader that started
         * the query.
         */
        private static class LocationsQueryCompletionDelegate implements HCQuery.QueryCompletionDelegate<GPSLocation> {

            private final GPSDeviceLocationsManagerLoader loader;
            private final GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult result;

            public LocationsQueryCompletionDelegate(GPSDeviceLocationsManagerLoader loader, GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult result) {
                this.loader = loader;
                this.result = result;
            }

            @Override
            public void queryResponse(HCQuery<GPSLocation> query, List<GPSLocation> result, HCQuery.LoadMoreResults loadMoreResults) {
                onLocationsQuerySuccess(loader, this.result, query, result, loadMoreResults);
            }
        }

        public static void onLocationsQuerySuccess(GPSDeviceLocationsManagerLoader loader, GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult result, HCQuery query, List<GPSLocation> locationsData, HCQuery.LoadMoreResults loadMoreResults) {
            loader.onLocationsLoaded(result, query, locationsData, loadMoreResults);
        }

        /**
         * Keeps the caller's result callback so the error can be reported to it.
         */
        private static class LocationsQueryErrorHandler implements HCQuery.QueryErrorHandler {
            private final GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult result;

            public LocationsQueryErrorHandler(GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult result) {
                this.result = result;
            }

            @Override
            public void queryError(HCQuery query, Error error) {
                onLocationsQueryError(result, query, error);
            }
        }

        /**
         * Unlike the success path, this calls the result directly on the thread the error handler
         * runs on, without posting to the main looper.
         */
        public static void onLocationsQueryError(GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult result, HCQuery query, Error error) {
            result.locationsLoaded(null, error);
        }
    }

    public static final String DEVICES_CACHE_KEY_PREFIX = "DevicesManager_devices_cache_";
    public static final String DEVICE_CONFIGURATIONS_CACHE_KEY_PREFIX = "DevicesManager_deviceConfigurations_cache_";

    public final void refreshAgain() {
        refreshStateAndData();
    }

    /**
     * Restores cached data first, at most once per sign-in, then starts the network load chain.
     */
    public void refreshStateAndData() {
        restoreFromCache(); // Make sure we load cached values first if any
        loadDeviceConfigurations();
    }

    /**
     * The guard drops calls made while a load is running. On success loadDevices follows, so
     * devices are merged only once their configurations are in memory.
     */
    public final void loadDeviceConfigurations()
    {
        if (loading)
            return;
        loading = true;
        DogProfile.loadAllGPSDeviceConfigurationsForSignedInUser(new DogProfile.AllDeviceConfigurationsLoadedDelegate()
        {
            @Override
            public void deviceConfigurationsLoadedSuccessfully(List<DogProfile> configurations)
            {
                loading = false;
                doOnDeviceConfigurationsLoaded(configurations);
                loadDevices();
            }

            @Override
            public void deviceConfigurationsLoadedError(Error error)
            {
                loading = false;
                // new Handler() binds to the calling thread's looper, so this retry in 15000 ms
                // (15 s) needs a thread with a looper; it loops until a load succeeds.
                Handler mHandler = new Handler();
                mHandler.postDelayed(() -> loadDeviceConfigurations(), 15000);
            }
        });
    }

    /**
     * Has no loading guard of its own; on failure it retries every 15 s without reloading
     * configurations.
     */
    public final void loadDevices()
    {
        GPSDevice.loadAllGPSDevicesForSignedInUser(new GPSDevice.AllDevicesLoadedDelegate()
        {
            @Override
            public void devicesLoadedSuccessfully(List<GPSDevice> devices)
            {
                doOnDevicesLoaded(devices);
                loading = false;
            }

            @Override
            public void devicesLoadedError(Error error)
            {
                loading = false;
                Handler mHandler = new Handler();
                mHandler.postDelayed(() -> loadDevices(), 15000);
            }
        });
    }


    /**
     * Asks the object store to cache the current user's dog profiles in the background;
     * updateLocalGPSDevice later reads them from that store.
     */
    public final void cacheDogProfiles()
    {
        ObjectsStore.getInstance().cacheObjects(CurrentUserIds.currentUserEntityId(), DogProfile.class, EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY));
    }

    public final void cacheGPSDetails(String gpsImei)
    {
        ObjectsStore.getInstance().cacheObjects(gpsImei, GPSDetails.class, EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY));
    }

    /**
     * Merges the loaded list into the current one instead of replacing it, so existing GPSDevice
     * objects, and their state, survive. If anything in the merge throws, the list is replaced by
     * a copy of the loaded devices.
     */
    public void doOnDevicesLoaded(List<GPSDevice> devices)
    {
        if(this.devices != null) {
            try {
                cacheDogProfiles();

                // Remove devices that no longer exist in array and already have a device in our array
                this.devices.retainAll(devices);

                for (GPSDevice deviceToMerge : devices) {
                    // Only devices whose vendor is "wehunt" get their details cached, keyed by
                    // IMEI.
                    if (deviceToMerge.getVendor() != null && deviceToMerge.getVendor().equals("wehunt")) {
                        cacheGPSDetails(deviceToMerge.getImei());
                    }
                    for (GPSDevice existingDevice : this.devices) {
                        // Newer data is copied into the matching existing device through
                        // updateDevice, which also posts a change and saves the cache for each
                        // such device.
                        if (existingDevice.equals(deviceToMerge) && deviceToMerge.getUpdated().after(existingDevice.getUpdated())) {
                            // Update the devices already in the device array
                            updateDevice(deviceToMerge);
                        }
                    }

                    if (!this.devices.contains(deviceToMerge)) {
                        // Add the devices that don't exist in the device array
                        this.devices.add(deviceToMerge);
                    }
                    // These are called on the loaded object, which is the one kept in the list
                    // only when it was newly added.
                    loadHuntVisibilityStatusFor(deviceToMerge);
                    deviceToMerge.loadGeofenceStatus();
                }
            }
            catch (Exception _ex) {
                this.devices = new ArrayList<>(devices);
            }
        }
        else {
            this.devices = new ArrayList<>(devices);
        }


        // Make sure we postpone profile changed notification until we have updated all
        linkActiveConfigurations();
        saveToCache();
        postDevicesChanged();
        postDeviceConfigurationsChanged();
        // After the general change notifications this asks listeners to refresh all devices.
        NSNotificationCenter.defaultCenter().postNotification(DEVICE_REFRESH_ALL_DEVICES, null);
    }

    public void doOnDeviceConfigurationsLoaded(List<DogProfile> configurations)
    {
        // Copies the list, so later edits here do not change the caller's list.
        this.deviceConfigurations = new ArrayList<>(configurations);
    }


    // MARK: Cache

    public final void restoreFromCache()
    {
        // Synchronized so two concurrent refreshes cannot both read the cache and overwrite each
        // other's lists.
        synchronized (this) {
            User user = SecurityManager.defaultSecurityManager().getUser();
            if (user == null || cacheLoaded) {
                return;
            }

            // Configurations are restored before devices so linkActiveConfigurations at the end
            // can find them.
            String cacheKey = DEVICE_CONFIGURATIONS_CACHE_KEY_PREFIX + user.getEntityId();
            Object storeObjectConfigs = DiskStore.cacheInstance().getFromStore(cacheKey, WeHuntApplication.getContext());
            if (storeObjectConfigs != null) {
                // The stored object is cast without a check; it is the ArrayList written by
                // saveToCache.
                this.deviceConfigurations = (ArrayList<DogProfile>) storeObjectConfigs;
            }

            cacheKey = DEVICES_CACHE_KEY_PREFIX + user.getEntityId();
            Object storeObject = null;
            try {
                 // Device reading is wrapped, so a failing read leaves the current device list in
                 // place instead of aborting the restore.
                 storeObject = DiskStore.cacheInstance().getFromStore(cacheKey, WeHuntApplication.getContext());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (storeObject != null) {
                this.devices = (ArrayList<GPSDevice>) storeObject;

                // Restore any state for each device
                for (GPSDevice d : this.devices) {
                    // These fields are set to null on every cached device, so their values are not
                    // taken from the cache.
                    d.setPhoneNo(null);
                    d.setUHFChannel(null);
                    d.setHasSpeaker(null);
                    d.setListenIn(null);
                    d.setTrucStatus(null);
                    d.setTrucUpdated(null);
                    d.loadGeofenceStatus();
                    loadHuntVisibilityStatusFor(d);
                }
            }

            linkActiveConfigurations();

            // Set even when nothing was cached, so an empty cache is not read again until
            // sign-out.
            cacheLoaded = true;
        }
    }

    /**
     * Remote devices only; a device whose configuration id has no match keeps whatever
     * configuration it had before.
     */
    public final void linkActiveConfigurations()
    {
        for(GPSDevice d : this.devices) {
            if(d.getActiveConfigurationId() != null) {
                DogProfile activeConfig = getDeviceConfigurationById(d.getActiveConfigurationId());
                if(activeConfig != null) {
                    d.setActiveDeviceConfiguration(activeConfig);
                }
            }
        }
    }

    /**
     * Skipped when no user is signed in; otherwise both lists are written under per-user keys
     * matching restoreFromCache and clearCachesForUser.
     */
    public final void saveToCache()
    {
        User user = SecurityManager.defaultSecurityManager().getUser();
        if (user == null) {
            return;
        }
        String cacheKey = "";
        cacheKey = DEVICES_CACHE_KEY_PREFIX + user.getEntityId();
        DiskStore.cacheInstance().store(this.devices, cacheKey, WeHuntApplication.getContext(), null);
        cacheKey = DEVICE_CONFIGURATIONS_CACHE_KEY_PREFIX + user.getEntityId();
        DiskStore.cacheInstance().store(this.deviceConfigurations, cacheKey, WeHuntApplication.getContext(), null);
    }

    /**
     * An equal configuration is replaced at its current index so list order stays the same; an
     * unknown one is appended.
     */
    public final void updateDeviceConfiguration(DogProfile deviceConfigurationToUpdate)
    {
        int index = this.deviceConfigurations.indexOf(deviceConfigurationToUpdate);
        if(index >= 0) {
            this.deviceConfigurations.remove(index);
            this.deviceConfigurations.add(index, deviceConfigurationToUpdate);
        }
        else {
            this.deviceConfigurations.add(deviceConfigurationToUpdate);
        }
        postDeviceConfigurationsChanged();
        saveToCache();
    }

    /**
     * A known device keeps its object and takes on the new JSON data, so references held elsewhere
     * stay valid; only a newly added device is linked to its configuration and gets its geofence
     * status loaded.
     */
    public final void updateDevice(GPSDevice deviceToUpdate)
    {
        int index = this.devices.indexOf(deviceToUpdate);
        if(index >= 0) {
            GPSDevice currentDevice = this.devices.get(index);
            currentDevice.setJSONData(deviceToUpdate.getJSONData());
            // Clear the dirty flag
            currentDevice.setDirty(false);
        }
        else {
            this.devices.add(deviceToUpdate);
            linkActiveConfigurations();
            deviceToUpdate.loadGeofenceStatus();
        }
        postDevicesChanged();
        saveToCache();
    }

    /**
     * Does nothing, and posts nothing, when the configuration is not in the list.
     */
    public final void removeDeviceConfiguration(DogProfile deviceConfigurationToUnlink)
    {
        int index = this.deviceConfigurations.indexOf(deviceConfigurationToUnlink);
        if(index >= 0) {

            this.deviceConfigurations.remove(index);
            postDeviceConfigurationsChanged();
            saveToCache();
        }
    }

    /**
     * Does nothing, and posts nothing, when no equal device is in the list.
     */
    public final void removeDevice(GPSDevice deviceToRemove)
    {
        int index = this.devices.indexOf(deviceToRemove);
        if(index >= 0) {
            this.devices.remove(index);
            postDevicesChanged();
            saveToCache();
        }
    }

    // MARK: Notifications

    public final void postDeviceConfigurationsChanged()
    {
        NSNotificationCenter.defaultCenter().postNotification(DEVICE_CONFIGURATIONS_CHANGED_NOTIFICATION, null);
    }

    public final void postDevicesChanged()
    {
        NSNotificationCenter.defaultCenter().postNotification(DEVICES_CHANGED_NOTIFICATION, null);
    }

    /**
     * 1000 × 60 × 60 × 24 × 3 = 259,200,000 ms, the three days given to each device's locations
     * cache.
     */
    public static final long LOCATIONS_CACHE_MAX_AGE = 1000L * 60 * 60 * 24 * 3 ;

    public static final String TRAIL_RESET_KEY_FORMAT = "DevicesManager_trailReset_%s";
    public static final String TRAIL_LENGTH_KEY_FORMAT = "DevicesManager_trailLength_%s";
    /**
     * Example: device id "abc" gives the key "DevicesManager_trailReset_abc"; trailLengthKey works
     * the same with its own format.
     */
    public final String trailResetKey(String deviceId) {
        return String.format(TRAIL_RESET_KEY_FORMAT, deviceId);
    }
    public final String trailLengthKey(String deviceId) {
        return String.format(TRAIL_LENGTH_KEY_FORMAT, deviceId);
    }

    /**
     * Posts a change even when the map was already empty.
     */
    public void clearLocalGPSDevices() {
        this.localDevices.clear();
        postDevicesChanged();
    }

    /**
     * Checks both remote and local devices and keeps scanning after a match.
     */
    public boolean deviceExistsWithId(String gpsId) {
        boolean exists = false;
        for (GPSDevice d : devices) {
            if (d.getEntityId().equals(gpsId)) {
                exists = true;
            }
        }
        for (LocalGPSDevice device : this.localDevices.values()) {
            if (device.getEntityId().equals(gpsId)) {
                exists = true;
            }
        }
        return exists;
    }

    /**
     * Reloads hunt statuses for remote devices only; local Garmin devices are not updated here.
     */
    public void handleActiveHuntGroupChanged(final NSNotification notification) {
        if (this.devices != null) {
            for (GPSDevice gpsDevice : this.devices) {
                loadHuntVisibilityStatusFor(gpsDevice);
            }
        }
    }

    /**
     * Creates or updates the local device for the location's GPS id, derives speed and bearing
     * from the previous fix, takes colour and name from the linked dog profile and stores the fix.
     * It always returns true.
     */
    public boolean updateLocalGPSDevice(GPSLocation gpsLocation, boolean shouldPostDevicesChangedNotification) {
        LocalGPSDevice d = this.localDevices.get(gpsLocation.getGpsId());
        Location prevLocation = null;

        if (d == null) {
            d = new LocalGPSDevice();
            d.setVendor("garmin");
            d.setBrand(gpsLocation.getName());
            // Requires a signed-in user; with none, getUser() returns null and this call throws.
            d.setCreatedBy(SecurityManager.defaultSecurityManager().getUser().getEntityId());
        } else {
            // Read before setLocation below replaces it, so the speed uses the previous fix.
            prevLocation = d.getLocation();
        }
        if (d.getActiveDeviceConfiguration() != null) {
            if (gpsLocation.getColor().equals(d.getActiveDeviceConfiguration().getColor())) {
                if (!gpsLocation.getName().equals(gpsLocation.getName())) {

                }
            }
        }
        if (prevLocation != null) {
            float distance = prevLocation.distanceTo(gpsLocation.getLocation());
            long timeDifference = gpsLocation.getLocation().getTime() - prevLocation.getTime();
            // Example: 100 m in 20 s is 5 m/s, 5 × 3.6 = 18 km/h, rounded to 18. Equal timestamps
            // make this a division by 0.0, which gives an infinite or NaN speed before rounding.
            double timeSeconds = timeDifference / 1000.0;

            // Calculate speed in meters per second (m/s)
            double speedMetersPerSecond = distance / timeSeconds;
            // Convert speed to kilometers per hour (km/h)
            double speedKilometersPerHour = speedMetersPerSecond * 3.6; // 1 m/s = 3.6 km/h

            double speed = Math.round(speedKilometersPerHour);
            gpsLocation.setSpeed(speed);
            gpsLocation.setAzimut((double) prevLocation.bearingTo(gpsLocation.getLocation()));
        }
        try {
            ObjectsStore objectsStore = ObjectsStore.getInstance();
            // Needs the dog profiles cached by cacheDogProfiles; any failure here is logged and
            // the location keeps its own colour and name.
            ArrayList<DogProfile> dogProfiles = new ArrayList<>(objectsStore.getObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(), DogProfile.class));
            LocalGPSDevice finalD = d;
            DogProfile dog = dogProfiles.stream().filter(dogProfile -> dogProfile.getEntityId().equals(finalD.getActiveDogProfileId())).findFirst().orElse(null);
            if (dog != null) {
                gpsLocation.setColor(dog.getColor());
                gpsLocation.setName(dog.getName());
            }
        } catch (Exception _ex) {
            Timber.e(Log.getStackTraceString(_ex));
        }

        d.setEntityId(gpsLocation.getGpsId());
        // Runs after the dog profile lookup, so the device takes the profile's name when a profile
        // matched.
        d.setName(gpsLocation.getName());
        d.setLocation(gpsLocation.getLocation());
        d.setStatusUpdated(new Date());
        d.addGpsLocation(gpsLocation);
        // Putting the device back under the same key also registers a newly created device.
        this.localDevices.put(gpsLocation.getGpsId(), d);
        if (shouldPostDevicesChangedNotification) {
            postDevicesChanged();
        }
        return true;
    }

    /**
     * Accepts an ArrayList of GPSLocation and updates each device with notifications held back,
     * then posts a single change; an empty list posts nothing.
     */
    public void handleCiqDeviceBroadcastNotification(final NSNotification notification) {
        Boolean shouldPostDevicesChanged = false;
        if (notification.object() != null && notification.object() instanceof ArrayList) {
            ArrayList<GPSLocation> gpsLocations = (ArrayList<GPSLocation>) notification.object();
            for (GPSLocation gpsLocation : gpsLocations) {
                if (updateLocalGPSDevice(gpsLocation, false)) {
                    shouldPostDevicesChanged = true;
                }
            }
            if (shouldPostDevicesChanged) {
                postDevicesChanged();
            }
        }
    }

    public static Drawable getBatteryIcon(Context context, double batteryLevel) {
        // Rounds up to the next multiple of 10, capped at 100. The added 0.0001 moves exact
        // multiples up a step: 42 gives bat_50, 40 also gives bat_50, 0 gives bat_10 and 100 gives
        // bat_100.
        int roundedPercentage = (int) Math.min(100.0,10.0*Math.ceil((batteryLevel+.0001)/10.0));
        String iconName = String.format("bat_%d",roundedPercentage);
        Drawable drawable = null;
        try {
            // The drawable id is found by field name through reflection, so a missing field is
            // logged and null is returned.
            drawable = context.getDrawable(AppResources.drawable.class.getField(iconName).getInt(null));
        } catch (Exception _ex) {
            HLog.e("DeviceManager->getBatteryIcon","Failure to get drawable id: " + (iconName == null ? "was null" : iconName));
        }
        return drawable;
    }

    public static Drawable getGPSSignalIcon(Context context, double signalLevel) {
        // Levels below 1 return the no-signal icon at once.
        if (signalLevel < 1) {
            return context.getResources().getDrawable(AppResources.drawable.no_signal_24);
        }
        final int percentage = 100;
        double _signalLevel = (51 - signalLevel) * 2;
        // Example: level 26 gives (51 − 26) × 2 = 50, then 50 / 100 × 4 = 2, so
        // "baseline_signal_wifi_2_bar_24"; level 1 gives 4 bars and 51 gives 0. Levels above 51
        // give a negative count, whose lookup fails and returns null.
        int roundedPercentage = (int) Math.round(_signalLevel / percentage * 4);
        String iconName = String.format("baseline_signal_wifi_%d_bar_24",roundedPercentage);
        Drawable drawable = null;
        try {
            drawable = context.getDrawable(AppResources.drawable.class.getField(iconName).getInt(null));
        } catch (Exception _ex) {
            HLog.e("DeviceManager->getGPSSignalIcon","Failure to get drawable id: " + (iconName == null ? "was null" : iconName));
        }
        return drawable;
    }

    public static Drawable getGSMSignalIcon(Context context, double signalLevel) {
        // Signal level is 0-32, mapped to a percentage in steps of 20
        double percentage = Math.ceil(Math.min(100.0,(signalLevel/32*100.0))/20.0) * 20;
        // Only a level of 0 or below falls under 20 here, since any positive level rounds up to at
        // least 20.
        if (percentage < 20) {
            return context.getDrawable(AppResources.drawable.signal_none);
        }
        String iconName = String.format("signal%d",(int) percentage);
        Drawable drawable = null;
        try {
            drawable = context.getDrawable(AppResources.drawable.class.getField(iconName).getInt(null));
        } catch (Exception _ex) {
            HLog.e("DeviceManager->getGSMSignalIcon","Failure to get drawable id: " + (iconName == null ? "was null" : iconName));
        }
        return drawable;
    }
}
