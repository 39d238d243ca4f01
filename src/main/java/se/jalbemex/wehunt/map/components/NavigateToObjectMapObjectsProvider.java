/*
 * Draws a dashed navigation line from the user's position to one tracked target, a PoI or GPS
 * device, plus a label marker with the target's name and distance. The provider owns a single
 * NavigationMapObject and hands it to the map through getMapObjects; startTracking and
 * stopTracking set or clear its target. User position arrives through the
 * HunterLocationManagerHunterLocationChanged notification, and PoI moves arrive through a property
 * listener; both lead into update(), which rebuilds the line and the marker. Nothing is drawn
 * until the map has called addToMap, since update() needs the stored MapWrapper reference.
 */
package se.jalbemex.wehunt.map.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.briririx.utils.UIUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.pois.PoI;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.model.HuntGPSDevice;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.utils.FormattingHelper;
import se.jalbemex.wehunt.utils.map.MapObject;
import se.jalbemex.wehunt.utils.map.MapObjectsProvider;
import se.jalbemex.wehunt.utils.map.MapWrapper;

public class NavigateToObjectMapObjectsProvider extends MapObjectsProvider
{
	public static class NavigationMapObject implements MapObject, PropertyChangeListener
    {
        /**
         * The tracked object; setObject admits only null, PoI, HuntGPSDevice or GPSDevice.
         */
        public Object target = null;
		/**
		 * Label marker at the target, recreated on every update() because its text holds the
		 * distance.
		 */
		public Marker marker;
		public Polyline navigationLine;
		/**
		 * Set by addToMap and cleared by removeFromMap; while null, update() draws nothing new.
		 */
		public WeakReference<MapWrapper> mapWrapperRef;
		/**
		 * Last user position used for drawing; update() fills it from HunterLocationManager when
		 * it is null.
		 */
		public Location userLocation;

        /**
         * Redraws only when the position moved more than 1e-8 degrees in latitude or longitude;
         * for example, a latitude change from 59.00000000 to 59.000000005 (5e-9) is ignored and
         * the old location is kept.
         */
        public void setLocation(Location newUserLocation)
        {
			// The first fix is always taken, since there is nothing to compare it against.
			if (userLocation==null)
			{
				userLocation = newUserLocation;
				update();
				return;
			}

        	if (Math.abs(userLocation.getLatitude()-newUserLocation.getLatitude())>0.00000001
        		|| Math.abs(userLocation.getLongitude()-newUserLocation.getLongitude())>0.00000001)
        	{
        		userLocation = newUserLocation;
        		update();
        	}
        }

        public Object getObject()
        {
        	return target;
        }

        /**
         * Swaps the tracked target. Objects of other types are ignored and leave the current
         * target untouched. A PoI target gets a location listener, which is first removed from the
         * old PoI so that only the current PoI triggers redraws. Devices get no listener, so their
         * moves appear only on the next update().
         */
        public void setObject(Object object)
        {
        	if (object!=null && !(object instanceof PoI) && !(object instanceof HuntGPSDevice) && !(object instanceof GPSDevice))
        	{
        		return;
        	}

        	if (target!=null && target instanceof PoI)
        	{
	        	((PoI)target).removePropertyChangeListenerForProperty("location",this);
        	}

        	target = object;

        	if (target!=null && target instanceof PoI)
        	{
	        	((PoI)target).addPropertyChangeListener("location",this);
        	}
			update();
        }

