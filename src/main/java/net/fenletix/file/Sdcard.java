/*
 * Finds a removable storage root on Android and an app files directory beneath it, caches both,
 * and writes files there through the Storage Access Framework. The public getters run the
 * synchronized lookup once, and isInit then makes them return the cached values, possibly null,
 * until resetInit. Each candidate root is rejected if its path contains "emul", equals the
 * internal path, or lists the same entries as the internal directory. For writing, askPermission
 * opens the tree picker, savePermission persists the returned grant, and createDirs,
 * getDocumentFile and getFileOutputStream walk the persisted tree whose name ends the root.
 */
package net.fenletix.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;

public final class Sdcard {
    /**
     * Holds sdcardRoot + "/Android/data/<package>/files", kept only if that directory exists after
     * mkdirs, otherwise null.
     */
    private static File appSdcardPath;
    private static String sdcardRoot;
    private static final String className = Sdcard.class.getName();
    /**
     * Volatile so the unlocked checks in the getters see the value written inside the synchronized
     * lookup.
     */
    private static volatile boolean isInit = false;
    /**
     * Request code for the picker launched by askPermission; an activity-result handler can match
     * it before passing the returned Intent to savePermission.
     */
    public static final int activityResultForPermission = 100;

    public static File getAppSdcardDir(Context ctx) {
        // The null and isInit checks skip the lock after the first lookup; a null result stays
        // null because the lookup is not run again.
        if (appSdcardPath == null && !isInit) {
            setAppSdcardPath(ctx);
        }
        return appSdcardPath;
    }

    public static String getSdcardRoot(Context ctx) {
        if (sdcardRoot == null && !isInit) {
            setAppSdcardPath(ctx);
        }
        return sdcardRoot;
    }

    public static boolean existSdcardStorage(Context ctx) {
        if (sdcardRoot == null && !isInit) {
            setAppSdcardPath(ctx);
        }
        // True once any root was found, even if the app directory under it could not be created.
        return sdcardRoot != null;
    }

    public static void resetInit() {
        // Clears only the flag, so values already found are kept; each lookup step runs only while
        // its value is still null, so the next lookup retries only what is missing.
        isInit = false;
    }

