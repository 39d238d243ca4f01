/*
 * Runs in stages. onViewCreated builds the overlay views, then asks the child SupportMapFragment
 * for the map; the map and its managers appear only in onMapReady. Until then googleMap,
 * mapWrapper and the handlers are null, which is why so many methods check them first. Resume and
 * pause switch live updates and the compass sensor on and off, and store the camera for the next
 * onMapReady. NSNotificationCenter notifications handle active group changes, centring, zooming
 * and preference changes. The tile overlays wait for a map list that is fetched once, first a
 * token and then the list.
 */
package se.jalbemex.wehunt.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCEntity;
import com.briririx.lmmap.LMMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import timber.log.Timber;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.animals.Animal;
import se.jalbemex.wehunt.animals.AnimalDataManager;
import se.jalbemex.wehunt.animals.HuntableAnimal;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.datahandling.pois.CustomPoIType;
import se.jalbemex.wehunt.datahandling.pois.MammalPoIType;
import se.jalbemex.wehunt.datahandling.pois.MomentPoIType;
import se.jalbemex.wehunt.datahandling.pois.PoI;
import se.jalbemex.wehunt.datahandling.pois.PoIManager;
import se.jalbemex.wehunt.datahandling.pois.PoIType;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.model.HuntGPSDevice;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.logging.CrudAction;
import se.jalbemex.wehunt.logging.CrudEvent;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.HCObjectType;
import se.jalbemex.wehunt.map.components.ActionButton;
import se.jalbemex.wehunt.map.components.CheckInOutView;
import se.jalbemex.wehunt.map.components.CurrentLocationProvider;
import se.jalbemex.wehunt.map.components.DevicesLocationsHandler;
import se.jalbemex.wehunt.map.components.DistanceRuler;
import se.jalbemex.wehunt.map.components.HuntGPSLocationsHandler;
import se.jalbemex.wehunt.map.components.HuntPoIInfoWindowAdapter;
import se.jalbemex.wehunt.map.components.MenuSlider;
import se.jalbemex.wehunt.map.components.NavigateToObjectMapObjectsProvider;
import se.jalbemex.wehunt.map.components.PoINameSignMapObjectsProvider;
import se.jalbemex.wehunt.map.components.RadarMapObjectsProvider;
import se.jalbemex.wehunt.map.printing.SelectPrintAreaViewManager;
import se.jalbemex.wehunt.map.printing.model.PrintArea;
import se.jalbemex.wehunt.overseer.HuntGPSLocationsOverseer;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.uicomponents.ViewStack;
import se.jalbemex.wehunt.utils.Permissions;
import se.jalbemex.wehunt.utils.map.MapObjectsManager;
import se.jalbemex.wehunt.utils.map.MapWrapper;
import se.jalbemex.wehunt.utils.map.MapWrapperForGoogleMap;
import se.jalbemex.wehunt.utils.map.tanger.AuthApi;
import se.jalbemex.wehunt.utils.map.tanger.MapFlavor;
import se.jalbemex.wehunt.utils.map.tanger.MapListRequest;
import se.jalbemex.wehunt.utils.map.tanger.MapListResponse;
import se.jalbemex.wehunt.utils.map.tanger.MapSpec;
import se.jalbemex.wehunt.utils.map.tanger.TangerApi;
import se.jalbemex.wehunt.utils.map.tanger.TangerTileProvider;
import se.jalbemex.wehunt.utils.map.tanger.TokenResponse;

/**
 * The main map. Hosts the GoogleMap and joins the map object managers to it: hunt-area borders,
 * PoIs, lines, areas, trails, hunters' and devices' live positions, radar, rangefinder and the
 * navigate-to-object line; the terrain maps, Nordic property borders and legacy premium maps as
 * tile overlays; plus the check-in box, the action button and the zoom/compass menu.
 */
public class WehuntMapFragment extends Fragment implements IHuntMap, MenuSlider.MenuSliderDelegate
{
	/**
	 * The zoom used when centring on a single point, in handleSetCenter and panMapToDeviceWithId.
	 */
	public static final int ZOOM_TO_OBJECT_LEVEL = 15;
	/**
	 * The request codes of PoIType.editPoI and PoIType.viewPoIDetails.
	 */
	public static final int REQUEST_EDIT_POI = 20;
	/**
	 * onActivityResult checks this together with REQUEST_EDIT_POI; RESULT_OK from either reloads
	 * the PoIs.
	 */
	public static final int REQUEST_VIEW_POI = 30;
	/**
	 * Base of both the token request and the map-list request in loadTangerMaps.
	 */
	public static final String TANGER_BASE_URL = "https://maps.tanger.example/";
	/**
	 * Sent as the application in the map-list request.
	 */
	public static final String TANGER_APPLICATION = "wehunt";
	/**
	 * Looked up in the fetched list's overlay_maps to draw the property borders.
	 */
	public static final String PROPERTY_BORDERS_MAP_ID = "property_borders";

