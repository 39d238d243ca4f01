/*
 * Draws hunt area borders on a map for the active group and lets the user create or edit them
 * point by point. The provider keeps one HuntAreaBordersMapObject per hunt area group id,
 * rebuilding that set whenever the active group or the hunt area groups change, and posts a
 * "ZoomToHuntArea" notification on every update. Each map object parses the group's flat
 * "lat,lon,..." string into points, draws them as a polygon through a weakly held MapWrapper, and
 * redraws whenever the group's borderCoordinates property changes. Edit and create modes add
 * vertex markers and a preview pointer line, with insertion positions picked in screen pixels.
 * zoomToPolygon separately focuses the camera on one polygon, darkens the rest of the world and
 * dims PoIs outside it.
 */
package se.jalbemex.wehunt.map;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.PolyUtil;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.v2.HCEntity;
import com.briririx.utils.UIUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.pois.PoI;
import se.jalbemex.wehunt.datahandling.pois.PoIManager;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.utils.map.MapObject;
import se.jalbemex.wehunt.utils.map.MapObjectsProvider;
import se.jalbemex.wehunt.utils.map.MapWrapper;

public class MapHuntAreaBordersMapObjectsProvider extends MapObjectsProvider
{


    /**
     * Group ids last synced into huntAreaObjectsByGroupId; updateMapObjects compares the active
     * ids against this set so the map objects are rebuilt only when the ids change.
     */
    public final HashSet<String> showingHuntAreaGroupIds = new HashSet<String>();
    /**
     * Polygon that zoomToPolygon currently focuses on, or null when nothing is focused.
     */
    public Polygon focusPolygon = null;
    /**
     * World-covering shaded polygon with a hole cut for focusPolygon; it exists only while a focus
     * is set.
     */
    public Polygon dimOverlayPolygon = null;

    /**
     * Returns null for a polygon with fewer than three points, and callers then skip the camera
     * move; a two-point polygon, for example, gives null.
     */
    public final LatLngBounds boundsOfPolygon(Polygon polygon) {
        LatLngBounds bounds = null;

        if (polygon.getPoints().size() >= 3) {
            LatLngBounds.Builder b = LatLngBounds.builder();
            for (LatLng c : polygon.getPoints()) {
                b.include(c);
            }
            bounds = b.build();
        }

        return bounds;
    }

    /**
     * Holds one hunt area group's border as an ordered vertex list; the polygon closes implicitly
     * from the last point back to the first. In create mode points are appended, and in edit mode
     * they are inserted at the nearest segment or moved.
     */
    public static class HuntAreaBordersMapObject implements MapObject, PropertyChangeListener
    {

        /**
         * Opaque outline color for the border polygon.
         */
        public static final int strokeColor = Color.argb(0xFF, 0x64, 0x96, 0xFF);
        /**
         * Half-transparent color that is used only for the pointer line, not for any polygon fill.
         */
        public static final int fillColor = Color.argb(0x80, 0x00, 0x00, 0x00);


        /**
         * EDIT_TYPE_NONE is the default; ADD_POINT makes taps insert at the nearest segment, and
         * MOVE_POINT is entered by onTap and makes updatePosition move the selected point.
         */
        public static int EDIT_TYPE_NONE = 0;
        public static int EDIT_TYPE_ADD_POINT = 1;
        public static int EDIT_TYPE_MOVE_POINT = 2;

        public final HuntAreaGroup huntAreaGroup;
        public Polygon borderPolygon = null;

        /**
         * Vertices in drawing order; parseBorderCoordinates drops consecutive duplicates.
         */
        public final ArrayList<LatLng> borderPoints = new ArrayList<LatLng>();
        /**
         * One marker per border point, in the same order, present only in create or edit mode;
         * onTap relies on a marker's index matching its point's index.
         */
        public ArrayList<Marker> markers = new ArrayList<Marker>();
        public int editType = EDIT_TYPE_NONE;
        /**
         * Index into borderPoints of the selected point, or -1 when none is selected.
         */
        public int selectedIndex = -1;
        public boolean editMode = false;
        public boolean createMode = false;
        /**
         * Set by addToMap; every method that draws dereferences it, so those methods need addToMap
         * to have run first.
         */
        public WeakReference<MapWrapper> mapWrapperRef;
        public HuntAreaBordersMapObjectDelegate delegate;
        /**
         * Preview polyline that links the drag position to the neighbouring border points.
         */
        public Polyline pointerLine;


        public static interface BorderOverlayDelegate {
            public void pointClickedForMove(LatLng latLng);
        }

