/*
 * Hosts a Google Map inside a child SupportMapFragment and connects it to the app's map-object
 * layer. Calling load initializes the Maps SDK with the latest renderer; its callback runs
 * initSupportMap, which asks the child fragment for its map asynchronously and passes the result
 * through attachMap to configureMap. configureMap stores the map, sets listeners and map type, and
 * builds the wrapper, the MapObjectsManager, the POI and polygon handlers and two providers before
 * notifying the caller. The public fields stay null until that chain finishes, and isReady reports
 * whether it has.
 */
package se.jalbemex.wehunt.huntreports.map;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.map.MapHuntAreaBordersMapObjectsProvider;
import se.jalbemex.wehunt.map.MapPoIHandler;
import se.jalbemex.wehunt.map.MapPolyHandler;
import se.jalbemex.wehunt.map.components.PoINameSignMapObjectsProvider;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.utils.map.MapObjectsManager;
import se.jalbemex.wehunt.utils.map.MapWrapperForGoogleMap;

public class MapFragment extends Fragment {

    public MapObjectsManager mapObjectsManager;
    public MapPoIHandler poiHandler;
    public GoogleMap map;
    public SupportMapFragment supportFragment;
    public WeHuntPreferences preferences = WeHuntPreferences.instance();
    public PoINameSignMapObjectsProvider poiNameSignMapObjectsProvider;
    public MapWrapperForGoogleMap googleMapWrapper;
    public MapPolyHandler polyHandler;
    public MapHuntAreaBordersMapObjectsProvider huntAreaBordersMapObjectsProvider;

    public MapFragment() {
        super(R.layout.fragment_map);
    }

    /**
     * Precondition: isReady() must be true, because map stays null until configureMap has run.
     */
    public LatLng getPosition() {
        return map.getCameraPosition().target;
    }

    public boolean isReady() {
        return map != null;
    }

    public GoogleMap getMap() {
        return map;
    }

    public void load(OnMapReadyListener onMapReady) {
        // The renderer callback starts the child-map lookup, so nothing map-related exists until
        // both asynchronous steps complete.
        MapsInitializer.initialize(getContext(), MapsInitializer.Renderer.LATEST, renderer -> initSupportMap(onMapReady, renderer));
    }

    @Override
    public void onDestroy() {
        if (mapObjectsManager != null) {
            mapObjectsManager = null;
        }
        if (googleMapWrapper != null) {
            googleMapWrapper.destroy();
            googleMapWrapper = null;
        }
        super.onDestroy();
    }

    public final void attachMap(OnMapReadyListener onMapReady, GoogleMap map) {
        configureMap(map, onMapReady);
    }

    public final void initSupportMap(OnMapReadyListener onMapReady, MapsInitializer.Renderer renderer) {
        FragmentManager fm = getChildFragmentManager();
        // The layout R.layout.fragment_map must hold a SupportMapFragment with id R.id.map;
        // otherwise the cast or the getMapAsync call fails.
        supportFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
        supportFragment.getMapAsync(googleMap -> attachMap(onMapReady, googleMap));
    }

    public final void configureMap(GoogleMap map, OnMapReadyListener onMapReady) {
        this.map = map;
        // Marker clicks are consumed so the default marker behaviour does not run
        this.map.setOnMarkerClickListener(MapFragment::consumeMarkerClick);

        // Null listeners remove any polygon, map or my-location click handling left on this map.
        this.map.setOnPolygonClickListener(null);
        this.map.setOnMapClickListener(null);
        this.map.setOnMyLocationClickListener(null);

        this.map.setMapType(preferences.getMapType().getValue());

        googleMapWrapper = MapWrapperForGoogleMap.getMapWrapperForGoogleMap(this.map);

        // The manager wraps the map and must exist before the handlers and providers, which are
        // all built on it.
        mapObjectsManager = new MapObjectsManager(googleMapWrapper);
        mapObjectsManager.setVisible(true);

        poiHandler = new MapPoIHandler(mapObjectsManager);
        polyHandler = new MapPolyHandler(mapObjectsManager);

        huntAreaBordersMapObjectsProvider = new MapHuntAreaBordersMapObjectsProvider();
        huntAreaBordersMapObjectsProvider.init();
        mapObjectsManager.addMapObjectsProvider(huntAreaBordersMapObjectsProvider);

        poiNameSignMapObjectsProvider = new PoINameSignMapObjectsProvider();
        mapObjectsManager.addMapObjectsProvider(poiNameSignMapObjectsProvider);

        // The listener fires last, so every field above is set when the caller receives this
        // fragment.
        onMapReady.onMapReady(this);
    }

    /**
     * Static so it can be passed as a method reference; the marker argument is ignored.
     */
    public static boolean consumeMarkerClick(Marker marker) {
        return true;
    }

    public static boolean consumeMarkerInfoClick(Marker marker) {
        return true;
    }

    public interface OnMapReadyListener {
        void onMapReady(MapFragment mapFragment);
    }
}
