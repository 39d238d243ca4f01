/*
 * Shows GPS devices' trails on a map by keeping one DeviceTrailHandler per visible device, keyed
 * by entity id, and adding or removing its trail provider on the MapObjectsManager whenever
 * notifications change which devices are visible. Each handler loads location history from the
 * device (or from a local device's own list), fetches a Firebase database URL from the API and
 * listens to that device's latestLocation node, and feeds the results into the device's
 * GPSDeviceLocationsManager and its trail provider. The outer class shows a devices spinner until
 * every trail has a current location, and after that shows a gaps spinner while any manager is
 * loading gaps. Loads only run while a handler is updating, which follows
 * setAutomaticUpdatesEnabled; cleanUp and dispose unregister the notification observers.
 */
package se.jalbemex.wehunt.map.components;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.v2.HCGroup;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.GPSDeviceLocationsManager;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.model.GPSLocation;
import se.jalbemex.wehunt.devices.model.LocalGPSDevice;
import se.jalbemex.wehunt.firebase.FirebaseConnection;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.navdrawer.MapSearchRow;
import se.jalbemex.wehunt.network.APIClient;
import se.jalbemex.wehunt.network.APIInterface;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.uicomponents.MessageViewWithSpinner;
import se.jalbemex.wehunt.uicomponents.ViewStack;
import se.jalbemex.wehunt.utils.map.MapObjectsManager;
import se.jalbemex.wehunt.utils.map.MapWrapper;

import timber.log.Timber;

public class DevicesLocationsHandler {
	public final MapObjectsManager mapObjectsManager;
	/**
	 * Held weakly; every state change returns early once the map wrapper has been collected, so no
	 * trails are added or removed after that.
	 */
	public final WeakReference<MapWrapper> mapWrapperRef;
	/**
	 * One handler per visible device, keyed by device entity id; doOnDevicesStateChanged is the
	 * only method that adds or removes entries.
	 */
	public final HashMap<String, DeviceTrailHandler> deviceTrailHandlers;
    public ViewStack viewStack;
	/**
	 * Starts at 5000 and is incremented for each spinner view pushed onto the view stack.
	 */
	public int nextSpinnerId;
    /**
     * False while newly added trails are still waiting for a first location; set to true once all
     * of them have one and the gaps-state observer is registered.
     */
    public boolean gpsStateObserved;
	/**
	 * Copied into each newly created trail handler so that devices appearing later follow the
	 * current setting.
	 */
	public boolean automaticUpdatesEnabled;
	public Activity activity;
	public MessageViewWithSpinner devicesSpinnerView;
	public MessageViewWithSpinner gapsSpinnerView;