        /**
         * Parses the group's existing coordinates into borderPoints but draws nothing; drawing
         * waits for addToMap. A null group or a null string leaves the point list empty.
         */
        public HuntAreaBordersMapObject(HuntAreaGroup group, HuntAreaBordersMapObjectDelegate delegate) {
            huntAreaGroup = group;
            this.delegate = delegate;

            if (group != null) {
                String borderCoordinates = group.getBorderCoordinates();

                if (borderCoordinates != null) {
                    parseBorderCoordinates(borderCoordinates);
                }
            }


        }

        /**
         * In create mode the point is appended and becomes selected. In add-point edit mode it is
         * inserted before the index from findClosestSegmentIndex; for example, with four points
         * and a tap near the segment from point 1 to point 2 the index is 2, so the new point
         * lands between them. In any other mode the call is ignored.
         */
        public void addPosition(LatLng position) {
            if (createMode) {
                borderPoints.add(position);
                updatePolygon();
                selectedIndex = borderPoints.size()-1;
            }
            else if (editMode && (editType == MapHuntAreaBordersMapObjectsProvider.HuntAreaBordersMapObject.EDIT_TYPE_ADD_POINT)) {

                int index = findClosestSegmentIndex(position);

                // An index equal to size() means the closing segment from the last point to the
                // first, so the point is appended instead.
                if (index < size()) {
                    borderPoints.add(index, position);
                }
                else {
                    borderPoints.add(position);
                }

                updatePolygon();
                // Keeps the selection within the list, which now holds one more point.
                selectedIndex = Math.min(index, borderPoints.size()-1);
            }

        }

        @Override
        public void addToMap(final MapWrapper mapWrapper) {
            // With no group there is nothing to draw or listen to, and the weak reference stays
            // unset.
            if (huntAreaGroup == null) {
                return;
            }
            mapWrapperRef = new WeakReference<MapWrapper>(mapWrapper);

            // Redraws from the group's current string rather than from the points parsed in the
            // constructor, and records that string in HuntMapState.
            String borderCoordinates = huntAreaGroup.getBorderCoordinates();
            if (borderCoordinates != null) {
                setBorders(borderCoordinates);
                HuntMapState.setLastUserBorderCoords(borderCoordinates);
            }

            // This subscription is undone in removeFromMap.
            huntAreaGroup.addPropertyChangeListener("borderCoordinates", this);
        }

        /**
         * Reads the string as a flat list of alternating latitude and longitude values, two at a
         * time; a trailing unpaired value is ignored. For example, "59.1,18.0,59.1,18.0,59.2,18.1"
         * yields two points because the repeated first pair is skipped. A non-numeric component
         * throws NumberFormatException from Double.parseDouble.
         */
        public final void parseBorderCoordinates(String coordinates) {
            borderPoints.clear();

            String[] components = coordinates.split(",");

            LatLng lastPos = null;
            for (int n = 0; n < components.length - 1; n += 2) {

                String latStr = components[n];
                String lonStr = components[n + 1];

                LatLng position = new LatLng(Double.parseDouble(latStr), Double.parseDouble(lonStr));


                // Only the immediately preceding pair is compared, so a point that repeats later
                // in the list is kept.
                if (lastPos != null && (lastPos.latitude == position.latitude && lastPos.longitude == position.longitude) ) {
                    HLog.i(getClass().getName(), "Found two identical coords for coords:"+coordinates);
                }
                else {
                    this.borderPoints.add(position);
                }
                lastPos = position;

            }
        }

        /**
         * Drops the preview and the selection before reparsing, because the old selectedIndex may
         * not exist in the new point list.
         */
        public void setBorders(String coordinates) {

            deletePointerLine();

            selectedIndex = -1;
            parseBorderCoordinates(coordinates);
            updatePolygon();

        }

        /**
         * Replaces the drawn polygon with a new one built from borderPoints, with a 2dp stroke at
         * z-index 10; an empty list leaves no polygon. Markers are always rebuilt afterwards so
         * they stay aligned with the point indices.
         */
        public final void updatePolygon() {
            if (this.borderPolygon != null) {
                this.borderPolygon.remove();
                this.borderPolygon = null;
            }
            final PolygonOptions polygonOptions = new PolygonOptions();
            if (this.borderPoints != null && this.borderPoints.size()>0) {
                polygonOptions.addAll(borderPoints);
                polygonOptions.strokeColor(HuntAreaBordersMapObject.strokeColor);
                polygonOptions.strokeWidth(UIUtils.dipsToPixels(WeHuntApplication.getContext(), 2));
                polygonOptions.zIndex(10);
                this.borderPolygon = mapWrapperRef.get().addPolygon(polygonOptions);
            }

            refreshMarkers();

        }

