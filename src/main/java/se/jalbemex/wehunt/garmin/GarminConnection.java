/*
 * Connects the phone to a watch app through the Connect IQ SDK and relays tracking data in both
 * directions. initialize() starts the SDK. Once it is ready, registerDeviceEvents() watches each
 * known device, checkForWeHuntIQOnDevice() asks whether the app is installed, and
 * registerAppEvents() stores the device/app pair and parses incoming messages. Watch positions
 * become notifications and JSON entries in locationsByDevice, which broadcastGpsDevices() posts to
 * observers, while hunt-group devices arrive through notification handlers into gpsDevices.
 * PollingTask shares these public fields and the iqDevice/iqApp pair to send outbound messages on
 * a main-thread Handler.
 */
package se.jalbemex.wehunt.garmin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQApp;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.exception.InvalidStateException;
import com.garmin.android.connectiq.exception.ServiceUnavailableException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.security.SecurityManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;

import se.jalbemex.wehunt.ant.ChannelService;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.devices.model.GPSLocation;
import se.jalbemex.wehunt.devices.model.HuntGPSDevice;
import se.jalbemex.wehunt.logging.EventLoggerManager;

/**
 * One object is shared through sharedInstance(). Most fields are public because PollingTask reads
 * and writes them directly, so changing what a field means affects both classes.
 */
public class GarminConnection
{
    public static final String STORE_APP_ID = "<CONNECT_IQ_STORE_APP_ID>";
    /**
     * Posted with an android Location built from each accepted "userLocation" record received from
     * the watch.
     */
    public static final String GARMIN_LOCATION_CHANGED_NOTIFICATION = "GarminLocationChanged";
    /**
     * Posted with an ArrayList of GPSLocation built from locationsByDevice.
     */
    public static final String GARMIN_CIQ_DEVICES_BROADCAST = "GarminCiqDevicesBroadcast";
    /**
     * Posted with no object after registerAppEvents() has registered for messages from the app.
     */
    public static final String GARMIN_DEVICE_AVAILABLE = "GarminDeviceAvailable";
    public static final String GARMIN_DEVICE_UNAVAILABLE = "GarminDeviceUnavailable";
    /**
     * Posted with no object whenever a connection flag, the auto-reconnect list or the tracked
     * device pair changes, so observers must re-read state through the getters.
     */
    public static final String GARMIN_STATUS_CHANGED = "GarminStatusChanged";
    /**
     * Posted with the device that lacks the app, or with null once the app is found installed.
     */
    public static final String GARMIN_APPLICATION_INSTALL_NOTIFICATION = "GarminApplicationInstalledNotification";
    /**
     * Hunt-group devices keyed by device id. The map is made equal to each
     * "HuntersLocationsUpdated" map, with single-device updates merged in between. PollingTask
     * sends these whenever the map is not empty.
     */
    public final ConcurrentHashMap<String, HuntGPSDevice> gpsDevices = new ConcurrentHashMap<>();
    /**
     * Latest position JSON for each gpsId reported by the watch, rebuilt from every incoming
     * message list. PollingTask sends these only when gpsDevices is empty.
     */
    public final ConcurrentHashMap<String, JSONObject> locationsByDevice = new ConcurrentHashMap<>();
    public static GarminConnection instance = null;
    public static final String WEHUNT_IQ_APP_ID = "<CONNECT_IQ_APP_ID>";
    /**
     * Duplicates are possible because add does not check contains first.
     */
    public final ArrayList<Integer> autoReconnectDevices = new ArrayList<>();
    /**
     * PollingTask turns these two flags into the command string of each message, and the stopping
     * flag takes precedence.
     */
    public boolean locationUpdatesStarted = false;
    public boolean locationUpdatesStopping = false;
    public static final boolean DEBUG = false;
    /**
     * Passed to the SDK's initialize and reused when PollingTask re-initializes after a failure.
     */
    public boolean debugMode = false;
    /**
     * Wall-clock milliseconds used by PollingTask's throttle. A sent time of zero lets the next
     * poll send as soon as the receive gap allows.
     */
    public long lastMessageSentTime = 0;
    public long lastMessageReceivedTime = 0;
    /**
     * iqApp and iqDevice are set together by registerAppEvents() and cleared together when that
     * device leaves CONNECTED. appConnected() and PollingTask need both of them.
     */
    public IQApp iqApp;
    public IQDevice iqDevice;
    public ConnectIQ connectIQ;
    public Context context;

