/*
 * Replacement of the interface that Realm's annotation processor generates for
 * se.jalbemex.wehunt.calendar.storage.CalendarEventsLoadedRO for this build:
 * a plain interface with the accessors of its fields.
 */
package io.realm;

public interface se_jalbemex_wehunt_calendar_storage_CalendarEventsLoadedRORealmProxyInterface {
    String realmGet$huntAreaGroupId();
    void realmSet$huntAreaGroupId(String value);
}