        // Removes the markers, border polygon and pointer line from the map and resets the edit state
        @Override
        public void removeFromMap(final MapWrapper mapWrapper) {
            if (this.markers != null) {
                for (Marker m : this.markers) {
                    m.remove();
                }
                this.markers = null;
            }

            // Stops listening so later group changes cannot redraw an object that is off the map.
            if (this.huntAreaGroup != null) {
                this.huntAreaGroup.removePropertyChangeListenerForProperty("borderCoordinates", this);
            }
            this.delegate = null;

            if (borderPolygon != null) {
                borderPolygon.remove();
                borderPolygon = null;
            }
            if (pointerLine != null) {
                pointerLine.remove();
                pointerLine = null;
            }
            editMode = false;
            createMode = false;
            selectedIndex = -1;

            // Drops the map reference; any later drawing call would find it null.
            if (mapWrapperRef != null) {
                mapWrapperRef.clear();
                mapWrapperRef = null;
            }

        }


        public int getEditType() {
            return editType;
        }

        public boolean isEditMode() {
            return editMode;
        }

        public boolean isCreateMode() {
            return createMode;
        }

        /**
         * Enabling create mode turns edit mode off and selects the last point, or none if the list
         * is empty. Disabling it leaves edit mode unchanged. Markers are not redrawn here.
         */
        public void setCreateMode(boolean createMode) {
            this.createMode = createMode;
            if (createMode) {
                setEditMode(false);
                if (borderPoints.size() == 0) {
                    selectedIndex = -1;
                }
                else {
                    selectedIndex = borderPoints.size() - 1;
                }
            }
        }

        public void setEditType(int editModeType) {
            editType = editModeType;
        }

        /**
         * Enabling edit mode turns create mode off. Neither mode setter redraws the markers; they
         * change only on the next refreshMarkers.
         */
        public void setEditMode(boolean editMode) {
            this.editMode = editMode;
            if (editMode) {
                this.createMode = false;
            }
        }

        /**
         * Removes every marker, then adds one per point only when create or edit mode is on.
         * indexOf returns the first equal point, so a repeated point is given the index of its
         * first occurrence.
         */
        public void refreshMarkers() {
            for (Marker m : markers) {
                m.remove();
            }
            this.markers.clear();

            if (createMode || editMode) {
                for (LatLng pos : borderPoints) {
                    addMarkerForPoint(pos, borderPoints.indexOf(pos));
                }
            }
        }

        // Returns true if marker clicked by user was a positionsoverlay marker
        public boolean onTap(Marker marker) {
            boolean markerWasClicked = false;
            // In edit mode outside add-point, tapping a marker switches to move mode, selects its
            // point, reports the point to the delegate and redraws the markers so the selected
            // icon shows.
            if (editMode && editType != EDIT_TYPE_ADD_POINT) {
                int index = markers.indexOf(marker);
                if (index != -1) {
                    editType = EDIT_TYPE_MOVE_POINT;
                    selectedIndex = index;

                    delegate.pointClickedForMove(borderPoints.get(index));
                    refreshMarkers();
                    markerWasClicked = true;
                }
            }
            else if (editMode && (editType == EDIT_TYPE_ADD_POINT)) {
                if (markers.contains(marker)) {
                    markerWasClicked = true;
                }
            }
            return markerWasClicked;
        }

        /**
         * Returns the centre of the latitude and longitude bounding box, not the vertex average;
         * points (59,18), (60,19) and (59,20) give (59.5,19). Returns null when there are no
         * points.
         */
        public LatLng getCenter() {
            double minLat=Double.MAX_VALUE, maxLat=-Double.MAX_VALUE, minLon=Double.MAX_VALUE, maxLon=-Double.MAX_VALUE;
            if (borderPoints.isEmpty()) {
                return null;
            }

            for (LatLng coord : borderPoints) {
                if (coord.latitude < minLat) {
                    minLat = coord.latitude;
                }
                if (coord.latitude > maxLat) {
                    maxLat = coord.latitude;
                }
                if (coord.longitude < minLon) {
                    minLon = coord.longitude;
                }
                if (coord.longitude > maxLon) {
                    maxLon = coord.longitude;
                }
            }

            return new LatLng((maxLat+minLat)/2.0, (maxLon+minLon)/2.0);
        }

        public int size() {
            return borderPoints.size();
        }

        /**
         * In move mode with a valid selection, the selected point is replaced, the polygon is
         * redrawn and the preview is removed. In create or add-point mode only the preview follows
         * the position, and otherwise any preview is cleared.
         */
        public void updatePosition(LatLng latLng) {
            if (editMode && (editType == EDIT_TYPE_MOVE_POINT) && (selectedIndex >= 0) && size() > selectedIndex) {

                LatLng p = new LatLng(latLng.latitude, latLng.longitude);

                borderPoints.remove(selectedIndex);
                borderPoints.add(selectedIndex, p);
                updatePolygon();
                deletePointerLine();
            }
            else if (createMode) {
                updatePointerLine(latLng);
            }
            else if (editMode && (editType == EDIT_TYPE_ADD_POINT)) {
                updatePointerLine(latLng);
            }
            else {
                deletePointerLine();
            }
        }

