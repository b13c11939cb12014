/*
 * Pops up a small dialog listing up to five actions of a notification received from another device
 * and sends the chosen action through NotificationReceiverManager. The device id, the
 * notification's own id, its text and its actions arrive as intent extras under the keys declared
 * here.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.fenletix.various.MyResources;
import net.fenletix.various.TopExceptionHandler;
import net.telrovex.autostart.Startup;
import net.telrovex.device.DeviceManager;
import net.telrovex.notification.NotificationAction;
import net.telrovex.notification.NotificationReceiverManager;
import net.telrovex.utils.MyLanguage;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;

public final class NotificationActionsActivity extends AppCompatActivity {

    /**
     * Extra keys callers must use when building the intent that starts this activity.
     */
    public static final String DEVICE_ID_KEY = "deviceId";
    public static final String NOTIFICATION_MY_ID_KEY = "notificationMyId";
    public static final String NOTIFICATION_TEXT_KEY = "notificationText";
    public static final String NOTIFICATION_ACTIONS_KEY = "notificationActions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Startup.getInstance().init(getApplicationContext());
        MyLanguage.set(this);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        setContentView(MyResources.getLayout("notification_popup_actions", this));
        // Touching outside the popup does not dismiss it; only the close button or an executed
        // action ends it.
        setFinishOnTouchOutside(false);
        setLayout();
    }

    /**
     * The actions extra must be the serialized ArrayList of NotificationAction; a missing extra or
     * an empty list just leaves all the action buttons as the layout defines them.
     */
    private void setLayout() {
        Intent intent = getIntent();
        final String deviceId = intent.getStringExtra(DEVICE_ID_KEY);
        final String notificationMyId = intent.getStringExtra(NOTIFICATION_MY_ID_KEY);
        String notificationText = intent.getStringExtra(NOTIFICATION_TEXT_KEY);
        ArrayList<NotificationAction> notificationActions = (ArrayList<NotificationAction>) intent.getSerializableExtra(NOTIFICATION_ACTIONS_KEY);
        String deviceName = DeviceManager.getInstance().getDeviceName(deviceId);
        ((TextView) findViewById(MyResources.getId("deviceName", this))).setText(deviceName);
        ((TextView) findViewById(MyResources.getId("title", this))).setText(MyResources.getString("actions", this));
        ImageButton imageButton = (ImageButton) findViewById(MyResources.getId("close", this));
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(MyResources.getId("notificationText", this))).setText(notificationText);
        if (notificationActions != null && notificationActions.size() > 0) {
            Button actionButton;
            final NotificationActionsActivity thisActivity = this;
            for (int i = 0; i < notificationActions.size(); i++) {
                // The layout provides buttons with ids action1 to action5, so item i uses "action"
                // + (i + 1) and any action past the fifth is dropped.
                if (i == 5)
                    break;
                actionButton = (Button) findViewById(MyResources.getId("action" + ((i + 1)), this));
                final String actionText = notificationActions.get(i).getText();
                actionButton.setText(actionText);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // actionsExecuted is a static counter in Utils, shared by every instance.
                        // In a non-pro build, once two actions have run (the counter is 2), each
                        // later tap shows the premium dialog instead. Only an executed action
                        // increments the counter and closes the popup.
                        if (!VersionUtils.isProVersion(getApplicationContext()) && Utils.actionsExecuted >= 2) {
                            Utils.showSupportDialog4Premium((Activity) thisActivity);
                        } else {
                            NotificationReceiverManager.getInstance().action(actionText, notificationMyId, deviceId);
                            Utils.actionsExecuted++;
                            finish();
                        }
                    }
                });
            }
        }
    }

}
