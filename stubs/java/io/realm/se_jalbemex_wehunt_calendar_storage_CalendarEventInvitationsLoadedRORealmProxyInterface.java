/*
 * Replacement of the interface that Realm's annotation processor generates for
 * se.jalbemex.wehunt.calendar.storage.CalendarEventInvitationsLoadedRO for this build:
 * a plain interface with the accessors of its fields.
 */
package io.realm;

public interface se_jalbemex_wehunt_calendar_storage_CalendarEventInvitationsLoadedRORealmProxyInterface {
    String realmGet$huntAreaGroupId();
    void realmSet$huntAreaGroupId(String value);
}