        /**
         * Works only in move mode with a valid selection. selectedIndex is left as it is, so
         * afterwards it refers to the point that followed the deleted one, or to no point if the
         * last one was removed.
         */
        public void deleteSelectedPosition() {

            if (editMode && (editType == EDIT_TYPE_MOVE_POINT) && (selectedIndex>=0) && size() > selectedIndex) {

                if (borderPolygon != null) {
                    borderPolygon.remove();
                }
                borderPoints.remove(selectedIndex);
                updatePolygon();
            }
        }



        /**
         * The old preview is always removed; create mode is checked first, and with neither mode
         * on no new line is drawn.
         */
        public final void updatePointerLine(LatLng curDrag) {
            if (pointerLine != null) {
                pointerLine.remove();
                pointerLine = null;
            }

            if (createMode) {
                createCreateModePointerLine(curDrag);
            }
            else if (editMode) {
                createEditModePointerLine(curDrag);
            }
        }

        /**
         * Draws first point, then drag position, then last point, which shows both new edges the
         * ring would get if the drag position were appended as the last point. With one point it
         * draws a single segment, and with none it draws nothing.
         */
        public final void createCreateModePointerLine(LatLng curDrag) {

            if (borderPoints.size() == 0) {
                return;
            }

            com.google.android.gms.maps.model.PolylineOptions mapPolyline = new com.google.android.gms.maps.model.PolylineOptions();

            mapPolyline.color(fillColor);
            mapPolyline.width(UIUtils.dipsToPixels(WeHuntApplication.getContext(), 2));
            mapPolyline.zIndex(10);


            if (borderPoints.size() == 1) {
                mapPolyline.add(borderPoints.get(0), curDrag);
            }
            else {
                mapPolyline.add(borderPoints.get(0), curDrag, borderPoints.get(borderPoints.size() - 1));
            }

            pointerLine = mapWrapperRef.get().addPolyline(mapPolyline);


        }

        /**
         * Previews where addPosition would insert the drag position, using the same index from
         * findClosestSegmentIndex.
         */
        public final void createEditModePointerLine(LatLng curDrag) {

            if (borderPoints.size() == 0) {
                return;
            }

            com.google.android.gms.maps.model.PolylineOptions mapPolyline = new com.google.android.gms.maps.model.PolylineOptions();

            mapPolyline.color(fillColor);
            mapPolyline.width(UIUtils.dipsToPixels(WeHuntApplication.getContext(), 2));
            mapPolyline.zIndex(10);


            if (borderPoints.size() == 1) {
                mapPolyline.add(borderPoints.get(0), curDrag);
            }
            else if (borderPoints.size() > 1) {
                int index = findClosestSegmentIndex(curDrag);

                // Index 0 is returned only when there are fewer than three points, here exactly
                // two, so the line spans from the first point through the drag position to the
                // last.
                if (index == 0) {
                    mapPolyline.add(borderPoints.get(0), curDrag, borderPoints.get(borderPoints.size() - 1));
                }
                else {
                    // For an index from 1 to size-1 the line joins point index-1, the drag
                    // position and point index; with five points and a drag near the segment from
                    // point 2 to point 3, the index is 3.
                    if (index < borderPoints.size()) {
                        mapPolyline.add(borderPoints.get(index - 1), curDrag, borderPoints.get(index));
                    }
                    else {
                        // Index equal to size marks the closing segment, so the line joins the
                        // last point, the drag position and the first point.
                        mapPolyline.add(borderPoints.get(borderPoints.size() - 1), curDrag, borderPoints.get(0));
                    }
                }
            }

            pointerLine = mapWrapperRef.get().addPolyline(mapPolyline);


        }

        public void deletePointerLine() {
            if (pointerLine != null) {
                pointerLine.remove();
                pointerLine = null;
            }
        }

        /**
         * Centres the icon on the vertex; the selected icon is used only for the selected index
         * while in move mode.
         */
        public final void addMarkerForPoint(LatLng pos, int index) {

            MarkerOptions desc = new MarkerOptions().position(pos);

            desc.anchor(0.5f, 0.5f);

            if (editMode && (editType == EDIT_TYPE_MOVE_POINT) && (index == selectedIndex)) {
                desc.icon(BitmapDescriptorFactory.fromResource(R.drawable.borderedge_selected));
            }
            else {
                desc.icon(BitmapDescriptorFactory.fromResource(R.drawable.borderedge));
            }

            Marker m = mapWrapperRef.get().addMarker(desc, null);

            markers.add(m);
        }