		/**
		 * Fired by the tracked PoI's location property.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
			update();
		}

		/**
		 * Brings the line and marker up to date with the target, user location and map. The line
		 * is created once, after that only its points are replaced, and it is removed when the
		 * target or location is gone. The marker is always removed and is rebuilt only when
		 * everything is present.
		 */
		public final void update()
		{
			if (userLocation==null)
			{
				userLocation = HunterLocationManager.instance().getUserLocation();
			}

			if (navigationLine==null)
			{
				if (target!=null && userLocation!=null && mapWrapperRef!=null)
				{
					// A new line starts at the user, and the target point is appended below; it is
					// blue, width 7, drawn at z-index 13.
					PolylineOptions poptions = new PolylineOptions().add(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()))
							.color(Color.BLUE)
							.zIndex(13)
							.width(7);

					// Repeating pattern of a 20 pixel gap followed by a 30 pixel dash.
					List<PatternItem> PATTERN_DASHED = Arrays.asList(
							new Gap(20), new Dash(30));
					// HuntGPSDevice is tested before GPSDevice, so an object matching both is
					// placed by the first entry of getLocations(); the same order is used for the
					// line points, the marker position and the label distance.
					if (target instanceof PoI)
					{
						poptions.add(new LatLng(((PoI)target).getLocation().getLatitude(),((PoI)target).getLocation().getLongitude()));
					}
					else if (target instanceof HuntGPSDevice)
					{
						poptions.add(new LatLng((((HuntGPSDevice)target).getLocations().get(0)).getLatitude(),(((HuntGPSDevice)target).getLocations().get(0)).getLongitude()));
					}
					else if (target instanceof GPSDevice)
					{
						poptions.add(new LatLng((((GPSDevice)target).getLocation()).getLatitude(),(((GPSDevice)target).getLocation()).getLongitude()));
					}
					navigationLine = mapWrapperRef.get().addPolyline(poptions);
					navigationLine.setPattern(PATTERN_DASHED);
				}
			}
			else
			{
				// Clearing the target or the user location removes the line; the next update()
				// with both present creates it anew.
				if (target==null || userLocation==null)
				{
					navigationLine.remove();
					navigationLine = null;
				}
				else
				{
					// A two-point list, user first, replaces the line's points instead of building
					// a new polyline.
					ArrayList<LatLng> points = new ArrayList();

					points.add(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
					if (target instanceof PoI)
					{
						points.add(new LatLng(((PoI)target).getLocation().getLatitude(),((PoI)target).getLocation().getLongitude()));
					}
					else if (target instanceof HuntGPSDevice)
					{
						points.add(new LatLng((((HuntGPSDevice)target).getLocations().get(0)).getLatitude(),(((HuntGPSDevice)target).getLocations().get(0)).getLongitude()));
					}
					else if (target instanceof GPSDevice)
					{
						points.add(new LatLng((((GPSDevice)target).getLocation()).getLatitude(),(((GPSDevice)target).getLocation()).getLongitude()));
					}

					navigationLine.setPoints(points);
				}
			}

			// The marker is dropped before the guard below, so it disappears even when the target
			// or map is gone.
			if (marker!=null)
			{
				marker.remove();
				marker = null;
			}

			if (target!=null && userLocation!=null && mapWrapperRef!=null)
			{
				// The label is rendered fresh to show the current distance; userLocation is
				// non-null here, which createLabelBitmap relies on.
				Bitmap bitmap=createLabelBitmap();

				int width = bitmap.getWidth();
				// The horizontal anchor puts the point 14dp from the label's left edge, and
				// vertical 1 puts it at the bottom; for example, a 280px-wide label at 2 pixels
				// per dip gives 28 / 280 = 0.1.
				float anchor = (((float) UIUtils.dipsToPixels(WeHuntApplication.getContext(), 14)) / width);
				MarkerOptions options = new MarkerOptions();
				options.anchor(anchor, 1);
				if (target instanceof PoI) {
					options.position(new LatLng(((PoI)target).getLocation().getLatitude(), ((PoI)target).getLocation().getLongitude()));
				}
				else if (target instanceof HuntGPSDevice) {
					options.position(new LatLng((((HuntGPSDevice)target).getLocations().get(0)).getLatitude(),(((HuntGPSDevice)target).getLocations().get(0)).getLongitude()));
				}
				else if (target instanceof GPSDevice) {
					options.position(new LatLng((((GPSDevice)target).getLocation()).getLatitude(),(((GPSDevice)target).getLocation()).getLongitude()));
				}
				options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

				marker = mapWrapperRef.get().addMarker(options,this);
			}
		}

		@Override
		public void addToMap(MapWrapper mapWrapper)
		{
			// Only a weak reference is kept, so this object does not keep the map from being
			// collected.
			mapWrapperRef = new WeakReference<MapWrapper>(mapWrapper);
			update();
		}


