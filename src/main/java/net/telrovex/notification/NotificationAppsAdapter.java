/*
 * RecyclerView adapter that lists apps as MyFileName entries, each with an icon, a name and a
 * switch. The switch shows and writes NotificationManager's per-package notification setting.
 * Every list item must be a MyFileName because binding casts it. The icon comes from the APK at
 * the file's path; when none can be read, a generic file icon is shown with a short extension
 * label.
 */
package net.telrovex.notification;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import net.fenletix.file.MyFileName;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.utils.Utils;

public final class NotificationAppsAdapter extends RecyclerView.Adapter<NotificationAppsAdapter.FileViewHolder> {
    private final String className = NotificationAppsAdapter.class.getName();
    private Activity activity;
    private List<File> apps;
    private Drawable fileImage;
    public final StringBuilder forSynchronize = new StringBuilder(0);

    public NotificationAppsAdapter(List<File> apps, Activity activity) {
        this.apps = apps;
        this.activity = activity;
        // The generic icon is loaded once and shared by all rows.
        fileImage = activity.getResources().getDrawable(MyResources.getDrawable("file_mini", activity));
    }

    /**
     * Only the reference is replaced; the caller has to notify the adapter for the view to update.
     */
    public void setApps(List<File> apps) {
        this.apps = apps;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(MyResources.getLayout("activity_notification_out_apps_row", activity), parent, false);
        return new FileViewHolder(view, activity);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        try {
            // Any failure while binding, including a failed cast, is reported through
            // MyLog.notification instead of being thrown.
            MyFileName file = (MyFileName) apps.get(position);
            // The file is stored before setChecked. A recycled switch that changes state fires its
            // listener, which then writes this row's current value back for the right package.
            holder.myFileName = file;
            holder.name.setText(file.getMyName());
            setImage(file, holder);
            holder.notificationStatus.setChecked(NotificationManager.getInstance().getSetting(file.getPackageName()));
        } catch (Throwable t) {
            MyLog.notification(className, "onBindViewHolder", activity, t);
        }
    }

    private void setImage(File file, FileViewHolder holder) {
        Drawable drawable = Utils.getApkIcon(file.getAbsolutePath(), activity);
        // Holders are recycled, so an extension label left by an earlier row is hidden first.
        if (holder.fileExt != null) {
            holder.fileExt.setVisibility(View.GONE);
        }
        if (drawable != null) {
            holder.image.setImageDrawable(drawable);
        } else {
            showFileIconAndExt(file, holder);
        }
    }

    private void showFileIconAndExt(File file, FileViewHolder holder) {
        holder.image.setImageDrawable(fileImage);
        if (holder.fileExt != null) {
            String fileName = file.getName();
            String ext = null;
            try {
                int dot = fileName.lastIndexOf('.');
                // dot > 0 skips names that start with a dot, and extensions longer than three
                // characters are dropped. Example: "archive.zip" shows "zip", while "photo.jpeg"
                // shows nothing.
                if (dot > 0) {
                    ext = fileName.substring(dot + 1);
                    // only short extensions are shown
                    if (ext.length() > 3) {
                        ext = null;
                    }
                }
            } catch (Throwable t) {
                // no extension is shown
            }
            if (!Miscellaneous.isEmpty(ext)) {
                holder.fileExt.setText(ext);
                holder.fileExt.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Views are found by ids resolved by name at runtime. fileExt may be absent from the layout,
     * which is why it is null-checked elsewhere.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        ViewGroup container;
        ImageView image;
        TextView name;
        TextView fileExt;
        // cache useful objects
        MyFileName myFileName;
        SwitchCompat notificationStatus;

        FileViewHolder(View itemView, Activity activity) {
            super(itemView);
            this.itemView = itemView;
            container = ((ViewGroup) itemView.findViewById(MyResources.getId("container", activity)));
            image = ((ImageView) itemView.findViewById(MyResources.getId("image", activity)));
            name = ((TextView) itemView.findViewById(MyResources.getId("name", activity)));
            fileExt = ((TextView) itemView.findViewById(MyResources.getId("fileExt", activity)));
            notificationStatus = ((SwitchCompat) itemView.findViewById(MyResources.getId("notificationStatus", activity)));
            // Each toggle stores the setting for the package of the file currently bound to this
            // holder.
            notificationStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    NotificationManager.getInstance().setSetting(myFileName.getPackageName(), isChecked);
                }
            });
            // Tapping the icon or the name flips the switch, which then goes through the same
            // listener.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notificationStatus.setChecked(!notificationStatus.isChecked());
                }
            });
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notificationStatus.setChecked(!notificationStatus.isChecked());
                }
            });
        }

    }

}
