/*
 * Turns one group's areas, lines and trails from the shared ObjectsStore into map overlays and
 * keeps them current. The manager observes the store's update notification and, for its own group,
 * reposts one changed notification per object type, plus a load-finished notification when a
 * reload it started is still pending. A MapPolyObjectsProvider built from the manager observes
 * those notifications and some preference changes, and tells its delegate to ask again for a
 * freshly filtered set of map objects. Each map object draws itself on a weakly held MapWrapper,
 * redraws when watched model properties change, and removes its overlays and listeners when taken
 * off the map. Trails download their coordinates as a text file, while areas and lines use points
 * already on the model.
 */
package se.jalbemex.wehunt.datahandling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.v2.HCObject;
import com.briririx.utils.UIUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.apache.commons.io.FileUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.utils.map.MapObject;
import se.jalbemex.wehunt.utils.map.MapObjectsProvider;
import se.jalbemex.wehunt.utils.map.MapWrapper;

/**
 * Serializable, but its notification-center registration is not part of the serialized fields, so
 * readObject registers again after the fields are restored.
 */
public class MapPolyManager implements Serializable {

    private static final long serialVersionUID = 3L;
    /**
     * Group whose objects are read and whose store notifications are acted on; when it is null,
     * handleObjectsStoreUpdated ignores every notification.
     */
    private final String mGroupId;

    public static final String POLYMANAGER_TRAILS_CHANGED_NOTIFICATION = "PolyManagerMapTrailsChanged";
    public static final String POLYMANAGER_AREAS_CHANGED_NOTIFICATION = "PolyManagerAreasChanged";
    public static final String POLYMANAGER_LINES_CHANGED_NOTIFICATION = "PolyManagerLinesChanged";

    /**
     * Set by reloadAllObjects and cleared by the next store notification for this group, of any
     * object type. Because it is not transient, its value is written out and restored with the
     * object.
     */
    private boolean mReloadInProgress;
    /**
     * The load notifications carry the manager as their object, which lets providers register for
     * only their own manager.
     */
    public static final String POLYMANAGER_LOAD_STARTED_NOTIFICATION = "PolyManagerLoadStarted";
    public static final String POLYMANAGER_LOAD_FINISHED_NOTIFICATION = "PolyManagerLoadFinished";


    /**
     * Registers with the notification center at construction, so the center keeps delivering to
     * this instance until cleanUp removes it.
     */
    public MapPolyManager(String groupId) {
        super();
        mGroupId = groupId;
        mReloadInProgress = false;

        addStoreObserver();
    }

    /**
     * The default fields are read first, so mGroupId is in place before the observer is added
     * again.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        refreshStoreObserver();
    }

    /**
     * The third argument is passed as null. reloadAllObjects depends on the store's later update
     * notification to learn that a load has ended.
     */
    public final void cacheAreas() {
        ObjectsStore.getInstance().cacheObjects(mGroupId, Area.class, null);
    }

    public final void cacheLines() {
        ObjectsStore.getInstance().cacheObjects(mGroupId, Line.class, null);
    }

    public final void cacheTrails() {
        ObjectsStore.getInstance().cacheObjects(mGroupId, Trail.class, null);
    }