    /**
     * Tri-state, where null means not yet known. ciqGpsConnected becomes false on the first
     * successful message and true once any "gpsLocation" record is stored.
     */
    public Boolean antGpsConnected = null;
    public Boolean ciqGpsConnected = null;
    public Boolean sdkInitialized = false;
    /**
     * Device found without the app installed, or null once the app is found.
     */
    public IQDevice installOnDevice = null;
    public Runnable pollingTask;
    /**
     * Bound to the main looper, so every PollingTask run executes on the UI thread.
     */
    private final Handler pollingHandler = new Handler(Looper.getMainLooper());
    public ChannelService.ChannelServiceComm channelServiceComm = null;

    public boolean appConnected()
    {
        return iqDevice != null && iqApp != null;
    }

	// Singleton pattern
    public static GarminConnection sharedInstance()
    {
        // Lazy creation without locking. destroy() sets instance back to null, so the next call
        // builds a fresh object with new observers and a new polling loop.
        if (instance == null)
        {
            instance = new GarminConnection();
        }
        return instance;
    }

    public GarminConnection()
    {
        // Observers are bound by method name through NSSelector, so renaming any handle* method
        // stops delivery of that notification without any compile error.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleCurrentHuntGPSDevicesChanged", new Class[]{NSNotification.class}), "HuntersLocationsUpdated", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntGPSDeviceLocationUpdated", new Class[]{NSNotification.class}), "HuntGPSDeviceLocationChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleActiveHuntGroupChanged", new Class[]{NSNotification.class}), "HuntDataManagerActiveGroupChanged", null);

        // DEBUG is a constant false, so this registration always runs.
        if (!DEBUG)
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleLocationChangedNotification", new Class[]{NSNotification.class}), "HunterLocationManagerHunterLocationChanged", null);

        lastMessageSentTime = 0;
        Handler h = pollingHandler;
        // pollingTask is still null during construction, so the first run is scheduled 15 s after
        // creation. Each run then reschedules itself one second later.
        if (pollingTask == null)
        {
            pollingTask = new PollingTask(this, h);
            h.postDelayed(pollingTask, 15000);
        }
    }

    public void handleActiveHuntGroupChanged(NSNotification notification)
    {}

    public void handleLocationChangedNotification(NSNotification notification)
    {}

    public void addAutoReconnectToDevice(Integer deviceId)
    {
        autoReconnectDevices.add(deviceId);
        NSNotificationCenter.defaultCenter().postNotification(GARMIN_STATUS_CHANGED, null);
    }

    public Boolean antGPSConnected()
    {
        return this.antGpsConnected;
    }

    /**
     * Matches by Integer.equals, so any Integer with the same value counts.
     */
    public boolean autoReconnectToDevice(Integer deviceId)
    {
        return autoReconnectDevices.contains(deviceId);
    }

