/*
 * Builds and drives the main screen's side drawer: init() looks up the drawer views through the
 * activity held by ActivityBroker and wires each row either to a named action on MainActivityModel
 * or to a web page, a share or an SD-card permission request. Nearly every listener then closes
 * the drawer. The other public methods are later entry points that look the views up again each
 * time, so they depend on the same activity still being current. The collapsed state of the
 * file-browse section is stored in Preference, so it survives restarts.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.util.List;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.file.Sdcard;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.network.NetworkUtils;
import net.telrovex.setting.Preference;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;

/**
 * Holds no fields; every method fetches the current activity from ActivityBroker on each call.
 */
public final class MainDrawerModel {

    public MainDrawerModel() {
    }

    /**
     * Assumes the current activity has already inflated a layout containing all these ids and that
     * its model is a MainActivityModel; findViewById returns null for a missing view, and the
     * setOnClickListener that follows would then throw.
     */
    public void init() {
        Activity activity = ActivityBroker.getInstance().getActivity();
        // Declared final so the anonymous listeners below can use it; drawerLayout and
        // drawerContainer are final and captured for the same reason.
        final MainActivityModel mainActivityModel = (MainActivityModel) ActivityBroker.getInstance().getActivityModel();
        final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(MyResources.getId("drawer_layout", activity));
        final View drawerContainer = activity.findViewById(MyResources.getId("main_drawer", activity));

        // The device name, the device icon and the settings row all send the same
        // "action_settings" command, so any of the three opens settings.
        TextView myDeviceName = (TextView) activity.findViewById(MyResources.getId("myDeviceName", activity));
        myDeviceName.setText(MyDeviceManager.getInstance().get().getName());
        myDeviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivityModel.buttonClick(null,"action_settings");
                drawerLayout.closeDrawer(drawerContainer);
            }
        });
        View deviceIcon = activity.findViewById(MyResources.getId("deviceIcon", activity));
        deviceIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivityModel.buttonClick(null,"action_settings");
                drawerLayout.closeDrawer(drawerContainer);
            }
        });
        View settingsContainer = activity.findViewById(MyResources.getId("settingsContainer", activity));
        settingsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivityModel.buttonClick(null,"action_settings");
                drawerLayout.closeDrawer(drawerContainer);
            }
        });
        View remoteControlContainer = activity.findViewById(MyResources.getId("remoteControlContainer", activity));
        remoteControlContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivityModel.buttonClick(null,"action_remote_control");
                drawerLayout.closeDrawer(drawerContainer);
            }
        });
        View inNotificationsSettingsContainer = activity.findViewById(MyResources.getId("inNotificationsSettingsContainer", activity));
        inNotificationsSettingsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivityModel.buttonClick(null,"action_in_notifications_settings");
                drawerLayout.closeDrawer(drawerContainer);
            }
        });
        TextView version = (TextView) activity.findViewById(MyResources.getId("version", activity));
        version.setText("v." + VersionUtils.getAppVersion(activity));
        version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openIntent("http://app-vendor.example/android_cl.html", activity);
                drawerLayout.closeDrawer(drawerContainer);
            }
        });
        TextView copyright = (TextView) activity.findViewById(MyResources.getId("copyright", activity));
        copyright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openIntent("http://app-vendor.example/faq.html", activity);
                drawerLayout.closeDrawer(drawerContainer);
            }
        });
        // Only the non-pro build reveals the share row; the layout decides its visibility
        // otherwise. The share listeners below are attached in both cases.
        if (!VersionUtils.isProVersion(activity)) {
            View shareAppContainer = activity.findViewById(MyResources.getId("shareAppContainer", activity));
            shareAppContainer.setVisibility(View.VISIBLE);
        }
        TextView shareApp = (TextView) activity.findViewById(MyResources.getId("shareApp", activity));
        // The text link and the common button share through the normal chooser (false); only
        // shareAppBT passes true. These three use hideDrawer(), which looks the views up again,
        // instead of the captured drawer.
        shareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp(false);
                hideDrawer();
            }
        });
        ImageButton shareAppCommon = (ImageButton) activity.findViewById(MyResources.getId("shareAppCommon", activity));
        shareAppCommon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp(false);
                hideDrawer();
            }
        });
        ImageButton shareAppBT = (ImageButton) activity.findViewById(MyResources.getId("shareAppBT", activity));
        shareAppBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp(true);
                hideDrawer();
            }
        });
        TextView privacy = (TextView) activity.findViewById(MyResources.getId("privacy", activity));
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openIntent("http://app-vendor.example/privacy.html", activity);
                drawerLayout.closeDrawer(drawerContainer);
            }
        });

        // The permission button gets a listener only on API 21 or later, when an SD card root
        // exists and no permission URI has been granted yet. Once permission is granted,
        // hideSdcardPermission() removes the container.
        if (Build.VERSION.SDK_INT >= 21 && Sdcard.getSdcardRoot(activity) != null && Sdcard.getUriFromPermission(activity) == null) {
            Button sdcardPermission = (Button) activity.findViewById(MyResources.getId("sdcardPermission", activity));
            sdcardPermission.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Sdcard.askPermission(activity);
                    hideDrawer();
                }
            });
        }
        // The arrow collapses and expands the file-browse group. The call just after it restores
        // the saved collapsed state before the group's rows are wired.
        View browseFilesArrow = activity.findViewById(MyResources.getId("browseFilesArrow", activity));
        browseFilesArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideFileBrowseContainer();
            }
        });
        setFileBrowseContainerVisibility();
        View browsePhotos = activity.findViewById(MyResources.getId("browsePhotos", activity));
        browsePhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivityModel.buttonClick(null,"action_browse_photos");
                drawerLayout.closeDrawer(drawerContainer);
            }
        });
        View browseMusic = activity.findViewById(MyResources.getId("browseMusic", activity));
        browseMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivityModel.buttonClick(null,"action_browse_music");
                drawerLayout.closeDrawer(drawerContainer);
            }
        });
        View browseVideos = activity.findViewById(MyResources.getId("browseVideos", activity));
        browseVideos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivityModel.buttonClick(null,"action_browse_videos");
                drawerLayout.closeDrawer(drawerContainer);
            }
        });
        View browseDocuments = activity.findViewById(MyResources.getId("browseDocuments", activity));
        browseDocuments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivityModel.buttonClick(null,"action_browse_documents");
                drawerLayout.closeDrawer(drawerContainer);
            }
        });
        View browseDownloads = activity.findViewById(MyResources.getId("browseDownloads", activity));
        browseDownloads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivityModel.buttonClick(null,"action_browse_downloads");
                drawerLayout.closeDrawer(drawerContainer);
            }
        });
        View browseApks = activity.findViewById(MyResources.getId("browseApks", activity));
        browseApks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivityModel.buttonClick(null,"action_browse_apk");
                drawerLayout.closeDrawer(drawerContainer);
            }
        });
        View supportApp = activity.findViewById(MyResources.getId("supportApp", activity));
        supportApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openIntent("https://app-vendor.example/faq.html?50", activity);
                drawerLayout.closeDrawer(drawerContainer);
            }
        });
        // Runs last so the IP line reflects the network at the moment the drawer is set up;
        // callers can run it again later to refresh it.
        showIP();
    }

    /**
     * Shows the local address only when it is non-empty and begins with "192.168". A null, empty
     * or differently prefixed address hides the line with GONE, so it takes no layout space.
     */
    public void showIP() {
        Activity activity = ActivityBroker.getInstance().getActivity();
        TextView myIp = (TextView) activity.findViewById(MyResources.getId("myIp", activity));
        String ip = NetworkUtils.getLocalIpAddress();
        if (!Miscellaneous.isEmpty(ip) && ip.startsWith("192.168")) {
            myIp.setVisibility(View.VISIBLE);
            myIp.setText(ip);
        } else
            myIp.setVisibility(View.GONE);
    }


    /**
     * isDrawerVisible is true as soon as any part of the drawer is on screen, including mid-slide,
     * so this also reports a drawer that is still opening or closing.
     */
    public boolean isDrawerOpen() {
        Activity activity = ActivityBroker.getInstance().getActivity();
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(MyResources.getId("drawer_layout", activity));
        return drawerLayout.isDrawerVisible(activity.findViewById(MyResources.getId("main_drawer", activity)));
    }

    public void showDrawer() {
        Activity activity = ActivityBroker.getInstance().getActivity();
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(MyResources.getId("drawer_layout", activity));
        drawerLayout.openDrawer(activity.findViewById(MyResources.getId("main_drawer", activity)));
    }

    public void hideDrawer() {
        Activity activity = ActivityBroker.getInstance().getActivity();
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(MyResources.getId("drawer_layout", activity));
        drawerLayout.closeDrawer(activity.findViewById(MyResources.getId("main_drawer", activity)));
    }

    /**
     * Unlike the other methods it tolerates a missing activity, so it can be called while no
     * activity is current, for example after the device name changes.
     */
    public void refreshDeviceName() {
        Activity activity = ActivityBroker.getInstance().getActivity();
        if (activity != null) {
            ((TextView) activity.findViewById(MyResources.getId("myDeviceName", activity))).setText(MyDeviceManager.getInstance().get().getName());
        }
    }

    public void hideSdcardPermission() {
        Activity activity = ActivityBroker.getInstance().getActivity();
        View sdcardPermissionContainer = activity.findViewById(MyResources.getId("sdcardPermissionContainer", activity));
        sdcardPermissionContainer.setVisibility(View.GONE);
    }

    /**
     * Flips the group between VISIBLE and GONE, swaps the arrow to match (down when collapsed, up
     * when expanded) and persists the new state right away with save(), so
     * setFileBrowseContainerVisibility() restores it on the next init().
     */
    private void showHideFileBrowseContainer() {
        Activity activity = ActivityBroker.getInstance().getActivity();
        ImageView browseFilesArrow = (ImageView) activity.findViewById(MyResources.getId("browseFilesArrow", activity));
        ViewGroup browseFilesContainer = (ViewGroup) activity.findViewById(MyResources.getId("browseFilesContainer", activity));
        Preference preference = PreferenceManager.getInstance().get();
        if (browseFilesContainer.getVisibility() == View.VISIBLE) {
            browseFilesContainer.setVisibility(View.GONE);
            browseFilesArrow.setImageDrawable(activity.getResources().getDrawable(MyResources.getDrawable("arrow_drop_down", activity)));
            preference.setHideMainDrawerFileBrowseContainer(true);
        } else {
            browseFilesContainer.setVisibility(View.VISIBLE);
            browseFilesArrow.setImageDrawable(activity.getResources().getDrawable(MyResources.getDrawable("arrow_drop_up", activity)));
            preference.setHideMainDrawerFileBrowseContainer(false);
        }
        PreferenceManager.getInstance().save();
    }

    /**
     * Applies the stored preference without changing it; a true flag collapses the group and shows
     * the down arrow.
     */
    private void setFileBrowseContainerVisibility() {
        Activity activity = ActivityBroker.getInstance().getActivity();
        ImageView browseFilesArrow = (ImageView) activity.findViewById(MyResources.getId("browseFilesArrow", activity));
        ViewGroup browseFilesContainer = (ViewGroup) activity.findViewById(MyResources.getId("browseFilesContainer", activity));
        boolean hide = PreferenceManager.getInstance().get().isHideMainDrawerFileBrowseContainer();
        if (hide) {
            browseFilesContainer.setVisibility(View.GONE);
            browseFilesArrow.setImageDrawable(activity.getResources().getDrawable(MyResources.getDrawable("arrow_drop_down", activity)));
        } else {
            browseFilesContainer.setVisibility(View.VISIBLE);
            browseFilesArrow.setImageDrawable(activity.getResources().getDrawable(MyResources.getDrawable("arrow_drop_up", activity)));
        }
    }

    /**
     * Scans installed applications for the package named net.telrovex and shares its installed
     * file (sourceDir) via ACTION_SEND, passing bt through to Utils.shareUri. The share only
     * happens if that file is readable and the package has a launch intent. The loop stops at the
     * first match either way, and any failure is only logged.
     */
    private void shareApp(boolean bt) {
        try {
            Activity activity = ActivityBroker.getInstance().getActivity();
            PackageManager pm = activity.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                if ("net.telrovex".equals(packageInfo.packageName)) {
                    File file = new File(packageInfo.sourceDir);
                    Intent launchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
                    if (file.canRead() && launchIntent != null) {
                        Utils.shareUri(file.getAbsolutePath(), MyResources.getString("share_app_bluetooth", activity), Intent.ACTION_SEND, activity, bt);
                    }
                    break;
                }
            }
        } catch (Throwable e) {
            MyLog.e(getClass().getName(), "shareApp", e);
        }
    }
}
