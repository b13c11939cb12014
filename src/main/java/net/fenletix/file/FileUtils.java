package net.fenletix.file;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.fenletix.utils.MyLog;
import net.fenletix.utils.TimeoutException;

/**
 * Static file and storage helpers.
 */
public final class FileUtils {

	private static final String className = FileUtils.class.getName();

	/**
	 * Lock of the background folder scans: they walk the storages one at a time.
	 */
	private static final StringBuilder forSynchronize = new StringBuilder(0);

	/**
	 * Folders of the internal and external storages, filled by retrieveFoldersInBackground.
	 */
	private static volatile List<File> internalDirs;
	private static volatile List<File> externalDirs;

	private FileUtils() {}

	/**
	 * @return directory ending with the file separator, ready to have a file name appended
	 */
	public static String normalizePath(String directory) {
		return directory.endsWith(File.separator) ? directory : directory + File.separator;
	}

	/**
	 * @return the root of the primary (internal) storage
	 */
	public static File getInternalPath() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * @return every non-hidden folder of the internal storage, null until the first
	 * retrieveFoldersInBackground has ended
	 */
	public static List<File> getInternalDirs() {
		return internalDirs;
	}

	/**
	 * @return every non-hidden folder of the sd card, null until the first
	 * retrieveFoldersInBackground has ended or when there is no sd card
	 */
	public static List<File> getExternalDirs() {
		return externalDirs;
	}

	/**
	 * Collects, in a new thread, the non-hidden folders of the internal storage and of the sd card
	 * (the folders in which the file lists look for photos, music, videos and documents). The
	 * results of a previous scan stay available until the new one has ended.
	 */
	public static void retrieveFoldersInBackground(final Context context) {
		new Thread(new Runnable() {
			public void run() {
				try {
					List<File> internal = getFolderTree(getInternalPath(), forSynchronize, true, true);
					List<File> external = null;
					String sdcardRoot = Sdcard.getSdcardRoot(context);
					if (sdcardRoot != null) {
						external = getFolderTree(new File(sdcardRoot), forSynchronize, true, true);
					}
					externalDirs = external;
					internalDirs = internal;
				} catch (Throwable e) {
					MyLog.e(className, "retrieveFoldersInBackground", e);
				}
			}
		}).start();
	}

	/**
	 * The files of dir whose extension is in extensions.
	 * Reading of the two flags: the only caller (the photo/music/video/document lists) passes
	 * (false, true) for each folder of getInternalDirs/getExternalDirs, which already holds every
	 * sub-folder, so the first flag is "search the sub-folders too" (off, or files would count twice)
	 * and the second "leave out hidden entries" (names starting with "."), as those lists do.
	 * @param extensions lower-case extensions separated by commas, e.g. ",jpg,png,"
	 * @param recursive true to search the sub-folders too
	 * @param skipHidden true to leave out hidden files and folders
	 * @return "files" -> List&lt;File&gt; found, "size" -> Double total of their lengths
	 */
	public static HashMap<String, Object> getFilesByType(File dir, String extensions, boolean recursive, boolean skipHidden) {
		List<File> files = new ArrayList<File>();
		double size = 0;
		String extensionList = "," + extensions + ",";
		File[] children = dir.listFiles();
		if (children != null) {
			for (File f : children) {
				if (skipHidden && f.getName().startsWith(".")) continue;
				if (f.isDirectory()) {
					if (recursive) {
						HashMap<String, Object> sub = getFilesByType(f, extensions, true, skipHidden);
						files.addAll((List<File>) sub.get("files"));
						size += (Double) sub.get("size");
					}
				} else {
					String extension = getExtension(f.getName());
					if (extension.length() > 0 && extensionList.contains("," + extension + ",")) {
						files.add(f);
						size += f.length();
					}
				}
			}
		}
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("files", files);
		res.put("size", size);
		return res;
	}

	/**
	 * Lists path into files and folders, each ordered by name.
	 */
	public static void getFilesOrdered(String path, List<File> files, List<File> folders) {
		File[] children = new File(path).listFiles();
		if (children != null) {
			for (File f : children) {
				if (f.isDirectory()) {
					folders.add(f);
				} else {
					files.add(f);
				}
			}
		}
		order(folders, 1);
		order(files, 1);
	}