		@Override
		public void removeFromMap(MapWrapper mapWrapper)
		{
			// Detaches the PoI listener; the target itself stays set.
			if (target!=null && target instanceof PoI)
			{
				((PoI)target).removePropertyChangeListenerForProperty("location",this);
			}
			if (navigationLine!=null)
			{
				navigationLine.remove();
				navigationLine = null;
			}
			if (marker!=null)
			{
				marker.remove();
				marker = null;
			}
			if (mapWrapperRef!=null)
			{
				mapWrapperRef = null;
			}
		}

		/**
		 * Renders the name and distance layout off-screen into a bitmap. It inflates into a
		 * detached RelativeLayout, fills the two labels, measures, lays out, and then draws onto
		 * an ARGB_8888 canvas. The distance is Location.distanceTo in meters, formatted by
		 * FormattingHelper.
		 */
		private Bitmap createLabelBitmap()
		{
			LayoutInflater inflater = (LayoutInflater)WeHuntApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			RelativeLayout layout = new RelativeLayout(WeHuntApplication.getContext());
			inflater.inflate(R.layout.framented_navigatewithmarker, layout, true);

			TextView nameLabelTextView = (TextView)layout.findViewById(R.id.nameLabelTextView);
			TextView distanceLabelTextView = (TextView)layout.findViewById(R.id.distanceLabelTextView);

			if (target instanceof PoI) {
				nameLabelTextView.setText(((PoI) target).getName());
				distanceLabelTextView.setText(FormattingHelper.formatDistanceMeters(userLocation.distanceTo(((PoI) target).getLocation())));
			}
			else if (target instanceof HuntGPSDevice) {
				nameLabelTextView.setText(((HuntGPSDevice) target).getName());
				distanceLabelTextView.setText(FormattingHelper.formatDistanceMeters(userLocation.distanceTo(((HuntGPSDevice) target).getLocations().get(0))));
			}
			else if (target instanceof GPSDevice) {
				nameLabelTextView.setText(((GPSDevice) target).getName());
				distanceLabelTextView.setText(FormattingHelper.formatDistanceMeters(userLocation.distanceTo(((GPSDevice) target).getLocation())));
			}

			layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// Unspecified specs let the view take its wrap-content size; without measure and
			// layout the measured width and height stay zero, and createBitmap rejects a zero
			// size.
			layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

			Bitmap bitmap = Bitmap.createBitmap(
							layout.getMeasuredWidth(),
							layout.getMeasuredHeight(),
							Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			layout.draw(canvas);

			return bitmap;
        }

    }

    /**
     * The single map object this provider exposes; getMapObjects wraps it in a new set on each
     * call.
     */
    public final NavigationMapObject navigationMapObject = new NavigationMapObject();

	public Set<HuntGPSDevice> trackedDevices;

    public NavigateToObjectMapObjectsProvider()
    {
        //Observe device location
		NSNotificationCenter.defaultCenter().addObserver(this,
				new NSSelector("locationChanged", new Class[] { NSNotification.class }),
				"HunterLocationManagerHunterLocationChanged", null);
    }

    public Object getCurrentObject()
    {
        return navigationMapObject.getObject();
    }


    @Override
    public CopyOnWriteArraySet<MapObject> getMapObjects()
    {
		CopyOnWriteArraySet<MapObject> markers = new CopyOnWriteArraySet<MapObject>();
		markers.add(navigationMapObject);

		return markers;
    }

    /**
     * Ignores the notification payload and reads the current position from HunterLocationManager.
     */
    public void locationChanged(NSNotification notification)
    {
    	navigationMapObject.setLocation(HunterLocationManager.instance().getUserLocation());
    }

	public void startTracking(Object target)
	{
		navigationMapObject.setObject(target);
	}

	public void stopTracking()
	{
		navigationMapObject.setObject(null);
	}

	/**
	 * Forces a redraw; device targets, which have no listener, get their line and marker moved
	 * only this way or on a user location change.
	 */
	public void updateNavigationMapObjectNavigationLine()
	{
		navigationMapObject.update();
	}

}
