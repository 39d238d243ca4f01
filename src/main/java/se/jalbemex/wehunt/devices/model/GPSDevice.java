/*
 * Models one tracking device stored as a server object of type "GPS": most attributes live in the
 * inherited property store, while phone, speaker, location and geofence values are plain fields.
 * Per-hunt-group active and visibility status is cached in DevicesManager; the getters read that
 * cache and, when nothing useful is there, start throttled loaders that call named server
 * functions and feed the answer back through the static apply/on helpers. The setters write the
 * cache first, then push the change through an updater after a delay on the main looper, and a
 * failed push resets the cache to UNKNOWN. Geofence state is loaded and saved along one of two
 * paths, picked by whether the vendor is "tracker". Observers learn of every change through
 * NSNotificationCenter notifications.
 */
package se.jalbemex.wehunt.devices.model;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.errorhandling.ErrorManager;
import com.briririx.connect.utils.JSONUtil;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestQueue;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCFunction;
import com.briririx.connect.v2.HCNetwork;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.HCQuery;
import com.briririx.utils.UIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import net.wotonomy.foundation.NSNotificationCenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.GeofenceOffRequestHandler;
import se.jalbemex.wehunt.devices.GeofenceOnRequestHandler;
import se.jalbemex.wehunt.devices.GeofenceStatusLoaderTrackerHandler;
import se.jalbemex.wehunt.devices.GeofenceTrackerOffRequestHandler;
import se.jalbemex.wehunt.devices.GeofenceTrackerOnRequestHandler;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.utils.PostJSONAsyncTask;

import timber.log.Timber;

public class GPSDevice extends HCObject {

    /**
     * Keys into the inherited property store; the getters and setters below read and write them
     * through getPropertyAsString, setProperty and related calls.
     */
    public static final String NAME_PROPERTY = "name";
    public static final String IMEI_PROPERTY = "imei";
    public static final String BATTERY_PROPERTY = "battery";
    public static final String SIGNAL_PROPERTY = "signal";
    public static final String CSQ_PROPERTY = "csq";
    public static final String VENDOR_PROPERTY = "vendor";
    public static final String BRAND_PROPERTY = "brand";
    public static final String FEATURES_PROPERTY = "features";
    public static final String ACTIVE_DOG_PROFILE_ID_PROPERTY = "activeDogProfileId";
    public static final String ADMIN_USER_IDS_PROPERTY = "adminUserIds";
    public static final String REPORT_FREQUENCY_PROPERTY = "reportFrequency";


    /**
     * More property-store keys, plus the object type used by the constructors and by the query in
     * loadAllGPSDevicesForSignedInUser.
     */
    public static final String STATUS_UPDATED_PROPERTY = "statusUpdated";
    public static final String SPEED_OVERRIDE_MODE_PROPERTY = "speedOverrideModeActivated";
    public static final String ACTIVE_CONFIGURATION_ID_PROPERTY = "activeConfigurationId";
    public static final String GPS_OBJECT_TYPE = "GPS";

    /**
     * UNKNOWN means no usable cached answer: getHuntVisibilityStatusForHuntGroup returns it while
     * a server request is pending, and resetHuntVisibilityStatus stores it after a failed push.
     */
    public enum HuntVisibilityStatus {
        HUNT_VISIBILITY_STATUS_UNKNOWN, HUNT_VISIBILITY_STATUS_VISIBLE, HUNT_VISIBILITY_STATUS_HIDDEN;

        /**
         * Builds a new array on each call, in declaration order, so callers may change it without
         * affecting other callers.
         */
        public static HuntVisibilityStatus[] allStatuses()
        {
            return new HuntVisibilityStatus[] { HUNT_VISIBILITY_STATUS_UNKNOWN, HUNT_VISIBILITY_STATUS_VISIBLE, HUNT_VISIBILITY_STATUS_HIDDEN };
        }
    };

    /**
     * Same three-state scheme as HuntVisibilityStatus, used for whether the device takes part in a
     * hunt group.
     */
    public enum HuntActiveStatus {
        HUNT_ACTIVE_STATUS_UNKNOWN, HUNT_ACTIVE_STATUS_ACTIVE, HUNT_ACTIVE_STATUS_INACTIVE;

        public static HuntActiveStatus[] allStatuses()
        {
            return new HuntActiveStatus[] { HUNT_ACTIVE_STATUS_UNKNOWN, HUNT_ACTIVE_STATUS_ACTIVE, HUNT_ACTIVE_STATUS_INACTIVE };
        }
    };

    private static final long serialVersionUID = 1L;
    public static final String GPS_ID_PROPERTY = "gpsId";
    public static final String GROUP_ID_PROPERTY = "groupId";
    /**
     * Names of server functions run through HCFunction, and the JSON keys read from their replies;
     * the gpsId and groupId keys form the input map of every such call.
     */
    public static final String IS_GPS_SHOWN_IN_HUNT_FUNCTION = "isgpsshowninhunt";
    public static final String IS_SHOWN_IN_HUNT_KEY = "isShownInHunt";
    public static final String IS_GPS_ACTIVE_IN_HUNT_FUNCTION = "isgpsactiveinhunt";
    /**
     * Notification names; the status and location notifications carry this device as their object,
     * so observers can tell which device changed.
     */
    public static final String GPSDEVICE_HUNT_ACTIVE_STATUS_CHANGED_NOTIFICATION = "GPSDeviceHuntActiveStatusChanged";
    public static final String GPSDEVICE_HUNT_VISIBILITY_STATUS_CHANGED_NOTIFICATION = "GPSDeviceHuntVisibilityStatusChanged";
    public static final String GPSDEVICE_LOCATION_CHANGED = "GPSDeviceLocationChanged";
    public static final String GPSDEVICE_SHOW_GEOFENCE = "GPSDeviceShowGeofence";
    public static final String IS_ACTIVE_IN_HUNT_PROPERTY = "isActiveInHunt";
    public static final String SHOW_GPS_IN_HUNT_FUNCTION = "showgpsinhunt";
    public static final String IS_SHOWN_IN_HUNT = "isShownInHunt";
    public static final String HIDE_GPS_IN_HUNT_FUNCTION = "hidegpsinhunt";
    public static final String ACTIVATE_GPS_IN_HUNT_FUNCTION = "activategpsinhunt";
    public static final String INACTIVATE_GPS_IN_HUNT_FUNCTION = "inactivategpsinhunt";
    /**
     * Keys read from the reply in GeofenceStatusLoader; the tracker path in
     * fetchGeofenceStatusTracker uses its own key names instead.
     */
    public static final String GEOFENCE_ACTIVE_KEY = "geofence_active";
    public static final String GEOFENCE_RADIUS_KEY = "geofence_radius";
    public static final String GEOFENCE_LAT_KEY = "geofence_lat";
    public static final String GEOFENCE_LON_KEY = "geofence_lon";
    public static final String GEOFENCE_ALERT_KEY = "geofence_alert";


