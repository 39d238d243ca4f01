/*
 * Realm record holding only a hunt area group id, set through the one-argument constructor or the
 * proxy setter. It has no primary key, so nothing stops several records from carrying the same id,
 * and the constructors inject the Realm proxy context before the field is written.
 */
package se.jalbemex.wehunt.calendar.storage;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.se_jalbemex_wehunt_calendar_storage_CalendarEventInvitationsLoadedRORealmProxyInterface;

public class CalendarEventInvitationsLoadedRO extends RealmObject
        implements se_jalbemex_wehunt_calendar_storage_CalendarEventInvitationsLoadedRORealmProxyInterface
{
    public String huntAreaGroupId;

    public CalendarEventInvitationsLoadedRO()
    {
        if( this instanceof RealmObjectProxy )
        {
            ( (RealmObjectProxy)this ).realm$injectObjectContext();
        }
    }

    public CalendarEventInvitationsLoadedRO( String huntAreaGroupId )
    {
        if( this instanceof RealmObjectProxy )
        {
            ( (RealmObjectProxy)this ).realm$injectObjectContext();
        }
        realmSet$huntAreaGroupId( huntAreaGroupId );
    }

    @Override
    public String realmGet$huntAreaGroupId()
    {
        return huntAreaGroupId;
    }

    @Override
    public void realmSet$huntAreaGroupId( String huntAreaGroupId )
    {
        this.huntAreaGroupId = huntAreaGroupId;
    }
}
