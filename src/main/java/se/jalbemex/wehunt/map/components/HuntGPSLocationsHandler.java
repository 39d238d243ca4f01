/*
 * Tracks the live positions of hunters and GPS devices in the selected hunt group and keeps the
 * map in step with them. Firebase position callbacks fill two maps: hunterDevices holds user
 * positions and firebaseDevices holds device positions. User positions become HunterMapObject
 * markers held by a HuntersMapObjectsProvider, while device positions drive one
 * DeviceTrailMapObjectsProvider per device in trailProviders. A main-looper Handler reposts a
 * refresh every five seconds while automatic updates are enabled or paused; each refresh in the
 * foreground rebuilds trails and publishes the merged cachedDevices map through notifications.
 * setHuntGroup must set a non-null group before refreshes or user positions have any effect.
 */
package se.jalbemex.wehunt.map.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.v2.HCGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.datahandling.FirebasePositionsManager;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.model.HuntGPSDevice;
import se.jalbemex.wehunt.firebase.FirebaseConnection;
import se.jalbemex.wehunt.firebase.FirebaseHuntPositionsObserver;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.map.IHuntMap;
import se.jalbemex.wehunt.navdrawer.MapSearchRow;
import se.jalbemex.wehunt.utils.FormattingHelper;
import se.jalbemex.wehunt.utils.map.MapObject;
import se.jalbemex.wehunt.utils.map.MapObjectsManager;
import se.jalbemex.wehunt.utils.map.MapObjectsProvider;
import se.jalbemex.wehunt.utils.map.MapWrapper;

import timber.log.Timber;

/**
 * The constructor registers this class with the positions manager as both device and user
 * listener, so positions arrive through onDevicePositionAdded, onDeviceRemoved,
 * onUserPositionAdded and onUserRemoved.
 */
public class HuntGPSLocationsHandler implements FirebasePositionsManager.DevicePositionListener, FirebasePositionsManager.UserPositionListener {

    /**
     * Map object for one hunter, drawn as two markers at the same point. The icon marker's snippet
     * shows the distance, and the label marker is a bitmap of the hunter's initials on a
     * background that matches the icon state. Equality and hash code follow the attached device,
     * so provider sets compare objects by their device.
     */
    public static class HunterMapObject implements MapObject {
        public Marker iconMarker;
        public Marker labelMarker;
        public HuntGPSDevice huntGPSDevice;
        /**
         * Only addToMap sets this field, so it stays null until then. updateMarkers,
         * distanceToDevice and refreshLabelMarker read the map through get().
         */
        public WeakReference<MapWrapper> mapWrapperRef;
        /**
         * lastPosition, lastTitle and lastDistance hold what updateHunterIfNeeded last compared
         * against, so it only calls marker setters when one of them differs.
         */
        public LatLng lastPosition;
        public String lastTitle;
        public float lastDistance;
        /**
         * Drawable used for the current icon marker, compared in updateHunterIfNeeded to decide
         * whether the icon and label must be rebuilt. A value of 0 means the map's default icon
         * was used.
         */
        public int iconResId;

        @Override
        public void addToMap(MapWrapper mapWrapper) {
            // The map is stored before updateMarkers runs, because that method reads it to place
            // the markers and to choose the distance source.
            this.mapWrapperRef = new WeakReference<>(mapWrapper);
            updateMarkers();
        }

        public final void updateMarkers() {
            // Nothing is drawn without a device or a position source. A device that is neither
            // checked in nor has locations returns here and leaves any existing markers in place.
            if (huntGPSDevice == null || (huntGPSDevice.getCheckedInAtPoIId() == null &&
                    huntGPSDevice.getLocations().size() == 0)) {
                return;
            }

            // Remove the old markers
            if (iconMarker != null) {
                iconMarker.remove();
                iconMarker = null;
            }
            if (labelMarker != null) {
                labelMarker.remove();
                labelMarker = null;
            }

            // Do not update the object for the hunter itself
            if(isOwnDevice(huntGPSDevice)) {
                // The old markers were removed above before this check, so switching to the user's
                // own device clears what was drawn. isOwnDevice is false while the device is
                // checked in, so the user's own device is still drawn at a checked-in point of
                // interest.
                return;
            }

            // distanceToDevice returns 0 when no source location or device location is available,
            // and that 0 is still formatted into the snippet here.
            String distanceStr = FormattingHelper.formatDistanceMeters(distanceToDevice(huntGPSDevice));
            int iconResource = getIconResource(huntGPSDevice);

            String title = getDeviceTitle(huntGPSDevice);
            LatLng position = getDevicePosition(huntGPSDevice);

            boolean draggable = false;
            boolean visible = false;
            // The icon marker is added before the label marker. refreshLabelMarker takes the
            // initials from the huntGPSDevice field and uses the same position, title and distance
            // text as the icon.
            this.addIconMarker(mapWrapperRef.get(), position, title, distanceStr, draggable, visible, iconResource);
            this.refreshLabelMarker(iconResource, position, title, distanceStr);
        }

        public final void addIconMarker(MapWrapper map, LatLng position, String title, String snippet, boolean draggable, boolean visible, int defaultMarkerResource)
        {
            // The icon is anchored at its centre and drawn at z-index 3, the same as the label
            // marker.
            MarkerOptions options = new MarkerOptions()
                    .position(position)
                    .title(title)
                    .snippet(snippet)
                    .anchor(0.5f, 0.5f)
                    .zIndex(3.0f);

            // A resource id of 0 leaves the icon unset, so the map's default marker icon is shown.
            if(defaultMarkerResource != 0) {
                options.icon(BitmapDescriptorFactory.fromResource(defaultMarkerResource));
            }

            // iconResId is stored next to the marker so that updateHunterIfNeeded can tell when
            // the icon state changes.
            iconMarker = map.addMarker(options, this);
            iconResId = defaultMarkerResource;

        }

