/*
 * Callback interface through which CalendarManager reports event changes and the end of a group's
 * event load.
 */
package se.jalbemex.wehunt.calendar;

import se.jalbemex.wehunt.calendar.data.CalendarEvent;

public interface CalendarManagerEventObserver
{
    void onCalendarEventAdded(CalendarEvent event);
    void onCalendarEventRemoved(CalendarEvent event);
    void onCalendarEventUpdated(CalendarEvent event);
    void onCalendarEventsLoaded();
}
