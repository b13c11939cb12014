/*
 * Runs the work for notification buttons and internal broadcasts on the JobIntentService worker
 * thread, choosing a branch by the intent's action string. Most branches parse a notification id
 * extra, clear that notification, then pass the rest to the file sender or receiver, clipboard,
 * message or notification managers. File, clipboard, send-files and keep-alive actions are checked
 * first and are never limited. Every other action passes a free-version gate that counts uses in
 * Utils.actionsExecuted. Afterwards the notification shade is collapsed unless closePendingIntent
 * was cleared or the action is a keep-alive one, and any exception is logged by the outer catch.
 */
package net.telrovex.autostart;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.JobIntentService;
import androidx.core.app.RemoteInput;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.file.FileUtils;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.fenletix.various.NotificationUtils;
import net.fenletix.various.Share;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.NotificationReplyActivity;
import net.telrovex.clipboard.ClipboardManager;
import net.telrovex.device.DeviceManager;
import net.telrovex.file.FileReceiverManager;
import net.telrovex.file.FileSenderManager;
import net.telrovex.keepalive.KeepAliveService;
import net.telrovex.message.MessageManager;
import net.telrovex.notification.NotificationReceiverManager;
import net.telrovex.utils.UriUtils;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;

public final class MyBroadcastServiceDigester extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        // Cleared only by the inline-reply branch, which then skips the shade collapse at the end.
        boolean closePendingIntent = true;
        try {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals("my_broadcast_send_file_cancel")) {
                String fileId = intent.getStringExtra("file_id");
                // File-transfer and clipboard actions read the id from notification_id as a
                // string. A missing or non-numeric value makes parseInt throw, so the outer catch
                // logs it and the cancel below is never reached.
                int notificationId = Integer.parseInt(intent.getStringExtra("notification_id"));
                NotificationUtils.clean(getApplicationContext(), "net.telrovex", notificationId);
                FileSenderManager.getInstance().cancel(fileId);
            } else if (intent.getAction().equals("my_broadcast_file_close")) {
                int notificationId = Integer.parseInt(intent.getStringExtra("notification_id"));
                NotificationUtils.clean(getApplicationContext(), "net.telrovex", notificationId);
            } else if (intent.getAction().equals("my_broadcast_receive_file_cancel")) {
                String fileId = intent.getStringExtra("file_id");
                int notificationId = Integer.parseInt(intent.getStringExtra("notification_id"));
                NotificationUtils.clean(getApplicationContext(), "net.telrovex", notificationId);
                // Cancelling and rejecting an incoming file both end in reject.
                FileReceiverManager.getInstance().reject(fileId);
            } else if (intent.getAction().equals("my_broadcast_receive_file_accept")) {
                String fileId = intent.getStringExtra("file_id");
                int notificationId = Integer.parseInt(intent.getStringExtra("notification_id"));
                NotificationUtils.clean(getApplicationContext(), "net.telrovex", notificationId);
                FileReceiverManager.getInstance().accept(fileId);
            } else if (intent.getAction().equals("my_broadcast_receive_file_reject")) {
                String fileId = intent.getStringExtra("file_id");
                int notificationId = Integer.parseInt(intent.getStringExtra("notification_id"));
                NotificationUtils.clean(getApplicationContext(), "net.telrovex", notificationId);
                FileReceiverManager.getInstance().reject(fileId);
            } else if (intent.getAction().equals("my_broadcast_file_open")) {
                // Open, share and folder actions have their own try. A missing handler app
                // (ActivityNotFoundException) is dropped silently, other errors are logged, and
                // the shade is still collapsed afterwards.
                try {
                    String path = intent.getStringExtra("file_path");
                    int notificationId = Integer.parseInt(intent.getStringExtra("notification_id"));
                    NotificationUtils.clean(getApplicationContext(), "net.telrovex", notificationId);
                    Share.uri(path, null, Intent.ACTION_VIEW, getApplicationContext());
                } catch (ActivityNotFoundException ignore) {
                } catch (Throwable e1) {
                    MyLog.e(MyBroadcastServiceDigester.class.getName(), "onHandleWork", e1);
                }
            } else if (intent.getAction().equals("my_broadcast_file_share")) {
                try {
                    String path = intent.getStringExtra("file_path");
                    int notificationId = Integer.parseInt(intent.getStringExtra("notification_id"));
                    NotificationUtils.clean(getApplicationContext(), "net.telrovex", notificationId);
                    // Sharing needs a live Activity from ActivityBroker. With none, the
                    // notification is still cleared but nothing is shared.
                    Activity activity = ActivityBroker.getInstance().getActivity();
                    if (activity != null) {
                        Utils.shareUri(path, MyResources.getString("app_name", activity), Intent.ACTION_SEND, activity);
                    }
                } catch (ActivityNotFoundException ignore) {
                } catch (Throwable e1) {
                    MyLog.e(MyBroadcastServiceDigester.class.getName(), "onHandleWork", e1);
                }
            } else if (intent.getAction().equals("my_broadcast_folder_open")) {
                try {
                    String path = intent.getStringExtra("file_path");
                    int notificationId = Integer.parseInt(intent.getStringExtra("notification_id"));
                    NotificationUtils.clean(getApplicationContext(), "net.telrovex", notificationId);
                    Utils.openFolderIntent(path, getApplicationContext());
                } catch (ActivityNotFoundException ignore) {
                } catch (Throwable e1) {
                    MyLog.e(MyBroadcastServiceDigester.class.getName(), "onHandleWork", e1);
                }
            } else if (intent.getAction().equals("my_broadcast_file_retry")) {
                try {
                    String path = intent.getStringExtra("file_path");
                    String deviceId = intent.getStringExtra("receiver_device_id");
                    // The toast shows the path and the device name before the notification is
                    // cleared and the file is resent.
                    MyInfo.showToast4Looper("retry: " + path + "\n" + DeviceManager.getInstance().getDeviceName(deviceId), getApplicationContext());
                    int notificationId = Integer.parseInt(intent.getStringExtra("notification_id"));
                    NotificationUtils.clean(getApplicationContext(), "net.telrovex", notificationId);
                    File file = new File(path);
                    List<String> devices = new ArrayList<>();
                    devices.add(deviceId);
                    // A retry resends one file to the one recorded device, so it is counted as
                    // file 1 of 1.
                    FileSenderManager.getInstance().send(file, devices, 1, 1);
                } catch (Throwable e1) {
                    MyLog.e(MyBroadcastServiceDigester.class.getName(), "onHandleWork", e1);
                }
            } else if (intent.getAction().equals("my_broadcast_clipboard_accept")) {
                String clipboardText = intent.getStringExtra("clipboardText");
                int notificationId = Integer.parseInt(intent.getStringExtra("notification_id"));
                NotificationUtils.clean(getApplicationContext(), "net.telrovex", notificationId);
                ClipboardManager.getInstance().set(clipboardText);
            } else if (intent.getAction().equals("my_broadcast_clipboard_reject")) {
                int notificationId = Integer.parseInt(intent.getStringExtra("notification_id"));
                NotificationUtils.clean(getApplicationContext(), "net.telrovex", notificationId);
            } else if ("my_broadcast_send_files".equals(intent.getAction())) {
                // files holds URI strings and devices holds target device ids. A missing files
                // list makes size() throw into the outer catch.
                List<String> filePaths = intent.getStringArrayListExtra("files");
                ArrayList<String> devices = intent.getStringArrayListExtra("devices");
                // Each file is sent with its 1-based position and the total; for example, three
                // URIs give (1,3), (2,3) and (3,3).
                for (int k = 0; k < filePaths.size(); k++) {
                    Uri uri = Uri.parse(filePaths.get(k));
                    File file = UriUtils.uri2File(getApplicationContext(), uri);
                    // URIs that map to a local File are sent as a file. Otherwise the content is
                    // streamed through the content resolver, with the name and size looked up from
                    // the URI.
                    if (file != null) {
                        FileSenderManager.getInstance().send(file, devices, k + 1, filePaths.size());
                    } else {
                        String fileName = FileUtils.getFileNameFromUri(getApplicationContext(), uri);
                        // A URI whose name can't be read is skipped, but k still advances, so the
                        // total still counts it.
                        if (fileName != null) {
                            String fileSize = FileUtils.getFileSizeFromUri(getApplicationContext(), uri);
                            FileSenderManager.getInstance().send(null, getApplicationContext().getContentResolver().openInputStream(uri),
                                    fileName, fileSize, devices, k + 1, filePaths.size());
                        }
                    }
                }
            } else if ("my_broadcast_keep_alive_start".equals(intent.getAction())) {
                // Keep-alive start and stop are forwarded to KeepAliveService and bypass both the
                // gate and the counter.
                KeepAliveService.doIt("keep_alive_show", getApplicationContext(), true);
            } else if ("my_broadcast_keep_alive_stop".equals(intent.getAction())) {
                KeepAliveService.doIt("keep_alive_close", getApplicationContext(), true);
            } else if (!VersionUtils.isProVersion(getApplicationContext()) && Utils.actionsExecuted >= 2) {
                // The broker's activity is cast to MainActivity; any other Activity type makes the
                // cast throw into the outer catch.
                final MainActivity activity = (MainActivity) ActivityBroker.getInstance().getActivity();
                if (activity != null) {
                    // The dialog must be shown on the UI thread. If MainActivity isn't visible, a
                    // launcher-style intent is started first, then the dialog is shown on the same
                    // activity instance.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (!activity.isVisible) {
                                    Intent i = new Intent(activity, MainActivity.class);
                                    i.setAction(Intent.ACTION_MAIN);
                                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                }
                                Utils.showSupportDialog4Premium(activity);
                            } catch (Throwable t) {
                                MyLog.notification(MyBroadcastServiceDigester.class.getSimpleName(), "ACTION", getApplicationContext(), t);
                            }
                        }
                    });
                } else {
                    // With no Activity to show a dialog on, the buy text appears as a toast
                    // instead.
                    MyInfo.showToast4Looper(MyResources.getString("device_settings_buy_text", getApplicationContext()), getApplicationContext());
                }
            } else {
                // Branches below read notificationId rather than notification_id. Copy and share
                // clear the notification only when autoClose is "1"; the others always clear it.
                if (intent.getAction().equals("my_broadcast_notification_copy")) {
                    String text = intent.getStringExtra("text");
                    String autoClose = intent.getStringExtra("autoClose");
                    ClipboardManager.getInstance().set(text);
                    if ("1".equals(autoClose)) {
                        int notificationId = Integer.parseInt(intent.getStringExtra("notificationId"));
                        NotificationUtils.clean(getApplicationContext(), "net.telrovex", notificationId);
                    }
                    MyInfo.showToast(MyResources.getString("copied_to_clipboard", getApplicationContext()), getApplicationContext());
                } else if (intent.getAction().equals("my_broadcast_notification_share")) {
                    String text = intent.getStringExtra("text");
                    String autoClose = intent.getStringExtra("autoClose");
                    if ("1".equals(autoClose)) {
                        int notificationId = Integer.parseInt(intent.getStringExtra("notificationId"));
                        NotificationUtils.clean(getApplicationContext(), "net.telrovex", notificationId);
                    }
                    Share.text(text, MyResources.getString("app_name", getApplicationContext()), getApplicationContext());
                } else if (intent.getAction().equals("my_broadcast_notification_dismiss")) {
                    // Here the text extra carries the notification's own id, which is passed with
                    // deviceId to the receiver manager's dismiss.
                    String notificationMyId = intent.getStringExtra("text");
                    String deviceId = intent.getStringExtra("deviceId");
                    NotificationReceiverManager.getInstance().dismiss(notificationMyId, deviceId);
                    int notificationId = Integer.parseInt(intent.getStringExtra("notificationId"));
                    NotificationUtils.clean(getApplicationContext(), "net.telrovex", notificationId);
                } else if ("my_broadcast_notification_reply_remote".equals(intent.getAction())) {
                    String text = intent.getStringExtra("text");
                    String myId = intent.getStringExtra("myId");
                    String deviceId = intent.getStringExtra("deviceId");
                    // The reply screen is started with NEW_TASK because this is a non-Activity
                    // context. It carries the device id, the notification's id and its text.
                    Intent intent2 = new Intent(getApplicationContext(), NotificationReplyActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent2.putExtra("deviceId", deviceId);
                    intent2.putExtra("notificationMyId", myId);
                    intent2.putExtra("notificationText", text);
                    getApplicationContext().startActivity(intent2);
                    int notificationId = Integer.parseInt(intent.getStringExtra("notificationId"));
                    NotificationUtils.clean(getApplicationContext(), "net.telrovex", notificationId);
                } else if (intent.getAction().startsWith("my_broadcast_notification_action_remote")) {
                    String text = intent.getStringExtra("text");
                    String myId = intent.getStringExtra("myId");
                    String deviceId = intent.getStringExtra("deviceId");
                    NotificationReceiverManager.getInstance().action(text, myId, deviceId);
                    int notificationId = Integer.parseInt(intent.getStringExtra("notificationId"));
                    NotificationUtils.clean(getApplicationContext(), "net.telrovex", notificationId);
                } else if ("my_broadcast_notification_reply_text".equals(intent.getAction())) {
                    closePendingIntent = false;
                    int notificationId = Integer.parseInt(intent.getStringExtra("notificationId"));
                    String deviceId = intent.getStringExtra("deviceId");
                    // The typed reply arrives through RemoteInput under key_text_reply. The
                    // notification is cleared before sending, and an empty reply sends nothing.
                    Bundle resultsFromIntent = RemoteInput.getResultsFromIntent(intent);
                    NotificationUtils.clean(getApplicationContext(), "net.telrovex", notificationId);
                    if (resultsFromIntent != null) {
                        String replyText = resultsFromIntent.getCharSequence("key_text_reply").toString();
                        if (!Miscellaneous.isEmpty(replyText)) {
                            MessageManager.getInstance().send(replyText, deviceId);
                        }
                    }
                }
                // Incremented for every action reaching this else, including one that matches none
                // of the branches above.
                Utils.actionsExecuted++;
            }
            // collapse the notification shade, except for keep-alive and inline reply actions
            if (closePendingIntent) {
                if (!("my_broadcast_keep_alive_start".equals(intent.getAction())
                        || "my_broadcast_keep_alive_stop".equals(intent.getAction()))) {
                    if (!"my_broadcast_notification_reply_text".equals(intent.getAction())) {
                        try {
                            // Broadcasting ACTION_CLOSE_SYSTEM_DIALOGS collapses the shade. Any
                            // failure is ignored so the work still completes.
                            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        } catch (Throwable ignore) {
                        }
                    }
                }
            }
        } catch (Throwable t) {
            MyLog.e(MyBroadcastServiceDigester.class.getName(), "onHandleWork", t);
        }
    }
}
