/*
 * Converts between the CalendarEventInvitation property object and a Realm row keyed by entityId:
 * the two-argument constructor copies the invitation's fields in and tags the row with a hunt area
 * group id, and buildCalendarEventInvitation copies them back out. Every read and write goes
 * through the realmGet$ and realmSet$ accessors, which a Realm proxy subclass replaces so that
 * managed rows reach the database instead of the plain fields. Each constructor injects the proxy
 * object context first, before any setter runs.
 */
package se.jalbemex.wehunt.calendar.storage;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.se_jalbemex_wehunt_calendar_storage_CalendarEventInvitationRORealmProxyInterface;

import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;

/**
 *
 * Realm Object for storing calendar event invitations locally.
 *
 * Invitations are bound to a calendar event ( the parentId field ) and hold the invited user's answer state.
 **/
public class CalendarEventInvitationRO extends RealmObject
        implements se_jalbemex_wehunt_calendar_storage_CalendarEventInvitationRORealmProxyInterface
{
    /**
     * Primary key, so entityId must be unique among stored invitations.
     */
    @PrimaryKey
    public String entityId;
    public String parentId;
    public String invitedUserId;
    public boolean hasAnswered;
    public boolean hasAccepted;
    public String token;
    /**
     * Not part of CalendarEventInvitation; it is supplied by the caller of the copying constructor
     * and is not carried back by buildCalendarEventInvitation.
     */
    public String huntAreaGroupId;

    public CalendarEventInvitationRO()
    {
        // Only a Realm proxy subclass passes this check; a plain instance keeps working on its own
        // fields.
        if( this instanceof RealmObjectProxy )
        {
            ( (RealmObjectProxy)this ).realm$injectObjectContext();
        }
    }

    public CalendarEventInvitation buildCalendarEventInvitation()
    {
        CalendarEventInvitation entity = new CalendarEventInvitation();

        entity.setEntityId( realmGet$entityId() );
        entity.setParentId( realmGet$parentId() );
        entity.setInvitedUserId( realmGet$invitedUserId() );
        entity.setHasAnswered( realmGet$hasAnswered() );
        entity.setHasAccepted( realmGet$hasAccepted() );
        entity.setToken( realmGet$token() );

        return entity;
    }

    public CalendarEventInvitationRO( CalendarEventInvitation calendarEventInvitation, String huntAreaGroupId )
    {
        if( this instanceof RealmObjectProxy )
        {
            ( (RealmObjectProxy)this ).realm$injectObjectContext();
        }
        realmSet$entityId( calendarEventInvitation.getEntityId() );
        realmSet$parentId( calendarEventInvitation.getParentId() );
        realmSet$invitedUserId( calendarEventInvitation.getInvitedUserId() );
        // Absent answer flags on the source arrive here as false, since the boolean getters
        // default missing values.
        realmSet$hasAnswered( calendarEventInvitation.hasAnswered() );
        realmSet$hasAccepted( calendarEventInvitation.hasAccepted() );
        realmSet$token( calendarEventInvitation.getToken() );
        realmSet$huntAreaGroupId( huntAreaGroupId );
    }

    /**
     * These accessors satisfy the generated proxy interface; on an unmanaged object they simply
     * read and write the public fields.
     */
    @Override
    public String realmGet$entityId()
    {
        return entityId;
    }

    @Override
    public boolean realmGet$hasAccepted()
    {
        return hasAccepted;
    }

    @Override
    public boolean realmGet$hasAnswered()
    {
        return hasAnswered;
    }

    @Override
    public String realmGet$huntAreaGroupId()
    {
        return huntAreaGroupId;
    }

    @Override
    public String realmGet$invitedUserId()
    {
        return invitedUserId;
    }

    @Override
    public String realmGet$parentId()
    {
        return parentId;
    }

    @Override
    public String realmGet$token()
    {
        return token;
    }

    @Override
    public void realmSet$entityId( String entityId )
    {
        this.entityId = entityId;
    }

    @Override
    public void realmSet$hasAccepted( boolean hasAccepted )
    {
        this.hasAccepted = hasAccepted;
    }

    @Override
    public void realmSet$hasAnswered( boolean hasAnswered )
    {
        this.hasAnswered = hasAnswered;
    }

    @Override
    public void realmSet$huntAreaGroupId( String huntAreaGroupId )
    {
        this.huntAreaGroupId = huntAreaGroupId;
    }

    @Override
    public void realmSet$invitedUserId( String invitedUserId )
    {
        this.invitedUserId = invitedUserId;
    }

    @Override
    public void realmSet$parentId( String parentId )
    {
        this.parentId = parentId;
    }

    @Override
    public void realmSet$token( String token )
    {
        this.token = token;
    }
}