        /**
         * Renders the label off-screen. The label layout is inflated into a detached
         * RelativeLayout, measured with UNSPECIFIED specs so it takes its natural size, laid out
         * at the origin, and drawn into an ARGB_8888 bitmap of exactly that size.
         */
        @NonNull
        public final Bitmap createLabelBitmap(String text, int bgResource) {

            // The inflater and the layout both come from the application context, because this
            // view is never attached to a window and is only drawn onto a canvas.
            LayoutInflater inflater = (LayoutInflater) WeHuntApplication.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            RelativeLayout iconLayout = new RelativeLayout(WeHuntApplication.getContext());

            // Inflating with attachToRoot true makes the layout's views children of iconLayout, so
            // the findViewById calls below can reach them.
            inflater.inflate(R.layout.map_object_icon, iconLayout, true);
            TextView text1 = iconLayout.findViewById(R.id.MapObjectIcon_label1);
            RelativeLayout backFrame = iconLayout.findViewById(R.id.MapObjectIcon_backFrame);

            backFrame.setBackgroundResource(bgResource);
            text1.setText(text);
            iconLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A detached view has no size until it is measured and laid out, and
            // Bitmap.createBitmap rejects a width or height of zero.
            iconLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            iconLayout.layout(0, 0, iconLayout.getMeasuredWidth(), iconLayout
                    .getMeasuredHeight());

            // The bitmap takes the measured size exactly, so longer initials produce a wider
            // label.
            Bitmap iconGenerated = Bitmap.createBitmap(iconLayout
                    .getMeasuredWidth(), iconLayout.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas iconCanvas = new Canvas(iconGenerated);

            // Drawing onto the canvas fills the bitmap that is returned below.
            iconLayout.draw(iconCanvas);

            return iconGenerated;
        }

        /**
         * Builds a second marker from the rendered initials at a copy of the position. Its title
         * and snippet match the icon marker, so either marker shows the same information window.
         */
        public final void addLabelMarker(MapWrapper map, LatLng position, String title, String snippet, String text, int bgResource) {
            Bitmap bitmap = createLabelBitmap(text, bgResource);

            MarkerOptions options = new MarkerOptions();
            options.title(title);
            options.snippet(snippet);
            options.anchor(0.5f, -0.25f); // Label is drawn below the position
            options.position(new LatLng(position.latitude, position.longitude));
            options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            options.zIndex(3.0f);

            labelMarker = map.addMarker(options, this);
        }

        /**
         * Two objects are equal when they hold the same device instance, compared by reference.
         * Two objects that have no device attached are therefore equal to each other, and
         * setHuntersDevices depends on this when it compares the old and new sets.
         */
        @Override
        public boolean equals(Object o) {
            if(o == this) {
                return true;
            }

            // Ok, also compare the device...
            if(o != null && (o instanceof HunterMapObject)) {
                HunterMapObject hunterMapObject = (HunterMapObject)o;

                if(huntGPSDevice == hunterMapObject.huntGPSDevice) {
                    return true;
                }
            }

            return false;
        }

        public static final HuntGPSDevice nullDevice = null;
        public HuntGPSDevice getHuntGPSDevice() {
            return huntGPSDevice;
        }

        /**
         * Chooses the source location by check-in state. When check-in info is present it uses the
         * location manager's user location; otherwise it prefers the map's my-location and falls
         * back to the user location. It returns the straight-line distance in metres to the
         * device's first stored location, which getIconResource treats as the latest one. It
         * returns 0 when either end is missing or when anything throws.
         */
        public final float distanceToDevice(HuntGPSDevice device)
        {
            try
            {
                Location sourceLocation;
                if (HunterLocationManager.instance().getCheckInInfo() != null) {
                    sourceLocation = HunterLocationManager.instance().getUserLocation();
                } else {
                    MapWrapper map = mapWrapperRef.get();
                    sourceLocation = map.isMyLocationEnabled() ? map.getMyLocation() : null;

                    // Fall back to the user location
                    if(sourceLocation == null)
                    {
                        sourceLocation = HunterLocationManager.instance().getUserLocation();
                    }
                }

                if(sourceLocation != null && device.getLocations().size() > 0)
                {
                    return sourceLocation.distanceTo(device.getLocations().get(0));
                }
            }
            catch(Exception ex)
            {
            }
            return 0;
        }

        /**
         * A checked-in device always gets the checked-in icon. Any other device gets the active
         * icon only when it is publishing and its latest location is not stale; every remaining
         * case gets the stale icon.
         */
        public final int getIconResource(HuntGPSDevice device)
        {
            if (device.getCheckedInAtPoIId() != null) {
                return R.drawable.gps_device_checked_in;
            } else {
                boolean stalePosition = false;

                List<Location> locations = device.getLocations();
                if (locations != null && device.getLocations().size() > 0) {
                    Location latestLocation = device.getLocations().get(0);
                    // This difference is in milliseconds. 60000 * 6 = 360000 ms,
                    // so a latest fix more than six minutes old counts as stale and selects the
                    // other icon, even while the device publishes.
                    long timeDifferenceInMillis = System.currentTimeMillis() - latestLocation.getTime();
                    if (timeDifferenceInMillis > (60000 * 6)) {
                        stalePosition = true;
                    }
                }

                // A device with no locations is never marked stale, so it shows as active whenever
                // it publishes. A device that is not publishing shows as stale no matter how
                // recent its last location is.
                if(device.isPublishingPosition() && !stalePosition) {
                    return R.drawable.gps_device_active;
                } else {
                    return R.drawable.gps_device_stale;
                }
            }
        }

        /**
         * Maps an icon drawable to its label background so the icon and label show the same state.
         * Any icon other than stale or checked-in, including 0, gets the active background.
         */
        public final int getLabelBackgroundResource(int iconResource) {
            switch (iconResource)
            {
                case R.drawable.gps_device_stale:
                    return R.drawable.gps_label_background_stale;
                case R.drawable.gps_device_checked_in:
                    return R.drawable.gps_label_background_checked_in;
                default:
                    return R.drawable.gps_label_background_active;
            }

        }

        /**
         * The hash is derived only from the device, in line with equals, which compares devices;
         * objects holding the same device instance always hash alike.
         */
        @Override
        public int hashCode()
        {
            return huntGPSDevice.hashCode()*217;
        }

        /**
         * A checked-in device is placed at its check-in coordinates instead of its last location;
         * otherwise the device's current location is used. It returns null when neither applies or
         * when an exception occurs, and updateHunterIfNeeded then leaves the marker positions as
         * they are.
         */
        public final LatLng getDevicePosition(HuntGPSDevice device)
        {
            try {
                if (device.getCheckedInAtPoIId() != null) {
                    return new LatLng(device.getCheckInLatitude(), device.getCheckInLongitude());
                } else if (device.getLocations().size() > 0) {
                    Location deviceLocation = device.getLocation();
                    return new LatLng(deviceLocation.getLatitude(), deviceLocation.getLongitude());
                }
            } catch(Exception e) {
                // Ignore exceptions here
            }
            return null;
        }

        public final String getInitials(HuntGPSDevice device)
        {
            return FormattingHelper.formatInitials(device.getName());
        }

        /**
         * Adds the name of the checked-in point of interest after the device name. For example, a
         * device named "Hunter 1" checked in at "North stand" gets the title "Hunter 1 - North
         * stand".
         */
        public final String getDeviceTitle(HuntGPSDevice device)
        {
            if (device.getCheckInPoIName() != null) {
                return String.format("%s - %s", device.getName(), device.getCheckInPoIName());
            }
            else {
                return device.getName();
            }
        }

        /**
         * Returns true only when a user is logged in, the device id equals the user's entity id,
         * and the device is not checked in. With no logged-in user it returns false, so every
         * device is treated as belonging to someone else.
         */
        public final boolean isOwnDevice(HuntGPSDevice huntGPSDevice)
        {
            Entity user = SecurityManager.defaultSecurityManager().getUser();
            if(user == null)
            {
                return false;
            }

            return user.getEntityId().equals(huntGPSDevice.getDeviceId()) &&
                    huntGPSDevice.getCheckedInAtPoIId() == null;
        }

        public void setHuntGPSDevice(HuntGPSDevice device) {
            this.huntGPSDevice = device;
        }

        /**
         * Replaces the label marker: the old one is removed with Marker.remove rather than through
         * the wrapper, then a new one is built with the background that matches iconResource.
         */
        public final void refreshLabelMarker(int iconResource, LatLng position, String title, String distanceStr) {
            if(labelMarker != null) {
                labelMarker.remove();
            }
            int labelBackgroundResource = getLabelBackgroundResource(iconResource);
            String initials = getInitials(huntGPSDevice);
            addLabelMarker(mapWrapperRef.get(), position, title, distanceStr, initials, labelBackgroundResource);
        }

        /**
         * Does nothing until the icon marker exists. The distance comes from distanceToDevice,
         * which chooses its own source location. A result of 0, meaning no distance could be
         * computed, keeps the previous snippet, and only the icon marker's snippet is changed.
         */
        public void updateDistanceFromLocation(Location sourceLocation)
        {
            if(iconMarker == null)
            {
                return;
            }

            float distance = distanceToDevice(huntGPSDevice);
            if(distance != 0)
            {
                iconMarker.setSnippet(FormattingHelper.formatDistanceMeters(distance));
            }
        }

        /**
         * Brings the existing markers in line with the attached device. With no icon marker yet,
         * and only if addToMap has run before, it posts addToMap to the UI thread for another
         * hunter's device; otherwise it logs. The user's own device has its markers removed. The
         * icon and label are rebuilt when the icon state changes, and title, position and snippet
         * go to both markers when any remembered value differs. Any exception is printed and
         * swallowed.
         */
        public void updateHunterIfNeeded() {
            try {
                if(iconMarker == null)
                {
                    if((isOwnDevice(huntGPSDevice) == false) && mapWrapperRef != null) {
                        WeHuntApplication.runOnUIThread(() -> addToMap(mapWrapperRef.get()));
                    } else {
                        HLog.e("HunterMapObject", "Tried to update object but no marker existed");
                    }
                    return;
                }

                final HuntGPSDevice latestDevice = huntGPSDevice;

                // Do not show the own device here
                if (isOwnDevice(latestDevice)) {
                    if (mapWrapperRef != null) {
                        removeFromMap(mapWrapperRef.get());
                    }
                    return;
                }

                String title = getDeviceTitle(latestDevice);
                LatLng position = getDevicePosition(latestDevice);
                float distance = distanceToDevice(latestDevice);

                final int iconResource = getIconResource(latestDevice);

                // Update the icon if it has changed...
                if(iconResource != iconResId) {
                    // Runs when the icon state changes, for example from active to stale once the
                    // latest location is more than six minutes old. The label is rebuilt as well,
                    // because its background depends on the icon.
                    BitmapDescriptor newIcon = BitmapDescriptorFactory.fromResource(iconResource);
                    if (newIcon != null) {
                        iconMarker.setIcon(newIcon);
                        iconResId = iconResource;
                    }

                    refreshLabelMarker(iconResource, position, title, FormattingHelper.formatDistanceMeters(distance));
                }

                // Check other properties such as title, location and distance
                // since it may have changed.
                if(!Objects.equals(title, lastTitle) ||
                        !Objects.equals(position, lastPosition) ||
                        !Float.valueOf(distance).equals(lastDistance))
                {
                    // Each property is applied only when it can be used: a null title, a null
                    // position or a distance of 0 is skipped, but it is still recorded below as
                    // the last value.
                    if (title != null) {
                        iconMarker.setTitle(title);
                        if (labelMarker != null) {
                            labelMarker.setTitle(title);
                        }
                    }
                    if (position != null) {
                        iconMarker.setPosition(position);
                        if (labelMarker != null) {
                            labelMarker.setPosition(position);
                        }
                    }
                    if (distance != 0) {
                        iconMarker.setSnippet(FormattingHelper.formatDistanceMeters(distance));
                        if (labelMarker != null) {
                            labelMarker.setSnippet(FormattingHelper.formatDistanceMeters(distance));
                        }
                    }
                }

                // The values are stored even when nothing was pushed, so the next call compares
                // against the newest values.
                lastTitle = title;
                lastPosition = position;
                lastDistance = distance;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Removes both markers through the wrapper and clears the fields. A later
         * updateHunterIfNeeded call then finds no icon marker and adds the object again through
         * addToMap.
         */
        @Override
        public void removeFromMap(MapWrapper mapWrapper) {
            if(iconMarker != null) {
                mapWrapper.removeMarker(iconMarker);
                iconMarker = null;
            }
            if(labelMarker != null) {
                mapWrapper.removeMarker(labelMarker);
                labelMarker = null;
            }
        }

    }

    // Custom map object provider for hunt GPS hunters
    public static class HuntersMapObjectsProvider extends MapObjectsProvider {

        /**
         * Null until the first setHuntersDevices call. The set is replaced as a whole rather than
         * edited, and the copy-on-write set lets the loops here iterate a stable snapshot.
         */
        public CopyOnWriteArraySet<MapObject> mapObjects;

        /**
         * mMapObjectsChangedDelegate comes from MapObjectsProvider; nothing happens while it is
         * unset.
         */
        private void notifyMapObjectsChanged()
        {
            if(mMapObjectsChangedDelegate != null)
            {
                mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
            }
        }

        /**
         * Scans the set linearly by device id, skipping objects without a device. It returns null
         * when no set exists yet or when no device matches. Every element is cast to
         * HunterMapObject, so the set must hold only that type.
         */
        public final HunterMapObject findHunterMapObjectForDeviceId(String deviceId)
        {
            if(mapObjects == null) {
                return null;
            }

            for(MapObject mapObject : mapObjects)
            {
                HunterMapObject hunterMapObject = (HunterMapObject)mapObject;

                if(hunterMapObject.getHuntGPSDevice() == null)
                {
                    continue;
                }

                if(hunterMapObject.getHuntGPSDevice().getDeviceId().equals(deviceId))
                {
                    return hunterMapObject;
                }
            }
            return null;
        }

        /**
         * Rebuilds the object set from the given devices, reusing the existing object for each
         * device id so its markers and remembered values are kept. Reused objects are the same
         * instances in both sets, so a change of position alone does not count as a change. The
         * listener is notified only when membership differs, for example when a device is added or
         * dropped.
         */
        public void setHuntersDevices(Set<HuntGPSDevice> newDevices)
        {
            CopyOnWriteArraySet<MapObject> newMapObjects = new CopyOnWriteArraySet<MapObject>();
            if(newDevices != null) {
                for (HuntGPSDevice device : newDevices) {

                    HunterMapObject mapObject = findHunterMapObjectForDeviceId(device.getDeviceId());
                    if(mapObject == null) {
                        mapObject = new HunterMapObject();
                    }

                    // Only attach the device if it is checked in or has locations
                    if (device.getCheckedInAtPoIId() != null || device.getLocations().size() > 0) {
                        mapObject.setHuntGPSDevice(device);
                    }

                    // The object is added even when no device was attached to it. Objects without
                    // a device are equal to one another, so the set keeps only one of them.
                    newMapObjects.add(mapObject);
                }
            }

            // Check if the map objects actually have changed...
            if(mapObjects == null || !mapObjects.equals(newMapObjects)) {
                mapObjects = newMapObjects;
                notifyMapObjectsChanged();
            }
        }

        @Override
        public CopyOnWriteArraySet<MapObject> getMapObjects() {
            return mapObjects;
        }

        /**
         * Each object chooses its own source location for the distance and skips the update while
         * it has no icon marker.
         */
        public void updateDistanceFromLocation(Location sourceLocation)
        {
            if(mapObjects == null)
            {
                return;
            }

            for(MapObject mapObject : mapObjects)
            {
                HunterMapObject hunterMapObject = (HunterMapObject)mapObject;

                hunterMapObject.updateDistanceFromLocation(sourceLocation);
            }
        }

        /**
         * Only the object for the given device is updated; nothing happens when no object carries
         * that device id.
         */
        public void updateDistanceFromLocationForDevice(Location sourceLocation, HuntGPSDevice device)
        {
            HunterMapObject mapObject = findHunterMapObjectForDeviceId(device.getDeviceId());
            if(mapObject == null) {
                return;
            }

            mapObject.updateDistanceFromLocation(sourceLocation);
        }
    }

    /**
     * Interval of the refresh loop: scheduleRefresh reposts itself after this many milliseconds
     * while updates are enabled or paused.
     */
    public static final int REDRAW_DELAY_MILLIS = 5000; // 5 seconds
    /**
     * The handler is bound to the main looper, so updateRunnable, and with it scheduleRefresh,
     * runs on the UI thread when posted through it.
     */
    public final Handler handler;

    public final HuntersMapObjectsProvider huntersProvider;
    /**
     * Null until setHuntGroup sets it. While it is null, refreshes and user position callbacks
     * return early, and isDeviceHuntActive compares against it.
     */
    public HuntGroup huntGroup;
    public FirebaseHuntPositionsObserver positionsObserver;
    /**
     * Holds devices from device position callbacks, keyed by device id, and keeps only devices
     * reported as visible. setHuntGroup replaces it with an empty map on every group change.
     */
    public ConcurrentHashMap<String, HuntGPSDevice> firebaseDevices;

    /**
     * Holds hunters from user position callbacks, keyed by user id, with the type set to hunter.
     * Entries leave only when setHuntGroup replaces the whole map.
     */
    public ConcurrentHashMap<String, HuntGPSDevice> hunterDevices;

    /**
     * updateCheckedInState replaces this with a new set holding the ids of hunters that are
     * currently checked in.
     */
    public HashSet<String> checkedInDeviceIds;
    /**
     * updateCheckedInState clears and refills this set in place, so anyone holding the reference
     * sees each rebuild.
     */
    public final HashSet<String> checkedInPoIIds;
    public final MapObjectsManager mapObjectsManager;
    public final WeakReference<IHuntMap> mapRef;
    /**
     * Last location passed to updateDistancesForHunterLocation and the reference point for trail
     * distances; it stays null until the first call.
     */
    public Location hunterLocation;

    /**
     * Merged map of visible firebase devices and hunters, rebuilt by notifyDevicesChanged and
     * posted with the CURRENTHUNTGPSDEVICES_CHANGED notification.
     */
    public ConcurrentHashMap<String, HuntGPSDevice> cachedDevices;
    /**
     * One trail provider per device id. showDeviceTrail adds entries and removeStaleTrails takes
     * them out on the UI thread.
     */
    public final HashMap<String, DeviceTrailMapObjectsProvider> trailProviders;

    public static final String HUNTERS_CHECKIN_STATUS_CHANGE_NOTIFICATION = "HuntersCheckInStatusChangedNotification";
    public static final String HUNTGPSDEVICE_LOCATION_CHANGED = "HuntGPSDeviceLocationChanged";

    /**
     * The posted name is "HuntersLocationsUpdated", which differs from the constant's name;
     * observers match on the string value.
     */
    public static final String CURRENTHUNTGPSDEVICES_CHANGED = "HuntersLocationsUpdated";

    public static final String HUNTERS_THIRD_PARTY_GPS_SUBSCRIPTION_MESSAGE_NOTIFICATION = "HuntersGpsSubscriptionMessageNotification";

    // Automatic update state
    public boolean automaticUpdateEnabled = false;
    /**
     * automaticUpdatesPaused is set when updates are switched off after being on. scheduleRefresh
     * keeps reposting while either flag is true, so pausing does not stop the five-second loop;
     * only cancelScheduledUpdate does.
     */
    public boolean automaticUpdatesPaused = false;
    /**
     * Set on the first enable, so that only the first enable starts the loop through
     * scheduleRefresh; later enables render once through foregroundRefresh.
     */
    public boolean hasStarted = false;

    /**
     * Registers the hunters provider with the map objects manager. It subscribes to two
     * notification names through NSSelector, which finds the handler by method name, so those
     * method names must match the selector strings. It also adds this object as a device and user
     * position listener. cleanUp undoes the notification and listener registrations.
     */
    public HuntGPSLocationsHandler(MapObjectsManager mapObjectsManager, IHuntMap map) {
        this.mapObjectsManager = mapObjectsManager;
        huntersProvider = new HuntersMapObjectsProvider();
        this.mapObjectsManager.addMapObjectsProvider(huntersProvider);
        this.checkedInPoIIds = new HashSet<>();
        mapRef = new WeakReference<>(map);
        this.trailProviders = new HashMap<>();

        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("handleTrailLengthChangedNotification", new Class[]{NSNotification.class}),
                "DeviceTrailLengthPreferenceChanged", null);

        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("handleColorChanged", new Class[]{NSNotification.class}),
                "DeviceManager_device_color_changed", null);

        handler = new Handler(Looper.getMainLooper());
        FirebasePositionsManager.getInstance().addDevicePositionListener(this);
        FirebasePositionsManager.getInstance().addUserPositionListener(this);
    }

