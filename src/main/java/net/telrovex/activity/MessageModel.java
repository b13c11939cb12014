/*
 * Connects an Activity's messages screen to the shared MessageManager list. It finds its views by
 * resource name, copies the manager's messages into a per-device list shown in a RecyclerView, and
 * sets up the edit field, the device spinner, and the poke, file and arrow buttons. As an Observer
 * of MessageManager it receives change notices, either null for a full refresh or a HashMap keyed
 * by an action name, and turns them into UI work on the UI thread. Delete, copy, share and forward
 * each finish with MessageManager.sendUpdate and a key that update(Observable,Object) routes to a
 * handler that clears the selection. Most public methods use views set in init, so init(String)
 * must run first.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.text.ReplaceText;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.utils.Synchronize;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.fenletix.various.Share;
import net.telrovex.clipboard.ClipboardManager;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.file.FileSenderManager;
import net.telrovex.message.DeviceListAdapter;
import net.telrovex.message.MessageAdapter;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Utils;
import net.telrovex.utils.ViewUtils;

/**
 * Holds the Activity and its views for the life of the instance. activity is assigned only in the
 * constructor, so the null checks before posting UI work guard only against a null passed there.
 */
public final class MessageModel implements Observer {

    private final String className = this.getClass().getName();
    /**
     * An empty StringBuilder used only as a lock. It guards reads of the adapter's selection in
     * the action methods and the rebuild of messages2Show in update().
     */
    private final StringBuilder forSynchronize = new StringBuilder(0);
    private View mainLayout;
    private EditText messageEditText;
    private Spinner messageDeviceSpinner;
    private DeviceListAdapter deviceAdapter;
    private ImageButton shareButton;
    private ImageButton copyButton;
    private ImageButton deleteMessageButton;
    private ImageButton pokeSend;
    private ImageButton fileSend;
    private RecyclerView messageRecyclerView;
    private Activity activity;
    /**
     * Filter for the shown list. When null, every message is shown. Otherwise only messages from
     * this device and own messages addressed to it are shown. Delete-all actions also pass this
     * value to MessageManager.
     */
    private String deviceId;
    /**
     * The list MessageManager.get() returned during init. getMessages2Show filters it, and
     * updateAdd and update read from it by the index the manager sends.
     */
    private List<MyMessage> messages;
	/**
	 * Given to MessageAdapter at creation and only cleared, refilled or set in place, never
	 * replaced, so the adapter always reads this same object.
	 */
	private List<MyMessage> messages2Show;
	private MessageAdapter messageAdapter;
    /**
     * Only incremented, never reset, so the cap on layout retries covers all init calls on this
     * instance.
     */
    private int initRetries = 0;
    private FloatingActionButton messageEditorContainerArrowUp;
    private FloatingActionButton messageEditorContainerArrowDown;
    private ViewGroup messageEditorContainer;

    /**
     * Only stores the Activity. No view is looked up until init runs.
     */
    public MessageModel (Activity activity) {
        this.activity = activity;
    }

    /**
     * A null deviceId shows every device's messages. Any other value limits the list as described
     * for the deviceId field.
     */
    public void init(String deviceId) {
        this.deviceId = deviceId;
        init();
    }

