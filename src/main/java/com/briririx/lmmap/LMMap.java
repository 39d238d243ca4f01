/*
 * Drives a Google Maps view for downloaded map tiles: it installs the LMMTileProvider overlay and,
 * for tiles still downloading, draws a progress marker at the tile's centre and a dark
 * half-transparent polygon over its area, both kept per MapTile. It listens for tile-set and
 * download-progress notifications; progress updates the graphics, while completed downloads and
 * tile changes schedule an overlay rebuild, debounced to one per second on the main looper so the
 * map requests fresh tiles. Markers show only while the overlay exists and the camera zoom is at
 * least 12; polygons need only the overlay.
 */
package com.briririx.lmmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.briririx.utils.UIUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.WeHuntApplication;

public class LMMap {
    /**
     * Held weakly, so this object does not by itself keep the GoogleMap alive.
     */
    final public WeakReference<GoogleMap> mapRef;
    public HashMap<MapTile, Polygon> polygons;
    public HashMap<MapTile, Marker> markers;
    public TileOverlay tileOverlay;
    public LMMTileProvider tileProvider;
    /**
     * True while the last seen camera zoom is 12 or more; gates marker visibility.
     */
    public boolean tilesVisible;
    /**
     * Set while a delayed refreshOverlay is posted, so further requests do not post another.
     */
    public boolean refreshPending;
    /**
     * Bound to the main looper, so refreshOverlay runs on the UI thread whatever thread scheduled
     * it.
     */
    public final Handler handler;
    /**
     * Shared label built once by createLabelBitmap and reused for every zero-progress marker.
     */
    public Bitmap labelBitmap;
    static public final long REFRESH_DELAY_MS = 1000;


    public LMMap(GoogleMap googleMap) {
        mapRef = new WeakReference<GoogleMap>(googleMap);
        markers = new HashMap<>();
        polygons = new HashMap<>();
        tilesVisible = true;
        tileProvider = new LMMTileProvider();

        handler = new Handler(Looper.getMainLooper());
        refreshPending = false;
        // The overlay is added first so the graphics created by showDownloadProgress below start
        // visible, since they hide themselves when no overlay exists.
        addTileOverlay();

        // The notification center calls the named method with an NSNotification argument, so both
        // handlers must keep these names and that single parameter.
        NSNotificationCenter.defaultCenter().addObserver(
            this,
            new NSSelector("mapTilesChanged", new Class[] { NSNotification.class }),
            "MapTileManagerTilesChanged",
            null
        );

        NSNotificationCenter.defaultCenter().addObserver(
            this,
            new NSSelector("mapTileDataManagerDownloadProgressChanged", new Class[] { NSNotification.class }),
                "MapTileDataManagerDownloadProgressChanged",
            null
        );

         showDownloadProgress();
    }

    public static LMMap mapForGoogleMap(GoogleMap googleMap) {
        return new LMMap(googleMap);
    }

    /**
     * Removes the tile's marker and polygon from both the map and the lookup maps; a tile with no
     * graphics is ignored.
     */
    public final void removeTileGraphics(MapTile mapTile) {
        Marker marker = markers.get(mapTile);
        if (marker != null) {
            marker.remove();
            markers.remove(mapTile);
        }

        Polygon polygon = polygons.get(mapTile);
        if (polygon != null) {
            polygon.remove();
            polygons.remove(mapTile);
        }
    }

    /**
     * Does nothing after cleanup, when tileProvider is null.
     */
    public final void addTileOverlay() {
        if(tileProvider != null)
            tileOverlay = mapRef.get().addTileOverlay(new TileOverlayOptions().zIndex(1).tileProvider(tileProvider).zIndex(1));
    }

    /**
     * Observers are removed first so no notification arrives during teardown. Afterwards markers,
     * polygons and tileProvider are null, so methods that use them must not be called again.
     */
    public void cleanup() {
        labelBitmap = null;
        NSNotificationCenter.defaultCenter().removeObserver(this);
        if(tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay.clearTileCache();
            tileOverlay = null;
        }
        if(markers != null) {
            for (Marker marker : markers.values()) {
                marker.remove();
            }
            markers.clear();
            markers = null;
        }
        if(polygons != null) {
            for (Polygon polygon : polygons.values()) {
                polygon.remove();
            }
            polygons.clear();
            polygons = null;
        }
        if(tileProvider != null) {
            tileProvider.cleanUp();
            tileProvider = null;
        }
        System.gc();
    }

