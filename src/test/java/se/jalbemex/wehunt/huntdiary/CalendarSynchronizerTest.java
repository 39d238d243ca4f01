/*
 * Runs CalendarSynchronizer against an in-memory calendar content provider and checks the rows it
 * writes. PhoneCalendar maps each provider call onto a SQLite table named by the URI's first path
 * segment. count reads that database directly, so the assertions do not go through a content
 * resolver. The first test grants read and write permission and registers the provider before
 * signing in. It then syncs, waits for the hunt's event, checks the event's start time and its
 * calendar's account, and deletes the calendar. The second test grants only read permission and
 * expects no calendar row straight after synchCalendar.
 */
package se.jalbemex.wehunt.huntdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.AppTestSupport;

/** The user's coming hunts are written into a calendar of the phone, and that calendar is deleted again. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSynchronizerTest {

	/** Stand-in of the phone's calendar provider: calendars and events tables in an in-memory database. */
	public static class PhoneCalendar extends ContentProvider {
		/**
		 * Opened in onCreate and read directly by count and by the first test's join query.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// create(null) gives a database held only in memory, so each setupContentProvider call
			// starts with empty tables.
			db = SQLiteDatabase.create(null);
			// Columns use the CalendarContract names the synchronizer writes. If an insert names a
			// column not listed here, SQLite rejects it and db.insert returns -1, which becomes
			// the id in the URI that insert returns.
			db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, name TEXT, "
					+ "calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, ownerAccount TEXT, visible INTEGER)");
			db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, title TEXT, dtstart INTEGER, dtend INTEGER, calendar_id INTEGER, eventTimezone TEXT)");
			return true;
		}

		/**
		 * For a URI whose path is calendars/3 the table is calendars; any query parameters play no
		 * part.
		 */
		static String table(Uri uri) {
			return uri.getPathSegments().get(0);
		}

		/**
		 * A second path segment addresses one row: path events/7 yields "_id = 7" and the caller's
		 * selection is dropped. With a single segment the selection passes through unchanged.
		 */
		static String byId(Uri uri, String selection) {
			return uri.getPathSegments().size() > 1 ? "_id = " + ContentUris.parseId(uri) : selection;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return db.query(table(uri), projection, byId(uri, selection), args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended after the query parameters are cleared, so the returned
			// URI has the path table/id only and byId can read it back.
			return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insert(table(uri), null, values));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete(table(uri), byId(uri, selection), args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update(table(uri), values, byId(uri, selection), args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * With no titles the args array is empty and every row of the table is counted; with a title
	 * only rows of that title are counted.
	 */
	static int count(PhoneCalendar calendar, String table, String... titles) {
		String where = titles.length == 0 ? "" : " WHERE title = ?";
		try (Cursor c = calendar.db.rawQuery("SELECT COUNT(*) FROM " + table + where, titles)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void comingHuntIsWrittenToThePhoneCalendar() {
		// Both permissions are granted before syncing; the second test grants only READ_CALENDAR
		// and expects nothing written.
		shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		// Registered under CalendarContract.AUTHORITY, so the app's resolver calls for calendar
		// URIs reach PhoneCalendar.
		PhoneCalendar calendar = Robolectric.setupContentProvider(PhoneCalendar.class, CalendarContract.AUTHORITY);
		AppTestSupport.startSignedIn("Rut");
		HuntAreaGroup area = AppTestSupport.createArea("Lidarna");
		HuntGroup hunt = AppTestSupport.createHunt(area, "Harjakt", AppTestSupport.daysFromNow(4));

		// The expected event title is the hunt name formatted into the
		// SHOWINGS_CALENDAR_NAME_PREFIX resource, so the lookup follows that resource's wording.
		String title = AppTestSupport.app().getString(R.string.SHOWINGS_CALENDAR_NAME_PREFIX, "Harjakt");
		CalendarSynchronizer.instance().synchCalendar();
		// synchCalendar's writes are waited for, not asserted at once.
		AppTestSupport.waitUntil(() -> count(calendar, "events", title) == 1);

		// The join on calendar_id checks that the event belongs to a calendar row carrying the
		// app's account name.
		try (Cursor c = calendar.db.rawQuery("SELECT e.dtstart, c.account_name FROM events e JOIN calendars c ON c._id = e.calendar_id WHERE e.title = ?",
				new String[] {title})) {
			assertTrue(c.moveToFirst());
			assertEquals(hunt.getStartDate(), new Date(c.getLong(0)));
			assertEquals("se.jalbemex.wehunt", c.getString(1));
		}

		CalendarSynchronizer.instance().deleteCalendar();
		// deleteCalendar must remove every calendar row, not just the events.
		AppTestSupport.waitUntil(() -> count(calendar, "calendars") == 0);
	}

	@Test
	public void withoutWritePermissionNoCalendarIsMade() {
		shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.READ_CALENDAR);
		PhoneCalendar calendar = Robolectric.setupContentProvider(PhoneCalendar.class, CalendarContract.AUTHORITY);
		AppTestSupport.startSignedIn("Rut");

		CalendarSynchronizer.instance().synchCalendar();
		// Checked straight after synchCalendar without waiting.
		assertEquals(0, count(calendar, "calendars"));
	}
}
