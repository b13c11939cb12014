/*
 * Shows a file picker as an AlertDialog over the given Activity. The constructor looks up shortcut
 * folders once in init, then fills fileList for the starting folder in loadFileList.
 * createFileDialog turns fileList and currentPath into a titled list. Picking a folder entry
 * reloads the list and opens a new dialog. Picking a file, the select-folder button, cancel or
 * back sends the result, or null, to the registered FileSelectedListeners, and getChosenFile maps
 * a clicked label back to a File.
 */
package net.telrovex.file;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.file.FileUtils;
import net.fenletix.file.Sdcard;
import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.telrovex.utils.ViewUtils;

public class FileDialog
{
    private static final String className = FileDialog.class.getName();

    /**
     * The parent entry, listed only when the current folder has a parent; getChosenFile maps it
     * back to currentPath's parent.
     */
    private final String PARENT_DIR = "..";
    /**
     * Prefix that marks folder entries; getChosenFile strips it to recover the folder name.
     */
    private final String DIR_STR = "[f] ";
    /**
     * Shortcut labels, trailing space included; getChosenFile compares a clicked entry against
     * each of them exactly.
     */
    private final String PICTURES_STR = "[Pictures/Photos] ";
    private final String DOWNLOADS_STR = "[Downloads] ";
    private final String MUSIC_STR = "[Music] ";
    private final String MOVIES_STR = "[Movies] ";
    private final String DOCUMENTS_STR = "[Documents] ";
    private final String SDCARD_STR = "[SD Card] ";
    private final String INTERNAL_STR = "[Internal memory] ";
    /**
     * Labels of the dialog being built; a click position indexes into this array, so it must match
     * what setItems was given.
     */
    private String[] fileList;
    /**
     * Folder being listed; plain entries are resolved as new File(currentPath, name).
     */
    private File currentPath;
    /**
     * Last folder that loaded successfully; loadFileList falls back to it when a target cannot be
     * read.
     */
    private File previousPath;
    /**
     * Shortcut targets; a null value hides that shortcut, either because the folder is unreadable
     * or because it was never looked up when showDefault is false.
     */
    private File picturesPath;
    private File moviesPath;
    private File musicPath;
    private File downloadPath;
    private File documentsPath;
    private File sdcardPath;
    private File internalPath;
    private ListenerList<FileSelectedListener> fileListenerList = new ListenerList<>();
    private Activity activity;
    private LayoutInflater inflater;
    private boolean showDefaultFolders;
    private boolean foldersOnly;
    private boolean canSelectFolder;
    private boolean isInit = false;
    /**
     * Lock used only by init.
     */
    private StringBuilder forSynchronize = new StringBuilder();

    /**
     * @param activity        calling activity
     * @param initialPath     initial folder
     * @param showDefault     true: show default folders
     * @param folderOnly      true: show folders only
     * @param canSelectFolder true: can select folder(button)
     */
    public FileDialog(Activity activity, File initialPath, boolean showDefault,
                      boolean folderOnly, boolean canSelectFolder)
    {
        this.activity = activity;
        this.showDefaultFolders = showDefault;
        this.foldersOnly = folderOnly;
        this.canSelectFolder = canSelectFolder;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // A missing initial folder is replaced by the external storage root, so the first listing
        // has somewhere to start.
        if (!initialPath.exists())
            initialPath = Environment.getExternalStorageDirectory();
        // Seeding previousPath makes it the fallback if the first listing fails.
        this.previousPath = initialPath;
        // init must run before loadFileList, because the listing includes shortcuts for the paths
        // init sets.
        init(showDefault);
        loadFileList(initialPath);
    }

