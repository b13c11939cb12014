/*
 * Builds and controls the file browser's side drawer. init looks up the drawer views, creates a
 * DrawerAdapter over a bookmark list this class owns, and fills that list with default rows:
 * internal and SD card storage, the public photo, movie, music, picture, document and download
 * folders, "show all" rows for photos, videos, music and documents, and installed apps. Each row
 * is a map keyed by the constants below, which DrawerAdapter reads when binding and handling
 * clicks. The class also opens and closes the drawer and returns the photo, movie and picture
 * folder paths it found.
 */
package net.telrovex.filebrowser;

import android.os.Build;
import android.os.Environment;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fenletix.file.FileUtils;
import net.fenletix.file.Sdcard;
import net.fenletix.various.MyResources;
import net.telrovex.activity.FileBrowserActivity;

public final class FileBrowserDrawerModel {
    /**
     * Row values are strings: "0" rows show a divider in DrawerAdapter and "1" rows do not.
     */
    public static final String HAS_SUB_ACTION_KEY = "has_sub";
    public static final String HAS_SUB_ACTION_NO_VALUE = "0";
    public static final String HAS_SUB_ACTION_YES_VALUE = "1";

    /**
     * The type value picks the click action in DrawerAdapter: no type or "disk" opens the row's
     * folder, "apps" shows apps, and any other type is passed on to showAllFiles.
     */
    public static final String SPECIAL_TYPE_KEY = "type";
    public static final String SPECIAL_TYPE_DISK = "disk";
    public static final String SPECIAL_TYPE_APPS = "apps";
    public static final String SPECIAL_TYPE_DOWNLOADS = "downloads";
    public static final String SPECIAL_TYPE_PHOTO_KEY = "photo";
    public static final String SPECIAL_TYPE_VIDEO_KEY = "video";
    public static final String SPECIAL_TYPE_MUSIC_KEY = "music";
    public static final String SPECIAL_TYPE_DOCUMENT_KEY = "document";

    public static final String PATH_KEY = "path";
    public static final String NAME_KEY = "name";
    public static final String IMAGE_KEY = "image";

    private FileBrowserActivity activity;
    private List<HashMap<String, String>> bookmarks;
    private RecyclerView fileBrowserDrawerRecycler;
    private DrawerAdapter drawerAdapter;
    /**
     * Kept for the getters below and set before the folder is checked for read access, so a folder
     * that gets no row can still return a path.
     */
    private File photosPath;
    private File moviesPath;
    private File picturesPath;
    private View drawerContainer;
    private DrawerLayout drawerLayout;

    public void init(FileBrowserActivity activity) {
        this.activity = activity;
        drawerLayout = (DrawerLayout) activity.findViewById(MyResources.getId("fileBrowserDrawerLayout",this.activity));
        drawerContainer = activity.findViewById(MyResources.getId("fileBrowserDrawer", activity));
        // The list must exist before the adapter is built, because the adapter keeps this same
        // list. The rows are added afterwards, once activity is set, since addRow reads titles
        // through it.
        bookmarks = new ArrayList<HashMap<String, String>>();
        drawerAdapter = new DrawerAdapter(bookmarks, this.activity);
        fileBrowserDrawerRecycler = (RecyclerView) activity.findViewById(MyResources.getId("fileBrowserDrawerRecycler", activity));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
        fileBrowserDrawerRecycler.setLayoutManager(layoutManager);
        fileBrowserDrawerRecycler.setAdapter(drawerAdapter);
        getDefaultBookmarks();
    }