    /**
     * Sets isInit when done, so a failed or thrown lookup is not retried until resetInit(); callers
     * then keep getting null. The sources below are tried in order and the first accepted root
     * wins.
     */
    private static synchronized void setAppSdcardPath(Context ctx) {
        // Rechecked under the lock because another thread may have finished the lookup between a
        // getter's check and this call.
        if (isInit) return;
        try {

            int sdkVersion = Build.VERSION.SDK_INT;

            if (sdkVersion >= 19) {
                if (sdcardRoot == null) {
                    // Gives one app directory per mounted volume; entries can be null, so each is
                    // checked before use.
                    File[] files = ctx.getExternalFilesDirs(null);
                    if (files != null) {
                        for (File f : files) {
                            if (f == null) continue;
                            String fPath = f.getAbsolutePath();
                            if (Miscellaneous.isEmpty(fPath)) continue;
                            if (fPath.contains("emul")) continue;
                            // Strips the app-specific tail, e.g. "/storage/X/Android/data/p/files"
                            // becomes "/storage/X".
                            String fPath2 = removeAppPath(fPath);
                            if (!equalsInternalPath(fPath2) && !equalsSignatureInternalPath(new File(fPath2))) {
                                sdcardRoot = fPath2;
                                break;
                            }
                        }
                    }
                }
            }

            String sdcardPath;
            if (sdcardRoot == null) {
                // Environment variables are the second source; SECONDARY_STORAGE can hold several
                // colon-separated paths.
                String[] storagesenv = {System.getenv("EXTERNAL_STORAGE"), System.getenv("SECONDARY_STORAGE")};
                String fPath = storagesenv[0] != null ? removeAppPath(storagesenv[0]) : null;
                // The secondary list is read only when the EXTERNAL_STORAGE candidate is rejected.
                if (!Miscellaneous.isEmpty(fPath) && !fPath.contains("emul") && !equalsInternalPath(fPath) && !equalsSignatureInternalPath(new File(fPath))) {
                    sdcardRoot = fPath;
                } else if (!Miscellaneous.isEmpty(storagesenv[1])) {
                    sdcardPath = storagesenv[1];
                    // "/a:/b" splits into "/a" and "/b"; each must already exist as a directory
                    // before it is stripped and tested.
                    String[] sdcardPaths = sdcardPath.split(":");
                    for (String s : sdcardPaths) {
                        if (Miscellaneous.isEmpty(s)) continue;
                        if (s.contains("emul")) continue;
                        File f = new File(s);
                        if (f.isDirectory()) {
                            String subPath = removeAppPath(s);
                            if (!equalsInternalPath(subPath) && !equalsSignatureInternalPath(new File(subPath))) {
                                sdcardRoot = subPath;
                                break;
                            }
                        }
                    }
                }
            }

            if (sdcardRoot == null) {
                // Third source: the platform's primary external storage directory, accepted only
                // if it is not emulated or internal.
                File f = Environment.getExternalStorageDirectory();
                if (f != null) {
                    sdcardPath = f.getAbsolutePath();
                    if (!Miscellaneous.isEmpty(sdcardPath) && !sdcardPath.contains("emul")) {
                        String fPath = removeAppPath(sdcardPath);
                        if (!equalsInternalPath(fPath) && !equalsSignatureInternalPath(new File(fPath))) {
                            sdcardRoot = fPath;
                        }
                    }
                }
            }

            if (sdcardRoot == null) {
                // Fourth source: this app's primary external files directory, filtered the same
                // way.
                File f = ctx.getExternalFilesDir(null);
                if (f != null) {
                    sdcardPath = f.getAbsolutePath();
                    if (!Miscellaneous.isEmpty(sdcardPath) && !sdcardPath.contains("emul")) {
                        String fPath = removeAppPath(sdcardPath);
                        if (!equalsInternalPath(fPath) && !equalsSignatureInternalPath(new File(fPath))) {
                            sdcardRoot = fPath;
                        }
                    }
                }
            }

            //Last resort!
            if (sdcardRoot == null) {
                sdcardRoot = getSdcardRootHack();
            }

            if (sdcardRoot != null) {
                // The app directory is rebuilt from the root, so a root from any source yields the
                // same layout.
                String appPath = "/Android/data/" + ctx.getPackageName() + "/files";
                appSdcardPath = new File(sdcardRoot + appPath);

                if (appSdcardPath != null) {
                    // The result of mkdirs is not checked; existence is tested below instead,
                    // which also covers a directory that already existed.
                    appSdcardPath.mkdirs();
                    appSdcardPath = new File(sdcardRoot + appPath);  //Ensure that it really exists
                    if (appSdcardPath == null || !appSdcardPath.exists())
                        appSdcardPath = null;
                }
            }

        } catch (Throwable e) {
            MyLog.e(className, "setAppSdcardPath", e);
        } finally {
            // Set in finally so a thrown exception also ends the lookup; the exception is only
            // logged.
            isInit = true;
        }
    }

    /**
     * Scans the children of "/storage", keeps readable directories whose names are neither
     * emulated nor "self", and returns the first that is not the internal path or a copy of its
     * listing, in listFiles order.
     */
    private static String getSdcardRootHack() {
        File sdcard = new File("/storage");
        if (sdcard.isDirectory() && sdcard.canRead()) {
            File[] sdcardFiles = sdcard.listFiles();
            List<File> sdcardFilesFltrd = new ArrayList<File>();
            for (int i = 0; i < sdcardFiles.length; i++) {
                File f = sdcardFiles[i];

                if (f == null) continue;
                if (!f.isDirectory()) continue;
                if (!f.canRead()) continue;
                if (f.getName().contains("emul")) continue;
                if (f.getName().equals("self")) continue;

                sdcardFilesFltrd.add(f);
            }

            if (sdcardFilesFltrd.size() > 0) {
                for (int i = 0; i < sdcardFilesFltrd.size(); i++) {
                    if (equalsInternalPath(sdcardFilesFltrd.get(i).getAbsolutePath())) continue;
                    if (equalsSignatureInternalPath(sdcardFilesFltrd.get(i))) continue;

                    return sdcardFilesFltrd.get(i).getAbsolutePath();
                } //for
            } //if
        } //if

        return null;
    } //method

    private static boolean equalsInternalPath(String newSdcardPath) {
        // Compares exact absolute path strings, so the same directory written another way is not
        // matched here.
        return newSdcardPath.equals(FileUtils.getInternalPath().getAbsolutePath());
    }

    private static String removeAppPath(String sdcardPath) {
        String removeStr = "/Android/data/";
        // Cuts at the first occurrence; a path without the marker is returned unchanged.
        int ind = sdcardPath.indexOf(removeStr);
        if (ind != -1)
            sdcardPath = sdcardPath.substring(0, ind);
        return sdcardPath;
    }

