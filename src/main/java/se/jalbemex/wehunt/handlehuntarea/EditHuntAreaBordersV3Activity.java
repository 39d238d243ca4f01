/*
 * Lets the user edit a hunt area's border polygon on a Google map, using a crosshair at the map
 * centre as the placement point. onCreate asks the MapFragment for the map asynchronously.
 * onMapReady then stores the map, wraps it for camera-change callbacks, builds the views and a
 * BorderOverlayV2, loads the "bordercoords" extra and requests location permission. While the
 * overlay is editable, each camera move passes the new centre to it. Buttons add, move or remove
 * points and open or close the border, and the overlay calls back through pointClickedForMove and
 * pointMoveFinished. Save returns the border string when it has at least three points, while back
 * and Up ask for confirmation before cancelling. Methods such as insertPointClicked and
 * zoomInButtonPressed use googleMap, borderOverlay and the views directly, so they rely on
 * onMapReady having run.
 */
package se.jalbemex.wehunt.handlehuntarea;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.briririx.connect.BriririxConnect;
import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.map.HuntMapState;
import se.jalbemex.wehunt.map.components.BorderOverlayV2;
import se.jalbemex.wehunt.map.components.CrossHairView;
import se.jalbemex.wehunt.map.components.MenuSlider;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.utils.Permissions;
import se.jalbemex.wehunt.utils.map.MapWrapperForGoogleMap;