        /**
         * Builds the inverse of parseBorderCoordinates: comma-joined latitude,longitude pairs,
         * with consecutive duplicates skipped. Returns "" when the list is empty.
         */
        public String getBorderCoordinatesAsString() {
            if (borderPoints.size()==0) {
                return "";
            }

            StringBuffer buffer = new StringBuffer();
            LatLng lastPos = null;
            for (LatLng coordinate : borderPoints) {
                if (lastPos != null && lastPos.equals(coordinate)) {
                    HLog.i(getClass().getName(), "Found two identical coords");
                    lastPos = coordinate;
                    continue;
                }
                lastPos = coordinate;
                if (buffer.length() > 0) {
                    buffer.append(",");
                }
                // Each value is narrowed to float before printing, so coordinates keep only about
                // seven significant digits.
                buffer.append((float) coordinate.latitude);
                buffer.append(",");
                buffer.append((float) coordinate.longitude);

            }
            return buffer.toString();
        }

        /**
         * Returns n such that inserting at n puts a point between vertices n-1 and n, measured in
         * screen pixels. n equal to size stands for the closing segment from the last vertex to
         * the first. With fewer than three points it returns 0, and if no segment qualifies it
         * returns size, which means append.
         */
        public final int findClosestSegmentIndex(LatLng pos) {
            if (borderPoints.size() < 3) {
                return 0;
            }

            Projection proj = mapWrapperRef.get().getProjection();


            Point touchPos = proj.toScreenLocation(pos);

            // Default when no segment passes the distance rules below.
            int index = borderPoints.size();

            double closestDist = Double.MAX_VALUE;

            for (int n = 1; n <= borderPoints.size(); n++) {
                LatLng pos1 = borderPoints.get(n - 1);
                // The segment for n equals size wraps back to vertex 0, and pos3 wraps the same
                // way to give the vertex after pos2.
                LatLng pos2 = n < borderPoints.size() ? borderPoints.get(n) : borderPoints.get(0);
                int nextPos3Index = n + 1;
                if (nextPos3Index >= borderPoints.size()) {
                    nextPos3Index -= borderPoints.size();
                }
                LatLng pos3 = borderPoints.get(nextPos3Index);

                Point pos1OnScreen = proj.toScreenLocation(pos1);
                Point pos2OnScreen = proj.toScreenLocation(pos2);
                Point pos3OnScreen = proj.toScreenLocation(pos3);

                double[] v1 = {(pos2OnScreen.x - pos1OnScreen.x), (pos2OnScreen.y - pos1OnScreen.y)};
                double[] v2 = {pos3OnScreen.x - pos2OnScreen.x, pos3OnScreen.y - pos2OnScreen.y};

                // The sign of the 2D cross product of this segment and the next one gives the turn
                // direction at pos2, in screen axes.
                boolean clockwise = (v1[0] * v2[1] - v1[1] * v2[0]) >= 0;

                double a = Math.pow((touchPos.x - pos1OnScreen.x), 2);
                double b = Math.pow((touchPos.y - pos1OnScreen.y), 2);
                double aToMouse = Math.sqrt(a + b);

                a = Math.pow((touchPos.x - pos2OnScreen.x), 2);
                b = Math.pow((touchPos.y - pos2OnScreen.y), 2);
                double bToMouse = Math.sqrt(a + b);

                double d1, d2;
                boolean projectionOnSegment = true;

                // The dot product is measured from the nearer endpoint; a negative value means the
                // foot of the perpendicular falls beyond that endpoint. For pos1 (0,0), pos2
                // (10,0) and touch (-3,4), aToMouse is 5, bToMouse is about 13.6, and the dot
                // product is -30, so the projection is off the segment.
                if (aToMouse <= bToMouse) {
                    d1 = pos2OnScreen.x - pos1OnScreen.x;
                    d2 = pos2OnScreen.y - pos1OnScreen.y;
                    double t1 = touchPos.x - pos1OnScreen.x;
                    double t2 = touchPos.y - pos1OnScreen.y;
                    if ((d1 * t1 + d2 * t2) < 0) {
                        projectionOnSegment = false;
                    }
                } else {
                    d1 = pos1OnScreen.x - pos2OnScreen.x;
                    d2 = pos1OnScreen.y - pos2OnScreen.y;
                    double t1 = touchPos.x - pos2OnScreen.x;
                    double t2 = touchPos.y - pos2OnScreen.y;
                    if ((d1 * t1 + d2 * t2) < 0) {
                        projectionOnSegment = false;
                    }
                }

                double t[] = {touchPos.x - pos1OnScreen.x, touchPos.y - pos1OnScreen.y};
                double s[] = {pos2OnScreen.x - touchPos.x, pos2OnScreen.y - touchPos.y};

                // The sign of this cross product tells which side of the segment the touch lies
                // on; in the example above, (-3,4) crossed with (13,-4) gives -40.
                double cross = (t[0] * s[1] - t[1] * s[0]);

                double dist = Double.MAX_VALUE;
                // On-segment touches use the perpendicular distance. Off-segment touches count, at
                // the nearer endpoint's distance, only when their side agrees with the turn
                // direction; otherwise dist stays at the maximum and the segment is passed over.
                if (projectionOnSegment) {
                    dist = distanceFromPointToLine(pos, pos1, pos2);
                } else if ((clockwise && (cross >= 0)) || (!clockwise && (cross < 0))) {
                    dist = Math.min(aToMouse, bToMouse);
                }


                // The strict comparison keeps the earlier segment on ties.
                if (dist < closestDist) {
                    index = n;
                    closestDist = dist;
                }
            }

            return index;
        }