    /**
     * Removes every registration this object holds in the default center, including the store
     * observer added at construction or deserialization.
     */
    public void cleanUp() {
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    /****************************************************************************************************************/
    // MARK: Public Map Object Provider
    /****************************************************************************************************************/
    public MapObjectsProvider createMapPolyMapObjectsProvider() {
        // Each call creates a new provider, and that provider registers its own observers on
        // construction, so each one stays registered until its own cleanUp runs.
        return new MapPolyObjectsProvider(this);
    }


    /****************************************************************************************************************/
    // MARK: Store Observer
    /****************************************************************************************************************/
    public final void refreshStoreObserver() {
        // Called from readObject to restore the registration after deserialization.
        addStoreObserver();
    }

    public final void addStoreObserver() {
        // The handler is found by name, so handleObjectsStoreUpdated must stay public, keep that
        // exact name and take one NSNotification parameter. The null object means store
        // notifications from any sender arrive, and the group filtering happens in the handler.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleObjectsStoreUpdated", new Class[] {NSNotification.class}), "objectsStoreUpdatedNotification", null);
    }

    /****************************************************************************************************************/
    // MARK: Public Method
    /****************************************************************************************************************/
    public List<Area> getAreas() {
        // Copies the store's list, so callers can change the result without touching the store.
        // Any exception, including the NullPointerException the ArrayList constructor throws for a
        // null collection, gives an empty list and is reported to Crashlytics.
        List<Area> areas;
        try {
            areas = new ArrayList<>(ObjectsStore.getInstance().getObjects(mGroupId, Area.class));
        }
        catch (Exception ex) {
            areas = new ArrayList<>();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return areas;
    }

    public String getGroupId() {
        return mGroupId;
    }

    /**
     * Same copy-or-empty rule as getAreas, applied to the group's lines.
     */
    public List<Line> getMapLines() {
        List<Line> lines;
        try {
            lines = new ArrayList<>(ObjectsStore.getInstance().getObjects(mGroupId, Line.class));
        }
        catch (Exception ex) {
            lines = new ArrayList<>();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return lines;
    }

    /**
     * Same copy-or-empty rule as getAreas, applied to the group's trails.
     */
    public List<Trail> getMapTrails() {
        List<Trail> trails;
        try {
            trails = new ArrayList<>(ObjectsStore.getInstance().getObjects(mGroupId, Trail.class));
        }
        catch (Exception ex) {
            trails = new ArrayList<>();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return trails;
    }

    /**
     * Reached through the store observer. The store turns the raw notification into one for this
     * group, and a null result means there is nothing to do for this group.
     */
    public void handleObjectsStoreUpdated(NSNotification notification) {
        if (mGroupId == null) {
            return;
        }

        ObjectsStore store = ObjectsStore.getInstance();
        ObjectsStore.ObjectsStoreNotification storeNotification = store.getObjectsStoreNotificationFor(notification, mGroupId);
        if (storeNotification != null) {
            String objectClass = storeNotification.getObjectType();
            // The type name decides which changed notification goes out. A type other than the
            // three listed posts nothing here, but it still ends a pending reload below.
            switch (objectClass) {
                case "Area":
                    NSNotificationCenter.defaultCenter().postNotification(POLYMANAGER_AREAS_CHANGED_NOTIFICATION, this, null);
                    break;
                case "Line":
                    NSNotificationCenter.defaultCenter().postNotification(POLYMANAGER_LINES_CHANGED_NOTIFICATION, this, null);
                    break;
                case "Trail":
                    NSNotificationCenter.defaultCenter().postNotification(POLYMANAGER_TRAILS_CHANGED_NOTIFICATION, this, null);
                    break;
            }
            // A reload ends at the first matching store notification, whatever its type. For
            // example, after reloadAllObjects asks for trails, areas and lines, a Trail update
            // clears the flag and posts load-finished, and later Area and Line updates post only
            // their changed notifications.
            if (mReloadInProgress) {
                setReloadInProgress(false);
                NSNotificationCenter.defaultCenter().postNotification(POLYMANAGER_LOAD_FINISHED_NOTIFICATION , this);
            }

        }
    }

    /**
     * Calls made while a reload is pending return at once. The flag stays true until
     * handleObjectsStoreUpdated sees a store notification for this group, or until
     * setReloadInProgress(false) is called.
     */
    public void reloadAllObjects() {
        if (mReloadInProgress) {
            return;
        }
        mReloadInProgress = true;
        // The started notification goes out before any cache request, so observers see it before
        // any changed or finished notification that the requests lead to.
        NSNotificationCenter.defaultCenter().postNotification(POLYMANAGER_LOAD_STARTED_NOTIFICATION, this);
        cacheTrails();
        cacheAreas();
        cacheLines();
    }

    public boolean reloadInProgress() {
        return mReloadInProgress;
    }

    /****************************************************************************************************************/
    // MARK: Getters And Setters
    /****************************************************************************************************************/
    public void setReloadInProgress(boolean mReloadInProgress) {
        this.mReloadInProgress = mReloadInProgress;
    }

    /****************************************************************************************************************/
    // MARK: Public Static Classes
    /****************************************************************************************************************/
    public static class MapPolyObjectsProvider extends MapObjectsProvider {
        /**
         * Set to null by cleanUp. getMapObjects dereferences it, so it must not run after cleanUp.
         */
        public MapPolyManager polyManager;

        /**
         * polyManager has to be assigned before the observers are registered, because four of the
         * registrations use it as the sender filter.
         */
        public MapPolyObjectsProvider(MapPolyManager polyManager) {
            this.polyManager = polyManager;
            registerNotificationObservers();
        }

        /****************************************************************************************************************/
        // MARK: Helper Methods
        /****************************************************************************************************************/
        public final HuntGroup getActiveHuntGroup() {
            if(HuntDataManager.sharedInstance().getActiveGroup() == null) {
                return null;
            }

            if(!(HuntDataManager.sharedInstance().getActiveGroup() instanceof HuntGroup)) {
                return null;
            }

            return (HuntGroup) HuntDataManager.sharedInstance().getActiveGroup();
        }

        public final void registerNotificationObservers() {
            // These four observers take only notifications whose sender is this provider's
            // manager, so a provider does not react to another manager's changes.
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handlePolyLoadFinishedNotification", new Class[] {NSNotification.class}), POLYMANAGER_LOAD_FINISHED_NOTIFICATION, polyManager);
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleMapTrailsChangedNotification", new Class[] {NSNotification.class}), POLYMANAGER_TRAILS_CHANGED_NOTIFICATION, polyManager);
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleAreasChangedNotification", new Class[] {NSNotification.class}), POLYMANAGER_AREAS_CHANGED_NOTIFICATION, polyManager);
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleMapLinesChangedNotification", new Class[] {NSNotification.class}), POLYMANAGER_LINES_CHANGED_NOTIFICATION, polyManager);
            // The check-in change is observed from any sender.
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleCheckInStatusChangedNotification", new Class[] {NSNotification.class}), "HunterLocationManagerHunterCheckInStatusChanged", null);
            // The same handler is registered three times, once for each preference key passed as
            // the notification object. Every selector name here must match a public one-argument
            // handler method.
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleWeHuntPreferencesChangedNotification", new Class[] {NSNotification.class}), "HuntMapPreferencesPreferenceChanged", "ShowObject");
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleWeHuntPreferencesChangedNotification", new Class[] {NSNotification.class}), "HuntMapPreferencesPreferenceChanged", "ShowSubAreas");
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleWeHuntPreferencesChangedNotification", new Class[] {NSNotification.class}), "HuntMapPreferencesPreferenceChanged", "ShowForbiddenAreas");
        }

        /**
         * Drops the manager reference after unregistering, so the provider no longer holds it.
         */
        public void cleanUp() {
            NSNotificationCenter.defaultCenter().removeObserver(this);

            polyManager = null;
        }

        @Override
        public CopyOnWriteArraySet<MapObject> getMapObjects() {
            List<Trail> trails = polyManager.getMapTrails();
            List<Area> areas = polyManager.getAreas();
            List<Line> lines = polyManager.getMapLines();

            CopyOnWriteArraySet<MapObject> hashSet = new CopyOnWriteArraySet<>();
            for (final Line line : lines) {
                if(line == null) {
                    continue;
                }
                // A line is added only when the preferences report its entity id as shown. The
                // second argument differs from the one used for trails.
                if (WeHuntPreferences.instance().showObjectWithId(line.getEntityId(), false)) {
                    hashSet.add(new MapLineObject(line));
                }
            }

            for (Trail trail : trails) {
                if(trail == null) {
                    continue;
                }
                if (WeHuntPreferences.instance().showObjectWithId(trail.getEntityId(), true)) {
                    hashSet.add(new MapTrailMapObject(trail));
                }
            }

            for (Area area : areas) {
                if(area == null) {
                    continue;
                }
                // && binds tighter than ||, so the test reads as (type "saat" and sub-areas shown)
                // or (type "forbiddenArea" and forbidden areas shown). An area of any other type
                // is never added.
                if (area.getAreaType().equals("saat") && WeHuntPreferences.instance().showSubAreas() ||
                        (area.getAreaType().equals("forbiddenArea") && WeHuntPreferences.instance().showForbiddenAreas())) {

                    hashSet.add(new AreaMapObject(area));
                }
            }

            return hashSet;
        }

        /****************************************************************************************************************/
        // MARK: Notifications
        /****************************************************************************************************************/
        public void handleAreaLoadFinishedNotification(NSNotification notification) {
            if (this.mMapObjectsChangedDelegate != null) {
                this.mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
            }

        }

        /**
         * Tells the delegate to requery when the manager reports changed areas, as the other
         * change handlers do for their own notifications.
         */
        public void handleAreasChangedNotification(NSNotification notification) {
            if (this.mMapObjectsChangedDelegate != null) {
                this.mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
            }
        }

        /**
         * Check-in status changes also lead to a requery, coming from any sender.
         */
        public void handleCheckInStatusChangedNotification(NSNotification notification) {
            if (this.mMapObjectsChangedDelegate != null) {
                this.mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
            }
        }

        public void handleMapLinesChangedNotification(NSNotification notification) {
            if (this.mMapObjectsChangedDelegate != null) {
                this.mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
            }
        }

        public void handleMapTrailsChangedNotification(NSNotification notification) {
            if (this.mMapObjectsChangedDelegate != null) {
                this.mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
            }
        }

        public void handlePolyLoadFinishedNotification(NSNotification notification) {
            if (this.mMapObjectsChangedDelegate != null) {
                this.mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
            }
        }

        /**
         * The registrations already filter by these three keys; the key is checked again here
         * before the delegate is asked to requery.
         */
        public void handleWeHuntPreferencesChangedNotification(NSNotification notification) {
            if (notification.object() == null) {
                return;
            }
            if(!(notification.object() instanceof String)){
                return;
            }
            String changedKey = (String) notification.object();
            if ((changedKey.equals("ShowObject") ||
                    changedKey.equals("ShowSubAreas") ||
                    changedKey.equals("ShowForbiddenAreas")) &&
                    this.mMapObjectsChangedDelegate != null) {

                this.mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
            }
        }
    }

    /**
     * Draws one trail as a polyline from a coordinates file that is downloaded asynchronously. It
     * does not override equals, so each instance counts as a separate entry in the provider's set.
     */
    public static class MapTrailMapObject implements MapObject, PropertyChangeListener {
        public final Trail trail;
        /**
         * Held weakly so a map object does not keep the map alive. It is null before addToMap and
         * after removeFromMap.
         */
        public WeakReference<MapWrapper> mapWrapper;
        public Polyline polyline;
        /**
         * Replaced on every loadCoordinates call. The download callback reads its file from this
         * field, so the callback uses whichever handler was stored most recently.
         */
        public HCObject.LoadFileDataRequestHandler fileDataHandler;


        public MapTrailMapObject(Trail trail) {
            super();
            this.trail = trail;
        }

        /****************************************************************************************************************/
        // MARK: MapObject Implementation
        /****************************************************************************************************************/
        public void addToMap(MapWrapper mapWrapper) {
            // The wrapper must be stored before loading starts, because drawPolyline draws nothing
            // while mapWrapper is null.
            this.mapWrapper = new WeakReference<>(mapWrapper);
            try {
                loadCoordinates();
            } catch (IOException e) {
                e.printStackTrace();
            }

            trail.addPropertyChangeListener("name", this);
            trail.addPropertyChangeListener("color", this);
        }

        public final void loadCoordinates() throws IOException {
            // The callback ignores the error argument and draws only when the handler produced an
            // existing file. Any parse or draw failure is caught below, and nothing is drawn.
            fileDataHandler = new HCObject.LoadFileDataRequestHandler(WeHuntApplication.getContext(), trail, "coordinates", new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
                @Override
                public void doOnExecutionFinished(NetworkRequestHandler handler, com.briririx.connect.errorhandling.Error error) {
                    try {
                        File file = fileDataHandler.getImageFile();

                        if (file != null && file.exists()) {
                            Charset encoding = StandardCharsets.UTF_8;
                            byte[] encoded = FileUtils.readFileToByteArray(file);
                            String coords = new String(encoded, encoding);

                            // The file holds a flat comma separated list of latitude,longitude pairs
                            ArrayList<LatLng> points = new ArrayList<>();
                            String[] split = coords.split(",");
                            LatLng lastPoint = null;
                            // Pairs are read two values at a time, and a trailing unpaired value
                            // is skipped. For example, "59.1,18.0,59.1,18.0,59.2,18.1" gives i =
                            // 0, 2, 4: the first pair becomes the start point, the second pair is
                            // logged and dropped as a repeat, and the result has 2 points.
                            for (int i = 0; i < split.length - 1; i += 2) {
                                LatLng newPoint = new LatLng(Double.parseDouble(split[i]), Double.parseDouble(split[i + 1]));
                                // The start point is always taken from the first pair, even though
                                // that pair is also the first one kept in points.
                                if (i == 0) {
                                    trail.setStartPoint(newPoint);
                                }
                                // Only a point that repeats the one right before it is dropped;
                                // the same point appearing again later is kept.
                                if (lastPoint != null && lastPoint.latitude == newPoint.latitude && lastPoint.longitude == newPoint.longitude) {
                                    HLog.i(this.getClass().getName(), "Found two identical coords for coords:" + coords);
                                } else {
                                    points.add(newPoint);
                                }
                                lastPoint = newPoint;
                            }

                            drawPolyline(points, trail.getColor());
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void doOnProgressUpdate(NetworkRequestHandler handler, Float... values) {
                }

                @Override
                public boolean equals(Object o) {
                    return false;
                }

                @Override
                public int hashCode() {
                    return 0;
                }
            });

            fileDataHandler.asyncExecute();
        }

        /**
         * The old polyline is always removed before anything new is drawn. When coords is empty,
         * the trail ends up with no line at all.
         */
        public final void drawPolyline(ArrayList<LatLng> coords, String colorString) {
            // Once removed from the map, a late download draws nothing.
            if (mapWrapper == null) {
                return;
            }
            if (polyline != null) {
                polyline.remove();
                polyline = null;
            }

            PolylineOptions polylineOptions = new PolylineOptions();
            if (coords != null && coords.size() > 0) {
                polylineOptions.addAll(coords);
                try {
                    // If the color string cannot be parsed, the line keeps the default
                    // PolylineOptions color and is still drawn.
                    polylineOptions.color(Color.parseColor(colorString));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Fixed width of 3 dp, converted to pixels, drawn at z-index 10.
                polylineOptions.width(UIUtils.dipsToPixels(WeHuntApplication.getContext(), 3));
                polylineOptions.zIndex(10);
                polyline = mapWrapper.get().addPolyline(polylineOptions);
            }
        }

        public void propertyChange(PropertyChangeEvent evt) {
            evt.getPropertyName().equals("name");
            // A change triggers a new download and redraw only when a polyline is already drawn,
            // that is, after the first load has succeeded.
            if (polyline != null) {
                try {
                    loadCoordinates();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The wrapper argument is not read; removal works from the object's own fields.
         */
        public void removeFromMap(MapWrapper mapWrapper) {
            if (polyline != null) {
                polyline.remove();
                polyline = null;
            }

            this.mapWrapper = null;

            trail.removePropertyChangeListenerForProperty("name", this);
            trail.removePropertyChangeListenerForProperty("color", this);

            NSNotificationCenter.defaultCenter().removeObserver(this);
        }
    }

    /**
     * Draws one area as a semi-transparent polygon. A "saat" area also gets a name label marker at
     * its center. Equality is based on the Area instance.
     */
    public static class AreaMapObject implements MapObject, PropertyChangeListener {

        public final Area area;
        public WeakReference<MapWrapper> mapWrapper;
        public Polygon polygon;
        public Marker marker;
        public HCObject.LoadFileDataRequestHandler fileDataHandler;


        public AreaMapObject(Area area) {
            super();
            this.area = area;
        }

        /****************************************************************************************************************/
        // MARK: Draw Regions
        /****************************************************************************************************************/
        public final void updateOverlays() {
            try {
                if (polygon != null) {
                    polygon.remove();
                    polygon = null;
                }

                if (marker != null) {
                    marker.remove();
                    marker = null;
                }

                ArrayList<LatLng> pathPoints = area.getPoints();

                // Sanity check if there is a valid path which can be used.
                if (pathPoints == null || pathPoints.size() <= 2) {
                    return;
                }

                PolygonOptions polygonOptions = new PolygonOptions();
                polygonOptions.addAll(pathPoints);

                String fillColorString = area.getFillColor();
                if (fillColorString != null) {
                    try {
                        int fillColor = Color.parseColor(fillColorString);
                        // Keeps the parsed RGB and forces alpha to 127, about half transparent.
                        // For example, "#FF0000" becomes argb(127, 255, 0, 0).
                        polygonOptions.fillColor(Color.argb(127,Color.red(fillColor),Color.green(fillColor),Color.blue(fillColor)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                String strokeColorString = area.getBorderColor();
                if (strokeColorString != null) {
                    try {
                        polygonOptions.strokeColor(Color.parseColor(strokeColorString));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The border is 2 dp wide at z-index 10, the same z-index used for trails and
                // lines.
                polygonOptions.strokeWidth(UIUtils.dipsToPixels(WeHuntApplication.getContext(), 2));
                polygonOptions.zIndex(10);

                polygon = mapWrapper.get().addPolygon(polygonOptions);

                if (area.getAreaType().equals("saat")) {
                    // The polygon is made not clickable, and the label below is a separate marker
                    // added with this object as its second argument.
                    polygon.setClickable(false);

                    // Setup label
                    Bitmap bitmap = createLabelBitmap();
                    int width = bitmap.getWidth();

                    MarkerOptions markerOptions = new MarkerOptions();
                    // Anchoring at (0.5, 0.5) puts the middle of the label bitmap on the area
                    // center, not its bottom edge.
                    markerOptions.anchor(0.5f, 0.5f);

                    markerOptions.position(new LatLng(getAreaCenter().latitude,getAreaCenter().longitude));
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    marker = mapWrapper.get().addMarker(markerOptions, this);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        /****************************************************************************************************************/
        // MARK: Map Object Implementation
        /****************************************************************************************************************/
        public void addToMap(MapWrapper mapWrapper) {
            this.mapWrapper = new WeakReference<>(mapWrapper);
            try {
                updateOverlays();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            // Each of the four watched properties leads to a full updateOverlays rebuild through
            // propertyChange.
            area.addPropertyChangeListener("areaName", this);
            area.addPropertyChangeListener("borderColor", this);
            area.addPropertyChangeListener("fillColor", this);
            area.addPropertyChangeListener("borderList", this);
        }


        /**
         * Inflates the label into a RelativeLayout that is never attached to a window. It then
         * measures it with UNSPECIFIED specs so it takes its natural size, lays it out at that
         * size, and draws it into an ARGB_8888 bitmap of the same size.
         */
        public final Bitmap createLabelBitmap() {
            LayoutInflater inflater = (LayoutInflater) WeHuntApplication.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout labelLayout = new RelativeLayout(WeHuntApplication.getContext());
            inflater.inflate(R.layout.map_area_label_layout, labelLayout, true);
            TextView labelText = (TextView) labelLayout.findViewById(R.id.map_area_label_layout_text);

            labelText.setText(area.getName());

            labelLayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            labelLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            labelLayout.layout(0, 0, labelLayout.getMeasuredWidth(), labelLayout.getMeasuredHeight());

            Bitmap bitmap = Bitmap.createBitmap(labelLayout.getMeasuredWidth(), labelLayout.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            labelLayout.draw(canvas);

            return bitmap;
        }

        /**
         * Returns the center of the points' bounding box, not their centroid, so for an L-shaped
         * area the label can fall outside the polygon. LatLngBounds.Builder.build throws on zero
         * points; updateOverlays calls this only after checking there are more than two.
         */
        public final LatLng getAreaCenter() {
            if (this.area != null) {
                List<LatLng> points = area.getPoints();
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i = 0; i < points.size(); i++) {
                    LatLng point = points.get(i);
                    builder.include(point);
                }

                LatLngBounds bounds = builder.build();

                return bounds.getCenter();
            }
            return null;
        }


        /**
         * Compares the Area instances by reference, not with Area.equals, which matches the
         * provider's deduplication of one map object per Area.
         */
        public boolean equals(Object target) {
            if (target == this) {
                return true;
            }
            if (target == null || !(target instanceof AreaMapObject)) {
                return false;
            }
            Area compareArea = ((AreaMapObject)target).area;
            if (area != compareArea) {
                return false;
            }
            return true;
        }

        /**
         * Built from the same Area that equals compares, so equal objects get equal hashes.
         */
        public int hashCode() {
            return area.hashCode() * 217;
        }


        /**
         * Every watched property change rebuilds both the polygon and the label.
         */
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if (area != null) {
                try {
                    updateOverlays();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Removes both overlays and the four property listeners added in addToMap.
         */
        @Override
        public void removeFromMap(MapWrapper mapWrapper) {
            if (polygon != null) {
                polygon.remove();
                polygon = null;
            }
            if (marker != null) {
                marker.remove();
                marker = null;
            }

            area.removePropertyChangeListenerForProperty("areaName", this);
            area.removePropertyChangeListenerForProperty("borderColor", this);
            area.removePropertyChangeListenerForProperty("fillColor", this);
            area.removePropertyChangeListenerForProperty("borderList", this);

            NSNotificationCenter.defaultCenter().removeObserver(this);
        }

    }

    /**
     * Draws one line from the model's points with an optional arrow end cap. It does not override
     * equals, so the provider's set treats each instance as distinct.
     */
    public static class MapLineObject implements MapObject, PropertyChangeListener {
        public final Line line;
        public Polyline polyline;
        public WeakReference<MapWrapper> mapWrapper;
        public HCObject.LoadFileDataRequestHandler fileDataHandler;


        public MapLineObject(Line line) {
            super();
            this.line = line;
        }

        /****************************************************************************************************************/
        // MARK: Helper Methods
        /****************************************************************************************************************/
        private LatLng getLineCenter() {
            if (this.line != null) {
                List<LatLng> points = line.getPoints();
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int i = 0; i < points.size(); i++) {
                    LatLng point = points.get(i);
                    builder.include(point);
                }

                LatLngBounds bounds = builder.build();

                return bounds.getCenter();
            }
            return null;
        }

        /**
         * Rebuilds the polyline from the current model each time. Any failure, including one
         * inside addPolyline, is caught and leaves no polyline.
         */
        public final void updatePolyline() {
            try {
                if (polyline != null) {
                    polyline.remove();
                    polyline = null;
                }

                ArrayList<LatLng> pathPoints = line.getPoints();

                // Sanity check if there is a valid path which can be used.
                if (pathPoints == null || pathPoints.size() < 2) {
                    return;
                }

                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.addAll(pathPoints);

                String colorString = line.getColor();
                Long width = line.getWidth();
                if (colorString != null) {
                    try {
                        polylineOptions.color(Color.parseColor(colorString));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The model width is taken as dp and converted to pixels. A null width keeps the
                // PolylineOptions default.
                if (width != null) {
                    polylineOptions.width(UIUtils.dipsToPixels(WeHuntApplication.getContext(), width.intValue()));
                }
                polylineOptions.zIndex(10);

                try {
                    // The type is matched without regard to case. If colorString is null or cannot
                    // be parsed, parseColor throws here; the inner catch skips only the cap, and
                    // the line is still drawn.
                    if (line.getMapLineType() != null && "Arrow".equalsIgnoreCase(line.getMapLineType())) {
                        Bitmap bitmap = BitmapFactory.decodeResource(WeHuntApplication.getContext().getResources(), R.drawable.line_arrow);
                        bitmap = tintBitmap(bitmap, Color.parseColor(colorString));
                        // The CustomCap reference width of 10 is the stroke width in pixels at
                        // which the cap bitmap is shown at its native size; the library scales it
                        // for other widths.
                        polylineOptions.endCap(new CustomCap(BitmapDescriptorFactory.fromBitmap(bitmap), 10));
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                polyline = mapWrapper.get().addPolyline(polylineOptions);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        /****************************************************************************************************************/
        // MARK: Interface Implementations
        /****************************************************************************************************************/
        public void addToMap(MapWrapper mapWrapper) {
            this.mapWrapper = new WeakReference<>(mapWrapper);
            try {
                updatePolyline();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            // Any of these five properties leads to updatePolyline through propertyChange.
            line.addPropertyChangeListener("lineType", this);
            line.addPropertyChangeListener("color", this);
            line.addPropertyChangeListener("label", this);
            line.addPropertyChangeListener("width", this);
            line.addPropertyChangeListener("path", this);
        }

        /**
         * Works on a mutable copy, so the decoded resource bitmap itself is not changed.
         * LightingColorFilter multiplies each channel by the tint's channel, so white becomes the
         * tint color and black stays black; the add value of 1 adds only 1 to blue.
         */
        public final Bitmap tintBitmap(Bitmap inBitmap, int tintColor) {
            Bitmap inRawBitmap = inBitmap.copy(inBitmap.getConfig(),true);
            Paint paint = new Paint();
            paint.setColorFilter(new LightingColorFilter(tintColor,1));
            Canvas canvas = new Canvas(inRawBitmap);
            canvas.drawBitmap(inRawBitmap, 0, 0, paint);
            return inRawBitmap;
        }

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if (line != null) {
                try {
                    updatePolyline();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Removes the polyline and the five property listeners that addToMap registered.
         */
        @Override
        public void removeFromMap(MapWrapper mapWrapper) {
            if (polyline != null) {
                polyline.remove();
                polyline = null;
            }

            line.removePropertyChangeListenerForProperty("lineType", this);
            line.removePropertyChangeListenerForProperty("color", this);
            line.removePropertyChangeListenerForProperty("label", this);
            line.removePropertyChangeListenerForProperty("width", this);
            line.removePropertyChangeListenerForProperty("path", this);

            NSNotificationCenter.defaultCenter().removeObserver(this);
        }
    }
}