	public DevicesLocationsHandler(MapWrapper mapWrapper, MapObjectsManager mapObjectsManager, ViewStack viewStack, Activity activity) {
		this.mapWrapperRef = new WeakReference<MapWrapper>(mapWrapper);
		this.mapObjectsManager = mapObjectsManager;
		this.viewStack = viewStack;
		this.nextSpinnerId = 5000;
		this.activity = activity;
		this.deviceTrailHandlers = new HashMap<String, DeviceTrailHandler>();

		// Runs once at construction so that devices already present get trails before any
		// notification arrives.
		doOnDevicesStateChanged(null);

		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnDevicesStateChanged", new Class[]{NSNotification.class}), "DevicesChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnDevicesStateChanged", new Class[]{NSNotification.class}), "HuntMapPreferencesPreferenceChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnDevicesStateChanged", new Class[]{NSNotification.class}), "GPSDeviceHuntActiveStatusChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnDevicesStateChanged", new Class[]{NSNotification.class}), "GPSDeviceHuntVisibilityStatusChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHunterLocationChangedNotification", new Class[]{NSNotification.class}), "HunterLocationManagerHunterLocationChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("doOnDevicesStateChanged", new Class[]{NSNotification.class}), "HuntDataManagerActiveGroupChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleMapBearingChangedNotification", new Class[]{NSNotification.class}), "BEARING_CHANGED_NOTIFICATION", null);
	}

	/**
	 * Returns the current id and then increments it, so the first spinner gets 5000 and the next
	 * gets 5001.
	 */
	public final int generateSpinnerId(){
		return nextSpinnerId++;
	}

	/**
	 * The null check keeps at most one devices spinner on the stack however often this is called;
	 * hideDevicesSpinner resets the field so a later call can push a new one.
	 */
	public final void showDevicesSpinner(){
		if(devicesSpinnerView == null){
			devicesSpinnerView = new MessageViewWithSpinner(activity, generateSpinnerId(), activity.getResources().getString(R.string.DEVICES_IN_PROGRESS));
			viewStack.pushView(devicesSpinnerView);
		}
	}

	public final void showGapsSpinner(){
		if(gapsSpinnerView == null) {
			gapsSpinnerView = new MessageViewWithSpinner(activity, generateSpinnerId(), activity.getResources().getString(R.string.GAPS_IN_PROGRESS));
			viewStack.pushView(gapsSpinnerView);
		}
	}

	public final void hideDevicesSpinner(){
		if(devicesSpinnerView != null){
			viewStack.popView(devicesSpinnerView);
			devicesSpinnerView = null;
		}
	}

	public final void hideGapsSpinner(){
		if(gapsSpinnerView != null) {
			viewStack.popView(gapsSpinnerView);
			gapsSpinnerView = null;
		}
	}


	/**
	 * Activity and viewStack are null after this call, so no spinner method may run afterwards.
	 * Trail handlers keep their own observers until their dispose is called.
	 */
	public void cleanUp() {
		NSNotificationCenter.defaultCenter().removeObserver(this);
		activity = null;
		viewStack = null;
	}

	public final void setAutomaticUpdatesForAllTrails(boolean automaticUpdates) {
		for (Map.Entry<String, DeviceTrailHandler> entry : deviceTrailHandlers.entrySet()) {
			DeviceTrailHandler deviceTrailHandler = entry.getValue();
			deviceTrailHandler.setUpdating(automaticUpdates);
		}
	}

	@Keep
	public void doOnDevicesStateChanged(NSNotification notification) {
		// Devices are compared against a copy of the manager's list. Each visible device that has
		// no handler yet gets a new provider and handler, and any handler whose device is no
		// longer visible is removed.
		if (mapWrapperRef == null || mapWrapperRef.get() == null) {
			return;
		}
        List<GPSDevice> devices = new ArrayList<GPSDevice>(DevicesManager.instance().getDevices());
        List<String> visibleEntityIds = new ArrayList<String>();
        boolean anyHandlerAdded = false;
		for(GPSDevice device: devices){
			if(isDeviceVisible(device)){
                visibleEntityIds.add(device.getEntityId());

				if(deviceTrailHandlers.get(device.getEntityId()) == null){
					DeviceTrailMapObjectsProvider newProvider = new DeviceTrailMapObjectsProvider(mapWrapperRef.get());
					// The device name is set only when the device has an active configuration;
					// otherwise the provider keeps no name.
					if(device.getActiveDeviceConfiguration() != null) {
						newProvider.setDeviceName(device.getActiveDeviceConfiguration().getName());
					}
					newProvider.setShowBreadCrumbs(false);
					mapObjectsManager.addMapObjectsProvider(newProvider);
					DeviceTrailHandler deviceTrailHandler = new DeviceTrailHandler(device, newProvider, this);
					newProvider.setDevice(device);
                    // Gives the new trail distances right away instead of waiting for the next
                    // hunter location notification.
                    deviceTrailHandler.updateDistances(HunterLocationManager.instance().getUserLocation());
					deviceTrailHandlers.put(device.getEntityId(), deviceTrailHandler);

					if(automaticUpdatesEnabled){
						deviceTrailHandler.setUpdating(true);
					}
                    anyHandlerAdded = true;
				}
			}
		}

		// A new trail resets gpsStateObserved so that doOnLocationUpdatedForDeviceTrailHandler
		// waits again for every trail's first location. With no additions and the wait already
		// over, any leftover devices spinner is hidden.
		if (anyHandlerAdded == true) {
            gpsStateObserved = false;
            showDevicesSpinner();
        } else if (gpsStateObserved) {
			hideDevicesSpinner();
        }

		// Removals are collected first and applied afterwards, because removing from the map while
		// iterating its entry set would fail.
		List<DeviceTrailHandler> toBeRemoved = new ArrayList<DeviceTrailHandler>();
		for(Map.Entry<String, DeviceTrailHandler> entry:deviceTrailHandlers.entrySet()){
			if(!visibleEntityIds.contains(entry.getKey())){
				toBeRemoved.add(entry.getValue());
			}
		}

		// Each removed trail leaves the map, stops its Firebase listener and pending updates, and
		// drops its locations-manager delegate and observers before it is removed from the map by
		// entity id.
		for(DeviceTrailHandler deviceTrailHandler:toBeRemoved){
			mapObjectsManager.removeMapObjectsProvider(deviceTrailHandler.getTrailProvider());
			deviceTrailHandler.setUpdating(false);
			deviceTrailHandler.dispose();
			deviceTrailHandlers.remove(deviceTrailHandler.getDevice().getEntityId());
		}
		// A removed handler may be the last one still waiting, which ends the wait.
		if (!toBeRemoved.isEmpty()) {
			doOnLocationUpdatedForDeviceTrailHandler(null);
		}

		// Local devices have no Firebase listener, so on every state change they are reloaded from
		// their own location list; loadLocations still returns early unless the handler is
		// updating.
		for (DeviceTrailHandler deviceTrailHandler : deviceTrailHandlers.values()){
			if(deviceTrailHandler.device instanceof LocalGPSDevice){
				deviceTrailHandler.loadLocations();
			}
		}
	}

	/**
	 * The argument is not used. Returns early if any trail provider still has no current location.
	 * Once all have one (or none remain), it hides the devices spinner, sets the gaps spinner and
	 * starts observing manager state. The flag makes this happen once per wait.
	 */
	public void doOnLocationUpdatedForDeviceTrailHandler(DeviceTrailHandler deviceTrailHandler){
		if(gpsStateObserved == false){
			for(Map.Entry<String, DeviceTrailHandler> entry:deviceTrailHandlers.entrySet()){
				if(entry.getValue().getTrailProvider().getCurrentLocation() == null){
					return;
				}
			}
			hideDevicesSpinner();
			updateLoadingSpinners();
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("gpsDeviceLocationsManagerStateChangedNotification", new Class[]{NSNotification.class}), "GPSDeviceLocationsManagerStateChanged", null);
			gpsStateObserved = true;
		}
	}

	/**
	 * A device is hidden if the preferences hide it, if there is no GPS subscription for its
	 * vendor, or if the active group is a HuntGroup that has started. Otherwise it is shown.
	 */
	public final boolean isDeviceVisible(GPSDevice device){
		if(!WeHuntPreferences.instance().showDevice(device)){
			return false;
		}

		if(SubscriptionManager.instance().hasGpsSubscriptionForVendorNew(device) == false){
			return false;
		}

		HCGroup activeGroup = HuntDataManager.sharedInstance().getActiveGroup();
		if(activeGroup != null && activeGroup instanceof HuntGroup){
			HuntGroup huntGroup = (HuntGroup) activeGroup;
			if(huntGroup.isStarted()){
				return false;
			}
		}

		return true;
	}

    /**
     * An id with no handler makes get return null, and calling getDevice on it throws; the catch
     * turns that case into a null result.
     */
    public GPSDevice getGPSDeviceForDeviceId(String deviceEntityId) {
        try {
            DeviceTrailHandler deviceTrailHandler = deviceTrailHandlers.get(deviceEntityId);
            return deviceTrailHandler.getDevice();
        } catch (Exception e){
            e.printStackTrace();
        }

        return null;

    }

    @Keep
	public void gpsDeviceLocationsManagerStateChangedNotification(NSNotification notification) {
		updateLoadingSpinners();
	}

	/**
	 * The gaps spinner is shown if at least one trail's manager reports isLoadingGaps, and hidden
	 * only when none does.
	 */
	public final void updateLoadingSpinners(){
		for(Map.Entry<String, DeviceTrailHandler> entry:deviceTrailHandlers.entrySet()){
			if(entry.getValue().isLoadingGaps()){
				showGapsSpinner();
				return;
			}
		}

		hideGapsSpinner();
	}

	/**
	 * Owns one device's trail. It is a delegate of that device's locations manager, which calls
	 * back when the stored locations change so the drawn trail can be rebuilt. It also observes
	 * trail-length and color notifications until dispose is called.
	 */
	public static class DeviceTrailHandler implements GPSDeviceLocationsManager.GPSDeviceLocationsManagerDelegate {
		public final GPSDevice device;
		public final DeviceTrailMapObjectsProvider trailProvider;
		public final WeakReference<DevicesLocationsHandler> devicesLocationsHandlerRef;
		public static final long updateIntervalMillis = 10 * 1000;
		public final GPSDeviceLocationsManager locationsManager;
		/**
		 * The Firebase fields are set by startFirebaseListener; a non-null firebaseListener means
		 * a listener is attached.
		 */
		public FirebaseDatabase firebaseDatabase;
		public DatabaseReference firebaseReference;
		public ValueEventListener firebaseListener;
		/**
		 * Time of the newest location accepted by applyNewerLocations. It limits how often loads
		 * run and serves as the not-older-than bound for remote loads; null means load without a
		 * bound.
		 */
		public DateTime lastLocationTime;
		public boolean updating;
		public final Handler handler = new Handler(Looper.getMainLooper());
		public final Runnable updateRunnable = this::loadLocations;

		public DeviceTrailHandler(GPSDevice device, DeviceTrailMapObjectsProvider trailProvider, DevicesLocationsHandler devicesLocationsHandler) {
			this.device = device;
			this.trailProvider = trailProvider;
			this.devicesLocationsHandlerRef = new WeakReference<DevicesLocationsHandler>(devicesLocationsHandler);
			this.locationsManager = DevicesManager.instance().getDeviceLocationsManagerForDeviceId(device.getEntityId());
			locationsManager.addDelegate(this);
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleTrailLengthChangedNotification", new Class[]{NSNotification.class}), "DeviceTrailLengthPreferenceChanged", null);
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleColorChanged", new Class[]{NSNotification.class}), "DeviceManager_device_color_changed", null);
		}

		/**
		 * Uses the same reset trail length as refreshTrailLocations, so the manager keeps
		 * locations at least as old as the trail it has to draw.
		 */
		@Override
		public long getMaxLocationAgeRequiredForManager(GPSDeviceLocationsManager manager) {
			return DevicesManager.instance().getResetTrailLengthForDevice(device.getEntityId());
		}

		/**
		 * Must be called when the handler is discarded. Otherwise the locations manager and the
		 * notification center keep referring to it.
		 */
		public void dispose() {
			if(locationsManager != null){
				locationsManager.removeDelegate(this);
			}
			NSNotificationCenter.defaultCenter().removeObserver(this);
		}

		/**
		 * Removes any queued updateRunnable from the main-thread handler and detaches the Firebase
		 * listener.
		 */
		public final void cancelPendingUpdates() {
			handler.removeCallbacks(updateRunnable);
			stopFirebaseListener();
		}

		public GPSDevice getDevice() {
			return device;
		}

		@Override
		public void locationsManagerLocationsDidChange(GPSDeviceLocationsManager locationsManager) {
			refreshTrailLocations();
		}

		public DeviceTrailMapObjectsProvider getTrailProvider() {
			return trailProvider;
		}

		/**
		 * The notification object is a comma-separated "entityId,color,name" string. Notifications
		 * for other devices are ignored, and a string with fewer than three parts throws and is
		 * logged.
		 */
		@Keep
		public void handleColorChanged(NSNotification notification) {
			try {
				String deviceIdWithColor = (String) notification.object();
				String[] elements = deviceIdWithColor.split(",");
				if (!device.getEntityId().equals(elements[0])) {
					return;
				}
				String color = elements[1];
				String name = elements[2];

				if(device.getActiveDeviceConfiguration() != null) {
					device.getActiveDeviceConfiguration().setColor(color);
					// The new color is stored on the configuration first, so the value read back
					// here is the updated one.
					trailProvider.setConfigurationTypeAndColor("dog", device.getActiveDeviceConfiguration().getColor());
					trailProvider.setDeviceName(name);
					trailProvider.update();
				}

				// Asks the locations manager to update its state after the change.
				locationsManager.updateState();

			} catch (Exception e){
				Timber.e(Log.getStackTraceString(e));
			}
		}

		@Keep
		public void handleTrailLengthChangedNotification(NSNotification notification){
			Object entityId = notification.object();

			if (device.getEntityId().equals(entityId) == false){
				return;
			}

			refreshTrailLocations();
			locationsManager.updateState();
		}

		public boolean isLoadingGaps(){
			return locationsManager.isLoadingGaps();
		}

		/**
		 * Does nothing until fetchFirebasePath has stored a database URL on the device, and does
		 * nothing while a listener is already attached, so repeated calls never register twice.
		 */
		public final void startFirebaseListener() {

			if (device.getFirebasePath() == null || device.getFirebasePath().isEmpty() ) {
				return;
			}

			if (firebaseListener != null) {
				return;
			}

			firebaseDatabase = FirebaseConnection.sharedInstance().getDatabase(device.getFirebasePath());
			firebaseReference = firebaseDatabase.getReference("/gpsDevices/" + device.getEntityId() + "/latestLocation");
			firebaseListener = new ValueEventListener() {
				@Override
				public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
					GPSLocation gpsLocation = null;
					boolean hasValue;
					try {
						hasValue = dataSnapshot.getValue() != null;
						if(hasValue){
							JSONObject locationObject = new JSONObject();
							locationObject.put("configurationType", dataSnapshot.child("type").getValue());
							locationObject.put("gpsId", dataSnapshot.child("deviceId").getValue());
							locationObject.put("location", new JSONArray());
							JSONObject locationDetail = new JSONObject();
							locationDetail.put("latitude", dataSnapshot.child("latitude").getValue());
							locationDetail.put("longitude", dataSnapshot.child("longitude").getValue());
							locationObject.put("location", locationDetail);
							locationObject.put("name", dataSnapshot.child("name").getValue());
							locationObject.put("color", dataSnapshot.child("color").getValue());
							locationObject.put("timestamp", new DateTime(dataSnapshot.child("timestamp").getValue()).toDate());
							locationObject.put("speed", dataSnapshot.child("speed").getValue());
							locationObject.put("azimut", dataSnapshot.child("azimut").getValue());
							locationObject.put("stand", dataSnapshot.child("stand").getValue());
							locationObject.put("brk", dataSnapshot.child("brk").getValue());
							locationObject.put("brkis", dataSnapshot.child("brkis").getValue());
							locationObject.put("brktm", dataSnapshot.child("brktm").getValue());
							locationObject.put("flags", dataSnapshot.child("flags").getValue());
							locationObject.put("battery", dataSnapshot.child("battery").getValue());
							gpsLocation = new GPSLocation(locationObject);
						}
					} catch (Exception e) {
						Timber.e(Log.getStackTraceString(e));
						loadLocations();
						return;
					}

					// An empty node clears lastLocationTime, so the next loadLocations skips the
					// 30-second check and asks for history with no date bound.
					if (!hasValue) {
						try {
							lastLocationTime = null;
							loadLocations();
						} catch (Exception e) {
							Timber.e(Log.getStackTraceString(e));
							loadLocations();
						}
						return;
					}

					GPSLocation finalGpsLocation = gpsLocation;
					try {
						// The pushed location is appended only while updating. Unlike
						// appendLocations, this path does not advance lastLocationTime.
						if (updating) {
							appendLatestLocation(new ArrayList<GPSLocation>() {
								{
									add(finalGpsLocation);
								}
							});
						}
						loadLocations();
					} catch (Exception e) {
						Timber.e(Log.getStackTraceString(e));
						loadLocations();
					}
				}

				@Override
				public void onCancelled(@NonNull DatabaseError databaseError) {
					Timber.e(Log.getStackTraceString(databaseError.toException()));
				}
			};

			firebaseReference.addValueEventListener(firebaseListener);
		}

		/**
		 * The listener field is cleared even when the reference is null, so a later
		 * startFirebaseListener can attach a new one.
		 */
		public final void stopFirebaseListener() {
			if (firebaseListener != null) {
				if (firebaseReference != null) {
					firebaseReference.removeEventListener(firebaseListener);
				}
				firebaseListener = null;
			}
		}

		/**
		 * Sends a Basic authorization header built from the signed-in user's email and password,
		 * encoded as ISO-8859-1 Base64 with no line wraps. A non-empty databaseURL in the response
		 * is stored on the device and starts the listener; any other response is ignored.
		 */
		public final void fetchFirebasePath() {
			User user = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
			String credentials = user.getEmail() + ":" + user.getPassword();
			String base64EncodedCredentials = "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP);

			APIInterface api = APIClient.getClient().create(APIInterface.class);
			api.getDevicePath(base64EncodedCredentials, device.getEntityId()).enqueue(new Callback<JsonObject>() {
				@Override
				public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
						 try {
								if (response.body() != null) {
								JsonObject jsonObject = response.body();
								if (jsonObject.has("databaseURL")) {
									String databaseURL = jsonObject.get("databaseURL").getAsString();
									if (databaseURL != null && databaseURL.isEmpty() == false) {
										device.setFirebasePath(databaseURL);
										startFirebaseListener();
									}
								}
							}
						} catch (Exception e){
							Timber.e(Log.getStackTraceString(e));
						}
				}

				@Override
				public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
					Timber.e(Log.getStackTraceString(t));
				}
			});
		}
		/**
		 * Returns early unless updating, and also when the newest accepted location is under 30
		 * seconds old. For example, a fix 20 seconds old skips the load, while one 31 seconds old
		 * lets it through.
		 */
		public final void loadLocations() {

			if(!updating){
				return;
			}

			if (lastLocationTime != null) {
				if(Seconds.secondsBetween(lastLocationTime, DateTime.now()).getSeconds() < 30) {
					return;
				}
			}

			// Local devices hand over their whole stored list synchronously, and no request is
			// made.
			if(device instanceof LocalGPSDevice){
				List<GPSLocation> localLocations = ((LocalGPSDevice)device).getGpsLocations();
				appendLocations(localLocations);
				return;
			}

			// Asks for up to 101 locations no older than lastLocationTime. On error it tries again
			// after 60 seconds, but only while the handler is still updating.
			device.loadLocationsWithLimitAndNotOlderThanDate(101, (this.lastLocationTime == null || this.lastLocationTime.toDate() == null ? null : this.lastLocationTime.toDate()), new GPSDevice.LocationsDelegate() {
				@Override
				public void locationsLoadedError(com.briririx.connect.errorhandling.Error error) {

					HLog.e("DevicesOnMapActivity", "location updates failed: " + error.getLocalizedErrorDescription(WeHuntApplication.getContext()));

					if (updating) {
						new Handler().postDelayed(() -> loadLocations(), 60000);
					}
				}

				@Override
				public void locationsLoadedSuccessfully(GPSDevice device, List<GPSLocation> locations) {
					appendLocations(locations);
				}
			});
		}

		/**
		 * Converts the locations to Android Location objects and returns quietly if the list is
		 * empty. Otherwise it advances the device location and lastLocationTime, stores the
		 * locations in the manager, posts the search notification and tells the owner, which may
		 * end the devices-spinner wait.
		 */
		public void appendLocations(List<GPSLocation> locations) {
			if(device.getActiveDeviceConfiguration() != null) {
				trailProvider.setConfigurationTypeAndColor("dog", device.getActiveDeviceConfiguration().getColor());
				trailProvider.setDeviceName(device.getActiveDeviceConfiguration().getName());
			}
			ArrayList<Location> androidLocations = new ArrayList<Location>(locations.size());
			for(GPSLocation l:locations){
				androidLocations.add(l.getLocation());
			}

			if (androidLocations.size() > 0) {
				applyNewerLocations(androidLocations);
				locationsManager.addLocations(androidLocations);
				NSNotificationCenter.defaultCenter().postNotification(MapSearchRow.HANDLE_SEARCH_OBJECT_NOTIFICATION, device);
				if(devicesLocationsHandlerRef != null && devicesLocationsHandlerRef.get() != null){
					devicesLocationsHandlerRef.get().doOnLocationUpdatedForDeviceTrailHandler(this);
				}
			}
		}

		public void appendLatestLocation(List<GPSLocation> locations) {

			if(device.getActiveDeviceConfiguration() != null) {
				trailProvider.setConfigurationTypeAndColor("dog", device.getActiveDeviceConfiguration().getColor());
				trailProvider.setDeviceName(device.getActiveDeviceConfiguration().getName());
			}

			ArrayList<Location> androidLocations = new ArrayList<Location>(locations.size());
			for(GPSLocation l:locations){
				androidLocations.add(l.getLocation());
			}

			if (androidLocations.size() > 0) {
				// The first element becomes the device location with no time comparison; callers
				// pass a single-element list.
				device.setLocation(locations.get(0).getLocation());
				locationsManager.addLocations(androidLocations);
				NSNotificationCenter.defaultCenter().postNotification(MapSearchRow.HANDLE_SEARCH_OBJECT_NOTIFICATION, device);
				if(devicesLocationsHandlerRef != null && devicesLocationsHandlerRef.get() != null){
					devicesLocationsHandlerRef.get().doOnLocationUpdatedForDeviceTrailHandler(this);
				}
			}
		}

		/**
		 * The maximum age in milliseconds comes from the device's reset trail length. The provider
		 * is given whatever the manager returns for that age.
		 */
		public final void refreshTrailLocations() {
			long millis = DevicesManager.instance().getResetTrailLengthForDevice(device.getEntityId());
			ArrayList<Location> mostRecentLocations = locationsManager.getMostRecentLocationsWithMaxAge(millis, true);
			trailProvider.setLocations(mostRecentLocations);
		}

		/**
		 * Accepts only locations strictly newer than lastLocationTime, so the result is the newest
		 * one whatever the order. For example, with lastLocationTime at 1000 ms and inputs 900,
		 * 1200 and 1100, only 1200 is applied.
		 */
		public final void applyNewerLocations(ArrayList<Location> locations) {

			for (Location l : locations) {
				if(lastLocationTime == null || lastLocationTime.toDate().getTime() - l.getTime() < 0){
					device.setLocation(l);
					lastLocationTime = new DateTime().withMillis(l.getTime());
				}
			}
		}

		/**
		 * Repeating the current value does nothing. Turning updating on starts the path fetch,
		 * which then attaches the listener, and Firebase delivers the node's current value on
		 * attach, which leads to the first load. Turning it off detaches the listener and clears
		 * queued updates.
		 */
		public void setUpdating(boolean updating) {
			if(this.updating == updating){
				return;
			}

			this.updating = updating;
			if (this.updating) {
                fetchFirebasePath();
			} else {
                stopFirebaseListener();
                cancelPendingUpdates();
			}
		}

		public void updateDistances(Location userLocation) {
			trailProvider.updateDistancesRelativeLocation(userLocation);
		}

		public void updateBearing(float newBearing){
			trailProvider.updateAckordingToNewMapBearing(newBearing);
		}

	}

	@Keep
	public void handleHunterLocationChangedNotification(NSNotification notification) {
		updateAllDistances();
	}

	@Keep
	public void handleMapBearingChangedNotification(NSNotification notification) {
		// The notification object has to be a boxed Float; the cast unboxes it.
		float newBearing = (float) notification.object();
		updateAllBearingAckordingToNewMapBearing(newBearing);
	}

	/**
	 * Stores the flag for trails created later and applies it to every existing trail right away.
	 */
	public void setAutomaticUpdatesEnabled(boolean automaticUpdatesEnabled) {
		this.automaticUpdatesEnabled = automaticUpdatesEnabled;
		this.setAutomaticUpdatesForAllTrails(automaticUpdatesEnabled);
	}

	public void updateAllBearingAckordingToNewMapBearing(float bearing) {
		for (Map.Entry<String, DeviceTrailHandler> entry : deviceTrailHandlers.entrySet()) {
			DeviceTrailHandler trailHandler = entry.getValue();
			trailHandler.updateBearing(bearing);
		}
	}

	/**
	 * Does nothing until the hunter location manager has a user location, so trails keep their
	 * previous distances.
	 */
	public void updateAllDistances(){
		Location newUserLocation = HunterLocationManager.instance().getUserLocation();
		if(newUserLocation == null){
			return;
		}
		for (Map.Entry<String, DeviceTrailHandler> entry : deviceTrailHandlers.entrySet()) {
			DeviceTrailHandler trailHandler = entry.getValue();
			trailHandler.updateDistances(newUserLocation);
		}
	}
}
