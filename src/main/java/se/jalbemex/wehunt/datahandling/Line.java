/*
 * Models a map line stored as an HCObject, with its path kept under the path key as one string of
 * quoted, comma-separated coordinates inside brackets. getPoints parses that string into LatLng
 * pairs, and getBounds builds a LatLngBounds from those points. The remaining members are direct
 * accessors for color, width, label, line type and parent id.
 */
package se.jalbemex.wehunt.datahandling;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.v2.HCObject;

import java.util.ArrayList;

import org.json.JSONObject;

public class Line extends HCObject {
    public static final String MAPLINE_OBJECT_TYPE = "Line";

    public static final String PARENT_ID_PROPERTY = "parentId";
    public static final String PATH_PROPERTY = "path";
    public static final String COLOR_PROPERTY = "color";
    public static final String WIDTH_PROPERTY = "width";
    public static final String LABEL_PROPERTY = "label";
    public static final String TYPE_PROPERTY = "lineType";

    private static final long serialVersionUID = 1L;

    public Line() {
        super(MAPLINE_OBJECT_TYPE);
    }

    public Line(JSONObject jsonData)
    {
        super(jsonData);
    }

    /**
     * Rejects null with IllegalArgumentException, but any failure while setting the data is
     * printed and turned into a null return.
     */
    public static Line createMapLineForJSON(JSONObject jsonData) {
        if (jsonData == null) {
            throw new IllegalArgumentException("JSON was null");
        }
        try {
            Line ml = new Line();
            ml.setJSONData(jsonData);
            return ml;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getBorderList() {
        return getPropertyAsString(PATH_PROPERTY);
    }

    public LatLngBounds getBounds() {
        ArrayList<LatLng> coordinates = getPoints();

        // Paths with fewer than two points, or with no path at all, have no bounds and return
        // null.
        if (coordinates == null || coordinates.size() < 2) {
            return null;
        }
        LatLngBounds.Builder bounds = LatLngBounds.builder();

        for (LatLng coordinate : coordinates) {
            bounds.include(coordinate);
        }

        return bounds.build();
    }

    public String getColor() {
        return getPropertyAsString(COLOR_PROPERTY);
    }

    public String getMapLineType() {
        return getPropertyAsString(TYPE_PROPERTY);
    }

    public String getName() {
        return getPropertyAsString(LABEL_PROPERTY);
    }

    public String getParentId() {
        return getPropertyAsString(PARENT_ID_PROPERTY);
    }

    /**
     * Convert properties to an array of LatLons
     */
    public ArrayList<LatLng> getPoints() {
        // Reads the values in order as latitude, longitude pairs; the loop steps two items per
        // pass, and an odd trailing value is ignored. Example:
        // ["59.3","18.0","59.3","18.0","60.1"] gives five items and the pairs (59.3,18.0) and
        // (59.3,18.0). The second pair is dropped as a repeat, so one point is returned.
        ArrayList<LatLng> points = new ArrayList<>();
        LatLng previous = null;

        String path = getBorderList();
        if (path == null) {
            return null;
        }
        // Only the text between the first [ and the first ] is split. An empty list [] yields one
        // empty item, the loop never runs, and an empty list is returned.
        String[] items = path.substring(path.indexOf("[") + 1, path.indexOf("]")).split(",");

        if (items == null) {
            return null;
        }
        for (int i = 0; i < items.length - 1; i++) {
            LatLng point = new LatLng(
                    Double.parseDouble(items[i].replace("\"", "")),
                    Double.parseDouble(items[i + 1].replace("\"", "")));

            // skip a coordinate identical to the previous one
            if (previous != null && previous.latitude == point.latitude && previous.longitude == point.longitude) {
                HLog.i(getClass().getName(), "Found two identical coords for coords:" + path);
            } else {
                points.add(point);
            }
            // Because previous is updated even for skipped points, only consecutive repeats are
            // dropped; a point equal to an earlier, non-adjacent one is kept.
            previous = point;
            i++;
        }

        return points;
    }

    public Long getWidth() {
        return getPropertyAsLong(WIDTH_PROPERTY);
    }

    /**
     * Fixed at false for every Line.
     */
    public boolean signedInUserIsAllowedToEdit() {
        return false;
    }

    public void setBorderList(String borderList) {
        setProperty(PATH_PROPERTY, borderList);
    }

    public void setColor(String color) {
        setProperty(COLOR_PROPERTY, color);
    }

    public void setMapLineType(String mapLineType) {
        setProperty(TYPE_PROPERTY, mapLineType);
    }

    public void setName(String name) {
        setProperty(LABEL_PROPERTY, name);
    }

    public void setParentId(String value) {
        setProperty(PARENT_ID_PROPERTY, value);
    }

    public void setWidth(Integer value) {
        setProperty(WIDTH_PROPERTY, value);
    }
}
