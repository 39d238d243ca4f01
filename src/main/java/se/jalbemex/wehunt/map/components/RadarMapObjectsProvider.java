/*
 * Builds the radar overlays drawn around the user's position on a Google Map: distance rings with
 * labels, a wind-driven scent cone marker, wedges pointing toward other GPS devices, and trail
 * polylines read from Realm. The constructor subscribes to notifications. Location notifications
 * push the chosen position into every overlay; preference, print and redraw notifications ask the
 * delegate to call getMapObjects again. getMapObjects uses the current projection and preferences
 * to decide which lazily created overlay objects to return. Each overlay draws itself once
 * addToMap hands it a MapWrapper, updates in place afterwards, and tears down in removeFromMap.
 */
package se.jalbemex.wehunt.map.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCGroup;
import com.briririx.utils.UIUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.devices.model.HuntGPSDevice;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.newweather.data.WeatherData;
import se.jalbemex.wehunt.newweather.data.WeatherItem;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.realm.HunterLocationRO;
import se.jalbemex.wehunt.realm.RecordedTrailRO;
import se.jalbemex.wehunt.utils.map.MapObject;
import se.jalbemex.wehunt.utils.map.MapObjectsProvider;
import se.jalbemex.wehunt.utils.map.MapWrapper;

/**
 * All-in-one class that provides the map objects needed to render the radar
 * map, that is distance circles, scent cone, hunters' positions indicator
 * and trail.
 * <p/>
 * As the map zoom changes, the distance between the distance circles and their
 * labels may change. To avoid collisions between these overlapping objects,
 * a representation of all possible map objects is maintained in this class,
 * regardless of zoom or other state. The rendering algorithm iterates through
 * each possible object and checks if it should be rendered.
 * See getMapObjects() for a full description...
 * <p/>
 * Dependencies:
 * <p/>
 * * Realm database
 */
public class RadarMapObjectsProvider extends MapObjectsProvider {
	/**
	 * Notification name that forces a redraw; the constructor routes it to handleRedrawRadar.
	 */
	public static       String REDRAW_RADAR                             = "redrawRadar";
	/**
	 * Dividing a distance in meters by this gives the degrees of latitude to add to reach a point
	 * due north, e.g. 500 m / 111111 ≈ 0.0045 degrees.
	 */
	public static final double METERS_PER_DEGREE_LATITUDE             = 111111.0;
	/**
	 * The minimum distance between two neighbouring radar circles when rendered
	 * on screen. When the distance between these objects are less than this
	 * distance, the distance circle is discarded and not rendered.
	 */
	public static final int    MIN_CIRCLE_SPACING_DIPS                = 50;
	/**
	 * Applied as the marker alpha on every scent cone render.
	 */
	public static final float  SCENT_CONE_ALPHA                       = 0.666f;
	/**
	 * Passed to LightingColorFilter as the multiply color whenever the cone icon is scaled down;
	 * the full-width base bitmap is shown untinted.
	 */
	public static final int    SCENT_CONE_TINT_COLOR                  = 0xFFC9E019;
	/**
	 * Non-dog devices farther away than this get no wedge, and any existing wedge for them is
	 * removed.
	 */
	public static final int    HUNTER_DISPLAY_MAX_DISTANCE_METERS     = 5000;
	/**
	 * A fix whose reported accuracy radius is larger than this is not stored as a trail point,
	 * unless the store is still empty.
	 */
	public static final int    MAX_LOCATION_ACCURACY_METERS           = 100;
	/**
	 * Numerator of the dog wedge half-angle atan(25 / distance); at 100 m this gives about 14.0
	 * degrees, just under the 15 degree cap.
	 */
	public static final int    DEFAULT_MIN_DISTANCE_METERS            = 25;

	// Weak reference to the map
	public final WeakReference<GoogleMap>        mapRef;
	/**
	 * Kept in ascending radius order; getMapObjects treats the last entry as the outermost ring
	 * and compares each ring only with the one accepted before it.
	 */
	public final ArrayList<DistanceCircle>       distanceCircles;
	public final ScentCone                       scentCone;
	public final HuntersPositionsIndicator       huntersPositionsIndicator;
	public final Trail                           trail;
	/**
	 * Set and cleared by the print notifications before the delegate is asked to refresh.
	 */
	public       boolean                         isPrinting  = false;
	/**
	 * Zoom at which getMapObjects last re-rendered the device wedges; it starts at 0, so the first
	 * call at any other zoom renders them.
	 */
	public       float                           lastZoom;
	/**
	 * Ring spacing threshold in pixels, converted from dips once using the application context's
	 * density.
	 */
	public final int                             minCircleSpacingPx;

	public RadarMapObjectsProvider(GoogleMap map) {
		// Weak reference, so the provider does not keep the map alive; mapRef.get() returns null
		// once the map has been collected.
		mapRef = new WeakReference<>(map);
		minCircleSpacingPx = UIUtils.dipsToPixels(WeHuntApplication.getContext(), MIN_CIRCLE_SPACING_DIPS);
		distanceCircles = new ArrayList<>();
		// Nine fixed radii in meters, added smallest first to satisfy the ordering getMapObjects
		// relies on.
		distanceCircles.add(new DistanceCircle(50));
		distanceCircles.add(new DistanceCircle(75));
		distanceCircles.add(new DistanceCircle(100));
		distanceCircles.add(new DistanceCircle(125));
		distanceCircles.add(new DistanceCircle(150));
		distanceCircles.add(new DistanceCircle(200));
		distanceCircles.add(new DistanceCircle(300));
		distanceCircles.add(new DistanceCircle(400));
		distanceCircles.add(new DistanceCircle(500));
		scentCone = new ScentCone();
		huntersPositionsIndicator = new HuntersPositionsIndicator();
		trail = new Trail();
		// Each handler is found through its name and its single NSNotification parameter type, so
		// renaming a handler or changing its signature silently stops delivery.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleRedrawRadar", new Class[] { NSNotification.class }), REDRAW_RADAR, null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleLocationChangedNotification", new Class[] { NSNotification.class }), "HunterLocationManagerHunterLocationChanged", null);
		// A trail length change reuses the location handler; repositioning the trail makes it
		// re-query its points within the new time window.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleLocationChangedNotification", new Class[] { NSNotification.class }), "HuntMapPreferencesPreferenceChanged", "TrailLength");
		// The four display toggles share one handler, which only asks the delegate to rebuild the
		// object set.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleShowDistanceCirclesPreferenceChangedNotification", new Class[] { NSNotification.class }), "HuntMapPreferencesPreferenceChanged", "ShowDistanceCircles");
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleShowDistanceCirclesPreferenceChangedNotification", new Class[] { NSNotification.class }), "HuntMapPreferencesPreferenceChanged", "ShowScentCone");
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleShowDistanceCirclesPreferenceChangedNotification", new Class[] { NSNotification.class }), "HuntMapPreferencesPreferenceChanged", "ShowHuntersPositionsIndicator");
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleShowDistanceCirclesPreferenceChangedNotification", new Class[] { NSNotification.class }), "HuntMapPreferencesPreferenceChanged", "ShowGpsDirectionArrows");
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleMapTypePreferenceChangedNotification", new Class[] { NSNotification.class }), "HuntMapPreferencesPreferenceChanged", "MapType");
		// Print start and stop notifications flip isPrinting and request a refresh.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePrintingStartedNotification", new Class[] { NSNotification.class }), "printProcessStarted", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePrintingStoppedNotification", new Class[] { NSNotification.class }), "printProcessStopped", null);
	}

