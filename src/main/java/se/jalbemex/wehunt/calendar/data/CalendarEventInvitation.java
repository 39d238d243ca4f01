/*
 * Models an invitation to a calendar event, kept in the inherited HCObject property store like
 * CalendarEvent: each accessor maps to one property key from the constants. Equality is decided by
 * the invited user id alone, so two invitations for the same user count as equal whatever event or
 * token they carry. The boolean answer flags read as false until set, and isValid checks the
 * fields that link an invitation to an event and a user.
 */
package se.jalbemex.wehunt.calendar.data;

import com.briririx.connect.v2.HCObject;

import org.json.JSONObject;

public class CalendarEventInvitation extends HCObject
{
    public static final String OBJECT_TYPE = "Invitation";
    public static final String ID_PROPERTY = "id";
    public static final String PARENT_ID_PROPERTY = "parentId";
    public static final String INVITED_USER_ID_PROPERTY = "invitedUserId";
    public static final String HAS_ANSWERED_PROPERTY = "hasAnswered";
    public static final String HAS_ACCEPTED_PROPERTY = "hasAccepted";
    public static final String TOKEN_PROPERTY = "token";

    public CalendarEventInvitation()
    {
        super(OBJECT_TYPE);
    }

    public CalendarEventInvitation(final JSONObject object)
    {
        super(object);
    }

    /**
     * Starts an invitation for one user; parent id and token still have to be set before isValid
     * returns true.
     */
    public CalendarEventInvitation( final String userId )
    {
        super(OBJECT_TYPE);
        this.setInvitedUserId( userId );
    }


    /**
     * Another invitation matches only when both invited user ids are non-null and equal; if either
     * is null the result is false, even when comparing an instance with itself. Objects of any
     * other type go to the base class comparison.
     */
    @Override
    public boolean equals( final Object o )
    {
        if( o instanceof CalendarEventInvitation )
        {
            final CalendarEventInvitation other = (CalendarEventInvitation)o;
            return ( ( this.getInvitedUserId() != null ) &&
                     ( other.getInvitedUserId() != null ) &&
                     ( this.getInvitedUserId().equals( other.getInvitedUserId() ) ) );
        }
        return super.equals( o );

    }


    public String getId()
    {
        return getPropertyAsString( ID_PROPERTY );
    }

    public String getInvitedUserId()
    {
        return getPropertyAsString( INVITED_USER_ID_PROPERTY);
    }


    public String getParentId()
    {
        return getPropertyAsString( PARENT_ID_PROPERTY );
    }

    public String getToken()
    {
        return getPropertyAsString( TOKEN_PROPERTY );
    }

    /**
     * A missing property yields false, so an invitation with no recorded answer reads as not
     * accepted.
     */
    public boolean hasAccepted()
    {
        final Boolean hasAccepted = getPropertyAsBoolean( HAS_ACCEPTED_PROPERTY );
        if( hasAccepted != null )
        {
            return hasAccepted;
        }
        return false;
    }



    /**
     * A missing property yields false, the same default hasAccepted uses.
     */
    public boolean hasAnswered()
    {
        final Boolean hasAnswered = getPropertyAsBoolean( HAS_ANSWERED_PROPERTY );
        if( hasAnswered != null )
        {
            return hasAnswered;
        }
        return false;

    }


    /**
     * The id property is not checked, so an invitation without one can still be valid.
     */
    public boolean isValid()
    {
        return ( ( getParentId() != null ) &&
                ( getInvitedUserId() != null ) &&
                ( getToken() != null ) );
    }

    public void setHasAccepted( boolean hasAccepted )
    {
        setProperty(HAS_ACCEPTED_PROPERTY, hasAccepted);
    }

    public void setHasAnswered( boolean hasAnswered )
    {
        setProperty(HAS_ANSWERED_PROPERTY, hasAnswered);
    }

    public void setId( String id )
    {
        setProperty( ID_PROPERTY, id );
    }

    public void setInvitedUserId( String invitedUserId )
    {
        setProperty( INVITED_USER_ID_PROPERTY, invitedUserId );
    }

    public void setParentId( String parentId )
    {
        setProperty( PARENT_ID_PROPERTY, parentId );
    }

    public void setToken( String token )
    {
        setProperty(TOKEN_PROPERTY, token);
    }
}
