/*
 * Shows a screen of files of one category, gathered from the device's storage folders, the public
 * downloads folder or the packages of launchable installed apps, with list or grid views, name or
 * date ordering, a text filter and multi-selection for sending or sharing. init reads the
 * launching intent, picks one of two layouts, wires the buttons and starts loading through
 * retrieveFiles, which sets up the toolbar and, after a short delay, calls showFiles. showFiles
 * rebuilds the adapter and hands off to one of three retrieval methods. Each retrieval refills the
 * shared files list on the UI thread and refreshes the counts, total size and toolbar icons. The
 * category, view type and order type live in fields and are written back to preferences when the
 * user changes them, while filterText, hasFilterText and filesFiltered hold the filter state that
 * ordering, counts and selection info read.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.file.FileUtils;
import net.fenletix.file.MyFileName;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.fenletix.web.ViewUtils;
import net.telrovex.filebrowser.FileListAdapter;
import net.telrovex.setting.Preference;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;

public final class FilesActivityModel implements FileModelInterface {

    /**
     * Tag passed to every MyLog call so log lines and notifications name this class.
     */
    private final String className = this.getClass().getName();

    /**
     * Intent extra naming the category to show: photo, music, video, document, downloads or apps.
     */
    public static final String TYPE_KEY = "type";
    /**
     * Intent extra whose mere presence, whatever its value, marks the full drawer screen;
     * openFilesActivity sets it to "1".
     */
    public static final String IS_GO_KEY = "go";

    /**
     * Set once in init; every view lookup, resource lookup and runOnUiThread post goes through it.
     */
    private Activity activity;
    private FileActivityInterface fileActivityInterface;

    /**
     * Category key compared in setType, showFiles, hideWait and both save methods; an unknown
     * value leaves the toolbar title, view type and extensions unset and saves no per-category
     * preference.
     */
    private String type;
    /**
     * True when the "go" extra was present; selects the drawer layout in setActivityType.
     */
    private boolean isGoActivity;
    /**
     * When non-null, shows the receiver banner, routes sending to ShareListenerActivityModel and
     * keeps the share button hidden.
     */
    private String selectedDeviceId;
    private String selectedDeviceName;

    private ImageButton actionNameOrder;
    private ImageButton actionDateOrder;
    private View actionSelectAll;
    private View actionListView;
    private View actionGridView;
    private View actionGridBigView;
    private View actionSendFiles;
    private View actionShareFiles;

    private RecyclerView filesRecyclerView;
    private FileListAdapter fileListAdapter;

    private ProgressBar loadingProgressBar;
    private ViewGroup toolbarLineContainer;
    
    private Drawable sortByNameIcon;
    private Drawable sortByNameAscIcon;
    private Drawable sortByNameDescIcon;
    private Drawable sortByDateIcon;
    private Drawable sortByDateAscIcon;
    private Drawable sortByDateDescIcon;

    /**
     * One of the FileListAdapter view type constants; read by showFiles to choose the layout
     * manager and by hideWait to decide which view switch button to show.
     */
    private int viewType;
    /**
     * Order code handed to FileUtils.order: 1 and 2 are the name orders and 3 and 4 the date
     * orders, as the icon choice in hideWait and the toggles in buttonClick show; 0 in preferences
     * means unset.
     */
    private int orderType;
    /**
     * Comma-separated extension list with a leading and trailing comma, handed to
     * FileUtils.getFilesByType; setType never sets it for downloads or apps, which do not use it.
     */
    private String ext2Use;

    private TextView currentPathNumberOfFiles;
    private TextView currentPathSize;

    private TextView receiverName;
    private TextView selectionInfo;

    private FilesDrawerModel filesDrawerModel;

    /**
     * The full, unfiltered list for the current category; each retrieval clears and refills this
     * same object on the UI thread rather than assigning a new list.
     */
    private List<File> files = new ArrayList<>();
    private AppCompatEditText filterEditText;
    /**
     * Upper-cased, trimmed filter text, or null after clearFilterText; the adapter gets the same
     * value.
     */
    private String filterText;
    /**
     * True only when filterText holds something after trimming; getFiles2Show and setFilterIcon
     * test it.
     */
    private boolean hasFilterText;
    /**
     * Null while no filter has been applied; after setFilterText it holds the filtered list, or
     * the full files list when the filter is blank, and showFiles shows it in place of files.
     */
    private List<File> filesFiltered;

    /**
     * Kept from the latest retrieveAllFiles run; null until internal storage dirs are found.
     */
    private List<File> internalDirs;
    private List<File> externalDirs;

    /**
     * Entry point; must be called before any other method, since the rest read activity and the
     * views it looks up.
     */
    public void init(Activity activity) {

        this.activity = activity;

        fileActivityInterface = (FileActivityInterface) activity;

        // The worker thread only posts back to the UI thread, so all four steps below run there,
        // in order, after init returns.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // getIntent must run first: setActivityType reads type and isGoActivity
                        // from it, setLayout needs the content view that setActivityType sets, and
                        // retrieveFiles needs the views setLayout finds.
                        getIntent();

                        setActivityType();

                        setLayout();

                        retrieveFiles(false);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Chooses between the full layout with a navigation drawer and the plain content layout with a
     * back button, and settles which category to show.
     */
    private void setActivityType() {

        int contentView;

        // A missing category also forces the drawer layout, so the user can still switch
        // categories from there.
        if (isGoActivity || Miscellaneous.isEmpty(type)) {
            contentView = MyResources.getLayout("activity_files", activity);
            activity.setContentView(contentView);
            // Fallback chain for the category: intent extra, then last category saved in
            // preferences, then "photo".
            if (Miscellaneous.isEmpty(type)) {
                type = PreferenceManager.getInstance().get().getFileType2Show();
                if (Miscellaneous.isEmpty(type)) {
                    type = "photo";
                }
            }
            // The chosen category is saved each time this branch runs, so the next launch without
            // a category reopens it.
            PreferenceManager.getInstance().get().setFileType2Show(type);
            PreferenceManager.getInstance().save();
            activity.findViewById(MyResources.getId("action_files_back", activity)).setVisibility(View.GONE);
            activity.findViewById(MyResources.getId("action_files_drawer", activity)).setVisibility(View.VISIBLE);
            // Only this branch creates filesDrawerModel; the null checks elsewhere skip drawer
            // handling in the content layout.
            filesDrawerModel = new FilesDrawerModel();
            ActivityBroker.getInstance().setActivity(activity);
        } else {
            // Content layout for a screen opened with an explicit category and no "go" flag; type
            // stays as given and nothing is saved.
            contentView = MyResources.getLayout("activity_files_content", activity);
            activity.setContentView(contentView);
            activity.findViewById(MyResources.getId("action_files_back", activity)).setVisibility(View.VISIBLE);
            activity.findViewById(MyResources.getId("action_files_drawer", activity)).setVisibility(View.GONE);
        }
    }

    /**
     * Looks up and wires every toolbar and filter view; buttons go through setOnButtonClick, which
     * dispatches on each view's resource entry name.
     */
    private void setLayout() {

        setOnButtonClick(activity.findViewById(MyResources.getId("action_files_back", activity)));
        setOnButtonClick(activity.findViewById(MyResources.getId("action_files_drawer", activity)));

        actionSelectAll = activity.findViewById(MyResources.getId("actionSelectAll", activity));
        setOnButtonClick(actionSelectAll);

        actionListView = activity.findViewById(MyResources.getId("actionListView", activity));
        setOnButtonClick(actionListView);
        actionGridView = activity.findViewById(MyResources.getId("actionGridView", activity));
        setOnButtonClick(actionGridView);
        actionGridBigView = activity.findViewById(MyResources.getId("actionGridBigView", activity));
        setOnButtonClick(actionGridBigView);

        actionNameOrder = activity.findViewById(MyResources.getId("actionNameOrder", activity));
        setOnButtonClick(actionNameOrder);

        actionDateOrder = activity.findViewById(MyResources.getId("actionDateOrder", activity));
        setOnButtonClick(actionDateOrder);

        actionSendFiles = activity.findViewById(MyResources.getId("actionSendFiles", activity));
        setOnButtonClick(actionSendFiles);
        // Below Lollipop the send button gets an extra 8 dp right margin; it is assumed to sit in
        // a CoordinatorLayout, since its layout params are cast to that type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ((CoordinatorLayout.LayoutParams) actionSendFiles.getLayoutParams()).rightMargin = ViewUtils.getPixels(8);
        }

        actionShareFiles = activity.findViewById(MyResources.getId("actionShareFiles", activity));
        setOnButtonClick(actionShareFiles);
        // A long press shares through the system chooser, a normal click shares without it;
        // shareFiles acts only when exactly one file is selected.
        actionShareFiles.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                shareFiles(true);
                return true;
            }
        });
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ((CoordinatorLayout.LayoutParams) actionShareFiles.getLayoutParams()).leftMargin = ViewUtils.getPixels(8);
        }

        loadingProgressBar = activity.findViewById(MyResources.getId("loadingProgressBar", activity));

        toolbarLineContainer = activity.findViewById(MyResources.getId("toolbarLineContainer", activity));

        // Both order buttons get one of these icons in hideWait: a neutral icon when the other
        // kind of order is active, otherwise the ascending or descending one.
        sortByNameIcon = this.activity.getResources().getDrawable(MyResources.getDrawable("sort_by_name", this.activity));
        sortByNameAscIcon = this.activity.getResources().getDrawable(MyResources.getDrawable("sort_by_name_asc", this.activity));
        sortByNameDescIcon = this.activity.getResources().getDrawable(MyResources.getDrawable("sort_by_name_desc", this.activity));
        sortByDateIcon = this.activity.getResources().getDrawable(MyResources.getDrawable("sort_by_time", this.activity));
        sortByDateAscIcon = this.activity.getResources().getDrawable(MyResources.getDrawable("sort_by_time_asc", this.activity));
        sortByDateDescIcon = this.activity.getResources().getDrawable(MyResources.getDrawable("sort_by_time_desc", this.activity));

        currentPathNumberOfFiles = activity.findViewById(MyResources.getId("currentPathNumberOfFiles", activity));
        currentPathSize = activity.findViewById(MyResources.getId("currentPathSize", activity));

        selectionInfo = activity.findViewById(MyResources.getId("selectionInfo", activity));

        setOnButtonClick(activity.findViewById(MyResources.getId("filterSearch", activity)));
        filterEditText = activity.findViewById(MyResources.getId("filterEditText", activity));
        // Applies the filter when the keyboard's done key or Enter is used, then hides the
        // keyboard.
        filterEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean isActionDone = false;
                // Hardware key events arrive with an event: done or an Enter key press counts.
                // Soft keyboard actions arrive with a null event: next or done counts.
                if (event != null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                        isActionDone = true;
                    }
                } else {
                    if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                        isActionDone = true;
                    }
                }
                if (isActionDone) {
                    Utils.hideKeyboard(activity);
                    setFilterText();
                    return true;
                }
                // Returning false leaves any other action to the default editor handling.
                return false;
            }
        });
        // Turns a tap on the field's left icon into a clear action, but only while the field holds
        // text, so an empty field is never cleared by a tap.
        filterEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean used = false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!Miscellaneous.isEmpty(filterEditText.getText().toString())) {
                        // getCompoundDrawables returns left, top, right and bottom drawables in
                        // that order, so index 0 is the left icon that setFilterIcon sets.
                        int DRAWABLE_LEFT = 0;
                        // The tap counts when its x position falls within the left icon's width;
                        // for example, an icon 48 px wide catches taps at x from 0 to 48 px.
                        if (event.getX() <= filterEditText.getCompoundDrawables()[DRAWABLE_LEFT].getBounds().width()) {
                            clearFilterText();
                            used = true;
                        }
                    }
                }
                return used;
            }
        });
        // Starts with the filter unfocused.
        filterEditText.clearFocus();
    }

    /**
     * Loads the list for the current category; init calls it with false and the caller's refresh
     * path with true.
     */
    void retrieveFiles(boolean isRefresh) {

        // A refresh also starts FileUtils.retrieveFoldersInBackground before anything else.
        if (isRefresh){
            FileUtils.retrieveFoldersInBackground(activity.getApplicationContext());
        }

        // On refresh, the list is reloaded only when it is missing or empty; a refresh with files
        // already shown changes nothing else here.
        if (!isRefresh || files == null || files.size() == 0) {

            final FilesActivityModel filesActivityModel = this;

            // This runnable only posts the toolbar setup to the UI thread. It runs on the calling
            // thread, so the setup is run or queued before showThread starts. setType fills
            // viewType, orderType and ext2Use, which showFiles needs.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showWait();
                            setType();
                            if (selectedDeviceId != null) {
                                activity.findViewById(MyResources.getId("receiverNameContainer", activity)).setVisibility(View.VISIBLE);
                                receiverName = activity.findViewById(MyResources.getId("receiverName", activity));
                                receiverName.setText(selectedDeviceName);
                            }
                        }
                    });
                }
            });
            // run, not start, executes the runnable on the calling thread.
            thread.run();

            // The setup above is run or queued on the UI thread before this thread starts, so
            // showFiles sees the values from setType.
            Thread showThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The 200 ms pause runs off the UI thread before showFiles is posted; an
                        // interruption just ends the pause early.
                        Thread.sleep(200);
                    } catch (Throwable th) {
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFiles();

                            // Drawer setup follows the first showFiles and happens only on the
                            // drawer layout, where filesDrawerModel was created.
                            if (filesDrawerModel != null) {
                                filesDrawerModel.init((FilesActivity) activity, filesActivityModel);
                            }
                        }
                    });
                }
            });
            showThread.start();
        }
    }

    /**
     * Sets the toolbar title, viewType, orderType and, for the four extension-based categories,
     * ext2Use from the current type and its saved preferences.
     */
    private void setType() {

        TextView toolbarTitle = activity.findViewById(MyResources.getId("toolbarTitle", activity));

        Preference preference = PreferenceManager.getInstance().get();

        if ("photo".equals(type)) {
            toolbarTitle.setText(MyResources.getString("photos_title", activity));
            // A saved value of 0 means "never chosen", so the category's default applies: big grid
            // for photos, order 4.
            if (preference.getViewTypePhoto() != 0) {
                viewType = preference.getViewTypePhoto();
            } else {
                viewType = FileListAdapter.VIEW_TYPE_GRID_BIG;
            }
            if (preference.getOrderTypePhoto() != 0) {
                orderType = preference.getOrderTypePhoto();
            } else {
                // Default order 4 is a date order; hideWait shows the date ascending icon for it.
                orderType = 4;
            }
            // Entries are matched between commas; repeated entries in the list change nothing.
            ext2Use = ",jpg,jpeg,gif,bmp,tif,tiff,png,jpe,bm,ras,rast,fif,flo,turbot,g3,ief,iefs,jfif,jfif-tbnl,jpe,jut,nap,naplps,pic,pict,jfif,x-png,mcf,dwg,dxf,svf,fpx,fpx,rf,rp,wbmp,xif,ras,dwg,dxf,svf,ico,art,jps,nif,niff,pcx,pct,pnm,pbm,pgm,pgm,ppm,qif,qti,qtif,rgb,tif,tiff,bmp,xbm,xbm,pm,xpm,xwd,xwd,xbm,xpm,";


        } else if ("music".equals(type)) {
            toolbarTitle.setText(MyResources.getString("music_title", activity));
            if (preference.getViewTypeAudio() != 0) {
                viewType = preference.getViewTypeAudio();
            } else {
                viewType = FileListAdapter.VIEW_TYPE_LIST;
            }
            if (preference.getOrderTypeAudio() != 0) {
                orderType = preference.getOrderTypeAudio();
            } else {
                orderType = 4;
            }
            ext2Use = ",mp3,wav,aiff,aif,aifc,ogg,au,snd,it,funk,my,pfunk,pfunk,rmi,kar,mid,midi,mod,m2a,mp2,mpa,mpg,mpga,la,lma,s3m,tsi,tsp,qcp,voc,vox,snd,aif,aifc,aiff,au,gsd,gsm,jam,lam,mid,midi,mid,midi,mod,mp2,m3u,la,lma,ra,ram,rm,rmm,rmp,ra,rmp,rpm,sid,ra,vqf,vqe,vql,mjf,voc,xm,";


        } else if ("video".equals(type)) {
            toolbarTitle.setText(MyResources.getString("videos_title", activity));
            if (preference.getViewTypeVideo() != 0) {
                viewType = preference.getViewTypeVideo();
            } else {
                viewType = FileListAdapter.VIEW_TYPE_GRID_BIG;
            }
            if (preference.getOrderTypeVideo() != 0) {
                orderType = preference.getOrderTypeVideo();
            } else {
                orderType = 4;
            }
            ext2Use = ",mkv,mpeg,mpg,mp4,avi,asf,mov,qt,flv,swf,afl,avs,dl,fli,gl,m1v,m2v,mpa,mpe,moov,vdo,viv,vivo,rv,viv,vivo,vos,xdr,xsr,fmf,dl,dif,dv,fli,gl,isu,mjpg,asx,asx,avi,qtc,scm,movie,mv,";


        } else if ("document".equals(type)) {
            toolbarTitle.setText(MyResources.getString("documents_title", activity));
            if (preference.getViewTypeDocument() != 0) {
                viewType = preference.getViewTypeDocument();
            } else {
                viewType = FileListAdapter.VIEW_TYPE_LIST;
            }
            if (preference.getOrderTypeDocument() != 0) {
                orderType = preference.getOrderTypeDocument();
            } else {
                orderType = 4;
            }
            ext2Use = ",pdf,odp,pps,ppt,pptx,ods,xls,xlsx,doc,docx,odt,rtf,txt,";


        } else if ("downloads".equals(type)) {
            // Downloads sets no extension list; retrieveDownloads lists the whole folder instead.
            toolbarTitle.setText(MyResources.getString("file_browser_downloads_folder_title", activity));
            if (preference.getViewTypeDownload() != 0) {
                viewType = preference.getViewTypeDownload();
            } else {
                viewType = FileListAdapter.VIEW_TYPE_LIST;
            }
            if (preference.getOrderTypeDownload() != 0) {
                orderType = preference.getOrderTypeDownload();
            } else {
                orderType = 4;
            }


        } else if ("apps".equals(type)) {
            // The apps category defaults to the small grid and name order 1.
            toolbarTitle.setText(MyResources.getString("file_browser_installed_apps_title", activity));
            if (preference.getViewTypeApk() != 0) {
                viewType = preference.getViewTypeApk();
            } else {
                viewType = FileListAdapter.VIEW_TYPE_GRID;
            }
            if (preference.getOrderTypeApk() != 0) {
                orderType = preference.getOrderTypeApk();
            } else {
                orderType = 1;
            }
        }
    }

    /**
     * Rebuilds the adapter and layout manager for the current viewType, then starts loading for
     * the category; buttonClick calls it again when the view type changes.
     */
    private void showFiles() {

        // An active or applied filter wins over the full list.
        List<File> files2Show = files;
        if (filesFiltered != null) {
            files2Show = filesFiltered;
        }

        // Selection is kept across the adapter rebuild so switching views does not drop selected
        // files.
        LinkedHashMap<String, File> selectedFiles = null;
        if (fileListAdapter != null) {
            selectedFiles = fileListAdapter.getSelectedFiles();
        }

        fileListAdapter = new FileListAdapter(files2Show, viewType, fileActivityInterface);
        fileListAdapter.setFilterText(filterText);
        fileListAdapter.setIsAllFiles(true);
        fileListAdapter.setSelectOnClick(true);

        filesRecyclerView = activity.findViewById(MyResources.getId("fileBrowserFilesListRecycler", activity));

        // Grid span is 4 in portrait and 6 in landscape, one less for the big grid: the big grid
        // gives 3 or 5 columns, the small grid 4 or 6.
        if (viewType == FileListAdapter.VIEW_TYPE_GRID_BIG || viewType == FileListAdapter.VIEW_TYPE_GRID) {
            int spanCount = 4;
            if (net.telrovex.utils.ViewUtils.isLandscape(activity)) {
                spanCount = 6;
            }
            if (viewType == FileListAdapter.VIEW_TYPE_GRID_BIG) {
                spanCount -= 1;
            }
            filesRecyclerView.setLayoutManager(new GridLayoutManager(activity, spanCount));
        } else {
            LinearLayoutManager llm = new LinearLayoutManager(activity);
            filesRecyclerView.setLayoutManager(llm);
        }

        filesRecyclerView.setAdapter(fileListAdapter);

        // Downloads and apps load directly on the current UI thread; all other categories scan
        // storage on a new background thread.
        if ("downloads".equals(type)) {
            retrieveDownloads();
        } else if ("apps".equals(type)) {
            retrieveApps();
        } else {
            // Holding this object's lock makes concurrent retrieveAllFiles runs, started by
            // repeated showFiles calls, run one after another instead of overlapping.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (FilesActivityModel.this) {
                        retrieveAllFiles();
                    }
                }
            }).start();
        }

        // Restored after retrieval starts; the adapter gets the earlier selection and a redraw.
        if (selectedFiles != null && !selectedFiles.isEmpty()) {
            fileListAdapter.setSelectedFiles(selectedFiles);
            fileListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on a background thread: waits for the internal storage dirs, scans them and any
     * external dirs for files matching ext2Use, then swaps the results into files on the UI
     * thread.
     */
    private void retrieveAllFiles() {

        try {

            showWait();

            // FileUtils.getInternalDirs may return null until it has its list, so it is polled.
            internalDirs = FileUtils.getInternalDirs();

            // First wait: up to 200 tries 50 ms apart, about 10 seconds; a thrown exception during
            // the sleep only skips that try's fetch.
            for (int i = 0; internalDirs == null && i < 200; i++) {
                try {
                    Thread.sleep(50);
                    internalDirs = FileUtils.getInternalDirs();
                } catch (Throwable th) {
                }
            }

            // Second wait: up to 100 more tries 100 ms apart, about 10 more seconds, so the scan
            // gives up after roughly 20 seconds in all.
            if (internalDirs == null) {
                for (int i = 0; i < 100; i++) {
                    if (internalDirs == null) {
                        try {
                            Thread.sleep(100);
                        } catch (Throwable th) {
                        }
                        internalDirs = FileUtils.getInternalDirs();
                    } else {
                        break;
                    }
                }
            }
            
            // Without internal dirs nothing is scanned; the wait indicator is hidden and the list
            // keeps its earlier contents.
            if (internalDirs == null) {
                hideWait();
                return;
            }

            // Internal dirs come first, then external ones when FileUtils returns any.
            final List<File> dirs = new ArrayList<File>();
            dirs.addAll(internalDirs);

            externalDirs = FileUtils.getExternalDirs();
            if (externalDirs != null) {
                dirs.addAll(externalDirs);
            }

            // The matches are gathered here and swapped into the list in one post to the UI
            // thread, so the list never changes between the adapter's updates.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentPathNumberOfFiles.setText("");
                    currentPathSize.setText("");
                }
            });

            final List<File> found = new ArrayList<File>();
            double tmpTotalSize = 0;
            for (int i = 0; i < dirs.size(); i++) {

                final File dir = dirs.get(i);

                // The result map carries the matched files under "files" and their summed size as
                // a Double under "size".
                HashMap<String, Object> res = FileUtils.getFilesByType(dir, ext2Use, false, true);

                final List<File> filesInPath = (List<File>) res.get("files");
                // A folder with no matches adds neither files nor size.
                if (filesInPath.size() > 0) {
                    tmpTotalSize += (Double) res.get("size");
                    found.addAll(filesInPath);
                }
            }
            // Copied to a final local so the UI runnable below can read it.
            final double totalSize = tmpTotalSize;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Clearing and refilling happen in the same UI post, so the adapter never sees
                    // a half-built list.
                    files.clear();
                    files.addAll(found);
                    hideWait();

                    currentPathNumberOfFiles.setText(files.size() + " " + MyResources.getString("file_browser_files", activity));

                    currentPathSize.setVisibility(View.VISIBLE);
                    currentPathSize.setText(FileUtils.getReadableSize(totalSize));

                    // Ordering happens on the UI thread after the refill; when a filter was
                    // applied, the filtered count, size and order are refreshed too.
                    FileUtils.order(files, orderType);
                    if (filesFiltered != null) {
                        showFilesNumberInfo(filesFiltered);
                        orderFileList();
                    }
                    fileListAdapter.notifyDataSetChanged();
                }
            });

            // Starts FileUtils.retrieveFoldersInBackground after each scan, as retrieveFiles does
            // on refresh.
            FileUtils.retrieveFoldersInBackground(activity);

        } catch (Throwable th) {
            MyLog.e(className, "retrieveAllFiles", th);
        }
    }

    /**
     * Retrieve files from the download folder into files
     */
    private void retrieveDownloads() {

        try {

            showWait();

            // Called from showFiles, so this runs on the UI thread; the directory listing below
            // blocks that thread until it returns.
            String pathname = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

            ArrayList<File> dirs = new ArrayList<File>();
            final List<File> listOfFiles = new ArrayList<File>();
            // FileUtils.getFilesOrdered fills listOfFiles with files and dirs with the folders
            // found under the path; only the files are shown.
            FileUtils.getFilesOrdered(pathname, listOfFiles, dirs);

            // The update is posted instead of applied inline so it runs after the pending showWait
            // post.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {

                        files.clear();
                        files.addAll(listOfFiles);

                        hideWait();

                        // The total is summed from each file's length; a file that cannot be read
                        // adds 0.
                        double totalSize = 0;
                        for (int i = 0; i < listOfFiles.size(); i++) {
                            totalSize += listOfFiles.get(i).length();
                        }

                        currentPathNumberOfFiles.setText(files.size() + " " + MyResources.getString("file_browser_files", activity));

                        currentPathSize.setVisibility(View.VISIBLE);
                        currentPathSize.setText(FileUtils.getReadableSize(totalSize));

                        // The list is reordered by the current orderType after the refill,
                        // whatever order getFilesOrdered produced.
                        FileUtils.order(files, orderType);
                        if (filesFiltered != null) {
                            showFilesNumberInfo(filesFiltered);
                            orderFileList();
                        }
                        fileListAdapter.notifyDataSetChanged();

                    } catch (Throwable th) {
                        MyLog.e(className, "retrieveDownloads", th);
                    }
                }
            });

        } catch (Throwable th) {
            MyLog.e(className, "retrieveDownloads", th);
        }
    }

    /**
     * Retrieve apks of launchable installed apps into files
     */
    private void retrieveApps() {

        // showWait posts to the UI thread, so the indicator appears before the posted listing
        // below runs.
        showWait();

        // The package scan runs on the UI thread inside this post.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<File> listOfFiles = new ArrayList<File>();
                    final List<File> listOfApps = new ArrayList<File>();
                    final List<String> appNames = new ArrayList<>();
                    double totalSize = 0;
                    final PackageManager pm = activity.getPackageManager();
                    final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    Iterator<ApplicationInfo> it = packages.iterator();
                    while (it.hasNext()) {
                        ApplicationInfo packageInfo = it.next();
                        // Each app's base APK path; it is kept only if readable and the app has a
                        // launch intent, so apps with no launcher entry are left out.
                        File file = new File(packageInfo.sourceDir);
                        Intent launchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
                        if (file.canRead() && launchIntent != null) {
                            String title = Utils.getAppName(packageInfo.packageName, activity);
                            listOfApps.add(file);
                            appNames.add(title);
                            // MyFileName carries the app's display title alongside the APK path;
                            // orderFileList and getFiles2Show use that title for name order and
                            // filtering.
                            MyFileName myFileName = new MyFileName(file.getAbsolutePath());
                            myFileName.setMyName(title);
                            listOfFiles.add(myFileName);
                            totalSize += file.length();
                        }
                    }
                    // Ordered once here with the ignore-case flag set; unlike the other
                    // retrievals, no second ordering follows the refill.
                    FileUtils.order(listOfFiles, orderType, true);

                    // Calls Utils.getApkIcon for every kept APK on a separate thread so the UI
                    // post does not wait on icon loading; the returned icons are discarded.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < listOfApps.size(); i++) {
                                Utils.getApkIcon(listOfApps.get(i).getAbsolutePath(), activity);
                            }
                        }
                    });
                    thread.start();

                    files.clear();
                    files.addAll(listOfFiles);

                    hideWait();

                    currentPathNumberOfFiles.setText(files.size() + " " + MyResources.getString("file_browser_files", activity));

                    currentPathSize.setVisibility(View.VISIBLE);
                    currentPathSize.setText(FileUtils.getReadableSize(totalSize));

                    // When a filter was applied earlier, the filtered count, size and order are
                    // refreshed for the new list.
                    if (filesFiltered != null) {
                        showFilesNumberInfo(filesFiltered);
                        orderFileList();
                    }
                    fileListAdapter.notifyDataSetChanged();

                } catch (Throwable th) {
                    MyLog.e(className, "retrieveApps", th);
                }
            }
        });
    }

    /**
     * Posted to the UI thread so background retrieval can call it; the toolbar line is hidden
     * while loading.
     */
    private void showWait() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingProgressBar.setVisibility(View.VISIBLE);
                toolbarLineContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Hides the loading indicator and, when there are files, shows the toolbar line with icons
     * matching the current orderType and viewType; buttonClick calls it after an order change to
     * refresh the icons.
     */
    private void hideWait() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                loadingProgressBar.setVisibility(View.GONE);

                // The files count is read when the post runs, not when hideWait is called, so a
                // refill posted before it is seen.
                if (files == null || files.size() == 0) {
                    toolbarLineContainer.setVisibility(View.GONE);

                } else {
                    toolbarLineContainer.setVisibility(View.VISIBLE);

                    // Date icon: 3 shows descending, 4 ascending, anything else the neutral icon;
                    // for example, name order 1 leaves the date button neutral.
                    Drawable dateIcon = sortByDateIcon;
                    if (orderType == 3) {
                        dateIcon = sortByDateDescIcon;
                    } else if (orderType == 4) {
                        dateIcon = sortByDateAscIcon;
                    }
                    actionDateOrder.setImageDrawable(dateIcon);
                    actionDateOrder.setVisibility(View.VISIBLE);

                    // Name icon: 1 shows descending, 2 ascending, anything else the neutral icon.
                    Drawable nameIcon = sortByNameIcon;
                    if (orderType == 1) {
                        nameIcon = sortByNameDescIcon;
                    } else if (orderType == 2) {
                        nameIcon = sortByNameAscIcon;
                    }
                    actionNameOrder.setImageDrawable(nameIcon);
                    actionNameOrder.setVisibility(View.VISIBLE);

                    // Photos and videos cycle through three views: list shows the grid button,
                    // grid shows the big grid button, big grid shows the list button.
                    if ("photo".equals(type) ||
                            "video".equals(type)
                    ) {
                        if (viewType == FileListAdapter.VIEW_TYPE_GRID) {
                            actionListView.setVisibility(View.GONE);
                            actionGridView.setVisibility(View.GONE);
                            actionGridBigView.setVisibility(View.VISIBLE);
                        } else if (viewType == FileListAdapter.VIEW_TYPE_GRID_BIG) {
                            actionListView.setVisibility(View.VISIBLE);
                            actionGridView.setVisibility(View.GONE);
                            actionGridBigView.setVisibility(View.GONE);
                        } else {
                            actionListView.setVisibility(View.GONE);
                            actionGridView.setVisibility(View.VISIBLE);
                            actionGridBigView.setVisibility(View.GONE);
                        }
                    } else {
                        // Other categories toggle between list and grid only, and any grid returns
                        // to the list.
                        if (viewType == FileListAdapter.VIEW_TYPE_GRID_BIG || viewType == FileListAdapter.VIEW_TYPE_GRID) {
                            actionListView.setVisibility(View.VISIBLE);
                            actionGridView.setVisibility(View.GONE);
                            actionGridBigView.setVisibility(View.GONE);
                        } else {
                            actionListView.setVisibility(View.GONE);
                            actionGridView.setVisibility(View.VISIBLE);
                            actionGridBigView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Set OnClick Listener for all buttons
     *
     * @param item - button
     */
    public void setOnButtonClick(final View item) {
        // A null view is ignored, so buttons missing from the current layout are skipped.
        if (item != null) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The view's resource entry name is the dispatch key, so a button works
                        // only if its layout id matches a name tested in buttonClick.
                        String buttonText = v.getResources().getResourceEntryName(v.getId());
                        buttonClick(v, buttonText);
                    } catch (Throwable ex) {
                        MyLog.e(className, "setOnButtonClick", ex);
                    }
                }
            });
        }
    }

    /**
     * Performs the action for a button named by its resource entry name; public, so the drawer
     * model can use it too.
     */
    public void buttonClick(View view, String buttonText) {

        if (view == null) {
            view = activity.findViewById(MyResources.getId(buttonText, activity));
        }

        if ("action_files_back".equals(buttonText)) {
            activity.finish();

        } else if ("action_files_drawer".equals(buttonText)) {
            if (filesDrawerModel != null) {
                filesDrawerModel.showDrawer();
            }

        } else if ("actionGridView".equals(buttonText)) {
            // Each view change rebuilds the list and reloads the category through showFiles, then
            // saves the choice for that category.
            viewType = FileListAdapter.VIEW_TYPE_GRID;
            showFiles();
            saveViewType();

        } else if ("actionGridBigView".equals(buttonText)) {
            viewType = FileListAdapter.VIEW_TYPE_GRID_BIG;
            showFiles();
            saveViewType();

        } else if ("actionListView".equals(buttonText)) {
            viewType = FileListAdapter.VIEW_TYPE_LIST;
            showFiles();
            saveViewType();

        } else if ("actionSelectAll".equals(buttonText)) {
            // After selecting all, the send button and selection summary are refreshed.
            fileListAdapter.selectAllFiles();
            showSendFilesIcon();
            setSelectionInfo();

        } else if ("actionSendFiles".equals(buttonText)) {
            // With no target device the selection goes to ShareListenerActivity; with one, it is
            // sent to the suitable devices, falling back to that share screen with a toast when
            // none are found.
            List<String> names = fileListAdapter.getUriFiles2Send();
            if (Miscellaneous.isEmpty(selectedDeviceId)) {
                sendViaShare(names);
            } else {
                List<String> ids = ShareListenerActivityModel.getSuitableDevices(selectedDeviceId);
                if (ids.size() == 0) {
                    MyInfo.showToast(MyResources.getString("share_listener_no_suitable_device_found", activity), activity);
                    sendViaShare(names);
                } else {
                    ShareListenerActivityModel.sendFiles(ids, names, activity);
                }
            }
            // The selection is cleared after sending; outside the go version the screen also
            // closes.
            unSelectFiles();
            if (!VersionUtils.isGoVersion(activity)) {
                closeActivity();
            }

        } else if ("actionShareFiles".equals(buttonText)) {
            shareFiles(false);

        } else if ("actionNameOrder".equals(buttonText)) {
            // Name order toggles between 1 and 2; from a date order the first press picks 1. For
            // example 4 goes to 1, then 2, then 1.
            if (orderType == 1) {
                orderType = 2;
            } else if (orderType == 2) {
                orderType = 1;
            } else {
                orderType = 1;
            }
            // hideWait here only refreshes the toolbar icons for the new order; the list is
            // reordered and the choice saved right after.
            hideWait();
            orderFileList();
            saveOrderType();

        } else if ("actionDateOrder".equals(buttonText)) {
            // Date order toggles between 3 and 4; from a name order the first press picks 4.
            if (orderType == 3) {
                orderType = 4;
            } else if (orderType == 4) {
                orderType = 3;
            } else {
                orderType = 4;
            }
            hideWait();
            orderFileList();
            saveOrderType();

        } else if ("action_browse_photos".equals(buttonText)) {
            openFilesActivity("photo");

        } else if ("action_browse_music".equals(buttonText)) {
            openFilesActivity("music");

        } else if ("action_browse_videos".equals(buttonText)) {
            openFilesActivity("video");

        } else if ("action_browse_documents".equals(buttonText)) {
            openFilesActivity("document");

        } else if ("action_browse_downloads".equals(buttonText)) {
            openFilesActivity("downloads");

        } else if ("action_browse_apks".equals(buttonText)) {
            openFilesActivity("apps");
            
        } else if ("action_file_browse".equals(buttonText)) {
            // Assumes the drawer layout: filesDrawerModel is null on the content layout.
            filesDrawerModel.hideDrawer();
            Intent intent = new Intent(activity, FileBrowserActivity.class);
            activity.startActivity(intent);

        } else if ("filterSearch".equals(buttonText)) {
            setFilterText();
            Utils.hideKeyboard(activity);
        }
    }

    /**
     * Acts only when exactly one file is selected; with none or several nothing happens.
     */
    private void shareFiles(boolean isChooser) {
        List<String> fileNames = fileListAdapter.getSelectedFilesName();
        if (fileNames != null && fileNames.size() == 1) {
            Utils.shareUri(fileNames.get(0), MyResources.getString("app_name", activity), Intent.ACTION_SEND, activity, isChooser);
        }
    }

    /**
     * Opens ShareListenerActivity with a send-multiple intent carrying the given paths as stream
     * Uris of any type.
     */
    private void sendViaShare(List<String> names) {

        Intent shareIntent = new Intent(activity, ShareListenerActivity.class);
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("*/*");

        ArrayList<Uri> files = new ArrayList<Uri>();
        for (String filePath : names) {
            // Each entry is parsed as a Uri string, as returned by getUriFiles2Send.
            Uri uri = Uri.parse(filePath);
            files.add(uri);
        }

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        activity.startActivity(shareIntent);
    }

    public void closeActivity() {
        activity.finish();
    }

    /**
     * Copies category, go flag and optional target device id and name from the launching intent;
     * failures are logged and shown as a notification, leaving the fields at their defaults.
     */
    private void getIntent() {
        try {
            Intent intent = activity.getIntent();
            if (intent != null) {
                type = intent.getStringExtra(TYPE_KEY);
                isGoActivity = intent.getStringExtra(IS_GO_KEY) != null;
                selectedDeviceId = intent.getStringExtra("deviceId");
                selectedDeviceName = intent.getStringExtra("deviceName");
            }
        } catch (Throwable th) {
            MyLog.e(className, "getIntent", th);
            MyLog.notification(className, "getIntent", activity, th);
        }
    }

    /**
     * Handles back in order of priority: close the open drawer, then clear a non-empty filter,
     * then drop the selection; returning false leaves back to the caller.
     */
    public boolean previousPage(int keyCode, KeyEvent event) {

        if (filesDrawerModel != null && filesDrawerModel.isDrawerOpen()) {
            filesDrawerModel.hideDrawer();
            return true;

        } else if (!Miscellaneous.isEmpty(filterEditText.getText().toString())) {
            clearFilterText();
            return true;

        } else if (unSelectFiles()) {
            return true;

        }
        return false;
    }

    /**
     * unselect files already selected
     */
    private boolean unSelectFiles() {

        // Returns true only when a selection existed and was cleared; the adapter's lock keeps the
        // check and reset together against other users of that lock.
        boolean res = false;
        if (fileListAdapter != null) {
            synchronized (fileListAdapter.forSynchronize) {
                if (fileListAdapter.getSelectedFiles().size() > 0) {
                    fileListAdapter.resetSelectedMessage();
                    hideSendFilesIcon(false);
                    hideShareFilesIcon();
                    res = true;
                    updateVisibilityFileListActions();
                }
            }
        }
        return res;
    }

    @Override
    public void clearClipboard() {
        // nothing to do for this model
    }

    @Override
    public void showFiles(String path, boolean b) {
        // nothing to do for this model
    }

    /**
     * Called by the adapter when files get selected; see the FileModelInterface contract.
     */
    @Override
    public void showSendFilesIcon() {
        actionSendFiles.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSendFilesIcon(boolean forShared) {
        actionSendFiles.setVisibility(View.GONE);
    }

    /**
     * The share button stays hidden while a target device is set, since sending then goes to that
     * device.
     */
    @Override
    public void showShareFilesIcon() {
        if (Miscellaneous.isEmpty(selectedDeviceId)) {
            actionShareFiles.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideShareFilesIcon() {
        actionShareFiles.setVisibility(View.GONE);
    }

    @Override
    public void updateVisibilityFileListActions() {
        setSelectionInfo();
    }

    /**
     * Shows the count and combined size of the files to send, or hides the summary when none are
     * selected.
     */
    private void setSelectionInfo() {
        List<File> fileList = fileListAdapter.getFiles2Send();
        int selectionSize = fileList.size();
        if (selectionSize > 0) {
            double selectionTotalSize = 0;

            for (int j = 0; j < fileList.size(); j++) {

                File file = fileList.get(j);
                // For a folder, FileUtils.getFolderTree lists its directories and the regular
                // files directly in each are added; an unreadable directory, where listFiles
                // returns null, adds nothing.
                if (file.isDirectory()) {
                    List<File> list = FileUtils.getFolderTree(file, new StringBuilder(0),true, false);
                    for (int i = 0; i < list.size(); i++) {
                        File dir = list.get(i);
                        File[] files = dir.listFiles();
                        if (files != null) {
                            for (int n = 0; n < files.length; n++) {
                                if (!files[n].isDirectory()) {
                                    selectionTotalSize += files[n].length();
                                }
                            }
                        }
                    }
                } else {
                    selectionTotalSize += file.length();
                }
            }
            // For example three selected files shown as "[ 3 / " plus the readable total and " ]".
            selectionInfo.setText("[ " + selectionSize + " / " + FileUtils.getReadableSize(selectionTotalSize) + " ]");
            selectionInfo.setVisibility(View.VISIBLE);
        } else {
            selectionInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a fresh screen in go mode for the chosen category and finishes this one, so
     * categories do not stack up.
     */
    private void openFilesActivity(String type) {
        Intent intent = new Intent(activity, FilesActivity.class);
        intent.putExtra(TYPE_KEY, type);
        intent.putExtra(IS_GO_KEY, "1");
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Stores viewType under the current category; an unknown category saves nothing new but still
     * calls save.
     */
    private void saveViewType() {
        Preference preference = PreferenceManager.getInstance().get();
        if ("photo".equals(type)) {
            preference.setViewTypePhoto(viewType);
        } else if ("music".equals(type)) {
            preference.setViewTypeAudio(viewType);
        } else if ("video".equals(type)) {
            preference.setViewTypeVideo(viewType);
        } else if ("document".equals(type)) {
            preference.setViewTypeDocument(viewType);
        } else if ("downloads".equals(type)) {
            preference.setViewTypeDownload(viewType);
        } else if ("apps".equals(type)) {
            preference.setViewTypeApk(viewType);
        }
        PreferenceManager.getInstance().save();
    }

    /**
     * Stores orderType under the current category, like saveViewType.
     */
    private void saveOrderType() {
        Preference preference = PreferenceManager.getInstance().get();
        if ("photo".equals(type)) {
            preference.setOrderTypePhoto(orderType);
        } else if ("music".equals(type)) {
            preference.setOrderTypeAudio(orderType);
        } else if ("video".equals(type)) {
            preference.setOrderTypeVideo(orderType);
        } else if ("document".equals(type)) {
            preference.setOrderTypeDocument(orderType);
        } else if ("downloads".equals(type)) {
            preference.setOrderTypeDownload(orderType);
        } else if ("apps".equals(type)) {
            preference.setOrderTypeApk(orderType);
        }
        PreferenceManager.getInstance().save();
    }

    /**
     * Reorders the adapter's current list, which may be the filtered one, by orderType and
     * redraws.
     */
    private void orderFileList() {

        List<File> files = fileListAdapter.getFiles();

        boolean ignoreCase = false;
        // Apps lists hold MyFileName entries; for them the name orders 1 and 2 ignore case, while
        // date orders and other lists use the plain order.
        if (files.size() > 0 && files.get(0) instanceof MyFileName) {
            if (orderType == 1 || orderType == 2) {
                ignoreCase = true;
            }
        }

        if (ignoreCase) {
            FileUtils.order(files, orderType, true);
        } else {
            FileUtils.order(files, orderType);
        }

        fileListAdapter.setFiles(files);
        fileListAdapter.notifyDataSetChanged();
    }

    /**
     * Applies the filter field: stores the upper-cased trimmed text, filters the full list, orders
     * the result and refreshes counts, icons and the send button.
     */
    private void setFilterText() {
        filterText = filterEditText.getText().toString();
        if (filterText != null) {
            filterText = filterText.toUpperCase().trim();
        }
        hasFilterText = !Miscellaneous.isEmpty(filterText);
        fileListAdapter.setFilterText(filterText);
        // The adapter is reset to the full list first so the filter runs over every file, not over
        // the result of an earlier filter.
        fileListAdapter.setFiles(files);
        // With a blank filter this is the full files list itself, not null.
        filesFiltered = getFiles2Show();
        fileListAdapter.setFiles(filesFiltered);
        // Ordering runs on the list just handed to the adapter, so the filtered result is sorted
        // too.
        orderFileList();
        updateVisibilityFileListActions();
        setFilterIcon();
        showFilesNumberInfo(getFiles2Show());
        // The send button follows the adapter's selection, which the filter does not change.
        if (fileListAdapter.getSelectedFiles().isEmpty()) {
            hideSendFilesIcon(false);
        } else {
            showSendFilesIcon();
        }
    }

    /**
     * Drops all filter state, puts the full list back into the adapter, reorders it and empties
     * the field.
     */
    private void clearFilterText() {
        filterText = null;
        hasFilterText = false;
        filesFiltered = null;
        fileListAdapter.setFilterText(filterText);
        fileListAdapter.setFiles(files);
        orderFileList();
        filterEditText.setText(null);
        updateVisibilityFileListActions();
        setFilterIcon();
        showFilesNumberInfo(files);
        if (fileListAdapter.getSelectedFiles().isEmpty()) {
            hideSendFilesIcon(false);
        } else {
            showSendFilesIcon();
        }
    }

    /**
     * The left icon shows a close symbol while a filter is active, which the touch handler in
     * setLayout uses as the clear button; otherwise it shows the filter icon.
     */
    private void setFilterIcon() {
        if (hasFilterText) {
            filterEditText.setCompoundDrawablesWithIntrinsicBounds(MyResources.getDrawable("close", activity), 0, 0, 0);
        } else {
            filterEditText.setCompoundDrawablesWithIntrinsicBounds(MyResources.getDrawable("filter_list", activity), 0, 0, 0);
        }
    }

    /**
     * Shows the count of the given list and its total size from FileUtils.getTotalSize, hiding the
     * size for an empty list.
     */
    private void showFilesNumberInfo(List<File> files2Show) {

        currentPathNumberOfFiles.setText(files2Show.size() + " " + MyResources.getString("file_browser_files", activity));

        if (files2Show.size() == 0) {
            currentPathSize.setVisibility(View.GONE);
        } else {
            currentPathSize.setVisibility(View.VISIBLE);
            currentPathSize.setText(FileUtils.getReadableSize(FileUtils.getTotalSize(files2Show)));
        }
    }

    /**
     * Filters the adapter's current list by a case-insensitive substring match, or returns the
     * full files list when no filter text is set.
     */
    private List<File> getFiles2Show() {
        boolean ignoreCase = false;
        if (fileListAdapter.getFiles().size() > 0 && fileListAdapter.getFiles().get(0) instanceof MyFileName) {
            if (orderType == 1 || orderType == 2) {
                ignoreCase = true;
            }
        }

        // With no filter text the full list is returned as is, even if the adapter holds something
        // else.
        List<File> files2Show = files;

        if (hasFilterText) {
            List<File> filteredFiles = new ArrayList<>();
            for (int i = 0; i < fileListAdapter.getFiles().size(); i++) {
                if (ignoreCase) {
                    MyFileName file = (MyFileName) fileListAdapter.getFiles().get(i);
                    // Apps in name order match on their display title, everything else on the file
                    // name; for example filter "IMG" matches "img_01.jpg", as both sides are
                    // upper-cased.
                    if (file.getMyName().toUpperCase().contains(filterText)) {
                        filteredFiles.add(file);
                    }
                } else {
                    File file = fileListAdapter.getFiles().get(i);
                    if (file.getName().toUpperCase().contains(filterText)) {
                        filteredFiles.add(file);
                    }
                }
            }
            files2Show = filteredFiles;
        }
        return files2Show;
    }
}