    /**
     * isInit is checked before and after taking forSynchronize, so only one caller fills the
     * paths. If an exception escapes partway, it is logged, isInit stays false, and any paths
     * already set are kept.
     */
    private void init(boolean showDefault)
    {
        try
        {
            if (!isInit)
            {
                synchronized (forSynchronize)
                {
                    if (!isInit)
                    {
                        if (showDefault)
                        {
                            picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                            // Each media folder is kept only if readable; otherwise it is set to
                            // null so addDefaultFolder leaves out its shortcut.
                            if (!picturesPath.canRead())
                                picturesPath = null;
                            moviesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                            if (!moviesPath.canRead())
                                moviesPath = null;
                            musicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                            if (!musicPath.canRead())
                                musicPath = null;
                            downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            if (!downloadPath.canRead())
                                downloadPath = null;
                            documentsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                            if (!documentsPath.canRead())
                                documentsPath = null;
                        }
                        internalPath = FileUtils.getInternalPath();
                        // The app's own SD card folder is preferred. The card root is tried only
                        // when that lookup gives null, and it is dropped if unreadable.
                        sdcardPath = Sdcard.getAppSdcardDir(activity);
                        if (sdcardPath == null)
                        {
                            String sdcardPath_str = Sdcard.getSdcardRoot(activity);
                            if (sdcardPath_str != null)
                            {
                                sdcardPath = new File(sdcardPath_str);
                                if (!sdcardPath.canRead())
                                    sdcardPath = null;
                            }
                        }
                        isInit = true;
                    }
                }
            }
        }
        catch (Throwable e)
        {
            MyLog.e(className, "init", e);
        }
    }