        /**
         * Returns the distance in pixels from the touch to the infinite line through the two
         * points, not to the segment.
         */
        public final double distanceFromPointToLine(LatLng pos, LatLng pos1, LatLng pos2) {
            Projection proj = mapWrapperRef.get().getProjection();

            Point touchPos = proj.toScreenLocation(pos);
            Point p1OnScreen = proj.toScreenLocation(pos1);
            Point p2OnScreen = proj.toScreenLocation(pos2);

            // Screen points are integers, so a difference under 1e-6 means a vertical line (or,
            // below, a horizontal one); these cases return a plain coordinate difference and avoid
            // dividing by zero.
            if (Math.abs(p2OnScreen.x - p1OnScreen.x) < 1e-6) {

                return Math.abs(p1OnScreen.x - touchPos.x);
            }

            if (Math.abs(p2OnScreen.y - p1OnScreen.y) < 1e-6) {

                return Math.abs(p1OnScreen.y - touchPos.y);
            }

            // Line through p1 and p2 written as Ax+By+C = 0
            double aa = 1.0 / (p2OnScreen.x - p1OnScreen.x);
            // The coefficients come from (x-x1)/dx = (y-y1)/dy. For p1 (0,0), p2 (4,3) and touch
            // (4,0): aa is 0.25, bb is -1/3 and cc is 0, giving 1/0.4167, which is 2.4 pixels.
            double bb = -1.0 / (p2OnScreen.y - p1OnScreen.y);
            double cc = -p1OnScreen.x / (double) (p2OnScreen.x - p1OnScreen.x) + p1OnScreen.y / (double) (p2OnScreen.y - p1OnScreen.y);

            return Math.abs(aa * touchPos.x + bb * touchPos.y + cc) / Math.sqrt(aa * aa + bb * bb);
        }

        /**
         * Like boundsOfPolygon, this returns null below three points.
         */
        public LatLngBounds getBoundsOfBorder() {
            LatLngBounds bounds = null;

            if (borderPoints.size() >= 3) {
                LatLngBounds.Builder b = LatLngBounds.builder();
                for (LatLng c : borderPoints) {
                    b.include(c);
                }
                bounds = b.build();
            }

            return bounds;
        }

        /**
         * Reparses and redraws when the group's border string changes; a null string is ignored,
         * so the last drawn border stays.
         */
        @Override
        public void propertyChange(PropertyChangeEvent event) {

            if (event.getPropertyName().equals("borderCoordinates")) {
                String borderstr = huntAreaGroup.getBorderCoordinates();

                if (borderstr != null) {
                    setBorders(borderstr);
                }
            }
        }


