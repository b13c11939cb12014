/*
 * Turns a list of MyMessage items into RecyclerView rows. It picks one of two layouts by message
 * type and fills in text, a timestamp with the current year removed, receiver or sender details,
 * send status, notification info and a file or folder preview. onBindViewHolder hands each row to
 * myMessages or othersMessages, which both go through setImage or hideImage, and then paints
 * backgrounds according to the selection. Selection lives in selectedMessage, guarded by
 * forSynchronize; the view-holder's click handlers toggle entries and tell MessageViewController
 * which input hint to show for the current count. Drawables and theme colors are loaded once in
 * the constructor and shared by every row.
 */
package net.telrovex.message;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.fenletix.file.FileUtils;
import net.fenletix.text.ReplaceText;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.device.DeviceManager;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Utils;
import net.telrovex.view.PicassoUtils;

public final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    /**
     * Tag passed to MyLog so logged errors name this adapter.
     */
    private final String className = MessageAdapter.class.getName();

    private List<MyMessage> messages;
    /**
     * Formats as weekday, day, month abbreviation, four-digit year and 24-hour time;
     * Locale.ENGLISH keeps day and month names in English whatever the device language.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E d MMM yyyy HH:mm:ss", Locale.ENGLISH);
    private Context context;
    /**
     * Stored with a leading space so that removing it from a formatted time also removes the
     * separator before the year, turning the "E d MMM yyyy HH:mm:ss" shape into "E d MMM
     * HH:mm:ss". It is computed once, at construction.
     */
    private String currentYear;
    /**
     * Status and file icons are resolved once here and the same Drawable instances are set on
     * every row that needs them.
     */
    private Drawable sendImage;
    private Drawable pendingImage;
    private Drawable multiReceiversImage;
    private Drawable noteImage;
    private Drawable fileImage;
    private Drawable directoryImage;
    private Drawable missingFileImage;
    private Drawable missingDirectoryImage;
    private Drawable notification;
    /**
     * Keys are the ids of selected messages in the order they were selected; values are always
     * empty strings, so only the presence of a key matters. An empty map means selection mode is
     * off, and taps then open items instead of toggling them.
     */
    private LinkedHashMap<String, String> selectedMessage = new LinkedHashMap<String, String>();
    /**
     * Empty builder used only as a monitor; it is public so outside code can lock the same object
     * the adapter uses around selectedMessage.
     */
    public final StringBuilder forSynchronize = new StringBuilder(0);
    /**
     * Maps an .apk path to its icon. When no icon can be read, the generic fileImage is stored
     * instead, so getApkIcon is tried at most once per path while this adapter lives.
     */
    private HashMap<String, Drawable> appIconCache = new HashMap<>();

    /**
     * Theme colors: the two list colors paint the outer containers, the My/Other colors paint the
     * bubble layout, and the selected color replaces the outer containers' color while a row is
     * selected.
     */
    private int backgroundListMy;
    private int backgroundListOther;
    private int backgroundSelected;
    private int backgroundOther;
    private int backgroundMy;

    /**
     * The list is kept by reference and read on every count and bind, so whoever changes it must
     * call the adapter's notify methods afterwards.
     */
    public MessageAdapter(List<MyMessage> messages, Context context) {
        super();
        this.messages = messages;
        this.context = context;
        currentYear = " " + GregorianCalendar.getInstance().get(GregorianCalendar.YEAR);
        sendImage = context.getResources().getDrawable(MyResources.getDrawable("done_gray", context));
        pendingImage = context.getResources().getDrawable(MyResources.getDrawable("hourglass_empty_gray", context));
        multiReceiversImage = context.getResources().getDrawable(MyResources.getDrawable("multi_receivers_gray", context));
        noteImage = context.getResources().getDrawable(MyResources.getDrawable("note_gray", context));
        fileImage = context.getResources().getDrawable(MyResources.getDrawable("file_mini", context));
        directoryImage = context.getResources().getDrawable(MyResources.getDrawable("folder_mini", context));
        missingFileImage = context.getResources().getDrawable(MyResources.getDrawable("file_missing_mini", context));
        missingDirectoryImage = context.getResources().getDrawable(MyResources.getDrawable("folder_missing_mini", context));
        notification = context.getResources().getDrawable(MyResources.getDrawable("notifications", context));

        TypedValue typedValue = new TypedValue();
        // Runs before getTheme so that the attribute lookups below see whatever theme it applies.
        ThemeUtils.setTheme(context);
        Resources.Theme theme = context.getTheme();
        // One TypedValue is reused, and each resolve overwrites its data, so each field must be
        // read right after its own resolve. backgroundListMy and backgroundListOther both come
        // from messageListBG and therefore hold the same color.
        theme.resolveAttribute(MyResources.getAttr("messageListBG", context), typedValue, true);
        backgroundListMy = typedValue.data;
        theme.resolveAttribute(MyResources.getAttr("messageListBG", context), typedValue, true);
        backgroundListOther = typedValue.data;
        theme.resolveAttribute(MyResources.getAttr("messageListSelectedBG", context), typedValue, true);
        backgroundSelected = typedValue.data;
        theme.resolveAttribute(MyResources.getAttr("messageOtherBG", context), typedValue, true);
        backgroundOther = typedValue.data;
        theme.resolveAttribute(MyResources.getAttr("messageMyBG", context), typedValue, true);
        backgroundMy = typedValue.data;
    }

    /**
     * Drops every selection and rebinds all rows so their highlighted backgrounds go back to
     * normal; any error is logged rather than thrown.
     */
    public void resetSelectedMessage() {
        synchronized (forSynchronize) {
            try {
                selectedMessage.clear();
                notifyDataSetChanged();
            } catch (Throwable throwable) {
                MyLog.e(className, "resetSelectedMessage", throwable);
            }
        }
    }

    /**
     * Returns a new list of the selected ids in selection order, built under the lock, so later
     * selection changes do not alter it.
     */
    public List<String> getSelectedMessageId() {
        List<String> listRet;
        synchronized (forSynchronize) {
            listRet = new ArrayList<>();
            for (String key : selectedMessage.keySet()) {
                listRet.add(key);
            }
        }
        return listRet;
    }

    /**
     * Returns the live map itself, not a copy, and takes no lock, so the caller sees every later
     * change.
     */
    public LinkedHashMap<String, String> getSelectedMessage() {
        return selectedMessage;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // 1 comes from getItemViewType for Other and Poke messages; every other value inflates the
        // layout for the user's own messages.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(MyResources.getLayout("messages_item_other", parent.getContext()), parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(MyResources.getLayout("messages_item_my", parent.getContext()), parent, false);
        }
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder messageViewHolder, final int i) {
        try {
            MyMessage myMessage = messages.get(i);
            // The holder keeps the bound message so its click handlers read the item currently
            // shown, not the one it was created for.
            messageViewHolder.myMessage = myMessage;
            if (myMessage.getType() == Constants.MessageTypes.My.get()) {
                myMessages(myMessage, messageViewHolder);
            } else {
                othersMessages(myMessage, messageViewHolder);
            }
            // Set for file messages too, where the text is the path and setImage has already
            // hidden this view.
            messageViewHolder.messageText.setText(myMessage.getText());
            String time = simpleDateFormat.format(myMessage.getReceivedTime());
            // Only the current year is removed; a message from any other year keeps its year in
            // the displayed time.
            time = ReplaceText.replace(time, currentYear, "");
            messageViewHolder.messageTime.setText(time);
            messageViewHolder.messageId = myMessage.getId();
            messageViewHolder.deviceId = myMessage.getDeviceId();
            messageViewHolder.messageType = myMessage.getType();
            // Unselected rows get list colors outside and the My/Other color on the bubble.
            // Selected rows repaint only the two outer containers; messageContainerLayout is not
            // touched in that branch.
            synchronized (forSynchronize) {
                if (selectedMessage.get(myMessage.getId()) == null) {
                    if (myMessage.getType() == Constants.MessageTypes.My.get()) {
                        messageViewHolder.messageContainerExt.setBackgroundColor(backgroundListMy);
                        messageViewHolder.messageContainer.setBackgroundColor(backgroundListMy);
                        messageViewHolder.messageContainerLayout.setBackgroundColor(backgroundMy);
                    } else {
                        messageViewHolder.messageContainerExt.setBackgroundColor(backgroundListOther);
                        messageViewHolder.messageContainer.setBackgroundColor(backgroundListOther);
                        messageViewHolder.messageContainerLayout.setBackgroundColor(backgroundOther);
                    }
                } else {
                    messageViewHolder.messageContainerExt.setBackgroundColor(backgroundSelected);
                    messageViewHolder.messageContainer.setBackgroundColor(backgroundSelected);
                }
            }
        } catch (Throwable throwable) {
            MyLog.notification(className, "onBindViewHolder", context, throwable);
        }
    }

    /**
     * Every optional view is hidden or emptied first, so a recycled holder carries nothing over
     * from the message it showed before; the checks below then turn on only what this message
     * needs.
     */
    private void myMessages(MyMessage myMessage, MessageViewHolder messageViewHolder) {
        if (myMessage.isFile() || myMessage.isDirectory()) {
            setImage(myMessage, messageViewHolder);
        } else {
            hideImage(messageViewHolder);
        }
        messageViewHolder.messageDeviceNameContainer.setVisibility(View.GONE);
        messageViewHolder.messageDeviceName.setText("");
        messageViewHolder.messageReceiversIcon.setVisibility(View.GONE);
        messageViewHolder.sendStatus.setVisibility(View.GONE);
        // findViewById returns null when the inflated layout has no such view, so the
        // my-notification views are touched only when they exist.
        if (messageViewHolder.messageMyNotificationContainer != null) {
            messageViewHolder.messageMyNotificationContainer.setVisibility(View.GONE);
            messageViewHolder.messageMyNotificationAppName.setText("");
        }
        // With no receiver name, a message whose device id equals the ME constant is a note to
        // self and gets no receivers icon; any other device id gets the multi-receivers icon. With
        // a name, the name is shown instead.
        if (myMessage.getReceiverName() == null) {
            if (myMessage.getDeviceId().equals("" + Constants.Devices4Msg.ME.get())) {
                messageViewHolder.messageReceiversIcon.setVisibility(View.GONE);
            } else {
                messageViewHolder.messageDeviceNameContainer.setVisibility(View.GONE);
                messageViewHolder.messageDeviceName.setText("");
                messageViewHolder.messageReceiversIcon.setVisibility(View.VISIBLE);
                messageViewHolder.messageReceiversIcon.setImageDrawable(multiReceiversImage);
            }
        } else {
            messageViewHolder.messageReceiversIcon.setVisibility(View.GONE);
            messageViewHolder.messageDeviceNameContainer.setVisibility(View.VISIBLE);
            messageViewHolder.messageDeviceName.setText(myMessage.getReceiverName());
        }
        // Notes to self show the note icon, or the notification app's icon and name when they
        // carry one. Messages sent to other devices show sendImage once isSend is true and
        // pendingImage until then.
        if (myMessage.getDeviceId().equals("" + Constants.Devices4Msg.ME.get())) {
            if (myMessage.getMyNotification() == null) {
                messageViewHolder.sendStatus.setImageDrawable(noteImage);
                messageViewHolder.sendStatus.setVisibility(View.VISIBLE);
            } else {
                messageViewHolder.sendStatus.setVisibility(View.GONE);
                if (messageViewHolder.messageMyNotificationContainer != null) {
                    messageViewHolder.messageMyNotificationIcon.setImageDrawable(notification);
                    // setImageTintList needs API 21. The tint is cleared so the app icon keeps its
                    // own colors; when no icon is found, the generic notification drawable set
                    // above stays.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Drawable drawable = Utils.getAppIconDrawable(myMessage.getMyNotification().getPackageName(), context);
                        if (drawable != null) {
                            messageViewHolder.messageMyNotificationIcon.setImageTintList(null);
                            messageViewHolder.messageMyNotificationIcon.setImageDrawable(drawable);
                        }
                    }
                    messageViewHolder.messageMyNotificationContainer.setVisibility(View.VISIBLE);
                    // holder.myMessage was set to this same message in onBindViewHolder, so this
                    // reads the same notification as the branch test.
                    messageViewHolder.messageMyNotificationAppName.setText(messageViewHolder.myMessage.getMyNotification().getAppName());
                }
            }
        } else {
            messageViewHolder.sendStatus.setVisibility(View.VISIBLE);
            if (myMessage.isSend()) {
                messageViewHolder.sendStatus.setImageDrawable(sendImage);
            } else {
                messageViewHolder.sendStatus.setImageDrawable(pendingImage);
            }
        }
        // Incoming-notification views belong to other devices' messages, so they are hidden on the
        // user's own rows.
        if (messageViewHolder.messageNotificationContainer != null) {
            messageViewHolder.messageNotificationContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The sender's device name is always shown. sendStatus is cleared, and userType is visible
     * only when DeviceManager reports the sender's device as authorized.
     */
    private void othersMessages(MyMessage myMessage, MessageViewHolder messageViewHolder) {
        if (myMessage.isFile() || myMessage.isDirectory()) {
            setImage(myMessage, messageViewHolder);
        } else {
            hideImage(messageViewHolder);
        }
        messageViewHolder.messageDeviceName.setText(myMessage.getDeviceName());
        messageViewHolder.sendStatus.setImageDrawable(null);
        if (DeviceManager.getInstance().isAuthorized(myMessage.getDeviceId())) {
            messageViewHolder.userType.setVisibility(View.VISIBLE);
        } else {
            messageViewHolder.userType.setVisibility(View.GONE);
        }
        if (messageViewHolder.messageNotificationContainer != null) {
            // Relies on getMyNotification being non-null whenever isNotification is true; the app
            // icon is swapped in with the same API 21 check and tint clearing as for the user's
            // own notifications.
            if (myMessage.isNotification()) {
                messageViewHolder.messageNotificationContainer.setVisibility(View.VISIBLE);
                messageViewHolder.notificationAppName.setText(myMessage.getMyNotification().getAppName());
                messageViewHolder.notificationIcon.setImageDrawable(notification);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Drawable drawable = Utils.getAppIconDrawable(myMessage.getMyNotification().getPackageName(), context);
                    if (drawable != null) {
                        messageViewHolder.notificationIcon.setImageTintList(null);
                        messageViewHolder.notificationIcon.setImageDrawable(drawable);
                    }
                }
            } else {
                messageViewHolder.messageNotificationContainer.setVisibility(View.GONE);
                messageViewHolder.notificationAppName.setText("");
            }
        }
    }

    /**
     * The message text is treated as a path. The label shows the part after the last '/', e.g.
     * "/sdcard/Download/a.apk" gives "a.apk"; text with no '/' is shown whole.
     */
    private void setImage(MyMessage myMessage, MessageViewHolder messageViewHolder) {
        String messageText = myMessage.getText();
        messageViewHolder.messageText.setVisibility(View.GONE);
        messageViewHolder.fileContainer.setVisibility(View.VISIBLE);
        int index = messageText.lastIndexOf("/");
        if (index != -1) {
            messageViewHolder.filePath.setText(myMessage.getText().substring(index + 1));
        } else {
            messageViewHolder.filePath.setText(myMessage.getText());
        }
        File file = new File(myMessage.getText());
        // The layout's width and height for the preview are passed as the target size to Picasso
        // and the video thumbnailer.
        int imageWidth = messageViewHolder.fileImageView.getLayoutParams().width;
        int imageHeigth = messageViewHolder.fileImageView.getLayoutParams().height;
        // The holder may be recycled, so any pending image or video-thumbnail load into this
        // ImageView is cancelled first; otherwise an earlier request could finish later and
        // overwrite this row's preview.
        Picasso.with(context).cancelRequest(messageViewHolder.fileImageView);
        PicassoUtils.cancelVideoThumb(messageViewHolder.fileImageView);
        // For a missing path the image's click and long-click listeners are removed, and a
        // missing-folder or missing-file icon is shown by message kind.
        if (!file.exists()) {
            setImageOnClick(messageViewHolder, messageText, false, true);
            if (myMessage.isDirectory()) {
                messageViewHolder.fileImageView.setImageDrawable(missingDirectoryImage);
            } else {
                messageViewHolder.fileImageView.setImageDrawable(missingFileImage);
            }
        } else {
            if (myMessage.isImage()) {
                // onlyScaleDown shrinks only images larger than the target size, and centerInside
                // keeps the aspect ratio within it.
                Picasso.with(context).load(file).resize(imageWidth, imageHeigth).onlyScaleDown().centerInside().into(messageViewHolder.fileImageView);
            } else if (myMessage.isDirectory()) {
                messageViewHolder.fileImageView.setImageDrawable(directoryImage);
            } else if (FileUtils.isVideo(file.getName())) {
                PicassoUtils.videoThumb(file.getAbsolutePath(), messageViewHolder.fileImageView, imageWidth, imageHeigth, context);
            } else if (messageText.endsWith(".apk")) {
                Drawable drawable = appIconCache.get(messageText);
                if (drawable != null) {
                    messageViewHolder.fileImageView.setImageDrawable(drawable);
                } else {
                    Drawable drawableIcon = Utils.getApkIcon(messageText, context);
                    if (drawableIcon != null) {
                        messageViewHolder.fileImageView.setImageDrawable(drawableIcon);
                        appIconCache.put(messageText, drawableIcon);
                    } else {
                        messageViewHolder.fileImageView.setImageDrawable(fileImage);
                        appIconCache.put(messageText, fileImage);
                    }
                }
            } else {
                messageViewHolder.fileImageView.setImageDrawable(fileImage);
            }
            // Files open with ACTION_VIEW; directories open through the folder intent.
            if (myMessage.isFile()) {
                setImageOnClick(messageViewHolder, messageText, false, false);
            } else {
                setImageOnClick(messageViewHolder, messageText, true, false);
            }
        }
    }

    /**
     * With reset, both listeners are removed. Otherwise a tap opens the item when nothing is
     * selected and toggles this row's selection when something is, and a long press always toggles
     * it.
     */
    private void setImageOnClick(final MessageViewHolder messageViewHolder, final String messageText, final boolean isDirectory, boolean reset) {
        if (reset) {
            messageViewHolder.fileImageView.setOnClickListener(null);
            messageViewHolder.fileImageView.setOnLongClickListener(null);
        } else {
            messageViewHolder.fileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While a selection exists, tapping the preview changes the selection instead
                    // of opening the file.
                    if (selectedMessage.size() == 0) {
                        if (!isDirectory) {
                            Utils.shareUri(messageText, null, android.content.Intent.ACTION_VIEW, context);
                        } else {
                            Utils.openFolderIntent(messageText, context);
                        }
                    } else {
                        messageViewHolder.messageSelection(messageViewHolder, true);
                    }
                }
            });
            messageViewHolder.fileImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    messageViewHolder.messageSelection(messageViewHolder, true);
                    return true;
                }
            });
        }
    }

    /**
     * Shows the text and hides the file preview. Only the tap listener is removed; a long-click
     * listener set earlier stays on the now-hidden image.
     */
    private void hideImage(final MessageViewHolder messageViewHolder) {
        messageViewHolder.messageText.setVisibility(View.VISIBLE);
        messageViewHolder.fileContainer.setVisibility(View.GONE);
        messageViewHolder.fileImageView.setOnClickListener(null);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemViewType(int position) {
        if (messages.get(position).getType() == Constants.MessageTypes.Other.get() ||
                messages.get(position).getType() == Constants.MessageTypes.Poke.get()) {
            return 1;
        }
        return 2;
    }

    /**
     * Inner, not static, so its handlers can reach the adapter's context, selection map, colors
     * and lock.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {

        TextView messageText;
        TextView messageDeviceName;
        TextView messageTime;
        ImageView sendStatus;
        ImageView messageReceiversIcon;
        ImageView userType;
        ViewGroup fileContainer;
        ImageView fileImageView;
        TextView filePath;
        View filePathContainer;
        ViewGroup messageStatusContainer;
        View itemView;
        /**
         * messageId, deviceId and messageType are refreshed on every bind and are read by the
         * click handlers at click time.
         */
        String messageId;
        String deviceId;
        ViewGroup messageContainer;
        ViewGroup messageNotificationContainer;
        ViewGroup messageDeviceNameContainer;
        ViewGroup messageMyNotificationContainer;
        ViewGroup messageContainerExt;
        ViewGroup messageContainerLayout;
        TextView notificationAppName;
        TextView messageMyNotificationAppName;
        MyMessage myMessage;
        int messageType;
        ImageView messageMyNotificationIcon;
        ImageView notificationIcon;

        /**
         * Views are looked up by resource name, and any that the inflated layout lacks stay null.
         * Listeners are installed once per holder and read the holder's current fields when they
         * fire, so they follow each rebinding.
         */
        MessageViewHolder(View v) {
            super(v);
            itemView = v;
            messageText = (TextView) v.findViewById(MyResources.getId("messageText", context));
            messageDeviceName = (TextView) v.findViewById(MyResources.getId("messageDeviceName", context));
            messageTime = (TextView) v.findViewById(MyResources.getId("messageTime", context));
            sendStatus = (ImageView) v.findViewById(MyResources.getId("sendStatus", context));
            messageReceiversIcon = (ImageView) v.findViewById(MyResources.getId("messageReceiversIcon", context));
            userType = (ImageView) v.findViewById(MyResources.getId("userType", context));
            fileContainer = (ViewGroup) v.findViewById(MyResources.getId("fileContainer", context));
            fileImageView = (ImageView) v.findViewById(MyResources.getId("fileImageView", context));
            filePath = (TextView) v.findViewById(MyResources.getId("filePath", context));
            filePathContainer = v.findViewById(MyResources.getId("filePathContainer", context));
            messageStatusContainer = (ViewGroup) v.findViewById(MyResources.getId("messageStatusContainer", context));
            messageContainer = (ViewGroup) v.findViewById(MyResources.getId("messageContainer", context));
            messageContainerExt = (ViewGroup) v.findViewById(MyResources.getId("messageContainerExt", context));
            messageContainerLayout = (ViewGroup) v.findViewById(MyResources.getId("messageContainerLayout", context));
            messageNotificationContainer = (ViewGroup) v.findViewById(MyResources.getId("messageNotificationContainer", context));
            notificationAppName = (TextView) v.findViewById(MyResources.getId("notificationAppName", context));
            messageDeviceNameContainer = (ViewGroup) v.findViewById(MyResources.getId("messageDeviceNameContainer", context));
            messageMyNotificationContainer = (ViewGroup) v.findViewById(MyResources.getId("messageMyNotificationContainer", context));
            messageMyNotificationAppName = (TextView) v.findViewById(MyResources.getId("messageMyNotificationAppName", context));
            messageMyNotificationIcon = (ImageView) v.findViewById(MyResources.getId("messageMyNotificationIcon", context));
            notificationIcon = (ImageView) v.findViewById(MyResources.getId("notificationIcon", context));
            final MessageViewHolder messageViewHolder = this;

            // A tap toggles selection while one exists. Otherwise, for Other and Poke messages, it
            // selects the sending device in the spinner. A long press always toggles selection.
            if (messageStatusContainer != null) {
                messageStatusContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedMessage.size() > 0) {
                            messageSelection(messageViewHolder, false);
                        } else {
                            if (messageType == Constants.MessageTypes.Other.get() ||
                                    messageType == Constants.MessageTypes.Poke.get()) {
                                MessageViewController.selectDeviceInSpinner(deviceId);
                            }
                        }
                    }
                });
                messageStatusContainer.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        messageSelection(messageViewHolder, true);
                        return true;
                    }
                });
            } else {
                // With no status container, the device name takes the long press instead.
                messageDeviceName.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        messageSelection(messageViewHolder, true);
                        return true;
                    }
                });
            }
            // A long press starts or toggles selection. A plain tap passes longPress false, which
            // does nothing unless a selection already exists.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    messageSelection(messageViewHolder, true);
                    return true;
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageSelection(messageViewHolder, false);
                }
            });
            // filePathContainer is used without a null check, so every layout inflated here must
            // contain it.
            filePathContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    messageSelection(messageViewHolder, true);
                    return true;
                }
            });
            // With nothing selected, a tap opens the directory itself, or the parent folder for a
            // file. A path with no separator, e.g. "a.txt", has no parent, so nothing opens.
            filePathContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedMessage.size() > 0) {
                        messageSelection(messageViewHolder, false);
                    } else {
                        File file = new File(myMessage.getText());
                        if (file.isDirectory()) {
                            Utils.openFolderIntent(file.getAbsolutePath(), context);
                        } else {
                            if (file.getParentFile() != null && file.getParentFile().getAbsolutePath() != null) {
                                Utils.openFolderIntent(file.getParentFile().getAbsolutePath(), context);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Acts only on a long press or while a selection exists, and toggles messageId: it adds it
         * with an empty value and the selected color, or removes it and restores the list color
         * for its type. The nested blocks re-enter the same monitor, which Java allows. Each shown
         * call passes the holder itself. The hint then follows the count: long-press A gives 1
         * (forward), tap B gives 2 (multi-forward), tap A gives 1 again, and tap B gives 0
         * (message input), after which plain taps stop selecting.
         */
        private void messageSelection(MessageViewHolder messageViewHolder, boolean longPress) {
            synchronized (forSynchronize) {
                if (longPress || selectedMessage.size() > 0) {
                    if (selectedMessage.get(messageId) == null) {
                        synchronized (forSynchronize) {
                            selectedMessage.put(messageId, "");
                            messageViewHolder.messageContainer.setBackgroundColor(backgroundSelected);
                            messageViewHolder.messageContainerExt.setBackgroundColor(backgroundSelected);
                        }
                    } else {
                        synchronized (forSynchronize) {
                            selectedMessage.remove(messageId);
                            if (messageViewHolder.myMessage.getType() == Constants.MessageTypes.My.get()) {
                                messageViewHolder.messageContainer.setBackgroundColor(backgroundListMy);
                                messageViewHolder.messageContainerExt.setBackgroundColor(backgroundListMy);
                            } else {
                                messageViewHolder.messageContainer.setBackgroundColor(backgroundListOther);
                                messageViewHolder.messageContainerExt.setBackgroundColor(backgroundListOther);
                            }
                        }
                    }
                    if (selectedMessage.keySet().size() == 0) {
                        MessageViewController.showInputHint4Message();
                    } else if (selectedMessage.keySet().size() == 1) {
                        MessageViewController.showInputHint4Forward();
                    } else {
                        MessageViewController.showInputHint4MultiForward();
                    }
                }
            }
        }
    }
}