    /**
     * Only messageEditText is checked for null. The views found after it are used without checks,
     * so the layout is taken to be complete once the edit field exists.
     */
    private void init () {
        MessageManager.getInstance().addObserver(this);
        mainLayout = activity.findViewById(MyResources.getId("messagesLayout", activity));
        shareButton = activity.findViewById(MyResources.getId("shareMessageButton",activity));
        copyButton = activity.findViewById(MyResources.getId("copyMessageButton",activity));
        deleteMessageButton = activity.findViewById(MyResources.getId("deleteMessageButton",activity));
        pokeSend = activity.findViewById(MyResources.getId("pokeSend",activity));
        fileSend = activity.findViewById(MyResources.getId("fileSend",activity));
        messageEditorContainer = activity.findViewById(MyResources.getId("messageEditorContainer",activity));
        messageEditorContainerArrowDown = activity.findViewById(MyResources.getId("messageEditorContainerArrowDown",activity));

        messageEditText = activity.findViewById(MyResources.getId("messageEditText",activity));
        // When the edit field is not found yet, a worker thread posts init() to the UI thread every 500
        // ms. initRetries caps this at nine more attempts, about 4.5 s. After that, init() returns
        // without attaching any listener or adapter. MessageManager's addObserver runs on every
        // attempt, but java.util.Observable ignores an observer it already holds.
        if (messageEditText == null) {
            // layout not ready yet: retry a few times
            new Thread(new Runnable() {
                public void run() {
                    initRetries++;
                    if (initRetries < 10) {
                        try {Thread.sleep(500);} catch (Throwable ignored) {}
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                init();
                            }
                        });
                    }
                }
            }).start();
            return;
        }

        messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The Done action sends with or without a key event. Other calls need a key event
                // to send.
                if (event != null || actionId == EditorInfo.IME_ACTION_DONE) {
                    // The outer test guarantees event is non-null whenever this reads getKeyCode.
                    // A hardware Enter sends only on ACTION_DOWN, so the matching ACTION_UP does
                    // not send a second time.
                    if (actionId == EditorInfo.IME_ACTION_DONE || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                        // Passing false keeps focus and keyboard for the next message.
                        // forwardMessages returns at once when removeFocus is false, so this path
                        // can send typed text but never forwards a selection.
                        send(false);
                        handled = true;
                    }
                }
                return handled;
            }
        });
        // Taken once here. Later index-based updates read this same reference.
        messages = MessageManager.getInstance().get();
        messages2Show = new ArrayList<>();
        // The adapter starts on an empty list. show(true,true) at the end of init fills it and
        // jumps to the bottom.
        messageAdapter = new MessageAdapter(messages2Show,activity);
        messageRecyclerView = activity.findViewById(MyResources.getId("messagesRecycler",activity));
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity);
        messageRecyclerView.setLayoutManager(mLayoutManager);
        messageRecyclerView.setAdapter(messageAdapter);
        int deviceListResId = MyResources.getId("messageDeviceSpinner",activity);
        messageDeviceSpinner = activity.findViewById(deviceListResId);
        deviceAdapter = new DeviceListAdapter(DeviceManager.getInstance().getDevices4MessageList(),deviceListResId,activity);
        getMessageDeviceSpinner().setAdapter(deviceAdapter);
        // Records the device the spinner starts on, so a later pick of a placeholder entry can
        // fall back to it.
        if (messageDeviceSpinner.getSelectedItem() != null)
            deviceAdapter.setSelectedDeviceId(((Device)messageDeviceSpinner.getSelectedItem()).getId());
        messageDeviceSpinner.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected (AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The local deviceId hides the field of that name. Picking a device changes only
                // the send target, not which messages are listed.
                String deviceId = ((Device)messageDeviceSpinner.getSelectedItem()).getId();
				// Ids "0" and "" are placeholder entries that cannot be a target. Picking one
				// makes the adapter select the last real device again, or "0" if none was
				// recorded. Example: with "A7" recorded, choosing the "0" row calls
				// selectDevice("A7").
				if ("0".equals(deviceId) || "".equals(deviceId)) {
                    if (deviceAdapter.getSelectedDeviceId() != null)
					    deviceAdapter.selectDevice(deviceAdapter.getSelectedDeviceId());
					else
                        deviceAdapter.selectDevice("0");
				} else
					deviceAdapter.setSelectedDeviceId(deviceId);
			}
			@Override
			public void onNothingSelected (AdapterView<?> parentView) {}
		});
        // A tap opens the file browser for the chosen device. A long press offers file types
        // through a popup menu.
        fileSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFile();
            }
        });
        fileSend.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showFilesPopupMenu(v);
                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return true;
            }
        });
        pokeSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPoke();
            }
        });
        // Unlike the down arrow, the up arrow is looked up only after the layout check. Both
        // arrows call the same toggle.
        messageEditorContainerArrowUp = activity.findViewById(MyResources.getId("messageEditorContainerArrowUp",activity));
        messageEditorContainerArrowUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideMessageEditorContainer();
            }
        });
        messageEditorContainerArrowDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideMessageEditorContainer();
            }
        });
        // Restores the saved hidden or shown state of the editor before the first draw.
        setInitialMessageEditorContainerVisibility();
		show(true,true);
    }

    /**
     * Rebuilds messages2Show in the manager's order. A message is kept if it came from the filter
     * device, or if it is an own message (type My) whose receiver list contains that device.
     * Example: with filter "B", an own message to ["A","B"] is kept once, and a message from "A"
     * is skipped. Each message must return a non-null getDeviceId when a filter is set. Otherwise
     * equals throws, and show or update catches and logs it.
     */
    private void getMessages2Show() {
        messages2Show.clear();
        // With no filter the shown list mirrors the manager's list in full.
        if (deviceId == null) {
            messages2Show.addAll(messages);
        } else {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getDeviceId().equals(deviceId)) {
                    messages2Show.add(messages.get(i));
                } else if (messages.get(i).getType() == Constants.MessageTypes.My.get()) {
                    List<String> deviceIdList = messages.get(i).getReceiverDeviceIdList();
                    if (deviceIdList != null) {
                        for (int i2 = 0; i2 < deviceIdList.size(); i2++) {
                            // The break stops after the first match, so a message is added once
                            // even if its receiver list names the device twice.
                            if (deviceIdList.get(i2).equals(deviceId)) {
                                messages2Show.add(messages.get(i));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * Rebuild, notify and scroll run in one UI-thread runnable, so RecyclerView is only touched
	 * there and sees the rebuilt list before scrolling. runOnUiThread runs at once when already on
	 * the UI thread. Errors inside and outside the runnable are logged, not thrown.
	 */
	private void show(final boolean scroll, final boolean fastScroll) {
		try {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            getMessages2Show();
                            messageAdapter.notifyDataSetChanged();
                            scroll(scroll,fastScroll);
                        } catch (Throwable e) {MyLog.e(className,"show",e);}
                    }
                });
            }
		} catch (Throwable e) {MyLog.e(className,"show",e);}
	}

    /**
     * Moving focus to the main layout takes it from the edit field after the keyboard is hidden.
     */
    public void removeFocusFromEdit () {
        Utils.hideKeyboard(activity);
        mainLayout.requestFocus();
    }

    public void setFocusToEdit () {
        messageEditText.requestFocus();
        Utils.showKeyboard(activity,messageEditText);
    }

	/**
	 * A fast scroll jumps to the last item without animation. Otherwise the list follows the
	 * bottom only when the user is already near it.
	 */
	private void scroll(boolean scroll, boolean fast) {
		if (scroll) {
            if (fast)
			    messageRecyclerView.scrollToPosition(messageAdapter.getItemCount() - 1);
            else {
                LinearLayoutManager mLayoutManager = ((LinearLayoutManager) messageRecyclerView.getLayoutManager());
                // findLastVisibleItemPosition gives -1 when nothing is laid out. The pos > 0 test
                // then skips both that case and a view showing only the first item.
                int pos = mLayoutManager.findLastVisibleItemPosition();
                if (pos > 0) {
                    View view = mLayoutManager.findViewByPosition(pos);
                    // When the last visible row's bottom edge is not 0, one less row is counted as
                    // visible.
                    if (view.getBottom() != 0)
                        pos--;
                    // Example: with 20 items and last visible position 18 (bottom not 0), pos
                    // becomes 17, which is 17 or more, so the list smooth-scrolls to 19. From
                    // position 15, pos 14 is below 17 and the list stays where the user left it.
                    if (pos >= (messageAdapter.getItemCount() - 3) &&   messageAdapter.getItemCount() > 0) {
                        messageRecyclerView.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
                    }
                }
            }
		}
	}

    /**
     * The id list is read once, before the dialog opens. The Yes handler removes those ids.
     */
    public void deleteMessage() {
        synchronized (forSynchronize) {
            final List<String> selectedMessageId = getSelectedMessageId();
            String title, question;
            // Exactly one id picks the singular wording. Any other count, including zero, picks
            // the plural texts.
            if (selectedMessageId.size() == 1) {
                title = MyResources.getString("message_delete_title", activity);
                question = MyResources.getString("message_delete_question", activity);
            } else {
                title = MyResources.getString("message_delete_multi_title", activity);
                question = MyResources.getString("message_delete_multi_question", activity);
            }
            // AlertDialog.show() returns without waiting, so forSynchronize is released before the
            // user answers. The Yes handler then runs later under Synchronize's sync2 lock
            // instead.
            new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity))
                    .setTitle(title)
                    .setMessage(question)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            synchronized (Synchronize.getInstance().sync2()) {
                                for (int i = 0; i < selectedMessageId.size(); i++) {
                                    String messageId = selectedMessageId.get(i);
                                    MessageManager.getInstance().remove(messageId);
                                }
                                // "MSG_DELETE" matches the branch in update(Observable,Object)
                                // that calls onDelete, which clears the selection and redraws.
                                MessageManager.getInstance().sendUpdate("MSG_DELETE",0);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Removes by the filter field, not by the spinner's selection. The field is null when the
     * screen lists every device.
     */
    public void deleteAllMessages() {
        synchronized (forSynchronize) {
            new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity))
                    .setTitle(MyResources.getString("message_delete_all_title", activity))
                    .setMessage(MyResources.getString("message_delete_all_question", activity))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            synchronized (Synchronize.getInstance().sync2()) {
                                // Removal and the follow-up notice share the sync2 lock, so the
                                // notice goes out right after the removal with no other sync2
                                // holder in between.
                                MessageManager.getInstance().removeAll(deviceId);
                                MessageManager.getInstance().sendUpdate("MSG_DELETE",0);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Same flow as deleteAllMessages, with its own question text and MessageManager's
     * removeAllNonText for the filter device.
     */
    public void deleteAllNonTextMessages() {
        synchronized (forSynchronize) {
            new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity))
                    .setTitle(MyResources.getString("message_delete_all_title", activity))
                    .setMessage(MyResources.getString("message_delete_all_non_text_question", activity))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            synchronized (Synchronize.getInstance().sync2()) {
                                MessageManager.getInstance().removeAllNonText(deviceId);
                                MessageManager.getInstance().sendUpdate("MSG_DELETE",0);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Same flow again, removing notification messages for the filter device through
     * removeAllNotifications.
     */
    public void deleteAllNotificationsMessages() {
        synchronized (forSynchronize) {
            new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity))
                    .setTitle(MyResources.getString("message_delete_all_title", activity))
                    .setMessage(MyResources.getString("message_delete_all_notifications_question", activity))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            synchronized (Synchronize.getInstance().sync2()) {
                                MessageManager.getInstance().removeAllNotifications(deviceId);
                                MessageManager.getInstance().sendUpdate("MSG_DELETE",0);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Joins with newlines the text of every selected message that is neither a file nor a
     * directory. The order is the manager's list order, not the selection order. Example: selected
     * [m3, m1] with list order m1, m3 gives "text1\ntext3". The locks nest as forSynchronize, then
     * the adapter's forSynchronize, then sync2.
     */
    public void copy() {
        StringBuilder sb = new StringBuilder();
        synchronized (forSynchronize) {
            List<String> selectedMessageId = getSelectedMessageId();
            if (selectedMessageId.size()  > 0) {
                // Reads a fresh list from MessageManager under sync2, not the messages field.
                synchronized (messageAdapter.forSynchronize) {
                    synchronized (Synchronize.getInstance().sync2()) {
                        List<MyMessage> messages = MessageManager.getInstance().get();
                        boolean first = true;
                        for (int i = 0; i < messages.size(); i++) {
                            for (int i2 = 0; i2 < selectedMessageId.size(); i2++) {
                                // The break after a match stops checking further ids for this
                                // message, so it is appended at most once.
                                if (!messages.get(i).isDirectory() && !messages.get(i).isFile() && messages.get(i).getId().equals(selectedMessageId.get(i2))) {
                                    // first puts a newline between entries only, never before the
                                    // first or after the last.
                                    if (!first)
                                        sb.append("\n");
                                    sb.append(messages.get(i).getText());
                                    if (first)
                                        first = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        String s = sb.toString();
        // When only files or nothing were selected the text is empty and the clipboard is left as
        // it was. MSG_COPY is still sent, so the selection is cleared either way.
        if (!Miscellaneous.isEmpty(s))
            ClipboardManager.getInstance().set(s);
        MessageManager.getInstance().sendUpdate("MSG_COPY",0);
    }

	public Spinner getMessageDeviceSpinner() { return messageDeviceSpinner; }

    /**
     * Typed text wins over a selection. With both present, the text is sent and the selection
     * stays. Forwarding needs an empty field, a selection, a real spinner device, and that device
     * not being the Devices4Msg.ME entry. Example: spinner on ME, a selection and an empty field
     * gives the no-suitable-device toast.
     */
    public void send(boolean removeFocus) {
        boolean isSelected = false;
        synchronized (forSynchronize) {
            if (getSelectedMessage().size() > 0)
                isSelected = true;
        }
        String s = messageEditText.getText().toString();
        // With an empty field and no selection, nothing happens and no toast is shown.
        if (!Miscellaneous.isEmpty(s) || isSelected) {
            if (messageDeviceSpinner.getSelectedItem() != null) {
                Device device = (Device) messageDeviceSpinner.getSelectedItem();
                // Ids "" and "0" are the placeholder entries. Choosing one gives the
                // select-a-device toast instead of sending.
                if (!"".equals(device.getId()) && !"0".equals(device.getId())) {
                    if (!Miscellaneous.isEmpty(s))
                        sendMessage(s, device, removeFocus);
                    else if (isSelected) {
                        if (!(Constants.Devices4Msg.ME.get() + "").equals(device.getId()))
                            forwardMessages(device, removeFocus);
                        else
                            MyInfo.showToast(MyResources.getString("message_device_no_suitable_device_found", activity), activity);
                    }
                } else {
                    showAlert4MissingDeviceSelection();
                }
            } else {
                showAlert4MissingDeviceSelection();
            }
        }
    }

    /**
     * The field is cleared and the list scrolled only when MessageManager.send returns true. On
     * failure the typed text stays for another try.
     */
    private void sendMessage (String message, Device device, boolean removeFocus) {
        if (MessageManager.getInstance().send(message, device.getId())) {
            if (removeFocus)
                removeFocusFromEdit();
            messageEditText.setText("");
            scroll(true,true);
        }
    }

    private void forwardMessages(final Device selectedDevice, boolean removeFocus) {
        // Forwarding runs only on the focus-removing path, so send(false) from the keyboard never
        // opens this dialog.
        if (!removeFocus) return;
        final List<String> selectedMessageId = getSelectedMessageId();
        if (selectedMessageId.size()  > 0) {
            // The edited name is preferred and the plain name used when the edited one is empty.
            // It replaces "$1" in the question text.
            String deviceName = (String)Miscellaneous.getNotEmpty(selectedDevice.getEditedName(),selectedDevice.getName());
            String question = MyResources.getString("message_forwarding_question", activity);
            question = ReplaceText.replace(question,"$1",deviceName);
            new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity))
                    .setTitle(MyResources.getString("message_forwarding_title", activity))
                    .setMessage(question)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Text messages go to the chosen device id. Files and directories go
                            // by path, only if the path exists, to the online suitable devices. A
                            // path missing on disk is skipped without notice.
                            synchronized (forSynchronize) {
                                MyInfo.showToast(MyResources.getString("message_forwarding", activity), activity);
                                for (int i = 0; i < selectedMessageId.size(); i++) {
                                    String messageId = selectedMessageId.get(i);
                                    MyMessage message = MessageManager.getInstance().get(messageId);
                                    if (message != null) {
                                        if (!message.isFile() && !message.isDirectory())
                                            MessageManager.getInstance().send(message.getText(), selectedDevice.getId());
                                        else {
                                            // For file and directory messages getText() holds the
                                            // path.
                                            File file = new File(message.getText());
                                            if (file.exists()) {
                                                // Looked up again for each file message, so several
                                                // file messages can each show the no-suitable-device
                                                // toast.
                                                List<String> selectedDeviceIdList = getSuitableDevices();
                                                if (selectedDeviceIdList != null && !selectedDeviceIdList.isEmpty())
                                                    FileSenderManager.getInstance().send(file, selectedDeviceIdList, 1, 1);
                                                else if (selectedDeviceIdList != null && selectedDeviceIdList.isEmpty())
                                                    MyInfo.showToast(MyResources.getString("message_file_no_suitable_device_found", activity), activity);
                                            }
                                        }
                                    }
                                }
                                // Sent once after the loop, even if nothing was forwarded, so
                                // onForward always clears the selection.
                                MessageManager.getInstance().sendUpdate("MSG_FWD",0);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    private void showAlert4MissingDeviceSelection() {
        MyInfo.showToast(MyResources.getString("message_device_select_one",activity),activity);
    }

    public DeviceListAdapter getDeviceAdapter() { return deviceAdapter; }

    /**
     * Acts only when exactly one message is selected. If its text names an existing regular file,
     * the file is shared by URI. Otherwise the text is shared as plain text, which also covers
     * directory paths. MSG_SHARE is sent even when nothing was shared.
     */
    public void share() {
        String text = null;
        synchronized (forSynchronize) {
            HashMap<String,String> selectedItem = getSelectedMessage();
            if (selectedItem.size() == 1) {
                String selectedMessageId = selectedItem.keySet().iterator().next();
                MyMessage message = MessageManager.getInstance().get(selectedMessageId);
                if (message != null)
                    text = message.getText();
            }
        }
        if (text != null) {
            File file = new File(text);
            if (file.exists() && !file.isDirectory())
                Utils.shareUri(text, MyResources.getString("app_name", activity), Intent.ACTION_SEND,activity);
            else
                Share.text(text, MyResources.getString("app_name", activity), activity);
        }
        MessageManager.getInstance().sendUpdate("MSG_SHARE",0);
    }

    /**
     * Resets to the plain state: the share, copy and delete buttons hidden and the normal hint
     * shown. Each on* handler calls this after an action.
     */
    public void inputHint4Text() {
        hideShare();
        hideCopy();
        hideDelete();
        setInputHint("message_input_hint");
    }

    /**
     * Chooses the plural or singular forward hint. Only the hint changes, and the buttons are left
     * as they are.
     */
    public void inputHint4Forward(boolean multiCast) {
        if (multiCast)
            setInputHint("message_input_forward_multi_hint");
        else
            setInputHint("message_input_forward_hint");
    }

    private void setInputHint(String messageKey) {
        messageEditText.setHint(MyResources.getString(messageKey,activity));
    }

    public Spinner geDeviceSpinner() { return messageDeviceSpinner; }

    /**
     * getSuitableDevices serves only as a gate here. The browser opens for the spinner's device id
     * and display name, not for the filtered list. A null list means no real device is chosen, and
     * the toast for that was already shown.
     */
    private void sendFile () {
        List<String> selectedDeviceIdList = getSuitableDevices();
        if (selectedDeviceIdList != null && !selectedDeviceIdList.isEmpty()) {
            Device device = (Device)messageDeviceSpinner.getSelectedItem();
            String deviceId = device.getId();
            String editedName = device.getEditedName();
            String deviceName = Miscellaneous.isEmpty(editedName) ? device.getName() : editedName;
            FileModel.openFileBrowser(deviceId,deviceName,activity);
        } else if (selectedDeviceIdList != null && selectedDeviceIdList.isEmpty())
            MyInfo.showToast(MyResources.getString("message_file_no_suitable_device_found",activity),activity);
    }

    /**
     * Same gate as sendFile. MenuPopupHelper with setForceShowIcon shows the icons on the menu
     * items.
     */
    private void showFilesPopupMenu (View view) {
        List<String> selectedDeviceIdList = getSuitableDevices();
        if (selectedDeviceIdList != null && !selectedDeviceIdList.isEmpty()) {
            PopupMenu popupMenu = new PopupMenu(activity, view);
            popupMenu.getMenuInflater().inflate(MyResources.getMenu("device_send_file_menu", activity), popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new FilesMenuClickListener());
            // The cast assumes the appcompat PopupMenu's menu is a MenuBuilder.
            MenuPopupHelper menuHelper = new MenuPopupHelper(activity, (MenuBuilder) popupMenu.getMenu(), view);
            menuHelper.setForceShowIcon(true);
            menuHelper.show();
        } else if (selectedDeviceIdList != null && selectedDeviceIdList.isEmpty())
            MyInfo.showToast(MyResources.getString("message_file_no_suitable_device_found",activity),activity);
    }

    /**
     * An inner class so it can read the spinner and activity of the enclosing MessageModel. Menu
     * ids are resolved by name on each click.
     */
    class FilesMenuClickListener implements PopupMenu.OnMenuItemClickListener {
        public FilesMenuClickListener() {}
        /**
         * Unknown items return false and start nothing. Known items start FilesActivity with the
         * type plus the spinner device's id and display name as extras.
         */
        public boolean onMenuItemClick(MenuItem item) {
            String type = "";
            if (item.getItemId() == MyResources.getId("menuActionSendPhoto",MessageModel.this.activity))
                type = "photo";
            else if (item.getItemId() == MyResources.getId("menuActionSendMusic",MessageModel.this.activity))
                type = "music";
            else if (item.getItemId() == MyResources.getId("menuActionSendMovie",MessageModel.this.activity))
                type = "video";
            else if (item.getItemId() == MyResources.getId("menuActionSendDocument",MessageModel.this.activity))
                type = "document";
            else if (item.getItemId() == MyResources.getId("menuActionSendDownloads",MessageModel.this.activity))
                type = "downloads";
            else
                return false;
            Device device = (Device)messageDeviceSpinner.getSelectedItem();
            String deviceId = device.getId();
            String editedName = device.getEditedName();
            String deviceName = Miscellaneous.isEmpty(editedName) ? device.getName() : editedName;
            Intent intent = new Intent(activity, FilesActivity.class);
            intent.putExtra("type",type);
            intent.putExtra("deviceId",deviceId);
            intent.putExtra("deviceName",deviceName);
            activity.startActivity(intent);
            return true;
        }
    }

    /**
     * Replaces in place each shown entry whose id equals that of messages at index, and notifies
     * only those rows. It inserts nothing, so a message not already in messages2Show stays hidden
     * until a full refresh. The index is read when the runnable runs, and an out-of-range value
     * throws inside the try and is logged.
     */
    private void updateAdd (final int index) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        for (int i = 0; i < messages2Show.size(); i++) {
                            if (messages.get(index).getId().equals(messages2Show.get(i).getId())) {
                                messages2Show.set(i, messages.get(index));
                                messageAdapter.notifyItemChanged(i);
                            }
                        }
                    } catch (Throwable e) {MyLog.e(className,"updateAdd",e);}
                }
            });
        }
    }

    /**
     * Same body as updateAdd, reached through the MSG_UPDATE_INDEX key.
     */
    private void update (final int index) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        for (int i = 0; i < messages2Show.size(); i++) {
                            if (messages.get(index).getId().equals(messages2Show.get(i).getId())) {
                                messages2Show.set(i, messages.get(index));
                                messageAdapter.notifyItemChanged(i);
                            }
                        }
                    } catch (Throwable e) {MyLog.e(className,"update",e);}
                }
            });
        }
    }

    /**
     * Full refresh. It holds forSynchronize while rebuilding, the lock the action methods take
     * while reading the selection. scroll(true,false) follows the bottom only if the user is near
     * it.
     */
    public void update () {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Runs on the UI thread, so the list and adapter change together there.
                        synchronized (forSynchronize) {
                            getMessages2Show();
                            messageAdapter.notifyDataSetChanged();
                            scroll(true, false);
                        }
                    } catch (Throwable e) {MyLog.e(className,"update",e);}
                }
            });
        }
    }

    /**
     * A null arg gives a full refresh. A HashMap arg is checked in a fixed key order and only the
     * first present key is handled. Example: a map with both MSG_ADD_INDEX and MSG_DELETE only
     * triggers updateAdd. Any other arg type is ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (activity != null) {
            if (arg == null) {
                update();
            } else {
                if (arg instanceof HashMap<?,?>) {
                    HashMap<String ,Object> args = (HashMap<String ,Object>) arg;
                    // MSG_SELECT_DEVICE is unboxed to int, which picks the overload that sets the
                    // spinner position, not the one that takes a device id.
                    if (args.get("MSG_ADD_INDEX") != null)
                        updateAdd((Integer)args.get("MSG_ADD_INDEX"));
                    else if (args.get("MSG_UPDATE_INDEX") != null)
                        update((Integer)args.get("MSG_UPDATE_INDEX"));
                    else if (args.get("MSG_FWD") != null)
                        onForward();
                    else if (args.get("MSG_SHARE") != null)
                        onShare();
                    else if (args.get("MSG_COPY") != null)
                        onCopy();
                    else if (args.get("MSG_DELETE") != null)
                        onDelete();
                    else if (args.get("MSG_SELECT_DEVICE") != null)
                        setSelectedDevice((int)(Integer)args.get("MSG_SELECT_DEVICE"));
                }
            }
        }
    }

    /**
     * Pokes every online suitable device at once. A null list means no real device is chosen, and
     * getSuitableDevices already showed the toast for that.
     */
    private void sendPoke () {
        List<String> selectedDeviceIdList = getSuitableDevices();
        if (selectedDeviceIdList != null && !selectedDeviceIdList.isEmpty()) {
            DeviceManager.getInstance().sendPoke(selectedDeviceIdList);
            MyInfo.showToast(MyResources.getString("multi_poke_delivered",activity),activity);
        } else if (selectedDeviceIdList != null && selectedDeviceIdList.isEmpty())
            MyInfo.showToast(MyResources.getString("message_poke_no_suitable_device_found",activity),activity);
    }

    /**
     * Returns null after a toast when the spinner has no real device. It returns an empty list
     * when none of the suitable devices is online. Otherwise it returns the online ids. Offline
     * ids are removed in place from the list DeviceManager returned, so that list must accept
     * removal.
     */
    private List<String> getSuitableDevices () {
        List<String> selectedDeviceIdList = null;
        if (messageDeviceSpinner.getSelectedItem() != null) {
            Device device = (Device)messageDeviceSpinner.getSelectedItem();
            if (!"".equals(device.getId()) && !"0".equals(device.getId())) {
                selectedDeviceIdList = DeviceManager.getInstance().getSuitableDeviceIds(device.getId());
                for (int i = 0; i < selectedDeviceIdList.size(); i++) {
                    if (!DeviceManager.getInstance().isDeviceOnline(selectedDeviceIdList.get(i))) {
                        selectedDeviceIdList.remove(i);
                        // Stepping back rechecks the slot the next element moved into. Example:
                        // [a(off), b(off), c(on)] removes a and then b at slot 0, and keeps [c].
                        i--;
                    }
                }
            } else
                showAlert4MissingDeviceSelection();
        } else
            showAlert4MissingDeviceSelection();
        return selectedDeviceIdList;
    }

    /**
     * Runs on the UI thread. When the sender is not authorized and messages-to-all is off, the
     * device is added to the message device list first. Then the messages tab is shown, the editor
     * opened and focused, and the sender selected.
     */
    public void messageFromDevice (final Device device, final boolean isAuthorized) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The cast assumes the broker's current activity model is a MainActivityModel.
                    if (!isAuthorized && !SettingManager.getInstance().get().isMessagesToAll())
                        DeviceManager.getInstance().addDevice4Message(device,true);
                    ((MainActivityModel)ActivityBroker.getInstance().getActivityModel()).showMessagesTab();
                    showMessageEditorContainer();
                    setFocusToEdit();
                    // Goes through setSelectedDevice(String), so the spinner changes about 500 ms
                    // later.
                    setSelectedDevice(device.getId());
                }
            });
        }
    }

    /**
     * Waits 500 ms on a new thread, then selects the device by id through the adapter on the UI
     * thread. Any error, including an interrupt during the sleep, is swallowed.
     */
    public void setSelectedDevice (final String deviceId) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            deviceAdapter.selectDevice(deviceId);
                        }
                    });
                } catch (Throwable ignored) {}
            }
        }).start();
    }

    /**
     * Keyed by message id. share takes the single key as the id to look up.
     */
    public LinkedHashMap<String,String> getSelectedMessage() {
        return messageAdapter.getSelectedMessage();
    }

    /**
     * Ids of the selected messages as given by the adapter. The delete, copy and forward actions
     * walk this list.
     */
    public List<String> getSelectedMessageId() {
        return messageAdapter.getSelectedMessageId();
    }

    public void resetSelectedMessage() {
        messageAdapter.resetSelectedMessage();
    }

    /**
     * The show and hide methods use GONE rather than INVISIBLE, so hidden buttons take no room in
     * the layout.
     */
    public void showShare() {
        shareButton.setVisibility(View.VISIBLE);
    }

    public void hideShare() {
        shareButton.setVisibility(View.GONE);
    }

    public void showCopy() {
        copyButton.setVisibility(View.VISIBLE);
    }

    public void hideCopy() {
        copyButton.setVisibility(View.GONE);
    }

    public void showDelete() {
        deleteMessageButton.setVisibility(View.VISIBLE);
    }

    public void hideDelete() {
        deleteMessageButton.setVisibility(View.GONE);
    }

    /**
     * Redraws without scrolling because the list has shrunk. The other on* handlers only clear the
     * selection and do not redraw.
     */
    private void onDelete() {
        inputHint4Text();
        resetSelectedMessage();
        show(false,false);
    }

    private void onForward() {
        inputHint4Text();
        resetSelectedMessage();
    }

    private void onCopy() {
        inputHint4Text();
        resetSelectedMessage();
    }

    private void onShare() {
        inputHint4Text();
        resetSelectedMessage();
    }

    /**
     * Takes a position in the spinner's adapter, not a device id.
     */
    private void setSelectedDevice(int position) { messageDeviceSpinner.setSelection(position); }

    /**
     * The editor's state and its two arrows stay paired: the up arrow shows while the editor is
     * hidden, the down arrow while it is shown, and never both.
     */
    private void setInitialMessageEditorContainerVisibility() {
        if (PreferenceManager.getInstance().get().isHideMessageEditorContainer()) {
            messageEditorContainer.setVisibility(View.GONE);
            messageEditorContainerArrowUp.setVisibility(View.VISIBLE);
            messageEditorContainerArrowDown.setVisibility(View.GONE);
        } else {
            messageEditorContainer.setVisibility(View.VISIBLE);
            messageEditorContainerArrowUp.setVisibility(View.GONE);
            messageEditorContainerArrowDown.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only opens the editor and does not save the preference, so the saved state still applies on
     * the next init.
     */
    public void showMessageEditorContainer () {
        if (messageEditorContainer.getVisibility() == View.GONE) {
            messageEditorContainer.setVisibility(View.VISIBLE);
            messageEditorContainerArrowUp.setVisibility(View.GONE);
            messageEditorContainerArrowDown.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the editor and stores the new state, so the next init restores it through
     * setInitialMessageEditorContainerVisibility.
     */
    private void showHideMessageEditorContainer () {
        if (messageEditorContainer.getVisibility() == View.VISIBLE) {
            messageEditorContainer.setVisibility(View.GONE);
            messageEditorContainerArrowUp.setVisibility(View.VISIBLE);
            messageEditorContainerArrowDown.setVisibility(View.GONE);
            PreferenceManager.getInstance().get().setHideMessageEditorContainer(true);
        } else {
            messageEditorContainer.setVisibility(View.VISIBLE);
            messageEditorContainerArrowUp.setVisibility(View.GONE);
            messageEditorContainerArrowDown.setVisibility(View.VISIBLE);
            PreferenceManager.getInstance().get().setHideMessageEditorContainer(false);
        }
        // Saves once after either branch, after the new value is set.
        PreferenceManager.getInstance().save();
    }

}
