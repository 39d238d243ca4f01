/*
 * Maps a CalendarEvent property object to a Realm row keyed by entityId and back: the one-argument
 * constructor copies seven values in, and buildCalendarEvent creates a fresh CalendarEvent and
 * copies the same seven out, so a round trip keeps every field stored here. Reads and writes pass
 * through the realmGet$ and realmSet$ accessors so a managed proxy subclass can route them to the
 * database. Unlike the invitation row, it carries no hunt area group id; the event is tied to its
 * parent only through parentId.
 */
package se.jalbemex.wehunt.calendar.storage;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.se_jalbemex_wehunt_calendar_storage_CalendarEvent_RORealmProxyInterface;

import java.util.Date;

import se.jalbemex.wehunt.calendar.data.CalendarEvent;

public class CalendarEvent_RO extends RealmObject
        implements se_jalbemex_wehunt_calendar_storage_CalendarEvent_RORealmProxyInterface
{
    @PrimaryKey
    public String entityId;
    public String parentId;
    public String title;
    public String description;
    public Date from;
    public Date to;
    /**
     * Filled from the createdBy property inherited from HCObject, which CalendarEvent itself does
     * not declare.
     */
    public String createdBy;

    public CalendarEvent_RO()
    {
        if( this instanceof RealmObjectProxy )
        {
            ( (RealmObjectProxy)this ).realm$injectObjectContext();
        }
    }

    public CalendarEvent buildCalendarEvent()
    {
        // The no-argument constructor sets the CalendarEvent type tag, so the built object is
        // typed before the fields are copied.
        CalendarEvent entity = new CalendarEvent();

        entity.setEntityId( realmGet$entityId() );
        entity.setParentId( realmGet$parentId() );
        entity.setTitle( realmGet$title() );
        entity.setDescription( realmGet$description() );
        entity.setFrom( realmGet$from() );
        entity.setTo( realmGet$to() );
        entity.setCreatedBy( realmGet$createdBy() );

        return entity;
    }

    /**
     * No validity check is made, so an event failing isValid is still copied with its null fields.
     */
    public CalendarEvent_RO(CalendarEvent calendarEvent)
    {
        if( this instanceof RealmObjectProxy )
        {
            ( (RealmObjectProxy)this ).realm$injectObjectContext();
        }
        realmSet$entityId(calendarEvent.getEntityId() );
        realmSet$parentId(calendarEvent.getParentId() );
        realmSet$title(calendarEvent.getTitle() );
        realmSet$description(calendarEvent.getDescription() );
        realmSet$from(calendarEvent.getFrom() );
        realmSet$to(calendarEvent.getTo() );
        realmSet$createdBy(calendarEvent.getCreatedBy() );

    }

    @Override
    public String realmGet$createdBy()
    {
        return createdBy;
    }

    @Override
    public String realmGet$description()
    {
        return description;
    }

    @Override
    public String realmGet$entityId()
    {
        return entityId;
    }

    @Override
    public Date realmGet$from()
    {
        return from;
    }

    @Override
    public String realmGet$parentId()
    {
        return parentId;
    }

    @Override
    public String realmGet$title()
    {
        return title;
    }

    @Override
    public Date realmGet$to()
    {
        return to;
    }

    @Override
    public void realmSet$createdBy( String createdBy )
    {
        this.createdBy = createdBy;
    }

    @Override
    public void realmSet$description( String description )
    {
        this.description = description;
    }

    @Override
    public void realmSet$entityId( String entityId )
    {
        this.entityId = entityId;
    }

    @Override
    public void realmSet$from( Date from )
    {
        this.from = from;
    }

    @Override
    public void realmSet$parentId( String parentId )
    {
        this.parentId = parentId;
    }

    @Override
    public void realmSet$title( String title )
    {
        this.title = title;
    }

    @Override
    public void realmSet$to( Date to )
    {
        this.to = to;
    }
}
