/*
 * Draws one tracked device on a map: a marker for its current position, a trail polyline that
 * turns red where a fix carries the barking flag, optional shrinking breadcrumb markers for recent
 * fixes, and a geofence circle. New location lists enter through setLocations, are compared on a
 * background thread and applied on the UI thread. There the first entry becomes the current
 * position, and refreshMapObjects rebuilds the breadcrumbs, the polyline and the mapObjects set.
 * Each rebuild ends by passing this provider to the inherited delegate. Marker and shape work is
 * posted through WeHuntApplication.runOnUIThread, while list comparison and distance totals run in
 * the background.
 */
package se.jalbemex.wehunt.map.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.BaseBundle;
import android.util.Log;

import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StyleSpan;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.briririx.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.model.HuntGPSDevice;
import se.jalbemex.wehunt.map.HuntMapState;
import se.jalbemex.wehunt.map.NoDogAssignedInfoWindowAdapter;
import se.jalbemex.wehunt.utils.DogUtils;
import se.jalbemex.wehunt.utils.FormattingHelper;
import se.jalbemex.wehunt.utils.map.MapObject;
import se.jalbemex.wehunt.utils.map.MapObjectsProvider;
import se.jalbemex.wehunt.utils.map.MapWrapper;

import timber.log.Timber;

public class DeviceTrailMapObjectsProvider extends MapObjectsProvider
{
    public static final float DEFAULT_TRAIL_WIDTH = 10f;

    // NOTE: Animal is considered inactive when last location is older than this
    public static final long DEFAULT_INACTIVE_AGE_MS = 1000 * 60 * 6;
    /**
     * 300000 ms; the constructor copies it into maxBreadcrumbLocationAge.
     */
    public static final long DEFAULT_MAX_BREADCRUMB_AGE_MS = 1000 * 60 * 5;
    /**
     * In isRecentlyMoving, a fix older than this (360000 ms) never counts as moving, whatever its
     * speed.
     */
    public static final long MAX_MOVING_LOCATION_AGE_MS = 1000 * 60 * 6;
    public static final float MIN_MOVING_SPEED = 2.8f; // m/s eller ca 10 km/h

    /**
     * Set as the device marker's tag when its device has no active dog profile;
     * updateNoDogAssignedInfo resets the tag to null once a profile is active.
     */
    public static final String NO_DOG_ASSIGNED = "no_dog_assigned";

    /**
     * Decoded once when the class loads, so WeHuntApplication.getContext must already return a
     * context by then; createBreadcrumbIcon reads only its width and height.
     */
    public static final Bitmap BREADCRUMB_ICON = BitmapFactory.decodeResource(WeHuntApplication.getContext().getResources(), R.drawable.breadcrumb_icon);

    /**
     * Held weakly, so get() can return null once nothing else holds the wrapper; every map call
     * here reads it again.
     */
    public final WeakReference<MapWrapper> mapWrapperRef;
    /**
     * Rebuilt by refreshMapObjects from the breadcrumbs, trail polyline and device marker;
     * copy-on-write lets readers iterate a snapshot while it is cleared and refilled.
     */
    public final CopyOnWriteArraySet<MapObject> mapObjects = new CopyOnWriteArraySet<>();
    /**
     * Last icon from DogProfile; updateDeviceMarker passes it back into the next icon lookup.
     */
    public Bitmap icon = null;

    // Trail locations
    public ArrayList<Location> locations = new ArrayList<>();

    // Device position
    public Location currentLocation;
    /**
     * A GPSDevice or HuntGPSDevice supplies the vendor for the icon; other objects fall back to
     * the location's provider name.
     */
    public Object device;
    /**
     * Created on the first non-null fix in updateDeviceMarker and reused afterwards.
     */
    public TrailLocationMapObject deviceMarkerObject;
    public long inactiveAgeThreshold;
    /**
     * Kept so that applyLocations can refresh the marker snippet whenever a new trail arrives.
     */
    public Location referenceLocation;

    // Reference to breadcrumbs, keep until they expire so we can remove them from map
    public final HashSet<TrailLocationMapObject> breadCrumbObjects = new HashSet<>();
    /**
     * Read through showBreadCrumbs; when false, refreshMapObjects still clears existing
     * breadcrumbs but creates none.
     */
    public boolean breadCrumbsEnabled;
    /**
     * Used as the icon type only for inactive devices; the value "other" also forces a fixed trail
     * colour.
     */
    public String configurationType;
    /**
     * Window in ms within which a trail fix gets a breadcrumb; it is also the denominator of the
     * breadcrumb scale.
     */
    public long maxBreadcrumbLocationAge;
    public String deviceName;
    /**
     * Hex colour string for Color.parseColor; where it is used, null falls back to a default
     * colour.
     */
    public String trailColor;

    /**
     * Null until the trail has at least two fixes; hideTrailPolyline sets it back to null.
     */
    public TrailPolylineMapObject trailPolyline;