    /**
     * Plain fields filled only through their setters; unlike the property-backed values, they are
     * not written through setProperty.
     */
    private String phoneNo;
    private Integer listenIn;
    private Integer hasSpeaker;
    private Integer uhfChannel;
    private String firebasePath;

    private String registerString;
    /**
     * Times in milliseconds of the last visibility and active-status requests, used to throttle
     * each kind to one request per second; 0 lets the first request through.
     */
    private long mLoadingVisibilityStatus = 0;
    private long mLoadingActiveStatus = 0;
    /**
     * Geofence state stays null until a status load or a caller sets it; getGeofenceActive returns
     * that Boolean as is, so it can be null before the first load.
     */
    private Location mGeofenceLocation = null;
    private Boolean mGeofenceActive = null;
    private Long mGeofenceRadius = null;
    private Long mGeofenceAlert = null;
    private boolean mShowGeofence = false;


    /**
     * Plain holders with getters and setters; nothing else in this class reads them.
     */
    private Integer mTrucStatus = null;
    private Date mTrucUpdated = null;

    /**
     * Transient, so Java serialization leaves it out; setLocation changes it and notifies
     * observers, while setHuntLocation changes it silently.
     */
    public transient Location location;

    /**
     * Creates an empty object tagged with the GPS object type.
     */
    public GPSDevice()
    {
        super(GPS_OBJECT_TYPE);
    }
    
    /**
     * Builds a device from an existing object, passing the GPS type to the superclass.
     */
    public GPSDevice(HCObject o)
    {
        super(o, GPS_OBJECT_TYPE);
    }
    
    /**
     * Builds a device from raw JSON; no type is passed here, so the type comes from whatever the
     * superclass reads from the JSON.
     */
    public GPSDevice(JSONObject original)
    {
        super(original);
    }


    /**
     * Held only in memory; set with setActiveDeviceConfiguration and not stored in the property
     * store.
     */
    private DogProfile mDeviceConfiguration;

    /**
     * Returns the cached status from DevicesManager when it is ACTIVE or INACTIVE. With no cache
     * entry at all (null), a started group and a device the preferences say to show, it assumes
     * ACTIVE and stores that through setHuntActiveStatus, which also pushes it to the server. In
     * every other case it starts a throttled server request and returns UNKNOWN for now. For
     * example, a device never seen in a started group, with showDevice true, gets ACTIVE at once;
     * the same device with a cached UNKNOWN triggers a request instead.
     */
    public HuntActiveStatus getHuntActiveStatusForHuntGroup(HuntGroup huntGroup)
    {
        if (huntGroup == null) {
            return HuntActiveStatus.HUNT_ACTIVE_STATUS_UNKNOWN;
        }

        HuntActiveStatus aStatus = DevicesManager.instance().getHuntActiveStatusForHuntGroup(getEntityId(), huntGroup);
        if (aStatus == null || aStatus == HuntActiveStatus.HUNT_ACTIVE_STATUS_UNKNOWN) {
            // Only a null cache entry can take the assumption; an explicit UNKNOWN, as left by
            // resetHuntActiveStatus after a failed push, goes to the server instead of being
            // guessed again.
            if (aStatus == null && WeHuntPreferences.instance(). showDevice(this) && huntGroup.isStarted() ) {
                //Assume an already started group is active
                aStatus = HuntActiveStatus.HUNT_ACTIVE_STATUS_ACTIVE;
                // Besides caching, this schedules the activate call 500 ms later and records
                // showDevice as true in the preferences.
                setHuntActiveStatus(aStatus, huntGroup);
            } else {

                // Make sure we make an asynchronous request to update the actual
                // status for this GPS device in the server
                requestHuntActiveStatus(huntGroup);
                // The result arrives later through ActiveStatusLoader, which updates the cache and
                // posts GPSDEVICE_HUNT_ACTIVE_STATUS_CHANGED_NOTIFICATION; callers should observe
                // that rather than poll.
                aStatus = HuntActiveStatus.HUNT_ACTIVE_STATUS_UNKNOWN;
            }
        }

        return aStatus;
    }

    /**
     * Loads an entity by id from the "objects" collection and hands the result to the delegate;
     * the fields of this instance are not touched here. Network errors go to errorDelegate with
     * the requested id, and the queue priority is derived from the same options.
     */
    public void loadById(String gpsDeviceEntityId, EnumSet<HCEntityOptions> options, final HCEntityRequestCompletedDelegate delegate, final HCLoadEntityRequestErrorDelegate errorDelegate) {

        HCEntity.LoadEntityRequestHandler loadEntityHandler = new LoadEntityRequestHandler(GPSDevice.class, gpsDeviceEntityId, "objects", options, new NetworkRequestHandler.NetworkRequestHandlerDelegate() {

            @Override
            public void doOnProgressUpdate(NetworkRequestHandler handler, Float... progressInPercent) {

            }

            @Override
            public void doOnExecutionFinished(NetworkRequestHandler handler, Error error) {
                if (error != null) {
                    errorDelegate.requestError(gpsDeviceEntityId, error);
                } else {
                    // The cast holds because the queue reports completion to the delegate of the
                    // handler created just above.
                    LoadEntityRequestHandler typedHandler = (LoadEntityRequestHandler)handler;
                    HCEntity loadedEntity = typedHandler.getEntity();

                    delegate.requestCompleted(loadedEntity, true);
                }

            }
        });

        // The options decide the priority, for example HC_ENTITY_HIGH_NETWORK_PRIORITY, so callers
        // control queue order through the set they pass.
        NetworkRequestQueue.NetworkRequestPriority priority = HCNetwork.networkPriorityForOptions(options);

        NetworkRequestQueue.instance().scheduleRequestHandler(loadEntityHandler, priority);

    }

