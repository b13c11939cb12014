/*
 * Drives a share-target screen: it reads the incoming send intent into shared text, one URI or a
 * list of file strings, and lists the known devices with the last selection restored. When the
 * share button is pressed, it sends to the chosen devices. init must run first: it stores the
 * activity, applies the version checks, parses the intent and then schedules setLayout on the UI
 * thread. The selection lives in one comma-wrapped string such as ",a,b,", which the adapter
 * changes through setSelectedDeviceIds and the send path reads. When no devices are known, a
 * background poll waits for some and rebuilds the list.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.fenletix.file.FileUtils;
import net.fenletix.text.ReplaceText;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.fenletix.various.Share;
import net.telrovex.autostart.MyBroadcastReceiver;
import net.telrovex.device.Device;
import net.telrovex.device.Device4ShareAdapter;
import net.telrovex.device.DeviceManager;
import net.telrovex.file.FileSenderManager;
import net.telrovex.message.MessageManager;
import net.telrovex.network.ScanNetworkManager;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.utils.Constants;
import net.telrovex.utils.UriUtils;
import net.telrovex.utils.VersionUtils;

public final class ShareListenerActivityModel {
    private static final String className  = ShareListenerActivityModel.class.getName();
    /**
     * Text from EXTRA_TEXT; set back to null when it names an existing file outside the app's data
     * directory, so text and file sharing don't both apply.
     */
    private String sharedText;
    /**
     * Single stream to send, taken from EXTRA_STREAM or built from a plain-text file path.
     */
    private Uri sharedUri;
    /**
     * Filled only for ACTION_SEND_MULTIPLE; entries are URI or path strings, URL-decoded when they
     * start with "file".
     */
    private List<String> sharedFiles;
    private List<Uri> sharedUris;
    /**
     * Read from the "shareDeviceId" extra; when present, setLayout selects it and starts a share
     * straight away.
     */
    private String sharedDeviceId;
    private List<Device>  devices4Share;
    private Device4ShareAdapter device4ShareAdapter;
    private RecyclerView devices4ShareRecyclerView;
    private Activity activity;
    /**
     * Comma-wrapped id list; empty or "," means nothing is selected, and
     * removeMissingSelectedDevices only matches ids with a comma on both sides.
     */
    private String selectedDeviceIds;
    /**
     * Stops a second poll thread while one is running; hasSearchedDevices makes later polls
     * restart the network scan, since the first poll relies on the scan setDevices already
     * started.
     */
    private boolean searchingDevices = false;
    private boolean hasSearchedDevices = false;
    private final StringBuilder forSynchronizeSearchDevices = new StringBuilder(0);
    private View actionShare;
    private ProgressBar waitProgressBar;

    /**
     * An expired build or one not installed from the store only shows a message, so no layout or
     * listeners are set up. A Go build that receives text closes at once, because it cannot share
     * text.
     */
    public void init(final Activity activity) {
        this.activity = activity;
        if (VersionUtils.hasExpired()) {
            VersionUtils.expiredMessage(activity);
        }
        else if (VersionUtils.notFromStore(activity)) {
            VersionUtils.notFromStoreMessage(activity);
        }
        else {
            getIntent(activity);
            if (sharedText != null && VersionUtils.isGoVersion(activity)) {
                MyInfo.showToast(MyResources.getString("share_listener_go_cant_share_text", activity), activity);
                closeActivity();
            } else {
                // The thread only posts back to the UI thread, so the layout is built on a later
                // turn of the UI loop, after init has returned.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setLayout();
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * actionShare and waitProgressBar must be assigned before the automatic share below, because
     * hideSend and showSend use these fields.
     */
    private void setLayout() {
        setDevices();
        setOnButtonClick(activity.findViewById(MyResources.getId("action_share_listener_close", activity)));
        actionShare = activity.findViewById(MyResources.getId("action_share", activity));
        setOnButtonClick(actionShare);
        waitProgressBar = (ProgressBar) activity.findViewById(MyResources.getId("waitProgressBar", activity));
        if (sharedDeviceId != null) {
            // Assigned directly, not through setSelectedDeviceIds, so the title and button state
            // set by setDevices stay as they were.
            selectedDeviceIds = sharedDeviceId;
            buttonClick(null, "action_share");
        }
    }

    /**
     * Called from setLayout and again from the poll thread once devices appear, so it must handle
     * being run a second time.
     */
    private void setDevices() {
        devices4Share = DeviceManager.getInstance().getDevices4Share();
        // Resets the selection to "," first, which hides the share button until a valid selection
        // is restored.
        setSelectedDeviceIds(",");
        if (devices4Share.size() == 0) {
            ScanNetworkManager.getInstance().start();
            activity.findViewById(MyResources.getId("devices4ShareRecycler", activity)).setVisibility(View.GONE);
            activity.findViewById(MyResources.getId("emptyTextContainer", activity)).setVisibility(View.VISIBLE);
            searchDevices();
            ((ImageButton) activity.findViewById(MyResources.getId("refreshButton", activity))).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MyInfo.showToast(MyResources.getString("refreshing", activity), activity);
                    searchDevices();
                }});
        } else {
            // Adds a pseudo device for the local user, whose id is the string form of
            // Constants.Devices4Msg.ME, only when text is shared on a non-Go build.
            if (sharedText != null && !VersionUtils.isGoVersion(activity)) {
                Device device = new Device();
                device.setId(Constants.Devices4Msg.ME.get() +"");
                device.setName(MyResources.getString(Constants.Devices4Msg.ME.getKey(), activity));
                devices4Share.add(device);
            }
            String selectedDevices = PreferenceManager.getInstance().get().getLastSelectedDeviceId4Share();
            // A stored value with no comma is treated as no selection. Doubled commas are then
            // collapsed, so ",a,,b," becomes ",a,b,".
            if (selectedDevices == null || selectedDevices.indexOf(",") == -1) selectedDevices = ",";
            while (selectedDevices.indexOf(",,") != -1) {
                selectedDevices = ReplaceText.replace(selectedDevices, ",,", ",");
            }
            // Drops stored ids that are no longer in devices4Share before the adapter sees the
            // selection.
            selectedDevices = removeMissingSelectedDevices(selectedDevices);
            setSelectedDeviceIds(selectedDevices);
            activity.findViewById(MyResources.getId("devices4ShareRecycler", activity)).setVisibility(View.VISIBLE);
            activity.findViewById(MyResources.getId("emptyTextContainer", activity)).setVisibility(View.GONE);
            // The adapter receives this model and the starting selection string.
            device4ShareAdapter =  new Device4ShareAdapter(devices4Share, selectedDeviceIds, this, activity);
            devices4ShareRecyclerView = (RecyclerView) activity.findViewById(MyResources.getId("devices4ShareRecycler", activity));
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            devices4ShareRecyclerView.setLayoutManager(layoutManager);
            devices4ShareRecyclerView.setAdapter(device4ShareAdapter);
        }
    }

    /**
     * The check and set happen under the lock, so only one caller starts a thread; the flag is
     * cleared later without the lock.
     */
    private void searchDevices() {
        synchronized (forSynchronizeSearchDevices) {
            if (searchingDevices) return;
            searchingDevices = true;
        }
        new Thread(new Runnable() {
            public void run() {
                if (hasSearchedDevices) ScanNetworkManager.getInstance().start();
                int wait = 0;
                // Polls up to 20 times at 1.5 s intervals, about 30 s in all, and stops early once
                // any device appears.
                while (DeviceManager.getInstance().getDevices4Share().size() == 0 && wait != 20) {
                    wait++;
                    try {
                        Thread.sleep(1500);
                    } catch (Throwable e) {}
                }
                // Rebuilds only when devices were found; otherwise the empty view stays and the
                // refresh button can start another poll.
                if (DeviceManager.getInstance().getDevices4Share().size() > 0) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            setDevices();
                        }
                    });
                }
                searchingDevices = false;
                hasSearchedDevices = true;
            }
        }).start();
    }

    /**
     * Clicks are routed by the view id's resource entry name, for example "action_share", so
     * buttonClick needs no view; a null view is ignored.
     */
    public void setOnButtonClick(final View v) {
        if (v == null) return;
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    buttonClick(view, view.getResources().getResourceEntryName(view.getId()));
                } catch(Throwable e) {
                    MyLog.e(className, "setOnButtonClick", e);
                }
            }
        });
    }

    /**
     * Shared text takes priority over a URI or file list. A share that reports success saves the
     * selection and closes the activity. Failure paths restore the share button through showSend,
     * and an empty or "," selection does nothing.
     */
    public void buttonClick(View v, String id) {
        if (v == null) v = activity.findViewById(MyResources.getId(id, activity));
        if ("action_share_listener_close".equals(id)) {
            closeActivity();
        } else if ("action_share".equals(id)) {
            boolean shared = false;
            if (!Miscellaneous.isEmpty(selectedDeviceIds)  && !selectedDeviceIds.equals(",")) {
                try {
                    if (!Miscellaneous.isEmpty(selectedDeviceIds)  && !selectedDeviceIds.equals(",")) {
                        if (sharedText != null) {
                            hideSend();
                            shared =  sendMessage(getSelectedDevices());
                        } else if (sharedUri != null || sharedFiles != null ) {
                            hideSend();
                            shared =  sendFileCommon(getSelectedDevices());
                        } else {
                            MyInfo.showToast(MyResources.getString("share_listener_cant_share", activity), activity);
                            showSend();
                        }
                        // The selection is saved only on success, so a failed attempt keeps the
                        // previously saved choice.
                        if (shared) {
                            PreferenceManager.getInstance().get().setLastSelectedDeviceId4Share(selectedDeviceIds);
                            PreferenceManager.getInstance().save();
                        }
                    } else {
                        MyInfo.showToast(MyResources.getString("share_listener_no_suitable_device_found", activity), activity);
                        showSend();
                    }
                } catch (Throwable e) {
                    MyLog.e(className, "buttonClick", e);
                    MyInfo.showToast(MyResources.getString("share_listener_cant_share", activity), activity);
                    showSend();
                }
            }
            if (shared) closeActivity();
        }
    }

    /**
     * Replaces the share button with the progress bar while sending; showSend reverses this on
     * failure.
     */
    private void hideSend() {
        actionShare.setVisibility(View.GONE);
        waitProgressBar.setVisibility(View.VISIBLE);
    }

    private void showSend() {
        actionShare.setVisibility(View.VISIBLE);
        waitProgressBar.setVisibility(View.GONE);
    }

    /**
     * Expands each selected id into its suitable device ids through DeviceManager, keeping the
     * local pseudo id as it is. It then removes empty entries and duplicates in place. For
     * example, ",a,b," where both expand to ["x"] yields ["x"].
     */
    private List<String> getSelectedDevices() {
        selectedDeviceIds = removeMissingSelectedDevices(selectedDeviceIds);
        String[] ids = selectedDeviceIds.split(",");
        List<String> devices = new ArrayList<String>();
        for (int i = 0; i < ids.length; i++) {
            if (Miscellaneous.isEmpty(ids[i])) continue;
            if (String.valueOf(Constants.Devices4Msg.ME.get()).equals(ids[i])) {
                devices.add(ids[i]);
            } else {
                devices.addAll(DeviceManager.getInstance().getSuitableDeviceIds(ids[i]));
            }
        }
        for (int i = 0; i < devices.size(); i++) {
            if (Miscellaneous.isEmpty(devices.get(i))) {
                devices.remove(i);
                // Steps back after a removal so the element shifted into slot i is checked too;
                // j-- below does the same.
                i--;
            }
            else {
                for (int j = i+1; j < devices.size(); j++) {
                    if (devices.get(i).equals(devices.get(j))) {
                        devices.remove(j);
                        j--;
                    }
                }
            }
        }
        return devices;
    }

    /**
     * Removes each id not present in devices4Share by replacing ",id," with ",". For example, with
     * only device a known, ",a,b," becomes ",a,".
     */
    private String removeMissingSelectedDevices(String devices) {
        String[] ids = devices.split(",");
        for (int i = 0; i < ids.length; i++) {
            if (Miscellaneous.isEmpty(ids[i])) continue;
            boolean found = false;
            for (int j = 0; j < devices4Share.size(); j++) {
                if (ids[i].equals(devices4Share.get(j).getId())) {
                    found = true;
                    break;
                }
            }
            if (!found) devices = ReplaceText.replace(devices, ("," + ids[i]+ ","), ",");
        }
        return devices;
    }

    /**
     * Sends the text to each target and returns true if any send succeeded. The "sending" toast
     * appears only when there is exactly one target.
     */
    private boolean sendMessage(List<String> devices) {
        boolean sent = false;
        boolean isSent = false;
        for (int i = 0; i < devices.size(); i++) {
                isSent = MessageManager.getInstance().send(sharedText, devices.get(i));
            if (isSent && devices.size() == 1) MyInfo.showToast(MyResources.getString("share_listener_sending_message", activity), activity);
            if (isSent) sent = true;
        }
        if (!sent) {
            MyInfo.showToast(MyResources.getString("share_listener_cant_share", activity), activity);
            showSend();
        }
        return sent;
    }

    /**
     * An empty target list shows the no-device message. A single URI is preferred over a file
     * list, and false is returned when neither is set.
     */
    private boolean sendFileCommon(List<String> devices) {
        if (devices.size() == 0) {
            MyInfo.showToast(MyResources.getString("share_listener_no_suitable_device_found", activity), activity);
            showSend();
        } else if (sharedUri != null) {
            return sendFile(devices);
        } else if (sharedFiles != null) {
            return sendFiles(devices, sharedFiles, activity);
        }
        return false;
    }

    /**
     * Keeps only the suitable ids that DeviceManager reports as online, removing the others from
     * the returned list in place.
     */
    public static List<String> getSuitableDevices(String device) {
        List<String> devices = DeviceManager.getInstance().getSuitableDeviceIds(device);
        for (int i = 0; i < devices.size(); i++) {
            if (!DeviceManager.getInstance().isDeviceOnline(devices.get(i))) {
                devices.remove(i);
                i--;
            }
        }
        return devices;
    }

    /**
     * Sends the URI as a local file when it resolves to one. Otherwise it streams it through the
     * content resolver with a name and size. A URI without a resolvable name counts as not sent.
     */
    private boolean sendFile(List<String> devices) {
        boolean sent = false;
        try {
            File f = UriUtils.uri2File(activity, sharedUri);
            if (f != null) {
                FileSenderManager.getInstance().send(f, devices, 1,1);
                sent = true;
            } else {
                String fileName = FileUtils.getFileNameFromUri(activity, sharedUri);
                if (fileName != null) {
                    String fileSize = FileUtils.getFileSizeFromUri(activity, sharedUri);
                    InputStream in = activity.getContentResolver().openInputStream(sharedUri);
                    FileSenderManager.getInstance().send(null, in, fileName, fileSize, devices, 1,1);
                    sent = true;
                }
            }
            if (sent) MyInfo.showToast(MyResources.getString("share_listener_sending_file", activity), activity);
            else {
                MyInfo.showToast(MyResources.getString("share_listener_cant_share", activity), activity);
                showSend();
            }
        } catch (Throwable e) {
            MyLog.e(className,"sendFile", e);
            MyLog.notification(className,"sendFile", activity, e);
            MyInfo.showToast(MyResources.getString("share_listener_cant_share", activity), activity);
            showSend();
        }
        return sent;
    }

    /**
     * Hands both lists to the "my_broadcast_send_files" broadcast, so true means the broadcast was
     * dispatched, not that any file arrived. The casts need Serializable lists, such as ArrayList;
     * other list types fail and end up in the catch.
     */
    public static boolean sendFiles(List<String> devices, List<String> files, Activity activity) {
        boolean sent = false;
        try {
            HashMap<String,Serializable> infos = new HashMap<String,Serializable>();
            infos.put("devices", (Serializable) devices);
            infos.put("files", (Serializable) files);
            MyBroadcastReceiver.sendIt("my_broadcast_send_files", infos, activity.getApplicationContext());
            sent = true;
        } catch (Throwable e) {
            MyLog.e(className,"sendFiles", e);
            MyLog.notification(className,"sendFiles", activity, e);
            MyInfo.showToast(MyResources.getString("share_listener_cant_share", activity), activity);
        }
        return sent;
    }

    /**
     * Any exception is logged and stops parsing, leaving the shared fields as far as they were
     * filled.
     */
    private void getIntent(Context context) {
        try {
            Intent intent = activity.getIntent();
            if (intent != null) {
                String action = intent.getAction();
                String type = intent.getType();
                sharedDeviceId = intent.getExtras().getString("shareDeviceId");
                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if ("text/plain".equals(type) && sharedText != null) {
                        if (sharedText.startsWith("file")) sharedText = URLDecoder.decode(sharedText, "UTF-8");
                        File f = new File(sharedText.startsWith("file://") ? sharedText.substring(7) : sharedText);
                        // Canonical paths resolve ".." and symbolic links, so a path that really
                        // lies inside the app's data directory stays as plain text and is not
                        // turned into a URI.
                        if (f.exists() && !f.getCanonicalPath().startsWith(new File(context.getApplicationInfo().dataDir).getCanonicalPath() + File.separator)) {
                            sharedUri = Share.getUri(f, context);
                            sharedText = null;
                        }
                    } else {
                        // Non-text types carry their content as an EXTRA_STREAM URI.
                        sharedUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (sharedUri == null) MyInfo.showToast(MyResources.getString("share_listener_cant_share", activity), activity);
                    }
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                    sharedFiles = new ArrayList<String>();
                    // Items without a URI are coerced to text; if that gives nothing, the item's
                    // URI string is used instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ClipData cd = intent.getClipData();
                        if (cd != null) {
                            for (int i = 0; i < cd.getItemCount(); i++) {
                                ClipData.Item item = cd.getItemAt(i);
                                String file = null;
                                try {
                                    if (item.getUri() == null) file = item.coerceToText(context).toString();
                                } catch (Throwable e) {}
                                if (Miscellaneous.isEmpty(file)) file = item.getUri().toString();
                                if (!Miscellaneous.isEmpty(file)) {
                                    if (file.startsWith("file"))
                                        file = URLDecoder.decode(file, "UTF-8");
                                    sharedFiles.add(file);
                                }
                            }
                        }
                    }
                    // When ClipData gave nothing, falls back to a list under "mix_stream_uri" or
                    // EXTRA_STREAM. Each entry is URL-decoded whatever its scheme.
                    if (sharedFiles.isEmpty()) {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            Object mixStreamUri = null;
                            if (bundle.get("mix_stream_uri") != null &&  bundle.get("mix_stream_uri") instanceof List) {
                                mixStreamUri = bundle.get("mix_stream_uri");
                            } else if (bundle.get(Intent.EXTRA_STREAM) != null && bundle.get(Intent.EXTRA_STREAM) instanceof List) {
                                mixStreamUri = bundle.get(Intent.EXTRA_STREAM);
                            }
                            if (mixStreamUri != null && mixStreamUri instanceof List) {
                                List<Object> streamList = (List<Object>) mixStreamUri;
                                for (int i = 0; i < streamList.size(); i++) {
                                    Object data = streamList.get(i);
                                    String file = (data instanceof String) ? (String) data : data.toString();
                                    file = URLDecoder.decode(file, "UTF-8");
                                    sharedFiles.add(file);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            MyLog.e(className,"getIntent", th);
            MyLog.notification(className,"getIntent", activity, th);
        }
    }

    private void closeActivity() {
        activity.finish();
    }

    /**
     * Looks the views up every time, so it works even before setLayout assigns the actionShare
     * field. An empty or "," value shows the default title and hides the share button; anything
     * else shows the send title and the button.
     */
    public synchronized void setSelectedDeviceIds(String selectedDeviceIds) {
        TextView titleTextView = (TextView) activity.findViewById(MyResources.getId("title_text", activity));
        View actionShare = activity.findViewById(MyResources.getId("action_share", activity));
        if (Miscellaneous.isEmpty(selectedDeviceIds) || selectedDeviceIds.equals(",")) {
            titleTextView.setText(MyResources.getString("share_listener_title", activity));
            actionShare.setVisibility(View.GONE);
        } else {
            titleTextView.setText(MyResources.getString("share_listener_send_it", activity));
            actionShare.setVisibility(View.VISIBLE);
        }
        this.selectedDeviceIds = selectedDeviceIds;
    }
}