    /**
     * @return file dialog
     */
    public Dialog createFileDialog()
    {
        // Builds the dialog from fileList and currentPath as they stand now, so loadFileList must
        // have run first. builder.show() both creates and displays it, so the returned Dialog is
        // already on screen.
        TextView titleView;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity));

        titleView = (TextView) inflater.inflate(MyResources.getLayout("file_selection_title", activity), null);
        titleView.setText(MyResources.getString("current_directory", activity) + ":\n" + currentPath.getPath());
        builder.setCustomTitle(titleView);
        // This button reports the folder being listed, so a folder can be chosen without picking a
        // file inside it.
        if (canSelectFolder)
        {
            builder.setPositiveButton(MyResources.getString("select_current_directory", activity),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            fireFileSelectedEvent(currentPath);
                        }
                    });
        }
        // Cancel reports null to listeners, the same as the back key.
        builder.setNegativeButton(MyResources.getString("cancel", activity),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        fireFileSelectedEvent(null);
                    }
                });
        builder.setItems(fileList, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                File sel;
                String fileChosen = fileList[which];

                sel = getChosenFile(fileChosen);
                // A folder choice reloads the list and opens a fresh dialog, because the items of
                // a built dialog are fixed. The parent entry is listed only when a parent exists,
                // so sel is not null when it is picked.
                if (sel.isDirectory())
                {
                    loadFileList(sel);
                    dialog.cancel();
                    dialog.dismiss();
                    showDialog();
                }
                else
                    fireFileSelectedEvent(sel);
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Only the key release fires, so one back press reports null once; returning false
                // leaves the dialog's default back handling in place.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                    fireFileSelectedEvent(null);
                return false;
            }
        });

        return builder.show();
    }

    /**
     * Receives the chosen file or folder, or null when the dialog is cancelled or closed with
     * back.
     */
    public interface FileSelectedListener
    {
        void fileSelected(File file);
    }

    public void addFileListener(FileSelectedListener listener)
    {
        fileListenerList.add(listener);
    }

    public void removeFileListener(FileSelectedListener listener)
    {
        fileListenerList.remove(listener);
    }

    /**
     * To show this dialog
     */
    public void showDialog()
    {
        try
        {
            // Errors while building or showing are logged and raised as a notification instead of
            // being thrown to the caller.
            createFileDialog().show();
        }
        catch (Throwable e)
        {
            MyLog.e(className, "showDialog", e);
            MyLog.notification(className, "showDialog", ActivityBroker.getInstance().getActivity(), e);
        }
    }

    private void fireFileSelectedEvent(final File file)
    {
        // Hands the same file to the listeners in fileListenerList through its fireEvent callback.
        fileListenerList.fireEvent(new ListenerList.FireHandler<FileSelectedListener>()
        {
            @Override
            public void fireEvent(FileSelectedListener listener)
            {
                listener.fileSelected(file);
            }
        });
    }

    private void loadFileList(File path)
    {
        try
        {
            // currentPath is set before the readability check, so a failed load leaves it on the
            // rejected folder until the fallback call below resets it.
            this.currentPath = path;
            List<String> r = new ArrayList<>();
            List<File> folders = new ArrayList<>();
            List<File> files = new ArrayList<>();
            // Entries are ordered as the parent entry, then shortcuts, then prefixed folders, then
            // files followed by their size in parentheses.
            if (path.exists() && path.canRead())
            {
                if (path.getParentFile() != null)
                    r.add(PARENT_DIR);
                addDefaultFolder(r);
                FileUtils.getFilesOrdered(path.getAbsolutePath(), files, folders);
                for (File currentFile : folders)
                    r.add(DIR_STR + currentFile.getName());
                if (!foldersOnly)
                {
                    for (File currentFile : files)
                        r.add(currentFile.getName() + " (" + FileUtils.getReadableSize(currentFile.length()) + ")");
                }
                // Only a successful listing replaces fileList and moves previousPath forward.
                fileList = r.toArray(new String[]{});
                previousPath = path;
            }
            else
            {
                // An unreadable target falls back to the last good folder. If that folder is also
                // unreadable, the nested call sees path equal to previousPath and stops there, and
                // fileList keeps its earlier value.
                if (!previousPath.equals(path))
                    loadFileList(previousPath);
                MyInfo.showToast(MyResources.getString("file_directory_error", activity), activity);
            }
        }
        catch (Throwable e)
        {
            MyLog.e(className, "loadFileList", e);
            MyLog.notification(className, "loadFileList", ActivityBroker.getInstance().getActivity(), e);
        }
    }

    /**
     * Adds a label for each shortcut path that is set; the media shortcuts also require
     * showDefaultFolders.
     */
    private void addDefaultFolder(List<String> list)
    {
        if (internalPath != null)
            list.add(INTERNAL_STR);
        if (sdcardPath != null)
            list.add(SDCARD_STR);
        if (showDefaultFolders)
        {
            if (picturesPath != null)
                list.add(PICTURES_STR);
            if (musicPath != null)
                list.add(MUSIC_STR);
            if (moviesPath != null)
                list.add(MOVIES_STR);
            if (downloadPath != null)
                list.add(DOWNLOADS_STR);
            if (documentsPath != null)
                list.add(DOCUMENTS_STR);
        }
    }

    private File getChosenFile(String fileChosen)
    {
        File chosenFile;
        int idx;
        // Folder entries lose their prefix, so "[f] Music" becomes "Music".
        if (fileChosen.startsWith(DIR_STR))
            fileChosen = TextUtils.getSubstring(fileChosen, DIR_STR, null);
        else
        {
            // strip the " (size)" suffix added to file entries
            idx = fileChosen.lastIndexOf(" (");
            // lastIndexOf keeps brackets that are part of a name: "a (1).txt (size)" is cut at the
            // last " (" to give "a (1).txt". Shortcut labels and the parent entry contain no " ("
            // and pass through unchanged.
            if (idx != -1)
                fileChosen = fileChosen.substring(0, idx);
        }
        // After stripping, a label that matches the parent entry or a shortcut maps to that
        // folder. For a shortcut, a new File is made from the stored path's absolute path.
        // Anything else is taken as a name inside currentPath.
        if (fileChosen.equals(PARENT_DIR))
            chosenFile = currentPath.getParentFile();
        else if (PICTURES_STR.equals(fileChosen))
            chosenFile = new File(picturesPath.getAbsolutePath());
        else if (MUSIC_STR.equals(fileChosen))
            chosenFile = new File(musicPath.getAbsolutePath());
        else if (MOVIES_STR.equals(fileChosen))
            chosenFile = new File(moviesPath.getAbsolutePath());
        else if (DOWNLOADS_STR.equals(fileChosen))
            chosenFile = new File(downloadPath.getAbsolutePath());
        else if (DOCUMENTS_STR.equals(fileChosen))
            chosenFile = new File(documentsPath.getAbsolutePath());
        else if (SDCARD_STR.equals(fileChosen))
            chosenFile = new File(sdcardPath.getAbsolutePath());
        else if (INTERNAL_STR.equals(fileChosen))
            chosenFile = new File(internalPath.getAbsolutePath());
        else
            chosenFile = new File(currentPath, fileChosen);

        return chosenFile;
    }
}