    private static boolean equalsSignatureInternalPath(File f) {
        // Two directories whose listings join into the same string are treated as the same
        // storage, which catches internal storage reached through another path.
        String internalList = Miscellaneous.arrayString2String(FileUtils.getInternalPath().list());
        String newList = Miscellaneous.arrayString2String(f.list());
        return newList.equals(internalList);
    }

    /**
     * Returns the first persisted tree grant whose root name ends the storage root, e.g. a tree
     * named "X" matches "/storage/X"; null below API 21, with no match, or after a logged
     * exception.
     */
    public static Uri getUriFromPermission(Context ctx) {
        Uri uriSelected = null;

        try {
            if (Build.VERSION.SDK_INT >= 21) {
                List<UriPermission> uriPermissions = ctx.getContentResolver().getPersistedUriPermissions();
                String sdcardRoot = getSdcardRoot(ctx);
                if (uriPermissions != null) {
                    for (int i = 0; i < uriPermissions.size(); i++) {
                        Uri uri = uriPermissions.get(i).getUri();
                        DocumentFile folderRoot = DocumentFile.fromTreeUri(ctx, uri);
                        if (sdcardRoot.endsWith(folderRoot.getName())) {
                            uriSelected = uri;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            MyLog.e(className, "getUriFromPermission", e);
        }

        return uriSelected;
    }

    public static boolean isSdcardPath(String file, Context ctx) {
        boolean isSdCard = false;
        try {
            // With no known root, startsWith gets null and throws; the catch leaves the result
            // false.
            isSdCard = file.startsWith(getSdcardRoot(ctx));
        } catch (Throwable e) {
            MyLog.e(className, "isSdcardPath", e);
        }
        return isSdCard;
    }

    public static void askPermission(Activity act) {
        try {
            // Opens the system picker for a directory tree; the chosen tree's Uri comes back to
            // the activity's result handler.
            Intent getImageTree = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            act.startActivityForResult(getImageTree, activityResultForPermission);
        } catch (Throwable e) {
            MyLog.e(className, "askPermission", e);
        }
    }

    public static void savePermission(Intent data, Activity act) {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                Uri uri = data.getData();

                int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                takeFlags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                // Persisting read and write access keeps the grant across restarts, so
                // getUriFromPermission can find it in the persisted list.
                act.getContentResolver().takePersistableUriPermission(uri, takeFlags);
            }
        } catch (Throwable e) {
            MyLog.e(className, "askPermission", e);
        }
    }

    /**
     * Creates a new file with a generic binary MIME type inside dirPath under the granted tree;
     * null without a grant or on any failure.
     */
    public static DocumentFile getDocumentFile(String dirPath, String fileName, Context ctx) {
        DocumentFile out = null;
        try {
            DocumentFile dirFile = createDirs(dirPath, ctx);
            if (dirFile != null) {
                out = dirFile.createFile("application/octet-stream", fileName);
            }

        } catch (Throwable e) {
            MyLog.e(className, "getDocumentFile", e);
        }
        return out;
    }

    public static DocumentFile createDirs(String dirPath, Context ctx) {
        DocumentFile out = null;

        try {
            Uri uri = getUriFromPermission(ctx);
            if (uri == null) return null;

            // "a/b" becomes "a" then "b"; each segment is found or created in turn from the tree
            // root.
            String[] subDirArray = dirPath.split("/");
            out = DocumentFile.fromTreeUri(ctx, uri);
            for (int i = 0; i < subDirArray.length; i++) {
                DocumentFile sub = out.findFile(subDirArray[i]);
                // An existing entry with that name that is not a directory is not reused; a new
                // directory is created instead.
                out = (sub != null && sub.isDirectory()) ? sub : out.createDirectory(subDirArray[i]);
            }

        } catch (Throwable e) {
            MyLog.e(className, "createDirs", e);
        }
        return out;
    }

    /**
     * Opens a stream to a newly created document; the caller owns and must close it, and gets null
     * when no file could be created.
     */
    public static OutputStream getFileOutputStream(String sdcardDirPath, String fileName, Context ctx){
        OutputStream out = null;
        try {
            DocumentFile df = getDocumentFile(sdcardDirPath, fileName, ctx);
            out = ctx.getContentResolver().openOutputStream(df.getUri());
        } catch (Throwable e) {
            MyLog.e(className, "getOutputStream", e);
        }
        return out;
    }
}