    /**
     * Shutdown errors are only logged, so the singleton reset and the notifications always happen.
     * The observers are removed and the pending PollingTask run is cancelled.
     */
    public void destroy()
    {
        if (connectIQ != null && context != null)
        {
            try
            {
                connectIQ.shutdown(context);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        NSNotificationCenter.defaultCenter().removeObserver(this);
        if (pollingTask != null)
            pollingHandler.removeCallbacks(pollingTask);

        // sdkInitialized stays true on this object, so its initialize() would return early.
        // Starting the SDK again has to go through a new instance from sharedInstance().
        connectIQ = null;
        instance = null;
        NSNotificationCenter.defaultCenter().postNotification(GARMIN_DEVICE_UNAVAILABLE, null);
        NSNotificationCenter.defaultCenter().postNotification(GARMIN_STATUS_CHANGED, null);
    }

    public void disconnectAntDevices()
    {
        // Nothing happens until setChannelServiceComm() has supplied a link.
        if (channelServiceComm != null)
            channelServiceComm.closeAssetChannels();
    }

    public IQDevice getInstallOnDevice()
    {
        return this.installOnDevice;
    }

    public void checkForWeHuntIQOnDevice(final IQDevice device) throws InvalidStateException, ServiceUnavailableException
    {
        // The SDK answers through one of the two callbacks, and either one posts
        // GARMIN_APPLICATION_INSTALL_NOTIFICATION. Exceptions from the request itself propagate to
        // the caller.
        connectIQ.getApplicationInfo(WEHUNT_IQ_APP_ID, device, new ConnectIQ.IQApplicationInfoListener()
        {
            @Override
            public void onApplicationInfoReceived(IQApp app)
            {
                try
                {
                    // registerAppEvents() ignores the app unless its status is INSTALLED, but
                    // installOnDevice is cleared either way.
                    registerAppEvents(app, device);
                    installOnDevice = null;
                    NSNotificationCenter.defaultCenter().postNotification(GARMIN_APPLICATION_INSTALL_NOTIFICATION, installOnDevice);
                } catch (InvalidStateException e)
                {
                    e.printStackTrace();
                } catch (ServiceUnavailableException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onApplicationNotInstalled(String applicationId)
            {
                try
                {
                    installOnDevice = device;
                    NSNotificationCenter.defaultCenter().postNotification(GARMIN_APPLICATION_INSTALL_NOTIFICATION, installOnDevice);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

    }

    @SuppressLint("INEFFICIENT_KEYSET_ITERATOR")
    public void handleCurrentHuntGPSDevicesChanged(final NSNotification notification)
    {
        // The notification object must be a ConcurrentHashMap of HuntGPSDevice, otherwise this
        // cast throws ClassCastException.
        ConcurrentHashMap<String, HuntGPSDevice> devices = (ConcurrentHashMap<String, HuntGPSDevice>) notification.object();
        if (devices != null)
        {
            // Every entry is first copied in, overwriting existing ids, and then ids absent from
            // the new map are removed, so gpsDevices ends up mirroring it. For example, holding
            // {a,b} and receiving {b,c} gives {a,b,c} after the merge and {b,c} after pruning. A
            // null object empties gpsDevices.
            for (String deviceId : devices.keySet())
            {
                HuntGPSDevice hgd = devices.get(deviceId);
                gpsDevices.put(deviceId, hgd);
            }
        }

        if (gpsDevices != null)
        {
            // Removal through the key-set iterator writes through to the ConcurrentHashMap.
            Iterator<String> keys = gpsDevices.keySet().iterator();
            while ( keys.hasNext() )
            {
                String key = keys.next();
                if (devices != null && devices.get(key) != null)
                    continue;

                keys.remove();
            }
        }
    }

    public Boolean ciqGPSConnected()
    {
        return this.ciqGpsConnected;
    }

    public void handleHuntGPSDeviceLocationUpdated(final NSNotification notification)
    {
        try
        {
            // Updates are ignored when there is no object, no signed-in user, the device is the
            // user's own, or it has no locations. An object of another type throws
            // ClassCastException, which is caught and printed.
            HuntGPSDevice deviceObject = (HuntGPSDevice) notification.object();

            if (deviceObject == null)
                return;

            Entity myUser = SecurityManager.defaultSecurityManager().getUser();

            if (myUser == null)
                return;

            if (deviceObject.getDeviceId().equals(myUser.getEntityId()))
                return;

            if (deviceObject.getLocations() == null || deviceObject.getLocations().size() == 0)
                return;

            // The entry is added or replaced and lasts until the next full hunters notification
            // prunes it.
            gpsDevices.put(deviceObject.getDeviceId(), deviceObject);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Being synchronized and checking both flags means overlapping calls, including retries from
     * PollingTask, start the SDK only once. The SDK callbacks later reset these flags.
     */
    public synchronized void initialize(Context context, boolean enableDebug)
    {
        if (sdkInitialized || initializing)
            return;

        initializing = true;

        this.context = context;
        this.debugMode=enableDebug;
        connectIQ = ConnectIQ.getInstance(context, ConnectIQ.IQConnectType.WIRELESS);
        if (connectIQ == null)
            return;

        try
        {
            connectIQ.initialize(this.context, debugMode, new ConnectIQ.ConnectIQListener()
            {
                @Override
                public void onInitializeError(ConnectIQ.IQSdkErrorStatus status)
                {
                    // Clearing initializing lets a later call, such as PollingTask's retry after
                    // an exception, try again.
                    initializing = false;
                    sdkInitialized = false;
                }

                @Override
                public void onSdkReady()
                {
                    initializing = false;
                    // Device listeners are registered only once the SDK reports ready, because
                    // registerDeviceEvents() queries the SDK's known devices.
                    sdkInitialized = true;

                    try
                    {
                        registerDeviceEvents();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSdkShutDown()
                {
                }
            });
        } catch (Exception e)
        {
            e.printStackTrace();
            // Errors thrown synchronously are printed locally and also recorded to Crashlytics.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public boolean initializing = false;

    public void launchConnectIQStore()
    {
        try
        {
            // Does nothing until initialize() has obtained an SDK instance.
            if (connectIQ != null)
                connectIQ.openStore(STORE_APP_ID);
        } catch (InvalidStateException e)
        {
            e.printStackTrace();
        } catch (ServiceUnavailableException e)
        {
            e.printStackTrace();
        }
    }

    public void removeAutoReconnectToDevice(Integer deviceId)
    {
        // An Integer argument selects List.remove(Object), so the first element equal to the value
        // is removed, not the element at that index. For example, [5,5,7] becomes [5,7].
        autoReconnectDevices.remove(deviceId);
        NSNotificationCenter.defaultCenter().postNotification(GARMIN_STATUS_CHANGED, null);
    }

    public void setAntGPSConnected(Boolean antGPSConnectedStatus)
    {
        this.antGpsConnected = antGPSConnectedStatus;
        NSNotificationCenter.defaultCenter().postNotification(GARMIN_STATUS_CHANGED, null);
    }

    public void setChannelServiceComm(ChannelService.ChannelServiceComm channelServiceComm)
    {
        this.channelServiceComm = channelServiceComm;
    }

    public void setCiqGPSConnected(Boolean connected)
    {
        // Each setter posts GARMIN_STATUS_CHANGED even when the value is unchanged.
        this.ciqGpsConnected = connected;
        NSNotificationCenter.defaultCenter().postNotification(GARMIN_STATUS_CHANGED, null);
    }

    public void startLocationUpdates() throws Exception
    {
        if (iqDevice != null && iqApp != null)
        {
            // The callback marks updates as started whatever status it reports. PollingTask then
            // sends "startLocationUpdates" with each message, and without a registered pair the
            // method throws.
            connectIQ.openApplication(iqDevice, iqApp, (device, iqApp1, status) ->
            {
                locationUpdatesStarted = true;
                locationUpdatesStopping = false;
            });
        } else
            throw new Exception("Garmin Connect not initialized");
    }

    public void stopLocationUpdates()
    {
        try
        {
            // Only the flags change here. The watch learns of the stop on the next PollingTask
            // send, which carries "stopLocationUpdates" until startLocationUpdates() clears the
            // stopping flag.
            if (iqDevice == null || iqApp == null)
                return;

            locationUpdatesStopping = true;
            locationUpdatesStarted = false;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void broadcastGpsDevices()
    {
        // Observers get nothing unless the subscription includes useGarminGPS.
        if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.useGarminGPS))
        {
            ArrayList<GPSLocation> locations = new ArrayList<>();

            for (Map.Entry<String, JSONObject> l : locationsByDevice.entrySet())
            {
                JSONObject o = l.getValue();

                if (o == null)
                    continue;

                locations.add(new GPSLocation(o));
            }

            NSNotificationCenter.defaultCenter().postNotification(GARMIN_CIQ_DEVICES_BROADCAST, locations);
        }
    }

    /**
     * Returns true on the first call ever and on the first call of each later local calendar day,
     * storing the current time whenever it does. For example, a stored time from yesterday gives
     * true and stores now, and a second call the same day gives false.
     */
    public final boolean isFirstUseToday()
    {
        final String firstLoginKey = "DevicesManager_lastGarminLocation";
        // String.format with no arguments returns the key unchanged, since it contains no format
        // specifiers. -1 marks that no value is stored yet.
        Long firstLogin = BriririxConnect.instance().getGlobalSharedPreferences().getLong(String.format(firstLoginKey), -1);

        // No previous use recorded
        if (firstLogin == -1)
        {
            BriririxConnect.instance().getGlobalSharedPreferences().edit().putLong(String.format(firstLoginKey), DateTime.now().getMillis()).apply();
            return true;
        }

        DateTime l = new DateTime(firstLogin);
        // Only the local calendar dates are compared, so any different day, earlier or later,
        // counts as a new day.
        if (LocalDate.now().compareTo(new LocalDate(l)) != 0)
        {
            BriririxConnect.instance().getGlobalSharedPreferences().edit().putLong(String.format(firstLoginKey), DateTime.now().getMillis()).apply();
            return true;
        }

        return false;
    }

    public final void registerDeviceEvents() throws InvalidStateException, ServiceUnavailableException
    {
        // Only devices the SDK knows at this moment get a status listener.
        List<IQDevice> devices = connectIQ.getKnownDevices();

        if (devices != null && devices.size() > 0)
        {
            for (IQDevice d : devices)
            {
                connectIQ.registerForDeviceEvents(d, (iqDevice1, iqDeviceStatus) ->
                {
                    // When the tracked device loses connection, the pair is cleared, so
                    // appConnected() turns false and PollingTask stops sending.
                    if (GarminConnection.this.iqDevice != null && iqDevice1.getDeviceIdentifier() == GarminConnection.this.iqDevice.getDeviceIdentifier() && iqDeviceStatus != IQDevice.IQDeviceStatus.CONNECTED)
                    {
                        GarminConnection.this.iqDevice = null;
                        iqApp = null;
                        NSNotificationCenter.defaultCenter().postNotification(GARMIN_STATUS_CHANGED, null);
                    }

                    try
                    {
                        // Any device that reports CONNECTED while no app is registered triggers an
                        // install check on that device.
                        if (iqApp == null && iqDeviceStatus == IQDevice.IQDeviceStatus.CONNECTED)
                            checkForWeHuntIQOnDevice(iqDevice1);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                });
            }
        }
    }

    public final void registerAppEvents(IQApp app, IQDevice device) throws InvalidStateException, ServiceUnavailableException
    {
        // If the app is missing or its status is not INSTALLED, the current pair stays untouched.
        if (app == null || app.getStatus() != IQApp.IQAppStatus.INSTALLED)
            return;

        iqApp = app;
        iqDevice = device;

        // Zeroing lets PollingTask send on its next run instead of waiting out the 30 s gap.
        lastMessageSentTime = 0;

        try
        {
            // The listener runs for every delivery from the app and parses only SUCCESS messages.
            // Any exception during parsing is printed and abandons the rest of that delivery.
            connectIQ.registerForAppEvents(device, app, (iqDevice1, iqApp1, messageData, status) ->
            {
                try
                {
                    if (status == ConnectIQ.IQMessageStatus.SUCCESS)
                    {
                        // A successful receive clears the send gap and stamps the receive time, so
                        // PollingTask replies about 3 s after the watch last sent something.
                        lastMessageSentTime = 0;
                        lastMessageReceivedTime = System.currentTimeMillis();

                        if (ciqGPSConnected() == null)
                            setCiqGPSConnected(false);

                        for (Object message : messageData)
                        {
                            // Each usable item is a flat List of tagged records, and items of any
                            // other type are skipped.
                            if (!(message instanceof List))
                                continue;

                            List messageList = (List) message;

                            // Positions are collected into a fresh map for each list and swapped
                            // in afterwards, so gpsIds missing from this list drop out of
                            // locationsByDevice.
                            ConcurrentHashMap<String, JSONObject> locationsByDeviceCopy = new ConcurrentHashMap<>();

                            // The index advances by 8 past a recognised tag and its seven values,
                            // or by 1 past anything else. A truncated record throws
                            // IndexOutOfBoundsException, which the outer catch prints.
                            for (int i = 0; i < messageList.size(); )
                            {
                                if (messageList.get(i).toString().equals("userLocation"))
                                {
                                    int timestamp = (int) messageList.get(i + 1); // Seconds since 1970
                                    int positionQuality = (int) messageList.get(i + 2);
                                    float latitude = (float) messageList.get(i + 3);
                                    float longitude = (float) messageList.get(i + 4);
                                    float altitude = (float) messageList.get(i + 5); // Meters
                                    float heading = (float) messageList.get(i + 6); // Radians
                                    float speed = (float) messageList.get(i + 7); // Meters/second
                                    i += 8;

                                    // Records with a quality below 3 are discarded without
                                    // posting.
                                    if (positionQuality >= 3)
                                    {
                                        Location location = new Location("Garmin");
                                        // Converts seconds to milliseconds, so a timestamp of 1000
                                        // becomes 1000000 ms.
                                        location.setTime(Long.valueOf(timestamp) * 1000);
                                        // Accuracy is a fixed 5 m whatever the reported quality.
                                        location.setAccuracy(5);
                                        location.setAltitude(altitude);
                                        // Converts radians to degrees, so a heading of π/2 gives
                                        // 90.
                                        location.setBearing((float) (heading * 180 / Math.PI));
                                        location.setLatitude(latitude);
                                        location.setLongitude(longitude);
                                        location.setSpeed(speed);

                                        // Post location
                                        NSNotificationCenter.defaultCenter().postNotification(GARMIN_LOCATION_CHANGED_NOTIFICATION, location);
                                    }
                                } else if (messageList.get(i).toString().equals("gpsLocation"))
                                {
                                    String gpsId = (String) messageList.get(i + 1);
                                    String name = (String) messageList.get(i + 2);
                                    // The int is widened to long before the masking and shifting
                                    // below.
                                    long color = (int) messageList.get(i + 3);
                                    int battery = (int) messageList.get(i + 4); // Percent
                                    int statusFlags = (int) messageList.get(i + 5); // Bitfield - status & modes
                                    int latitude = (int) messageList.get(i + 6); // 2^31 -> 180 degrees
                                    int longitude = (int) messageList.get(i + 7); // 2^31 -> 180 degrees
                                    i += 8;

                                    // Each channel masks a group of bits and scales 0..7 to 0..255
                                    // with integer division by 7. For example, color 7 gives
                                    // r=255, g=0 and b=0, which formats as "#ff0000".
                                    int r = ((int) (color & 7) * 255 / 7) & 0xFF;
                                    int g = ((int) ((color >> 3) & 7) * 255 / 7) & 0xFF;
                                    int b = ((int) ((color >> 5) & 6) * 255 / 7) & 0xFF;
                                    String colorString = String.format("#%02x%02x%02x", r, g, b);

                                    // Without a signed-in user no record is stored, so the swap
                                    // below empties locationsByDevice.
                                    if (SecurityManager.defaultSecurityManager().getUser() != null)
                                    {
                                        JSONObject prevLocationJson = locationsByDevice.get(gpsId);

                                        JSONObject json = new JSONObject();

                                        json.put("configurationType", "dog");
                                        // The "_LocalGPS" suffix goes only into the JSON, while
                                        // the map key stays the raw gpsId.
                                        json.put("gpsId", gpsId + "_LocalGPS");
                                        json.put("location", new JSONArray());

                                        JSONObject geo = new JSONObject();
                                        // Both coordinates become degrees by dividing by 2^31 and
                                        // multiplying by 180, in a different statement order. For
                                        // example, a latitude of 1073741824 (2^30) gives 0.5 × 180
                                        // = 90.
                                        double latD = (double) latitude / (Math.pow(2, 31));
                                        double lonD = (double) longitude / (Math.pow(2, 31)) * 180;
                                        geo.put("latitude", latD * 180);
                                        geo.put("longitude", lonD);
                                        json.put("location", geo);

                                        json.put("speed", 0);
                                        json.put("azimut", 0);
                                        json.put("csq", 0); // Signal quality
                                        // A value of 1 in the low four bits of statusFlags gives
                                        // stand 0, and every other value gives 1.
                                        json.put("stand", ((byte) ((statusFlags & 0xF) == 1 ? 0 : 1))); // Standing

                                        // The timestamp is the phone's current UTC time in
                                        // yyyy-MM-ddTHH:mm:ssZ form, not the time the watch
                                        // reported.
                                        Calendar tz = Calendar.getInstance(TimeZone.getTimeZone("Z"));
                                        String ts = String.format("%tFT%<tTZ", tz);
                                        json.put("timestamp", ts);

                                        json.put("name", name);
                                        json.put("color", colorString);
                                        json.put("battery", battery);

                                        // With a previous record, azimut and speed are derived
                                        // from the two positions. Speed in km/h is metres ÷
                                        // seconds × 3.6, so 50 m in 10 s gives 18.
                                        if (prevLocationJson != null)
                                        {
                                            GPSLocation gpsLocation = new GPSLocation(prevLocationJson);
                                            GPSLocation newGpsLocation = new GPSLocation(json);
                                            double azimut = gpsLocation.getLocation().bearingTo(newGpsLocation.getLocation());
                                            json.put("azimut", (float) azimut);

                                            float meters = gpsLocation.getLocation().distanceTo(newGpsLocation.getLocation());
                                            long timeMillis = newGpsLocation.getLocation().getTime() - gpsLocation.getLocation().getTime();
                                            double sec = (double) timeMillis / 1000d;
                                            int speed = (int) (meters / sec * 3.6);

                                            // Values over 1000 are zeroed. This also covers a zero
                                            // time gap, where metres ÷ 0 is Infinity and the int
                                            // cast gives Integer.MAX_VALUE, while 0 ÷ 0 is NaN and
                                            // casts to 0.
                                            if (speed > 1000)
                                                speed = 0;

                                            json.put("speed", speed);

                                            // If the device has not moved, the previous record is
                                            // kept and the new JSON, with its fresh timestamp,
                                            // azimut and speed, is discarded.
                                            if (gpsLocation.getLocation().distanceTo(newGpsLocation.getLocation()) > 0)
                                                locationsByDeviceCopy.put(gpsId, json);
                                            else
                                                locationsByDeviceCopy.put(gpsId, prevLocationJson);
                                        } else
                                        {
                                            // The first record for a gpsId with no stored previous
                                            // record also logs a usage event, at most once per
                                            // local day.
                                            locationsByDeviceCopy.put(gpsId, json);

                                            if (isFirstUseToday())
                                                EventLoggerManager.getInstance().logGarminInUseEvent();
                                        }
                                    }
                                } else
                                    i++;
                            }

                            locationsByDevice.clear();
                            locationsByDevice.putAll(locationsByDeviceCopy);

                            // ciqGpsConnected becomes true only once some record was stored, and
                            // this code never sets it back to false.
                            if (!locationsByDevice.isEmpty())
                                setCiqGPSConnected(true);

                            // The broadcast follows every list, even one that produced no records,
                            // so observers also learn when positions disappear.
                            broadcastGpsDevices();
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            });

            // Post ready to go notification
            NSNotificationCenter.defaultCenter().postNotification(GARMIN_DEVICE_AVAILABLE, null);
        } catch (InvalidStateException e)
        {
            e.printStackTrace();
            // On InvalidStateException the store is opened and GARMIN_DEVICE_AVAILABLE is not
            // posted, yet the pair stays set. ServiceUnavailableException propagates to the
            // caller.
            connectIQ.openStore(STORE_APP_ID);
        }
    }
}
