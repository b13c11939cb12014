/*
 * Shows a popup that warns about the hotspot and offers the system hotspot settings. On API 26 and
 * later it first asks, through the base PermissionsActivity, for coarse location. When
 * permissionsEnd runs and nothing is missing, it turns on a local hotspot and closes the popup.
 * The buttons close the popup, with OK opening Android settings first, and a switch records
 * whether those settings should be opened.
 */
package net.telrovex.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.appcompat.widget.SwitchCompat;

import net.fenletix.activity.PermissionsActivity;
import net.fenletix.various.MyResources;
import net.fenletix.various.TopExceptionHandler;
import net.telrovex.autostart.Startup;
import net.telrovex.network.WifiHotspot;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.MyLanguage;

public final class HotspotWarnActivity extends PermissionsActivity {
    private final String[] permissions = {"android.permission.ACCESS_COARSE_LOCATION"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Startup.getInstance().init(getApplicationContext());
        MyLanguage.set(this);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Replaces the default uncaught-exception handler for the whole process, not just this
        // activity.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        setContentView(MyResources.getLayout("hotspot_warn_popup", this));
        // Touches outside the popup do not dismiss it; only the buttons do.
        setFinishOnTouchOutside(false);

        if (Build.VERSION.SDK_INT >= 26) {
            obtainPermissions(permissions);
        }

        setLayout();
    }

    private void setLayout() {
        final Context context = getApplicationContext();

        ((ImageButton) findViewById(MyResources.getId("close", this))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HotspotWarnActivity.this.finish();
            }
        });

        ((Button) findViewById(MyResources.getId("ok", this))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiHotspot.openAndroidSettings(context, false);
                HotspotWarnActivity.this.finish();
            }
        });

        ((Button) findViewById(MyResources.getId("cancel", this))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HotspotWarnActivity.this.finish();
            }
        });

        SwitchCompat openAndroidSettingsSwitch = findViewById(MyResources.getId("openAndroidSettingsSwitch", this));
        openAndroidSettingsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Writes the switch state directly into the Setting object held by SettingManager.
                SettingManager.getInstance().get().setOpenAndroidHotspotSettings(b);
            }
        });

    }

    @Override
    protected void permissionsEnd() {

        // If any listed permission is still missing, the popup stays open.
        if (Build.VERSION.SDK_INT >= 26) {
            if (getMissingPermission(permissions) == null) {
                WifiHotspot.turnOnLocalHotspot(getApplicationContext());
                finish();
            }
        }
    }
}
