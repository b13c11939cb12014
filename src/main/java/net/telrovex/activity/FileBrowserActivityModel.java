/*
 * Drives the file browser screen by wiring toolbar buttons, a popup menu, a filter field and a
 * shared text-input panel to a FileBrowserFilesModel (listing, selection, clipboard, sorting, view
 * type) and a FileBrowserDrawerModel. init must run first: it reads the target device and start
 * path from the launching Intent, creates both models, then posts setLayout to the UI thread, and
 * setLayout posts each model's own initialisation. Every wired button goes through
 * setOnButtonClick into buttonClick, which dispatches on the view's resource entry name. The
 * creatingFolder and renamingFile flags decide what the input panel's OK and Cancel do, and
 * previousPage unwinds one layer of UI state per back press before moving up a folder.
 */
package net.telrovex.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.PopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fenletix.file.Sdcard;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.telrovex.filebrowser.FileBrowserDrawerModel;
import net.telrovex.filebrowser.FileBrowserFilesModel;
import net.telrovex.keepalive.KeepAliveManager;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;
import net.telrovex.filebrowser.FileListAdapter;

public final class FileBrowserActivityModel implements PopupMenu.OnMenuItemClickListener {

    /**
     * Intent extra names read by getIntent; a caller launching the screen puts the target device
     * and start folder under these keys.
     */
    public final static String DEVICE_ID_KEY = "deviceId";
    public final static String DEVICE_NAME_KEY = "deviceName";
    public final static String PATH_KEY = "path";
    private final String className = getClass().getName();
    /**
     * Lock object only; buttonClick holds it while building and sending a file list.
     */
    private final StringBuilder forSynchronize = new StringBuilder(0);
    private View commonInputLayout;
    private FilesDrawerModel filesDrawerModel;
    private FileBrowserDrawerModel fileBrowserDrawerModel;
    private FileBrowserFilesModel fileBrowserFilesModel;
    private MenuPopupHelper menuHelper;
    private PopupMenu popupMenu;
    private FileBrowserActivity activity;
    private String selectedDeviceId;
    private String selectedDeviceName;
    private String path2Open;
    /**
     * Public so other code can switch the input panel's mode; when creatingFolder is false, OK on
     * the panel is treated as a rename.
     */
    public boolean creatingFolder;
    public boolean renamingFile;
    private ImageButton toolbarViewType;
    private ImageButton toolbarOrderTypeByName;
    private ImageButton toolbarOrderTypeByTime;
    private Drawable sortByNameIcon;
    private Drawable sortByNameAscIcon;
    private Drawable sortByNameDescIcon;
    private Drawable sortByDateIcon;
    private Drawable sortByDateAscIcon;
    private Drawable sortByDateDescIcon;
    private Drawable listIcon;
    private Drawable gridIcon;
    private AppCompatEditText filterEditText;
    /**
     * Sort mode, kept in step with the files model: 1 and 2 sort by name, 3 and 4 by date.
     */
    private int orderType;