	/**
	 * Passes the distance circle color for the current map type to each circle
	 */
	public final void updateCircleColors() {
		// If the map type is standard, use a dark color for the rings.
		int color = (WeHuntPreferences.instance().getMapType().equals(WeHuntPreferences.MapType.STANDARD)) ? Color.BLACK : Color.WHITE;
		// Black for the standard map type, white otherwise. getMapObject creates a circle's map
		// object on first use, so this loop may instantiate all nine.
		for (DistanceCircle c : distanceCircles) {
			c.getMapObject().setCircleColor(color);
		}
	}

	/**
	 * Returns all map objects needed to render the radar map
	 * <p/>
	 * The algorithm for rendering the distance circles is as follows...
	 * <p/>
	 * 1. Calculate how long the radius of the outermost distance circle is in pixels on the screen.
	 * <p/>
	 * 2. For all the circles...
	 * <p/>
	 * 2.1 Calculate the radius of the circle in pixels at the current zoom level.
	 * <p/>
	 * 2.2 If the distance to the previously rendered distance ring is smaller than minCircleSpacingPx,
	 * or if the current distance circle is not the outermost ring AND the distance between the outermost
	 * distance ring and the current distance ring is smaller than minCircleSpacingPx,
	 * the distance circle should NOT be rendered (unless it is an overlay), otherwise it should be rendered.
	 */
	@Override
	public CopyOnWriteArraySet<MapObject> getMapObjects() {
		// If we don't have a location for the user, we can't draw anything
		if (mapRef != null && mapRef.get() != null && !mapRef.get().isMyLocationEnabled() && HunterLocationManager.instance().getUserLocation() == null) {
			// Without the my-location layer and without a user location, an empty set is returned,
			// so the delegate draws no radar objects.
			return new CopyOnWriteArraySet<>();
		}
		// A fresh set on every call. Set membership uses equals, and DistanceCircleMapObject
		// compares by radius, so the nine distinct radii stay distinct.
		CopyOnWriteArraySet<MapObject> results = new CopyOnWriteArraySet<>();

		// Becomes true at the first ring accepted below, which is the smallest one shown, so the
		// wedge radius is set at most once per call.
		boolean outermostRadiusCircleDrawn = false;

		// Iterate over distance circles and add them to the return array if they should be displayed on screen...
		Projection projection = mapRef.get().getProjection();
		// Even with the my-location layer on, a null user location produces an empty result here.
		Location selectedUser = HunterLocationManager.instance().getUserLocation();
		if (selectedUser != null) {
			if (WeHuntPreferences.instance().showRadar()) {
				// The last list entry, the 500 m ring.
				DistanceCircle outermostDistanceCircle = distanceCircles.get(distanceCircles.size() - 1);
				// The ring radius in pixels is the straight-line screen distance between the
				// center and a point dx degrees north. It therefore stays correct when the map is
				// rotated, because the Euclidean length ignores direction.
				double       dx                        = outermostDistanceCircle.getRadius() / METERS_PER_DEGREE_LATITUDE;
				Point        centerPx                  = projection.toScreenLocation(new LatLng(selectedUser.getLatitude(), selectedUser.getLongitude()));
				Point        rightPx                   = projection.toScreenLocation(new LatLng(selectedUser.getLatitude() + dx, selectedUser.getLongitude()));
				int          outermostRadius           = (int)Math.sqrt(Math.pow(centerPx.x - rightPx.x, 2) + Math.pow(centerPx.y - rightPx.y, 2));
				// Starts at 0, so the first ring is compared with the center point.
				int          prevRadiusInPx            = 0;
				for (DistanceCircle c : distanceCircles) {
					// Determine the number of pixels corresponding to the current distance ring
					double radius = c.getRadius();

					// Get offset to current camera direction from north (0 is north)
					float screenDirection = mapRef.get().getCameraPosition().bearing;

					// Reuses dx for this ring's radius; the projection is the same one used for
					// the outermost ring, so all rings are measured in one frame.
					dx = radius / METERS_PER_DEGREE_LATITUDE;
					Point p           = projection.toScreenLocation(new LatLng(selectedUser.getLatitude() + dx, selectedUser.getLongitude()));
					int   radiusInPxX = (int)Math.sqrt(Math.pow(centerPx.x - p.x, 2) + Math.pow(centerPx.y - p.y, 2));

					boolean isOutermostCircle = c == outermostDistanceCircle;
					// A ring is kept if it is an overlay, or if it is at least minCircleSpacingPx
					// beyond the last kept ring and, unless it is outermost, at least that far
					// inside the outermost ring. Example with 200 px for 500 m and a 50 px
					// threshold: 50, 75 and 100 m (20, 30, 40 px) are dropped. 125 m (50 px) is
					// kept. 150 and 200 m are dropped. 300 m (120 px) is kept. 400 m (160 px) is
					// dropped. 500 m (200 px) is kept.
					if (c.getOverlay() || ((radiusInPxX - prevRadiusInPx) >= minCircleSpacingPx && !(!isOutermostCircle && (outermostRadius - radiusInPxX) < minCircleSpacingPx))) {
						results.add(c.getMapObject());
						if (!outermostRadiusCircleDrawn) {
							// The hunters' positions indicator uses the radius of the first drawn circle
							huntersPositionsIndicator.setRadius(c.getRadius());
							// In the example above, the wedge radius becomes 125 m, so device
							// wedges sit on the innermost visible ring.
							outermostRadiusCircleDrawn = true;
						}
						// Remember the radius of the circle drawn most recently
						prevRadiusInPx = radiusInPxX;
					}
				}
				// Runs on every refresh while rings are shown, so a map type change takes effect
				// even without its own notification.
				updateCircleColors();
			}
			// ScentCone.getMapObject also calls render, so each refresh redraws the cone with the
			// current zoom.
			if (WeHuntPreferences.instance().showScentCone()) {
				results.add(scentCone.getMapObject());
			}
			// Wedges require the radar setting, because their radius comes from the ring loop
			// above; otherwise searchRadius keeps its previous value, or 25 m.
			if (WeHuntPreferences.instance().showRadar() && (WeHuntPreferences.instance().showHuntersPositionsIndicator() || WeHuntPreferences.instance().showGpsDirectionArrows())) {
				results.add(huntersPositionsIndicator.getMapObject());
				// Polygon points depend on screen scale only through searchRadius, so they are
				// recomputed only when the zoom differs from the last recorded one; lastZoom is
				// updated afterwards to suppress repeats.
				if (mapRef != null && lastZoom != mapRef.get().getCameraPosition().zoom) {
					// Update polygon points, if the zoom level has changed
					huntersPositionsIndicator.getMapObject().render();
					lastZoom = mapRef.get().getCameraPosition().zoom;
				}
			}
			// Add track data if there is a hunt or if trail is recording
			HCGroup activeGroup = HuntDataManager.sharedInstance().getActiveGroup();
			// The instanceof test already excludes null. The trail is shown during a hunt in a
			// HuntGroup or while a trail is being recorded.
			if ((activeGroup != null && activeGroup instanceof HuntGroup) || HunterLocationManager.instance().trailIsRecording()) {
				results.add(trail.getMapObject());
			}
		}

		return results;
	}

