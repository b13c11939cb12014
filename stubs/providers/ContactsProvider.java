package providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stands in for the host's contacts provider (content://com.android.contacts), which Robolectric
 * does not have; not part of the app. Only what ContactUtils reads, on an in-memory SQLite
 * database: one data table whose rows are a contact's phone numbers, postal addresses and photo
 * (contact_id, display_name, mimetype, data1.. as ContactsContract names them), read through
 * data/phones, data/postals, contacts/ID/photo and phone_lookup/NUMBER. Runs and tests put their
 * own contacts in with inserts into data.
 */
public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    /** Serves a new, empty provider under the host's authority. */
    public static ContactsProvider register() {
        return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data4 TEXT, data7 TEXT, data10 TEXT, data15 BLOB)");
        db.execSQL("CREATE VIEW phones AS SELECT *, 1 AS has_phone_number FROM data WHERE mimetype='"
                + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
        db.execSQL("CREATE VIEW postals AS SELECT * FROM data WHERE mimetype='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'");
        db.execSQL("CREATE VIEW photos AS SELECT * FROM data WHERE mimetype='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("contacts")) {
            return db.query("photos", projection, "contact_id=?", new String[] {path.get(1)}, null, null, null);
        } else if (path.get(0).equals("phone_lookup")) {
            return db.query("phones", projection, "data1=?", new String[] {path.get(1)}, null, null, null);
        }
        return db.query(path.get(1), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("data", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app deletes no contact");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app updates no contact");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
