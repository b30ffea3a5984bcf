/*
 * Stands in for the device's contacts storage: the platform contacts provider (authority
 * com.android.contacts, android.provider.ContactsContract), which the Robolectric host lacks.
 * It keeps contacts in an in-memory SQLite database, one raw contact per contact (so a contact's
 * id is its raw contact's id), and answers the URIs and columns the app reads:
 *   raw_contacts                 insert (a new, nameless contact)
 *   contacts, contacts/#         query: _id, display_name
 *   data                         insert (raw_contact_id, mimetype, data1), query: the data rows
 *                                with their contact's contact_id and display_name
 * A StructuredName row's data1 (its display name) becomes the contact's display_name, as in the
 * real provider. Install it in a test or the start with
 *   Robolectric.setupContentProvider(ContactsProvider2.class, ContactsContract.AUTHORITY);
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsProvider2 extends ContentProvider {

    private static final int RAW_CONTACTS = 1, CONTACTS = 2, CONTACT_ID = 3, DATA = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
    }

    private static final String CONTACTS_VIEW = "(SELECT _id, display_name FROM raw_contacts)";
    private static final String DATA_VIEW = "(SELECT data._id AS _id, raw_contact_id, raw_contact_id AS contact_id,"
            + " mimetype, data1, raw_contacts.display_name AS display_name"
            + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
                d.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL, data1 TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query(CONTACTS_VIEW, projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT_ID:
                return db.query(CONTACTS_VIEW, projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
            case DATA:
                return db.query(DATA_VIEW, projection, selection, selectionArgs, null, null, sortOrder == null ? "_id" : sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", "display_name", new ContentValues()));
            case DATA:
                long id = db.insertOrThrow("data", null, values);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
                    ContentValues name = new ContentValues();
                    name.put("display_name", values.getAsString(StructuredName.DISPLAY_NAME));
                    db.update("raw_contacts", name, "_id = ?", new String[]{values.getAsString(ContactsContract.Data.RAW_CONTACT_ID)});
                }
                return ContentUris.withAppendedId(uri, id);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACT_ID:
                return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case DATA:
                return ContactsContract.Data.CONTENT_TYPE;
            default:
                return null;
        }
    }
}