	/**
	 * Map objects are persisted and kept as instance variables of the map object
	 * provider. When location information is updated, the provider should
	 * update contained objects.
	 *
	 * @param notification The notification object
	 */
	public void handleLocationChangedNotification(NSNotification notification) {
		// A check-in location, when present, replaces the GPS location as the center for every
		// radar object.
		Location location = HunterLocationManager.instance().getUserLocation();
		if ((HunterLocationManager.instance().getCheckInInfo() != null) && (HunterLocationManager.instance().getCheckInInfo().getLocation() != null)) {
			location = HunterLocationManager.instance().getCheckInInfo().getLocation();
		}
		// With no location at all, every object keeps its previous position.
		if (location != null) {
			// Each object handles the move itself: the rings move their shapes, the cone
			// re-renders, the wedge indicator re-renders only if the center changed, and the trail
			// may store a new point.
			for (DistanceCircle c : distanceCircles) {
				c.getMapObject().setCenterLocation(location);
			}
			scentCone.getMapObject().setPosition(location);
			huntersPositionsIndicator.getMapObject().setCenterLocation(location);
			trail.getMapObject().setPosition(location);
		}
	}

	/**
	 * Updates the distance circle colors when the map type changes.
	 *
	 * @param notification Notification object
	 */
	public void handleMapTypePreferenceChangedNotification(NSNotification notification) {
		// Recomputes the ring color for the new map type.
		updateCircleColors();
	}

	/**
	 * Marks that printing has started and asks for the map objects to be refreshed.
	 *
	 * @param notification Notification object
	 */
	public void handlePrintingStartedNotification(NSNotification notification) {
		// The flag is set before the delegate is called, so the getMapObjects call it triggers
		// sees the new state.
		isPrinting = true;
		if (mMapObjectsChangedDelegate != null) {
			mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
		}
	}

	/**
	 * Marks that printing has stopped and asks for the map objects to be refreshed.
	 *
	 * @param notification Notification object
	 */
	public void handlePrintingStoppedNotification(NSNotification notification) {
		isPrinting = false;
		if (mMapObjectsChangedDelegate != null) {
			mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
		}
	}

	/**
	 * If the application wants to make sure that an update on the map objects
	 * is performed
	 */
	public void handleRedrawRadar(NSNotification notification) {
		// Triggered by the REDRAW_RADAR notification; asks the delegate to fetch the object set
		// again.
		mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
	}

	/**
	 * Called when distance circle settings have been changed in the settings
	 *
	 * @param notification Notification object
	 */
	public void handleShowDistanceCirclesPreferenceChangedNotification(NSNotification notification) {
		if (mMapObjectsChangedDelegate != null) {
			mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
		}
	}

	/**
	 * Update dependent objects when map region is changed.
	 */
	public void mapRegionChanged() {
		// Called when the visible region changes; the rebuild recomputes ring spacing for the new
		// zoom and may re-render the wedges.
		mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
	}

	/**
	 * Class describing a distance circle
	 */
	public static class DistanceCircle {
		/**
		 * Radius in meters; it also identifies the map object through equals and hashCode.
		 */
		public final double                    radius;
		/**
		 * An overlay ring skips the spacing test in getMapObjects. The nine rings built by the
		 * provider use the one-argument constructor, so this stays false for them.
		 */
		public       boolean                   overlay;
		public       DistanceCircleMapObject   mapObject;

		public DistanceCircle(double radius) {
			this.radius = radius;
		}

		public DistanceCircle(double radius, boolean overlay) {
			this.radius = radius;
			this.overlay = overlay;
		}

		public DistanceCircleMapObject getMapObject() {
			// Created once and reused, so the same circles and label marker persist across
			// refreshes instead of being rebuilt.
			if (mapObject == null) {
				mapObject = new DistanceCircleMapObject(radius, overlay);
			}
			return mapObject;
		}

		public boolean getOverlay() {
			return this.overlay;
		}

		public double getRadius() {
			return radius;
		}
	}

	public static class ScentCone {
		public ScentConeMapObject mapObject;

		public ScentConeMapObject getMapObject() {
			if (mapObject == null) {
				mapObject = new ScentConeMapObject();
			}
			// Rendered on every fetch, not only on first creation.
			mapObject.render();
			return mapObject;
		}
	}

	public static class HuntersPositionsIndicator {
		public HuntersPositionsIndicatorObject mapObject;

		public HuntersPositionsIndicatorObject getMapObject() {
			if (mapObject == null) {
				mapObject = new HuntersPositionsIndicatorObject();
			}
			return mapObject;
		}

		/**
		 * Creates the indicator object first if needed, so the radius is kept even before the
		 * object is added to a map.
		 */
		public void setRadius(double radius) {
			getMapObject().setRadius(radius);
		}
	}

	public static class Trail {
		public TrailMapObject mapObject;

		public TrailMapObject getMapObject() {
			if (mapObject == null) {
				mapObject = new TrailMapObject();
			}
			return mapObject;
		}
	}

	/**
	 * Draws one polygon per other GPS device on a ring of searchRadius meters around center,
	 * pointing along the bearing from the user to the device. Device data comes from
	 * notifications. Polygons are tracked by device id under the object's monitor, and new or
	 * changed polygons are applied on the UI thread.
	 */
	public static class HuntersPositionsIndicatorObject implements MapObject {
		/**
		 * Set by addToMap and nulled by removeFromMap; a null value makes render and the UI-thread
		 * updates do nothing.
		 */
		public MapWrapper                       mapWrapper;
		/**
		 * The device map from the last HuntersLocationsUpdated notification, keyed by device id;
		 * null after a group change or removal until the next one arrives.
		 */
		public ConcurrentHashMap<String, HuntGPSDevice>
										 devices;
		/**
		 * Null until render runs with both a map wrapper and a center; clearPolygons sets it back
		 * to null.
		 */
		public HashMap<String, Polygon> polygonsByDeviceId;
		/**
		 * Used by setCenterLocation to skip rendering when the position has not moved.
		 */
		public LatLng                   lastCenter;
		public LatLng                   center;
		/**
		 * Wedge ring radius in meters; getMapObjects replaces it with the smallest visible ring's
		 * radius.
		 */
		public double                   searchRadius = 25;

		@Override
		public void addToMap(MapWrapper mapWrapper) {
			// All three subscriptions are dropped together by removeObserver(this) in
			// removeFromMap.
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleCurrentHuntGPSDevicesChanged", new Class[] { NSNotification.class }), "HuntersLocationsUpdated", null);
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntGPSDeviceLocationUpdated", new Class[] { NSNotification.class }), "HuntGPSDeviceLocationChanged", null);
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleActiveHuntGroupChanged", new Class[] { NSNotification.class }), "HuntDataManagerActiveGroupChanged", null);
			this.mapWrapper = mapWrapper;
			// Called after the wrapper is stored, because render creates no polygons without it.
			render();
		}

