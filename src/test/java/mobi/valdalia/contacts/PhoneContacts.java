/*
 * Serves the phone's contacts from an in-memory SQLite database registered under the
 * ContactsContract authority, so the app's ContentResolver queries reach these tables. Tests call
 * install() to register it, put() and delete() to shape the contacts, and notifyChange() to alert
 * observers of the contacts URI. query() treats the first URI path segment as a table name. A
 * second segment of phones or emails limits data rows to that mimetype. The insert, update, delete
 * and getType overrides change nothing.
 */
package mobi.valdalia.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/** Test code: the phone's contacts (ContactsContract) in memory, answering the app's own queries. */
public class PhoneContacts extends ContentProvider {

    private SQLiteDatabase db;

    public static PhoneContacts install() {
        return Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // create() makes a database held only in memory (the null is the cursor factory), so each
        // provider instance starts with empty tables.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER,"
                + " photo_uri TEXT, in_visible_group INTEGER)");
        // raw_contacts keeps one version per contact id, and delete() leaves it alone, so a
        // contact put again after deletion still gets a higher version.
        db.execSQL("CREATE TABLE raw_contacts (contact_id INTEGER PRIMARY KEY, version INTEGER)");
        db.execSQL("CREATE TABLE data (contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data4 TEXT, data5 TEXT)");
        return true;
    }

    /** Adds or replaces contact id (a new version) with its data rows: {mimetype, data1, data2, data4, data5}. */
    public void put(long id, String name, String[]... data) {
        // Clearing first makes put a replace: the contacts insert below would otherwise fail on
        // the duplicate _id, and the old data rows would remain.
        delete(id);
        boolean phone = false;
        for (String[] row : data) {
            // Rows shorter than five entries get NULL for the missing columns through at();
            // row[0], the mimetype, must be present.
            db.execSQL("INSERT INTO data VALUES (?, ?, ?, ?, ?, ?)", new Object[]{id, row[0], at(row, 1), at(row, 2), at(row, 3), at(row, 4)});
            // has_phone_number becomes 1 if any data row has the phone mimetype.
            phone |= row[0].equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        }
        // photo_uri is always NULL and in_visible_group always 1.
        db.execSQL("INSERT INTO contacts VALUES (?, ?, ?, NULL, 1)", new Object[]{id, name, phone ? 1 : 0});
        // Version example: the first put of id 7 finds no row, so COALESCE gives 0 and the version
        // is 1; the next put of id 7 replaces that row with version 2.
        db.execSQL("INSERT OR REPLACE INTO raw_contacts VALUES (?, COALESCE((SELECT version FROM raw_contacts WHERE contact_id = ?), 0) + 1)",
                new Object[]{id, id});
    }

    public void delete(long id) {
        db.execSQL("DELETE FROM contacts WHERE _id = " + id);
        db.execSQL("DELETE FROM data WHERE contact_id = " + id);
    }

    /** What the phone's contacts provider does after a change. */
    public void notifyChange() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    private static String at(String[] row, int i) {
        return i < row.length ? row[i] : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For a URI ending in data/phones the segments are data and phones, so table is data and
        // kind is phones.
        String table = uri.getPathSegments().get(0);
        String kind = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
        if ("phones".equals(kind) || "emails".equals(kind)) {
            // The mimetype filter is joined to the caller's selection with AND, so it only narrows
            // what the caller asked for.
            selection += " AND mimetype = '" + ("phones".equals(kind) ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    : ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) + "'";
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Writes through the resolver return null or 0 and change nothing; tests change contacts only
     * through put() and delete().
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