    /**
     * A single Runnable instance is needed so that removeCallbacks in cancelScheduledUpdate can
     * find what scheduleDelayedUpdate posted.
     */
    public final Runnable updateRunnable = this::scheduleRefresh;

    public final void cancelScheduledUpdate() {
        handler.removeCallbacks(updateRunnable);
    }

    /**
     * Each call adds one more pending callback and does not replace one that was posted earlier.
     */
    public final void scheduleDelayedUpdate() {
        handler.postDelayed(updateRunnable, REDRAW_DELAY_MILLIS);
    }
    /**
     * Guards lastUpdateTimes, a plain HashMap that device position callbacks write to.
     */
    public final Object updateLock = new Object();
    public Map<String, Long> lastUpdateTimes = new HashMap<>();

    /**
     * Works in two independent steps. A position whose timestamp falls within the last 5000 ms
     * redraws the device's trail and posts the location-changed notification; older positions skip
     * both. Then, at most once per second per device id, the matching managed device, if one
     * exists, receives the latest position from the positions manager. For example, of updates at
     * 0 ms, 600 ms and 1100 ms, the second is dropped and the third goes through. Exceptions are
     * printed and end the call.
     */
    public final void handleDeviceLocationUpdate(HuntGPSDevice huntGPSDevice, Map<String, Object> newPositionData) {
        try {
            // Only update the map if the updates are recent...
            DateTime timestamp = new DateTime(newPositionData.get("timestamp"));
            // Joda's DateTime converts the raw "timestamp" value; a value it cannot convert
            // throws, and the catch below ends the call before the rate-limited step.
            if(timestamp.getMillis() > (System.currentTimeMillis() - 5000)) {

                updateTrailForDevice(huntGPSDevice);

                NSNotificationCenter.defaultCenter().postNotification(HUNTGPSDEVICE_LOCATION_CHANGED, huntGPSDevice);
            }

            //Update the latest location information for the device.
            synchronized (updateLock) {
                long now = System.currentTimeMillis();
                // A device id that has not been seen gets 0, so its first update always passes the
                // one-second check.
                long lastUpdate = lastUpdateTimes.containsKey(huntGPSDevice.getDeviceId()) ? lastUpdateTimes.get(huntGPSDevice.getDeviceId()) : 0;
                //prevent too frequent updates of gps position.
                if (now - lastUpdate < 1000) {
                    return;
                }

                if(DevicesManager.instance().getDeviceById(huntGPSDevice.getDeviceId()) !=null) {
                    DevicesManager.instance().getDeviceById(huntGPSDevice.getDeviceId()).setLocation(FirebasePositionsManager.getInstance().getLatestPosition(huntGPSDevice.getDeviceId()));
                }
                // The time is stored only after an update passes, so dropped updates do not move
                // the one-second window forward.
                lastUpdateTimes.put(huntGPSDevice.getDeviceId(), now);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works out which devices show a trail: the logged-in user's own device, or any device that is
     * hunt-active in the current group, provided it has a type and a location list. Non-hunter
     * types always qualify, while hunters also need more than one location and no check-in. Each
     * qualifying trail is created or refreshed, and trails for all other ids are removed. Nothing
     * happens without firebaseDevices or a logged-in user.
     */
    public final void updateTrailDevices() {
        if (this.firebaseDevices == null) {
            return;
        }

        //Make sure somebody is logged in
        Entity user = SecurityManager.defaultSecurityManager().getUser();
        if (user == null) {
            return;
        }

        //Put all devices in a copy on write set.
        CopyOnWriteArraySet<HuntGPSDevice> cachedDevices = new CopyOnWriteArraySet<>();
        // This local set is a snapshot taken so that iteration is unaffected while callbacks
        // change firebaseDevices. It is separate from the cachedDevices field.
        if (this.firebaseDevices != null) {
            cachedDevices.addAll(this.firebaseDevices.values());
        }

        //Always show trail for own device
        HashSet<String> currentDevices = new HashSet<>();
        for (HuntGPSDevice huntGPSDevice : cachedDevices) {

            //Only show trail for hunting devices
            boolean isOwnDevice = huntGPSDevice.getDeviceId().equals(user.getEntityId());
            if ((isOwnDevice || isDeviceHuntActive(huntGPSDevice.getDeviceId())) &&
                    huntGPSDevice.getType() != null && huntGPSDevice.getLocations() != null) {

                //Hunters only get a trail when they have more than one location and are not checked in
                if (!huntGPSDevice.getType().equals("hunter") ||
                        (huntGPSDevice.getLocations().size() > 1 && huntGPSDevice.getCheckedInAtPoIId() == null)) {
                    // Recorded so that removeStaleTrails keeps this device's trail.
                    currentDevices.add(huntGPSDevice.getDeviceId());
                    updateTrailForDevice(huntGPSDevice);
                }
            }
        }

        //Remove stale trails
        removeStaleTrails(currentDevices);
    }

    /**
     * Works out which trail ids are not in currentDevices right away, then removes those trails on
     * the UI thread. An id that has left trailProviders in the meantime is skipped.
     */
    public final void removeStaleTrails(HashSet<String> currentDevices) {
        HashSet<String> trailDevices = new HashSet<>(this.trailProviders.keySet());
        trailDevices.removeAll(currentDevices);

        WeHuntApplication.runOnUIThread(() -> {
            for (String staleTrailDevice : trailDevices) {
                //Remove trail for device
                DeviceTrailMapObjectsProvider deviceTrailMapObjectsProvider = this.trailProviders.get(staleTrailDevice);
                if (deviceTrailMapObjectsProvider == null) {
                    continue;
                }
                // The provider is taken off the map before it is dropped from trailProviders;
                // mapRef.get() must still return the map at this point.
                deviceTrailMapObjectsProvider.removeFromMapView(mapRef.get().getMap());
                this.trailProviders.remove(staleTrailDevice);
            }
        });
    }

    /**
     * Recomputes each trail's distances relative to the most recently stored hunter location.
     */
    public final void updateTrailDistances() {
        for (DeviceTrailMapObjectsProvider provider : this.trailProviders.values()) {
            provider.updateDistancesRelativeLocation(this.hunterLocation);
        }
    }

    /**
     * Uses the map behind the weak map reference, which must not have been cleared.
     */
    public final void updateTrailForDevice(HuntGPSDevice huntGPSDevice) {

        showDeviceTrail(huntGPSDevice, mapRef.get().getMap());
    }

    /**
     * Creates or refreshes the trail provider for one device. A new provider takes its name from
     * the active dog profile of the matching managed device, falling back to the device name. It
     * also gets the type, colour and recent positions bounded by the trail length, and is
     * registered with the map objects manager. An existing provider gets the device, its name,
     * type, colour and reloaded positions. Distances are then updated whenever a hunter location
     * is known.
     */
    public final void showDeviceTrail(HuntGPSDevice huntGPSDevice, MapWrapper map) {
        String name = null;
        DeviceTrailMapObjectsProvider deviceTrailProvider = this.trailProviders.get(huntGPSDevice.getDeviceId());
        if (deviceTrailProvider == null) {
            try {
                //User name
                GPSDevice device = DevicesManager.instance().getDevices().stream().filter(d -> d.getEntityId().equals(huntGPSDevice.getDeviceId())).findFirst().orElse(null);
                // Dog profiles are looked up under the logged-in user's entity id. With no user
                // this throws and is logged, and name stays null, so the device name is used.
                ArrayList<DogProfile> dogProfiles = new ArrayList<>(ObjectsStore.getInstance().getObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(), DogProfile.class));
                if (device != null) {
                    DogProfile profile = dogProfiles.stream().filter(dogprofile -> dogprofile.getEntityId().equals(device.getActiveDogProfileId())).findFirst().orElse(null);
                    name = profile != null ? profile.getName() : null;
                }

            } catch (Exception e) {
                Timber.e(Log.getStackTraceString(e));
            }

            deviceTrailProvider = new DeviceTrailMapObjectsProvider(map);
            deviceTrailProvider.setDevice(huntGPSDevice);
            deviceTrailProvider.setDeviceName(name == null ? huntGPSDevice.getName() : name);
            deviceTrailProvider.setShowBreadCrumbs(false);

            // The trail length for this device id is handed to the positions manager to bound the
            // recent positions it returns.
            long trailLength = getTrailLength(huntGPSDevice.getDeviceId());
            String color = getDeviceColor(huntGPSDevice);

            //Fetch recent positions
            deviceTrailProvider.setConfigurationTypeAndColor(huntGPSDevice.getType(), color);
            deviceTrailProvider.setLocations(FirebasePositionsManager.getInstance().getRecentPositionsForDevice(huntGPSDevice.getDeviceId(), trailLength));
            this.trailProviders.put(huntGPSDevice.getDeviceId(), deviceTrailProvider);

            // The provider is registered only when it is created; later calls reuse the same
            // provider.
            mapObjectsManager.addMapObjectsProvider(deviceTrailProvider);
        } else {
            deviceTrailProvider.setDevice(huntGPSDevice);
            // In this branch getDeviceColor runs before the name is read, so a name it copies from
            // a dog profile is the one set on the provider.
            String color = getDeviceColor(huntGPSDevice);
            deviceTrailProvider.setDeviceName(huntGPSDevice.getName());
            deviceTrailProvider.setConfigurationTypeAndColor(huntGPSDevice.getType(), color);
            long trailLength = getTrailLength(huntGPSDevice.getDeviceId());
            deviceTrailProvider.setLocations(FirebasePositionsManager.getInstance().getRecentPositionsForDevice(huntGPSDevice.getDeviceId(), trailLength));
        }
        if (this.hunterLocation != null) {
            deviceTrailProvider.updateDistancesRelativeLocation(this.hunterLocation);
        }
    }

    /**
     * The value comes from the devices manager for each device id and bounds
     * getRecentPositionsForDevice for trails.
     */
    public final long getTrailLength(String deviceId) {
        return DevicesManager.instance().getResetTrailLengthForDevice(deviceId);
    }

    /**
     * Undoes the registrations made in the constructor, stops the refresh loop and cancels the
     * positions observer.
     */
    public void cleanUp()
    {
        NSNotificationCenter.defaultCenter().removeObserver(this);
        FirebasePositionsManager.getInstance().removeDevicePositionListener(this);
        FirebasePositionsManager.getInstance().removeUserPositionListener(this);
        cancelScheduledUpdate();
        if(this.positionsObserver != null) {
            this.positionsObserver.cancelObservers();
            this.positionsObserver = null;
        }
    }

    /**
     * Acts only when the value changes. Enabling starts the refresh loop the first time and
     * otherwise renders once; it also clears the paused flag and re-attaches the positions
     * observer. Disabling sets the paused flag and detaches the observer, while the delayed loop
     * keeps reposting.
     */
    public void setAutomaticUpdateEnabled(boolean isEnabled) {
        if (automaticUpdateEnabled != isEnabled) {
            automaticUpdateEnabled = isEnabled;

           if (automaticUpdateEnabled) {

               if(!hasStarted) { // schedule a refresh if this is the first time
                   hasStarted = true;
                   scheduleRefresh();
               } else {
                   foregroundRefresh();
               }

               automaticUpdatesPaused = false;
               if(positionsObserver != null) {
                   positionsObserver.setupObservers();
               }
            } else {
               automaticUpdatesPaused = true;
               if(positionsObserver != null) {
                   positionsObserver.cancelObservers();
               }
           }
        }
    }

    /**
     * Renders on the UI thread and, while updates are enabled or paused, posts itself again
     * through updateRunnable after REDRAW_DELAY_MILLIS, which forms the periodic loop. The method
     * is synchronized on this instance, so concurrent calls post one at a time.
     */
    public final synchronized void scheduleRefresh()
    {
        WeHuntApplication.runOnUIThread(this::foregroundRefresh);

        if (automaticUpdateEnabled || automaticUpdatesPaused) {
            scheduleDelayedUpdate();
        }
    }

    public final void foregroundRefresh()
    {
        refreshIfForeground();
    }

    /**
     * Unlike resumeRefresh, this also posts a delayed repeat when updates are enabled or paused.
     */
    public final void requestRefresh()
    {
        scheduleRefresh();
    }

    public final void resumeRefresh()
    {
        refreshIfForeground();
    }

    /**
     * Rebuilds the hunter map objects from hunterDevices, then republishes the merged device map.
     */
    public final void refreshHuntersProvider() {
        this.updateHuntersMapObjectsProvider();
        notifyDevicesChanged();


    }

    /**
     * Does nothing without a hunt group or while the app is in the background. Otherwise it
     * recomputes trails and republishes the device map; an exception is printed and sent to
     * Crashlytics instead of stopping the refresh loop.
     */
    public final void refreshIfForeground() {
        if(huntGroup == null)
            return;

        WeHuntApplication.getContext();
        if(WeHuntApplication.isInForeground())
        {
            //Render the current state of the hunters
            try {
                updateTrailDevices();
                notifyDevicesChanged();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
    /**
     * Passing the same instance does nothing. Otherwise the loop and the observer are stopped, all
     * three device maps are replaced with empty ones, and the empty state is pushed through the
     * hunters provider, the trails and the listeners while huntGroup still holds the old group.
     * Only after that is the new group stored and the loop restarted. For a non-null group a new
     * positions observer is created for it.
     */
    public void setHuntGroup(HuntGroup newHuntGroup)
    {
        if(this.huntGroup == newHuntGroup)
        {
            return;
        }

        cancelScheduledUpdate();
        if(this.positionsObserver != null) {
            this.positionsObserver.cancelObservers();
            this.positionsObserver = null;
        }
        this.hunterDevices = new ConcurrentHashMap<>();
        this.firebaseDevices = new ConcurrentHashMap<>();
        this.cachedDevices = new ConcurrentHashMap<String, HuntGPSDevice>();
        updateHuntersMapObjectsProvider();
        updateTrailDevices();
        notifyDevicesChanged();

        this.huntGroup = newHuntGroup;
        scheduleRefresh();
        if(this.huntGroup != null) {
            this.positionsObserver = new FirebaseHuntPositionsObserver(FirebaseConnection.sharedInstance(),
                    this.huntGroup);
        }
    }

    /**
     * Firebase device position callback
     */

    @Override
    public void onDevicePositionAdded(String deviceId, Map<String, Object> updatedPositionMap) {
        // Filters each device position before it reaches firebaseDevices, and does nothing without
        // an active subscription. Visibility comes from the "visible" field; for the user's own
        // devices it is recomputed from hunt-active status in the active group, where unknown or
        // active means visible. Positions from vendors other than the two built-in ones need a
        // matching GPS subscription, otherwise a notification is posted and the position is
        // dropped. Visible positions update or create the device and go to
        // handleDeviceLocationUpdate; invisible ones are removed.
        try {
            //Only update devices when there is an active subscription
            if (!SubscriptionManager.instance().hasActiveSubscription()) {
                return;
            }
            JSONObject jsonLastPosObject = new JSONObject(updatedPositionMap);

            boolean visible = false;
            String owner = null;
            try {
                // A missing "visible" field means hidden. A field that cannot be read as the
                // expected type throws, and the whole position is dropped.
                visible = jsonLastPosObject.has("visible") && jsonLastPosObject.getBoolean("visible");
                owner = jsonLastPosObject.has("owner") ? jsonLastPosObject.getString("owner") : null;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            try {
                if (owner != null && owner.equals(SecurityManager.defaultSecurityManager().getUser().getEntityId())) {
                    HCGroup activeGroup = HuntDataManager.sharedInstance().getActiveGroup();
                    if (activeGroup instanceof HuntGroup) {
                        // If no managed device has this id, the exception from the lookup is
                        // caught below and the "visible" value from the position stands.
                        GPSDevice deviceById = DevicesManager.instance().getDeviceById(deviceId);
                        if (deviceById.getHuntActiveStatusForHuntGroup((HuntGroup) activeGroup) != GPSDevice.HuntActiveStatus.HUNT_ACTIVE_STATUS_UNKNOWN &&
                                deviceById.getHuntActiveStatusForHuntGroup((HuntGroup) activeGroup) != GPSDevice.HuntActiveStatus.HUNT_ACTIVE_STATUS_ACTIVE) {
                            visible = false;
                        } else {
                            visible = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                //Third party positions require a GPS subscription for the vendor
                String vendor = null;
                if (jsonLastPosObject.has("vendor")) {
                    vendor = jsonLastPosObject.getString("vendor");
                }
                if (vendor != null && !vendor.equals("wehunt") && !vendor.equals("northtracker")) {
                    if (!SubscriptionManager.instance().hasGpsSubscriptionForVendor(vendor)) {
                        // The first letter is capitalised for the message; for example, a vendor
                        // value of "tracker" becomes "Tracker".
                        String capitalizedVendor = vendor.substring(0, 1).toUpperCase().concat(vendor.substring(1));
                        NSNotificationCenter.defaultCenter().postNotification(HUNTERS_THIRD_PARTY_GPS_SUBSCRIPTION_MESSAGE_NOTIFICATION, capitalizedVendor);

                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            HuntGPSDevice huntGPSDevice = this.firebaseDevices.get(deviceId);

            // If the device should be visible..
            if(visible) {

                if (huntGPSDevice != null) {
                    // The same device instance is kept, so places that already hold it, such as
                    // cachedDevices and trail providers, keep pointing at it.
                    huntGPSDevice.setData(jsonLastPosObject);
                } else {
                    huntGPSDevice = new HuntGPSDevice(jsonLastPosObject);
                    this.firebaseDevices.put(deviceId, huntGPSDevice);
                }
                handleDeviceLocationUpdate(huntGPSDevice, updatedPositionMap);
            } else {
                if (huntGPSDevice != null) {
                    // A device that is now hidden is dropped here; its trail is removed on the
                    // next refresh, once updateTrailDevices no longer finds it.
                    this.firebaseDevices.remove(deviceId);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only removes the device from firebaseDevices; its trail and its cachedDevices entry go away
     * on the next foreground refresh.
     */
    @Override
    public void onDeviceRemoved(String deviceId) {
        this.firebaseDevices.remove(deviceId);
    }

    /**
     * Turns a hunter position into a hunter-type device keyed by user id, and is ignored while no
     * hunt group is set. A known hunter is updated in place, its map object refreshed and a
     * location-changed notification posted. A new hunter is stored and the hunters provider
     * rebuilt. Either way that hunter's distance is refreshed, a search notification is posted,
     * and the checked-in sets are recomputed.
     */
    @Override
    public void onUserPositionAdded(String userId, Map<String, Object> positionMap) {

        if(huntGroup == null) {
            return;
        }

        JSONObject jsonLastPosObject = new JSONObject(positionMap);

        try
        {
            // These two keys are written into the payload before any device is built from it, so
            // the data carries the hunter type and the user id.
            jsonLastPosObject.put("type", "hunter");
            jsonLastPosObject.put("deviceId", userId);

            HuntGPSDevice huntGPSDevice = this.hunterDevices.get(userId);
            if(huntGPSDevice != null) {
                huntGPSDevice.setData(jsonLastPosObject);
                this.hunterDevices.put(userId, huntGPSDevice);
                updateHunterMapObject(huntGPSDevice, positionMap);
                NSNotificationCenter.defaultCenter().postNotification(HUNTGPSDEVICE_LOCATION_CHANGED, huntGPSDevice);
            }
            else
            {
                huntGPSDevice = new HuntGPSDevice(jsonLastPosObject);
                this.hunterDevices.put(userId, huntGPSDevice);

                updateHunterMapObject(huntGPSDevice, positionMap);

                // Rebuilding the provider is what gives a new hunter a map object:
                // setHuntersDevices creates it and notifies the provider's listener.
                refreshHuntersProvider();
            }
            if(huntersProvider != null) {
                huntersProvider.updateDistanceFromLocationForDevice(this.hunterLocation, huntGPSDevice);
            }

            NSNotificationCenter.defaultCenter().postNotification(MapSearchRow.HANDLE_SEARCH_OBJECT_NOTIFICATION, huntGPSDevice);

            updateCheckedInState();
        }
        catch(JSONException je)
        {
            je.printStackTrace();
        }
    }

    @Override
    public void onUserRemoved(String userId) {
    }

    /**
     * Distances are recomputed on the UI thread before the new location is stored for later trail
     * updates.
     */
    public void updateDistancesForHunterLocation(Location location) {
        WeHuntApplication.runOnUIThread(() -> {
            this.huntersProvider.updateDistanceFromLocation(location);
            this.hunterLocation = location;
            updateTrailDistances();
        });
    }

    /**
     * An id the devices manager does not know counts as active. A known device counts only when
     * its status for the current group is active, so an unknown status is inactive here, unlike in
     * onDevicePositionAdded.
     */
    public final boolean isDeviceHuntActive(String deviceId) {
        boolean isDeviceHuntActive = false;
        if (!DevicesManager.instance().deviceExistsWithId(deviceId)) {
            return true;
        }
        isDeviceHuntActive = DevicesManager.instance().getDeviceById(deviceId).getHuntActiveStatusForHuntGroup(this.huntGroup) == GPSDevice.HuntActiveStatus.HUNT_ACTIVE_STATUS_ACTIVE;
        return isDeviceHuntActive;
    }

    /**
     * Only an object already held by the hunters provider gets the device and a marker update. New
     * hunters receive their object when updateHuntersMapObjectsProvider rebuilds the set.
     */
    public final void updateHunterMapObject(HuntGPSDevice huntGPSDevice, Map<String, Object> newLocationMap) {
        HunterMapObject hunterMapObject = this.huntersProvider.findHunterMapObjectForDeviceId(huntGPSDevice.getDeviceId());

        boolean didCreate = false;
        if(hunterMapObject == null) {
            hunterMapObject = new HunterMapObject();
            didCreate = true;
        }

        // Only attach the device if it is checked in or has a location
        if (huntGPSDevice.getCheckedInAtPoIId() != null || huntGPSDevice.getLocation() != null) {
            hunterMapObject.setHuntGPSDevice(huntGPSDevice);
        }

        if(!didCreate) {
            hunterMapObject.updateHunterIfNeeded();
        }
    }

    /**
     * Recomputes from hunterDevices which hunters are checked in and at which points of interest.
     * checkedInPoIIds is refilled in place while checkedInDeviceIds gets a new set. The
     * status-change notification is posted with no object on every call, whether or not anything
     * changed.
     */
    public final void updateCheckedInState()
    {
        // Collect the checked in devices and PoIs
        checkedInPoIIds.clear();
        HashSet<String> newCheckedInDeviceIds = new HashSet<>();

        for (HuntGPSDevice hunterDevice : this.hunterDevices.values()) {
            String checkedInAtPoIId = hunterDevice.getCheckedInAtPoIId();
            if (checkedInAtPoIId != null) {
                newCheckedInDeviceIds.add(hunterDevice.getDeviceId());
                checkedInPoIIds.add(checkedInAtPoIId);
            }
        }

        this.checkedInDeviceIds = newCheckedInDeviceIds;

        NSNotificationCenter.defaultCenter().postNotification(HuntGPSLocationsHandler.HUNTERS_CHECKIN_STATUS_CHANGE_NOTIFICATION, null);

    }

    /**
     * Passes every hunter, including the user's own, to the provider; HunterMapObject later hides
     * the own device unless it is checked in. Does nothing when no user is logged in.
     */
    public void updateHuntersMapObjectsProvider() {
        //Populate the array with the model objects for the device, both those on the map and off
        Entity user = SecurityManager.defaultSecurityManager().getUser();
        if(user == null)
        {
            return;
        }

        Set<HuntGPSDevice> otherDevices = new HashSet<>();

        if (hunterDevices != null) {
            for (HuntGPSDevice otherDevice : hunterDevices.values()) {
                // Always include the own device
                otherDevices.add(otherDevice);
            }
        }

        this.huntersProvider.setHuntersDevices(otherDevices);
    }

    /**
     * Merges firebaseDevices into cachedDevices. It posts a location-changed notification for each
     * device that is new to the cache or whose location is more than 30 seconds old, and a search
     * notification for each device with a location. Cached ids missing from firebaseDevices are
     * removed, every hunter is added back, and the whole map is posted. For example, a device last
     * located 40 s ago is announced again on each refresh, while one located 10 s ago is announced
     * only when first seen.
     */
    public final void notifyDevicesChanged() {
        // Iterate over existing cached devices
        ArrayList<String> deviceKeys = new ArrayList<>();
        deviceKeys.addAll(this.cachedDevices.keySet());

        for (HuntGPSDevice device : this.firebaseDevices.values()) {
            // Mark this as still existing
            deviceKeys.remove(device.getDeviceId());

            // Notify if the device is new or its location is older than 30 seconds
            HuntGPSDevice previousDevice = this.cachedDevices.get(device.getDeviceId());
            this.cachedDevices.put(device.getDeviceId(), device);
            if (previousDevice == null || (device.getLocation() != null && device.getLocation() != null &&
                    device.getLocation().getTime() < (System.currentTimeMillis() - (30 * 1000)))) {

                NSNotificationCenter.defaultCenter().postNotification(HUNTGPSDEVICE_LOCATION_CHANGED, device);
            }

            if(device.getLocation() != null) {
                NSNotificationCenter.defaultCenter().postNotification(MapSearchRow.HANDLE_SEARCH_OBJECT_NOTIFICATION, device);
            }
        }

        // Remove devices that no longer exist
        for (String deviceId: deviceKeys) {

            this.cachedDevices.remove(deviceId);
        }

        //Add the hunters' devices and send update to observers to redraw device views.

        this.cachedDevices.putAll(hunterDevices);

        // Observers receive the live map rather than a copy, so later refreshes change what they
        // hold.
        NSNotificationCenter.defaultCenter().postNotification(CURRENTHUNTGPSDEVICES_CHANGED, this.cachedDevices);
    }

    /**
     * The notification center calls this by name when the trail length preference changes. It
     * reloads recent positions with the new length for each trail whose id the devices manager
     * knows; trails for unknown ids keep their positions.
     */
    public void handleTrailLengthChangedNotification(NSNotification notification) {
        if (huntGroup == null) {
            return;
        }

        //Update all trails for all devices...
        for (String key : trailProviders.keySet()) {
            if (!DevicesManager.instance().deviceExistsWithId(key)) {
                continue;
            }
            long trailLength = getTrailLength(key);
            trailProviders.get(key).setLocations(FirebasePositionsManager.getInstance().getRecentPositionsForDevice(key, trailLength));
        }
    }

    /**
     * For a managed device with an active dog profile, returns the profile's colour and also
     * copies the profile's colour and name onto the device. Without such a device or profile it
     * returns the device's own colour, or the default for its type if that is missing. Any
     * exception, for example with no logged-in user, also returns the type default.
     */
    public final String getDeviceColor(HuntGPSDevice device) {
        try {

            GPSDevice gpsDevice = DevicesManager.instance().getDevices().stream().filter(d -> d.getEntityId().equals(device.getDeviceId())).findFirst().orElse(null);
            ArrayList<DogProfile> dogProfiles = new ArrayList<>(ObjectsStore.getInstance().getObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(), DogProfile.class));
            DogProfile profile = gpsDevice == null ? null : dogProfiles.stream().filter(dogprofile -> dogprofile.getEntityId().equals(gpsDevice.getActiveDogProfileId())).findFirst().orElse(null);
            if (gpsDevice == null || profile == null) {

                if (device.getColor() != null) {
                    return device.getColor();
                }
                return DogProfile.getDefaultColorForType(device.getType());
            }

            device.setColor(profile.getColor());
            device.setName(profile.getName());

            return profile.getColor();
        } catch (Exception e) {
            return DogProfile.getDefaultColorForType(device.getType());
        }
    }

    /**
     * Expects the notification object to be a string of device id, colour and name separated by
     * commas, so a name that contains a comma keeps only the part before it. It updates the cached
     * device and recolours its trail with the dog configuration. Any failure, such as fewer than
     * three parts, a device missing from cachedDevices or no trail for it, is logged and the rest
     * is skipped.
     */
    public void handleColorChanged(NSNotification notification) {
        try {
            if (this.cachedDevices == null) {
                return;
            }

            String deviceIdColor = (String) notification.object();
            String deviceId = deviceIdColor.split(",")[0];
            String color = deviceIdColor.split(",")[1];
            String name = deviceIdColor.split(",")[2];

            HuntGPSDevice device = this.cachedDevices.get(deviceId);

            device.setColor(color);
            device.setName(name);

            DeviceTrailMapObjectsProvider provider = this.trailProviders.get(deviceId);
            provider.setConfigurationTypeAndColor("dog", color);

        } catch (Exception ex) {
            Timber.e(Log.getStackTraceString(ex));
        }
    }

    /**
     * Looks only at device positions, not hunters, and returns null for an unknown id.
     */
    public HuntGPSDevice getFirebaseHuntGPSDeviceForDeviceId(String deviceId) {
        return this.firebaseDevices.get(deviceId);
    }

    /**
     * Returns the hunter map object that holds this device id, or null when none does.
     */
    public HunterMapObject getHunterMapObjectForDeviceId(String deviceId) {
        return this.huntersProvider.findHunterMapObjectForDeviceId(deviceId);
    }
}