		/**
		 * Scales only the alpha channel, e.g. alpha 255 with factor 0.5 gives Math.round(127.5) =
		 * 128.
		 */
		public final int withAlpha(int color, float alpha) {
			int a = Math.round(Color.alpha(color) * alpha);
			int r = Color.red(color);
			int g = Color.green(color);
			int b = Color.blue(color);
			return Color.argb(a, r, g, b);
		}

		/**
		 * Removes every polygon from the map, then nulls the map of polygons; a UI-thread update
		 * that was already queued sees the null and returns early.
		 */
		public final synchronized void clearPolygons() {
			if (polygonsByDeviceId != null) {
				// Removing through the iterator avoids a ConcurrentModificationException while the
				// map is being emptied.
				Iterator<Map.Entry<String, Polygon>> it = polygonsByDeviceId.entrySet().iterator();
				while (it.hasNext()) {
					Polygon polygon = it.next().getValue();
					if (polygon != null) {
						polygon.remove();
						it.remove();
					}
				}
				polygonsByDeviceId = null;
			}
		}

		/**
		 * Returns the coordinates of the point initialBearing degrees and distanceMeters
		 * meters from the point initialLocation.
		 */
		public final LatLng offsetPoint(LatLng initialLocation, double distanceMeters, double initialBearing) {
			// Convert degrees to radians
			double rlat1 = Math.toRadians(initialLocation.latitude);
			double rlon1 = Math.toRadians(initialLocation.longitude);
			double brng  = Math.toRadians(initialBearing);
			double r     = distanceMeters / 6371000; // Earth's mean radius
			double sinrlat1 = Math.sin(rlat1);
			double cosrlat1 = Math.cos(rlat1);
			double sinr = Math.sin(r);
			double cosr = Math.cos(r);
			// Great-circle destination latitude: asin(sin lat1 · cos d + cos lat1 · sin d · cos
			// bearing), where d is the angular distance. Example: 111111 m gives d ≈ 0.01744 rad,
			// about 0.9993 degrees due north.
			double sinlat2 = (sinrlat1 * cosr) + (cosrlat1 * sinr * Math.cos(brng));
			double rlat2 = Math.asin(sinlat2);
			double top = Math.sin(brng) * sinr * cosrlat1;
			double bottom = cosr - (sinrlat1 * Math.sin(rlat2));
			// The longitude change comes from atan2 of the east-west and north-south components,
			// so it keeps the correct sign on every side of the start point.
			double rlon2 = rlon1 + Math.atan2(top, bottom);
			// Normalise to map
			rlon2 = (rlon2 + (3 * Math.PI)) % (2 * Math.PI) - Math.PI;
			// Convert radians back to degrees
			double lat2 = Math.toDegrees(rlat2);
			double lon2 = Math.toDegrees(rlon2);
			return new LatLng(lat2, lon2);
		}

		/**
		 * Precondition: both polygonsByDeviceId and devices are non-null. Callers check them
		 * first, or create the polygon map just before calling.
		 */
		public final synchronized void removeStalePolygons() {
			Iterator<Map.Entry<String, Polygon>> it = polygonsByDeviceId.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Polygon> entry    = it.next();
				String                     deviceId = entry.getKey();
				HuntGPSDevice              device   = devices.get(deviceId);
				if (device == null) {
					// The device no longer exists, remove polygon
					entry.getValue().remove();
					it.remove();
				}
			}
		}