    /**
     * Unlike the active status, there is no fallback guess here: a null or UNKNOWN cache entry
     * always starts a throttled request and returns UNKNOWN until VisibilityStatusLoader delivers
     * the answer.
     */
    public HuntVisibilityStatus getHuntVisibilityStatusForHuntGroup(HuntGroup huntGroup)
    {
        HuntVisibilityStatus aStatus = DevicesManager.instance().getHuntVisibilityStatusForHuntGroup(getEntityId(), huntGroup);
        if (aStatus == null || aStatus == HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_UNKNOWN) {

            // Make sure we make an asynchronous request to update the actual
            // status for this GPS device in the server
            requestHuntVisibilityStatus(huntGroup);
            aStatus = HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_UNKNOWN;
        }

        return aStatus;
    }

    /**
     * Caches the status and notifies observers without pushing anything to the server; the loaders
     * use it for values that came from the server, so storing them does not echo them back.
     */
    public final void storeHuntActiveStatus(HuntActiveStatus activeStatus, HuntGroup huntGroup)
    {
        DevicesManager.instance().setHuntActiveStatusForHuntGroup(activeStatus, getEntityId(), huntGroup);

        // Post a notification that the active status has been changed
        NSNotificationCenter.defaultCenter().postNotification(GPSDEVICE_HUNT_ACTIVE_STATUS_CHANGED_NOTIFICATION, this);
    }

    /**
     * Leaves the cache unchanged and posts the same notification as a real change, so observers
     * re-read the status (still UNKNOWN) and can stop waiting; the error itself is not passed on.
     */
    public final void notifyHuntActiveStatusError(Error error, HuntGroup huntGroup)
    {
        // Post a notification that the active status encountered an error
        NSNotificationCenter.defaultCenter().postNotification(GPSDEVICE_HUNT_ACTIVE_STATUS_CHANGED_NOTIFICATION, this);
    }

    /**
     * Visibility counterpart of storeHuntActiveStatus: caches and notifies without a server call.
     */
    public final void storeHuntVisibilityStatus(HuntVisibilityStatus visibilityStatus, HuntGroup huntGroup)
    {
        DevicesManager.instance().setHuntVisibilityStatusForHuntGroup(visibilityStatus, getEntityId(), huntGroup);

        // Post a notification that the visibility status has been changed
        NSNotificationCenter.defaultCenter().postNotification(GPSDEVICE_HUNT_VISIBILITY_STATUS_CHANGED_NOTIFICATION, this);
    }

    /**
     * Visibility counterpart of notifyHuntActiveStatusError; the cache is left as it was.
     */
    public final void notifyHuntVisibilityStatusError(Error error, HuntGroup huntGroup)
    {
        // Post a notification that the visibility status encountered an error
        NSNotificationCenter.defaultCenter().postNotification(GPSDEVICE_HUNT_VISIBILITY_STATUS_CHANGED_NOTIFICATION, this);
    }

    /**
     * Reads the activeDogProfileId property, the same key getActiveDogProfileId reads.
     */
    public String getActiveConfigurationId()
    {
        return getPropertyAsString(ACTIVE_DOG_PROFILE_ID_PROPERTY);
    }

    public String getActiveDogProfileId()
    {
        return getPropertyAsString(ACTIVE_DOG_PROFILE_ID_PROPERTY);
    }

    public String getBattery()
    {
        return getPropertyAsString(BATTERY_PROPERTY);
    }

    /**
     * Converts the stored JSONArray into a new list on each call; a missing property gives an
     * empty list. The cast requires the stored value to be a JSONArray, and getString throws
     * JSONException for an entry it cannot read.
     */
    public ArrayList<String> getAdminUserIds() throws JSONException
    {
        JSONArray adminUserIds = (JSONArray)get(ADMIN_USER_IDS_PROPERTY);
        if (adminUserIds == null)
        {
            return new ArrayList<String>();
        }
        else
        {
            ArrayList<String> result = new ArrayList<String>();
            for (int i=0 ; i < adminUserIds.length() ; i++)
            {
                String adminUserId = adminUserIds.getString(i);
                result.add(adminUserId);
            }
            return result;
        }
    }

    public String getBrand()
    {
        return getPropertyAsString(BRAND_PROPERTY);
    }

    /**
     * Joins the brand (or "" when it is null), a space and the last four characters of the IMEI;
     * for example, brand "Supra" and IMEI "356938035643809" give "Supra 3809". Any exception, such
     * as a null IMEI or one shorter than four characters (negative substring index), yields "".
     */
    public String getBrandImeiString() {
        try {
            return (getPropertyAsString(BRAND_PROPERTY) == null ? "" : getPropertyAsString(BRAND_PROPERTY))
                    + " " + getPropertyAsString(IMEI_PROPERTY).substring(getPropertyAsString(IMEI_PROPERTY).length() - 4);
        } catch (Exception e) {
            return "";
        }
    }

    public String getFirebasePath() {
        return firebasePath;
    }

    public String getGSMSignal()
    {
        return getPropertyAsString(CSQ_PROPERTY);
    }

    public String getGPSSignal()
    {
        return getPropertyAsString(SIGNAL_PROPERTY);
    }

    public Boolean getGeofenceActive() {
        return mGeofenceActive;
    }

    public Long getGeofenceAlert() {
        return mGeofenceAlert;
    }

    public Location getGeofenceLocation() {
        return mGeofenceLocation;
    }

    public Long getGeofenceRadius() {
        return mGeofenceRadius;
    }

    public Integer getHasSpeaker() {
        return hasSpeaker;
    }

    /**
     * Resolves the mapped image name as a drawable in the app's own package. It returns -1 when
     * the brand has no mapping, and 0 (as getIdentifier does) when a mapped name has no matching
     * drawable.
     */
    public int getIconId(Context applicationContext) {
        String resStr = getImageNameString();
        if (resStr != null)
            return applicationContext.getResources().getIdentifier(resStr.toLowerCase(), "drawable", applicationContext.getPackageName());
        return -1;
    }

    /**
     * Exact, case-sensitive brand match; several brands share one image, for example "G400FI 2013"
     * and "G500FI 2013" both map to "g500". Unknown brands give null. The brand must be non-null,
     * since switching on a null String throws NullPointerException.
     */
    public String getImageNameString()
    {
        switch (getBrand()) {
            case "Active":
                return "active";
            case "Artemis":
                return "artemis";
            case "G1000":
                return "g1000";
            case "G10i":
                return "g10i";
            case "G500FI 2013":
            case "G400FI 2013":
                return "g500";
            case "Avius":
                return "avius";
            case "Bark":
            case "ActiveOld":
                return "bark";
            case "R10i Hybrid":
            case "R10 Hybrid 256":
            case "R10 Hybrid":
                return "r10hybrid";
            case "R10 BGS12":
            case "R10 MC55i":
                return "r10";
            case "Luna":
                return "luna";
            case "R10i":
                return "r10i";
            case "Supra":
                return "supra";
            default:
                return null;
        }
    }

