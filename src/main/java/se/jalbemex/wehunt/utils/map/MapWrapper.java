/*
 * Map operations that map objects and their owners call: camera and projection, the device
 * location layer, adding shapes, overlays and markers, attaching a context object to a marker,
 * snapshots and lifecycle calls. Because MapObject implementations receive this interface rather
 * than a concrete map, they can draw themselves on any implementation.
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

public interface MapWrapper 
{
	Location getMyLocation();
	void moveCamera(CameraUpdate cameraUpdate);
	
	void setMyLocationEnabled(boolean enabled);
	boolean isMyLocationEnabled();
	
	CameraPosition getCameraPosition();
	Projection getProjection();
	GroundOverlay addGroundOverlay(GroundOverlayOptions options);
	
	void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter);
	
	Polygon addPolygon(PolygonOptions options);
	Circle addCircle(CircleOptions options);
	Polyline addPolyline(PolylineOptions options);
	/**
	 * The context object given here is the one set and read back by setContextForMarker and
	 * getContextForMarker.
	 */
	Marker addMarker(MarkerOptions options, Object context);

    void setContextForMarker(Object context, Marker marker);
    Object getContextForMarker(Marker marker);
	
	void snapshot(GoogleMap.SnapshotReadyCallback callback);
	void removeMarker(Marker marker);

    /**
     * Lifecycle calls that the owner of the map passes on; destroy belongs at the end of use.
     */
    void onPause();
    void onStop();
    void onStart();
    void destroy();
}
