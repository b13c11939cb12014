package net.fenletix.file;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import net.fenletix.utils.MyLog;

/**
 * Saves and reads objects with Java serialization. A null directory means the app's private
 * files directory.
 */
public final class Serialize {

	private static final String className = Serialize.class.getName();

	private Serialize() {}

	private static File getFile(String fileName, String directory, Context context) {
		return new File(directory == null ? context.getFilesDir() : new File(directory), fileName);
	}

	/**
	 * Saves object, replacing an existing file.
	 * @return true if saved
	 */
	public static boolean save(Serializable object, String fileName, String directory, Context context) {
		return save(object, fileName, directory, true, context);
	}

	/**
	 * Reading of the flag: the backup (MaintenanceManager) passes false and writes a new file named
	 * after the version and the time, which must never replace an existing backup; the app's own
	 * containers are rewritten on every save (true).
	 * @param overwrite false to leave an existing file untouched (and return false)
	 * @return true if saved
	 */
	public static boolean save(Serializable object, String fileName, String directory, boolean overwrite, Context context) {
		File file = getFile(fileName, directory, context);
		if (!overwrite && file.exists()) {
			return false;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(object);
			return true;
		} catch (Throwable e) {
			MyLog.e(className, "save", fileName, e);
			return false;
		}
	}

	/**
	 * @return the saved object, null when the file is missing or unreadable
	 */
	public static Object read(String fileName, String directory, Context context) {
		File file = getFile(fileName, directory, context);
		if (!file.exists()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (Throwable e) {
			MyLog.e(className, "read", fileName, e);
			return null;
		}
	}

	public static void delete(String fileName, String directory, Context context) {
		getFile(fileName, directory, context).delete();
	}
}