    public String getImei()
    {
        return getPropertyAsString(IMEI_PROPERTY);
    }

    public Integer getListenIn()
    {
        return listenIn;
    }

    public Location getLocation()
    {
        return location;
    }

    public String getName()
    {
        return getPropertyAsString(NAME_PROPERTY);
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public String getRegisterString() {
        return registerString;
    }

    public String getReportFrequency() {
        return getPropertyAsString(REPORT_FREQUENCY_PROPERTY);
    }

    public Boolean getShowGeofence() {
        return mShowGeofence;
    }

    public Boolean getSpeedOverrideModeActivated()
    {
        return getPropertyAsBoolean(SPEED_OVERRIDE_MODE_PROPERTY);
    }

    public Date getStatusUpdated()
    {
        return getPropertyAsDate(STATUS_UPDATED_PROPERTY);
    }

    public Integer getTrucStatus() {
        return mTrucStatus;
    }

    public Date getTrucUpdated() {
        return mTrucUpdated;
    }

    public String getAllowedFeatures()
    {
        return getPropertyAsString(FEATURES_PROPERTY);
    }

    public DogProfile getActiveDeviceConfiguration()
    {
        return mDeviceConfiguration;
    }

    public Integer getUHFChannel() {
        return uhfChannel;
    }

    /**
     * Falls back to "wehunt" when the vendor property is missing, so devices without a vendor take
     * the non-tracker geofence paths.
     */
    public String getVendor()
    {
        if (getPropertyAsString(VENDOR_PROPERTY) == null)
            return "wehunt";
        return getPropertyAsString(VENDOR_PROPERTY);
    }

    /**
     * True for any vendor other than "wehunt" and "northtracker", including "tracker" and any
     * unrecognised value.
     */
    public boolean isThirdParty() {
        return getVendor() != null && !getVendor().equals("wehunt") && !getVendor().equals("northtracker");
    }


    /**
     * Tracker-vendor devices go to the tracker path, which applies the same 500 ms throttle
     * itself. Other devices skip the call if a load started less than 500 ms ago: with loads at
     * t=1000 and t=1300, the second is ignored, while one at t=1600 proceeds. Results arrive as
     * "DeviceGeoFenceChanged" notifications.
     */
    public void loadGeofenceStatus() {
        if (getVendor() != null && getVendor().equals("tracker")) {
            loadGeofenceStatusTracker();
            return;
        }
        // mGeofenceStatusLoadedTimestamp starts at 0, so the first load passes; both load paths
        // share this one timestamp.
        if ((System.currentTimeMillis() - mGeofenceStatusLoadedTimestamp) < 500)
            return;
        mGeofenceStatusLoadedTimestamp = System.currentTimeMillis();
        new GeofenceStatusLoader(this).execute();
    }

    /**
     * Same throttle as loadGeofenceStatus, on the shared timestamp, before scheduling
     * fetchGeofenceStatusTracker.
     */
    public void loadGeofenceStatusTracker() {
        if ((System.currentTimeMillis() - mGeofenceStatusLoadedTimestamp) < 500)
            return;
        mGeofenceStatusLoadedTimestamp = System.currentTimeMillis();
        fetchGeofenceStatusTracker();
    }

    /**
     * Passes the load on to GPSLocation using this device's entity id, and adds this device to the
     * success callback so one delegate can serve several devices.
     */
    public void loadLocationsForDate(Date date, final LocationsDelegate delegate)
    {
		GPSLocation
            .loadLocationsForGPSAndDate(getEntityId(), date, new GPSLocation.LoadLocationsDelegate() {

                @Override
                public void locationsLoadedSuccessfully(List<GPSLocation> locations) {
                    delegate.locationsLoadedSuccessfully(GPSDevice.this, locations);
                }

                @Override
                public void locationsLoadedError(Error error) {
                    delegate.locationsLoadedError(error);
                }
            });
    }

    /**
     * Same delegate wrapping as loadLocationsForDate, with a result limit and a date handed to
     * GPSLocation.loadLocations.
     */
    public void loadLocationsWithLimitAndNotOlderThanDate(int limit, Date actualDate, final LocationsDelegate delegate)
    {

		GPSLocation.loadLocations(getEntityId(), limit, actualDate, new GPSLocation.LoadLocationsDelegate() {

            @Override
            public void locationsLoadedSuccessfully(List<GPSLocation> locations) {
				delegate.locationsLoadedSuccessfully(GPSDevice.this, locations);
            }

            @Override
            public void locationsLoadedError(Error error) {
				delegate.locationsLoadedError(error);
            }
        });
    }

    public void loadLocationsWithMaxNumberOfReturnedLocations(int maxNumberOfReturnedLocations, final LocationsDelegate delegate)
    {
		// Passes null as the date, so the only bound given here is the count.
		loadLocationsWithLimitAndNotOlderThanDate(maxNumberOfReturnedLocations, null, delegate);
    }

    /**
     * Picks the save path by vendor; both savers choose on or off by unboxing getGeofenceActive,
     * so it must be non-null before this is called.
     */
    public void saveGeofenceStatus() {
        if (getVendor() != null && getVendor().equals("tracker")) {
            saveGeofenceStatusTracker();
            return;
        }
        new GeofenceSaver(this).scheduleGeofenceSave();
    }

    public void saveGeofenceStatusTracker() {
        new TrackerGeofenceSaver(this).scheduleTrackerGeofenceSave();
    }

    /**
     * Writes the activeConfigurationId key with put rather than through setProperty.
     */
    public void setActiveConfigurationId(String newActiveConfigurationId)
    {
        put(GPSDevice.ACTIVE_CONFIGURATION_ID_PROPERTY, newActiveConfigurationId);
    }

    public void setActiveDeviceConfiguration(DogProfile activeDeviceConfiguration)
    {
        mDeviceConfiguration = activeDeviceConfiguration;
    }

    public void setActiveDogId(String dogId)
    {
        setProperty(ACTIVE_DOG_PROFILE_ID_PROPERTY, dogId);
    }

    public void setAdminUserIds(ArrayList<String> adminUserIds)
    {
        // Wraps the list in a JSONArray, the form getAdminUserIds casts back to and the query in
        // loadAllGPSDevicesForSignedInUser matches against.
        setProperty(ADMIN_USER_IDS_PROPERTY, new JSONArray(adminUserIds));
    }

    public void setAllowedFeatures(String allowedFeatures)
    {
        setProperty(FEATURES_PROPERTY, allowedFeatures);
    }

    public void setBattery(String battery)
    {
        setProperty(BATTERY_PROPERTY, battery);
    }

    public void setBrand(String brand)
    {
        setProperty(BRAND_PROPERTY, brand);
    }

    public void setFirebasePath(String firebasePath) {
        this.firebasePath = firebasePath;
    }

    public void setGeofenceActive(Boolean geofenceActive) {
        mGeofenceActive = geofenceActive;
    }

    public void setGeofenceAlert(Long geofenceAlert) {
        mGeofenceAlert = geofenceAlert;
    }

    public void setGeofenceLocation(Location location) {
        mGeofenceLocation = location;
    }

    public void setGeofenceRadius(Long geofenceRadius) {
        mGeofenceRadius = geofenceRadius;
    }

    public void setHasSpeaker(Integer hasSpeaker) {
        this.hasSpeaker = hasSpeaker;
    }

    public void setImei(String imei)
    {
        setProperty(IMEI_PROPERTY, imei);
    }

    public void setListenIn(Integer listenIn)
    {
        this.listenIn = listenIn;
    }

    /**
     * Null locations are ignored, and a location equal to the current one leaves it untouched, so
     * GPSDEVICE_LOCATION_CHANGED is posted only when a different location is stored.
     */
    public void setLocation(Location location)
    {
        if (location != null && !location.equals(this.location)) {
            this.location = location;
            NSNotificationCenter.defaultCenter().postNotification(GPSDEVICE_LOCATION_CHANGED, this);
        }
    }

    public void setName(String name)
    {
        setProperty(NAME_PROPERTY, name);
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public void setRegisterString(String registerString) {
        this.registerString = registerString;
    }

    public void setReportFrequency(String reportFrequency) {
        setProperty(REPORT_FREQUENCY_PROPERTY, reportFrequency);
    }

    public void setShowGeofence(Boolean shouldShow) {
        mShowGeofence = shouldShow;
    }

    public void setSignal(String signal)
    {
        setProperty(SIGNAL_PROPERTY, signal);
    }

    public void setSpeedOverrideModeActivated(boolean level)
    {
        setProperty(SPEED_OVERRIDE_MODE_PROPERTY, level);
    }

    public void setStatusUpdated(Date date)
    {
        setProperty(STATUS_UPDATED_PROPERTY, date);
    }

    public void setTrucStatus(Integer trucStatus) {
        this.mTrucStatus = trucStatus;
    }

    public void setTrucUpdated(Date trucUpdated) {
        this.mTrucUpdated = trucUpdated;
    }

    public void setUHFChannel(Integer uhfChannel) {
        this.uhfChannel = uhfChannel;
    }

    public void setVendor(String vendor)
    {
        setProperty(VENDOR_PROPERTY, vendor);
    }

    /**
     * Loads every GPS object whose adminUserIds matches the signed-in user's id. With nobody
     * signed in it reports an empty list at once, without a query. The delegate gets success only
     * once, after the last page, and errors are forwarded only when the delegate is not null.
     */
    public static void loadAllGPSDevicesForSignedInUser(final AllDevicesLoadedDelegate allDevicesLoadDelegate)
    {
        Entity signedInUser = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();

        HCQuery query = new HCQuery<>("objects", GPSDevice.GPS_OBJECT_TYPE);
        if (signedInUser == null) {
            allDevicesLoadDelegate.devicesLoadedSuccessfully(new ArrayList<GPSDevice>());
            return;
        }
        query.wherePropertyEqualToValue(GPSDevice.ADMIN_USER_IDS_PROPERTY, signedInUser.getEntityId());

        final List<GPSDevice> allGPSDevicesForSignedInUser = new ArrayList<GPSDevice>();

        EnumSet<HCEntity.HCEntityOptions> defaultOptions = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
                HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY);
        // The same callback runs for each page: entities are appended to the shared list, and
        // setLoadMore(true) asks for the next page while more results remain. For example, pages
        // of 50 and 12 devices give one success call with 62 devices.
        query.executeWithOptions(GPSDevice.class, defaultOptions, (resultQuery, entities, loadMoreResultsHelper) -> {
            if (entities != null && entities.size() > 0) {
                allGPSDevicesForSignedInUser.addAll((List<GPSDevice>)entities);
            }

            if (resultQuery.moreResultsAvailable()) {
                loadMoreResultsHelper.setLoadMore(true);
            } else {
                allDevicesLoadDelegate.devicesLoadedSuccessfully(allGPSDevicesForSignedInUser);
            }
        }, (resultQuery, error) -> {
            if (allDevicesLoadDelegate != null) {
                allDevicesLoadDelegate.devicesLoadedError(error);
            }
        });
    }

    /**
     * Start time in milliseconds of the latest geofence status load, shared by the tracker and
     * non-tracker paths for their 500 ms throttle.
     */
    private long mGeofenceStatusLoadedTimestamp = 0;


    /**
     * Callback for loadAllGPSDevicesForSignedInUser: one success call with the full list after
     * paging, or an error call.
     */
    public static interface AllDevicesLoadedDelegate {
        public void devicesLoadedSuccessfully(List<GPSDevice> gpsDevices);
        public void devicesLoadedError(Error error);
    }

    /**
     * Callback for the location loads; the success call also names the device the locations belong
     * to.
     */
    public interface LocationsDelegate {

        void locationsLoadedSuccessfully(GPSDevice gpsDevice, List<GPSLocation> locationList);

        void locationsLoadedError(Error error);
    }

    /**
     * Fetches geofence status for one device, keyed by its IMEI, and copies latitude, longitude,
     * radius, alert and active state into the device. "DeviceGeoFenceChanged" is posted with the
     * entity id in each outcome (success, parse failure or null reply), so observers hear back
     * even on failure.
     */
    public static class GeofenceStatusLoader {

        public final GPSDevice device;

        public GeofenceStatusLoader(GPSDevice device) {
            this.device = device;
        }

        public void execute() {
            PostJSONAsyncTask postTask = new PostJSONAsyncTask(new PostJSONAsyncTask.AsyncResponse() {
                @Override
                public void processJSONFinish(JSONObject jsonObject, Integer statusCode) {
                    if (jsonObject != null) {
                        Location geofence;
                        try {
                            // A Location with a null provider serves only as a holder for the
                            // centre coordinates.
                            geofence = new Location((String)null);
                            geofence.setLatitude(jsonObject.getDouble(GPSDevice.GEOFENCE_LAT_KEY));
                            geofence.setLongitude(jsonObject.getDouble(GPSDevice.GEOFENCE_LON_KEY));
                            device.setGeofenceLocation(geofence);
                            device.setGeofenceRadius(jsonObject.getLong(GPSDevice.GEOFENCE_RADIUS_KEY));
                            // Fields are set in order, so a missing alert or active key throws
                            // after the location and radius were already stored; the catch then
                            // forces active to false.
                            device.setGeofenceAlert(jsonObject.getLong(GPSDevice.GEOFENCE_ALERT_KEY));
                            device.setGeofenceActive(jsonObject.getBoolean(GPSDevice.GEOFENCE_ACTIVE_KEY));
                            NSNotificationCenter.defaultCenter().postNotification("DeviceGeoFenceChanged", device.getEntityId());
                        } catch (Exception e) {
                            device.setGeofenceActive(false);
                            e.printStackTrace();
                            NSNotificationCenter.defaultCenter().postNotification("DeviceGeoFenceChanged", device.getEntityId());
                        }
                    } else {
                        NSNotificationCenter.defaultCenter().postNotification("DeviceGeoFenceChanged", device.getEntityId());
                    }
                }
            });

            // The IMEI is encoded with Uri.encode so that any reserved characters cannot alter the
            // request path.
            postTask.execute("https://gps.devices.example/" + Uri.encode(device.getImei()) + "/GeoFenceStatus");
        }
    }

    /**
     * Pushes the local geofence settings to the server for non-tracker devices, choosing the on or
     * off request from getGeofenceActive, and receives completion as the request delegate.
     */
    public static class GeofenceSaver implements NetworkRequestHandler.NetworkRequestHandlerDelegate {

        public final GPSDevice device;

        public GeofenceSaver(GPSDevice device)
        {
            this.device = device;
        }

        public void scheduleGeofenceSave() {
            NetworkRequestHandler geofenceing;
            if (device.getGeofenceActive()) {
                geofenceing = new GeofenceOnRequestHandler(device, this);
            } else {
                geofenceing = new GeofenceOffRequestHandler(device, this);
            }
            NetworkRequestQueue.instance().scheduleRequestHandler(geofenceing,
                    NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH);;
        }

        @Override
        public void doOnProgressUpdate(NetworkRequestHandler handler, Float... progressInPercent) {

        }

        @Override
        public void doOnExecutionFinished(NetworkRequestHandler handler, Error error) {
            if (error != null) {
                UIUtils.showMessage("Error saving geofence: " + error.getLocalizedErrorDescription(WeHuntApplication.getContext()), WeHuntApplication.getContext());
            } else {
                // After a successful save it shows a toast matching the saved state, then reloads
                // the status so the local fields match the server; that reload is skipped if
                // another load started within 500 ms.
                Toast.makeText(WeHuntApplication.getContext(), device.getGeofenceActive() ? R.string.geofence_on_activated : R.string.geofence_off_not_activated, Toast.LENGTH_SHORT).show();
                device.loadGeofenceStatus();
            }
        }
    }

    /**
     * Tracker counterpart of GeofenceSaver; the tracker request handlers take the delegate first
     * and the device second.
     */
    public static class TrackerGeofenceSaver implements NetworkRequestHandler.NetworkRequestHandlerDelegate {

        public final GPSDevice device;

        public TrackerGeofenceSaver(GPSDevice device)
        {
            this.device = device;
        }

        public void scheduleTrackerGeofenceSave() {
            NetworkRequestHandler geofenceing;
            if (device.getGeofenceActive()) {
                geofenceing = new GeofenceTrackerOnRequestHandler(this, device);
            } else {
                geofenceing = new GeofenceTrackerOffRequestHandler(this, device);
            }
            NetworkRequestQueue.instance().scheduleRequestHandler(geofenceing,
                    NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH);
        }

        @Override
        public void doOnProgressUpdate(NetworkRequestHandler handler, Float... progressInPercent) {

        }

        @Override
        public void doOnExecutionFinished(NetworkRequestHandler handler, Error error) {
            if (error != null) {
                UIUtils.showMessage("Error saving geofence: " + error.getLocalizedErrorDescription(WeHuntApplication.getContext()), WeHuntApplication.getContext());
            } else {
                Toast.makeText(WeHuntApplication.getContext(), device.getGeofenceActive() ? R.string.geofence_on_activated : R.string.geofence_off_not_activated, Toast.LENGTH_SHORT).show();
                // For a tracker device, loadGeofenceStatus routes back to
                // fetchGeofenceStatusTracker, so the reload uses the same service as the save.
                device.loadGeofenceStatus();

            }
        }
    }

    /**
     * Asks the server whether the device is shown in the group by calling the isgpsshowninhunt
     * function with gpsId and groupId. A true isShownInHunt maps to VISIBLE and false to HIDDEN,
     * which are stored without a push back. A null JSON reply or a missing key reports an error,
     * which posts the change notification and leaves the cache as it was.
     */
    public static class VisibilityStatusLoader {
        public final GPSDevice device;
        public final HuntGroup group;
        public VisibilityStatusLoader(GPSDevice device, HuntGroup group) {
            this.device = device;
            this.group = group;
        }
        public final void reportError(Error error) {
            GPSDevice.onHuntVisibilityStatusError(device, error, group);
        }
        public final void handleResponse(byte[] response) {
            try {
                JSONObject json = JSONUtil.getJSONFromByteArray(response);
                if (json == null) {
                    reportError(ErrorManager.error("HCEntityError", -1, null));
                    return;
                }

                final boolean isShownInHunt = json.getBoolean(GPSDevice.IS_SHOWN_IN_HUNT_KEY);
                GPSDevice.HuntVisibilityStatus aStatus = (isShownInHunt == true ? GPSDevice.HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_VISIBLE : GPSDevice.HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_HIDDEN);
                GPSDevice.applyHuntVisibilityStatus(device, aStatus, group);
            } catch (JSONException e) {
                reportError(ErrorManager.error("HCEntityError", -1, null));
            }
        }

        public void execute() {
            HashMap<String, String> input = new HashMap<>();
            input.put(GPSDevice.GPS_ID_PROPERTY, device.getEntityId());
            input.put(GPSDevice.GROUP_ID_PROPERTY, group.getEntityId());
            HCFunction.executeFunctionWithName(
                    GPSDevice.IS_GPS_SHOWN_IN_HUNT_FUNCTION,
                    input,
                    NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH,
                    new HCFunction.FunctionDelegate() {
                @Override
                public void functionExecutionError(Error error) {

                    reportError(error);
                }

                @Override
                public void functionExecutionSuccessful(String result, byte[] data) {
                    handleResponse(data);

                }
            });

        }

    }

    /**
     * Active-status counterpart of VisibilityStatusLoader, using isgpsactiveinhunt and the
     * isActiveInHunt key; true maps to ACTIVE and false to INACTIVE.
     */
    public static class ActiveStatusLoader {

        public final GPSDevice device;

        public final HuntGroup group;

        public ActiveStatusLoader(GPSDevice device, HuntGroup group) {
            this.device = device;
            this.group = group;
        }

        public final void reportError(Error error) {
            GPSDevice.onHuntActiveStatusError(device, error, group);
        }

        public final void handleResponse(byte[] response) {
            try {
                JSONObject json = JSONUtil.getJSONFromByteArray(response);
                if (json == null ) {
                    // Same effect as reportError; a null reply counts as a failed load.
                    GPSDevice.onHuntActiveStatusError(device, ErrorManager.error("HCEntityError", -1, null), group);
                    return;
                }

                final boolean isActiveInHunt = json.getBoolean(GPSDevice.IS_ACTIVE_IN_HUNT_PROPERTY);
                GPSDevice.HuntActiveStatus aStatus = (isActiveInHunt == true ? GPSDevice.HuntActiveStatus.HUNT_ACTIVE_STATUS_ACTIVE : GPSDevice.HuntActiveStatus.HUNT_ACTIVE_STATUS_INACTIVE);
                GPSDevice.applyHuntActiveStatus(device, aStatus, group);


            } catch (JSONException e) {

                reportError(ErrorManager.error("HCEntityError", -1, null));
            }
        }

        public void execute() {

            HashMap<String, String> input = new HashMap<>();
            input.put(GPSDevice.GPS_ID_PROPERTY, device.getEntityId());
            input.put(GPSDevice.GROUP_ID_PROPERTY, group.getEntityId());
            HCFunction.executeFunctionWithName(GPSDevice.IS_GPS_ACTIVE_IN_HUNT_FUNCTION,
                    input,
                    NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH,
                    new HCFunction.FunctionDelegate() {

                @Override
                public void functionExecutionError(Error error) {

                    reportError(error);
                }

                @Override
                public void functionExecutionSuccessful(String result, byte[] data) {

                    handleResponse(data);
                }
            });
        }

    }

    /**
     * Skips the call if the last request began less than 1000 ms ago: a request at 10_000 blocks
     * one at 10_800 (10_000 > 9_800) but not one at 11_200. The timestamp is per device, not per
     * group, so a request for a second group within that second is skipped as well.
     */
    public final void requestHuntActiveStatus(HuntGroup huntGroup) {
        if (mLoadingActiveStatus > System.currentTimeMillis() - 1000)
            return;
        mLoadingActiveStatus = System.currentTimeMillis();
        ActiveStatusLoader loader = new ActiveStatusLoader(this, huntGroup);

        loader.execute();

    }

    /**
     * Static bridges used by the loaders and updaters: apply stores and notifies without a push,
     * onHunt...Error only notifies, and onHunt...Failed resets the cache to UNKNOWN.
     */
    public static void applyHuntVisibilityStatus(GPSDevice device, HuntVisibilityStatus status, HuntGroup group) {

        device.storeHuntVisibilityStatus(status, group);
    }

    public static void onHuntVisibilityStatusError(GPSDevice device, Error error, HuntGroup group) {

        device.notifyHuntVisibilityStatusError(error, group);
    }

    public static void applyHuntActiveStatus(GPSDevice device, HuntActiveStatus status, HuntGroup group) {
        device.storeHuntActiveStatus(status, group);
    }

    public static void onHuntActiveStatusError(GPSDevice device, Error error, HuntGroup group) {
        device.notifyHuntActiveStatusError(error, group);
    }

    /**
     * Loads tracker geofence state at normal priority. A network error only notifies and logs,
     * leaving the fields unchanged; a null reply or a parse failure sets active to false. This
     * reply's keys are latitude, longitude, radius and active, so the alert value is not updated
     * here. Each outcome posts "DeviceGeoFenceChanged".
     */
    public final void fetchGeofenceStatusTracker(){
        GeofenceStatusLoaderTrackerHandler handler = new GeofenceStatusLoaderTrackerHandler(new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
            @Override
            public void doOnProgressUpdate(NetworkRequestHandler handler, Float... progressInPercent) {
            }

            @Override
            public void doOnExecutionFinished(NetworkRequestHandler handler, Error error) {
                if(error!=null){
                    NSNotificationCenter.defaultCenter().postNotification("DeviceGeoFenceChanged", getEntityId());
                    Timber.e(error.toString());
                }else{
                    try {
                        JSONObject json = ((GeofenceStatusLoaderTrackerHandler)handler).getJsonObject();
                        if(json!=null){
                            Location geofence = null;
                            geofence = new Location((String)null);
                            geofence.setLatitude(json.getDouble("latitude"));
                            geofence.setLongitude(json.getDouble("longitude"));
                            setGeofenceLocation(geofence);
                            setGeofenceRadius(json.getLong("radius"));
                            setGeofenceActive(json.getBoolean("active"));
                        }else{
                            setGeofenceActive(false);
                        }
                        NSNotificationCenter.defaultCenter().postNotification("DeviceGeoFenceChanged", getEntityId());
                    } catch (Exception e) {
                        setGeofenceActive(false);
                        NSNotificationCenter.defaultCenter().postNotification("DeviceGeoFenceChanged", getEntityId());
                        Timber.e(Log.getStackTraceString(e));
                    }
                }
            }
        },this);
        NetworkRequestQueue.instance().scheduleRequestHandler(handler,
                NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_NORMAL);
    }