	/**
	 * dir and its sub-folders. The walk holds the lock sync, so walks given the same lock run one at
	 * a time.
	 * Reading of the two flags, as in getFilesByType: the selection size passes (true, false) to
	 * count every file of a folder, hidden ones included.
	 * @param recursive true for every level of sub-folders, false for the first level only
	 * @param skipHidden true to leave out hidden folders (name starting with ".")
	 */
	public static List<File> getFolderTree(File dir, StringBuilder sync, boolean recursive, boolean skipHidden) {
		List<File> folders = new ArrayList<File>();
		synchronized (sync) {
			folders.add(dir);
			addFolders(dir, folders, recursive, skipHidden);
		}
		return folders;
	}

	private static void addFolders(File dir, List<File> folders, boolean recursive, boolean skipHidden) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File f : children) {
				if (!f.isDirectory() || (skipHidden && f.getName().startsWith("."))) continue;
				folders.add(f);
				if (recursive) {
					addFolders(f, folders, true, skipHidden);
				}
			}
		}
	}

	/**
	 * Every file (not folder) below dir.
	 * @throws TimeoutException when timeoutMillis have passed since start
	 */
	public static Collection<File> getAllFiles(File dir, Date start, long timeoutMillis) throws TimeoutException {
		List<File> files = new ArrayList<File>();
		addFiles(dir, files, start.getTime() + timeoutMillis);
		return files;
	}

	private static void addFiles(File dir, List<File> files, long end) throws TimeoutException {
		if (System.currentTimeMillis() > end) {
			throw new TimeoutException(dir.getAbsolutePath());
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File f : children) {
				if (f.isDirectory()) {
					addFiles(f, files, end);
				} else {
					files.add(f);
				}
			}
		}
	}

	/**
	 * @return the sum of the lengths of files, in bytes
	 */
	public static double getTotalSize(Collection<File> files) {
		double size = 0;
		for (File f : files) {
			size += f.length();
		}
		return size;
	}

	/**
	 * @return bytes as text, e.g. "1.2 MB"
	 */
	public static String getReadableSize(double bytes) {
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		int unit = 0;
		while (bytes >= 1024 && unit < units.length - 1) {
			bytes /= 1024;
			unit++;
		}
		return new DecimalFormat("#,##0.#").format(Math.max(bytes, 0)) + " " + units[unit];
	}

	/**
	 * Orders files in place: 1 name ascending, 2 name descending, 3 date ascending (oldest first),
	 * 4 date descending (newest first); any other value leaves the order unchanged.
	 */
	public static void order(List<File> files, int orderType) {
		order(files, orderType, false);
	}

	/**
	 * As order(files, orderType); with byMyName true the name orders use the application names of
	 * the MyFileName entries, ignoring case.
	 */
	public static void order(List<File> files, int orderType, boolean byMyName) {
		Comparator<File> comparator;
		if (orderType == 1 || orderType == 2) {
			if (byMyName) {
				FileAppNameComparator c = new FileAppNameComparator();
				c.asc = orderType == 1;
				comparator = c;
			} else {
				FileNameComparator c = new FileNameComparator();
				c.asc = orderType == 1;
				comparator = c;
			}
		} else if (orderType == 3 || orderType == 4) {
			FileDateComparator c = new FileDateComparator();
			c.asc = orderType == 3;
			comparator = c;
		} else {
			return;
		}
		Collections.sort(files, comparator);
	}

	/**
	 * @return the mime type of the file's extension, null if unknown
	 */
	public static String getMimeType(String fileUri) {
		String extension = getExtension(fileUri);
		return extension.length() == 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	/**
	 * @return true when the extension of name is an image type
	 */
	public static boolean isImage(String name) {
		String mimeType = getMimeType(name);
		return mimeType != null && mimeType.startsWith("image/");
	}

	/**
	 * @return true when the extension of name is a video type
	 */
	public static boolean isVideo(String name) {
		String mimeType = getMimeType(name);
		return mimeType != null && mimeType.startsWith("video/");
	}

	/**
	 * @return the display name of a content uri, null if unknown
	 */
	public static String getFileNameFromUri(Context context, Uri uri) {
		return queryUri(context, uri, OpenableColumns.DISPLAY_NAME, "getFileNameFromUri");
	}

	/**
	 * @return the size in bytes of a content uri as text, null if unknown
	 */
	public static String getFileSizeFromUri(Context context, Uri uri) {
		return queryUri(context, uri, OpenableColumns.SIZE, "getFileSizeFromUri");
	}

	private static String queryUri(Context context, Uri uri, String column, String method) {
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
		} catch (Throwable e) {
			MyLog.e(className, method, e);
		}
		return null;
	}

	/**
	 * @return the lower-case extension of the last path element of name, "" if none
	 */
	private static String getExtension(String name) {
		String fileName = name.substring(name.lastIndexOf('/') + 1);
		int dot = fileName.lastIndexOf('.');
		return dot == -1 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
	}
}
