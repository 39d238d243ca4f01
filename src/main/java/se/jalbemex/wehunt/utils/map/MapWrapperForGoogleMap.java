/*
 * Wraps a GoogleMap behind the MapWrapper interface, mostly passing calls straight through. The
 * static registry hands out one wrapper per map, so marker contexts and camera listeners added
 * through any holder land in the same wrapper. Markers can carry a context object, kept in a
 * concurrent map beside the map's own markers. The camera listener list fans out the map's single
 * camera callback. onStop and onStart pair up to switch the my-location layer off and back on, and
 * destroy removes the wrapper from the registry and drops its state.
 */
package se.jalbemex.wehunt.utils.map;

import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The MapWrapper of a GoogleMap. One wrapper per map, so every holder of the same map shares the
 * marker contexts and camera listeners.
 */
public class MapWrapperForGoogleMap implements MapWrapper
{
	/**
	 * Guarded by the class lock, which both the static getter and destroy take.
	 */
	public static final Map<GoogleMap, MapWrapperForGoogleMap> wrappers = new WeakHashMap<>();

	public GoogleMap map;
	public final ConcurrentHashMap<Marker, Object> markerContexts = new ConcurrentHashMap<>();
	/**
	 * Copy-on-write, so onCameraChange loops over a snapshot and a listener added during a
	 * callback does not disturb the loop.
	 */
	public final CopyOnWriteArrayList<GoogleMap.OnCameraChangeListener> cameraChangeListeners = new CopyOnWriteArrayList<>();
	/**
	 * Whether the my-location layer was on when the map was stopped, so onStart can turn it back on.
	 */
	public boolean myLocationEnabledBeforeStop;

	public MapWrapperForGoogleMap(GoogleMap map)
	{
		this.map = map;
	}

	/**
	 * Synchronized, so two callers asking for the same map at once get the same wrapper.
	 */
	public static synchronized MapWrapperForGoogleMap getMapWrapperForGoogleMap(GoogleMap map)
	{
		MapWrapperForGoogleMap wrapper = wrappers.get(map);
		if (wrapper == null)
		{
			wrapper = new MapWrapperForGoogleMap(map);
			wrappers.put(map, wrapper);
		}
		return wrapper;
	}

	/**
	 * The map takes one camera change listener; the wrapper hands each change to all added ones.
	 */
	public void addOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener)
	{
		cameraChangeListeners.add(listener);
		// After the first add, setting the map's listener again changes nothing, since it always
		// points at onCameraChange. A listener added twice is called twice.
		map.setOnCameraChangeListener(this::onCameraChange);
	}

	public final void onCameraChange(CameraPosition position)
	{
		for (GoogleMap.OnCameraChangeListener listener : cameraChangeListeners)
			listener.onCameraChange(position);
	}

	@Override
	public Location getMyLocation()
	{
		return map.getMyLocation();
	}

	@Override
	public void moveCamera(CameraUpdate cameraUpdate)
	{
		map.moveCamera(cameraUpdate);
	}

	@Override
	public void setMyLocationEnabled(boolean enabled)
	{
		map.setMyLocationEnabled(enabled);
	}

	@Override
	public boolean isMyLocationEnabled()
	{
		return map.isMyLocationEnabled();
	}

	@Override
	public CameraPosition getCameraPosition()
	{
		return map.getCameraPosition();
	}

	@Override
	public Projection getProjection()
	{
		return map.getProjection();
	}

	@Override
	public GroundOverlay addGroundOverlay(GroundOverlayOptions options)
	{
		return map.addGroundOverlay(options);
	}

	@Override
	public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter)
	{
		map.setInfoWindowAdapter(adapter);
	}

	@Override
	public Polygon addPolygon(PolygonOptions options)
	{
		return map.addPolygon(options);
	}

	@Override
	public Circle addCircle(CircleOptions options)
	{
		return map.addCircle(options);
	}

	@Override
	public Polyline addPolyline(PolylineOptions options)
	{
		return map.addPolyline(options);
	}

	@Override
	public Marker addMarker(MarkerOptions options, Object context)
	{
		Marker marker = map.addMarker(options);
		// The map may return null; a context is stored only for a real marker and a non-null
		// context.
		if (marker != null && context != null)
			markerContexts.put(marker, context);
		return marker;
	}

	@Override
	public void setContextForMarker(Object context, Marker marker)
	{
		if (marker == null)
			return;
		// Passing a null context removes the marker's entry.
		if (context == null)
			markerContexts.remove(marker);
		else
			markerContexts.put(marker, context);
	}

	@Override
	public Object getContextForMarker(Marker marker)
	{
		return marker == null ? null : markerContexts.get(marker);
	}

	@Override
	public void snapshot(GoogleMap.SnapshotReadyCallback callback)
	{
		map.snapshot(callback);
	}

	@Override
	public void removeMarker(Marker marker)
	{
		if (marker == null)
			return;
		// The context entry is dropped along with the marker, so the context map does not keep
		// removed markers.
		markerContexts.remove(marker);
		marker.remove();
	}

	@Override
	public void onPause()
	{
	}

	/**
	 * The my-location layer is turned off while the map is not shown and back on at onStart.
	 */
	@Override
	public void onStop()
	{
		// Recorded even when false, so a stop with the layer off leaves onStart nothing to
		// restore.
		myLocationEnabledBeforeStop = map.isMyLocationEnabled();
		if (myLocationEnabledBeforeStop)
			map.setMyLocationEnabled(false);
	}

	@Override
	public void onStart()
	{
		if (myLocationEnabledBeforeStop)
			map.setMyLocationEnabled(true);
		// Reset so that a second onStart with no stop in between does not turn the layer on again.
		myLocationEnabledBeforeStop = false;
	}

	/**
	 * Forgets the marker contexts and listeners and unhooks the map; the map objects stay on it.
	 */
	@Override
	public void destroy()
	{
		synchronized (MapWrapperForGoogleMap.class)
		{
			wrappers.remove(map);
		}
		markerContexts.clear();
		cameraChangeListeners.clear();
		// Unhooks the map from onCameraChange, so no further changes are handed on.
		map.setOnCameraChangeListener(null);
	}
}