    /**
     * Unlike setLocation, accepts null and posts no notification.
     */
    public void setHuntLocation(Location location) {
        this.location = location;
    }

    /**
     * Visibility counterpart of requestHuntActiveStatus, with its own per-device one-second
     * throttle.
     */
    public final void requestHuntVisibilityStatus(HuntGroup huntGroup) {
        if (mLoadingVisibilityStatus > System.currentTimeMillis() - 1000)
            return;
        mLoadingVisibilityStatus = System.currentTimeMillis();
        VisibilityStatusLoader loader = new VisibilityStatusLoader(this, huntGroup);

        loader.execute();


    }

    /**
     * Writes the cache first, so getters see the new value at once. Only for ACTIVE or INACTIVE
     * does it schedule the server push and record showDevice (true only for ACTIVE). An UNKNOWN
     * status just updates the cache, so the reset after a failed push does not start another push.
     */
    public void setHuntActiveStatus(HuntActiveStatus status, HuntGroup mHuntGroup) {
        DevicesManager.instance().setHuntActiveStatusForHuntGroup(status, getEntityId(), mHuntGroup);
        if (status != HuntActiveStatus.HUNT_ACTIVE_STATUS_UNKNOWN) {
            final GPSDevice device = this;
            final HuntGroup group = mHuntGroup;
            final HuntActiveStatus statusFinal = status;
            // The handler is bound to the main looper, so the push runs on the main thread about
            // 500 ms later, whatever thread called this; exceptions while starting it are only
            // printed.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ActiveStatusUpdater updater = new ActiveStatusUpdater(device, group, statusFinal);
                        updater.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            },500);

