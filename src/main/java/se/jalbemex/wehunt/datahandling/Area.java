/*
 * Wraps a backend record of type "Area" whose named properties hold a name, an area type, border
 * and fill colours, a parent id and a border list stored as one string. Getters and setters read
 * and write those properties through the inherited property store. getPoints turns the border list
 * text into map coordinates and drops repeated neighbouring points. getBounds builds a bounding
 * box from those points. signedInUserIsAllowedToEdit returns false whatever the data.
 */
package se.jalbemex.wehunt.datahandling;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.v2.HCObject;

import java.util.ArrayList;

import org.json.JSONObject;

public class Area extends HCObject
{
    public static final String AREA_OBJECT_TYPE = "Area";
    
    public static final String AREANAME_PROPERTY = "areaName";
    public static final String AREATYPE_PROPERTY = "areaType";
    public static final String BORDERCOLOR_PROPERTY = "borderColor";
    public static final String FILLCOLOR_PROPERTY = "fillColor";
    public static final String PARENTID_PROPERTY = "parentId";
    public static final String BORDERLIST_PROPERTY = "borderList";
    
    private static final long serialVersionUID = 1L;
    
    public Area()
    {
        super(AREA_OBJECT_TYPE);
    }

    public Area(JSONObject json)
    {
        super(json);
    }
    
    /**
     * Creates a new area obj with data from JSON
     * 
     * @param json
     *            the JSONObject to create an Area from
     * @return the area or null if it couldn't populate one from JSON
     */
    public static Area createAreaForJSON(JSONObject json)
    {
        // A null argument throws IllegalArgumentException instead of returning null, so the null
        // return below only happens when setJSONData throws.
        if (json == null)
        {
            throw new IllegalArgumentException("JSON was null");
        }
        try
        {
            // The no-argument constructor sets the Area object type first, and then setJSONData
            // loads the given data into that instance.
            Area area = new Area();
            area.setJSONData(json);
            return area;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Get all points of this area.
     * 
     * @return the points
     */
    public ArrayList<LatLng> getPoints()
    {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        
        LatLng previousPoint = null;
        
        String borderList = getBorderList();
        // A missing border list gives null, not an empty list, so callers such as getBounds must
        // check for null.
        if (borderList == null)
        {
            return null;
        }
        
        // Only the text between the first '[' and the first ']' is used, so the border list must
        // contain a bracketed list. For example ["59.1","18.0","59.2","18.1"] becomes
        // "59.1","18.0","59.2","18.1" and splits into four tokens.
        String coordsString = borderList.substring(borderList.indexOf("[") + 1, borderList.indexOf("]"));
        String[] coords = coordsString.split(",");
        
        if (coords == null)
        {
            return null;
        }
        
        // Tokens are read in pairs as latitude then longitude, and with an odd count the last
        // token is ignored. With 5 tokens, n takes the values 0 and 2, and n=4 fails the test 4 <
        // 4.
        for (int n = 0; n < (coords.length - 1); n += 2)
        {
            // Quote marks are stripped so that quoted numbers parse; a token that is not a number
            // makes parseDouble throw NumberFormatException out of getPoints.
            String latStr = coords[n].replace("\"", "");
            String lonStr = coords[n + 1].replace("\"", "");
            
            LatLng latLng = new LatLng(Double.parseDouble(latStr), Double.parseDouble(lonStr));
            
            // Only consecutive duplicates are dropped, so a point that repeats a non-adjacent one
            // is kept: A,A,B,A yields A,B,A.
            if (previousPoint == null || (previousPoint.latitude != latLng.latitude || previousPoint.longitude != latLng.longitude))
            {
                points.add(latLng);
            }
            else
            {
                HLog.i(getClass().getName(), "Found two identical coords for coords:" + borderList);
            }
            
            previousPoint = latLng;
        }
        
        return points;
    }
    
    public boolean signedInUserIsAllowedToEdit() {
    	return false;
    }

    public LatLngBounds getBounds()
    {
        ArrayList<LatLng> points = getPoints();
        
        // Fewer than three points, or no border list at all, gives null, so a single point or a
        // line has no bounds.
        if (points != null && points.size() >= 3)
        {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (LatLng point : points)
            {
                builder.include(point);
            }
            return builder.build();
        }
        return null;
    }
    
    public String getAreaType()
    {
        return getPropertyAsString(AREATYPE_PROPERTY);
    }

    public String getBorderColor()
    {
        return getPropertyAsString(BORDERCOLOR_PROPERTY);
    }
    
    public String getFillColor()
    {
        return getPropertyAsString(FILLCOLOR_PROPERTY);
    }

    public String getName()
    {
        return getPropertyAsString(AREANAME_PROPERTY);
    }

    public String getParentId()
    {
        return getPropertyAsString(PARENTID_PROPERTY);
    }

    public void setAreaType(String areaType)
    {
        setProperty(AREATYPE_PROPERTY, areaType);
    }

    public void setBorderColor(String borderColor)
    {
        setProperty(BORDERCOLOR_PROPERTY, borderColor);
    }

    public void setFillColor(String fillColor)
    {
        setProperty(FILLCOLOR_PROPERTY, fillColor);
    }

    public void setName(String name)
    {
        setProperty(AREANAME_PROPERTY, name);
    }

    public void setParentId(String parentId)
    {
        setProperty(PARENTID_PROPERTY, parentId);
    }
    
    public String getBorderList()
    {
        return getPropertyAsString(BORDERLIST_PROPERTY);
    }

    public void setBorderList(String borderList)
    {
        setProperty(BORDERLIST_PROPERTY, borderList);
    }
}