		public final void updateDevicePolygon(HuntGPSDevice device) {
			// A device counts as stale when the time of its first stored location is more than
			// 360000 ms (6 minutes) old; a device with no locations is never stale.
			boolean                 stale    = ((device != null) && (device.getLocations() != null) && device.getLocations().size() > 0) && ((System.currentTimeMillis() - device.getLocations().get(0).getTime()) > 6 * 60 * 1000);
			int                     fillColor;
			// The color is chosen in this order: checked in at a place, stale, dog with its own
			// color or the default dog color, any other device. A color string that fails to parse
			// falls back to the primary color.
			try {
				if (device.getCheckedInAtPoIId() != null) {
					fillColor = WeHuntApplication.getContext().getColor(R.color.colorPrimary);
				} else if (stale) {
					fillColor = Color.parseColor("#666666");
				} else {
					if ("dog".equals(device.getType())) {
						if (device.getColor() != null) {
							fillColor = Color.parseColor(device.getColor());
						} else {
							fillColor = Color.parseColor("#ee7c33"); // Default dog color
						}
					} else {
						fillColor = WeHuntApplication.getContext().getColor(R.color.colorPrimary);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				fillColor = WeHuntApplication.getContext().getColor(R.color.colorPrimary);
			}
			final List<LatLng>      pointList = new ArrayList<>();
			LatLng                  location  = null;
			// Check-in coordinates take precedence; otherwise the first stored location is used,
			// and a device with neither gets no update at all.
			if ((device.getCheckedInAtPoIId() != null) && (device.getCheckInLatitude() != null) && (device.getCheckInLongitude() != null)) {
				location = new LatLng(device.getCheckInLatitude(), device.getCheckInLongitude());
			} else if ((device.getLocations() != null) && device.getLocations().size() > 0) {
				location = new LatLng(device.getLocations().get(0).getLatitude(), device.getLocations().get(0).getLongitude());
			}
			if (location != null) {
				// Built only so that distanceTo and bearingTo can be measured against the user's
				// location.
				Location deviceLocation = new Location("");
				deviceLocation.setLongitude(location.longitude);
				deviceLocation.setLatitude(location.latitude);
				// Distance in meters and bearing in degrees from the user to the device, both
				// measured from the user's GPS location, not from center.
				double distance = deviceLocation.distanceTo(HunterLocationManager.instance().getUserLocation());
				float  bearing  = HunterLocationManager.instance().getUserLocation().bearingTo(deviceLocation);
				Polygon polygon;
				// Stale wedges lie one step lower; dogs get one more below, giving 16–18, all
				// above the rings at 11 and 12.
				float   zIndex  = (stale) ? 16 : 17;
				// The wedge is removed when a non-dog device is farther than 5000 m, when any
				// device is inside searchRadius, when a dog is shown but GPS arrows are off, or
				// when a non-dog device is shown but the indicator is off. A null type skips the
				// type-specific tests. The removal runs on the calling thread.
				if (((device.getType() != null && !device.getType().equals("dog")) && (distance > HUNTER_DISPLAY_MAX_DISTANCE_METERS)) || (distance <= searchRadius) ||
					 ((device.getType() != null && device.getType().equals("dog")) && !WeHuntPreferences.instance().showGpsDirectionArrows()) || ((device.getType() != null && !device.getType().equals("dog")) && !WeHuntPreferences.instance().showHuntersPositionsIndicator())) {
					synchronized (this) {
						polygon = polygonsByDeviceId.get(device.getDeviceId());
						if (polygon != null) {
							polygon.remove();
							polygonsByDeviceId.remove(device.getDeviceId());
						}
					}
				} else {
					// Draw a wedge pointing towards the device
					final int  fillColor1 = fillColor;
					float      strokeWidth;
					final float  zIndex1;
					final float  strokeWidth1;
					if (device.getType() != null && device.getType().equals("dog")) {
						zIndex += 1;
						// Map object is dog, calculate the wedge angle, at most 15 degrees
						double wedgeAngle     = Math.min(15, Math.toDegrees(Math.atan(DEFAULT_MIN_DISTANCE_METERS / distance)));
						double circleDistance = searchRadius / 4;
						double maxDistance    = Math.min(searchRadius, distance - circleDistance);
						strokeWidth = 3;
						zIndex1 = zIndex;
						strokeWidth1 = strokeWidth;
						double stepCount = 20;
						double minDegrees = Math.max(2, wedgeAngle);
						double s = bearing - minDegrees;
						double e = bearing + minDegrees;
						pointList.add(offsetPoint(center, maxDistance + circleDistance, bearing));
						for (int i = (int)(stepCount / 4); i >= 0; i--) {
							double bearingToDevice = s + (e - s) / (stepCount / 4) * i;
							pointList.add(offsetPoint(center, maxDistance, bearingToDevice));
						}
					} else {
						// Calculate the wedge angle for other devices
						double wedgeAngle       = Math.toDegrees(Math.atan(100 / distance));
						double circleDistance   = searchRadius / 32;
						double minimumDistance1 = searchRadius;
						strokeWidth = 6;
						zIndex1 = zIndex;
						strokeWidth1 = strokeWidth;
						double stepCount = 20;
						double minDegrees = Math.max(2, wedgeAngle);
						double s = bearing - minDegrees;
						double e = bearing + minDegrees;
						for (int i = 0; i <= stepCount; i++) {
							double bearingToDevice = s + (e - s) / stepCount * i;
							pointList.add(offsetPoint(center, minimumDistance1 + circleDistance, bearingToDevice));
						}
						for (int i = (int)stepCount; i >= 0; i--) {
							double bearingToDevice = s + (e - s) / stepCount * i;
							pointList.add(offsetPoint(center, minimumDistance1 - circleDistance, bearingToDevice));
						}
					}
					// Polygons are added or changed on the UI thread. The null checks are repeated
					// inside the lock, because removeFromMap may run between posting and
					// execution.
					WeHuntApplication.runOnUIThread(() -> {
						synchronized (HuntersPositionsIndicatorObject.this) {
							if (polygonsByDeviceId == null || mapWrapper == null) {
								return;
							}
							// An existing polygon is updated in place, keeping one polygon per
							// device id. Dogs get a half-transparent black outline; other devices
							// use the fill color for the outline too.
							Polygon polygon1 = polygonsByDeviceId.get(device.getDeviceId());
							if (polygon1 != null) {
								polygon1.setPoints(pointList);
								polygon1.setZIndex(zIndex1);
								polygon1.setStrokeWidth(strokeWidth1);
								if (device.getType() != null && device.getType().equals("dog")) {
									polygon1.setStrokeColor(Color.argb(127, 0, 0, 0));
									polygon1.setFillColor(fillColor1);
								} else {
									polygon1.setStrokeColor(fillColor1);
									polygon1.setFillColor(fillColor1);
								}
								polygonsByDeviceId.put(device.getDeviceId(), polygon1);
							} else {
								PolygonOptions options = new PolygonOptions();
								options.addAll(pointList);
								options.zIndex(zIndex1);
								if (device.getType() != null && device.getType().equals("dog")) {
									options.strokeColor(Color.argb(127, 0, 0, 0));
									options.fillColor(fillColor1);
								} else {
									options.strokeColor(fillColor1);
									options.fillColor(fillColor1);
								}
								options.strokeWidth(strokeWidth1);
								// Stored by device id so that later updates for the same device
								// reuse this polygon.
								Polygon newPolygon = mapWrapper.addPolygon(options);
								polygonsByDeviceId.put(device.getDeviceId(), newPolygon);
							}
						}
					});
				}
			}
		}

		/**
		 * Called when the hunt group has changed, new devices may have been added, others removed.
		 *
		 * @param notification Notification object
		 */
		public void handleActiveHuntGroupChanged(NSNotification notification) {
			// Until the next HuntersLocationsUpdated notification, render skips all device work
			// and pruning, so the existing polygons stay as they are.
			devices = null;
		}

		/**
		 * Receives the current devices and removes polygons of devices that are no longer present
		 *
		 * @param notification Notification object
		 */
		public void handleCurrentHuntGPSDevicesChanged(NSNotification notification) {
			// Unchecked cast; the notification object is expected to be the device map keyed by
			// device id.
			devices = (ConcurrentHashMap<String, HuntGPSDevice>)notification.object();
			// Prunes polygons of devices missing from the new map, under the same lock that guards
			// polygonsByDeviceId.
			synchronized (this) {
				if (polygonsByDeviceId != null && devices != null) {
					removeStalePolygons();
				}
			}
		}

		public void handleHuntGPSDeviceLocationUpdated(final NSNotification notification) {
			try {
				final HuntGPSDevice device = (HuntGPSDevice)notification.object();
				final SecurityManager securityManager = SecurityManager.defaultSecurityManager();
				final Entity user = securityManager.getUser();
				// With no signed-in user nothing is drawn, and the user's own device never gets a
				// wedge.
				if ((user == null) || (device.getDeviceId().equals(user.getEntityId()))) {
					// No user, or the device is the user's own
					return;
				}
				updateDevicePolygon(device);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void removeFromMap(MapWrapper mapWrapper) {
			// Unsubscribes first, so no notification can recreate polygons after they are cleared.
			NSNotificationCenter.defaultCenter().removeObserver(this);
			clearPolygons();
			this.mapWrapper = null;
			devices = null;
		}

		/**
		 * Requires a signed-in user, a map wrapper and a center. It creates the polygon map if
		 * needed, updates every device except the user's own, then prunes polygons of devices that
		 * have gone. Exceptions are printed and otherwise ignored.
		 */
		public void render() {
			try {
				final SecurityManager securityManager = SecurityManager.defaultSecurityManager();
				final Entity user = securityManager.getUser();
				if (user != null) {
					// setCenterLocation fills center from the user's location; since lastCenter is
					// still null at that point, it also renders once itself.
					if (center == null && HunterLocationManager.instance().getUserLocation() != null) {
						setCenterLocation(HunterLocationManager.instance().getUserLocation());
					}
					if (mapWrapper != null && center != null) {
						if (polygonsByDeviceId == null) {
							polygonsByDeviceId = new HashMap<>();
						}
						if (devices != null) {
							for (HuntGPSDevice device : devices.values()) {
								if (device.getDeviceId().equals(user.getEntityId())) {
									// Skip the user's own device
									continue;
								}
								updateDevicePolygon(device);
							}
							removeStalePolygons();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Renders only when the new center differs from the last one, then records it as
		 * lastCenter.
		 */
		public void setCenterLocation(Location location) {
			center = new LatLng(location.getLatitude(), location.getLongitude());
			if (lastCenter == null || !lastCenter.equals(center)) {
				render();
			}
			lastCenter = center;
		}

		/**
		 * Only stores the value; the wedges change at the next render, which getMapObjects
		 * triggers on a zoom change.
		 */
		public void setRadius(double radius) {
			this.searchRadius = radius;
		}
	}

	/**
	 * Map object representing the hunter's trail and the recorded trail
	 */
	public static class TrailMapObject implements MapObject {
		/**
		 * Null while the object is not on a map; setPosition still stores points then, but draws
		 * nothing.
		 */
		public MapWrapper mapWrapper;
		/**
		 * Polyline of stored hunter points within the trail length window, drawn 7 px wide.
		 */
		public Polyline hunterTrail;
		/**
		 * Polyline of recorded trail points, drawn 13 px wide while recording is on; removed when
		 * recording stops or no points exist.
		 */
		public Polyline recordedTrail;

		@Override
		public void addToMap(MapWrapper mapWrapper) {
			try {
				// The Realm instance is opened and closed by try-with-resources; the initial draw
				// happens through setPosition.
				try (Realm realm = Realm.getDefaultInstance()) {
					this.mapWrapper = mapWrapper;
					Location      location = HunterLocationManager.instance().getUserLocation();
					if (location != null) {
						setPosition(location);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void removeFromMap(MapWrapper mapWrapper) {
			if (hunterTrail != null) {
				hunterTrail.remove();
				hunterTrail = null;
			}
			if (recordedTrail != null) {
				recordedTrail.remove();
				recordedTrail = null;
			}
			this.mapWrapper = null;
		}

		/**
		 * While a hunt is ongoing or a trail is recording, this purges points older than 12 hours,
		 * possibly stores the new fix, and then redraws whichever polyline applies. Every failure
		 * is printed and swallowed.
		 */
		public void setPosition(final Location location) {
			try {
				try (Realm realm = Realm.getDefaultInstance()) {
					if (HunterLocationManager.instance().ongoingHuntExists() || HunterLocationManager.instance().trailIsRecording()) {
						// Realm transactions cannot be nested, so an already open transaction on
						// this instance skips the whole update.
						if (!realm.isInTransaction()) {
							// Sorted ascending by time, so last() is the most recent stored point.
							RealmResults<HunterLocationRO> existingLocationPoints = realm.where(HunterLocationRO.class).findAll().sort("time");
							// 12 * 60 * 60 * 1000 = 43,200,000 ms, measured back from the fix's
							// own time rather than from the clock.
							RealmResults<HunterLocationRO> oldLocations           = realm.where(HunterLocationRO.class).lessThan("time", location.getTime() - 12 * 60 * 60 * 1000L).findAll();
							if (oldLocations.size() > 0) {
								realm.beginTransaction();
								oldLocations.deleteAllFromRealm();
								realm.commitTransaction();
							}
							// The fix is stored when nothing is stored yet, or when all of these
							// hold: it moved from the last point, the last point is more than 10 s
							// older, and its accuracy is reported as 100 m or better. Example: a
							// last point at 0 s and a fix at 8 s is skipped; a moved fix at 12 s
							// with 30 m accuracy is stored.
							if (existingLocationPoints == null
								|| existingLocationPoints.size() == 0
								|| (!existingLocationPoints.last().getLatLng().equals(new LatLng(location.getLatitude(), location.getLongitude())) && existingLocationPoints.last().getTime() < (location.getTime() - 10 * 1000) && location.hasAccuracy() && location.getAccuracy() <= MAX_LOCATION_ACCURACY_METERS)) {
								// Both objects are written in one transaction, so a recorded point
								// is never stored without the matching hunter point.
								realm.executeTransaction(r -> {
									HunterLocationRO newLocation = r.createObject(HunterLocationRO.class);
									newLocation.setLocation(location);
									if (HunterLocationManager.instance().trailIsRecording()) {
										// Store in recorded trail as well
										RecordedTrailRO newTrailLocation = r.createObject(RecordedTrailRO.class);
										newTrailLocation.setLocation(location);
									}
								});
							}
							// The polylines need a map; without one, only the database is updated.
							if (mapWrapper != null) {
								// Realm may have been updated if we get here, so the points are queried again
								if (HunterLocationManager.instance().trailIsRecording()) {
									// The current fix is appended after the sorted points, so the
									// line reaches the present position even when the fix itself
									// was not stored.
									RealmResults<RecordedTrailRO> recordedPoints = realm.where(RecordedTrailRO.class).findAll().sort("time");
									if (recordedPoints.size() > 0) {
										// The polyline is created once, then updated with
										// setPoints to avoid adding a new polyline on every fix.
										if (recordedTrail == null) {
											// Create polyline on map
											PolylineOptions polylineOptions = new PolylineOptions();
											// apply options
											polylineOptions.width(13);
											polylineOptions.zIndex(10);
											polylineOptions.color(Color.parseColor("#B60B1E"));
											for (int i = 0; i < recordedPoints.size(); i++) {
												polylineOptions.add(recordedPoints.get(i).getLatLng());
											}
											polylineOptions.add(new LatLng(location.getLatitude(), location.getLongitude()));
											recordedTrail = mapWrapper.addPolyline(polylineOptions);
										} else {
											List<LatLng> points = new ArrayList<LatLng>();
											// update position of the polyline
											for (int i = 0; i < recordedPoints.size(); i++) {
												points.add(recordedPoints.get(i).getLatLng());
											}
											points.add(new LatLng(location.getLatitude(), location.getLongitude()));
											recordedTrail.setPoints(points);
										}
									} else {
										if (recordedTrail != null) {
											recordedTrail.remove();
											recordedTrail = null;
										}
									}
								} else {
									if (recordedTrail != null) {
										recordedTrail.remove();
										recordedTrail = null;
									}
									// The window is measured back from the device clock, with the
									// trail length treated as milliseconds, unlike the 12-hour
									// purge, which uses the fix time.
									existingLocationPoints = realm.where(HunterLocationRO.class).greaterThan("time", System.currentTimeMillis() - WeHuntPreferences.instance().getTrailLength()).findAll().sort("time");
									if (existingLocationPoints.size() > 0) {
										if (hunterTrail == null) {
											// Create polyline on map
											PolylineOptions polylineOptions = new PolylineOptions();
											// apply options
											polylineOptions.width(7);
											polylineOptions.zIndex(10);
											polylineOptions.color(Color.parseColor("#ee7c33"));
											for (int i = 0; i < existingLocationPoints.size(); i++) {
												polylineOptions.add(existingLocationPoints.get(i).getLatLng());
											}
											polylineOptions.add(new LatLng(location.getLatitude(), location.getLongitude()));
											hunterTrail = mapWrapper.addPolyline(polylineOptions);
										} else {
											List<LatLng> points = new ArrayList<LatLng>();
											// update position of the polyline
											for (int i = 0; i < existingLocationPoints.size(); i++) {
												points.add(existingLocationPoints.get(i).getLatLng());
											}
											points.add(new LatLng(location.getLatitude(), location.getLongitude()));
											hunterTrail.setPoints(points);
										}
									} else {
										if (hunterTrail != null) {
											hunterTrail.remove();
											hunterTrail = null;
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Map object representing scent cone
	 */
	public static class ScentConeMapObject implements MapObject {
		public static final long STALE_WEATHER_MILLIS = 5 * 60 * 1000;
		/**
		 * Cone length in meters. The icon is this many meters long on screen: 500 divided by
		 * meters-per-pixel, then multiplied by density.
		 */
		public static final float MAX_ICON_SIZE_SCALE = 500;
		public MapWrapper mapWrapper;
		public LatLng position;
		/**
		 * Set by HuntAreaWeatherBroadcast; render reads only the first entry's day summary.
		 */
		public List<WeatherData> weatherData;
		public Marker marker;
		public BitmapDescriptor icon;
		/**
		 * Size of the last drawn icon; comparing against it avoids rebuilding the bitmap and
		 * calling setIcon when the size is unchanged.
		 */
		public int lastIconSize;
		public float zoom;
		/**
		 * baseBitmap is decoded once from the drawable. scaledBitmap is either baseBitmap itself
		 * or a tinted, scaled copy.
		 */
		public Bitmap baseBitmap, scaledBitmap;

		@Override
		public void addToMap(MapWrapper mapWrapper) {
			this.mapWrapper = mapWrapper;
			// Both subscriptions are dropped by removeObserver(this) in removeFromMap.
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleActiveHuntGroupChanged", new Class[] { NSNotification.class }), "HuntDataManagerActiveGroupChanged", null);
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntAreaWeatherBroadcast", new Class[] { NSNotification.class }), "HuntAreaWeatherBroadcast", null);
			if (baseBitmap == null) {
				baseBitmap = BitmapFactory.decodeResource(WeHuntApplication.getContext().getResources(), R.drawable.scent_cone);
			}
			Location location = HunterLocationManager.instance().getUserLocation();
			if (location != null) {
				setPosition(location);
			}
			// Asks for a weather broadcast; its arrival sets weatherData and triggers the first
			// visible render.
			NSNotificationCenter.defaultCenter().postNotification("RequestHuntAreaWeatherBroadcast", null);
		}

		/**
		 * Returns the number of metres per pixel at a particular place on map.
		 *
		 * @param ll The position to be queried
		 * @return Number of metres per pixel
		 */
		public final float metersPerPixel(LatLng ll, float zoom) {
			// Halves with each zoom step and shrinks with cos(latitude). Example at the equator
			// and zoom 15: 156543.03392 / 32768 ≈ 4.777 m per pixel.
			return (float)(Math.cos((ll.latitude * Math.PI) / 180) * 156543.03392 / Math.pow(2, zoom));
		}

		private Bitmap tintBitmap(Bitmap bitmap, int color) {
			// A new bitmap of the same size and config. LightingColorFilter multiplies each RGB
			// channel by the tint's channel / 255, and the add value 1 adds one step to blue only.
			Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
			Paint paint = new Paint();
			paint.setColorFilter(new LightingColorFilter(color, 1));
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(bitmap, 0, 0, paint);
			return result;
		}

		/**
		 * A group change may change the hunt area, so fresh weather is requested.
		 */
		public void handleActiveHuntGroupChanged(NSNotification notification) {
			NSNotificationCenter.defaultCenter().postNotification("RequestHuntAreaWeatherBroadcast", null);
		}

		public void handleHuntAreaWeatherBroadcast(NSNotification notification) {
			// Remember the weather data for later rendering
			weatherData = (List<WeatherData>)notification.object();
			render();
		}

		@Override
		public void removeFromMap(MapWrapper mapWrapper) {
			// Unsubscribing stops weather broadcasts from re-rendering a marker that is no longer
			// on the map.
			if (marker != null) {
				marker.remove();
				marker = null;
			}
			NSNotificationCenter.defaultCenter().removeObserver(this);
		}

		/**
		 * Called whenever changes are made to map object (new array of weather data or new position)
		 */
		public void render() {
			// Nothing happens without position, wrapper, preference and at least one weather
			// entry; a marker drawn earlier then stays as it was.
			if ((position != null) &&
				(mapWrapper != null) &&
				(weatherData != null) &&
				(WeHuntPreferences.instance().showScentCone()) &&
				weatherData.size() > 0) {
				WeatherData wd = weatherData.get(0);
				WeatherItem windWeatherItem = wd.getDayWeatherSummary();
				if (windWeatherItem != null) {
					String windDirection = windWeatherItem.getDetailedWindDirection();
					// −1 marks an unknown or missing direction, which skips drawing. The 16
					// compass points map to steps of 22.5 degrees.
					double rotation = -1;
					if (windDirection != null) {
						switch (windDirection) {
							case "N":
								rotation = 0;
								break;
							case "NNE":
								rotation = 22.5;
								break;
							case "NE":
								rotation = 45;
								break;
							case "ENE":
								rotation = 67.5;
								break;
							case "E":
								rotation = 90;
								break;
							case "ESE":
								rotation = 112.5;
								break;
							case "SE":
								rotation = 135;
								break;
							case "SSE":
								rotation = 157.5;
								break;
							case "S":
								rotation = 180;
								break;
							case "SSW":
								rotation = 202.5;
								break;
							case "SW":
								rotation = 225;
								break;
							case "WSW":
								rotation = 247.5;
								break;
							case "W":
								rotation = 270;
								break;
							case "WNW":
								rotation = 292.5;
								break;
							case "NW":
								rotation = 315;
								break;
							case "NNW":
								rotation = 337.5;
								break;
						}
					}
					if (rotation >= 0) {
						zoom = mapWrapper.getCameraPosition().zoom;
						float metersPerPixel = metersPerPixel(position, zoom);
						// iconSize = min(base width, floor(500 / m-per-px) * density). Example:
						// 4.777 m/px gives 104, and density 2 gives 208 px if the base bitmap is
						// wider; at zoom 13 (about 19.1 m/px) the result is 52 px.
						int iconSize = (int)Math.min(baseBitmap.getWidth(), (int)(MAX_ICON_SIZE_SCALE / metersPerPixel) * WeHuntApplication.getContext().getResources().getDisplayMetrics().density);
						// At 16 px or smaller the cone is not updated, so a marker already shown
						// keeps its last size.
						if (iconSize > 16) {
							if (scaledBitmap == null || lastIconSize != iconSize) {
								// Create new scaled icon and mark that marker should be re-created
								if (iconSize == baseBitmap.getWidth()) {
									scaledBitmap = baseBitmap;
								} else {
									scaledBitmap = Bitmap.createScaledBitmap(baseBitmap, iconSize, iconSize, false);
									scaledBitmap = tintBitmap(scaledBitmap, SCENT_CONE_TINT_COLOR);

								}
								// The descriptor is rebuilt only together with the bitmap.
								icon = BitmapDescriptorFactory.fromBitmap(scaledBitmap);
							}
							if (marker == null) {
								MarkerOptions options = new MarkerOptions();
								options.position(position);
								// The anchor value is the relative x / y position of the image (0-1)
								// relative to the upper left corner of the bitmap. The marker position
								// is located at this point.
								options.anchor(0.5f, 1);
								options.zIndex(1);
								// Rotated to the compass angle minus 180, e.g. "E" (90) gives −90.
								// A flat marker lies on the map surface, so it rotates with the
								// map.
								options.rotation((float)(rotation - 180));
								options.icon(icon);
								options.flat(true);
								marker = mapWrapper.addMarker(options, this);
							} else {
								// A new marker already carries the current icon, so only an
								// existing one is given the resized icon.
								if (lastIconSize != iconSize) {
									marker.setIcon(icon);
								}
							}
							// Rotation, position, alpha and visibility are reapplied on every
							// render, so wind and location changes show up even when the size is
							// unchanged.
							marker.setRotation((float)(rotation - 180));
							marker.setPosition(position);
							marker.setZIndex(1);
							marker.setAlpha(SCENT_CONE_ALPHA);
							marker.setVisible(true);
							lastIconSize = iconSize;
						}
					}
				}
			}
		}

		public void setPosition(Location location) {
			// Each new position redraws the cone straight away, if its other render conditions
			// hold.
			position = new LatLng(location.getLatitude(), location.getLongitude());
			render();
		}
	}

	/**
	 * Map object representing a distance circle on the map
	 */
	public static class DistanceCircleMapObject implements MapObject {
		/**
		 * Equality and hash depend only on this, so a set treats two ring objects with the same
		 * radius as one.
		 */
		public final double                radiusMeters;
		public       int                   cachedColor;
		public       Marker                labelMarker;
		public       Marker                marker;
		/**
		 * Reused between label redraws when it is mutable and not recycled; otherwise a new
		 * ARGB_8888 bitmap is allocated.
		 */
		public       Bitmap                labelBitmap;
		public       LatLng                center;
		public       Circle                shadowCircle;
		public       Circle                ringCircle;

		public DistanceCircleMapObject(double radiusMeters) {
			this.radiusMeters = radiusMeters;
		}

		public DistanceCircleMapObject(double radiusMeters, boolean overlay) {
			this.radiusMeters = radiusMeters;
		}

		/**
		 * Inflates the label layout, sets the text to the whole-meter radius (125 becomes "125
		 * m"), measures it without constraints, lays it out at that size and draws it into
		 * labelBitmap.
		 */
		private Bitmap createLabelBitmap() {
			LayoutInflater inflater = (LayoutInflater)WeHuntApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout rl = new RelativeLayout(WeHuntApplication.getContext());
			inflater.inflate(R.layout.distance_label, rl, true);
			((TextView)rl.findViewById(R.id.distanceText)).setText(String.format("%d m", (int)radiusMeters));
			rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			rl.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			rl.layout(0, 0, rl.getMeasuredWidth(), rl.getMeasuredHeight());
			if ((labelBitmap != null) && labelBitmap.isMutable() && !labelBitmap.isRecycled()) {
				// The reused bitmap is resized to the measured label size and cleared to
				// transparent before drawing.
				labelBitmap.setWidth(rl.getMeasuredWidth());
				labelBitmap.setHeight(rl.getMeasuredHeight());
				labelBitmap.eraseColor(Color.TRANSPARENT);
			} else {
				labelBitmap = Bitmap.createBitmap(rl.getMeasuredWidth(), rl.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			}
			Canvas canvas = new Canvas(labelBitmap);
			rl.draw(canvas);
			return labelBitmap;
		}

		@Override
		public void addToMap(MapWrapper mapWrapper) {
			// Existing shapes are removed first, so calling addToMap again does not leave
			// duplicates on the map.
			boolean hasCenter = true;
			if (shadowCircle != null) {
				shadowCircle.remove();
				shadowCircle = null;
			}
			if (ringCircle != null) {
				ringCircle.remove();
				ringCircle = null;
			}
			if (labelMarker != null) {
				labelMarker.remove();
				labelMarker = null;
			}
			if (center == null) {
				Location location = HunterLocationManager.instance().getUserLocation();
				if (location == null) {
					// Fall back to a default position and hide the circle
					center = new LatLng(55.5, 13.3f);
					// hasCenter false keeps both circles and the label invisible until
					// setCenterLocation makes them visible.
					hasCenter = false;
				} else {
					// The shapes are all null at this point, so this only sets center.
					setCenterLocation(location);
				}
			}
			CircleOptions options = new CircleOptions();
			options.center(center);
			options.strokeWidth(8);
			options.radius(radiusMeters);
			options.zIndex(11);
			// Two circles come from the same options: a wide, dark shadow at z 11 under a thin
			// white ring at z 12, which keeps the ring readable on light and dark map types.
			shadowCircle = mapWrapper.addCircle(options);
			shadowCircle.setVisible(hasCenter);
			shadowCircle.setStrokeColor(Color.argb(200, 0, 0, 0));

			// The options still carry width 8 and z 11, so the ring overrides both after creation.
			ringCircle = mapWrapper.addCircle(options);
			ringCircle.setStrokeWidth(2);
			ringCircle.setZIndex(12);
			ringCircle.setVisible(hasCenter);
			ringCircle.setStrokeColor(Color.argb(255, 255, 255, 255));

			// Add label at the northern edge of the circle, converting the radius
			// in meters to degrees of latitude
			double         labelLat   = center.latitude + radiusMeters / METERS_PER_DEGREE_LATITUDE;
			MarkerOptions labelOptions = new MarkerOptions();
			labelOptions.anchor(0.5f, 0.5f);
			labelOptions.visible(hasCenter);
			labelOptions.position(new LatLng(labelLat, center.longitude));
			labelOptions.icon(BitmapDescriptorFactory.fromBitmap(createLabelBitmap()));
			labelMarker = mapWrapper.addMarker(labelOptions, this);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj == null || !(obj instanceof DistanceCircleMapObject)) {
				return false;
			}
			DistanceCircleMapObject other = (DistanceCircleMapObject)obj;
			// Exact double comparison; the radii come from integer literals, so equal rings
			// compare equal.
			return this.radiusMeters == other.radiusMeters;
		}

		@Override
		public int hashCode() {
			// Truncates to int, e.g. 50 m gives 10850; equal radii always give equal hashes,
			// consistent with equals.
			return ((int)radiusMeters) * 217;
		}

		@Override
		public void removeFromMap(MapWrapper mapWrapper) {
			if (shadowCircle != null) {
				shadowCircle.remove();
				shadowCircle = null;
			}
			if (ringCircle != null) {
				ringCircle.remove();
				ringCircle = null;
			}
			if (labelMarker != null) {
				labelMarker.remove();
				labelMarker = null;
			}
		}

		public void setCenterLocation(Location location) {
			center = new LatLng(location.getLatitude(), location.getLongitude());
			// Moving the center also makes each existing shape visible, which undoes the hidden
			// state set when addToMap had no location.
			if (shadowCircle != null) {
				shadowCircle.setCenter(center);
				shadowCircle.setVisible(true);
			}
			if (ringCircle != null) {
				ringCircle.setCenter(center);
				ringCircle.setVisible(true);
			}
			if (labelMarker != null) {
				double labelLat = center.latitude + radiusMeters / METERS_PER_DEGREE_LATITUDE;
				labelMarker.setPosition(new LatLng(labelLat, center.longitude));
				labelMarker.setVisible(true);
			}
		}

		// The circle colors are not changed
		public void setCircleColor(int color) {}
	}

}