    /**
     * Map object for a single marker, used both for the device position and for each breadcrumb.
     * Settings live in fields so they can be set before a marker exists, and addToMap later
     * creates or moves the marker from them.
     */
    public static class TrailLocationMapObject implements MapObject
    {
        public Location location;
        public Marker marker;
        public Bitmap icon;
        public boolean iconFlat = false;
        public float zIndex = 18f;
        public String title;
        public MapWrapper mapWrapper;
        public Object device;
        public Circle geofenceCircle;
        public long addedTime;

        /**
         * With no marker yet, the position is only stored for addToMap to use.
         */
        public void setLocation(Location location)
        {
            this.location = location;

            if (marker != null)
            {
                marker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));

                // Hiding and reshowing redraws an open info window at the new position; a closed
                // window stays closed.
                if(marker.isInfoWindowShown()){
                    marker.hideInfoWindow();
                    marker.showInfoWindow();
                }
            }
        }

        public void setTitle(String title)
        {
            this.title = title;

            // The marker is touched only when the title really changes; a null title is stored,
            // but the marker keeps its old one.
            if (this.title != null && marker != null && !marker.getTitle().equals(title))
            {
                marker.setTitle(this.title);
            }
        }

        public Object getDevice()
        {
            return device;
        }

        /**
         * On an existing marker only the bitmap is swapped; the flat flag and z-index take effect
         * only when addToMap creates a marker.
         */
        public void setIcon(Bitmap icon, boolean flat, float zIndex)
        {
            this.icon = icon;
            this.iconFlat = flat;
            this.zIndex = zIndex;

            if (marker != null)
            {
                try
                {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                }
                catch (Exception ex)
                {
                    // A failed conversion is reported to Crashlytics, and the marker keeps its
                    // previous icon.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }

        @Override
        public void addToMap(MapWrapper wrapper)
        {
            // When the object moves to a different wrapper while it still has a marker, the new
            // wrapper gets the marker's context before mapWrapper is replaced.
            if (wrapper!= null && mapWrapper != null && marker != null && !mapWrapper.equals(wrapper)) {
                wrapper.setContextForMarker(this, marker);
            }

            mapWrapper = wrapper;

            // Without a location there is nothing to draw, so any marker is removed and the
            // geofence circle is left as it is.
            if (location == null)
            {
                if (marker != null)
                {
                    marker.remove();
                    marker = null;
                }

                return;
            }

            if (marker == null)
            {
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(location.getLatitude(), location.getLongitude()));

                // Fallback when no icon was set: a dog icon in the default colour, picked with the
                // moving state, bearing, stand flag and provider of the location.
                if (icon == null)
                {
                    boolean moving = isLocationMoving(location);
                    BaseBundle extras = location.getExtras();
                    boolean stand = extras != null && extras.getBoolean("stand", false);
                    icon = DogProfile.getDogIconForColor("#FA6400", moving, location.getBearing(), null, stand, location.getProvider());
                }

                if (icon != null)
                {
                    options.flat(iconFlat);
                    options.icon(BitmapDescriptorFactory.fromBitmap(icon));
                    options.anchor(0.5f, 0.5f);
                    options.zIndex(zIndex);
                }

                options.title(title);

                marker = wrapper.addMarker(options, this);

                if (device != null)
                {
                    // Removing first keeps a single registration when a marker is created again;
                    // the centre calls handleGeofenceChangedNotification by name, so the name and
                    // parameter type here must match that method.
                    NSNotificationCenter.defaultCenter().removeObserver(this);
                    NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleGeofenceChangedNotification", new Class[]{NSNotification.class}), "DeviceGeoFenceChanged", null);
                }

                updateNoDogAssignedInfo(wrapper);

                // Marker creation time in ms; moving an existing marker does not change it.
                addedTime = System.currentTimeMillis();
            }
            else
            {
                marker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            }

            // Runs for both new and moved markers, so the circle tracks the device's current
            // geofence settings.
            updateGeofenceCircle();
        }

        /**
         * Any circle drawn for the old device is removed; the new device's circle appears on the
         * next addToMap or geofence notification.
         */
        public void setDevice(Object device) {
            if(geofenceCircle != null) {
                geofenceCircle.remove();
                geofenceCircle = null;
            }

            this.device = device;

            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleGeofenceChangedNotification", new Class[]{NSNotification.class}), "DeviceGeoFenceChanged", null);
            if(marker != null) {
                updateNoDogAssignedInfo(mapWrapper);
            }
        }

        /**
         * Only a GPSDevice is checked: its active profile id must equal the entity id of a profile
         * from DogUtils.getDogProfiles. Any other object, or null, returns false.
         */
        public final boolean hasActiveDogProfile(Object device) {
            if(device != null && device instanceof GPSDevice) {
                String activeDogProfileId = ((GPSDevice) device).getActiveDogProfileId();
                return DogUtils.getDogProfiles().stream().anyMatch(dogProfile -> dogProfile.getEntityId().equals(activeDogProfileId));
            }
            return false;
        }

        /**
         * Shows, moves or removes the circle to match the device's geofence. A HuntGPSDevice is
         * resolved through DevicesManager by device id; a null lookup removes any circle.
         */
        public final void updateGeofenceCircle()
        {
            GPSDevice gpsDevice = null;

            if(device instanceof GPSDevice)
            {
                gpsDevice = (GPSDevice) device;
            }
            else if(device instanceof HuntGPSDevice)
            {
                gpsDevice = DevicesManager.instance().getDeviceById(((HuntGPSDevice) device).getDeviceId());
            }

            // showGeofence, a non-null true geofenceActive, a location and a radius are all
            // needed; if any is missing, the circle is removed.
            if(gpsDevice != null && gpsDevice.getShowGeofence() && gpsDevice.getGeofenceActive() != null && gpsDevice.getGeofenceActive() && gpsDevice.getGeofenceLocation() != null && gpsDevice.getGeofenceRadius() != null)
            {
                if(geofenceCircle == null)
                {
                    // 25% opacity: 255 * 0.25 = 63.75, cast to alpha 63.
                    int fillColor = Color.argb((int)(255f * 0.25f), 0, 255, 0);
                    int strokeColor = Color.GREEN;

                    // The configured device colour replaces both defaults when it can be read and
                    // parsed; any failure keeps the defaults.
                    try
                    {
                        int colorInt = Color.parseColor(gpsDevice.getActiveDeviceConfiguration().getColor());
                        fillColor = ColorUtils.setAlphaComponent(colorInt, (int)(255f * 0.25f));
                        strokeColor = colorInt;
                    }
                    catch(Exception ex)
                    {

                    }

                    // A repeating 20-pixel gap followed by a 30-pixel dash.
                    List<PatternItem> pattern = Arrays.asList(new Gap(20), new Dash(30));

                    // Z-index 13 keeps the circle below the trail polylines at 14 and 15;
                    // mapWrapper must already be set, which addToMap does first.
                    geofenceCircle = mapWrapper.addCircle(new CircleOptions()
                            .center(new LatLng(gpsDevice.getGeofenceLocation().getLatitude(), gpsDevice.getGeofenceLocation().getLongitude()))
                            .radius(gpsDevice.getGeofenceRadius().longValue())
                            .strokeWidth(12)
                            .strokePattern(pattern)
                            .fillColor(fillColor)
                            .strokeColor(strokeColor)
                            .zIndex(13));
                }

                // Applied on every call, so an existing circle follows edits; longValue drops the
                // fraction, so 150.7 m is drawn as 150 m.
                geofenceCircle.setCenter(new LatLng(gpsDevice.getGeofenceLocation().getLatitude(), gpsDevice.getGeofenceLocation().getLongitude()));
                geofenceCircle.setRadius(gpsDevice.getGeofenceRadius().longValue());
            }
            else
            {
                if(geofenceCircle != null)
                {
                    geofenceCircle.remove();
                    geofenceCircle = null;
                }
            }
        }

        /**
         * Called for every "DeviceGeoFenceChanged" post; it acts only when the posted object
         * equals the entity id of this marker's device.
         */
        public void handleGeofenceChangedNotification(NSNotification notification)
        {
            if(device == null || (!(device instanceof GPSDevice) && !(device instanceof HuntGPSDevice)))
            {
                return;
            }

            GPSDevice gpsDevice = null;

            if(device instanceof GPSDevice)
            {
                gpsDevice = (GPSDevice) device;
            }
            else if(device instanceof HuntGPSDevice)
            {
                gpsDevice = DevicesManager.instance().getDeviceById(((HuntGPSDevice) device).getDeviceId());
            }

            if(gpsDevice != null && gpsDevice.getEntityId().equals(notification.object()))
            {
                this.updateGeofenceCircle();
            }
        }

        /**
         * Puts a hint on the marker when the device has no active dog profile. The text differs
         * between having no profiles at all and having profiles with none selected. It
         * dereferences marker, so it is called only once a marker exists.
         */
        public final void updateNoDogAssignedInfo(MapWrapper mapWrapper) {
            if (mapWrapper != null && location != null) {
                if (hasActiveDogProfile(device)) {
                    this.marker.setTitle(this.title);
                    marker.setTag(null);
                    marker.hideInfoWindow();
                } else  {
                    // no dog profiles
                    if (!DogUtils.hasDogProfiles()) {
                        marker.setTitle(WeHuntApplication.getContext().getResources().getString(R.string.dog_profile_no_profiles_info));
                    } else {
                        marker.setTitle(WeHuntApplication.getContext().getResources().getString(R.string.dog_profile_non_selected_info));
                    }

                    // The tag marks the no-dog case, and the wrapper's info window adapter is
                    // swapped before the window opens.
                    marker.setTag(NO_DOG_ASSIGNED);
                    mapWrapper.setInfoWindowAdapter(new NoDogAssignedInfoWindowAdapter(WeHuntApplication.getContext()));
                    marker.showInfoWindow();
                }
            }
        }

        /**
         * Besides removing the marker and circle and stopping notifications, it clears location,
         * title, icon and flat flag. A reused object therefore needs setLocation before addToMap
         * draws again; zIndex and device are kept.
         */
        @Override
        public void removeFromMap(MapWrapper wrapper) {
            mapWrapper = wrapper;
            if (marker != null) {
                wrapper.removeMarker(marker);
            }
            if (geofenceCircle != null) {
                geofenceCircle.remove();
            }
            geofenceCircle = null;
            NSNotificationCenter.defaultCenter().removeObserver(this);

            marker = null;
            location = null;
            title = null;
            icon = null;
            iconFlat = false;
        }

        /**
         * Sets the snippet to the distance from the given location and this fix's speed. With two
         * or more trail fixes it adds total distance, time and average speed. Nothing happens
         * without a marker.
         */
        public void updateDistancesRelativeLocation(final Location location, final ArrayList<Location> locations)
        {
            if (marker != null)
            {
                // Use local references
                final Location myLocation = this.location;
                // Copies are taken so the background work still has them if removeFromMap clears
                // the fields first.
                final Marker myMarker = this.marker;

                // The outer hop puts the isInfoWindowShown call on the main thread, where Maps
                // marker calls belong; the totals run in the background and setSnippet hops back.
                WeHuntApplication.runOnUIThread(() -> {

                    // Run computation on background thread
                    WeHuntApplication.runOnBackgroundThread(() -> {

                        // Format basic distance string
                        final String distanceString = FormattingHelper.formatDistanceMeters(myLocation.distanceTo(location));
                        final String speedString = FormattingHelper.formatSpeed(myLocation.getSpeed());

                        // Add information about total distance if at least two gps fixes
                        String totalDistanceString = "";

                        if(locations != null && locations.size() > 1)
                        {
                            double totalDistanceMeters = 0.0;
                            double totalSpeedMetersPerS = 0.0;
                            long totalTimeSeconds = 0;
                            Location previousLocation = null;

                            for(int i=0; i < locations.size(); i++)
                            {
                                Location currentLocation = locations.get(i);

                                if(previousLocation != null)
                                {
                                    totalDistanceMeters += (double)currentLocation.distanceTo(previousLocation);
                                    // Each gap is cut to whole seconds before it is added, so gaps
                                    // under one second add nothing; abs keeps the sum positive in
                                    // either list order.
                                    totalTimeSeconds += Math.abs(currentLocation.getTime() - previousLocation.getTime()) / 1000;
                                }

                                previousLocation = currentLocation;
                            }

                            // With zero total time the average stays 0.0 instead of dividing by
                            // zero.
                            if(totalTimeSeconds > 0)
                            {
                                totalSpeedMetersPerS = totalDistanceMeters / (double)totalTimeSeconds;
                            }

                            totalDistanceString = "\n\n";
                            totalDistanceString += WeHuntApplication.getContext().getResources().getString(R.string.trail_total_distance, FormattingHelper.formatDistanceMeters(totalDistanceMeters)) + "\n";
                            totalDistanceString += WeHuntApplication.getContext().getResources().getString(R.string.trail_total_time, FormattingHelper.formatMinutesSeconds(totalTimeSeconds)) + "\n";
                            // The average in m/s is multiplied by 3.6 for km/h: 100 m over 50 s is
                            // 2 m/s, passed on as 7.2.
                            totalDistanceString += WeHuntApplication.getContext().getResources().getString(R.string.trail_average_speed, FormattingHelper.formatSpeed((float)(totalSpeedMetersPerS * 3.6)));
                        }

                        final String totalSnippet = totalDistanceString;

                        // Dispatch update of marker
                        WeHuntApplication.runOnUIThread(() -> {
                            if (myMarker != null) {
                                myMarker.setSnippet(distanceString + " - " + speedString + totalSnippet);
                            }
                        });

                    }, myMarker != null && !myMarker.isInfoWindowShown());
                });
            }
        }
    }

    /**
     * Map object for the trail: a chain of polylines, with a new one started wherever the colour
     * switches between the trail colour and red for barking fixes. It draws the list it was given,
     * not a copy.
     */
    public static class TrailPolylineMapObject implements MapObject {
        public MapWrapper mapWrapper;
        public Polyline polyline;
        public final List<Polyline> segments = new ArrayList<>();
        public List<Location> locations;
        public String trailColor;

        /**
         * Colour of the polyline being extended; updateSegments compares each fix's colour with it
         * to decide when to start a new one.
         */
        public int currentColor;
        public int newColor;
        /**
         * True when the current fix started a new polyline; that fix is then appended only to the
         * previous polyline.
         */
        public boolean needsNewSegment;

        /**
         * Polyline widths in pixels, wider for barking stretches.
         */
        public float normalWidth;
        public float barkingWidth;

        public TrailPolylineMapObject(List<Location> locations, String trailColor) {
            this.currentColor = Color.parseColor(ObjectDefaults.firstNonNull(this.trailColor, "#FA6400"));
            this.newColor = -1;
            this.normalWidth = 8f;
            this.barkingWidth = 10f;

            this.locations =  locations;
            this.trailColor = trailColor;
        }

        @Override
        public void addToMap(MapWrapper wrapper) {
            mapWrapper = wrapper;

            updateSegments();
        }

        /**
         * Also sets polyline to null, so the next updateSegments starts from a fresh first
         * polyline.
         */
        public final void clearSegments() {
            for (Polyline seg : segments) {
                seg.remove();
            }
            segments.clear();

            if (polyline != null) {
                polyline.remove();
            }

            polyline = null;
        }

        /**
         * Empties the list it was given; the provider passes its own trail list, so that list is
         * emptied too.
         */
        public void clearLocations() {
            locations.clear();
        }

        /**
         * Builds one polyline with a style span per fix: red for a barking fix, otherwise the
         * trail colour. A colour that fails to parse is logged, and that fix gets no span.
         */
        public final void buildStyledPolyline() {
            if (mapWrapper == null) {
                return;
            }

            if (polyline != null) {
                polyline.remove();
            }

            PolylineOptions poly = new PolylineOptions();
            if (locations != null) {
                for (Location loc : locations) {
                    BaseBundle extras = loc.getExtras();
                    if (extras.containsKey("flags")) {
                        if(isBarking(extras.getDouble("flags"))) {
                            poly.addSpan(new StyleSpan(Color.RED));
                        } else {
                            try {
                                poly.addSpan(new StyleSpan(Color.parseColor(ObjectDefaults.firstNonNull(trailColor, "#FA6400"))));
                            } catch (Exception ex) {
                                Timber.e(Log.getStackTraceString(ex));
                            }
                        }
                    } else {
                        try {
                            poly.addSpan(new StyleSpan(Color.parseColor(ObjectDefaults.firstNonNull(trailColor, "#FA6400"))));
                        } catch (Exception ex) {
                            Timber.e(Log.getStackTraceString(ex));
                        }
                    }
                    poly.add(new LatLng(loc.getLatitude(), loc.getLongitude()));
                }
            }
            poly.width(8);
            poly.zIndex(14);

            polyline = mapWrapper.addPolyline(poly);
        }

        /**
         * Redraws the trail. With colours A, A, red, red at p0..p3: p0 starts line A [p0]; p1
         * appends p0,p1; p2 changes colour, so line A gets p1,p2 and a red line starts at p1; p3
         * appends p2,p3 to the red line. The stretch at the change is drawn in both colours, red
         * on top.
         */
        public final void updateSegments() {
            if (mapWrapper == null) {
                return;
            }

            if (!segments.isEmpty()) {
                clearSegments();
            }

            if (locations != null) {
                LatLng newLine = null;
                for (Location loc : locations) {
                    // Barking needs extras holding a "flags" double with bit 3 set; missing extras
                    // or key give the trail colour.
                    if (loc.getExtras() != null && loc.getExtras().containsKey("flags") && isBarking(loc.getExtras().getDouble("flags"))) {
                        newColor = Color.RED;
                    } else {
                        newColor = Color.parseColor(ObjectDefaults.firstNonNull(trailColor, "#FA6400"));
                    }
                    // Polyline is null on the first fix after clearSegments, so a polyline is
                    // always started there.
                    if (currentColor != newColor || polyline == null) {
                        if (polyline != null) {
                            // The old polyline is first extended to the current fix so the trail
                            // shows no gap at the colour change.
                            List<LatLng> points = polyline.getPoints();
                            if (newLine != null) {
                                points.add(newLine);
                            }
                            points.add(new LatLng(loc.getLatitude(), loc.getLongitude()));
                            polyline.setPoints(points);
                        }
                        currentColor = newColor;
                        // The new polyline starts at the previous fix, or at the current one for
                        // the first fix; red lines are wider and drawn at z 15, others at 14.
                        polyline = mapWrapper.addPolyline(new PolylineOptions()
                                .add(newLine != null ? newLine : new LatLng(loc.getLatitude(), loc.getLongitude()))
                                .color(currentColor)
                                .width(currentColor == Color.RED ? barkingWidth : normalWidth)
                                .zIndex(currentColor == Color.RED ? 15 : 14)
                        );
                        segments.add(polyline);
                        needsNewSegment = true;
                    } else {
                        needsNewSegment = false;
                    }
                    if (!needsNewSegment) {
                        if (newLine != null) {
                            List<LatLng> points = polyline.getPoints();
                            points.add(newLine);
                            points.add(new LatLng(loc.getLatitude(), loc.getLongitude()));
                            polyline.setPoints(points);
                        }
                    }
                    // Remembered as the start point of the next piece.
                    newLine = new LatLng(loc.getLatitude(), loc.getLongitude());

                }
            }
        }

        /**
         * Nothing is drawn while mapWrapper is null; addToMap supplies it.
         */
        public void setLocationsAndColor(List<Location> locations, String trailColor) {
            this.locations = locations;
            this.trailColor = trailColor;

            updateSegments();
        }

        @Override
        public void removeFromMap(MapWrapper wrapper) {
            if (!segments.isEmpty()) {
                clearSegments();
            }
            if (polyline != null) {
                polyline.remove();
            }
            polyline = null;
            // With mapWrapper null, updateSegments does nothing until addToMap runs again.
            mapWrapper = null;
        }
    }

    /**
     * Inactivity and breadcrumb ages start at their defaults; the device, name, colour and
     * breadcrumb switch stay null or false until set.
     */
    public DeviceTrailMapObjectsProvider(MapWrapper wrapper)
    {
        this.mapWrapperRef = new WeakReference<>(wrapper);
        this.inactiveAgeThreshold = DEFAULT_INACTIVE_AGE_MS;
        this.maxBreadcrumbLocationAge = DEFAULT_MAX_BREADCRUMB_AGE_MS;
    }

    public void update()
    {
        refreshMapObjects();
    }

    public static boolean isLocationMoving(Location location) {
        return isRecentlyMoving(location);
    }

    /**
     * Tests bit 3 (value 8) of the integer part: 9.0 gives 9 & 8 = 8, so barking; 7.0 gives 0, so
     * not; null counts as 0.
     */
    public static boolean isBarking(Double flags) {
        return (((flags != null ? flags.intValue() : 0) & (1 << 3)) > 0);
    }

    /**
     * A bearing of exactly 0 counts as a heading only at or above MIN_MOVING_SPEED: 3 m/s yes, 2
     * m/s no.
     */
    public static boolean hasHeading(Location location) {
        return location.getBearing() > 0.0f || (location.getBearing() == 0.0f && location.getSpeed() >= MIN_MOVING_SPEED);
    }

    /**
     * Requires speed above 0.01 m/s, a nonzero bearing, a fix no older than
     * MAX_MOVING_LOCATION_AGE_MS, and hasHeading. Together the bearing tests need a bearing above
     * 0, so the speed branch of hasHeading never decides here.
     */
    public static boolean isRecentlyMoving(Location location){
        return !(location.getSpeed() <= 0.01) &&
                location.getBearing() != 0.0 &&
                !(System.currentTimeMillis() - location.getTime() > MAX_MOVING_LOCATION_AGE_MS)
                && hasHeading(location);
    }

    /**
     * Picks the device icon and creates or updates deviceMarkerObject. A fix older than
     * inactiveAgeThreshold gets an icon for configurationType in a fixed colour; otherwise it gets
     * a dog icon in trailColor. Its angle is relative to the map's bearing.
     */
    public final void updateDeviceMarker(Location location, MapWrapper mapWrapper)
    {
        if (location == null)
        {
            return;
        }

        boolean deviceIsInactive = false;
        boolean moving = false;

        // A fix stamped in the future gives a negative age and never counts as inactive.
        if (System.currentTimeMillis() - location.getTime() > inactiveAgeThreshold)
        {
            deviceIsInactive = true;
        }

        // Wrapped into 0 to 360: bearing 30 with map bearing 90 gives -60, then 300.
        float angle = location.getBearing() - HuntMapState.getLastBearing();
        if (angle < 0f){
            angle += 360f;
        }
        if (angle >= 360f){
            angle -= 360f;
        }
        moving = isRecentlyMoving(location);
        BaseBundle extras = location.getExtras();
        boolean stand = extras != null && extras.getBoolean("stand", false);
        String provider = location.getProvider();
        // The vendor of a known device type replaces the location's provider name in the icon
        // lookup.
        if(device instanceof GPSDevice) {
            provider = ((GPSDevice)device).getVendor();
        } else if(device instanceof HuntGPSDevice) {
            provider = ((HuntGPSDevice)device).getVendor();
        }

        if (deviceIsInactive)
        {
            icon = DogProfile.getIconForTypeAndColor(configurationType, "#D3D3D3", moving, angle, icon, stand, provider);
        }
        else
            {
                icon = DogProfile.getIconForTypeAndColor("dog", trailColor, moving, angle, icon, stand, provider);
        }

        // The first fix builds the object and posts its addToMap; later fixes only call setters,
        // which restyle or move any marker already shown.
        if (deviceMarkerObject == null) {
            deviceMarkerObject = new TrailLocationMapObject();
            deviceMarkerObject.setDevice(device);
            deviceMarkerObject.setLocation(location);
            deviceMarkerObject.setTitle(getDeviceName() != null ? getDeviceName() : "");
            deviceMarkerObject.setIcon(icon, false, 18f);
            WeHuntApplication.runOnUIThread(this::addDeviceMarker);
        } else {
            deviceMarkerObject.setLocation(location);
            deviceMarkerObject.setTitle(getDeviceName() != null ? getDeviceName() : "");
            deviceMarkerObject.setIcon(icon, false, 18f);
        }
    }

    /**
     * deviceMarkerObject must exist here; updateDeviceMarker creates it before posting this.
     */
    public final void addDeviceMarker()
    {
        // Update current marker
        deviceMarkerObject.addToMap(mapWrapperRef.get());
    }

    /**
     * Update location estimates on device/trail markers relative to the supplied location
     *
     * @param location
     */
    public void updateDistancesRelativeLocation(Location location)
    {
        // Ignored until a device marker exists; in that case the location is not stored either.
        if(location != null && deviceMarkerObject != null)
        {
            this.referenceLocation = location;

            deviceMarkerObject.updateDistancesRelativeLocation(this.referenceLocation, locations);
        }
    }

    public final float getBreadcrumbSpacing(Location firstLocation, Location secondLocation)
    {
        // For now fixed 20 m
        return 20f;
    }

    /**
     * Absolute difference from now, so a future timestamp also gives a positive age.
     */
    public final long getLocationAge(Location location)
    {
        return Math.abs(new Date().getTime() - location.getTime());
    }

    /**
     * Returns a filled circle in the trail colour, sized by how fresh the fix is, or null when it
     * would be under 2 pixels both ways. Callers pass only fixes within maxBreadcrumbLocationAge,
     * which keeps the scale at zero or above.
     */
    public final Bitmap createBreadcrumbIcon(Location location)
    {
        // Scale with age
        float scale = ((float)maxBreadcrumbLocationAge - getLocationAge(location)) / maxBreadcrumbLocationAge;
        // Halved, so a brand-new fix is drawn at half the template size; with the default window,
        // a fix 60000 ms old gives (240000 / 300000) / 2 = 0.4.
        scale /= 2f;

        Bitmap breadCrumbIcon = BREADCRUMB_ICON;
        int iconWidth = (int)((float)breadCrumbIcon.getWidth() * scale);
        int iconHeight = (int)((float)breadCrumbIcon.getHeight() * scale);

        // Width and height are raised to at least 1 pixel each.
        if (iconWidth == 0) {
            iconWidth = 1;
        }

        if (iconHeight == 0) {
            iconHeight = 1;
        }

        if (iconWidth < 2 && iconHeight < 2)
        {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Configure paint
        Paint paint = new Paint();
        // If the colour does not parse, the error is printed and the paint keeps its default
        // colour.
        String color = this.trailColor != null? this.trailColor : "#FA6400";

        try {
            paint.setColor(Color.parseColor(color));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        float borderWidth = UIUtils.dipsToPixels(WeHuntApplication.getContext(), 1);

        // Draw bitmap
        float radius = ((float)breadCrumbIcon.getHeight() * scale / 2f);
        // The border inset is four dp converted to pixels, also scaled.
        radius -= (borderWidth * 4f) * scale;
        canvas.drawCircle(((float)breadCrumbIcon.getWidth() * scale / 2f), ((float)breadCrumbIcon.getHeight() * scale / 2f), radius, paint);

        return bitmap;
    }

    /**
     * Takes the list by reference and uses its first entry as the current position. An empty list
     * keeps the old marker and position, but the refresh still removes the trail and breadcrumbs.
     */
    public final void applyLocations(ArrayList<Location> updatedLocations) {
        locations = updatedLocations;
        if (locations.size() > 0) {

            // Update current device marker
            currentLocation = locations.get(0);

            updateDeviceMarker(currentLocation, mapWrapperRef.get());

            // If location estimates have been supplied, update info window
            if(referenceLocation != null)
            {
                // The snippet is refreshed only if a reference location was supplied earlier.
                deviceMarkerObject.updateDistancesRelativeLocation(referenceLocation, locations);
            }
        }

        refreshMapObjects();
    }

    /**
     * A null list, or one equal to the current trail, is ignored; otherwise it is applied on the
     * UI thread.
     */
    public final void updateLocationsIfChanged(ArrayList<Location> updatedLocations) {
        if (updatedLocations != null && !updatedLocations.equals(locations)) {
            WeHuntApplication.runOnUIThread(()->{
                applyLocations(updatedLocations);
            });
        }
    }

    /**
     * Runs on the UI thread with a snapshot and empties that snapshot afterwards.
     */
    public final void removeBreadCrumbs(HashSet<TrailLocationMapObject> copy) {
        for (TrailLocationMapObject breadCrumbObject: copy) {
            breadCrumbObject.removeFromMap(mapWrapperRef.get());
        }
        copy.clear();
    }

    /**
     * A new TrailPolylineMapObject is only built here and draws once addToMap gives it a wrapper;
     * an existing one redraws with the current list and colour.
     */
    public final void showTrailPolyline() {
        if (trailPolyline != null) {
            trailPolyline.setLocationsAndColor(locations, trailColor);
        } else {
            trailPolyline = new TrailPolylineMapObject(locations, trailColor);
        }
    }

    /**
     * Expects trailPolyline to be non-null; refreshMapObjects checks before posting this.
     */
    public final void hideTrailPolyline() {
        trailPolyline.removeFromMap(mapWrapperRef.get());
        trailPolyline = null;
    }

    /**
     * The snapshot goes to the UI thread for removal while the live set is cleared at once, so
     * refreshMapObjects can refill it immediately.
     */
    private void clearBreadCrumbs() {
        if(breadCrumbObjects.size() > 0) {
            HashSet<TrailLocationMapObject> copy = (HashSet<TrailLocationMapObject>) breadCrumbObjects.clone();
            WeHuntApplication.runOnUIThread(() -> {
                removeBreadCrumbs(copy);
            });
            breadCrumbObjects.clear();
        }
    }

    /**
     * With two or more fixes, old breadcrumbs are dropped, new ones are made for fixes after the
     * first that fall inside the window, and the polyline is shown. With fewer fixes, the trail
     * and breadcrumbs are removed. mapObjects is then rebuilt and the delegate told on the UI
     * thread.
     */
    public final void refreshMapObjects() {
        if(locations.size() > 1)
        {
            ArrayList<Location> positions = new ArrayList<>();

            // Add first
            positions.add(locations.get(0));

            // Initially the start location is the last location
            Location lastLocation = locations.get(0);

            // Breadcrumbs ////////////////////
            clearBreadCrumbs();

            if(showBreadCrumbs())
            {
                // Index 0 is skipped because the device marker draws it.
                for(int i=1;i < locations.size();i++)
                {
                    Location currentLocation = locations.get(i);

                    if (Math.abs(System.currentTimeMillis() - currentLocation.getTime()) > maxBreadcrumbLocationAge) {
                        positions.add(currentLocation);
                        continue;
                    }

                    // Breadcrumb icon
                    Bitmap breadCrumbIcon = createBreadcrumbIcon(currentLocation);
                    // A null icon means the breadcrumb would be too small, so it is left out.
                    if(breadCrumbIcon != null) {
                        TrailLocationMapObject breadCrumbObject = new TrailLocationMapObject();
                        breadCrumbObject.setLocation(currentLocation);
                        breadCrumbObject.setIcon(breadCrumbIcon, false, 15f);
                        breadCrumbObjects.add(breadCrumbObject);
                    }

                    // Always add location as position
                    positions.add(currentLocation);
                }
            }

            // Update polyline //////////////////
            WeHuntApplication.runOnUIThread(this::showTrailPolyline);

        }
        else
        {
            // Remove old trail if existing
            if (trailPolyline != null) {
                WeHuntApplication.runOnUIThread(this::hideTrailPolyline);
            }

            clearBreadCrumbs();
        }

        // Breadcrumbs come first, then the polyline, then the device marker; the last two are
        // added only if they already exist at this point.
        if(mapObjects != null) {
            mapObjects.clear();

            mapObjects.addAll(breadCrumbObjects);
            if(trailPolyline != null) {
                mapObjects.add(trailPolyline);
            }
            if (deviceMarkerObject != null) {
                mapObjects.add(deviceMarkerObject);
            }
        }

        WeHuntApplication.runOnUIThread(() -> {
            notifyMapObjectsChanged();
        });
    }

    public final void notifyMapObjectsChanged() {
        if(mMapObjectsChangedDelegate != null)
        {
            mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
        }
    }

    public boolean showBreadCrumbs() {
        return breadCrumbsEnabled;
    }

    public void setShowBreadCrumbs(boolean showBreadCrumbs) {
        this.breadCrumbsEnabled = showBreadCrumbs;
    }

    /**
     * "other" ignores the given colour and uses a fixed one; any other type, including null, keeps
     * the given colour.
     */
    public void setConfigurationTypeAndColor(String configurationType, String color) {
        this.configurationType = configurationType;
        if (configurationType != null && configurationType.equals("other")) {
            this.trailColor = "#0096C8";
        } else {
            this.trailColor = color;
        }
    }

    /**
     * Entry point for new fixes: the comparison runs on a background thread, and the list is
     * applied on the UI thread only if it differs.
     */
    public void setLocations(ArrayList<Location> updatedLocations) {
        WeHuntApplication.runOnBackgroundThread(() -> {
            updateLocationsIfChanged(updatedLocations);
        }, true);
    }

    /**
     * Re-runs updateDeviceMarker so the icon angle is recomputed against
     * HuntMapState.getLastBearing; this happens only when the trail is non-empty and the current
     * fix has a bearing and counts as recently moving.
     */
    public void updateAckordingToNewMapBearing(float mapBearing) {
        if (locations != null && locations.size() > 0) {
            if (currentLocation != null && currentLocation.hasBearing() && isRecentlyMoving(currentLocation)) {
                updateDeviceMarker(currentLocation, mapWrapperRef.get());
            }
        }
    }

    /**
     * The device marker may also be in mapObjects; its second removal finds the marker already
     * null.
     */
    public void removeFromMapView(MapWrapper mapWrapper) {

        if (deviceMarkerObject != null) {
            deviceMarkerObject.removeFromMap(mapWrapper);
        }

        if (mapObjects != null) {
            for (MapObject mapObject :
                    mapObjects) {
                mapObject.removeFromMap(mapWrapper);
            }
        }

        if (trailPolyline != null) {
            trailPolyline.removeFromMap(mapWrapper);
        }
    }

    /**
     * Refreshes at once, since both which fixes get breadcrumbs and how large they are depend on
     * this age.
     */
    public void setMaxBreadcrumbLocationAge(long maxBreadcrumbLocationAge) {
        this.maxBreadcrumbLocationAge = maxBreadcrumbLocationAge;
        refreshMapObjects();
    }

    @Override
    public CopyOnWriteArraySet<MapObject> getMapObjects()
    {
        return mapObjects;
    }

    public void setDevice(Object device)
    {
        this.device = device;
    }

    public Object getDevice()
    {
        return device;
    }

    public void setDeviceIsInactiveAgeThreshold(long milliseconds)
    {
        inactiveAgeThreshold = milliseconds;
    }

    public long getDeviceIsInactiveAgeThreshold()
    {
        return inactiveAgeThreshold;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public String getTrailColor()
    {
        return trailColor;
    }

    public Location getCurrentLocation()
    {
        return currentLocation;
    }
}