            WeHuntPreferences.instance().setShowDevice(this, status == HuntActiveStatus.HUNT_ACTIVE_STATUS_ACTIVE);
        }
    }

    /**
     * Pushes an active status for one device and group: ACTIVE calls activategpsinhunt, anything
     * else calls inactivategpsinhunt. Success stores the status and notifies; an error resets the
     * cache to UNKNOWN so the next read asks the server.
     */
    public static class ActiveStatusUpdater {

        public final GPSDevice device;
        public final HuntGroup group;
        public final HuntActiveStatus status;

        public ActiveStatusUpdater(GPSDevice device, HuntGroup group, HuntActiveStatus status) {
            this.device = device;
            this.group = group;
            this.status = status;
        }


        public void execute() {

            HashMap<String, String> input = new HashMap<>();
            input.put(GPSDevice.GPS_ID_PROPERTY, device.getEntityId());
            input.put(GPSDevice.GROUP_ID_PROPERTY, group.getEntityId());

            HCFunction.executeFunctionWithName(status == HuntActiveStatus.HUNT_ACTIVE_STATUS_ACTIVE ? GPSDevice.ACTIVATE_GPS_IN_HUNT_FUNCTION : GPSDevice.INACTIVATE_GPS_IN_HUNT_FUNCTION,
                    input,
                    NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH,
                    new HCFunction.FunctionDelegate() {

                @Override
                public void functionExecutionError(Error error) {

                    GPSDevice.onHuntActiveStatusFailed(device, error, group);
                }

                @Override
                public void functionExecutionSuccessful(String result, byte[] data) {

                    GPSDevice.applyHuntActiveStatus(device, status, group);
                }
            });
        }

    }

    /**
     * Visibility counterpart of ActiveStatusUpdater: VISIBLE calls showgpsinhunt and any other
     * status calls hidegpsinhunt, with the same store-on-success and reset-on-error handling.
     */
    public static class VisibilityStatusUpdater {

        public final GPSDevice device;
        public final HuntGroup group;
        public final HuntVisibilityStatus status;

        public VisibilityStatusUpdater(
                GPSDevice device,
                HuntGroup group,
                HuntVisibilityStatus status) {
            this.device = device;
            this.group = group;
            this.status = status;
        }


        public void execute() {

            HashMap<String, String> input = new HashMap<>();
            input.put(GPSDevice.GPS_ID_PROPERTY, device.getEntityId());
            input.put(GPSDevice.GROUP_ID_PROPERTY, group.getEntityId());


            HCFunction.executeFunctionWithName(status == HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_VISIBLE ? GPSDevice.SHOW_GPS_IN_HUNT_FUNCTION : GPSDevice.HIDE_GPS_IN_HUNT_FUNCTION,
                    input,
                    NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_HIGH,
                    new HCFunction.FunctionDelegate() {

                @Override
                public void functionExecutionError(Error error) {
                    GPSDevice.onHuntVisibilityStatusFailed(device, error, group);
                }

                @Override
                public void functionExecutionSuccessful(String result, byte[] data) {
                    GPSDevice.applyHuntVisibilityStatus(device, status, group);
                }
            });
        }

    }

    /**
     * Reached when a visibility push fails; the error is not passed beyond the reset.
     */
    public static void onHuntVisibilityStatusFailed(GPSDevice device, Error error, HuntGroup group) {
        device.resetHuntVisibilityStatus(error, group);
    }

    /**
     * Reached when an active-status push fails; the cache falls back to UNKNOWN so the value is
     * fetched again.
     */
    public static void onHuntActiveStatusFailed(GPSDevice device, Error error,HuntGroup group) {
        device.resetHuntActiveStatus(error, group);
    }

    /**
     * Sets UNKNOWN through the setter, which only touches the cache, then notifies observers. The
     * next getHuntVisibilityStatusForHuntGroup call then requests the real value, subject to the
     * one-second throttle.
     */
    public final void resetHuntVisibilityStatus(Error error, HuntGroup huntGroup) {
        setHuntVisibilityStatus(GPSDevice.HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_UNKNOWN, huntGroup);

        NSNotificationCenter.defaultCenter().postNotification(GPSDEVICE_HUNT_VISIBILITY_STATUS_CHANGED_NOTIFICATION, this);
    }

    /**
     * Same as resetHuntVisibilityStatus for the active status; the explicit UNKNOWN keeps the
     * getter from assuming ACTIVE again.
     */
    public final void resetHuntActiveStatus(Error error, HuntGroup huntGroup) {
        setHuntActiveStatus(GPSDevice.HuntActiveStatus.HUNT_ACTIVE_STATUS_UNKNOWN, huntGroup);

        NSNotificationCenter.defaultCenter().postNotification(GPSDEVICE_HUNT_ACTIVE_STATUS_CHANGED_NOTIFICATION, this);
    }

    /**
     * Like setHuntActiveStatus but with a 1000 ms delay before the push, and with no preference
     * write.
     */
    public void setHuntVisibilityStatus(GPSDevice.HuntVisibilityStatus status, HuntGroup huntGroup) {
        DevicesManager.instance().setHuntVisibilityStatusForHuntGroup(status, getEntityId(), huntGroup);
        if (status != HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_UNKNOWN) {
            final GPSDevice device = this;
            final HuntGroup group = huntGroup;
            final HuntVisibilityStatus statusFinal = status;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        VisibilityStatusUpdater updater = new VisibilityStatusUpdater(device, group, statusFinal);
                        updater.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            },1000);
        }
    }
}
