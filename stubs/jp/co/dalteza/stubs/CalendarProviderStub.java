package jp.co.dalteza.stubs;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

/**
 * Stand-in for the device's calendar store (CalendarContract), which is another program on a
 * device and missing here; for runs and tests under Robolectric only.
 * <p>
 * Serves authority "com.android.calendar" with the two tables the schedule window reads, kept in
 * an in-memory SQLite database that lives as long as the provider instance:
 * <ul>
 * <li>content://com.android.calendar/calendars: _id, account_type, calendar_displayName</li>
 * <li>content://com.android.calendar/events: _id, calendar_id, title, eventLocation,
 * eventTimezone, dtstart, dtend, rrule, lastDate</li>
 * </ul>
 * query passes projection, selection, selectionArgs and sortOrder to SQLite as given; insert
 * returns the new row's Uri and notifies its observers; update and delete change nothing. Query
 * parameters (such as the sync-adapter ones) are ignored. Like the real store, an event inserted
 * without rrule and without lastDate gets lastDate = dtend; a recurring one keeps the lastDate it
 * is given (none means it never ends). Row Uris (/events/#), Instances and the other tables are not served.
 * <p>
 * Register it in a test or in the start (test code, not the app's manifest):
 * <pre>
 * Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
 * Shadows.shadowOf(AccountManager.get(context)).addAccount(new Account("user@gmail.com", "com.google"));
 * </pre>
 * then insert calendars (account_type "com.google") and events through the ContentResolver.
 */
public class CalendarProviderStub extends SqliteProviderStub {
	private static final String TableCalendars = "calendars";
	private static final String TableEvents = "events";

	private static final int MatchCalendars = 1;
	private static final int MatchEvents = 2;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(CalendarContract.AUTHORITY, TableCalendars, MatchCalendars);
		sUriMatcher.addURI(CalendarContract.AUTHORITY, TableEvents, MatchEvents);
	}

	@Override
	protected void createTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TableCalendars + " (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Calendars.ACCOUNT_TYPE + " TEXT, " + Calendars.CALENDAR_DISPLAY_NAME + " TEXT)");
		db.execSQL("CREATE TABLE " + TableEvents + " (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, " + Events.EVENT_LOCATION + " TEXT, "
				+ Events.EVENT_TIMEZONE + " TEXT, " + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, "
				+ Events.RRULE + " TEXT, " + Events.LAST_DATE + " INTEGER)");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if (TableEvents.equals(getTable(uri)) && row.get(Events.RRULE) == null && !row.containsKey(Events.LAST_DATE)) {
			row.put(Events.LAST_DATE, row.getAsLong(Events.DTEND));
		}
		return super.insert(uri.buildUpon().clearQuery().build(), row);
	}

	@Override
	protected String getTable(Uri uri) {
		switch (sUriMatcher.match(uri)) {
			case MatchCalendars:
				return TableCalendars;
			case MatchEvents:
				return TableEvents;
			default:
				throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
	}
}
