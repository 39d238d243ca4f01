/*
 * Shows a map and returns, as a Location extra with RESULT_OK, the position the map fragment
 * reports when the send action is tapped. The launcher may pass a starting location and a hunt
 * area id, and each is stored only when non-null. Setup that needs the map waits for the
 * fragment's load callback. It then enables the my-location layer and zoom controls, attaches the
 * scale bar, registers camera listeners that refresh the scale, requests the hunt area, and
 * animates to the starting location if one was given.
 */
package se.jalbemex.wehunt.huntreports.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.huntreports.map.MapFragment;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.map.components.MapScaleBar;

/**
 * This activity is itself the camera listener, so camera movement refreshes the scale bar.
 */
public class MapPickCoordinateActivity extends AppCompatActivity implements GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener {

	public MapFragment mMapFragment;
	public MapScaleBar mMapScaleBar;

	public static final int REQUEST_GET_COORDINATE = 0;

	public MapPickCoordinateActivity() {
	}

	public static void startActivityForResult(Activity activity, String huntAreaId, Location location) {
		Intent intent = new Intent(activity, MapPickCoordinateActivity.class);
		// Omitting absent values lets hasLocationExtra and hasHuntAreaId tell "not given" apart
		// from a value.
		if (location != null) {
			intent.putExtra("se.jalbemex.wehunt.intent.extra.LOCATION", location);
		}
		if (huntAreaId != null) {
			intent.putExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID", huntAreaId);
		}
		activity.startActivityForResult(intent, REQUEST_GET_COORDINATE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_coordinate_picker_activity);

		setupActionBar();
		loadMapFragment();
	}

	private void setupActionBar() {
		ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		supportActionBar.setTitle(R.string.hunt_pick_poi_location_title);
	}

	/**
	 * This reuses the send menu; its send item confirms the picked coordinate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.viltrapport_send_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		} else if (id == R.id.action_send) {
			returnPickedCoordinate();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCameraMoveStarted(int i) {
		// The scale is refreshed both when a move begins and when the camera settles.
		mMapScaleBar.updateScale();
	}

	@Override
	public void onCameraIdle() {
		mMapScaleBar.updateScale();
	}

	/**
	 * Finds the map fragment and sets up the map once it has loaded.
	 */
	public final void loadMapFragment() {
		mMapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.browser_map);
		// getMap() is only used from onMapLoaded onward, which runs once the fragment reports that
		// the map has loaded.
		mMapFragment.load(mapFragment -> {
			MapPickCoordinateActivity.this.onMapLoaded(mapFragment);
		});
	}

	public final void onMapLoaded(MapFragment mapFragment) {
		// setupScaleBar runs before registerCameraListeners, so the camera callbacks never see a
		// null mMapScaleBar.
		enableMyLocation();
		enableZoomControls();
		setupScaleBar();
		registerCameraListeners();
		loadHuntArea();
		moveToIntentLocation();
	}

	public final void enableZoomControls() {
		mMapFragment.getMap().getUiSettings().setZoomControlsEnabled(true);
	}

	public final void registerCameraListeners() {
		GoogleMap map = mMapFragment.getMap();
		map.setOnCameraMoveStartedListener(this);
		map.setOnCameraIdleListener(this);
	}

	public final void returnPickedCoordinate() {
		LatLng position = mMapFragment.getPosition();
		// Only latitude and longitude are filled in from the fragment's position.
		Location location = new Location("");
		location.setLatitude(position.latitude);
		location.setLongitude(position.longitude);
		Intent data = new Intent();
		// The result uses the same LOCATION key as the input extra.
		data.putExtra("se.jalbemex.wehunt.intent.extra.LOCATION", location);
		setResult(RESULT_OK, data);
		finish();
	}

	public final boolean hasHuntAreaId() {
		return getIntent().hasExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID");
	}

	public final String getHuntAreaId() {
		return getIntent().getStringExtra("se.jalbemex.wehunt.intent.extra.HUNT_AREA_ID");
	}

	public final void loadHuntArea() {
		// An explicit hunt area id takes precedence; without one, the active hunt area group is
		// requested instead.
		if (hasHuntAreaId()) {
			HuntDataManager.sharedInstance().getHuntAreaGroupWithId(getHuntAreaId());
		} else {
			HuntDataManager.sharedInstance().getActiveHuntAreaGroup();
		}
	}

	public final void moveToIntentLocation() {
		if (hasLocationExtra()) {
			moveCameraToIntentLocation();
		}
	}

	public final boolean hasLocationExtra() {
		return getIntent().hasExtra("se.jalbemex.wehunt.intent.extra.LOCATION");
	}

	public final void moveCameraToIntentLocation() {
		Location location = getIntent().getParcelableExtra("se.jalbemex.wehunt.intent.extra.LOCATION");
		LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
		// Zoom level 17 is used here and in moveToHunterLocation.
		mMapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
	}

	public final void moveToHunterLocation() {
		Location hunterLocation = HunterLocationManager.instance().getMostRecentHunterLocation();
		// When no recent hunter location is known, the camera is left where it is.
		if (hunterLocation != null) {
			LatLng latLng = new LatLng(hunterLocation.getLatitude(), hunterLocation.getLongitude());
			mMapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
		}
	}

	/**
	 * Sets up the scale bar for the current map.
	 */
	public final void setupScaleBar() {
		mMapScaleBar = findViewById(R.id.scale_bar);
		mMapScaleBar.mColorMode = MapScaleBar.ColorMode.COLOR_MODE_DARK;
		mMapScaleBar.mColorMode = MapScaleBar.ColorMode.COLOR_MODE_WHITE;
		mMapScaleBar.mColorMode = MapScaleBar.ColorMode.COLOR_MODE_AUTO;
		// The scale bar is linked to this map, and the camera callbacks call updateScale on it.
		mMapScaleBar.addTarget(mMapFragment.getMap());
	}

	/**
	 * Enables the "My Location" layer of the current map; a missing
	 * location permission is ignored.
	 */
	@SuppressLint("MissingPermission")
	public final void enableMyLocation() {
		try {
			mMapFragment.getMap().setMyLocationEnabled(true);
		} catch (SecurityException e) {
		}
	}
}
