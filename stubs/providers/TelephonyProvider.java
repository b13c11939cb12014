package providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stands in for the host's SMS and MMS provider (content://sms, content://mms, content://mms-sms),
 * which Robolectric does not have; not part of the app. Only the URIs SMSManager uses, on an
 * in-memory SQLite database with the provider's column names: sms (also sms/inbox and sms/sent,
 * which add the type), mms, mms/part, mms/part/ID (its _data file is the part's content),
 * mms/ID/addr, mms-sms/conversations (the threads) and mms-sms/canonical-addresses. Runs and tests put their own
 * messages in through the same URIs.
 */
public class TelephonyProvider extends ContentProvider {

    private SQLiteDatabase db;

    /** Serves a new, empty provider under the host's authorities. */
    public static TelephonyProvider register() {
        return Robolectric.setupContentProvider(TelephonyProvider.class, "sms;mms;mms-sms");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, subject TEXT, date INTEGER,"
                + " type INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, sub TEXT, date INTEGER, msg_box INTEGER,"
                + " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)");
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
        return true;
    }

    /** The table a URI names, and the column and value its path fixes (null when none). */
    private static String[] target(Uri uri) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        if (uri.getAuthority().equals("sms")) {
            return new String[] {"sms", first.isEmpty() ? null : "type", first.equals("inbox") ? "1" : "2"};
        } else if (uri.getAuthority().equals("mms-sms")) {
            return new String[] {first.equals("conversations") ? "threads" : "canonical_addresses", null, null};
        } else if (first.equals("part")) {
            return new String[] {"part", path.size() > 1 ? "_id" : null, path.size() > 1 ? path.get(1) : null};
        }
        return path.size() > 1 ? new String[] {"addr", "msg_id", first} : new String[] {"pdu", null, null};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri);
        if (t[1] != null) {
            selection = DatabaseUtils.concatenateWhere(selection, t[1] + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {t[2]});
        }
        return db.query(t[0], projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        values = new ContentValues(values);
        if (t[1] != null) values.put(t[1], t[2]);
        return ContentUris.withAppendedId(uri, db.insert(t[0], null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        if (t[1] != null) {
            selection = DatabaseUtils.concatenateWhere(selection, t[1] + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {t[2]});
        }
        return db.delete(t[0], selection, selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app updates no message");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