    public final Bitmap createLabelBitmap() {
        // Checked again under this object's lock so concurrent callers build the label only once.
        if(labelBitmap == null) {
            synchronized (this) {
                if(labelBitmap == null) {
                    TextView tv = new TextView(WeHuntApplication.getContext());

                    int width = UIUtils.dipsToPixels(WeHuntApplication.getContext(), 60);
                    int height = UIUtils.dipsToPixels(WeHuntApplication.getContext(), 20);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                    tv.setLayoutParams(layoutParams);
                    tv.setText(R.string.DOWNLOADING);
                    tv.setTextColor(Color.WHITE);

                    tv.setBackgroundColor(Color.TRANSPARENT);

                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(bitmap);
                    // The TextView is never attached to a window, so it is laid out by hand at the
                    // bitmap's size before drawing.
                    tv.layout(0, 0, width, height);
                    tv.draw(canvas);

                    labelBitmap = bitmap;
                }
            }
        }
        return labelBitmap;
    }

    public void doOnCameraChanged(CameraPosition cameraPosition) {

        if(tileOverlay != null) {

            // Visibility is recomputed only when the zoom crosses 12, not on every camera move,
            // and nothing changes while no overlay is installed.
            if (cameraPosition.zoom < 12.0f && tilesVisible) {
                tilesVisible = false;
                updateGraphicsVisibility();
            } else if (cameraPosition.zoom >= 12.0f && !tilesVisible) {
                tilesVisible = true;
                updateGraphicsVisibility();
            }
        }
    }

    public final void refreshOverlay() {
        synchronized (this) {
            // Removing and re-adding the overlay discards its tile cache, so the map calls getTile
            // again and picks up newly downloaded imagery.
            removeTileOverlay();
            if (tileProvider != null) {
                addTileOverlay();
            }
            // Cleared inside the lock, so a request that waited on the lock during the rebuild
            // schedules a new refresh.
            refreshPending = false;
        }
    }

    public final void removeTileOverlay() {
        if (tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay.clearTileCache();

            tileOverlay = null;
        }
    }

    public final void scheduleRefresh() {
        synchronized (this) {
            // Example: three notifications within one second post a single refreshOverlay, run
            // 1000 ms after the first.
            if (!refreshPending) {
                refreshPending = true;

                handler.postDelayed(LMMap.this::refreshOverlay, REFRESH_DELAY_MS);
            }
        }
    }

    public final void showDownloadProgress() {
        // Restores markers for downloads already running when this map is created.
        if (MapTileDataManager.instance().isDownloadInProgress()) {
            for (MapTile mapTile: MapTileManager.instance().getAllMapTiles()) {
                if (MapTileDataManager.instance().isDownloadingMapTile(mapTile)) {
                    updateProgressMarker(mapTile, MapTileDataManager.instance().downloadProgressForMapTile(mapTile, WeHuntApplication.getContext()));
                }
            }
        }
    }

