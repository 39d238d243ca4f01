/*
 * Draws, for each hunt GPS device, a dotted map line from its latest reported fix to a point
 * projected ahead along its estimated course. The outer class listens for device-location
 * notifications, remembers each device by id and creates one inner extrapolator per id. Each
 * extrapolator listens to the same notification and keeps only updates for its own device. It
 * smooths speed and bearing from successive fixes on a background thread, projects a destination
 * on a sphere, and updates its polyline on the UI thread. The outer destroy tears down every
 * extrapolator and its line.
 */
package se.jalbemex.wehunt.overseer;

import static java.lang.Math.PI;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

import AccessChecks.StringUtils;

import android.graphics.Color;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.briririx.connect.security.SecurityManager;
import com.briririx.utils.UIUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.devices.model.HuntGPSDevice;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.utils.map.MapWrapper;

public class HuntGPSLocationsOverseer
{
	public static final float MIN_DISTANCE = 10f; // min distance in meters before start drawing the extrapolated polyline

	public static final int EXTRAPOLATE_SECONDS = 30; // number of seconds to extrapolate

	public MapWrapper mapWrapper;
	/**
	 * Latest device object seen for each device id, replaced on every location notification for
	 * that id.
	 */
	public final ConcurrentHashMap<String, HuntGPSDevice> devicesById = new ConcurrentHashMap<>();
	/**
	 * At most one extrapolator per device id, created the first time that id appears and only
	 * removed by destroy.
	 */
	public final ConcurrentHashMap<String, HuntGPSLocationExtrapolator> extrapolatorsById = new ConcurrentHashMap<>();

	public final ConcurrentHashMap<String,Location> locationsById = new ConcurrentHashMap<>();

