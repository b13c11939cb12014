/*
 * Wires the settings screen's buttons to their actions and runs the folder-picking, backup and
 * restore flows behind them. One shared instance holds the current activity, so init must run with
 * an activity before any click is handled. init registers a listener on each known button and then
 * hands the activity to SettingModel. A click is routed by the view's resource entry name to
 * buttonClick. That method opens other screens, writes a backup, or starts a background thread
 * that lets the user pick a file or folder, then applies the choice on the UI thread.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.text.ReplaceText;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.telrovex.maintenance.MaintenanceManager;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Utils;
import net.telrovex.utils.ViewUtils;

public final class SettingActivityModel {
    /**
     * Created eagerly as the single instance; the activity field is replaced on each init, so it
     * always refers to whichever activity called init last.
     */
    private static final SettingActivityModel instance = new SettingActivityModel();
    /**
     * Used as the log tag when a click handler throws.
     */
    private final String className = this.getClass().getName();
    private Activity activity;
    private SettingModel settingModel;

    private SettingActivityModel() {
        settingModel = new SettingModel();
    }

    public static final SettingActivityModel getInstance() {
        return instance;
    }

    /**
     * Must run before any click is handled, because every action in buttonClick, backup, restore
     * and setPath uses the stored activity.
     */
    public void init(Activity activity) {
        this.activity = activity;
        setLayout();
    }

    private void setLayout() {
        // back
        setOnButtonClick(activity.findViewById(MyResources.getId("action_settings_back", activity)));
        // notifications
        setOnButtonClick(activity.findViewById(MyResources.getId("action_notifications", activity)));
        // notifications more settings
        setOnButtonClick(activity.findViewById(MyResources.getId("notifications_more_settings", activity)));
        // windows
        setOnButtonClick(activity.findViewById(MyResources.getId("download_windows", activity)));
        // backup
        setOnButtonClick(activity.findViewById(MyResources.getId("backup", activity)));
        // restore
        setOnButtonClick(activity.findViewById(MyResources.getId("restore", activity)));
        // default path
        setOnButtonClick(activity.findViewById(MyResources.getId("defaultFolder", activity)));
        // The four typed folder rows use the same handler as the general one; their ids are the
        // tags buttonClick compares against.
        setOnButtonClick(activity.findViewById(MyResources.getId("defaultFolderPhoto", activity)));
        setOnButtonClick(activity.findViewById(MyResources.getId("defaultFolderVideo", activity)));
        setOnButtonClick(activity.findViewById(MyResources.getId("defaultFolderAudio", activity)));
        setOnButtonClick(activity.findViewById(MyResources.getId("defaultFolderDocument", activity)));
        // SettingModel is initialised after the buttons are wired, with the same activity.
        settingModel.init(activity);
    }

    /**
     * A view missing from the layout comes back null and is skipped, so a layout may leave out any
     * of these buttons without failing.
     */
    public void setOnButtonClick(View view) {
        if (view != null)
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The clicked view's resource entry name (e.g. "backup") becomes the tag, so
                    // layout ids must equal the strings tested in buttonClick; any exception from
                    // the action is logged instead of propagating out of the click.
                    buttonClick(view, view.getResources().getResourceEntryName(view.getId()));
                } catch (Throwable t) {
                    MyLog.e(className, "setOnButtonClick", t);
                }
            }
        });
    }

    /**
     * Dispatches on the tag alone; a tag matching none of the branches does nothing. Callers may
     * pass a null view and just a tag.
     */
    public void buttonClick(View view, String tag) {
        if (view == null) {
            view = activity.findViewById(MyResources.getId(tag, activity));
        }

        if ("action_settings_back".equals(tag)) {
            activity.finish();
        } else if ("action_notifications".equals(tag) || "notifications_more_settings".equals(tag)) {
            // Both the notifications button and its "more settings" row open the same
            // NotificationActivity.
            Intent intent = new Intent(activity, NotificationActivity.class);
            activity.startActivity(intent);
        } else if ("download_windows".equals(tag)) {
            // Opens the download page in whichever app handles ACTION_VIEW for that URI.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://product.example/#download"));
            activity.startActivity(intent);
        } else if ("backup".equals(tag)) {
            backup();
        } else if ("restore".equals(tag)) {
            restore();
        } else if ("defaultFolder".equals(tag)) {
            // Each folder tag passes its own type constant together with the currently stored
            // path, which becomes the picker's starting location; the five branches differ only in
            // these two values.
            setPath(SettingManager.FOLDER_DEFAULT, SettingManager.getInstance().get().getDefaultFolderPath());
        } else if ("defaultFolderPhoto".equals(tag)) {
            setPath(SettingManager.FOLDER_PHOTO, SettingManager.getInstance().get().getDefaultFolderPhotoPath());
        } else if ("defaultFolderVideo".equals(tag)) {
            setPath(SettingManager.FOLDER_VIDEO, SettingManager.getInstance().get().getDefaultFolderVideoPath());
        } else if ("defaultFolderAudio".equals(tag)) {
            setPath(SettingManager.FOLDER_AUDIO, SettingManager.getInstance().get().getDefaultFolderAudioPath());
        } else if ("defaultFolderDocument".equals(tag)) {
            setPath(SettingManager.FOLDER_DOCUMENT, SettingManager.getInstance().get().getDefaultFolderDocumentPath());
        }
    }

    public SettingModel getSettingModel() {
        return settingModel;
    }

    /**
     * Writes a backup through MaintenanceManager and reports the result in a toast; on success the
     * "$1" placeholder in the message is replaced by the backup path, on failure a fixed error
     * text is shown.
     */
    private void backup() {
        if (MaintenanceManager.getInstance().backup(activity)) {
            MyInfo.showToast(ReplaceText.replace(MyResources.getString("settings_maintenance_backup_ok", activity), "$1", MaintenanceManager.getInstance().getBackupPath(activity)), activity);
        } else {
            MyInfo.showToast(MyResources.getString("settings_maintenance_backup_on_errror", activity), activity);
        }
    }

    private void restore() {

        // Asks for confirmation first; only the positive button starts a restore, the negative
        // button just closes the dialog.
        new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity))
                .setTitle(MyResources.getString("settings_maintenance_restore", activity))
                .setMessage(MyResources.getString("settings_maintenance_restore_question", activity))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The file picker is called on a new thread, and its result is applied
                        // back on the UI thread through runOnUiThread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The picker starts in the backup folder; it is called with false,
                                // false here, whereas setPath passes true, true.
                                final String path = net.telrovex.activity.FileModel.selectFile(net.telrovex.maintenance.MaintenanceManager.getInstance().getBackupPath(activity), activity, false, false);
                                final File backupFile = new File(path);
                                // If the chosen path does not name an existing, readable file,
                                // nothing further happens and no message is shown.
                                if (((backupFile.exists()) && (backupFile.canRead())))
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean restore = MaintenanceManager.getInstance().restore(path, activity);
                                            final File backupFile = new File(path);
                                            if (restore) {
                                                MyInfo.showToast(ReplaceText.replace(MyResources.getString("settings_maintenance_restore_ok", activity), "$1", backupFile.getName()), activity);
                                                // On success every activity tracked by
                                                // ActivityBroker is finished, a new SettingActivity
                                                // is started and this one finishes, so no screen
                                                // opened before the restore stays on the stack.
                                                if (ActivityBroker.getInstance().getActivitySecond() != null)
                                                    ActivityBroker.getInstance().getActivitySecond().finish();
                                                if (ActivityBroker.getInstance().getActivity() != null)
                                                    ActivityBroker.getInstance().getActivity().finish();
                                                Intent intent = new Intent(activity, SettingActivity.class);
                                                activity.startActivity(intent);
                                                activity.finish();
                                            } else {
                                                // On failure the toast names the chosen file through
                                                // the same "$1" replacement.
                                                MyInfo.showToast(ReplaceText.replace(MyResources.getString("settings_maintenance_restore_on_errror", activity), "$1", backupFile.getName()), activity);
                                            }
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

    /**
     * type picks which of the five folder settings to change and currentPath is where the picker
     * starts; the pick runs off the UI thread and the outcome is handled on it.
     */
    private void setPath(final int type, final String currentPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String selectedPath = net.telrovex.activity.FileModel.selectFile(currentPath, activity, true, true);
                final File saveDirectory = new File(selectedPath);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a directory that Utils.canSaveOnPath accepts is stored; anything
                        // else falls to the else branch.
                        if (Utils.canSaveOnPath(saveDirectory)) {
                            Setting setting = SettingManager.getInstance().get();
                            TextView txtView = null;
                            if (type == SettingManager.FOLDER_DEFAULT) {
                                setting.setDefaultFolderPath(selectedPath);
                                txtView = (TextView) activity.findViewById(MyResources.getId("defaultFolderPath", activity));
                            } else if (type == SettingManager.FOLDER_PHOTO) {
                                setting.setDefaultFolderPhotoPath(selectedPath);
                                txtView = (TextView) activity.findViewById(MyResources.getId("defaultFolderPhotoPath", activity));
                            } else if (type == SettingManager.FOLDER_VIDEO) {
                                setting.setDefaultFolderVideoPath(selectedPath);
                                txtView = (TextView) activity.findViewById(MyResources.getId("defaultFolderVideoPath", activity));
                            } else if (type == SettingManager.FOLDER_AUDIO) {
                                setting.setDefaultFolderAudioPath(selectedPath);
                                txtView = (TextView) activity.findViewById(MyResources.getId("defaultFolderAudioPath", activity));
                            } else if (type == SettingManager.FOLDER_DOCUMENT) {
                                setting.setDefaultFolderDocumentPath(selectedPath);
                                txtView = (TextView) activity.findViewById(MyResources.getId("defaultFolderDocumentPath", activity));
                            }
                            // txtView stays null when type matches none of the five constants, and
                            // then neither the setting nor the saved state changes.
                            if (txtView != null) {
                                txtView.setText(selectedPath);
                                // The new path is persisted right after the label shows it, so the
                                // screen and the stored setting agree.
                                SettingManager.getInstance().save();
                            }
                        } else {
                            // A rejected path gives an error toast unless it is empty or equals
                            // "-1"; those two results pass silently.
                            if (!Miscellaneous.isEmpty(selectedPath) && !"-1".equals(selectedPath))
                                MyInfo.showToast(MyResources.getString("file_directory_save_error", activity), activity);
                        }
                    }
                });
            }
        }).start();

    }
}
