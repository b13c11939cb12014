/*
 * Wires up the side drawer of the file browsing screen once init receives the activity and its
 * FilesActivityModel. The browse entries forward an action string to the model's buttonClick and
 * then close the drawer. Other entries stop the server and close the activity, share the app's
 * APK, open web pages, or, for users VersionUtils reports as paid, switch between two themes. The
 * activity reference stored by init is reused by showIP, the drawer helpers and shareApp, so init
 * must run before any of them.
 */
package net.telrovex.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.util.List;

import net.fenletix.utils.Miscellaneous;
import net.fenletix.various.MyResources;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.network.NetworkUtils;
import net.telrovex.network.ServerManager;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingManager;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;

public final class FilesDrawerModel {
    /**
     * Set by init and null before that. Every helper that dereferences it needs init to have run
     * first.
     */
    private FilesActivity filesActivity;

    public void init(final FilesActivity filesActivity, final FilesActivityModel filesActivityModel) {
        this.filesActivity = filesActivity;
        // The drawer and its container are looked up once and captured by the click listeners
        // below, which close the drawer after each action.
        final DrawerLayout drawerLayout = filesActivity.findViewById(MyResources.getId("drawer_layout", filesActivity));
        final View drawerContainer = filesActivity.findViewById(MyResources.getId("files_drawer", filesActivity));
        TextView deviceName = filesActivity.findViewById(MyResources.getId("myDeviceName", filesActivity));
        // Shows the name of the device object held by MyDeviceManager.
        deviceName.setText(MyDeviceManager.getInstance().get().getName());
        filesActivity.findViewById(MyResources.getId("browsePhotos", filesActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a null view together with the action name. The browse entries below
                // differ only in this string.
                filesActivityModel.buttonClick(null, "action_browse_photos");
                drawerLayout.closeDrawer(drawerContainer);
            }
        });

