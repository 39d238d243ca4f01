/*
 * Keeps a dedicated local calendar in the device calendar provider in step with the user's
 * upcoming hunts, using Realm rows that map a hunt group id to a calendar event id. The lazily
 * built shared instance finds or creates that calendar when it is constructed. synchCalendar then
 * runs on a background thread inside one Realm transaction: it drops mappings whose hunt group is
 * gone, deletes unmapped future events from the calendar, and inserts or updates one event per
 * future hunt. deleteCalendar removes the calendar asynchronously and clears all mappings, and the
 * shared instance is reset once the delete finishes so the next call rebuilds it.
 */
package se.jalbemex.wehunt.huntdiary;

import android.Manifest;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.realm.CalendarEventRO;

/** Synchronizes hunts to the calendar provider on the device*/
public class CalendarSynchronizer {
    public static final int LEVEL_0 = 0;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;

    /**
     * Built on the first instance() call and set back to null when the asynchronous calendar
     * delete completes.
     */
    private static CalendarSynchronizer sharedInstance = null;

    /**
     * Provider row id of the calendar; it stays 0 when READ_CALENDAR is missing or no calendar
     * could be found or created, and synchCalendar does nothing in that case.
     */
    private long calendarId = 0;

    /**
     * Only the _ID column, at index 0, is read from rows queried with these columns.
     */
    private static final String[] PROJECTION = new String[]{
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT
    };

