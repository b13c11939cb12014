package net.telrovex.filebrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.fenletix.file.FileUtils;
import net.fenletix.file.MyFileName;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.FileBrowserActivityModel;
import net.telrovex.activity.FileModelInterface;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.utils.Utils;
import net.telrovex.utils.ViewUtils;

/**
 * The file list of the file browser. It shows a folder (its parent as first row, then folders,
 * then files), every file below a folder, every file of a type on all storages, or the installed
 * apps, in a FileListAdapter. It also keeps the selection actions: copy, cut and paste through its
 * own clipboard, delete, rename and share.
 */
public final class FileBrowserFilesModel implements FileModelInterface {

    private final String className = getClass().getName();

    /**
     * Extensions of the drawer's "all" rows, in the comma list form FileUtils.getFilesByType
     * takes; the same lists as FilesActivityModel.
     */
    private static final HashMap<String, String> EXTENSIONS = new HashMap<String, String>();
    static {
        EXTENSIONS.put(FileBrowserDrawerModel.SPECIAL_TYPE_PHOTO_KEY, ",jpg,jpeg,gif,bmp,tif,tiff,png,jpe,bm,ras,rast,fif,flo,turbot,g3,ief,iefs,jfif,jfif-tbnl,jpe,jut,nap,naplps,pic,pict,jfif,x-png,mcf,dwg,dxf,svf,fpx,fpx,rf,rp,wbmp,xif,ras,dwg,dxf,svf,ico,art,jps,nif,niff,pcx,pct,pnm,pbm,pgm,pgm,ppm,qif,qti,qtif,rgb,tif,tiff,bmp,xbm,xbm,pm,xpm,xwd,xwd,xbm,xpm,");
        EXTENSIONS.put(FileBrowserDrawerModel.SPECIAL_TYPE_MUSIC_KEY, ",mp3,wav,aiff,aif,aifc,ogg,au,snd,it,funk,my,pfunk,pfunk,rmi,kar,mid,midi,mod,m2a,mp2,mpa,mpg,mpga,la,lma,s3m,tsi,tsp,qcp,voc,vox,snd,aif,aifc,aiff,au,gsd,gsm,jam,lam,mid,midi,mid,midi,mod,mp2,m3u,la,lma,ra,ram,rm,rmm,rmp,ra,rmp,rpm,sid,ra,vqf,vqe,vql,mjf,voc,xm,");
        EXTENSIONS.put(FileBrowserDrawerModel.SPECIAL_TYPE_VIDEO_KEY, ",mkv,mpeg,mpg,mp4,avi,asf,mov,qt,flv,swf,afl,avs,dl,fli,gl,m1v,m2v,mpa,mpe,moov,vdo,viv,vivo,rv,viv,vivo,vos,xdr,xsr,fmf,dl,dif,dv,fli,gl,isu,mjpg,asx,asx,avi,qtc,scm,movie,mv,");
        EXTENSIONS.put(FileBrowserDrawerModel.SPECIAL_TYPE_DOCUMENT_KEY, ",pdf,odp,pps,ppt,pptx,ods,xls,xlsx,doc,docx,odt,rtf,txt,");
    }

    private FileBrowserActivity activity;
    private FileBrowserActivityModel activityModel;

    private RecyclerView filesRecyclerView;
    private FileListAdapter fileListAdapter;
    private Spinner pathHistorySpinner;
    /**
     * The folder shown, then its parents up to the root; the spinner jumps to any of them.
     */
    private List<File> pathHistory = new ArrayList<File>();
    private PathHistoryAdapter pathHistoryAdapter;
    private View loadingProgressBar;
    private View actionSendFiles;
    private View actionSendCurrentPath;
    private View shareFileButton;