        /**
         * With border points, the camera fits their bounds with 30dp padding, but only when there
         * are at least three points. Without points, it centres on the user's location at zoom 14,
         * keeping the current camera's other settings.
         */
        public void zoomToHuntArea(GoogleMap googleMap, Activity activity) {

            if (googleMap == null) {
                return;
            }

            if (getCenter() != null) {

                final LatLngBounds bounds = getBoundsOfBorder();
                if (bounds != null) {
                    try {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                                bounds, UIUtils.dipsToPixels(WeHuntApplication.getContext(), 30)));

                    } catch (IllegalStateException ex) {
                        DisplayMetrics display = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(display);

                        int height = display.heightPixels;
                        int width = display.widthPixels;
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height - UIUtils.dipsToPixels(WeHuntApplication.getContext(), 120), UIUtils.dipsToPixels(WeHuntApplication.getContext(), 30)));
                    }
                }
            }
            else {
                Location location = HunterLocationManager.instance().getUserLocation();

                if (location != null) {
                    CameraPosition cameraPosition = googleMap.getCameraPosition();
                    if (cameraPosition != null) {
                        CameraPosition newPos = CameraPosition.builder(cameraPosition).target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(14.0f).build();

                        if (newPos != null) {
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newPos), new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                }

                                @Override
                                public void onCancel() {
                                }

                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Tells the owner which border point the user picked for moving.
     */
    public interface HuntAreaBordersMapObjectDelegate {
        void pointClickedForMove(LatLng latLng);
    }

    /**
     * Map objects keyed by hunt area group id; getMapObjects exposes its values.
     */
    public final HashMap<String, HuntAreaBordersMapObject> huntAreaObjectsByGroupId = new HashMap<String, HuntAreaBordersMapObject>();

    /**
     * Holds at most one id: a HuntGroup contributes its hunt area group id and a HuntAreaGroup its
     * own id. Any other active group, or none, gives an empty set.
     */
    public final Set<String> getActiveGroupIds() {
        HashSet<String> groupIds = new HashSet<String>();

        HCEntity group = HuntDataManager.sharedInstance().getActiveGroup();

        if (group != null && group instanceof HuntGroup) {
            groupIds.add(((HuntGroup) group).getHuntAreaGroupId());
        }
        else if (group != null && group instanceof HuntAreaGroup) {
            groupIds.add(group.getEntityId());

        }

        return groupIds;
    }

    /**
     * Drops entries whose ids are not in the given set; removeFromMap is not called here.
     */
    public final void removeMapObjectsNotIn(Set<String> groupIds) {
        Set<String> groupIdsRemove = new HashSet<String>(huntAreaObjectsByGroupId.keySet());
        groupIdsRemove.removeAll(groupIds);

        for (String groupId : groupIdsRemove) {

            huntAreaObjectsByGroupId.remove(groupId);
        }
    }

    /**
     * Creates objects for new ids with no delegate. An id whose group is not found gets no entry,
     * although updateMapObjects still records it in showingHuntAreaGroupIds.
     */
    public final void addMapObjectsForGroupIds(Set<String> groupIds) {
        for (String groupId : groupIds) {
            HuntAreaBordersMapObject hamo = huntAreaObjectsByGroupId.get(groupId);

            if (hamo == null) {
                HuntAreaGroup group = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(groupId);
                if (group != null) {
                    hamo = new HuntAreaBordersMapObject(group, null);
                    huntAreaObjectsByGroupId.put(groupId, hamo);
                }
            }
        }
    }

    /**
     * Rebuilds only when the active ids differ from those shown, yet posts the zoom notification
     * on every call.
     */
    public final void updateMapObjects() {

        Set<String> groupIds = getActiveGroupIds();


        if (!showingHuntAreaGroupIds.equals(groupIds)) {
            removeMapObjectsNotIn(groupIds);
            addMapObjectsForGroupIds(groupIds);
            showingHuntAreaGroupIds.clear();
            showingHuntAreaGroupIds.addAll(groupIds);

        }

        notifyZoomToActiveHuntArea();


    }

    /**
     * Posts "ZoomToHuntArea" with the group as its object only when the active hunt area group is
     * among the shown ids.
     */
    public final synchronized void notifyZoomToActiveHuntArea() {
        HCEntity group = HuntDataManager.sharedInstance().getActiveHuntAreaGroup();
        if (group != null) {
            if (showingHuntAreaGroupIds.contains(group.getEntityId())) {
                NSNotificationCenter.defaultCenter().postNotification("ZoomToHuntArea", group);
            }
        }

    }


    /**
     * The handlers are named by string with an NSNotification parameter, so renaming either
     * handler method means changing these selectors as well.
     */
    public final void registerObservers() {
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntAreaGroupsChangedNotification", new Class[]{NSNotification.class}), "HuntDataManagerHuntAreaGroupsChanged", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleActiveGroupChanged", new Class[]{NSNotification.class}), "HuntDataManagerActiveGroupChanged", null);
    }

    /**
     * Builds the objects before observing, so the first notification already compares against a
     * synced set.
     */
    public void init() {
        this.updateMapObjects();
        this.registerObservers();
    }

    /**
     * Removes every observation that this provider registered in registerObservers.
     */
    public void cleanUp() {
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }


    /**
     * Returns a snapshot, so later changes to the map of objects do not show in the returned set.
     */
    @Override
    public CopyOnWriteArraySet<MapObject> getMapObjects() {
        return new CopyOnWriteArraySet<MapObject>(huntAreaObjectsByGroupId.values());
    }

    /**
     * Resyncs the objects, then tells the delegate inherited from MapObjectsProvider, if one is
     * set.
     */
    public void handleHuntAreaGroupsChangedNotification(NSNotification notification) {
        updateMapObjects();
        if (mMapObjectsChangedDelegate != null) {
            mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
        }
    }


    /**
     * Same steps as the hunt area group handler, triggered by a change of the active group.
     */
    public void handleActiveGroupChanged(NSNotification notification) {
        updateMapObjects();
        if (mMapObjectsChangedDelegate != null) {
            mMapObjectsChangedDelegate.doOnMapObjectsChangedForProvider(this);
        }
    }


    /**
     * Clears any polygon focus and its dim overlay first, then zooms to the area; an unknown id
     * does nothing.
     */
    public void zoomMapToHuntAreaWithGroupId(String groupId, GoogleMap googleMap, Activity activity) {
        HuntAreaBordersMapObject huntAreaObject = huntAreaObjectsByGroupId.get(groupId);

        if (huntAreaObject != null) {
            this.zoomToPolygon(googleMap, activity, null);
            huntAreaObject.zoomToHuntArea(googleMap, activity);
        }
    }

    /**
     * A polygon that is already focused causes no change. A null polygon, or the overlay polygon
     * itself, removes the overlay and un-dims every PoI. Any other polygon becomes the focus: the
     * camera fits it, the world outside it is shaded, and PoIs outside it are dimmed.
     */
    public void zoomToPolygon(GoogleMap googleMap, Activity activity, Polygon polygon) {
        HCEntity group = HuntDataManager.sharedInstance().getActiveGroup();
        String groupId = null;

        if (group != null) {
            if (group instanceof HuntAreaGroup) {
                groupId = group.getEntityId();
            }
            else if (group instanceof HuntGroup) {
                groupId = ((HuntGroup) group).getHuntAreaGroupId();
            }
        }

        if (focusPolygon != null) {
            if (focusPolygon.equals(polygon)) {
                // Already focused on this polygon, exit here
                return;
            }
            else {
                focusPolygon = null;
            }
        }

        if (dimOverlayPolygon != null && (polygon == null || polygon.equals(dimOverlayPolygon))) {
            // Here we take the last focus polygon and set focus to null
            dimOverlayPolygon.remove();
            dimOverlayPolygon = null;
            focusPolygon = null;
        }
        else {
            // This branch also runs for a null polygon when there is no overlay, leaving
            // focusPolygon null, so the else below un-dims all PoIs.
            focusPolygon = polygon;
        }

        if (focusPolygon != null) {

            // A focus polygon with fewer than three points gives null bounds, so the camera stays
            // put, but the overlay is still drawn.
            final LatLngBounds bounds = boundsOfPolygon(focusPolygon);
            if (bounds != null) {
                try {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                            bounds, UIUtils.dipsToPixels(WeHuntApplication.getContext(), 30)));

                } catch (IllegalStateException ex) {
                    DisplayMetrics display = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(display);

                    int height = display.heightPixels;
                    int width = display.widthPixels;
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height - UIUtils.dipsToPixels(WeHuntApplication.getContext(), 120), UIUtils.dipsToPixels(WeHuntApplication.getContext(), 30)));
                }
            }

            // Add the overlay polygon:
            List<LatLng> darkenWorldList = Arrays.asList(new LatLng(90, -180),
                    new LatLng(-89.9f, -179.9f),
                    new LatLng(-89.9f, 0),
                    new LatLng(-89.9f, 179.9f),
                    new LatLng(0.0, 179.9f),
                    new LatLng(89.9f, 179.9f),
                    new LatLng(89.9f, 0),
                    new LatLng(89.9f, -179.9f),
                    new LatLng(0.0, -179.9f));

            PolygonOptions overlayPolygon = new PolygonOptions();

            overlayPolygon.addAll( darkenWorldList );
            // Z-index 11 puts the shading above the border polygons drawn at 10.
            overlayPolygon.zIndex(11);
            overlayPolygon.addHole(focusPolygon.getPoints() );
            overlayPolygon.fillColor(Color.argb(128,0, 0, 0));

            if (dimOverlayPolygon != null) {
                dimOverlayPolygon.remove();
                dimOverlayPolygon = null;
            }

            dimOverlayPolygon = googleMap.addPolygon(overlayPolygon);
            dimOverlayPolygon.setClickable(true);
            this.dimPoIsOutsidePolygon(focusPolygon, groupId);
        }
        else {
            // Mark all pois as not dimmed
            this.dimPoIsOutsidePolygon(null, groupId);
        }
    }


    /**
     * Sets each PoI of the group as dimmed only when a polygon is given and the PoI lies outside
     * it; a null polygon un-dims them all. Any exception is printed and stops the loop, so PoIs
     * already visited keep their new state.
     */
    public final void dimPoIsOutsidePolygon(Polygon polygon, String groupId) {
        try {
            PoIManager poIManager = HuntDataManager.sharedInstance().getPoIManagerForGroupId(groupId);
            if (poIManager != null && poIManager.getPoIs() != null) {
                for (PoI poi : poIManager.getPoIs()) {

                    boolean dimmed = false;

                    if (polygon != null) {
                        LatLng pos = new LatLng(poi.getLocation().getLatitude(), poi.getLocation().getLongitude());
                        // The geodesic flag makes the test treat the polygon's edges as
                        // great-circle segments.
                        if (!PolyUtil.containsLocation(pos, polygon.getPoints(), true)) {
                            dimmed = true;
                        }
                    }

                    poi.setDimmed(dimmed);
                }
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

}