    private CalendarSynchronizer(){
        // Without read permission the constructor returns early, leaving calendarId at 0.
        if (ContextCompat.checkSelfPermission(WeHuntApplication.getContext(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        ContentResolver cr = WeHuntApplication.getContext().getContentResolver();

        Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
        // The calendar is matched by account name plus the local account type, the same pair
        // createCalendarWithName and deleteCalendar use, so all three refer to one calendar.
        String[] selectionArgs = new String[] {
                "se.jalbemex.wehunt",
                CalendarContract.ACCOUNT_TYPE_LOCAL
        };
        String where = "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND (" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?))";
        Cursor cur = cr.query(calendarUri, PROJECTION, where, selectionArgs, null);
        try {

            // The first matching row wins; any further calendars with the same account are
            // ignored.
            if(cur.moveToNext()){
                calendarId = cur.getLong(0);
            }else{
                // Creation needs WRITE_CALENDAR; if that is missing the call returns null and
                // calendarId stays 0.
                Uri created = createCalendarWithName(WeHuntApplication.getContext(), calendarUri,"WeHunt","se.jalbemex.wehunt");
                if (created != null) {
                    // The returned content URI ends in the new row id, so a URI ending in /12
                    // gives calendarId 12.
                    calendarId = Long.parseLong(created.getLastPathSegment());
                }
            }
        } finally {
            cur.close();
        }
    }

    /** Creates a calendar
     * @param context Ctx
     * @param calendarUri Uri for calendar content provider
     * @param calendarName name of calendar
     * @param calendarAccountName calendar account
     * @return Uri for new calendar
     */
    public static Uri createCalendarWithName(Context context, Uri calendarUri, String calendarName, String calendarAccountName) {
        // Returns null without write permission, which the constructor treats as no calendar.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // The provider accepts inserts into the calendars table only from a sync adapter, so the
        // URI carries the sync-adapter flag plus the account name and type.
        calendarUri = buildSyncAdapterUri(calendarUri, calendarAccountName, CalendarContract.ACCOUNT_TYPE_LOCAL);
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, calendarAccountName);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.NAME, calendarName);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendarName);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.parseColor("#FFEB914E"));
        // Root access gives this account full rights over the calendar and its events.
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_ROOT);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, calendarAccountName);
        values.put(CalendarContract.Calendars.VISIBLE, 1);

        // Result is the URI of the new calendar row, or null if the provider rejects the insert.
        return context.getContentResolver().insert(calendarUri, values);
    }

    private static void setSharedInstance(CalendarSynchronizer instance){
        sharedInstance = instance;
    }

    /**
     * Appends CALLER_IS_SYNCADAPTER=true and the account name and type as query parameters, which
     * the provider requires for sync-adapter writes to that account's rows.
     */
    private static Uri buildSyncAdapterUri(Uri uri, String account, String accountType)
    {
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account).appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType).build();
    }

    /**Gets the shared instance of CalendarSynchronizer, creates a new if none found*/
    public synchronized static CalendarSynchronizer instance(){

        // Synchronized so that concurrent first calls build only one instance and run the calendar
        // lookup once.
        if(sharedInstance == null){
            sharedInstance = new CalendarSynchronizer();
        }

        return sharedInstance;
    }

    /**Deletes the calendar and related events*/
    public void deleteCalendar(){
        // Without write permission neither the calendar nor the Realm mappings are touched.
        if (ContextCompat.checkSelfPermission(WeHuntApplication.getContext(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Uri deleteUri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                // Important! We have the right to do anything with the calendar
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "se.jalbemex.wehunt")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();

        AsyncQueryHandler qh = new AsyncQueryHandler(WeHuntApplication.getContext().getContentResolver()) {
            @Override
            protected void onDeleteComplete(int token, Object cookie, int result) {
                // Resetting the shared instance makes the next instance() call query again and
                // create a fresh calendar instead of reusing the deleted id.
                CalendarSynchronizer.setSharedInstance(null);
            }
        };

        // The delete runs asynchronously; the Realm cleanup below does not wait for it to finish.
        qh.startDelete(0, -1, deleteUri, null, null);

        try (Realm realm = Realm.getDefaultInstance()) {
            // Cleanup is skipped if this thread's Realm is already in a transaction, because
            // beginTransaction cannot be nested.
            if (!realm.isInTransaction()) {
                RealmResults<CalendarEventRO> eventRO = realm.where(CalendarEventRO.class).findAll();
                // A transaction is opened only when mapping rows exist, avoiding an empty write.
                if(eventRO.size() > 0){
                    realm.beginTransaction();
                    eventRO.deleteAllFromRealm();
                    realm.commitTransaction();
                }
            }
        } catch (Exception e) {
            // Realm failures are only logged; the calendar delete has already been started
            // regardless.
            e.printStackTrace();
        }
    }

    /**
     * Writes one hunt to the calendar: if a mapping exists for the hunt's entity id, the mapped
     * event's title, start and end are updated in place; otherwise a new event is inserted into
     * the given calendar and its id stored as a new mapping. The caller must hold an open Realm
     * transaction, since copyToRealm writes to Realm.
     */
    private void upsertEvent(Context context, long calendarId, HuntGroup hunt, Realm realm){
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The calendar id is narrowed to int before being stored as the event's calendar id.
        int calId = (int)calendarId;

        long startMillis = hunt.getStartDate().getTime();
        long endMillis = hunt.getEndDate().getTime();

        Uri uri;
        CalendarEventRO eventRO = realm.where(CalendarEventRO.class).equalTo("groupId", hunt.getEntityId()).findFirst();
        if(eventRO != null){
            long id = eventRO.getEventId();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.TITLE, context.getResources().getString(R.string.SHOWINGS_CALENDAR_NAME_PREFIX, hunt.getName(WeHuntApplication.getContext())));
            values.put(CalendarContract.Events.DTSTART, startMillis);
            values.put(CalendarContract.Events.DTEND, endMillis);
            // The update targets a single event row by appending its id to the events URI.
            uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
            context.getContentResolver().update(uri, values, null, null);
        }else {
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.TITLE, context.getResources().getString(R.string.SHOWINGS_CALENDAR_NAME_PREFIX, hunt.getName(WeHuntApplication.getContext())));
            values.put(CalendarContract.Events.DTSTART, startMillis);
            values.put(CalendarContract.Events.DTEND, endMillis);
            values.put(CalendarContract.Events.CALENDAR_ID, calId);
            // New events need a time zone; the device's default zone id is used, and only on
            // insert.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            // A null URI means the insert failed; no mapping is stored, so the next sync tries the
            // insert again.
            if (uri != null) {
                long eventId = Long.parseLong(uri.getLastPathSegment());
                eventRO = new CalendarEventRO();
                eventRO.set(hunt.getEntityId(), eventId);
                realm.copyToRealm(eventRO);
            }
        }
    }

    /**
     * Removes events of this calendar that have no mapping row and start after now, using one
     * delete with an OR-joined id filter; past unmapped events are kept. Because synchCalendar
     * runs removeOrphanedEvents first, an event whose hunt group disappeared has lost its mapping
     * and is deleted here if still upcoming.
     */
    private void deleteStaleEvents(Context context, long calendarId, Realm realm){
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        ContentResolver cr = WeHuntApplication.getContext().getContentResolver();
        // Every event in the provider is read without a selection; the loop keeps only this
        // calendar's rows by comparing column 1.
        Cursor calendarCur = cr.query(CalendarContract.Events.CONTENT_URI, new String[]
                {
                        CalendarContract.Events._ID,
                        CalendarContract.Events.CALENDAR_ID,
                        CalendarContract.Events.DTSTART
                }, null, null ,null);

        calendarCur.moveToFirst();

        String where = "";
        // Columns are read by position: 0 is the event id, 1 the calendar id, 2 the start time in
        // ms.
        for(int i = 0; i < calendarCur.getCount(); i++){
            if(calendarId == calendarCur.getLong(1)){
                CalendarEventRO ONE = realm.where(CalendarEventRO.class).equalTo("eventId", calendarCur.getLong(0)).findFirst();
                if(ONE == null) {
                    // Unmapped future events with ids 5 and 9 build "_ID = 5 OR _ID = 9 OR ",
                    // which the trim below turns into "_ID = 5 OR _ID = 9".
                    if( ( new Date(calendarCur.getLong(2))).after(Calendar.getInstance().getTime())) {
                        where = where.concat(String.format("_ID = %s OR ", calendarCur.getString(0)));
                    }
                }
            }
            calendarCur.moveToNext();
        }

        calendarCur.close();
        if (where.endsWith(" OR ")) {
            where = where.substring(0, where.length() - 4);
        }

        // With no matching ids the delete is skipped entirely.
        if(!where.isEmpty()) {
            cr.delete(CalendarContract.Events.CONTENT_URI, where, null);
        }
    }

    /**
     * Deletes mapping rows whose hunt group the data manager no longer returns, and must run
     * inside a Realm transaction. It walks from the last index down, so removing an entry from the
     * live results cannot shift an unvisited entry into an index already passed.
     */
    private void removeOrphanedEvents(Realm realm){
        RealmResults<CalendarEventRO> ras = realm.where(CalendarEventRO.class).findAll();
        for(int i = ras.size() - 1; i >= 0; i--){
            String groupId = ras.get(i).getGroupId();
            HuntGroup group = HuntDataManager.sharedInstance().getHuntGroupWithId(groupId);
            if(group == null){
                ras.get(i).deleteFromRealm();
            }
        }
    }

    /**Function for synchronizing the calendar*/
    public void synchCalendar(){
        // Does nothing when no calendar id was obtained at construction.
        if(calendarId != 0) {
            Thread t = new Thread() {
                @Override
                public void run() {
                    // The Realm instance is opened and closed on this worker thread, because Realm
                    // instances are bound to the thread that opened them.
                    try (Realm realm = Realm.getDefaultInstance()) {
                        if (!realm.isInTransaction()) {
                            // One transaction covers the mapping removals and new mappings and is
                            // committed after all steps.
                            realm.beginTransaction();

                            // Order matters: orphaned mappings must be dropped before the
                            // stale-event pass, or their events would still count as mapped and
                            // stay in the calendar.
                            removeOrphanedEvents(realm);
                            deleteStaleEvents(WeHuntApplication.getContext(), calendarId, realm);

                            List<HuntGroup> hunts = HuntDataManager.sharedInstance().getMyHuntGroups();

                            for (HuntGroup g : hunts) {
                                // Only hunts starting after now are written; past hunts keep
                                // whatever event they already have.
                                if (g.getStartDate().after(Calendar.getInstance().getTime()))
                                    upsertEvent(WeHuntApplication.getContext(), calendarId, g, realm);
                            }

                            realm.commitTransaction();
                        }
                    } catch (Exception e) {
                        // Errors are only logged; a later synchCalendar call repeats the whole
                        // pass.
                        e.printStackTrace();
                    }
                }
            };

            t.start();
        }
    }
}