    private void getDefaultBookmarks() {

        // Each group has its own try, so a failure skips only that group: a missing SD card root
        // drops just the external row. Within a group, a failure in the first addRow also skips
        // the second. Rows appear in call order.
        try {
            addRow(FileUtils.getInternalPath(), SPECIAL_TYPE_DISK, "file_browser_internal_storage_title", "storage", HAS_SUB_ACTION_NO_VALUE);
        } catch (Throwable t) {/*NOPMD*/}
        try {
            addRow(new File(Sdcard.getSdcardRoot(activity)), SPECIAL_TYPE_DISK, "file_browser_external_storage_title", "sd_storage", HAS_SUB_ACTION_NO_VALUE);
        } catch (Throwable t) {/*NOPMD*/}
        try {
            // The DCIM folder is used for the photos row and returned by getPhotosPath.
            photosPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            addRow(photosPath, null, "file_browser_photos_folder_title", "photo", HAS_SUB_ACTION_YES_VALUE);
            addRow(null, FileBrowserDrawerModel.SPECIAL_TYPE_PHOTO_KEY, "file_browser_photos_all_title", "photo_library", HAS_SUB_ACTION_YES_VALUE);
        } catch (Throwable t) {/*NOPMD*/}
        try {
            moviesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            addRow(moviesPath, null, "file_browser_movies_folder_title", "movie", HAS_SUB_ACTION_YES_VALUE);
            addRow(null, FileBrowserDrawerModel.SPECIAL_TYPE_VIDEO_KEY, "file_browser_movies_all_title", "movie_library", HAS_SUB_ACTION_YES_VALUE);
        } catch (Throwable t) {/*NOPMD*/}
        try {
            addRow(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), null, "file_browser_music_folder_title", "music", HAS_SUB_ACTION_YES_VALUE);
            addRow(null, FileBrowserDrawerModel.SPECIAL_TYPE_MUSIC_KEY, "file_browser_music_all_title", "music_library", HAS_SUB_ACTION_YES_VALUE);
        } catch (Throwable t) {/*NOPMD*/}
        try {
            picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            addRow(picturesPath, null, "file_browser_pictures_folder_title", "picture", HAS_SUB_ACTION_YES_VALUE);
        } catch (Throwable t) {/*NOPMD*/}
        try {
            // Environment.DIRECTORY_DOCUMENTS only exists from API 19. The matching "all
            // documents" row below has no folder, so it is added on every API level.
            if (Build.VERSION.SDK_INT >= 19) {
                addRow(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), null, "file_browser_documents_folder_title", "document", HAS_SUB_ACTION_YES_VALUE);
            }
        } catch (Throwable t) {/*NOPMD*/}
        try {
            addRow(null, FileBrowserDrawerModel.SPECIAL_TYPE_DOCUMENT_KEY, "file_browser_documents_all_title", "document_library", HAS_SUB_ACTION_YES_VALUE);
        } catch (Throwable t) {/*NOPMD*/}
        try {
            addRow(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), null, "file_browser_downloads_folder_title", "download", HAS_SUB_ACTION_YES_VALUE);
        } catch (Throwable t) {/*NOPMD*/}
        try {
            addRow(null, FileBrowserDrawerModel.SPECIAL_TYPE_APPS, "file_browser_installed_apps_title", "apps", HAS_SUB_ACTION_YES_VALUE);
        } catch (Throwable t) {/*NOPMD*/}
    }

    // A row is added for a readable folder, or for a special type without folder.
    private void addRow(File path, String summaryType, String titleKey, String imageName, String hasSubAction) {
        // Four cases: no folder but a type adds a row with a null path; a readable folder adds a
        // row with its absolute path; an unreadable folder or a null folder with no type adds
        // nothing. For example, an unreadable DCIM folder loses its folder row, but the "photo"
        // row that follows is still added.
        HashMap<String, String> row = new HashMap<>();
        boolean add = false;
        String rowPath = null;
        if (path==null&&summaryType!=null) {
            add = true;
        } else if (path != null) {
            if (path.canRead()) {
                add = true;
                rowPath = path.getAbsolutePath();
            }
        }
        if (add) {
            // Missing path or type values are stored as explicit nulls, which DrawerAdapter treats
            // as "no folder" and "plain folder".
            row.put(PATH_KEY, rowPath);
            row.put(NAME_KEY, MyResources.getString(titleKey, activity));
            row.put(IMAGE_KEY, imageName);
            row.put(SPECIAL_TYPE_KEY, summaryType);
            row.put(HAS_SUB_ACTION_KEY, hasSubAction);
            bookmarks.add(row);
        }
    }

    public boolean isDrawerOpen() {
        // Returns false before init instead of failing. showDrawer and hideDrawer have no such
        // check and need init to have run.
        if (drawerLayout == null)
            return false;
        return drawerLayout.isDrawerVisible(drawerContainer);
    }

    public void showDrawer() {
        // Opens the drawer view found in init, inside its DrawerLayout.
        drawerLayout.openDrawer(drawerContainer);
    }

    public void hideDrawer() {
        drawerLayout.closeDrawer(drawerContainer);
    }

    public String getPicturesPath() {
        // An empty string means init has not run or the folder lookup threw, since the field is
        // then still null.
        if (picturesPath!=null)
            return picturesPath.getAbsolutePath();
        else
            return "";
    }

    public String getPhotosPath() {
        if (photosPath!=null)
            return photosPath.getAbsolutePath();
        else
            return "";
    }

    public String getMoviesPath() {
        if (moviesPath!=null)
            return moviesPath.getAbsolutePath();
        else
            return "";
    }
}