    /**
     * Keeps the activity for all later view lookups. If either version check fails, init returns
     * after its message, before the keep-alive start, the Intent read or the models being created,
     * so those fields stay null.
     */
    public void init(FileBrowserActivity activity) {
        this.activity = activity;

        if (VersionUtils.hasExpired()) {
            VersionUtils.expiredMessage(activity);
            return;
        }

        if (VersionUtils.notFromStore(activity)) {
            VersionUtils.notFromStoreMessage(activity);
            return;
        }

        KeepAliveManager.getInstance().start(activity);

        // Must come before setLayout, which reads selectedDeviceName and hands path2Open to the
        // files model.
        getIntent();

        Sdcard.resetInit();
        fileBrowserDrawerModel = new FileBrowserDrawerModel();
        fileBrowserFilesModel = new FileBrowserFilesModel();
        // Starts sorted by name with order type 1, which setToolbarIcons shows with the
        // name-descending icon.
        orderType = 1;
        fileBrowserFilesModel.setOrderType(orderType);

        commonInputLayout = activity.findViewById(MyResources.getId("commonInputLayout", activity));

        // The worker thread only posts setLayout back to the UI thread, so setLayout runs on a
        // later main-loop pass, after init and the activity callback that called it have returned.
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLayout();
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the UI thread. Views are found through MyResources by name, and setOnButtonClick
     * ignores a null view, so a layout without one of these ids just leaves that action unwired.
     */
    private void setLayout() {
        View view = activity.findViewById(MyResources.getId("actionFileBrowserMenu", activity));

        setOnButtonClick(view);
        setOnButtonClick(activity.findViewById(MyResources.getId("actionFileBrowserDrawer", activity)));
        setOnButtonClick(activity.findViewById(MyResources.getId("actionFileBrowserClose", activity)));
        setOnButtonClick(activity.findViewById(MyResources.getId("actionSendCurrentPath", activity)));
        setOnButtonClick(activity.findViewById(MyResources.getId("actionSendFiles", activity)));
        setOnButtonClick(activity.findViewById(MyResources.getId("deleteFileButton", activity)));
        setOnButtonClick(activity.findViewById(MyResources.getId("renameFileButton", activity)));
        setOnButtonClick(activity.findViewById(MyResources.getId("copyFileButton", activity)));
        setOnButtonClick(activity.findViewById(MyResources.getId("cutFileButton", activity)));
        setOnButtonClick(activity.findViewById(MyResources.getId("pasteFileButton", activity)));
        setOnButtonClick(activity.findViewById(MyResources.getId("clearClipboardFileButton", activity)));
        setOnButtonClick(activity.findViewById(MyResources.getId("shareFileButton", activity)));
        setOnButtonClick(activity.findViewById(MyResources.getId("actionCommonInputOk", activity)));
        setOnButtonClick(activity.findViewById(MyResources.getId("actionCommonInputCancel", activity)));
        setOnButtonClick(activity.findViewById(MyResources.getId("actionGroupByFile", activity)));
        setOnButtonClick(activity.findViewById(MyResources.getId("actionGroupByFolder", activity)));
        // Kept in fields because setToolbarIcons swaps their images whenever the sort or view type
        // changes.
        toolbarViewType = (ImageButton) activity.findViewById(MyResources.getId("toolbarViewType", activity));
        setOnButtonClick(toolbarViewType);
        toolbarOrderTypeByName = (ImageButton) activity.findViewById(MyResources.getId("toolbarOrderTypeByName", activity));
        setOnButtonClick(toolbarOrderTypeByName);
        toolbarOrderTypeByTime = (ImageButton) activity.findViewById(MyResources.getId("toolbarOrderTypeByTime", activity));
        setOnButtonClick(toolbarOrderTypeByTime);

        // The receiver banner appears only when the Intent carried a device name.
        if (!Miscellaneous.isEmpty(selectedDeviceName)) {
            activity.findViewById(MyResources.getId("receiverNameContainer", activity)).setVisibility(View.VISIBLE);
            TextView tv = (TextView) activity.findViewById(MyResources.getId("receiverName", activity));
            tv.setText(selectedDeviceName);
        }

        // All toolbar icons are loaded once here so setToolbarIcons only swaps references.
        sortByNameIcon = activity.getResources().getDrawable(MyResources.getDrawable("sort_by_name", activity));
        sortByNameAscIcon = activity.getResources().getDrawable(MyResources.getDrawable("sort_by_name_asc", activity));
        sortByNameDescIcon = activity.getResources().getDrawable(MyResources.getDrawable("sort_by_name_desc", activity));
        sortByDateIcon = activity.getResources().getDrawable(MyResources.getDrawable("sort_by_time", activity));
        sortByDateAscIcon = activity.getResources().getDrawable(MyResources.getDrawable("sort_by_time_asc", activity));
        sortByDateDescIcon = activity.getResources().getDrawable(MyResources.getDrawable("sort_by_time_desc", activity));
        listIcon = activity.getResources().getDrawable(MyResources.getDrawable("list", activity));
        gridIcon = activity.getResources().getDrawable(MyResources.getDrawable("grid", activity));

        setOnButtonClick(activity.findViewById(MyResources.getId("filterSearch", activity)));
        filterEditText = (AppCompatEditText) activity.findViewById(MyResources.getId("filterEditText", activity));
        filterEditText.setOnEditorActionListener(new TextView.OnEditorActionListener () {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A soft keyboard may report its action with a null KeyEvent, so without an event
                // IME_ACTION_NEXT or Done applies the filter. With an event, either Done or an Enter
                // key-down applies it.
                if (event != null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE || ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
                        Utils.hideKeyboard(activity);
                        setFilterText();
                        return true;
                    }
                } else {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        Utils.hideKeyboard(activity);
                        setFilterText();
                        return true;
                    }
                }
                return false;
            }
        });

        // On finger-up, a tap whose x falls within the width of the start-side drawable clears the
        // filter, but only while the field has text; setFilterIcon makes that drawable the close
        // icon in exactly that case.
        filterEditText.setOnTouchListener(new View.OnTouchListener()  {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_UP) {
                    if (!Miscellaneous.isEmpty(filterEditText.getText().toString())) {
                        if(event.getX() <= filterEditText.getCompoundDrawables()[0].getBounds().width()) {
                            clearFilterText();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // Leaves the filter field unfocused when the screen first lays out.
        filterEditText.clearFocus();

        if (PreferenceManager.getInstance().get().isShowFileManagerToolbar()) {
            activity.findViewById(MyResources.getId("toolbarLineContainer", activity)).setVisibility(View.VISIBLE);
        }

        // The drawer and the file list are initialised in separately posted runnables, so neither
        // runs until setLayout returns; createMenu below is therefore called before either model
        // is initialised.
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fileBrowserDrawerModel.init(activity);
                    }
                });
            }
        }).start();

        // Captured so the inner runnable can hand this model to the files model's init.
        FileBrowserActivityModel m = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // setToolbarIcons has to follow the files model's init because it reads
                        // the view type from that model.
                        fileBrowserFilesModel.init(activity, m, path2Open);
                        setToolbarIcons();
                    }
                });
            }
        }).start();

        createMenu(view);
    }

    private void setToolbarIcons() {
        // order types: 1 and 2 sort by name, 3 and 4 sort by date
        Drawable byTime = orderType == 3 ? sortByDateDescIcon :
                        orderType == 4 ? sortByDateAscIcon : sortByDateIcon;
        toolbarOrderTypeByTime.setImageDrawable(byTime);
        // Example: orderType 1 gives the name-descending icon and the plain date icon; orderType 4
        // gives the plain name icon and the date-ascending icon.
        Drawable byName = orderType == 1 ? sortByNameDescIcon :
                orderType == 2 ? sortByNameAscIcon : sortByNameIcon;
        toolbarOrderTypeByName.setImageDrawable(byName);

        // The button shows the mode it will switch to: grid view shows the list icon, list view
        // the grid icon, and any other view type clears the image.
        Drawable viewType = fileBrowserFilesModel.getViewType() == FileListAdapter.VIEW_TYPE_GRID ? listIcon :
                            fileBrowserFilesModel.getViewType() == FileListAdapter.VIEW_TYPE_LIST ? gridIcon : null;
        toolbarViewType.setImageDrawable(viewType);
    }

    /**
     * Each wired view reports its own resource entry name (for example "copyFileButton") to
     * buttonClick. Any Throwable from the action is caught and logged here rather than leaving the
     * click handler.
     */
    public void setOnButtonClick(View button) {
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        FileBrowserActivityModel.this.buttonClick(v, v.getResources().getResourceEntryName(v.getId()));
                    } catch (Throwable t) {
                        MyLog.e(className, "setOnButtonClick", t);
                    }
                }
            });
        }
    }

    /**
     * Can also be called with a null view and just a name, in which case the view is looked up by
     * that name first.
     */
    public void buttonClick(View view, String name) {
        if (view == null) {
            view = activity.findViewById(MyResources.getId(name, activity));
        }

        if ("actionFileBrowserDrawer".equals(name)) {
            fileBrowserDrawerModel.showDrawer();

        } else if ("actionFileBrowserMenu".equals(name)) {
            FileBrowserActivityModel.this.showMenu();

        } else if ("actionFileBrowserClose".equals(name)) {
            closeActivity();


        } else if ("deleteFileButton".equals(name)) {
            fileBrowserFilesModel.deleteSelectedFiles();

        } else if ("renameFileButton".equals(name)) {
            fileBrowserFilesModel.renameSelectedFile();

        } else if ("copyFileButton".equals(name)) {
            fileBrowserFilesModel.copySelectedFiles();

        } else if ("cutFileButton".equals(name)) {
            fileBrowserFilesModel.cutSelectedFiles();

        } else if ("pasteFileButton".equals(name)) {
            fileBrowserFilesModel.pasteSelectedFiles();

        } else if ("clearClipboardFileButton".equals(name)) {
            fileBrowserFilesModel.clearClipboard();

        } else if ("shareFileButton".equals(name)) {
            fileBrowserFilesModel.share();

        } else if ("actionCommonInputOk".equals(name)) {
            // Both outcomes close the input panel afterwards; createFolder and renameFile report
            // their own errors.
            if (creatingFolder) {
                createFolder();
            } else {
                renameFile();
            }
            hideCommonInput();

        } else if ("actionCommonInputCancel".equals(name)) {
            hideCommonInput();
            // Only a cancelled rename drops the selection; cancelling a new folder leaves the
            // selection as it was.
            if (renamingFile) {
                fileBrowserFilesModel.unSelectFiles();
            }

        } else if ("actionGroupByFile".equals(name)) {
            // Group type 1 is grouping by file and 2 by folder; the list is rebuilt right away so
            // the new grouping shows.
            fileBrowserFilesModel.setGroupByType(1);
            fileBrowserFilesModel.refreshCurrentPath();

        } else if ("actionGroupByFolder".equals(name)) {
            fileBrowserFilesModel.setGroupByType(2);
            fileBrowserFilesModel.refreshCurrentPath();

        } else if ("actionSendCurrentPath".equals(name) || "actionSendFiles".equals(name)) {
                    synchronized (forSynchronize) {
                        List<String> selectedFiles = null;
                        if ("actionSendCurrentPath".equals(name)) {
                            selectedFiles = new ArrayList<>();
                            selectedFiles.add("file://" + fileBrowserFilesModel.getCurrentPath());
                        } else if ("actionSendFiles".equals(name)) {
                            selectedFiles = fileBrowserFilesModel.getSelectedFiles();
                        }

                        // Without a target device id the list goes to the generic share flow. With
                        // one, if getSuitableDevices finds no match, a toast is shown and the
                        // share flow is used instead; otherwise the files are sent to those
                        // devices, the selection is cleared and the screen closes.
                        if (Miscellaneous.isEmpty(selectedDeviceId)) {
                            sendViaShare(selectedFiles);

                        } else {
                            List<String> selectedDevices = ShareListenerActivityModel.getSuitableDevices(selectedDeviceId);
                            if (selectedDevices.size() == 0) {
                                MyInfo.showToast(MyResources.getString("share_listener_no_suitable_device_found", activity), activity);
                                sendViaShare(selectedFiles);
                            } else {
                                ShareListenerActivityModel.sendFiles(selectedDevices, selectedFiles, activity);
                                fileBrowserFilesModel.unSelectFiles();
                                closeActivity();
                            }
                        }
                    }
        } else if ("toolbarViewType".equals(name)) {
            // Toggles between the two view types and refreshes the toolbar icon to match.
            if (fileBrowserFilesModel.getViewType() == FileListAdapter.VIEW_TYPE_LIST) {
                fileBrowserFilesModel.showGridView(false);
                setToolbarIcons();

            } else {
                fileBrowserFilesModel.showListView(false);
                setToolbarIcons();
            }

        } else if ("toolbarOrderTypeByName".equals(name)) {
            // Name sort flips between 1 and 2; coming from a date sort (3 or 4) it restarts at 1.
            // Example: orderType 3, tap by name, becomes 1.
            if (orderType == 1) {
                orderType = 2;
            } else if (orderType == 2){
                orderType = 1;
            } else {
                orderType = 1;
            }
            fileBrowserFilesModel.setOrderType(orderType);
            fileBrowserFilesModel.orderFileList();
            setToolbarIcons();

        } else if ("toolbarOrderTypeByTime".equals(name)) {
            // Date sort flips between 3 and 4; coming from a name sort (1 or 2) it starts at 4.
            // Example: orderType 1, tap by time, becomes 4.
            if (orderType == 3) {
                orderType = 4;
            } else if (orderType == 4){
                orderType = 3;
            } else {
                orderType = 4;
            }
            fileBrowserFilesModel.setOrderType(orderType);
            fileBrowserFilesModel.orderFileList();
            setToolbarIcons();

        } else if ("filterSearch".equals(name)) {
            setFilterText();
            Utils.hideKeyboard(activity);
        }
    }

    /**
     * The filter is trimmed and upper-cased before it reaches the files model, so "  Photo "
     * becomes "PHOTO". An empty field passes an empty string and resets the icon to the filter
     * symbol.
     */
    private void setFilterText() {
        String filterText = filterEditText.getText().toString();
        if (filterText != null) {
            filterText = filterText.toUpperCase();
            filterText = filterText.trim();
        }
        fileBrowserFilesModel.setFilterText(filterText);
        setFilterIcon(filterText);
    }

    /**
     * Clears only the field and its icon; the list keeps its old filter until setFilterText runs,
     * which is why clearFilterText and the refresh menu action call it next.
     */
    public void resetFilterText() {
        filterEditText.setText(null);
        setFilterIcon(null);
    }

    /**
     * A non-empty filter shows the close icon at the start of the field, which the touch listener
     * treats as a clear button; otherwise the filter icon is shown.
     */
    private void setFilterIcon(final String s) {
        if (!Miscellaneous.isEmpty(s)) {
            filterEditText.setCompoundDrawablesWithIntrinsicBounds(MyResources.getDrawable("close", activity), 0, 0, 0);
        } else {
            filterEditText.setCompoundDrawablesWithIntrinsicBounds(MyResources.getDrawable("filter_list", activity), 0, 0, 0);
        }
    }

    /**
     * Order matters: the field is emptied first so that setFilterText then passes an empty filter
     * to the files model.
     */
    private void clearFilterText() {
        resetFilterText();
        setFilterText();
        filterEditText.clearFocus();
        Utils.hideKeyboard(activity);
    }

    /**
     * Item ids are matched through MyResources lookups; an unhandled item returns false so other
     * handlers may still take it.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == MyResources.getId("menuActionRefreshFolder", activity)) {
            // Refresh clears the filter field and the selection, reloads the folder, then
            // reapplies the now-empty filter.
            resetFilterText();
            fileBrowserFilesModel.unSelectFiles();
            fileBrowserFilesModel.refreshCurrentPath();
            setFilterText();
        } else if (item.getItemId() == MyResources.getId("menuActionCreateFolder", activity)) {
            createNewFolder();
        } else if (item.getItemId() == MyResources.getId("menuActionCreateNomedia", activity)) {
            fileBrowserFilesModel.unSelectFiles();
            createNomediaFile();
        } else if (item.getItemId() == MyResources.getId("menuActionListView", activity)) {
            fileBrowserFilesModel.showListView(false);
            setToolbarIcons();
        } else if (item.getItemId() == MyResources.getId("menuActionGridView", activity)) {
            fileBrowserFilesModel.showGridView(false);
            setToolbarIcons();
        } else if (item.getItemId() == MyResources.getId("menuActionToolbar", activity)) {
            // Icons are refreshed before the toolbar is shown or hidden.
            setToolbarIcons();
            fileBrowserFilesModel.showHideToolbar();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Only opens the input panel; the folder is made later in createFolder when OK is pressed. The
     * current folder must exist and be readable and writable, or an error toast is shown and
     * nothing opens.
     */
    private void createNewFolder() {
        try {
            File currentFile = fileBrowserFilesModel.getCurrentPathFile();
            if (currentFile == null || !currentFile.exists() || !currentFile.canWrite() || !currentFile.canRead()) {
                MyInfo.showToast(MyResources.getString("file_browser_create_folder_error", activity), activity);
                return;
            }

            // Setting both flags sends the panel's OK to createFolder and makes Cancel leave the
            // selection alone.
            creatingFolder = true;
            renamingFile = false;

            showCommonInput(MyResources.getString("file_browser_create_folder_title", activity), "");

        } catch (Throwable t) {
            MyLog.e(className, "createNewFolder", t);
            MyInfo.showToast(MyResources.getString("file_browser_create_folder_error", activity), activity);
        }
    }

    /**
     * Creates an empty ".nomedia" file in the current folder. File.createNewFile returns false
     * without throwing when the file already exists, so repeating this just refreshes the list;
     * I/O failures are caught and shown as an error toast.
     */
    private void createNomediaFile() {
        try {
            File currentFile = fileBrowserFilesModel.getCurrentPathFile();
            if (currentFile == null || !currentFile.exists() || !currentFile.canWrite() || !currentFile.canRead()) {
                MyInfo.showToast(MyResources.getString("file_browser_create_nomedia_error", activity), activity);
                return;
            }

            File nomediaFile = new File(currentFile, ".nomedia");
            nomediaFile.createNewFile();

            fileBrowserFilesModel.refreshCurrentPath();

        } catch (Throwable t) {
            MyLog.e(className, "createNomediaFile", t);
            MyInfo.showToast(MyResources.getString("file_browser_create_nomedia_error", activity), activity);
        }
    }

    /**
     * Re-checks the current folder because it may have changed while the input panel was open.
     */
    private void createFolder() {
        File currentFile = fileBrowserFilesModel.getCurrentPathFile();
        if (currentFile == null || !currentFile.exists() || !currentFile.canWrite() || !currentFile.canRead()) {
            MyInfo.showToast(MyResources.getString("file_browser_create_folder_error", activity), activity);
            return;
        }

        try {
            TextView tv = (TextView) activity.findViewById(MyResources.getId("commonInputText", activity));
            // The typed text is used unchanged as the new folder's name under the current folder;
            // an existing name of any kind gives the "exists" toast instead of creating anything.
            String text = tv.getText().toString();

            File newFile = new File(currentFile, text);
            if (newFile.exists()) {
                MyInfo.showToast(MyResources.getString("file_browser_create_folder_exist", activity), activity);

            } else {
                newFile.mkdir();
                fileBrowserFilesModel.refreshCurrentPath();
            }

        } catch (Throwable t) {
            MyLog.e(className, "createFolder", t);
            MyInfo.showToast(MyResources.getString("file_browser_create_folder_error", activity), activity);
        }
    }

    private void renameFile() {
        fileBrowserFilesModel.renameFile();
    }

    private void closeActivity() {
        activity.finish();
    }

    /**
     * Each back press undoes at most one thing, checked in this order: an active copy swallows the
     * press, then the input panel, the drawer, a non-empty filter, a selection, and finally moving
     * up a folder. Returning true means the press was consumed; false lets the caller handle it,
     * which also happens when any of these steps throws.
     */
    public boolean previousPage(int keyCode, KeyEvent event) {
        try {
            if (fileBrowserFilesModel != null && fileBrowserFilesModel.isInCopy()) {
                return true;

            } else if (isCommonInputVisible()) {
                hideCommonInput();
                return true;

            } else if (fileBrowserDrawerModel != null && fileBrowserDrawerModel.isDrawerOpen()) {
                fileBrowserDrawerModel.hideDrawer();
                return true;

            } else if (!Miscellaneous.isEmpty(filterEditText.getText().toString())) {
                clearFilterText();
                return true;

            } else if (fileBrowserFilesModel != null && fileBrowserFilesModel.unSelectFiles()) {
                return true;

            } else if (fileBrowserFilesModel != null && fileBrowserFilesModel.showPreviousPath()) {
                return true;
            }
        } catch (Throwable t) {
        }

        return false;
    }

    public FileBrowserDrawerModel getFileBrowserDrawerModel() {
        return fileBrowserDrawerModel;
    }

    public FileBrowserFilesModel getFileBrowserFilesModel() {
        return fileBrowserFilesModel;
    }

    /**
     * Missing extras leave the matching field null; selectedDeviceId null or empty means
     * buttonClick uses the share flow.
     */
    private void getIntent() {
        try {
            Intent intent = activity.getIntent();
            if (intent != null) {
                selectedDeviceId = intent.getStringExtra(DEVICE_ID_KEY);
                selectedDeviceName = intent.getStringExtra(DEVICE_NAME_KEY);
                path2Open = intent.getStringExtra(PATH_KEY);
            }

        } catch (Throwable t) {
            MyLog.e(className, "getIntent", t);
            MyLog.notification(className, "getIntent", activity, t);
        }
    }

    /**
     * Clears the selection, then opens ShareListenerActivity with a SEND_MULTIPLE intent of any
     * MIME type, each path parsed into a Uri in the EXTRA_STREAM list.
     */
    private void sendViaShare(List<String> selectedFiles) {
        fileBrowserFilesModel.unSelectFiles();
        Intent marker = new Intent(activity, ShareListenerActivity.class);
        marker.setAction("android.intent.action.SEND_MULTIPLE");

        marker.setType("*/*");
        ArrayList<Uri> files = new ArrayList<Uri>();
        for (String path: selectedFiles) {
            files.add(Uri.parse(path));
        }
        marker.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        activity.startActivity(marker);
    }

    private void createMenu(final View view) { // creates the file browser popup menu
        popupMenu = new PopupMenu(activity, view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(MyResources.getMenu("file_browser_menu", activity), popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        // The menu is shown through MenuPopupHelper rather than PopupMenu.show so that
        // setForceShowIcon can make item icons visible.
        menuHelper = new MenuPopupHelper(activity, (MenuBuilder)popupMenu.getMenu(), view);
        menuHelper.setForceShowIcon(true);
    }

    /**
     * Hides the menu item for the view already in use and shows the other one; any other view type
     * leaves their visibility as last set.
     */
    public void showMenu() {
        if (fileBrowserFilesModel.getViewType() == FileListAdapter.VIEW_TYPE_LIST) {
            popupMenu.getMenu().findItem(MyResources.getId("menuActionGridView", activity)).setVisible(true);
            popupMenu.getMenu().findItem(MyResources.getId("menuActionListView", activity)).setVisible(false);
        } else if (fileBrowserFilesModel.getViewType() == FileListAdapter.VIEW_TYPE_GRID) {
            popupMenu.getMenu().findItem(MyResources.getId("menuActionListView", activity)).setVisible(true);
            popupMenu.getMenu().findItem(MyResources.getId("menuActionGridView", activity)).setVisible(false);
        }
        menuHelper.show();
    }

    /**
     * Reports false until setLayout's companion lookup in init has found the panel, and whenever
     * the panel is hidden or gone.
     */
    public boolean isCommonInputVisible() {
        if (commonInputLayout == null) {
            return false;
        }

        if (commonInputLayout != null && commonInputLayout.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the title, pre-fills the text field and gives it focus before making the panel visible;
     * callers set creatingFolder and renamingFile first so OK does the right thing.
     */
    public void showCommonInput(String title, String text) {
        TextView tv = (TextView) activity.findViewById(MyResources.getId("commonInputTitle", activity));
        tv.setText(title);

        tv = (TextView) activity.findViewById(MyResources.getId("commonInputText", activity));
        tv.setText(text);
        tv.requestFocus();

        commonInputLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only hides the panel; creatingFolder and renamingFile keep their values until the next
     * showCommonInput caller changes them.
     */
    public void hideCommonInput() {
        commonInputLayout.setVisibility(View.GONE);
    }

}
