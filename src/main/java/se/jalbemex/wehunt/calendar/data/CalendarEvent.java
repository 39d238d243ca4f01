/*
 * Models a calendar event whose data lives in the inherited HCObject property store rather than in
 * fields: every getter and setter reads or writes one property under the key held by the matching
 * constant. Instances are created empty with the type tag or from a JSON object, filled through
 * the setters, and checked with isValid before use.
 */
package se.jalbemex.wehunt.calendar.data;

import com.briririx.connect.v2.HCObject;

import java.util.Date;

import org.json.JSONObject;

public class CalendarEvent extends HCObject
{
    /**
     * Type tag handed to the base class by the no-argument constructor.
     */
    public static final String OBJECT_TYPE = "CalendarEvent";
    public static final String PARENT_ID_PROPERTY = "parentId";
    public static final String TITLE_PROPERTY = "title";
    public static final String DESCRIPTION_PROPERTY = "description";
    public static final String FROM_PROPERTY = "from";
    public static final String TO_PROPERTY = "to";

    public CalendarEvent()
    {
        super(OBJECT_TYPE);
    }

    public CalendarEvent(final JSONObject object)
    {
        super(object);
    }

    public String getDescription()
    {
        return getPropertyAsString( DESCRIPTION_PROPERTY );
    }

    public Date getFrom()
    {
        return getPropertyAsDate( FROM_PROPERTY );
    }

    public String getParentId()
    {
        return getPropertyAsString( PARENT_ID_PROPERTY );
    }

    public String getTitle()
    {
        return getPropertyAsString( TITLE_PROPERTY );
    }

    public Date getTo()
    {
        return getPropertyAsDate( TO_PROPERTY );
    }

    /**
     * Requires parent id, title, from and to to be present; description may be null, so an event
     * without one still passes.
     */
    public boolean isValid()
    {
        return ( ( getParentId() != null ) &&
                 ( getTitle() != null) &&
                 ( getFrom() != null) &&
                 ( getTo() != null) );
    }

    public void setDescription( String description )
    {
        setProperty(DESCRIPTION_PROPERTY, description);
    }

    public void setFrom( Date from )
    {
        setProperty( FROM_PROPERTY, from );
    }

    public void setParentId( String parentId )
    {
        setProperty( PARENT_ID_PROPERTY, parentId );
    }

    public void setTitle( String title )
    {
        setProperty( TITLE_PROPERTY, title );
    }

    public void setTo( Date to )
    {
        setProperty( TO_PROPERTY, to );
    }
}