	public HuntGPSLocationsOverseer(MapWrapper mapWrapper)
	{
		super();
		this.mapWrapper = mapWrapper;
		// The selector names the handler by string, so renaming either handler method or changing
		// its single NSNotification parameter silently stops delivery.
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntGPSDeviceLocationChanged", new Class[] { NSNotification.class }), "HuntGPSDeviceLocationChanged", null);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleActiveGroupChangedNotification", new Class[] { NSNotification.class }), "HuntDataManagerActiveGroupChanged", null);
	}

	public final void clearLocations()
	{
		locationsById.clear();
	}

	/**
	 * The observer is removed before the extrapolators are destroyed and cleared, so no
	 * notification can add a new extrapolator to the emptied map.
	 */
	public void destroy()
	{
		clearLocations();
		NSNotificationCenter.defaultCenter().removeObserver(this);
		for (HuntGPSLocationExtrapolator extrapolator : extrapolatorsById.values()) {
			extrapolator.destroy();
		}
		extrapolatorsById.clear();
		mapWrapper = null;
	}

	public void handleActiveGroupChangedNotification(NSNotification notification)
	{
		clearLocations();
	}

	/**
	 * Per-device state for one projected line; latestLocation, previousLocation, speed and bearing
	 * are read and written under this object's monitor on the background path.
	 */
	public class HuntGPSLocationExtrapolator
	{
		public HuntGPSDevice device;

		public Double speed = null;
		public Double bearing = null; // degrees, not radians

		public Location latestLocation; // device.getLocations()[0]
		public Location previousLocation; // latestLocation of the previous update
		public Location extrapolatedLocation;

		public Polyline polyline = null;

		public HuntGPSLocationExtrapolator(HuntGPSDevice device)
		{
			this.device = device;
			NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntGPSDeviceLocationChanged", new Class[] { NSNotification.class }), "HuntGPSDeviceLocationChanged", null);
		}

		/**
		 * Has no device and registers no observer, so it never reacts to location notifications.
		 */
		public HuntGPSLocationExtrapolator()
		{
		}

		/**
		 * Averages angles as unit vectors so wrap-around is handled: 350 and 10 give cos sums near
		 * 1.97 and sin sums of 0, so atan2 returns 0 rather than 180; the result lies in [-180,
		 * 180].
		 */
		public final double averageAngle(double... angles){
			double x = 0;
			double y = 0;

			for (double angle : angles) {
				x += cos(toRadians(angle) );
				y += sin(toRadians(angle) );
			}

			double angleRadians = atan2(y, x);

			return toDegrees(angleRadians);
		}

		/**
		 * Only acts when a previous fix exists and is strictly older than the latest one, which
		 * also keeps the time difference in the speed division above zero.
		 */
		public final void updateMotionEstimate(){
			if(previousLocation != null && previousLocation.getTime() < latestLocation.getTime()){
				Float bearing = latestLocation.getBearing();
				// Metres per second from the two fixes, e.g. 50 m between fixes 5000 ms apart
				// gives 10 m/s.
				float speed = previousLocation.distanceTo(latestLocation) / ( (float) (latestLocation.getTime() - previousLocation.getTime()) / 1000 );

				// A reported bearing of exactly 0 is treated as missing and replaced by the
				// bearing from the previous fix to the latest, which lies in [-180, 180].
				if(bearing == 0f){
					// no bearing information so lets calculate estimated bearing of device
					bearing = previousLocation.bearingTo(latestLocation);
				}

				// Low-Pass Filter to use averages to make the estimations smoother
				if(this.speed == null){
					this.speed = (double) speed;
				}else{
					// Weights the old estimate 4 to 1, e.g. old 10 m/s and new 15 m/s give (40 +
					// 15) / 5 = 11 m/s.
					double multiplier = 4d;
					this.speed = (this.speed * multiplier + speed) / (multiplier + 1);
				}

				if(this.bearing == null){
					this.bearing = (double) bearing;
				}else{
					// Unlike speed, the bearing is the equal-weight circular mean of the old
					// estimate and the new bearing.
					this.bearing = averageAngle(this.bearing, bearing);
				}
			}
		}

		public void destroy()
		{
			if(polyline != null) {
				polyline.remove();
				polyline = null;
			}

			NSNotificationCenter.defaultCenter().removeObserver(this);
		}

		/**
		 * Returns null until a latest fix and both motion estimates exist.
		 */
		public Location extrapolate(long secondsAheadInTime){

			if(latestLocation == null || bearing == null || speed == null){
				return null;
			}

			// Projection time counts from the fix, not from now: a fix 4 s old with 30 s requested
			// gives 34 s.
			long secondsAhead = (long) ((System.currentTimeMillis() - latestLocation.getTime()) / 1000d + secondsAheadInTime);

			// Returns null when the fix's timestamp is below 30000 ms or the projected distance is
			// under MIN_DISTANCE, e.g. 0.2 m/s for 34 s gives 6.8 m, so nothing is drawn.
			if(latestLocation.getTime() < 30000 || speed * secondsAhead < MIN_DISTANCE){
				return null;
			}

			double distance = speed * secondsAhead;
			LatLng startLocation = new LatLng(latestLocation.getLatitude(), latestLocation.getLongitude());
			LatLng estimatedPosition = destinationPoint(startLocation, distance, bearing);

			Location extrapolatedLocation = new Location("HuntGPSLocationExtrapolator");
			extrapolatedLocation.setLongitude(estimatedPosition.longitude);
			extrapolatedLocation.setLatitude(estimatedPosition.latitude);

			// The timestamp is now plus the whole projection span, including the fix's age.
			long timeInMillis = (secondsAhead * 1000) + System.currentTimeMillis();
			extrapolatedLocation.setTime(timeInMillis);

			return extrapolatedLocation;
		}

		/**
		 * Great-circle destination on a sphere of radius 6371 km from a start point, a distance
		 * and a bearing in degrees clockwise from north.
		 */
		public final LatLng destinationPoint(LatLng initialPosition, double distanceInMeters, double bearingDegrees)
		{
			final int EARTH_RADIUS_METERS = 6371000;

			double lat = initialPosition.latitude;
			double lon = initialPosition.longitude;

			// Angular distance in radians, e.g. 6371 m gives 0.001.
			double r_d = distanceInMeters / EARTH_RADIUS_METERS;
			double theta = toRadians(bearingDegrees);

			double phi1 = toRadians(lat);
			double lambda1 = toRadians(lon);

			double sinLat1 = sin(phi1);
			double cosLat1 = cos(phi1);

			double sinR = sin(r_d);
			double cosR = cos(r_d);

			// Compute latitude of destination point:
			double phi2 = asin(sinLat1 * cosR + cosLat1 * sinR * cos(theta));

			// Compute longitude of destination point:
			double lambda2 = lambda1 + atan2( sin(theta) * sinR * cosLat1, cosR - sinLat1 * sin(phi2) );

			// Normalize longitude to [-180, 180]
			double normalizedLon = ((lambda2 + 3 * PI) % (2 * PI)) - PI;

			// The normalization maps longitude into [-180, 180), e.g. 190 degrees becomes (190 +
			// 540) mod 360 - 180 = -170.
			return new LatLng(Math.toDegrees(phi2), Math.toDegrees(normalizedLon));
		}

		public final void drawOnUiThread(){
			WeHuntApplication.runOnUIThread(() -> {
				// Without both endpoints any existing line is removed, so a failed projection
				// clears the map.
				if(latestLocation == null || extrapolatedLocation == null){
					if(polyline != null){
						polyline.remove();
						polyline = null;
					}

					return;
				}

				try {

					LatLng startPos = new LatLng(latestLocation.getLatitude(), latestLocation.getLongitude());
					LatLng endPos = new LatLng(extrapolatedLocation.getLatitude(), extrapolatedLocation.getLongitude());

					// An existing line is reused by replacing its two points instead of creating a
					// new polyline on each update.
					if (polyline != null) {
						List<LatLng> points = polyline.getPoints();

						points.clear();
						points.add(startPos);
						points.add(endPos);

						polyline.setPoints(points);

						return;
					}

					int borderWidthDips = UIUtils.dipsToPixels(WeHuntApplication.getContext(), 1);

					PolylineOptions polylineOptions = new PolylineOptions();
					polylineOptions.width(UIUtils.dipsToPixels(WeHuntApplication.getContext(), borderWidthDips));

					int color = ContextCompat.getColor(WeHuntApplication.getContext(), R.color.colorHuntGPSAccuracySignal);
					// The device's own hex colour overrides the default resource colour when
					// present.
					String colorHex = device.getColor();
					if (colorHex != null) {
						color = Color.parseColor(colorHex);
					}
					polylineOptions.color(color);
					polylineOptions.add(startPos);
					polylineOptions.add(endPos);
					// zIndex 10 keeps the line above map items with lower z-index values.
					polylineOptions.zIndex(10);

					// Skapa ett intervall av prickar
					List<PatternItem> pattern = Arrays.asList(
							new Gap(borderWidthDips), // Avstånd mellan prickar
							new Dot()            // Själva prickarna
					);


					// The pattern is applied only if the map returned a polyline.
					polyline = mapWrapper.addPolyline(polylineOptions);

					if (polyline != null) {
						polyline.setPattern(pattern);
					}

				}catch (Exception e){
					// Map errors and Color.parseColor rejecting a malformed colour string are
					// recorded rather than thrown from the UI thread.
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			});
		}

		public void handleHuntGPSDeviceLocationChanged(NSNotification notification)
		{
			// With experimental features off or an unusable notification, any drawn line and its
			// projected point are discarded.
			if (!WeHuntPreferences.instance().getExperimentalFeatures() || notification == null || notification.object() == null || !(notification.object() instanceof HuntGPSDevice))
			{
				if(polyline != null) {
					polyline.remove();
					polyline = null;
					extrapolatedLocation = null;
				}
				return;
			}

			HuntGPSDevice newDevice = (HuntGPSDevice) notification.object();
			// Every extrapolator receives every device's notification, so updates for other device
			// ids are ignored here.
			if(device == null || device.getDeviceId() == null || !device.getDeviceId().equals(newDevice.getDeviceId())){
				return;
			}

			device = newDevice;
			// Assumes index 0 holds the newest fix.
			if(newDevice.getLocations() != null && device.getLocations().size() > 0){
				synchronized (this) {
					latestLocation = device.getLocations().get(0); // we assume this always has the latest timestamp is the order of the array
				}
			}

			// Fixes older than 5 s are ignored, so a stale device stops producing new projections.
			long fiveSecondsAgoInMillis = System.currentTimeMillis() - 5000;

			if(latestLocation == null || latestLocation.getTime() <= fiveSecondsAgoInMillis){
				// no new location update.. do nothing
				return;
			}

			// Throttles work to fixes more than 1 s newer than the last processed one.
			if(previousLocation == null || previousLocation.getTime() < latestLocation.getTime() - 1000){
				WeHuntApplication.runOnBackgroundThread(() -> {
					synchronized (HuntGPSLocationExtrapolator.this) {
						// Rechecked under the lock because another queued task may already have
						// processed an equally recent fix.
						if(previousLocation != null && previousLocation.getTime() >= latestLocation.getTime() - 1000){
							return;
						}
						updateMotionEstimate();
						extrapolatedLocation = extrapolate(EXTRAPOLATE_SECONDS);

						drawOnUiThread();

						// Set after the estimate and projection so updateMotionEstimate compares
						// the new fix against the one processed before it.
						previousLocation = latestLocation;
					}

				}, true);
			}

		}

	}

	public void handleHuntGPSDeviceLocationChanged(NSNotification notification)
	{
		if (notification == null || notification.object() == null || !(notification.object() instanceof HuntGPSDevice))
		{
			return;
		}

		HuntGPSDevice huntGPSDevice = (HuntGPSDevice)notification.object();
		// Updates are ignored while no user is signed in or when the device has no id.
		if (SecurityManager.defaultSecurityManager().getUser() == null || StringUtils.isEmpty(huntGPSDevice.getDeviceId()))
		{
			return;
		}

		// Lägg till enheten i den lokala hashmappen
		devicesById.put(huntGPSDevice.getDeviceId(), huntGPSDevice);
		// Only the first notification for an id creates an extrapolator; later ones just refresh
		// devicesById.
		if (!extrapolatorsById.keySet().contains(huntGPSDevice.getDeviceId())) {
			extrapolatorsById.put(huntGPSDevice.getDeviceId(), new HuntGPSLocationExtrapolator(huntGPSDevice));
		}



	}
}