@SuppressLint("NewApi")
public class EditHuntAreaBordersV3Activity extends AbstractWeHuntActivity
        implements DialogInterface.OnCancelListener,
        MenuSlider.MenuSliderDelegate,
        GoogleMap.OnCameraChangeListener,
        BorderOverlayV2.BorderOverlayDelegate,
        GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback,
        GoogleMap.OnMapClickListener {

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to requestLocationPermission.
     */
    private static final int LOCATION_PERMISSIONS_REQUEST_CODE = 1001;

    public GoogleMap googleMap;
    public MapWrapperForGoogleMap mapWrapper;

    public MenuSlider menuSlider;
    /**
     * The raw border string from the "bordercoords" extra. loadBorderCoords hands it to the
     * overlay and records it in HuntMapState.
     */
    public String borderCoords;
    public BorderOverlayV2 borderOverlay;
    public TextView instructionText;
    public RelativeLayout hintPanel;
    public RelativeLayout buttonPanel;
    public RelativeLayout removePointLayout;
    public RelativeLayout insertPointLayout;
    public RelativeLayout closeBorderLayout;
    public RelativeLayout okLayout;
    public RelativeLayout openBorderLayout;
    public boolean mapInitialized = false;
    public Menu menu;
    public CrossHairView crossHairView;
    public RelativeLayout sliderContainer;
    public MenuItem saveItem;

    /**
     * configureMap runs first and shows an error when there is no map. In that case the method
     * returns before any view or the overlay is bound, leaving those fields null.
     */
    private void initViews() {
        configureMap();

        if (googleMap == null) {
            return;
        }

        crossHairView = (CrossHairView)findViewById(R.id.crossHairView);
        crossHairView.setVisibility(View.VISIBLE);

        instructionText = (TextView)findViewById(R.id.instructionText);
        instructionText.setText(R.string.instruction_text_edit_mode_add_point);

        hintPanel = (RelativeLayout)findViewById(R.id.hintPanel);
        hintPanel.setVisibility(View.GONE);

        buttonPanel = (RelativeLayout)findViewById(R.id.buttonPanel);
        removePointLayout = (RelativeLayout)findViewById(R.id.removePointLayout);
        insertPointLayout = (RelativeLayout)findViewById(R.id.insertPointLayout);
        closeBorderLayout = (RelativeLayout)findViewById(R.id.closeBorderLayout);
        okLayout = (RelativeLayout)findViewById(R.id.okLayout);
        openBorderLayout = (RelativeLayout)findViewById(R.id.openBorderLayout);

        sliderContainer = (RelativeLayout)findViewById(R.id.mapTypeSelectContainer);

        createBorderOverlay();

        menuSlider = new MenuSlider(this, sliderContainer, this);
        menuSlider.hideRotateMapWithCompassButton();

    }

    public static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Called from onCreateOptionsMenu, which runs again after every invalidateOptionsMenu. As a
     * result, inserting, closing, opening or removing a point always ends back in add-point mode.
     */
    public final void enterAddPointMode() {
        getSupportActionBar().setTitle(R.string.action_bar_title_hunt_area_edit);

        // Display save button
        if (saveItem != null) {
            saveItem.setVisible(true);
        }

        // Closing needs an open border with at least three points: with two points the close
        // button stays hidden.
        boolean canCloseBorder = (borderOverlay.borderIsOpen() && borderOverlay.size() > 2);
        // Argument order: button bar shown, remove hidden, insert shown, close as computed, OK
        // hidden, open hidden.
        updateButtonVisibility(true, false, true, canCloseBorder, false, false);
        borderOverlay.setReadOnly(false);
        borderOverlay.setEditType(BorderOverlayV2.EDIT_TYPE_ADD_POINT);
        borderOverlay.refreshMarkers();
        borderOverlay.deletePointerLine();
        crossHairView.setVisibility(View.VISIBLE);
    }

    public final void configureMap() {

        if (googleMap != null) {
            WeHuntPreferences.MapType mapType = WeHuntPreferences.instance().getMapType();
            // Uses the stored map type, or the normal map when none is stored.
            googleMap.setMapType(mapType != null ? mapType.getValue() : GoogleMap.MAP_TYPE_NORMAL);
            // The location layer is enabled here only if permission is already granted. Otherwise
            // onRequestPermissionsResult enables it once the user grants it.
            if (Permissions.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                googleMap.setMyLocationEnabled(true);
            }
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.setOnMarkerClickListener(this);
            googleMap.setOnMapClickListener(this);
        } else {
            // Map could not be initialized. Tell the user and finish the activity.
            UIUtils.showMessage(R.string.map_fragment_could_not_be_initialized, this, (listener, which) -> dismissAndFinish(listener, which));
            return;
        }
    }

    public final void createBorderOverlay() {
        if (googleMap == null) {
            return;
        }
        // The activity is passed as the overlay's delegate, which is how pointClickedForMove and
        // pointMoveFinished get called.
        borderOverlay = new BorderOverlayV2(googleMap, this);
        borderOverlay.setReadOnly(false);
    }

    public void closeClicked(View view) {
        borderOverlay.closeBorder();
        invalidateOptionsMenu();
    }

    public void insertPointClicked(View view) {
        // In add mode the crosshair target is appended as a new point; in move mode it becomes the
        // selected point's new position. Any other edit type places nothing, but pointMoveFinished
        // still runs.
        if (borderOverlay.getEditType() == BorderOverlayV2.EDIT_TYPE_ADD_POINT) {
            borderOverlay.addPosition(googleMap.getCameraPosition().target);
        }
        else if (borderOverlay.getEditType() == BorderOverlayV2.EDIT_TYPE_MOVE_POINT) {
            borderOverlay.updatePosition(googleMap.getCameraPosition().target);
        }
        pointMoveFinished();
    }

    /**
     * OK, which is shown during a move, commits the move through the same path as insert.
     */
    public void okClicked(View view) {
        insertPointClicked(view);
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through its buttons. OK discards the edits and
        // finishes with RESULT_CANCELED; Cancel keeps editing.
        builder.setMessage(R.string.edit_hunt_borders_cancel_confirm_message)
                .setCancelable(false)
                .setPositiveButton(R.string.ios_ok, (listener, which) -> discardAndFinish(listener, which))
                .setNegativeButton(R.string.ios_cancel, (listener, which) -> cancelDialog(listener, which));
        AlertDialog alert = builder.create();
        // show throws BadTokenException when the window is no longer valid; the dialog is then
        // simply not shown.
        try {
            alert.show();
        } catch (WindowManager.BadTokenException ignore) {
        }
    }

    @Override
    public void onCameraChange(@NonNull CameraPosition position) {
        // Once the overlay is read-only, camera moves no longer reach it.
        if (!borderOverlay.isReadOnly()) {
            borderOverlay.updatePosition(position.target);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_edit_hunt_area_borders_v3);

        // We use a MapFragment for receiving a callback when map will be available
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapParentFragment);
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_hunt_area_borders_menu, menu);

        // The menu is inflated even without a map, but it is stored and add-point mode is entered
        // only once the map exists. The invalidateOptionsMenu in onMapReady reruns this method.
        if (googleMap == null) {
            return true;
        }

        this.menu = menu;
        this.saveItem = menu.findItem(R.id.menu_save_border_action);
        enterAddPointMode();
        return true;
    }

    @Override
    public void onDestroy() {
        // Releases the slider, overlay and wrapper before clearing the map, and nulls each
        // reference so the code above cannot reuse them.
        if (menuSlider != null) {
            menuSlider.cleanup();
        }
        if (borderOverlay != null) {
            borderOverlay.cleanUp();
            borderOverlay = null;
        }
        if (mapWrapper != null) {
            mapWrapper.destroy();
            mapWrapper = null;
        }
        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Camera changes arrive through the wrapper's listener list rather than being registered
        // on the map directly.
        mapWrapper = MapWrapperForGoogleMap.getMapWrapperForGoogleMap(googleMap);
        mapWrapper.addOnCameraChangeListener(this::onCameraChange);

        initViews();

        if (this.googleMap == null) {
            return;
        }

        // When the extra is absent, borderCoords is null and the overlay starts empty. The map is
        // still zoomed only if the overlay reports a centre.
        this.borderCoords = getIntent().getStringExtra("bordercoords");
        loadBorderCoords(true);
        // Rebuilds the menu now that the map exists, so saveItem is captured and add-point mode is
        // entered.
        invalidateOptionsMenu();
        requestLocationPermission();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The overlay decides whether the tap is consumed; returning true suppresses the map's
        // default marker handling.
        return borderOverlay.onTap(marker);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow goes through the same confirmation dialog as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.menu_save_border_action) {
            if (borderOverlay != null) {
                // Fewer than three points cannot enclose an area, so the user gets a message and
                // stays on the screen.
                if (borderOverlay.size() < 3) {
                    UIUtils.showMessage(R.string.create_hunt_area_insufficient_number_of_points, this);
                } else {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("bordercoords", borderOverlay.getBorderCoordinatesAsString());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case LOCATION_PERMISSIONS_REQUEST_CODE:
                // grantResults is empty when the request was interrupted, which is why its length
                // is checked before index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    if (Permissions.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        googleMap.setMyLocationEnabled(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsSignedIn()
                && BriririxConnect.instance().getAllFormDescriptors() != null) {
            if (googleMap != null) {
                menuSlider.display();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (menuSlider != null) {
            menuSlider.onWindowFocusChanged(hasFocus);
        }
    }

    public void openClicked(View view) {
        borderOverlay.openBorderAtSelectedPosition();
        invalidateOptionsMenu();
    }

    @Override
    public void pointClickedForMove(LatLng point) {
        // Shows the crosshair so the user can pan the map to the point's new position.
        crossHairView.setVisibility(View.VISIBLE);

        // Remove needs more than one point. The open-border button needs a closed border with more
        // than three points.
        updateButtonVisibility(true, borderOverlay.size() > 1, false, false, true, !borderOverlay.borderIsOpen() && borderOverlay.size() > 3);

        // Save is hidden while a point is being moved; enterAddPointMode shows it again.
        if (saveItem != null) {
            saveItem.setVisible(false);
        }

        instructionText.setText(R.string.instruction_text_edit_mode_selected_move_point);
        // Centres the map on the selected point, so the crosshair starts on it and later camera
        // changes move it.
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(point));
    }

    @Override
    public void pointMoveFinished() {
        // The edit type set to NONE here is short-lived: invalidateOptionsMenu leads to
        // onCreateOptionsMenu, which calls enterAddPointMode and switches back to
        // EDIT_TYPE_ADD_POINT.
        borderOverlay.setEditType(BorderOverlayV2.EDIT_TYPE_NONE);
        instructionText.setText(R.string.instruction_text_edit_mode_move_map);
        invalidateOptionsMenu();
    }

    public void removePointClicked(View view) {
        // Deletes the point the overlay has selected; the menu rebuild then returns the screen to
        // add-point mode.
        borderOverlay.deleteSelectedPosition();
        invalidateOptionsMenu();
    }

    /**
     * Each false flag both hides its button (GONE) and makes it unclickable. When showButtonBar is
     * false, only the panel is hidden and the buttons keep their previous states.
     */
    public final void updateButtonVisibility(boolean showButtonBar, boolean removePointButton, boolean insertPointButton,
                                        boolean closeBorderButton, boolean okButton, boolean openBorderButton) {

        if (showButtonBar) {
            buttonPanel.setVisibility(RelativeLayout.VISIBLE);

            if (removePointButton) {
                removePointLayout.setClickable(true);
                removePointLayout.setVisibility(RelativeLayout.VISIBLE);
            }
            else {
                removePointLayout.setClickable(false);
                removePointLayout.setVisibility(RelativeLayout.GONE);
            }
            if (insertPointButton) {
                insertPointLayout.setClickable(true);
                insertPointLayout.setVisibility(RelativeLayout.VISIBLE);
            }
            else {
                insertPointLayout.setClickable(false);
                insertPointLayout.setVisibility(RelativeLayout.GONE);
            }
            if (closeBorderButton) {
                closeBorderLayout.setClickable(true);
                closeBorderLayout.setVisibility(RelativeLayout.VISIBLE);
            }
            else {
                closeBorderLayout.setClickable(false);
                closeBorderLayout.setVisibility(RelativeLayout.GONE);
            }
            if (okButton) {
                okLayout.setClickable(true);
                okLayout.setVisibility(RelativeLayout.VISIBLE);
            }
            else {
                okLayout.setClickable(false);
                okLayout.setVisibility(RelativeLayout.GONE);
            }
            if (openBorderButton) {
                openBorderLayout.setClickable(true);
                openBorderLayout.setVisibility(RelativeLayout.VISIBLE);
            }
            else {
                openBorderLayout.setClickable(false);
                openBorderLayout.setVisibility(RelativeLayout.GONE);
            }
        }
        else {
            buttonPanel.setVisibility(RelativeLayout.GONE);
        }
    }

    /**
     * A null borderCoords leaves the overlay unchanged. Zooming happens only when requested and
     * when the overlay has a centre and bounds.
     */
    public final void  loadBorderCoords(boolean changeZoom) {
        if (this.borderCoords != null) {
            borderOverlay.setBorders(borderCoords);
            HuntMapState.setLastUserBorderCoords(borderCoords);
        }

        // Position the map on the border when requested
        if (changeZoom && borderOverlay.getCenter() != null) {
            // Zoom in on the new borders
            LatLngBounds bounds = borderOverlay.getBoundsOfBorder();
            if (bounds != null) {
                try {
                    // Fits the border bounds into the map view with 30 dip of padding.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, UIUtils.dipsToPixels(this, 30)));
                }
                catch (IllegalStateException e) {
                    // The map may not have been laid out yet, so the size is
                    // calculated from the display metrics instead.
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    // Full display width and height stand in for the map size. For example, if
                    // dipsToPixels gives 360 for 120 dip, a 1080×1920 display yields a 1080×1560
                    // area.
                    int originalHeight = dm.heightPixels;
                    int originalWidth = dm.widthPixels;

                    // Hardcoded 120 dip vertical offset
                    int offset = UIUtils.dipsToPixels(this, 120);

                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, originalWidth, originalHeight - offset, UIUtils.dipsToPixels(this, 30)));
                }
            }
        }
    }

    // Cancels editing and closes the activity
    private void discardAndFinish(final DialogInterface dialog, final int id) {
        // Ignores both parameters. Finishing with RESULT_CANCELED tells the caller that no border
        // was saved.
        setResult(RESULT_CANCELED);
        finish();
    }

    public final void dismissAndFinish(final DialogInterface dialog, final int id) {
        // Used after the map-failure message: it dismisses that dialog before closing the
        // activity.
        dialog.dismiss();
        finish();
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Do nothing
    }

    /**
     * Checks the location permissions.
     */
    private void requestLocationPermission() {
        // The answer is delivered to onRequestPermissionsResult with
        // LOCATION_PERMISSIONS_REQUEST_CODE.
        Permissions.checkLocationPermissions(this, LOCATION_PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void rotateMapWithCompassButtonPressed() {
        // Do nothing!
    }

    @Override
    public void zoomInButtonPressed() {
        // moveCamera changes the zoom by one level at once, without animation; the zoom-out button
        // below does the same in the other direction.
        googleMap.moveCamera(CameraUpdateFactory.zoomIn());
    }

    @Override
    public void zoomOutButtonPressed() {
        googleMap.moveCamera(CameraUpdateFactory.zoomOut());
    }

    @Override
    public void onMapClick(LatLng point) {
        // Do nothing
    }

}