	/**
	 * Set in onMapReady, like every map-dependent field below.
	 */
	public GoogleMap googleMap;
	public MapWrapperForGoogleMap mapWrapper;
	/**
	 * Shared drawing layer: the providers registered in onMapReady and both handlers draw through
	 * it.
	 */
	public MapObjectsManager mapObjectsManager;
	public MapPoIHandler poiHandler;
	public MapPolyHandler polyHandler;
	public MapHuntAreaBordersMapObjectsProvider huntAreaBordersMapObjectsProvider;
	public PoINameSignMapObjectsProvider poiNameSignMapObjectsProvider;
	public RadarMapObjectsProvider radarMapObjectsProvider;
	public NavigateToObjectMapObjectsProvider navigateToObjectMapObjectsProvider;
	public DistanceRuler distanceRuler;
	public HuntGPSLocationsHandler huntGPSLocationsHandler;
	public HuntGPSLocationsOverseer huntGPSLocationsOverseer;
	public DevicesLocationsHandler devicesLocationsHandler;

	public CheckInOutView checkInOutView;
	public ActionButton actionButton;
	public MenuSlider menuSlider;
	public ViewStack viewStack;
	public ImageView compassRingImage;
	public CompassSensorListener compassSensorListener;
	/**
	 * Flipped by the compass button; while true, every heading reading turns the camera.
	 */
	public boolean rotateMapWithCompass;

	/**
	 * setMarkerState changes this and the views that depend on it.
	 */
	public MapMarkerState markerState = MapMarkerState.MARKER_STATE_DEFAULT;
	public Menu menu;
	/**
	 * Set to true by the report entry and sent with each new PoI screen as an extra.
	 */
	public boolean animalReportSwitchState;
	/**
	 * 0 after the report entry and R.id.action_add_observation after the sighting entry; sent as
	 * an extra with every new PoI screen.
	 */
	public int addPoiBtnTypePressed;
	/**
	 * Built when the PoI-type dialog opens, in the same order as its items, so an item index picks
	 * its type.
	 */
	public ArrayList<PoIType> poiTypeChoices;
	/**
	 * The number waiting on the phone-permission result; it is cleared once that result arrives.
	 */
	public String pendingCall;

	/**
	 * Created only the first time the legacy premium maps are to be shown.
	 */
	public LMMap lmMap;
	/**
	 * Stays null until a fetch succeeds; a failed fetch leaves it null, so the next
	 * updateTangerMaps that wants maps fetches again.
	 */
	public MapListResponse tangerMaps;
	/**
	 * Stops a second fetch from starting while one is in flight.
	 */
	public boolean loadingTangerMaps;
	/**
	 * The overlays on the map now; each updateTangerMaps removes them and puts new ones in their
	 * place.
	 */
	public TileOverlay terrainMapOverlay;
	public TileOverlay propertyBordersOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this onCreateOptionsMenu is never called, and menu stays null.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_wehunt_map, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		checkInOutView = view.findViewById(R.id.wehunt_map_check_in_out);
		// The check-in box and the action button report back to this fragment.
		checkInOutView.setHuntMap(this);
		actionButton = view.findViewById(R.id.wehunt_map_action_button);
		actionButton.setDelegate(this);
		compassRingImage = view.findViewById(R.id.wehunt_map_compass_ring);
		compassSensorListener = new CompassSensorListener(this);
		viewStack = new ViewStack((RelativeLayout) view.findViewById(R.id.wehunt_map_view_stack), ViewStack.ViewStackPushOrder.ADD_TO_TOP);
		menuSlider = new MenuSlider(requireActivity(), (ViewGroup) view.findViewById(R.id.wehunt_map_root), this);
		// The zoom and compass menu is shown from the start, before the map is ready.
		menuSlider.display();

