/*
 * Turns a file or content URI into an existing local File, or returns null when no existing path
 * can be found.
 */
package net.telrovex.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import net.fenletix.utils.MyLog;

public final class UriUtils {
    private static final String className = UriUtils.class.getName();

    public static File uri2File(Context context, Uri contentUri) {
        String filePath = null;
        try {
            String scheme = contentUri.toString();
            if(scheme.startsWith("file://")) {
                filePath = scheme.substring(7);
                // The app's own "file://" + path is raw; an encoded one (Uri.fromFile) is decoded
                if(!new File(filePath).exists() && contentUri.getPath() != null) {
                    filePath = contentUri.getPath();
                }
            } else {
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(contentUri, null, null, null, null);
                    cursor.moveToFirst();
                    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    filePath = cursor.getString(column_index);
                } catch(Throwable t) {
                    MyLog.e(className, "uri2File", t);
                    // A null cursor or a missing DATA column ends up here and falls back to the
                    // URI's path; if that path is null, new File throws, and the outer catch
                    // leaves filePath null.
                    filePath = new File(contentUri.getPath()).getAbsolutePath();
                } finally {
                    if(cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (Throwable t) {
            MyLog.e(className, "uri2File", t);
        }
        // Any path that does not exist on disk yields null rather than a File.
        return (filePath != null && new File(filePath).exists()) ? new File(filePath) : null;
    }
}