    public final void updateProgressMarker(MapTile mapTile, float progress) {
        LatLng min = mapTile.getMapTileMapRect().bottomLeftMapPoint;
        LatLng max = mapTile.getMapTileMapRect().topRightMapPoint;

        // The marker sits at the midpoint of the tile's bottom-left and top-right corners.
        double latitude = (min.latitude + max.latitude)/2.0d;
        double longitude = (min.longitude + max.longitude)/2.0d;
        LatLng marker = new LatLng(latitude, longitude);

        MarkerOptions options = new MarkerOptions();
        options.position(marker);
        options.anchor(0.5f, 0.5f);

        Bitmap bitmap = null;
        int iconResourceId = 0;

        // Exactly zero shows the text label; a positive value picks a circle by tenths, rounding
        // up: 0.05 gives the 10 icon, 0.35 the 40 icon, and 0.9 or more the 100 icon.
        if (progress == 0) {
            bitmap = createLabelBitmap();
        }
        else if (progress < 0.1f) {
            iconResourceId = R.drawable.track_progress_circle_10;
        }
        else if (progress < 0.2f) {
            iconResourceId = R.drawable.track_progress_circle_20;
        }
        else if (progress < 0.3f) {
            iconResourceId = R.drawable.track_progress_circle_30;
        }
        else if (progress < 0.4f) {
            iconResourceId = R.drawable.track_progress_circle_40;
        }
        else if (progress < 0.5f) {
            iconResourceId = R.drawable.track_progress_circle_50;
        }
        else if (progress < 0.6f) {
            iconResourceId = R.drawable.track_progress_circle_60;
        }
        else if (progress < 0.7f) {
            iconResourceId = R.drawable.track_progress_circle_70;
        }
        else if (progress < 0.8f) {
            iconResourceId = R.drawable.track_progress_circle_80;
        }
        else if (progress < 0.9f) {
            iconResourceId = R.drawable.track_progress_circle_90;
        }
        else {
            iconResourceId = R.drawable.track_progress_circle_100;
        }

        if (bitmap != null) {
            options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        }
        else {
            options.icon(BitmapDescriptorFactory.fromResource(iconResourceId));
        }

        Marker googleMarker = mapRef.get().addMarker(options);
        // Markers follow the rule in updateGraphicsVisibility: hidden without an overlay or below
        // zoom 12.
        if (tileOverlay == null || !tilesVisible)
            googleMarker.setVisible(false);

        Marker oldMarker = markers.get(mapTile);
        if (oldMarker != null) {
            oldMarker.remove();
            markers.remove(mapTile);
        }

        if (googleMarker != null) {
            markers.put(mapTile, googleMarker);
        }

        Polygon polygon = polygons.get(mapTile);
        // The polygon is created once per tile and kept across progress updates; only the marker
        // is replaced.
        if (polygon == null) {
            PolygonOptions pOptions = new PolygonOptions();
            pOptions.add(mapTile.getMapTileMapRect().bottomLeftMapPoint, mapTile.getMapTileMapRect().topLeftMapPoint, mapTile.getMapTileMapRect().topRightMapPoint, mapTile.getMapTileMapRect().bottomRightMapPoint);
            // 0x80000000 is black at about half alpha in ARGB.
            pOptions.fillColor(0x80000000);
            pOptions.strokeColor(0x80000000);
            pOptions.strokeWidth(0);
            pOptions.zIndex(1);

            polygon = mapRef.get().addPolygon(pOptions);
            // Unlike markers, polygons ignore the zoom threshold and depend only on the overlay.
            if (tileOverlay == null)
                polygon.setVisible(false);
            polygons.put(mapTile, polygon);
        }
    }

    // Update both markers and polygons visibility
    public final void updateGraphicsVisibility() {
        // Takes the same lock as setVisible and the refresh methods.
        synchronized(this) {
            for (Marker m : markers.values()) {
                m.setVisible(tileOverlay != null && tilesVisible);
            }
            for (Polygon polygon : polygons.values()) {
                polygon.setVisible(tileOverlay != null);
            }
        }
    }

    public void mapTileDataManagerDownloadProgressChanged(NSNotification props) {

        MapTile mapTile = (MapTile)props.object();

        if (mapTile != null) {
            // The marker is redrawn even when this notification reports completion; it is then
            // removed just below.
            updateProgressMarker(mapTile, MapTileDataManager.instance().downloadProgressForMapTile(mapTile, WeHuntApplication.getContext()));
        }

        if (MapTileDataManager.instance().isDownloadCompleteForMapTile(mapTile, WeHuntApplication.getContext())) {
           // New encoded tiles should be generated
            mapTilesChanged(null);
            // Once complete, the tile's imagery comes from the overlay, so its progress graphics
            // are dropped.
            removeTileGraphics(mapTile);
        }
    }

    public void mapTilesChanged(NSNotification props) {
        // New tiles are available - redraw tiles
        if(tileOverlay != null) {
            // Only an installed overlay is refreshed; props is not read, which lets the progress
            // handler pass null.
            scheduleRefresh();
        }
    }

    public void setVisible(boolean visible) {
        synchronized (this) {
            // Acts only on a real change, so repeated calls with the same value leave the overlay
            // alone.
            if (tileOverlay == null && visible) {
                addTileOverlay();
            } else if (tileOverlay != null && !visible) {
                removeTileOverlay();
            }
        }
        // Runs after the overlay change so markers and polygons follow the new overlay state.
        updateGraphicsVisibility();
    }
}
