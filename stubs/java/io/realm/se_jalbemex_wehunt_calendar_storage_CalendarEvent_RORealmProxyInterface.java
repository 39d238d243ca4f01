/*
 * Replacement of the interface that Realm's annotation processor generates for
 * se.jalbemex.wehunt.calendar.storage.CalendarEvent_RO for this build:
 * a plain interface with the accessors of its fields.
 */
package io.realm;

import java.util.Date;

public interface se_jalbemex_wehunt_calendar_storage_CalendarEvent_RORealmProxyInterface {
    String realmGet$entityId();
    void realmSet$entityId(String value);
    String realmGet$parentId();
    void realmSet$parentId(String value);
    String realmGet$title();
    void realmSet$title(String value);
    String realmGet$description();
    void realmSet$description(String value);
    Date realmGet$from();
    void realmSet$from(Date value);
    Date realmGet$to();
    void realmSet$to(Date value);
    String realmGet$createdBy();
    void realmSet$createdBy(String value);
}