        filesActivity.findViewById(MyResources.getId("browseMusic", filesActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filesActivityModel.buttonClick(null, "action_browse_music");
                drawerLayout.closeDrawer(drawerContainer);
            }
        });

        filesActivity.findViewById(MyResources.getId("browseVideos", filesActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filesActivityModel.buttonClick(null, "action_browse_videos");
                drawerLayout.closeDrawer(drawerContainer);
            }
        });

        filesActivity.findViewById(MyResources.getId("browseDocuments", filesActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filesActivityModel.buttonClick(null, "action_browse_documents");
                drawerLayout.closeDrawer(drawerContainer);
            }
        });

        filesActivity.findViewById(MyResources.getId("browseDownloads", filesActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filesActivityModel.buttonClick(null, "action_browse_downloads");
                drawerLayout.closeDrawer(drawerContainer);
            }
        });

        filesActivity.findViewById(MyResources.getId("browseApks", filesActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filesActivityModel.buttonClick(null, "action_browse_apks");
                drawerLayout.closeDrawer(drawerContainer);
            }
        });

        filesActivity.findViewById(MyResources.getId("fileBrowser", filesActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filesActivityModel.buttonClick(null, "action_file_browse");
                drawerLayout.closeDrawer(drawerContainer);
            }
        });

        filesActivity.findViewById(MyResources.getId("closeApp", filesActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the server singleton and then asks the model to close the activity. Unlike
                // the other entries, it does not close the drawer.
                ServerManager.getInstance().stop();
                filesActivityModel.closeActivity();
            }
        });

        filesActivity.findViewById(MyResources.getId("shareApp", filesActivity)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp(false);
                drawerLayout.closeDrawer(drawerContainer);
            }
        });

        // Two image buttons share the app, one with the Bluetooth flag off and one with it on.
        // Both close the drawer through hideDrawer, which looks the views up again.
        final ImageButton shareAppCommon = filesActivity.findViewById(MyResources.getId("shareAppCommon", filesActivity));
        shareAppCommon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp(false);
                hideDrawer();
            }
        });

        final ImageButton shareAppBT = filesActivity.findViewById(MyResources.getId("shareAppBT", filesActivity));
        shareAppBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApp(true);
                hideDrawer();
            }
        });

        // Only the black-theme switch depends on this flag. The support, privacy and version
        // entries are wired for every user.
        final boolean isPaid = VersionUtils.hasBoughtTY(filesActivity);
        View supportApp = filesActivity.findViewById(MyResources.getId("supportApp", filesActivity));

        supportApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openIntent("https://vendor.example/faq.html?50", filesActivity);
                drawerLayout.closeDrawer(drawerContainer);
            }
        });

        if (isPaid) {
            final Setting setting = SettingManager.getInstance().get();
            ViewGroup blackThemeContainer = filesActivity.findViewById(MyResources.getId("blackThemeContainer", filesActivity));
            blackThemeContainer.setVisibility(View.VISIBLE);
            SwitchCompat blackTheme = filesActivity.findViewById(MyResources.getId("blackThemeSwitch", filesActivity));
            // The initial state is set before the listener is attached, so showing the current
            // theme does not trigger a save and recreate.
            blackTheme.setChecked(ThemeUtils.isBlack(setting.getTheme()));
            blackTheme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SettingManager settingManager = SettingManager.getInstance();

                    // Checked selects Black_Purple and unchecked selects Indigo, so turning the
                    // switch off always lands on Indigo, whatever theme was used before.
                    if (b) {
                        settingManager.get().setTheme("Black_Purple");
                    } else {
                        settingManager.get().setTheme("Indigo");
                    }

                    // The theme is saved in both the settings store and the preference manager.
                    // recreate then rebuilds the activity, whose onCreate applies the new theme.
                    settingManager.save();
                    PreferenceManager.getInstance().saveTheme();
                    filesActivity.recreate();
                }
            });
        }

        TextView privacy = filesActivity.findViewById(MyResources.getId("privacy", filesActivity));
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openIntent("http://vendor.example/privacy.html", filesActivity);
                drawerLayout.closeDrawer(drawerContainer);
            }
        });

        TextView version = filesActivity.findViewById(MyResources.getId("version", filesActivity));
        // The label is the app version string prefixed with "v.". Tapping it opens a web page and
        // closes the drawer.
        version.setText("v." + VersionUtils.getAppVersion(filesActivity));
        version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openIntent("http://vendor.example/android_go_cl.html", filesActivity);
                drawerLayout.closeDrawer(drawerContainer);
            }
        });

        // Fills the address label once here. showIP is public and can be called again to refresh
        // it.
        showIP();
    }

    public void showIP() {
        TextView myIp = filesActivity.findViewById(MyResources.getId("myIp", filesActivity));
        String localIP = NetworkUtils.getLocalIpAddress();

        if(!Miscellaneous.isEmpty(localIP) && localIP.startsWith("192.168")) {
            myIp.setVisibility(View.VISIBLE);
            myIp.setText(localIP);
        } else {
            myIp.setVisibility(View.GONE);
        }
    }

    /**
     * isDrawerVisible also counts a drawer that is partly open or still sliding. Any failure, such
     * as a call before init, is reported as closed.
     */
    public boolean isDrawerOpen() {
        try {
            DrawerLayout drawerLayout = filesActivity.findViewById(MyResources.getId("drawer_layout", filesActivity));
            return drawerLayout.isDrawerVisible(filesActivity.findViewById(MyResources.getId("files_drawer", filesActivity)));
        } catch (Throwable th) {
            return false;
        }
    }

    public void showDrawer() {
        // Unlike isDrawerOpen, this has no catch, so it throws if init has not run.
        DrawerLayout drawerLayout = filesActivity.findViewById(MyResources.getId("drawer_layout", filesActivity));
        drawerLayout.openDrawer(filesActivity.findViewById(MyResources.getId("files_drawer", filesActivity)));
    }

    public void hideDrawer() {
        // Used by the two share image buttons. The drawer list entries close the drawer through
        // their captured views instead.
        DrawerLayout drawerLayout = filesActivity.findViewById(MyResources.getId("drawer_layout", filesActivity));
        drawerLayout.closeDrawer(filesActivity.findViewById(MyResources.getId("files_drawer", filesActivity)));
    }

    // Shares this app's own APK file, optionally over Bluetooth
    private void shareApp(boolean bluetooth) {
        PackageManager pm = filesActivity.getPackageManager();
        // Scans every installed application to find the one package whose name is checked below.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages) {

            // Only the entry whose package name equals the hard-coded name is used; every other
            // entry is skipped.
            if(!"net.telrovex.go".equals(packageInfo.packageName)) {
                continue;
            }

            // sourceDir is the path of the package's installed base APK, and that file is what
            // gets shared.
            File file = new File(packageInfo.sourceDir);
            Intent launchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);

            // The file must be readable and the package must have a launch intent; otherwise
            // nothing is shared and no message is shown.
            if (file.canRead() && (launchIntent != null)) {
                // The same share_app_bluetooth label is used in both modes, and the bluetooth flag
                // is passed through to Utils.shareUri.
                Utils.shareUri(file.getAbsolutePath(), MyResources.getString("share_app_bluetooth", filesActivity), Intent.ACTION_SEND, filesActivity, bluetooth);
            }

            // The loop stops at the first match, whether or not sharing happened. With no match,
            // the method does nothing.
            break;
        }

    }
}
