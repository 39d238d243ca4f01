/*
 * Replacement of the interface that Realm's annotation processor generates for
 * se.jalbemex.wehunt.calendar.storage.CalendarEventInvitationRO for this build:
 * a plain interface with the accessors of its fields.
 */
package io.realm;

public interface se_jalbemex_wehunt_calendar_storage_CalendarEventInvitationRORealmProxyInterface {
    String realmGet$entityId();
    void realmSet$entityId(String value);
    String realmGet$parentId();
    void realmSet$parentId(String value);
    String realmGet$invitedUserId();
    void realmSet$invitedUserId(String value);
    boolean realmGet$hasAnswered();
    void realmSet$hasAnswered(boolean value);
    boolean realmGet$hasAccepted();
    void realmSet$hasAccepted(boolean value);
    String realmGet$token();
    void realmSet$token(String value);
    String realmGet$huntAreaGroupId();
    void realmSet$huntAreaGroupId(String value);
}