    /**
     * The last folder shown. It stays set while a type or the apps are listed, so back returns
     * to it.
     */
    private String currentPath;
    /**
     * Null while a folder is listed, otherwise SPECIAL_TYPE_APPS or one of the drawer's "all"
     * types.
     */
    private String listType;
    /**
     * Counts the listings asked for; a background listing shows its result only if no other was
     * asked for meanwhile.
     */
    private int listing;
    /**
     * In a folder listing the first row is the parent folder, null at the root (FileListAdapter
     * shows it as "/").
     */
    private boolean showParent;
    private File parent;
    private List<File> folders = new ArrayList<File>();
    private List<File> files = new ArrayList<File>();

    /**
     * 1 = list, 2 = grid. Until the user picks one, media folders and types open as a grid and
     * the rest as a list.
     */
    private int viewType = FileListAdapter.VIEW_TYPE_LIST;
    private boolean isViewTypeChosen;
    /**
     * 1 and 2 sort by name, 3 and 4 by date, as FileUtils.order.
     */
    private int orderType = 1;
    /**
     * 1 = every file below the folder, without folders; 2 = the folder's own content.
     */
    private int groupByType = 2;
    /**
     * Uppercase and trimmed, empty or null for no filter.
     */
    private String filterText;

    private List<File> clipboard = new ArrayList<File>();
    private boolean isCut;
    /**
     * True while a paste or a delete runs; the back key is then ignored.
     */
    private boolean isInCopy;
    private File fileToRename;