		SupportMapFragment supportFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.wehunt_map);
		// Returns at once; the managers are built later, in onMapReady.
		supportFragment.getMapAsync(this::onMapReady);
	}

	/**
	 * Builds the managers on the map. Each provider draws through the shared MapObjectsManager, so
	 * that exists first.
	 */
	public void onMapReady(GoogleMap map)
	{
		// The fragment may have been detached before the map arrived; then nothing is built and
		// every map field stays null.
		if (getActivity() == null)
			return;
		googleMap = map;
		googleMap.setMapType(WeHuntPreferences.instance().getMapType().getValue());
		// The blue location dot takes its positions from CurrentLocationProvider, not from the
		// default source.
		googleMap.setLocationSource(new CurrentLocationProvider(getActivity()));
		googleMap.setOnMarkerClickListener(this::onMarkerClick);
		googleMap.setOnInfoWindowClickListener(this::onInfoWindowClick);
		googleMap.setOnMapClickListener(this::onMapClick);
		googleMap.setOnCameraMoveStartedListener(this::onCameraMoveStarted);
		googleMap.setOnCameraIdleListener(this::onCameraIdle);

		// Every manager below works through this wrapper, not through googleMap itself.
		mapWrapper = MapWrapperForGoogleMap.getMapWrapperForGoogleMap(googleMap);
		mapWrapper.addOnCameraChangeListener(this::onCameraChange);
		mapWrapper.setInfoWindowAdapter(new HuntPoIInfoWindowAdapter(getLayoutInflater(), mapWrapper));

		mapObjectsManager = new MapObjectsManager(mapWrapper);
		// Without this the providers added below would draw nothing.
		mapObjectsManager.setVisible(true);

		poiHandler = new MapPoIHandler(mapObjectsManager);
		polyHandler = new MapPolyHandler(mapObjectsManager);

		huntAreaBordersMapObjectsProvider = new MapHuntAreaBordersMapObjectsProvider();
		// init runs before the provider is registered.
		huntAreaBordersMapObjectsProvider.init();
		mapObjectsManager.addMapObjectsProvider(huntAreaBordersMapObjectsProvider);

		poiNameSignMapObjectsProvider = new PoINameSignMapObjectsProvider();
		mapObjectsManager.addMapObjectsProvider(poiNameSignMapObjectsProvider);

		// The radar alone gets the raw GoogleMap; onCameraChange tells it about region changes.
		radarMapObjectsProvider = new RadarMapObjectsProvider(googleMap);
		mapObjectsManager.addMapObjectsProvider(radarMapObjectsProvider);

		navigateToObjectMapObjectsProvider = new NavigateToObjectMapObjectsProvider();
		mapObjectsManager.addMapObjectsProvider(navigateToObjectMapObjectsProvider);

		// The rangefinder goes through the wrapper, not the shared manager; the camera listeners
		// start and stop it.
		distanceRuler = new DistanceRuler(mapWrapper);

		huntGPSLocationsOverseer = new HuntGPSLocationsOverseer(mapWrapper);
		huntGPSLocationsHandler = new HuntGPSLocationsHandler(mapObjectsManager, this);
		// Starts from the active group; when that is not a HuntGroup, null is passed.
		huntGPSLocationsHandler.setHuntGroup(getActiveHuntGroup());

		// Also gets the view stack and the activity, not only the map layers.
		devicesLocationsHandler = new DevicesLocationsHandler(mapWrapper, mapObjectsManager, viewStack, getActivity());

		// Restores what onPause and onCameraChange stored: target, zoom and bearing, with tilt 0.
		// On the first open nothing is stored and the camera stays where it is.
		if (HuntMapState.getLastPosition() != null)
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(HuntMapState.getLastPosition(), HuntMapState.getLastZoomLevel(), 0, HuntMapState.getLastBearing())));

		// Either location permission is enough; without one, a later PERMISSION_LOCATION grant
		// turns it on in onRequestPermissionsResult.
		if (Permissions.checkPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) || Permissions.checkPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION))
			mapWrapper.setMyLocationEnabled(true);

		// The observers are added only once the map exists; the handlers still check for null,
		// because they can run before the map or after onDestroyView.
		registerObservers();
		updateLegacyPremiumMaps();
		updateTangerMaps();
		// The map may arrive after onResume, which skipped live updates while mapWrapper was null;
		// isResumed catches that case.
		setLiveUpdates(isResumed());
		updateCompass();
		checkInOutView.updateCheckInStatusUI();
	}

	public final void registerObservers()
	{
		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		// Both group notifications go to the same handler, which passes the hunt group on again.
		center.addObserver(this, new NSSelector("handleActiveGroupChanged", new Class[]{NSNotification.class}), "HuntDataManagerActiveGroupChanged", null);
		center.addObserver(this, new NSSelector("handleActiveGroupChanged", new Class[]{NSNotification.class}), "HuntDataManagerHuntGroupStateChanged", null);
		center.addObserver(this, new NSSelector("handleHunterLocationChanged", new Class[]{NSNotification.class}), HunterLocationManager.HUNTER_LOCATION_CHANGED_NOTIFICATION, null);
		center.addObserver(this, new NSSelector("handleZoomToHuntArea", new Class[]{NSNotification.class}), "ZoomToHuntArea", null);
		center.addObserver(this, new NSSelector("handleSetCenter", new Class[]{NSNotification.class}), "mapSetCenterNotification", null);
		center.addObserver(this, new NSSelector("handlePreferenceChanged", new Class[]{NSNotification.class}), WeHuntPreferences.PREFERENCE_CHANGED_NOTIFICATION, null);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		checkInOutView.setVisible(true);
		// mapWrapper is null before onMapReady; in that case onMapReady turns on the live updates.
		if (mapWrapper != null)
		{
			mapWrapper.onStart();
			setLiveUpdates(true);
		}
		updateCompass();
	}

	@Override
	public void onPause()
	{
		checkInOutView.setVisible(false);
		// Paused, the sensor stops whatever the compass state; updateCompass in onResume starts it
		// again.
		compassSensorListener.stop();
		if (mapWrapper != null)
		{
			// Only target and zoom are saved here, because onCameraChange saves the bearing each
			// time it changes.
			CameraPosition camera = googleMap.getCameraPosition();
			HuntMapState.setLastPosition(camera.target);
			HuntMapState.setLastZoomLevel(camera.zoom);
			setLiveUpdates(false);
			mapWrapper.onStop();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		// Removed first, so no notification reaches a manager after it has been torn down.
		NSNotificationCenter.defaultCenter().removeObserver(this);
		checkInOutView.cleanUp();
		actionButton.cleanUp();
		menuSlider.cleanup();
		// The map-dependent parts exist only if onMapReady ran to its end.
		if (mapWrapper != null)
		{
			huntAreaBordersMapObjectsProvider.cleanUp();
			poiHandler.cleanUp();
			polyHandler.cleanUp();
			huntGPSLocationsHandler.cleanUp();
			huntGPSLocationsOverseer.destroy();
			devicesLocationsHandler.cleanUp();
			distanceRuler.destroy();
			if (lmMap != null)
				lmMap.cleanup();
			lmMap = null;
			mapWrapper.destroy();
			// Null afterwards, so onResume, onPause and getMap treat the map as gone.
			mapWrapper = null;
		}
		super.onDestroyView();
	}

	/**
	 * Live positions of hunters and devices are followed only while the map is shown.
	 */
	public final void setLiveUpdates(boolean enabled)
	{
		// huntGPSLocationsHandler is null before onMapReady; devicesLocationsHandler is made in
		// the same call, so once past this check it is set too.
		if (huntGPSLocationsHandler == null)
			return;
		huntGPSLocationsHandler.setAutomaticUpdateEnabled(enabled);
		devicesLocationsHandler.automaticUpdatesEnabled = enabled;
		devicesLocationsHandler.setAutomaticUpdatesForAllTrails(enabled);
	}

	public final HuntGroup getActiveHuntGroup()
	{
		// A group that is not a HuntGroup, or no active group, gives null.
		return HuntDataManager.sharedInstance().getActiveGroup() instanceof HuntGroup ? (HuntGroup) HuntDataManager.sharedInstance().getActiveGroup() : null;
	}

	// region IHuntMap

	@Override
	public MapWrapper getMap()
	{
		return mapWrapper;
	}

	@Override
	public MapMarkerState getMapMarkerState()
	{
		return markerState;
	}

	@Override
	public void updateHuntersOnMap()
	{
		// Before onMapReady there is nothing to refresh.
		if (huntGPSLocationsHandler != null)
			huntGPSLocationsHandler.refreshHuntersProvider();
	}

	// endregion

	/**
	 * The check-in box and the action button belong to the default state only.
	 */
	public void setMarkerState(MapMarkerState state)
	{
		markerState = state;
		// In any other state, such as choosing a print area, the action button is hidden.
		actionButton.setVisibility(state == MapMarkerState.MARKER_STATE_DEFAULT ? View.VISIBLE : View.GONE);
		checkInOutView.updateCheckInStatusUI();
	}

	public void cancelPrintDetailsView()
	{
		// Going back to the default state brings the action button back and refreshes the check-in
		// box.
		setMarkerState(MapMarkerState.MARKER_STATE_DEFAULT);
	}

	public Menu getMenu()
	{
		return menu;
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Kept for getMenu.
		this.menu = menu;
	}

	// region camera and map taps

	public final void onCameraChange(CameraPosition position)
	{
		// Stored on every change, so onMapReady can put back the last bearing along with the
		// position saved in onPause.
		HuntMapState.setLastBearing(position.bearing);
		if (radarMapObjectsProvider != null)
			radarMapObjectsProvider.mapRegionChanged();
		if (lmMap != null)
			lmMap.doOnCameraChanged(position);
	}

	public final void onCameraMoveStarted(int reason)
	{
		// The ruler runs only for moves started by the user's gesture, and only while the
		// rangefinder preference is on; onCameraIdle stops it.
		if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE && WeHuntPreferences.instance().showRangefinder())
			distanceRuler.update();
	}

	public final void onCameraIdle()
	{
		distanceRuler.stop();
	}

	/**
	 * A tapped PoI or device becomes the object the navigation line points to. PoI and hunter
	 * markers carry their map objects, which hold the PoI or device.
	 */
	public final boolean onMarkerClick(Marker marker)
	{
		// The marker's context is unwrapped once: a PoI map object gives its PoI, a hunter map
		// object its device.
		Object context = mapWrapper.getContextForMarker(marker);
		if (context instanceof PoIManager.PoIMapObject)
			context = ((PoIManager.PoIMapObject) context).getPoI();
		else if (context instanceof HuntGPSLocationsHandler.HunterMapObject)
			context = ((HuntGPSLocationsHandler.HunterMapObject) context).getHuntGPSDevice();
		// Any other marker only opens its info window and starts no navigation line.
		if (context instanceof PoI || context instanceof HuntGPSDevice || context instanceof GPSDevice)
			navigateToObjectMapObjectsProvider.startTracking(context);
		marker.showInfoWindow();
		// Returning true consumes the click, so the map's default centring on the marker is
		// skipped; the info window is opened above instead.
		return true;
	}

	public final void onMapClick(LatLng point)
	{
		// A tap on the empty map ends the navigation line.
		navigateToObjectMapObjectsProvider.stopTracking();
	}

	/**
	 * A PoI's info window: a user who may edit the PoI chooses between its edit screen and
	 * deleting it; others see its details where its type has them.
	 */
	public final void onInfoWindowClick(Marker marker)
	{
		Object context = mapWrapper.getContextForMarker(marker);
		// Only PoI markers react, and only while the fragment is attached.
		if (!(context instanceof PoIManager.PoIMapObject) || getActivity() == null)
			return;
		PoI poi = ((PoIManager.PoIMapObject) context).getPoI();
		// The menu needs edit rights and an edit view for the type; without either, the details
		// screen opens if the type has one, and otherwise nothing happens.
		if (poi.signedInUserIsAllowedToEdit() && poi.getPoIType().hasEditView())
			new AlertDialog.Builder(requireActivity())
					.setTitle(poi.getName())
					.setItems(new String[]{getString(R.string.edit), getString(R.string.delete)}, (dialog, which) -> onPoIActionSelected(poi, which))
					.show();
		else if (poi.getPoIType().hasDetails())
			poi.getPoIType().viewPoIDetails(requireActivity(), poi, HuntDataManager.sharedInstance().getActiveGroup());
	}

	/**
	 * Item 0 edits the PoI; item 1 asks before deleting it.
	 */
	public final void onPoIActionSelected(PoI poi, int which)
	{
		// which is the item's index in the edit/delete list built in onInfoWindowClick; any index
		// other than 0 asks to delete.
		if (which == 0)
			poi.getPoIType().editPoI(requireActivity(), poi, HuntDataManager.sharedInstance().getActiveGroup());
		else
			new AlertDialog.Builder(requireActivity())
					.setTitle(poi.getName())
					.setMessage(R.string.are_you_sure)
					.setPositiveButton(R.string.delete, new app.ui.DeletePoIClickListener(this, poi))
					.setNegativeButton(R.string.cancel, new app.ui.DialogCancelListener())
					.show();
	}

	/**
	 * A PoI saved on its edit or details screen is loaded again into the PoI managers of the
	 * groups on the map. The screens start from the activity, which hands their results on.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Either screen's RESULT_OK reloads every PoI of each active group on the map.
		if ((requestCode == REQUEST_EDIT_POI || requestCode == REQUEST_VIEW_POI) && resultCode == Activity.RESULT_OK && poiHandler != null)
			for (String groupId : poiHandler.getActiveGroupIds())
				HuntDataManager.sharedInstance().getPoIManagerForGroupId(groupId).reloadAllPoIs();
	}

	// endregion

	// region notifications

	public void handleActiveGroupChanged(NSNotification notification)
	{
		// Before onMapReady there is no handler to update.
		if (huntGPSLocationsHandler != null)
			huntGPSLocationsHandler.setHuntGroup(getActiveHuntGroup());
	}

	public void handleHunterLocationChanged(NSNotification notification)
	{
		// A missing location leaves the distances as they are.
		Location location = HunterLocationManager.instance().getUserLocation();
		if (huntGPSLocationsHandler != null && location != null)
			huntGPSLocationsHandler.updateDistancesForHunterLocation(location);
	}

	public void handleZoomToHuntArea(NSNotification notification)
	{
		// The notification object must be an HCEntity; its entity id is the group id of the hunt
		// area to zoom to.
		if (googleMap != null && notification.object() instanceof HCEntity)
			huntAreaBordersMapObjectsProvider.zoomMapToHuntAreaWithGroupId(((HCEntity) notification.object()).getEntityId(), googleMap, getActivity());
	}

	/**
	 * Centres the map on a Location or LatLng, or fits it to LatLngBounds.
	 */
	public void handleSetCenter(NSNotification notification)
	{
		Object target = notification.object();
		if (googleMap == null || target == null)
			return;
		// Bounds are fitted with 50 px padding; a single point is shown at ZOOM_TO_OBJECT_LEVEL.
		// Any other object type is ignored.
		if (target instanceof LatLngBounds)
			googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds((LatLngBounds) target, 50));
		else if (target instanceof Location)
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(((Location) target).getLatitude(), ((Location) target).getLongitude()), ZOOM_TO_OBJECT_LEVEL));
		else if (target instanceof LatLng)
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom((LatLng) target, ZOOM_TO_OBJECT_LEVEL));
	}

	public void handlePreferenceChanged(NSNotification notification)
	{
		// The notification object is the key of the preference that changed; each notification
		// takes at most one of these branches.
		if (WeHuntPreferences.MAP_TYPE.equals(notification.object()) && googleMap != null)
			googleMap.setMapType(WeHuntPreferences.instance().getMapType().getValue());
		else if (WeHuntPreferences.SHOW_COMPASS.equals(notification.object()))
			updateCompass();
		else if (WeHuntPreferences.SHOW_LEGACY_PREMIUM_MAPS.equals(notification.object()))
			updateLegacyPremiumMaps();
		else if (WeHuntPreferences.SHOW_TANGER_MAPS.equals(notification.object()))
			updateTangerMaps();
	}

	// endregion

	// region tile overlays

	/**
	 * The legacy premium map tiles are shown while their preference is on.
	 */
	public final void updateLegacyPremiumMaps()
	{
		// Shown with no map yet, nothing is created, and a later preference change must try again.
		// Once lmMap exists, changes only toggle its visibility.
		boolean show = WeHuntPreferences.instance().showLegacyPremiumMaps();
		if (show && lmMap == null && googleMap != null)
			lmMap = LMMap.mapForGoogleMap(googleMap);
		else if (lmMap != null)
			lmMap.setVisible(show);
	}

	/**
	 * Terrain maps and the Nordic property borders are shown while their preferences (and the
	 * subscription they ask for) allow: the terrain map is the list's first base map, in the
	 * flavour of the premium map type for premium subscribers; the borders are the overlay map
	 * PROPERTY_BORDERS_MAP_ID. The map list is fetched when a first one is to be shown.
	 */
	public final void updateTangerMaps()
	{
		boolean terrain = WeHuntPreferences.instance().showTerrainMaps();
		boolean borders = WeHuntPreferences.instance().showNordicPropertyBorders();
		// Without the map nothing happens; onMapReady calls this again.
		if (googleMap == null)
			return;
		// The first time either map is wanted, it fetches the list and returns; tangerMapsLoaded
		// calls this method again once the list is in.
		if ((terrain || borders) && tangerMaps == null)
		{
			loadTangerMaps();
			return;
		}
		// A null spec only removes the old overlay. Terrain is at z 0 and the borders at z 2, so
		// the borders draw above the terrain.
		terrainMapOverlay = replaceTileOverlay(terrainMapOverlay, terrain ? terrainMapSpec() : null, 0);
		// An overlay list without PROPERTY_BORDERS_MAP_ID gives a null spec, and no borders are
		// drawn.
		propertyBordersOverlay = replaceTileOverlay(propertyBordersOverlay, borders ? mapSpecWithId(tangerMaps.overlay_maps, PROPERTY_BORDERS_MAP_ID) : null, 2);
	}

	public final MapSpec terrainMapSpec()
	{
		// With no base maps, no terrain is shown.
		if (tangerMaps.base_maps == null || tangerMaps.base_maps.isEmpty())
			return null;
		MapSpec spec = tangerMaps.base_maps.get(0);
		// Only premium subscribers get a flavour: the first flavour whose id matches the premium
		// map type's enum name, ignoring case.
		if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.tangerPremiumMaps) && spec.flavors != null)
		{
			for (MapFlavor flavor : spec.flavors)
			{
				if (WeHuntPreferences.instance().getPremiumMapType().name().equalsIgnoreCase(flavor.id))
				{
					// The flavour goes on a new MapSpec built from spec, not on the list entry
					// itself.
					MapSpec flavoured = new MapSpec(spec);
					flavoured.applyFlavor(flavor);
					return flavoured;
				}
			}
		}
		// With no subscription, no flavours or no match, the plain first base map is used.
		return spec;
	}

	public static MapSpec mapSpecWithId(List<MapSpec> specs, String id)
	{
		// A null list counts as empty and gives null.
		for (MapSpec spec : specs != null ? specs : new ArrayList<MapSpec>())
			if (id.equals(spec.id))
				return spec;
		return null;
	}

	/**
	 * Takes the overlay off the map and, for a map spec, puts that map's tiles on instead.
	 */
	public final TileOverlay replaceTileOverlay(TileOverlay overlay, MapSpec spec, float zIndex)
	{
		// The old overlay is always removed first, even if the same spec comes back.
		if (overlay != null)
			overlay.remove();
		if (spec == null || getActivity() == null)
			return null;
		// Each map caches its tiles in its own folder under the app cache, named by its spec id,
		// with tiles 256 by 256 pixels.
		TangerTileProvider provider = new TangerTileProvider(new File(getActivity().getCacheDir(), "tanger/" + spec.id), spec, 256, 256);
		return googleMap.addTileOverlay(new TileOverlayOptions().zIndex(zIndex).tileProvider(provider));
	}

	/**
	 * A token for the signed-in user, then the list of the maps open to it; the maps are shown
	 * once the list is in.
	 */
	public final void loadTangerMaps()
	{
		User user = SecurityManager.defaultSecurityManager().getUser();
		// No fetch runs while one is in flight or when no one is signed in; in both cases
		// tangerMaps stays as it was.
		if (loadingTangerMaps || user == null)
			return;
		loadingTangerMaps = true;
		Retrofit retrofit = new Retrofit.Builder().baseUrl(TANGER_BASE_URL).addConverterFactory(GsonConverterFactory.create()).build();
		retrofit.create(AuthApi.class).getToken(user.getAuthHeader()).enqueue(new Callback<TokenResponse>()
		{
			@Override
			public void onResponse(@NonNull Call<TokenResponse> call, @NonNull Response<TokenResponse> response)
			{
				// A response with no body or no token goes through the same onFailure as a network
				// error, which clears the loading flag.
				if (response.body() == null || response.body().token == null)
				{
					onFailure(call, new IOException("No map token: " + response.code()));
					return;
				}
				// The list is asked for with the application name, the device language and one
				// login record made of the user's email and the fresh token.
				MapListRequest request = new MapListRequest(TANGER_APPLICATION, Locale.getDefault().getLanguage(), Collections.singletonList(new MapListRequest.LoginRecord(user.getEmail(), response.body().token)));
				retrofit.create(TangerApi.class).getMapList(request).enqueue(new Callback<MapListResponse>()
				{
					@Override
					public void onResponse(@NonNull Call<MapListResponse> call, @NonNull Response<MapListResponse> response)
					{
						// Retrofit calls back on the main thread on Android, but the result still
						// goes through runOnUIThread. A body that fails to parse arrives as null,
						// like a failure.
						WeHuntApplication.runOnUIThread(() -> tangerMapsLoaded(response.body()));
					}

					@Override
					public void onFailure(@NonNull Call<MapListResponse> call, @NonNull Throwable t)
					{
						Timber.e(t);
						WeHuntApplication.runOnUIThread(() -> tangerMapsLoaded(null));
					}
				});
			}

			@Override
			public void onFailure(@NonNull Call<TokenResponse> call, @NonNull Throwable t)
			{
				Timber.e(t);
				WeHuntApplication.runOnUIThread(() -> tangerMapsLoaded(null));
			}
		});
	}

	public final void tangerMapsLoaded(MapListResponse maps)
	{
		// The flag is cleared on every outcome; a null result leaves tangerMaps null, so the next
		// wanted map fetches again.
		loadingTangerMaps = false;
		tangerMaps = maps;
		if (maps != null)
			updateTangerMaps();
	}

	// endregion

	// region menu slider and compass

	@Override
	public void zoomInButtonPressed()
	{
		// Zoom requests are ignored before the map is ready.
		if (googleMap != null)
			googleMap.animateCamera(CameraUpdateFactory.zoomIn());
	}

	@Override
	public void zoomOutButtonPressed()
	{
		if (googleMap != null)
			googleMap.animateCamera(CameraUpdateFactory.zoomOut());
	}

	/**
	 * Toggles turning the map with the phone's heading; turning it off points the map north again.
	 */
	@Override
	public void rotateMapWithCompassButtonPressed()
	{
		rotateMapWithCompass = !rotateMapWithCompass;
		if (!rotateMapWithCompass && googleMap != null)
		{
			CameraPosition camera = googleMap.getCameraPosition();
			// Only the bearing is reset to 0; target, zoom and tilt are kept.
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(camera.target, camera.zoom, camera.tilt, 0)));
		}
		updateCompass();
	}

	public void displayMenuSlider()
	{
		menuSlider.display();
	}

	public void hideMenuSlider()
	{
		menuSlider.hide();
	}

	/**
	 * The ring is shown with the radar's compass option; the heading sensor runs while the ring is
	 * shown or the map turns with the heading.
	 */
	public final void updateCompass()
	{
		boolean showRing = WeHuntPreferences.instance().showCompass();
		// The ring fades in over 300 ms only if it is not already visible, so a repeated call does
		// not restart the animation.
		if (showRing && compassRingImage.getVisibility() != View.VISIBLE)
		{
			Animation fadeIn = new AlphaAnimation(0f, 1f);
			fadeIn.setDuration(300);
			fadeIn.setAnimationListener(new ShowViewOnAnimationStartListener(compassSensorListener));
			compassRingImage.startAnimation(fadeIn);
		}
		else if (!showRing)
		{
			compassRingImage.clearAnimation();
			compassRingImage.setVisibility(View.GONE);
		}
		// The sensor runs only while resumed, and only when the ring or map rotation needs it.
		if ((showRing || rotateMapWithCompass) && isResumed())
			compassSensorListener.start();
		else
			compassSensorListener.stop();
	}

	public final void onHeadingChanged(float azimuth)
	{
		// The camera is turned to the heading before the ring is set, so the ring uses the new
		// bearing.
		if (rotateMapWithCompass && googleMap != null)
		{
			CameraPosition camera = googleMap.getCameraPosition();
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(camera.target, camera.zoom, camera.tilt, azimuth)));
		}
		float mapBearing = googleMap != null ? googleMap.getCameraPosition().bearing : 0;
		// Ring angle is map bearing minus heading: bearing 30 and heading 90 give -60. While the
		// map follows the heading the two match, and the ring stays at about 0.
		compassRingImage.setRotation(mapBearing - azimuth);
	}

	/**
	 * Heading from the rotation vector sensor, in degrees from north.
	 */
	public static class CompassSensorListener implements SensorEventListener
	{
		public final WehuntMapFragment fragment;
		/**
		 * Buffers reused for every sensor event instead of new arrays each time.
		 */
		public final float[] rotationMatrix = new float[9];
		public final float[] orientation = new float[3];
		/**
		 * Makes start and stop safe to call again; it is set only when registration succeeds.
		 */
		public boolean listening;

		public CompassSensorListener(WehuntMapFragment fragment)
		{
			this.fragment = fragment;
		}

		public void start()
		{
			// Detached, the fragment has no activity to get the SensorManager from.
			if (listening || fragment.getActivity() == null)
				return;
			SensorManager sensorManager = (SensorManager) fragment.getActivity().getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
			// Without a rotation vector sensor listening stays false, and no heading is ever
			// reported.
			if (sensor != null)
				listening = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}

		public void stop()
		{
			if (!listening || fragment.getActivity() == null)
				return;
			((SensorManager) fragment.getActivity().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
			listening = false;
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
			SensorManager.getOrientation(rotationMatrix, orientation);
			// orientation[0] is the azimuth in radians, from -pi to pi, so in degrees it runs from
			// -180 to 180.
			float azimuth = (float) Math.toDegrees(orientation[0]);
			// Shifted into 0 to 360: -90 becomes (270) % 360 = 270, and 45 becomes 405 % 360 = 45.
			fragment.onHeadingChanged((azimuth + 360) % 360);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	}

	// endregion

	// region callers from the tab bar, the action button and the dialogs

	/**
	 * Pans to a hunter or a device of the active hunt, else to one of the user's devices. False when
	 * there is no position for the id.
	 */
	public boolean panMapToDeviceWithId(String deviceId)
	{
		Location location = null;
		// Looked up in order: the hunt's hunter devices, then the hunt's Firebase devices, then
		// the user's own devices; the first position found wins.
		if (huntGPSLocationsHandler != null && huntGPSLocationsHandler.hunterDevices != null && huntGPSLocationsHandler.hunterDevices.get(deviceId) != null)
			location = huntGPSLocationsHandler.hunterDevices.get(deviceId).getLocation();
		if (location == null && huntGPSLocationsHandler != null && huntGPSLocationsHandler.firebaseDevices != null && huntGPSLocationsHandler.getFirebaseHuntGPSDeviceForDeviceId(deviceId) != null)
			location = huntGPSLocationsHandler.getFirebaseHuntGPSDeviceForDeviceId(deviceId).getLocation();
		if (location == null && DevicesManager.instance().getDeviceById(deviceId) != null)
			location = DevicesManager.instance().getDeviceById(deviceId).getLocation();
		// With no position anywhere, or no map yet, nothing moves and false is returned.
		if (location == null || googleMap == null)
			return false;
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), ZOOM_TO_OBJECT_LEVEL));
		return true;
	}

	/**
	 * Holds a number to call until the phone permission is granted (request code
	 * Permissions.PERMISSION_PHONE).
	 */
	public void enqueueCall(String phoneNumber)
	{
		pendingCall = phoneNumber;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The held number is called only if the permission was granted; it is cleared either way,
		// so a refusal drops the call.
		if (requestCode == Permissions.PERMISSION_PHONE && pendingCall != null)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + pendingCall)));
			pendingCall = null;
		}
		else if (requestCode == Permissions.PERMISSION_LOCATION && mapWrapper != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			mapWrapper.setMyLocationEnabled(true);
		}
	}

	public void setAnimalReportSwitchState(boolean state)
	{
		animalReportSwitchState = state;
	}

	/**
	 * The action button's entries: report and sighting lead to the animal list (report with the
	 * report switch on), note and photo to a moment, waypoint to a custom point, and the PoI entry to
	 * a list of the hunt-area PoI types.
	 */
	public void addPoIButtonPressed(int buttonId)
	{
		if (buttonId == R.id.actionbutton_report_container)
		{
			// The report entry sets the switch and a button type of 0, both sent to the PoI screen
			// as extras.
			setAnimalReportSwitchState(true);
			addPoiBtnTypePressed = 0;
			createPoIOfType(MammalPoIType.type());
		}
		else if (buttonId == R.id.actionbutton_sighting_container)
		{
			// The sighting entry opens the same animal list, marked with the observation id.
			addPoiBtnTypePressed = R.id.action_add_observation;
			createPoIOfType(MammalPoIType.type());
		}
		else if (buttonId == R.id.actionbutton_note_container || buttonId == R.id.actionbutton_photo_container)
			createPoIOfType(MomentPoIType.type());
		else if (buttonId == R.id.actionbutton_waypoint_container)
			createPoIOfType(CustomPoIType.type());
		else if (buttonId == R.id.actionbutton_poi_container)
		{
			// Rebuilt on every press from the hunt-area scope types only, with names in the same
			// order.
			poiTypeChoices = new ArrayList<>();
			ArrayList<String> names = new ArrayList<>();
			for (PoIType type : PoIType.allPoITypes())
			{
				if (type.getPoIScope() == PoIType.PoIScope.HuntAreaPoIScope)
				{
					poiTypeChoices.add(type);
					names.add(type.getName(requireActivity()));
				}
			}
			new AlertDialog.Builder(requireActivity())
					.setItems(names.toArray(new String[0]), new app.ui.MapItemClickListener(this))
					.show();
		}
	}

	public void onPoiTypeSelected(int index)
	{
		// An index outside the last list, or no list yet, is ignored.
		if (poiTypeChoices != null && index >= 0 && index < poiTypeChoices.size())
			createPoIOfType(poiTypeChoices.get(index));
	}

	/**
	 * A new PoI of the type at the centre of the map, handed to the type's details screen.
	 */
	public final void createPoIOfType(PoIType type)
	{
		Activity activity = getActivity();
		if (activity == null || googleMap == null)
			return;
		// The new PoI is placed at the camera target, in a Location made with the provider name
		// "map".
		LatLng center = googleMap.getCameraPosition().target;
		Location location = new Location("map");
		location.setLatitude(center.latitude);
		location.setLongitude(center.longitude);
		HCEntity activeGroup = HuntDataManager.sharedInstance().getActiveGroup();
		// A mammal in a hunt takes the hunt's animals, which load asynchronously; a null list from
		// the load becomes an empty one, and the screen opens from the callback.
		if (type instanceof MammalPoIType && activeGroup instanceof HuntGroup)
		{
			// The animal list shows the hunt's animals.
			((HuntGroup) activeGroup).loadHuntableAnimalsWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY), (huntGroup, huntableAnimals, error) -> {
				ArrayList<Animal> animals = new ArrayList<>();
				for (HuntableAnimal huntableAnimal : huntableAnimals != null ? huntableAnimals : new ArrayList<HuntableAnimal>())
					animals.add(Animal.animalFromHuntableAnimal(huntableAnimal));
				startPoIScreen(activity, type, location, animals);
			});
			return;
		}
		// Without a hunt group, mammals get the already loaded animals and other types the active
		// group, which may be null.
		startPoIScreen(activity, type, location, type instanceof MammalPoIType ? new ArrayList<>(AnimalDataManager.instance().getLoadedAnimals()) : activeGroup);
	}

	public final void startPoIScreen(Activity activity, PoIType type, Location location, Object userObject)
	{
		// createPoI returns the activity class to start.
		Intent intent = new Intent(activity, type.createPoI(activity, location, userObject));
		intent.putExtra("addPoiBtnTypePressed", addPoiBtnTypePressed);
		intent.putExtra("animalReportSwitchState", animalReportSwitchState);
		startActivity(intent);
	}

	public void deletePoIConfirmed(PoI poi)
	{
		poi.delete(null, null);
	}

	// endregion

	public static Object deviceLabel(GPSDevice device)
	{
		// A named active configuration is shown before the device's own name.
		if (device.getActiveDeviceConfiguration() != null && device.getActiveDeviceConfiguration().getName() != null)
			return device.getActiveDeviceConfiguration().getName();
		return device.getName();
	}

	public static void logDeviceUpdated(HCEntity device, boolean error)
	{
		// Only successful updates are logged, as a GPSDevice Update CRUD event.
		if (!error)
			EventLoggerManager.getInstance().logCrudEvent(new CrudEvent(HCObjectType.GPSDevice, CrudAction.Update));
	}

	public interface OnMapFragmentInteractionListener
	{
		/**
		 * showPrintDetailsView gets the chosen print area and the manager that chose it.
		 */
		void showPrintDetailsView(PrintArea printArea, SelectPrintAreaViewManager manager);
	}
}
