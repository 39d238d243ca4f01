/*
 * Callback interface through which CalendarManager reports invitation additions, removals and
 * updates, and the end of a group's invitation load.
 */
package se.jalbemex.wehunt.calendar;

import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;

public interface CalendarManagerInvitationObserver
{
    void onCalendarEventInvitationAdded(CalendarEventInvitation invitation);
    void onCalendarEventInvitationRemoved(CalendarEventInvitation invitation);
    void onCalendarEventInvitationUpdated(CalendarEventInvitation invitation);
    void onCalendarEventInvitationsLoaded();
}