    /**
     * Opens path2Open (the folder of it when it is a file), or the internal storage.
     */
    public void init(FileBrowserActivity activity, FileBrowserActivityModel activityModel, String path2Open) {
        this.activity = activity;
        this.activityModel = activityModel;

        filesRecyclerView = activity.findViewById(MyResources.getId("fileBrowserFilesListRecycler", activity));
        loadingProgressBar = activity.findViewById(MyResources.getId("loadingProgressBar", activity));
        actionSendFiles = activity.findViewById(MyResources.getId("actionSendFiles", activity));
        actionSendCurrentPath = activity.findViewById(MyResources.getId("actionSendCurrentPath", activity));
        shareFileButton = activity.findViewById(MyResources.getId("shareFileButton", activity));

        pathHistorySpinner = activity.findViewById(MyResources.getId("pathHistorySpinner", activity));
        pathHistoryAdapter = new PathHistoryAdapter(pathHistory, MyResources.getLayout("file_browser_path_history_item", activity), activity);
        pathHistorySpinner.setAdapter(pathHistoryAdapter);
        pathHistorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the folder shown, a higher one is one of its parents.
                if (position > 0) {
                    showFiles(pathHistory.get(position).getAbsolutePath(), false);
                    // Back to the folder shown, also when the chosen one could not be opened.
                    pathHistorySpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        String path = null;
        if (!Miscellaneous.isEmpty(path2Open)) {
            File file = new File(path2Open);
            path = file.isDirectory() ? file.getAbsolutePath() : file.getParent();
        }
        if (path == null) {
            path = FileUtils.getInternalPath().getAbsolutePath();
        }
        showFiles(path, false);
    }

    /**
     * Lists the folder path. noActionMode true keeps the selection (a refresh), false starts
     * without one. A folder that cannot be read is not opened.
     */
    @Override
    public void showFiles(String path, boolean noActionMode) {
        File dir = new File(path);
        File[] content = dir.listFiles();
        if (content == null) {
            MyInfo.showToast(MyResources.getString("file_directory_error", activity), activity);
            return;
        }
        currentPath = dir.getAbsolutePath();
        listType = null;
        if (!isViewTypeChosen) {
            viewType = isMediaFolder(currentPath) ? FileListAdapter.VIEW_TYPE_GRID : FileListAdapter.VIEW_TYPE_LIST;
        }
        setPathHistory(dir);
        setGroupByButtons();
        if (groupByType == 1) {
            listInBackground(noActionMode);
        } else {
            listing++;
            loadingProgressBar.setVisibility(View.GONE);
            showParent = true;
            parent = dir.getParentFile();
            folders = new ArrayList<File>();
            files = new ArrayList<File>();
            try {
                FileUtils.getFilesOrdered(currentPath, files, folders);
            } catch (Throwable t) {
                MyLog.e(className, "showFiles", t);
            }
            showList(noActionMode);
        }
    }

    /**
     * Lists every file of type (photo, video, music, document) on all storages.
     */
    public void showAllFiles(String type, boolean noActionMode) {
        showType(type, noActionMode);
    }

    public void showApps() {
        showType(FileBrowserDrawerModel.SPECIAL_TYPE_APPS, false);
    }

    private void showType(String type, boolean noActionMode) {
        listType = type;
        if (!isViewTypeChosen) {
            viewType = FileBrowserDrawerModel.SPECIAL_TYPE_PHOTO_KEY.equals(type) ||
                    FileBrowserDrawerModel.SPECIAL_TYPE_VIDEO_KEY.equals(type) ||
                    FileBrowserDrawerModel.SPECIAL_TYPE_APPS.equals(type) ? FileListAdapter.VIEW_TYPE_GRID : FileListAdapter.VIEW_TYPE_LIST;
        }
        pathHistorySpinner.setVisibility(View.GONE);
        setGroupByButtons();
        listInBackground(noActionMode);
    }

    /**
     * Lists what listType and groupByType ask for on a background thread. The old list is
     * emptied at once and the progress bar shows until the new one is there.
     */
    private void listInBackground(final boolean noActionMode) {
        final int thisListing = ++listing;
        final String type = listType;
        final File dir = currentPath != null ? new File(currentPath) : null;
        showParent = false;
        folders = new ArrayList<File>();
        files = new ArrayList<File>();
        showList(noActionMode);
        loadingProgressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<File> list = new ArrayList<File>();
                try {
                    if (type == null) {
                        list.addAll(getFolderTreeFiles(dir));
                    } else if (FileBrowserDrawerModel.SPECIAL_TYPE_APPS.equals(type)) {
                        list.addAll(getInstalledApps(activity));
                    } else {
                        list.addAll(getFilesByType(type));
                    }
                } catch (Throwable t) {
                    MyLog.e(className, "listInBackground", t);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (thisListing == listing) {
                            loadingProgressBar.setVisibility(View.GONE);
                            files = list;
                            showList(true);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Every file (no folder) in dir and in all its sub-folders.
     */
    private List<File> getFolderTreeFiles(File dir) {
        List<File> list = new ArrayList<File>();
        List<File> tree = FileUtils.getFolderTree(dir, new StringBuilder(0), true, false);
        for (int i = 0; i < tree.size(); i++) {
            File[] content = tree.get(i).listFiles();
            if (content != null) {
                for (int n = 0; n < content.length; n++) {
                    if (!content[n].isDirectory()) {
                        list.add(content[n]);
                    }
                }
            }
        }
        return list;
    }

    /**
     * The storages are known once FileUtils' background folder scan has run: it is waited for at
     * most 10 s.
     */
    private List<File> getFilesByType(String type) throws Exception {
        List<File> list = new ArrayList<File>();
        List<File> internalDirs = FileUtils.getInternalDirs();
        for (int i = 0; internalDirs == null && i < 200; i++) {
            Thread.sleep(50);
            internalDirs = FileUtils.getInternalDirs();
        }
        List<File> dirs = new ArrayList<File>();
        if (internalDirs != null) {
            dirs.addAll(internalDirs);
        }
        List<File> externalDirs = FileUtils.getExternalDirs();
        if (externalDirs != null) {
            dirs.addAll(externalDirs);
        }
        for (int i = 0; i < dirs.size(); i++) {
            HashMap<String, Object> res = FileUtils.getFilesByType(dirs.get(i), EXTENSIONS.get(type), false, true);
            list.addAll((List<File>) res.get("files"));
        }
        return list;
    }

    /**
     * The launchable installed apps as MyFileName (package file, app name and package name),
     * sorted by app name. Like the apps list of FilesActivityModel, only apps with a readable
     * package file and a launcher entry are kept.
     */
    public static List<File> getInstalledApps(Context context) {
        List<File> apps = new ArrayList<File>();
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (int i = 0; i < packages.size(); i++) {
            ApplicationInfo packageInfo = packages.get(i);
            File file = new File(packageInfo.sourceDir);
            if (file.canRead() && pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                String name = null;
                try {
                    name = Utils.getAppName(packageInfo.packageName, context);
                } catch (Throwable t) {
                }
                MyFileName app = new MyFileName(file.getAbsolutePath());
                app.setMyName((String) Miscellaneous.getNotEmpty(name, packageInfo.packageName));
                app.setPackageName(packageInfo.packageName);
                apps.add(app);
            }
        }
        FileUtils.order(apps, 1, true);
        return apps;
    }

    /**
     * Sorts, filters and shows the listing in a new adapter. With keepSelection the selection of
     * the old adapter is carried over.
     */
    private void showList(boolean keepSelection) {
        LinkedHashMap<String, File> selectedFiles = null;
        if (keepSelection && fileListAdapter != null) {
            selectedFiles = fileListAdapter.getSelectedFiles();
        }
        order();
        fileListAdapter = new FileListAdapter(getFiles2Show(), viewType, activity);
        fileListAdapter.setFilterText(filterText);
        fileListAdapter.setIsAllFiles(listType != null || groupByType == 1);
        if (selectedFiles != null) {
            fileListAdapter.setSelectedFiles(selectedFiles);
        }
        filesRecyclerView.setLayoutManager(getLayoutManager());
        filesRecyclerView.setAdapter(fileListAdapter);
        updateSelectionIcons();
    }

    /**
     * Folders and files are sorted apart, so folders stay first. The apps are sorted by app name
     * when the order is by name.
     */
    private void order() {
        if ((orderType == 1 || orderType == 2) && files.size() > 0 && files.get(0) instanceof MyFileName) {
            FileUtils.order(files, orderType, true);
        } else {
            FileUtils.order(files, orderType);
        }
        FileUtils.order(folders, orderType);
    }

    /**
     * Without filter: the parent row, the folders, the files. With a filter, only the folders and
     * files whose name contains it.
     */
    private List<File> getFiles2Show() {
        List<File> list = new ArrayList<File>();
        boolean hasFilter = !Miscellaneous.isEmpty(filterText);
        if (showParent && !hasFilter) {
            list.add(parent);
        }
        List<File> all = new ArrayList<File>(folders);
        all.addAll(files);
        for (int i = 0; i < all.size(); i++) {
            File file = all.get(i);
            String name = file instanceof MyFileName ? ((MyFileName) file).getMyName() : file.getName();
            if (!hasFilter || name.toUpperCase().contains(filterText)) {
                list.add(file);
            }
        }
        return list;
    }

    private RecyclerView.LayoutManager getLayoutManager() {
        if (viewType == FileListAdapter.VIEW_TYPE_GRID) {
            // 4 columns in portrait, 6 in landscape, as in FilesActivityModel.
            return new GridLayoutManager(activity, ViewUtils.isLandscape(activity) ? 6 : 4);
        }
        return new LinearLayoutManager(activity);
    }

    /**
     * True for the camera, pictures and movies folders and their sub-folders.
     */
    private boolean isMediaFolder(String path) {
        FileBrowserDrawerModel drawerModel = activityModel.getFileBrowserDrawerModel();
        if (drawerModel == null) {
            return false;
        }
        String[] mediaPaths = {drawerModel.getPhotosPath(), drawerModel.getPicturesPath(), drawerModel.getMoviesPath()};
        for (int i = 0; i < mediaPaths.length; i++) {
            if (!Miscellaneous.isEmpty(mediaPaths[i]) && (path.equals(mediaPaths[i]) || path.startsWith(mediaPaths[i] + File.separator))) {
                return true;
            }
        }
        return false;
    }

    private void setPathHistory(File dir) {
        pathHistory.clear();
        for (File file = dir; file != null; file = file.getParentFile()) {
            pathHistory.add(file);
        }
        pathHistoryAdapter.notifyDataSetChanged();
        pathHistorySpinner.setSelection(0);
        pathHistorySpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Only the button that switches to the other grouping shows, and only for a folder.
     */
    private void setGroupByButtons() {
        View actionGroupByFile = activity.findViewById(MyResources.getId("actionGroupByFile", activity));
        View actionGroupByFolder = activity.findViewById(MyResources.getId("actionGroupByFolder", activity));
        actionGroupByFile.setVisibility(listType == null && groupByType == 2 ? View.VISIBLE : View.GONE);
        actionGroupByFolder.setVisibility(listType == null && groupByType == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * The same icon rules FileListAdapter applies after a selection change.
     */
    private void updateSelectionIcons() {
        int selected = fileListAdapter.getSelectedFiles().size();
        if (selected > 0) {
            showSendFilesIcon();
            if (selected == 1) {
                showShareFilesIcon();
            } else {
                hideShareFilesIcon();
            }
        } else {
            hideSendFilesIcon(false);
            hideShareFilesIcon();
        }
        updateVisibilityFileListActions();
    }

    @Override
    public void showSendFilesIcon() {
        actionSendFiles.setVisibility(View.VISIBLE);
        actionSendCurrentPath.setVisibility(View.GONE);
    }

    /**
     * Without a selection the button that sends the whole folder shows instead, except for the
     * root and when no folder is listed.
     */
    @Override
    public void hideSendFilesIcon(boolean isRoot) {
        actionSendFiles.setVisibility(View.GONE);
        if (!isRoot && listType == null && currentPath != null && new File(currentPath).getParentFile() != null) {
            actionSendCurrentPath.setVisibility(View.VISIBLE);
        } else {
            actionSendCurrentPath.setVisibility(View.GONE);
        }
    }

    /**
     * Only a single file, not a folder, can be shared.
     */
    @Override
    public void showShareFilesIcon() {
        List<File> selected = fileListAdapter.getFiles2Send();
        if (selected.size() == 1 && !selected.get(0).isDirectory()) {
            shareFileButton.setVisibility(View.VISIBLE);
        } else {
            shareFileButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideShareFilesIcon() {
        shareFileButton.setVisibility(View.GONE);
    }

    /**
     * Delete, cut and rename need a writable folder; paste and clear show for a filled clipboard
     * while nothing is selected, paste only into a folder.
     */
    @Override
    public void updateVisibilityFileListActions() {
        List<File> selected = fileListAdapter != null ? fileListAdapter.getFiles2Send() : new ArrayList<File>();
        int size = selected.size();
        boolean writable = size > 0 && selected.get(0).getParentFile() != null && selected.get(0).getParentFile().canWrite();
        setVisible("deleteFileButton", writable);
        setVisible("cutFileButton", writable);
        setVisible("renameFileButton", writable && size == 1);
        setVisible("copyFileButton", size > 0);
        setVisible("pasteFileButton", size == 0 && !clipboard.isEmpty() && listType == null);
        setVisible("clearClipboardFileButton", size == 0 && !clipboard.isEmpty());
    }

    private void setVisible(String id, boolean visible) {
        activity.findViewById(MyResources.getId(id, activity)).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears the selection; true if something was selected.
     */
    public boolean unSelectFiles() {
        boolean res = false;
        if (fileListAdapter != null) {
            synchronized (fileListAdapter.forSynchronize) {
                if (fileListAdapter.getSelectedFiles().size() > 0) {
                    fileListAdapter.resetSelectedMessage();
                    res = true;
                }
            }
            updateSelectionIcons();
        }
        return res;
    }

    /**
     * Back from a type or the apps returns to the last folder, back from a folder goes to its
     * parent; false when there is no readable parent.
     */
    public boolean showPreviousPath() {
        if (currentPath == null) {
            return false;
        }
        if (listType != null) {
            showFiles(currentPath, false);
            return true;
        }
        File parentDir = new File(currentPath).getParentFile();
        if (parentDir != null && parentDir.canRead() && parentDir.listFiles() != null) {
            showFiles(parentDir.getAbsolutePath(), false);
            return true;
        }
        return false;
    }

    public boolean isInCopy() {
        return isInCopy;
    }

    public void refreshCurrentPath() {
        if (listType == null) {
            if (currentPath != null)
                showFiles(currentPath, true);
        } else {
            showType(listType, true);
        }
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * The folder listed, null while a type or the apps are listed.
     */
    public File getCurrentPathFile() {
        if (listType != null || currentPath == null) {
            return null;
        }
        return new File(currentPath);
    }

    /**
     * The selected files as "file://" + path.
     */
    public List<String> getSelectedFiles() {
        return fileListAdapter.getUriFiles2Send();
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * isAuto is true when the model switches by itself; a switch by the user (false) stays for
     * every later listing.
     */
    public void showGridView(boolean isAuto) {
        setViewType(FileListAdapter.VIEW_TYPE_GRID, isAuto);
    }

    public void showListView(boolean isAuto) {
        setViewType(FileListAdapter.VIEW_TYPE_LIST, isAuto);
    }

    private void setViewType(int viewType, boolean isAuto) {
        this.viewType = viewType;
        if (!isAuto) {
            isViewTypeChosen = true;
        }
        showList(true);
    }

    /**
     * Shows or hides the second toolbar row and remembers the choice.
     */
    public void showHideToolbar() {
        View toolbarLineContainer = activity.findViewById(MyResources.getId("toolbarLineContainer", activity));
        boolean show = toolbarLineContainer.getVisibility() != View.VISIBLE;
        toolbarLineContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        PreferenceManager.getInstance().get().setShowFileManagerToolbar(show);
        PreferenceManager.getInstance().save();
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public void orderFileList() {
        showList(true);
    }

    public void setGroupByType(int groupByType) {
        this.groupByType = groupByType;
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
        showList(true);
    }

    /**
     * Grid columns follow the orientation.
     */
    public void onChangeScreenOrientation() {
        if (filesRecyclerView != null && fileListAdapter != null) {
            filesRecyclerView.setLayoutManager(getLayoutManager());
        }
    }

    /**
     * Asks first, then deletes the selection, folders with their content, on a background
     * thread.
     */
    public void deleteSelectedFiles() {
        final List<File> selected = fileListAdapter.getFiles2Send();
        if (selected.size() == 0) {
            return;
        }
        new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity))
                .setTitle(MyResources.getString("message_delete_multi_title", activity))
                .setMessage(MyResources.getString("message_delete_multi_question", activity))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isInCopy = true;
                        loadingProgressBar.setVisibility(View.VISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean ok = true;
                                for (int i = 0; i < selected.size(); i++) {
                                    ok &= delete(selected.get(i));
                                }
                                final boolean allDeleted = ok;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        isInCopy = false;
                                        loadingProgressBar.setVisibility(View.GONE);
                                        if (!allDeleted) {
                                            MyInfo.showToast(MyResources.getString("file_browser_delete_error", activity), activity);
                                        }
                                        unSelectFiles();
                                        refreshCurrentPath();
                                    }
                                });
                            }
                        }).start();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private boolean delete(File file) {
        boolean ok = true;
        File[] content = file.listFiles();
        if (content != null) {
            for (int i = 0; i < content.length; i++) {
                ok &= delete(content[i]);
            }
        }
        return file.delete() && ok;
    }

    /**
     * Asks the new name of the one selected file in the activity's input box; renameFile does
     * the rest on OK.
     */
    public void renameSelectedFile() {
        List<File> selected = fileListAdapter.getFiles2Send();
        if (selected.size() != 1) {
            return;
        }
        fileToRename = selected.get(0);
        activityModel.creatingFolder = false;
        activityModel.renamingFile = true;
        activityModel.showCommonInput(MyResources.getString("file_browser_rename_title", activity), fileToRename.getName());
    }

    /**
     * Renames to the text of the input box; an empty or unchanged name does nothing, an existing
     * one is refused.
     */
    public void renameFile() {
        if (fileToRename == null) {
            return;
        }
        TextView commonInputText = activity.findViewById(MyResources.getId("commonInputText", activity));
        String newName = commonInputText.getText().toString().trim();
        if (!Miscellaneous.isEmpty(newName) && !newName.equals(fileToRename.getName())) {
            File newFile = new File(fileToRename.getParentFile(), newName);
            if (newFile.exists()) {
                MyInfo.showToast(MyResources.getString("file_browser_create_folder_exist", activity), activity);
            } else if (!fileToRename.renameTo(newFile)) {
                MyInfo.showToast(MyResources.getString("file_browser_rename_error", activity), activity);
            }
        }
        fileToRename = null;
        activityModel.renamingFile = false;
        unSelectFiles();
        refreshCurrentPath();
    }

    public void copySelectedFiles() {
        toClipboard(false);
    }

    public void cutSelectedFiles() {
        toClipboard(true);
    }

    /**
     * The selection moves to the clipboard. Starting a new selection empties the clipboard again
     * (FileListAdapter).
     */
    private void toClipboard(boolean cut) {
        clipboard = fileListAdapter.getFiles2Send();
        isCut = cut;
        unSelectFiles();
    }

    /**
     * Copies, or moves after a cut, the clipboard into the folder shown, on a background thread.
     * A name already used there gets a " (n)" suffix. A folder is never pasted into itself.
     */
    public void pasteSelectedFiles() {
        final File target = getCurrentPathFile();
        if (target == null || !target.canWrite() || clipboard.isEmpty()) {
            MyInfo.showToast(MyResources.getString("file_directory_save_error", activity), activity);
            return;
        }
        final List<File> toPaste = new ArrayList<File>(clipboard);
        final boolean move = isCut;
        isInCopy = true;
        loadingProgressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = true;
                for (int i = 0; i < toPaste.size(); i++) {
                    File file = toPaste.get(i);
                    try {
                        if (move && target.equals(file.getParentFile())) {
                            continue;
                        }
                        String targetPath = target.getAbsolutePath();
                        if (targetPath.equals(file.getAbsolutePath()) || targetPath.startsWith(file.getAbsolutePath() + File.separator)) {
                            ok = false;
                            continue;
                        }
                        File newFile = getFreeName(target, file.getName());
                        if (move) {
                            // A move across storages cannot rename: it copies, then deletes.
                            if (!file.renameTo(newFile)) {
                                copy(file, newFile);
                                ok &= delete(file);
                            }
                        } else {
                            copy(file, newFile);
                        }
                    } catch (Throwable t) {
                        MyLog.e(className, "pasteSelectedFiles", t);
                        ok = false;
                    }
                }
                final boolean allPasted = ok;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isInCopy = false;
                        loadingProgressBar.setVisibility(View.GONE);
                        if (move) {
                            clearClipboard();
                        }
                        if (!allPasted) {
                            MyInfo.showToast(MyResources.getString("file_browser_paste_error", activity), activity);
                        }
                        refreshCurrentPath();
                    }
                });
            }
        }).start();
    }

    /**
     * "name.ext" in dir, or the first free "name (n).ext".
     */
    private File getFreeName(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, base + " (" + n + ")" + ext);
        }
        return file;
    }

    /**
     * Copies a file, or a folder with all its content.
     */
    private void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.mkdirs()) {
                throw new IOException("mkdirs " + to);
            }
            File[] content = from.listFiles();
            if (content != null) {
                for (int i = 0; i < content.length; i++) {
                    copy(content[i], new File(to, content[i].getName()));
                }
            }
        } else {
            InputStream in = new FileInputStream(from);
            try {
                OutputStream out = new FileOutputStream(to);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }

    @Override
    public void clearClipboard() {
        clipboard.clear();
        isCut = false;
        updateVisibilityFileListActions();
    }

    /**
     * Shares the one selected file.
     */
    public void share() {
        List<String> names = fileListAdapter.getSelectedFilesName();
        if (names.size() == 1 && !new File(names.get(0)).isDirectory()) {
            Utils.shareUri(names.get(0), MyResources.getString("app_name", activity), Intent.ACTION_SEND, activity, false);
        }
    }
}
