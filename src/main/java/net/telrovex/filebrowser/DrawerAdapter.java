/*
 * Binds the file browser's drawer bookmarks, one map of string keys and values per row, to
 * RecyclerView rows. It reads the map keys defined in FileBrowserDrawerModel to set the icon,
 * title, disk space figures and divider. Each view holder keeps the bound row's File and type. On
 * a click it asks the activity's files model to show a folder, the installed apps or every file of
 * a type, then closes the drawer.
 */
package net.telrovex.filebrowser;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import net.fenletix.file.FileUtils;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.activity.FileBrowserActivity;

public final class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder> {

    /**
     * Class name passed to MyLog.notification so reported errors name this adapter.
     */
    private final String className = DrawerAdapter.class.getName();
    /**
     * Kept by reference, not copied; FileBrowserDrawerModel passes its own list and fills it after
     * the adapter is created, so getItemCount and binding see those rows.
     */
    private List<HashMap<String, String>> bookmarks;
    private FileBrowserActivity activity;

    public DrawerAdapter(List<HashMap<String, String>> bookmarks, FileBrowserActivity activity) {
        this.bookmarks = bookmarks;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }

    @Override
    public DrawerAdapter.DrawerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The row layout and every view id are looked up by name through MyResources; attachToRoot
        // is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(activity).inflate(MyResources.getLayout("file_browser_drawer_row", activity), viewGroup, false);
        return new DrawerViewHolder(v, activity);
    }

    @Override
    public void onBindViewHolder(DrawerViewHolder holder, int position) {

        try {
            HashMap<String, String> bookmark = bookmarks.get(position);

            // A row without a path, such as the apps row or a "show all of a type" row, leaves
            // holder.file null; those rows are handled by type on click.
            String path = bookmark.get(FileBrowserDrawerModel.PATH_KEY);
            if (path != null) {
                holder.file = new File(path);
            } else {
                holder.file = null;
            }
            String image = bookmark.get(FileBrowserDrawerModel.IMAGE_KEY);
            // Rows without an image name fall back to the drawable named "file_browser_empty_sub".
            if (image!=null)
                holder.image.setImageDrawable(activity.getResources().getDrawable(MyResources.getDrawable(image, activity)));
            else
                holder.image.setImageDrawable(activity.getResources().getDrawable(MyResources.getDrawable("file_browser_empty_sub", activity)));
            holder.name.setText(bookmark.get(FileBrowserDrawerModel.NAME_KEY));
            holder.type = bookmark.get(FileBrowserDrawerModel.SPECIAL_TYPE_KEY);

            // Only disk rows show free and total space. Any other row hides the size block,
            // because a recycled holder may still show a disk row's values.
            if (holder.type != null && FileBrowserDrawerModel.SPECIAL_TYPE_DISK.equals(holder.type)) {
                File diskPath = new File(path);
                holder.spaceFree.setText(FileUtils.getReadableSize(diskPath.getFreeSpace()));
                holder.spaceTotal.setText(FileUtils.getReadableSize(diskPath.getTotalSpace()));
                if (diskPath.getTotalSpace()!=0) {
                    // Integer arithmetic rounds down: 25 GB free of 100 GB gives 25, and 33.9%
                    // shows as "(33%)". Multiplying before dividing keeps the precision, and the
                    // check above skips the division when the total is zero.
                    long freePercent = (diskPath.getFreeSpace() * 100) / diskPath.getTotalSpace();
                    holder.spacePercent.setText("(" + freePercent +"%)");
                } else
                    holder.spacePercent.setText("");
                holder.sizeContainer.setVisibility(View.VISIBLE);
            } else {
                holder.sizeContainer.setVisibility(View.GONE);
            }

            // The divider shows only on rows whose has_sub value is missing or "0", which the
            // drawer model sets on the two storage rows. Every other value hides it.
            String hasSub = bookmark.get(FileBrowserDrawerModel.HAS_SUB_ACTION_KEY);
            if (hasSub == null || FileBrowserDrawerModel.HAS_SUB_ACTION_NO_VALUE.equals(hasSub)) {
                holder.bottomLine.setVisibility(View.VISIBLE);
            } else {
                holder.bottomLine.setVisibility(View.GONE);
            }

        } catch (Throwable t) {
            // Any error while binding is reported instead of thrown, so one bad bookmark does not
            // stop the list from drawing. Views set before the error keep their new values.
            MyLog.notification(className, "onBindViewHolder", activity, t);
        }

    }


    /* -------------------------------- */
    /* class DrawerViewHolder */
    /* -------------------------------- */

    public class DrawerViewHolder extends RecyclerView.ViewHolder {
        /**
         * file and type are rewritten on each bind. The click listener is created once per holder
         * and reads them at click time, so it always acts on the row bound last.
         */
        File file;
        String type;
        View itemView;
        ImageView image;
        TextView name;
        View bottomLine;
        View sizeContainer;
        TextView spaceFree;
        TextView spaceTotal;
        TextView spacePercent;

        DrawerViewHolder(View itemView, final FileBrowserActivity activity) {
            super(itemView);
            this.itemView = itemView;
            image = (ImageView) itemView.findViewById(MyResources.getId("image", activity));
            name = (TextView) itemView.findViewById(MyResources.getId("name", activity));
            bottomLine = itemView.findViewById(MyResources.getId("bottomLine", activity));
            sizeContainer = itemView.findViewById(MyResources.getId("sizeContainer", activity));
            spaceFree = (TextView) itemView.findViewById(MyResources.getId("spaceFree", activity));
            spaceTotal = (TextView) itemView.findViewById(MyResources.getId("spaceTotal", activity));
            spacePercent = (TextView) itemView.findViewById(MyResources.getId("spacePercent", activity));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileBrowserFilesModel fileBrowserFilesModel = activity.getModel().getFileBrowserFilesModel();
                    FileBrowserDrawerModel fileBrowserDrawerModel = activity.getModel().getFileBrowserDrawerModel();
                    // The click does nothing unless the activity's model has both the files model
                    // and the drawer model.
                    if (fileBrowserFilesModel != null && fileBrowserDrawerModel != null) {
                        // A null type marks a plain folder row and is treated like a disk row:
                        // both open file's absolute path. "apps" shows installed apps, and any
                        // other type (photo, video, music, document) is passed on to showAllFiles.
                        // Each branch clears the file selection first and closes the drawer last.
                        if (type == null || FileBrowserDrawerModel.SPECIAL_TYPE_DISK.equals(type)) {
                            fileBrowserFilesModel.unSelectFiles();
                            fileBrowserFilesModel.showFiles(file.getAbsolutePath(),false);
                            fileBrowserDrawerModel.hideDrawer();
                        } else if (FileBrowserDrawerModel.SPECIAL_TYPE_APPS.equals(type)) {
                            fileBrowserFilesModel.unSelectFiles();
                            fileBrowserFilesModel.showApps();
                            fileBrowserDrawerModel.hideDrawer();
                        } else {
                            fileBrowserFilesModel.unSelectFiles();
                            fileBrowserFilesModel.showAllFiles(type, false);
                            fileBrowserDrawerModel.hideDrawer();
                        }
                    }
                }
            });
        }
    }
}
