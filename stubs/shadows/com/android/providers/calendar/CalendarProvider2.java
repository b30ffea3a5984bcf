/*
 * Stands in for the device's calendar storage: the platform calendar provider (authority
 * com.android.calendar, android.provider.CalendarContract), which the Robolectric host lacks.
 * It keeps calendars and events in an in-memory SQLite database and answers the URIs and columns
 * the app uses:
 *   calendars, calendars/#            query, insert (tests add the device's calendars here)
 *   events, events/#                  query, insert, update, delete
 *   instances/when/<begin>/<end>      query: the instances of non-repeating events (one per event)
 *                                     that overlap the range, with the event and calendar columns
 * The calendars have no event colour palette (as a local account's calendar): a non-empty
 * eventColor_index is refused the way the real provider refuses an unknown colour key, and an event
 * shows its eventColor, else its calendar's colour (displayColor).
 * Install it in a test or the start with
 *   Robolectric.setupContentProvider(CalendarProvider2.class, CalendarContract.AUTHORITY);
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarProvider2 extends ContentProvider {

    private static final int CALENDARS = 1, CALENDAR_ID = 2, EVENTS = 3, EVENT_ID = 4, INSTANCES = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    /** Events with their calendar's columns, as the Events URI shows them. */
    private static final String EVENTS_VIEW = "SELECT Events.*, Calendars.account_name AS account_name,"
            + " Calendars.account_type AS account_type, Calendars.calendar_displayName AS calendar_displayName,"
            + " Calendars.calendar_color AS calendar_color,"
            + " COALESCE(Events.eventColor, Calendars.calendar_color) AS displayColor"
            + " FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id";

    /** One instance per event: it begins at dtstart and ends at dtend. */
    private static final String INSTANCES_VIEW = "SELECT _id AS event_id, _id, dtstart AS \"begin\","
            + " COALESCE(dtend, dtstart) AS \"end\", calendar_id, title, description, eventLocation, eventTimezone,"
            + " allDay, hasAlarm, availability, eventColor, eventColor_index, account_name, account_type,"
            + " calendar_displayName, calendar_color, displayColor FROM (" + EVENTS_VIEW + ")";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                        + " account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                        + " calendar_access_level INTEGER, ownerAccount TEXT, visible INTEGER DEFAULT 1,"
                        + " sync_events INTEGER DEFAULT 1)");
                d.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
                        + " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                        + " duration TEXT, eventTimezone TEXT, allDay INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0,"
                        + " availability INTEGER DEFAULT 0, eventColor INTEGER, eventColor_index TEXT, rrule TEXT, rdate TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String from;
        List<String> where = new ArrayList<>();
        List<String> args = new ArrayList<>();
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                from = "Calendars";
                break;
            case CALENDAR_ID:
                from = "Calendars";
                where.add("_id = ?");
                args.add(uri.getLastPathSegment());
                break;
            case EVENTS:
                from = "(" + EVENTS_VIEW + ")";
                break;
            case EVENT_ID:
                from = "(" + EVENTS_VIEW + ")";
                where.add("_id = ?");
                args.add(uri.getLastPathSegment());
                break;
            case INSTANCES:
                // Instances that overlap [begin, end); one of no length counts where it begins.
                List<String> segments = uri.getPathSegments();
                String begin = String.valueOf(Long.parseLong(segments.get(2)));
                String end = String.valueOf(Long.parseLong(segments.get(3)));
                from = "(" + INSTANCES_VIEW + ")";
                where.add("\"begin\" < CAST(? AS INTEGER) AND (\"end\" > CAST(? AS INTEGER) OR \"begin\" >= CAST(? AS INTEGER))");
                args.addAll(Arrays.asList(end, begin, begin));
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        if (!TextUtils.isEmpty(selection)) {
            where.add("(" + selection + ")");
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM " + from
                + (where.isEmpty() ? "" : " WHERE " + TextUtils.join(" AND ", where))
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
        cursor.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (MATCHER.match(uri)) {
            case CALENDARS:
                id = db.insertOrThrow("Calendars", null, values);
                break;
            case EVENTS:
                if (!values.containsKey(CalendarContract.Events.CALENDAR_ID)
                        || !values.containsKey(CalendarContract.Events.DTSTART)) {
                    throw new IllegalArgumentException("New events need a calendar_id and a dtstart");
                }
                checkCalendar(values);
                checkColorKey(values);
                id = db.insertOrThrow("Events", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != EVENT_ID) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        checkColorKey(values);
        int count = db.update("Events", values, "_id = ?", new String[]{uri.getLastPathSegment()});
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case EVENT_ID:
                count = db.delete("Events", "_id = ?", new String[]{uri.getLastPathSegment()});
                break;
            case CALENDAR_ID:
                db.delete("Events", "calendar_id = ?", new String[]{uri.getLastPathSegment()});
                count = db.delete("Calendars", "_id = ?", new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        changed();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** An event belongs to a calendar that exists. */
    private void checkCalendar(ContentValues values) {
        if (values.containsKey(CalendarContract.Events.CALENDAR_ID)) {
            Cursor c = db.rawQuery("SELECT _id FROM Calendars WHERE _id = ?",
                    new String[]{String.valueOf(values.get(CalendarContract.Events.CALENDAR_ID))});
            boolean found = c.moveToFirst();
            c.close();
            if (!found) {
                throw new IllegalArgumentException("Calendar " + values.get(CalendarContract.Events.CALENDAR_ID) + " does not exist");
            }
        }
    }

    /** No calendar here defines event colour keys, so only an empty key is accepted. */
    private void checkColorKey(ContentValues values) {
        String key = values.getAsString(CalendarContract.Events.EVENT_COLOR_KEY);
        if (!TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Color type: " + CalendarContract.Colors.TYPE_EVENT
                    + " and index: " + key + " does not exist for account.");
        }
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
    }
}
