package net.telrovex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.fenletix.utils.Miscellaneous;
import net.fenletix.various.MyResources;
import net.fenletix.various.TopExceptionHandler;
import net.telrovex.autostart.Startup;
import net.telrovex.device.DeviceManager;
import net.telrovex.notification.NotificationReceiverManager;
import net.telrovex.utils.MyLanguage;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;

/**
 * A popup to type a reply to a notification received from a device. It reads the device id,
 * notification id and text from the intent extras named by the keys below, like
 * NotificationActionsActivity.
 */
public final class NotificationReplyActivity extends AppCompatActivity {

    public static final String DEVICE_ID_KEY = "deviceId";
    public static final String NOTIFICATION_MY_ID_KEY = "notificationMyId";
    public static final String NOTIFICATION_TEXT_KEY = "notificationText";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Startup.getInstance().init(getApplicationContext());
        MyLanguage.set(this);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        setContentView(MyResources.getLayout("notification_popup_reply", this));
        // Touching outside the popup does not dismiss it, so a half-typed reply is not lost. Only
        // the close button or a sent reply does.
        setFinishOnTouchOutside(false);
        setLayout();
    }

    private void setLayout() {
        Intent intent = getIntent();
        final String deviceId = intent.getStringExtra(DEVICE_ID_KEY);
        final String notificationMyId = intent.getStringExtra(NOTIFICATION_MY_ID_KEY);
        String notificationText = intent.getStringExtra(NOTIFICATION_TEXT_KEY);
        String deviceName = DeviceManager.getInstance().getDeviceName(deviceId);
        ((TextView) findViewById(MyResources.getId("deviceName", this))).setText(deviceName);
        ((TextView) findViewById(MyResources.getId("title", this))).setText(MyResources.getString("reply", this));
        ImageButton imageButton = (ImageButton) findViewById(MyResources.getId("close", this));
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(MyResources.getId("notificationText", this))).setText(notificationText);
        final EditText replyText = (EditText) findViewById(MyResources.getId("replyText", this));
        final NotificationReplyActivity thisActivity = this;
        Button replySend = (Button) findViewById(MyResources.getId("replySend", this));
        replySend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String reply = replyText.getText().toString();
                // An empty reply is not sent and the popup stays open.
                if (Miscellaneous.isEmpty(reply)) {
                    return;
                }
                // Same limit as NotificationActionsActivity: without pro, the shared counter
                // allows two executed actions per process, then the support dialog shows instead.
                if (!VersionUtils.isProVersion(getApplicationContext()) && Utils.actionsExecuted >= 2) {
                    Utils.showSupportDialog4Premium((Activity) thisActivity);
                } else {
                    // Sent from its own thread, because it may wait for the manager and uses
                    // the network.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            NotificationReceiverManager.getInstance().reply(reply, notificationMyId, deviceId);
                        }
                    }).start();
                    Utils.actionsExecuted++;
                    finish();
                }
            }
        });
    }

}
