/*
 * Static helpers for choosing a file and opening the file browser. selectFile resolves a readable
 * start folder and shows FileDialog on the UI thread. It then blocks the calling thread until the
 * dialog's listener writes either a path or NO_SELECTION into a shared buffer. openFileBrowser
 * starts FileBrowserActivity with the device id and name as extras.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import net.fenletix.utils.MyLog;
import net.telrovex.file.FileDialog;

public final class FileModel {

    /**
     * Returned when the dialog reports a null file. An exception inside selectFile returns null
     * instead.
     */
    public static final String NO_SELECTION = "-1";
    private static final String className = FileModel.class.getName();

    public static String selectFile(String initialPath, final Activity activity, final boolean foldersOnly, final boolean canSelectFolder)
    {
        String selectedFile = null;
        try {
            File basePath = null;
            if (initialPath != null)
            {
                basePath = new File(initialPath);
            }

            // Falls back to the data directory, then to external storage, when the path is null,
            // unreadable or missing. The external storage directory is used without further
            // checks.
            if (basePath == null || !basePath.canRead() || !basePath.exists())
            {
                basePath = Environment.getDataDirectory();

                if (basePath == null || !basePath.canRead() || !basePath.exists())
                {
                    basePath = Environment.getExternalStorageDirectory();
                }
            }

            // An empty buffer means no answer yet. The listener always writes a non-empty value,
            // either an absolute path or "-1", and that ends the wait below.
            final StringBuffer selectedFileSB = new StringBuffer();

            final File basePathFinal = basePath;

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    FileDialog fileDialog = new FileDialog(activity, basePathFinal, false, foldersOnly, canSelectFolder);
                    fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
                        public void fileSelected(File file) {
                            synchronized (selectedFileSB) {
                            if (file != null)
                            {
                                selectedFileSB.setLength(0);
                                selectedFileSB.append(file.getAbsolutePath());
                            }
                            else
                            {
                                selectedFileSB.setLength(0);
                                selectedFileSB.append(FileModel.NO_SELECTION);
                            }
                            }
                        }
                    });
                    fileDialog.showDialog();
                }
            });

            // Polls every 100 ms with no timeout. The caller must not be the UI thread, since the
            // dialog and its listener run there and could never write while that thread waits
            // here.
            while (selectedFileSB.length() == 0)
            {
                try {
                    Thread.sleep(100);
                } catch (Throwable e) {}
            }

            selectedFile = selectedFileSB.toString();
        }
        catch (Throwable e) { MyLog.e(className, "selectFile", e); MyLog.notification(className, "selectFile", activity, e);}

        return selectedFile;
    }

    /**
     * Passes deviceId and deviceName as intent extras; a failure to start the activity is only
     * logged.
     */
    public static void openFileBrowser(String deviceId, String deviceName, Activity activity)
    {
        try {
            Intent intent = new Intent(activity, FileBrowserActivity.class);
            intent.putExtra("deviceId", deviceId);
            intent.putExtra("deviceName", deviceName);
            activity.startActivity(intent);
        } catch (Throwable e) { MyLog.e(className, "openFileBrowser", e); }
    }
}
