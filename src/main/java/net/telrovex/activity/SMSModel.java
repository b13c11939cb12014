package net.telrovex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.fenletix.web.ViewUtils;
import net.telrovex.clipboard.ClipboardManager;
import net.telrovex.contact.MyContact;
import net.telrovex.device.Device;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.sms.MySMS;
import net.telrovex.sms.SMSAdapter;
import net.telrovex.sms.SMSFilterAdapter;
import net.telrovex.sms.SMSViewerManager;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Utils;
import net.telrovex.xml.SMSRequestAllXML;

public final class SMSModel {
    private final String className = getClass().getName();
    
    private DeviceActivity activity;
    private Device device;
    private RecyclerView smsRecycler;
    private SMSAdapter smsAdapter;
    private TextView smsPhoneNumberView;
    private TextView smsTextView;
    private int smsTextViewHeight;
    private ImageButton copySMSButton;
    private ProgressBar refreshingSMSProgressBar;
    private ViewGroup smsFilterContainer;
    private Spinner smsFilterSpinner;
    private SMSFilterAdapter smsFilterAdapter;
    private List<MySMS> smsList2Show;
    private MyContact filterContact;
    /**
     * Used only as a lock object. Monitors are reentrant, so update can hold it while setAdapter
     * takes it again on the same thread.
     */
    private final StringBuilder forSynchronize = new StringBuilder(0);
    private ViewGroup smsEditorContainer;
    private FloatingActionButton smsEditorContainerArrowUp;
    private FloatingActionButton smsEditorContainerArrowDown;
    private ContactFilterSpinnerListener contactFilterSpinnerListener;
    private boolean isAutoRefreshOnes = true;
    private RecyclerView.OnScrollListener smsRecyclerOnScrollListener;

    public SMSModel(Device device, DeviceActivity activity) {
        this.device = device;
        this.activity = activity;
    }

    /**
     * selectLatestContact must run before setAdapter, so the first fill is already filtered.
     */
    public void init() {
        selectLatestContact();

        smsPhoneNumberView = activity.findViewById(MyResources.getId("smsPhoneNumber", activity));
        smsTextView = activity.findViewById(MyResources.getId("smsText", activity));
        smsTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Enter is handled only on ACTION_DOWN, so one key press sends once rather than
                // also on key up.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    send(false);
                    return true;
                }
                return false;
            }
        });
        smsTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus) {
                    smsTextView.setLines(3);
                    // getHeight still returns the last laid-out height here, because setLines only
                    // takes effect on the next layout. The saved value is the collapsed height
                    // that is restored when focus is lost.
                    smsTextViewHeight = smsTextView.getHeight();
                    smsTextView.setHeight(ViewUtils.getPixels(95));
                    smsTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                }
                else {
                    smsTextView.setHeight(smsTextViewHeight);
                    smsTextView.setLines(1);
                }
            }
        });

        copySMSButton = activity.findViewById(MyResources.getId("copySMSButton", activity));
        refreshingSMSProgressBar = activity.findViewById(MyResources.getId("refreshingSMSProgressBar", activity));

        smsFilterContainer = activity.findViewById(MyResources.getId("smsFilterContainer", activity));
        smsFilterSpinner = activity.findViewById(MyResources.getId("smsFilterSpinner", activity));
        contactFilterSpinnerListener = new ContactFilterSpinnerListener();
        smsFilterSpinner.setOnTouchListener(contactFilterSpinnerListener);
        smsFilterSpinner.setOnItemSelectedListener(contactFilterSpinnerListener);

        smsRecycler = activity.findViewById(MyResources.getId("smsRecycler", activity));
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        smsRecycler.setLayoutManager(layoutManager);
        setAdapter();

        // Consumed here so a number passed in from elsewhere is used only once.
        String phoneNumber = activity.getDeviceActivityModel().consumeSelectedPhoneNumber();
        if(phoneNumber != null) {
            smsPhoneNumberView.setText(phoneNumber);
        }

        smsEditorContainer = activity.findViewById(MyResources.getId("smsEditorContainer", activity));
        smsEditorContainerArrowUp = activity.findViewById(MyResources.getId("smsEditorContainerArrowUp", activity));
        smsEditorContainerArrowUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showHideSMSEditorContainer();
            }
        });
        smsEditorContainerArrowDown = activity.findViewById(MyResources.getId("smsEditorContainerArrowDown", activity));
        smsEditorContainerArrowDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showHideSMSEditorContainer();
            }
        });
        setInitialSMSEditorContainerVisibility();

        // The scroll listener is attached only on the first touch, so the programmatic smooth
        // scrolls made while loading do not toggle the filter. Returning false lets the
        // RecyclerView still handle the touch.
        smsRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (smsRecyclerOnScrollListener == null)
                    addSmsRecyclerScrollListener();

                return false;
            }
        });
    }


    private void addSmsRecyclerScrollListener() {
        smsRecyclerOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // filter is shown while not at the bottom of the list, hidden at the bottom
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Direction 1 is downward; false means the list is at the bottom.
                    boolean canScroll = recyclerView.canScrollVertically(1);
                    if(canScroll) {
                        if(smsFilterContainer.getVisibility() == View.GONE) {
                            showFilter();
                        }
                    }
                    else {
                        if(smsFilterContainer.getVisibility() == View.VISIBLE) {
                            hideFilter();
                        }
                    }
                }
            }
        };
        smsRecycler.addOnScrollListener(smsRecyclerOnScrollListener);
    }

    private void setAdapter() {
        synchronized(forSynchronize) {

            if(smsList2Show == null) {
                smsList2Show = new ArrayList<MySMS>();
                setSMS2Show();
                smsAdapter = new SMSAdapter(smsList2Show, activity);
                smsRecycler.setAdapter(smsAdapter);

                if(!smsList2Show.isEmpty()) {
                    scroll2Bottom();
                }
                else {
                    // The automatic refresh for an empty list happens at most once per model, so a
                    // device with no messages is not asked again on every rebuild.
                    if(isAutoRefreshOnes) {
                        isAutoRefreshOnes = false;
                        refresh(false);
                    }
                }
            }
            else {
                // Read the size before the list is cleared. If the list was empty before, jump to
                // the bottom; otherwise follow new messages only when the user was already near
                // the bottom.
                final int currentSize = smsList2Show.size();
                resetSelectedSMS();
                // Clear and refill the same list instance, because smsAdapter keeps a reference to
                // it; a new list would leave the adapter showing stale data.
                smsList2Show.clear();
                setSMS2Show();
                smsAdapter.notifyDataSetChanged();

                // Posted so the scroll runs after the RecyclerView has laid out the new items;
                // scrolling earlier would target the old item count.
                smsRecycler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!smsList2Show.isEmpty()) {
                            if(currentSize == 0) {
                                scroll2Bottom();
                            }
                            else {
                                scroll();
                            }
                        }
                    }
                });
            }

            // Every rebuild drops the selection and the copy icon, since selected items may no
            // longer be shown.
            resetSelectedSMS();
            hideContextualIcons();
        }
    }

    /**
     * Appends to smsList2Show without clearing it; callers clear it first. A null list from the
     * manager leaves it untouched and the spinner is not rebuilt.
     */
    private void setSMS2Show() {
        List<MySMS> smsViewerDeviceMessages = SMSViewerManager.getInstance().get(device.getId());

        if(smsViewerDeviceMessages != null) {

            if(filterContact == null) {
                smsList2Show.addAll(smsViewerDeviceMessages);
            }
            else {
                String listId;
                for(int i=0; i<smsViewerDeviceMessages.size(); i++) {
                    listId = Miscellaneous.getNotNullString(smsViewerDeviceMessages.get(i).getAddress4Group(), smsViewerDeviceMessages.get(i).getAddress());
                    if(filterContact.getId().equals(listId)) {
                        smsList2Show.add(smsViewerDeviceMessages.get(i));
                    }
                }
            }

            setContacts4Filter();
        }
    }

    /**
     * The last message in the manager's list is taken as the latest, and its contact becomes the
     * initial filter; with no messages there is none, so those that come are all shown.
     */
    private void selectLatestContact() {
        List<MySMS> smsViewerDeviceMessages = SMSViewerManager.getInstance().get(device.getId());

        if(smsViewerDeviceMessages != null && smsViewerDeviceMessages.size() > 0) {
            filterContact = getMyContactFromMySMS(smsViewerDeviceMessages.get(smsViewerDeviceMessages.size() - 1));
        }
        else {
            filterContact = null;
        }
    }

    private MyContact getMyContactFromMySMS(MySMS sms) {
        MyContact smsContact = new MyContact();

        if(!Miscellaneous.isEmpty(sms.getAddress4Group())) {
            smsContact.setId(sms.getAddress4Group());
        }
        else {
            smsContact.setId(sms.getAddress());
        }

        // Only the first character is tested, so "Anna" counts as a name and "+301234" does not.
        // charAt(0) throws if the footer text is empty.
        boolean hasContactName = (sms.getFooterContactText().charAt(0) + "").matches(".*[a-zA-Z]+.*");
        smsContact.setHasContactName(hasContactName);

        smsContact.setDisplayName(sms.getFooterContactText());
        smsContact.setPhoneNumber(sms.getAddress());
        return smsContact;
    }

    private void setContacts4Filter() {
        List<MySMS> smsViewerContacts = SMSViewerManager.getInstance().get(device.getId());
        ArrayList<MyContact> contacts = new ArrayList<MyContact>();
        ArrayList<MyContact> latestContacts = new ArrayList<MyContact>();

        if(smsViewerContacts != null) {
            MyContact smsLoopContact;
            boolean found;

            for(int i=0; i<smsViewerContacts.size(); i++) {
                found = false;
                for(int j=0; j<contacts.size(); j++) {
                    String contactId = Miscellaneous.isEmpty(smsViewerContacts.get(i).getAddress4Group()) ? smsViewerContacts.get(i).getAddress() : smsViewerContacts.get(i).getAddress4Group();
                    if(contactId.equals(contacts.get(j).getId()))  {
                        found = true;
                        break;
                    }
                }

                // One spinner entry per distinct id, using address4Group and falling back to
                // address, the same key setSMS2Show filters on. Entries with a contact name go to
                // the front and bare numbers to the end.
                if(!found) {
                    smsLoopContact = getMyContactFromMySMS(smsViewerContacts.get(i));
                    if(!smsLoopContact.isHasContactName()) {
                        contacts.add(smsLoopContact);
                    }
                    else {
                        contacts.add(0, smsLoopContact);
                    }

                    latestContacts.add(0, smsLoopContact);
                    if(latestContacts.size() > 5) {
                        latestContacts.remove(5);
                    }
                }
            }
        }

        orderFilterList(contacts);

        // Inserted after sorting so "show all" stays at index 0, which
        // ContactFilterSpinnerListener relies on.
        contacts.add(0, getMyContactAll());

        int spinnerId = MyResources.getId("smsFilterSpinner", activity);
        smsFilterAdapter = new SMSFilterAdapter(contacts, spinnerId, activity);
        smsFilterSpinner.setAdapter(smsFilterAdapter);

        if(filterContact != null) {
            boolean selected = false;
            for(int i=0; i<contacts.size(); i++) {
                if(filterContact.getId().equals(contacts.get(i).getId())) {
                    smsFilterSpinner.setSelection(i);
                    selected = true;
                    break;
                }
            }
            // The current filter contact no longer has any messages. Fall back to "show all" and
            // refill; the nested setSMS2Show runs with filterContact null, so it adds every
            // message and does not come back here.
            if(!selected) {
                smsFilterSpinner.setSelection(0);
                filterContact = null;
                setSMS2Show();
            }
        }
        else {
            smsFilterSpinner.setSelection(0);
        }

        smsFilterAdapter.setSelectedIndex(smsFilterSpinner.getSelectedItemPosition());
    }

    private MyContact getMyContactAll() {
        MyContact all = new MyContact();
        all.setId("");
        all.setDisplayName(MyResources.getString("show_all_sms", activity));
        all.setHasContactName(true);
        all.setPhoneNumber("");
        return all;
    }

    /**
     * Moves any later entry that sorts before entry i into position i, comparing
     * case-insensitively. Only entries with the same isHasContactName value are compared, so named
     * contacts stay ahead of bare numbers.
     */
    private void orderFilterList(ArrayList<MyContact> myContactList) {
        if(myContactList != null && myContactList.size() > 1) {
            MyContact mc;
            boolean pop;

            for(int i=0; i<myContactList.size(); i++) {
                pop = false;

                for(int j=i+1; j<myContactList.size(); j++) {
                    if(myContactList.get(j).getDisplayName().toUpperCase().compareToIgnoreCase(myContactList.get(i).getDisplayName().toUpperCase()) < 0
                            && myContactList.get(j).isHasContactName() == myContactList.get(i).isHasContactName()) {
                        mc = myContactList.get(j);
                        myContactList.remove(j);
                        myContactList.add(i, mc);
                        j--;
                        pop = true;
                    }
                }

                // After any move the scan starts again; i becomes 0 and the loop increment makes
                // it 1. Cost grows quickly with list size.
                if(pop) {
                    i=0;
                }
            }
        }
    }

    /**
     * The progress bar is hidden later by update or hideRefreshProgress, not here. The offline
     * toast is shown only when requested, so the silent automatic refresh stays quiet.
     */
    public void refresh(boolean showOfflineMessage) {
        try {
            if(device.isOnline() && device.getIp() != null) {
                refreshingSMSProgressBar.setVisibility(View.VISIBLE);

                sendSMSRequestAll(device, activity);
            }
            else {
                if(showOfflineMessage) {
                    MyInfo.showToast4Looper(MyResources.getString("device_is_offline", activity), activity);
                }
            }
        }
        catch(Throwable t) {
            MyLog.e(className, "refresh", t);
        }
    }

    /**
     * Static so a request can be sent with only a Device and a Context; failures are logged, not
     * thrown.
     */
    public static void sendSMSRequestAll(Device device, Context context) {
        try {
            byte[] messageXML = new SMSRequestAllXML(device.getId(), context).get();
            Utils.sendMessage(messageXML, device.getIp());
        }
        catch(Throwable t) {
            MyLog.e(SMSModel.class.getName(), "sendSMSRequestAll", t);
        }
    }

    public void hideRefreshProgress() {
        refreshingSMSProgressBar.setVisibility(View.GONE);
    }

    /**
     * May be called from any thread. The work is posted to the UI thread, where it hides the
     * progress bar shown by refresh and rebuilds the list.
     */
    public void update() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(forSynchronize) {
                    refreshingSMSProgressBar.setVisibility(View.GONE);
                    setAdapter();
                }
            }
        });
    }

    /**
     * Numbers rejected by Utils.isPhoneNumber are ignored. The field is changed on the UI thread
     * under the lock.
     */
    public void setPhoneNumber(final String phoneNumber, final boolean isAppend) {
        if(Utils.isPhoneNumber(phoneNumber)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized(forSynchronize) {
                        if(isAppend && !Miscellaneous.isEmpty(smsPhoneNumberView.getText().toString())) {
                            smsPhoneNumberView.setText(smsPhoneNumberView.getText().toString() + " , " + phoneNumber);
                        }
                        else {
                            smsPhoneNumberView.setText(phoneNumber);
                        }
                    }
                }
            });
        }
    }

    public void hideContextualIcons() {
        copySMSButton.setVisibility(View.GONE);
    }

    public void showContextualIcons() {
        copySMSButton.setVisibility(View.VISIBLE);
    }

    private void scroll2Bottom() {
        // Guards the empty case; smoothScrollToPosition(-1) would be an invalid position.
        if (smsAdapter.getItemCount() > 0) {
            smsRecycler.smoothScrollToPosition(smsAdapter.getItemCount() - 1);
        }
    }

    private void scroll() {
        if(smsRecyclerScrolled2LastPosition()) {
            scroll2Bottom();
        }
    }

    /**
     * Uses findLastVisibleItemPosition. If that item's bottom is not 0, it is treated as partly
     * visible and the index steps back one. Returns true within the last four items: with 20
     * items, a last visible index of 17 gives 17 >= 16. Index 0 or RecyclerView.NO_POSITION (-1)
     * gives false.
     */
    private boolean smsRecyclerScrolled2LastPosition() {
        LinearLayoutManager layoutManager = ((LinearLayoutManager)smsRecycler.getLayoutManager());
        int lastCompletelyVisibleItem = layoutManager.findLastVisibleItemPosition();

        if(lastCompletelyVisibleItem > 0) {
            View lastCompletelyVisibleItemView = layoutManager.findViewByPosition(lastCompletelyVisibleItem);
            if(lastCompletelyVisibleItemView.getBottom() != 0) {
                lastCompletelyVisibleItem--;
            }

            if (lastCompletelyVisibleItem >= smsAdapter.getItemCount() - 4) {
                return true;
            }
        }

        return false;
    }

    public LinkedHashMap<String, String> getSelectedSMS() {
        return smsAdapter.getSelectedSMS();
    }

    public void resetSelectedSMS() {
        smsAdapter.resetSelectedSMS();
    }

    public void copy() {
        StringBuilder sb = new StringBuilder();

        synchronized(forSynchronize) {
            List<String> selectedSMSIds = getSelectedSMSId();

            if(selectedSMSIds.size() > 0) {
                // Lock order is forSynchronize first, then smsAdapter.forSynchronize. Keep this
                // order wherever both are taken.
                synchronized(smsAdapter.forSynchronize) {
                    List<MySMS> smsList = SMSViewerManager.getInstance().get(device.getId());

                    boolean first = true;

                    // Text is built in the manager's list order, not the order of selection. A
                    // subject, when present, goes on its own line before the body, and messages
                    // are separated by a newline.
                    for(int i=0; i<smsList.size(); i++) {
                        for(int j=0; j<selectedSMSIds.size(); j++) {
                            if(smsList.get(i).getId() != null && smsList.get(i).getId().equals(selectedSMSIds.get(j))) {
                                if(!first) {
                                    sb.append("\n");
                                }
                                if(!Miscellaneous.isEmpty(smsList.get(i).getSubject())) {
                                    sb.append(smsList.get(i).getSubject() + "\n" + smsList.get(i).getBody());
                                }
                                else {
                                    sb.append(smsList.get(i).getBody());
                                }
                                first = false;
                                break;
                            }
                        }
                    }
                }
            }
        }

        String textToCopy = sb.toString();

        if(!Miscellaneous.isEmpty(textToCopy)) {
            ClipboardManager.getInstance().set(textToCopy);
        }

        // Runs even when nothing was copied, so the selection and copy icon are always cleared.
        onCopy();
    }

    public List<String> getSelectedSMSId() {
        return smsAdapter.getSelectedSMSId();
    }

    public void onCopy() {
        hideContextualIcons();
        resetSelectedSMS();
    }

    public void onDelete() {
        hideContextualIcons();
        resetSelectedSMS();
    }

    public void delete() {
        synchronized(forSynchronize) {
            // The ids are captured when the dialog is built; confirming later deletes exactly
            // these, even if the selection changes in between.
            final List<String> selectedSMSId = getSelectedSMSId();

            String alertTitle;
            String alertMessage;

            if(selectedSMSId.size() == 1) {
                alertTitle = MyResources.getString("sms_delete_title", activity);
                alertMessage = MyResources.getString("sms_delete_question", activity);
            }
            else {
                alertTitle = MyResources.getString("message_delete_multi_title", activity);
                alertMessage = MyResources.getString("message_delete_multi_question", activity);
            }

            new AlertDialog.Builder(activity, net.telrovex.utils.ViewUtils.getAlertTheme(activity))
                    .setTitle(alertTitle)
                    .setMessage(alertMessage)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            synchronized(forSynchronize) {
                                SMSViewerManager.getInstance().delete(device.getId(), selectedSMSId, false);
                                onDelete();
                            }
                        }

                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    public void deleteAll() {
        new AlertDialog.Builder(activity, net.telrovex.utils.ViewUtils.getAlertTheme(activity))
                .setTitle(MyResources.getString("sms_delete_all_title", activity))
                .setMessage(MyResources.getString("sms_delete_all_question", activity))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        synchronized(forSynchronize) {

                            try {
                                List<MySMS> smsList = SMSViewerManager.getInstance().get(device.getId());
                                if(smsList != null) {
                                    List<String> messageIdList = new ArrayList<String>();
                                    for(int i=0; i<smsList.size(); i++) {
                                        messageIdList.add(smsList.get(i).getId());
                                    }
                                    SMSViewerManager.getInstance().delete(device.getId(), messageIdList, true);
                                    onDelete();
                                }
                            }
                            catch(Throwable t) {
                                MyLog.e(className, "deleteAll", t);
                            }
                        }
                    }

                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    public void send(boolean removeFocusFromEdit) {
        if(device.isOnline() && device.getIp() != null) {
            String message = smsTextView.getText().toString();
            String destinations = smsPhoneNumberView.getText().toString();

            if(!Miscellaneous.isEmpty(destinations) && !Miscellaneous.isEmpty(message)) {
                // Each comma-separated destination gets its own MySMS. Pieces are trimmed and
                // empty ones skipped, so "a , , b" sends to two numbers. This matches the " , "
                // separator setPhoneNumber uses when appending.
                String[] to = destinations.split(",");

                String phonenumber;
                for (int i = 0; i < to.length; i++) {
                    phonenumber = to[i].trim();

                    if (!Miscellaneous.isEmpty(phonenumber)) {
                        MySMS sms = new MySMS();
                        sms.setAddress(phonenumber);
                        sms.setBody(message);
                        sms.setDate(new Date());
                        sms.setType(Constants.SMSTypes.My.get());
                        sms.setSimId("");

                        if (removeFocusFromEdit) {
                            removeFocusFromEdit();
                        }

                        SMSViewerManager.getInstance().send(sms, device.getId());
                    }
                }

                // The text is cleared only after every destination has been queued.
                smsTextView.setText("");

                scroll2Bottom();
            }
            else if(Miscellaneous.isEmpty(destinations) && !Miscellaneous.isEmpty(message)){
                MyInfo.showToast(MyResources.getString("sms_phone_number_missing", activity), activity);
            }
        }
        else {
            MyInfo.showToast(MyResources.getString("sms_send_offline", activity), activity);
        }
    }

    private void removeFocusFromEdit() {
        Utils.hideKeyboard(activity);
        activity.findViewById(MyResources.getId("deviceMainLayout", activity)).requestFocus();
    }

    public void showHideFilter() {
        if(smsFilterContainer.getVisibility() == View.VISIBLE) {
            hideFilter();
        }
        else {
            showFilter();
        }
    }

    public void hideFilter() {
        smsFilterContainer.setVisibility(View.GONE);
    }

    private void showFilter() {
        smsFilterContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The arrows mirror the editor: the up arrow shows when the editor is hidden, and the down
     * arrow when it is shown.
     */
    private void setInitialSMSEditorContainerVisibility() {
        boolean hideSMSEditorContainer = PreferenceManager.getInstance().get().isHideSMSEditorContainer();
        if (hideSMSEditorContainer) {
            smsEditorContainer.setVisibility(View.GONE);
            smsEditorContainerArrowUp.setVisibility(View.VISIBLE);
            smsEditorContainerArrowDown.setVisibility(View.GONE);
        }
        else {
            smsEditorContainer.setVisibility(View.VISIBLE);
            smsEditorContainerArrowUp.setVisibility(View.GONE);
            smsEditorContainerArrowDown.setVisibility(View.VISIBLE);
        }
    }

    public void showSMSEditorContainer() {
        if(smsEditorContainer.getVisibility() == View.GONE) {
            smsEditorContainer.setVisibility(View.VISIBLE);
            smsEditorContainerArrowUp.setVisibility(View.GONE);
            smsEditorContainerArrowDown.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike showSMSEditorContainer, this persists the choice so the next init restores it.
     */
    private void showHideSMSEditorContainer() {
        if(smsEditorContainer.getVisibility() == View.VISIBLE) {
            smsEditorContainer.setVisibility(View.GONE);
            smsEditorContainerArrowUp.setVisibility(View.VISIBLE);
            smsEditorContainerArrowDown.setVisibility(View.GONE);
            PreferenceManager.getInstance().get().setHideSMSEditorContainer(true);
        }
        else {
            smsEditorContainer.setVisibility(View.VISIBLE);
            smsEditorContainerArrowUp.setVisibility(View.GONE);
            smsEditorContainerArrowDown.setVisibility(View.VISIBLE);
            PreferenceManager.getInstance().get().setHideSMSEditorContainer(false);
        }
        PreferenceManager.getInstance().save();
    }

    /**
     * Set on touch so that only selections made by the user are handled. setContacts4Filter calls
     * setSelection on every rebuild, and that fires onItemSelected; without this flag each rebuild
     * would call setAdapter again and loop.
     */
    private class ContactFilterSpinnerListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
        // set on touch so that only selections made by the user are handled
        boolean userSelect = false;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            userSelect = true;
            return false;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(userSelect) {
                userSelect = false;

                // Clear the number field only when it still holds the previous filter's number, so
                // a number the user typed in is kept.
                if(filterContact != null && filterContact.getPhoneNumber().equals(smsPhoneNumberView.getText().toString())) {
                    smsPhoneNumberView.setText("");
                }
                // Position 0 is always the "show all" entry, which setContacts4Filter inserts at
                // the front, so it means no filter.
                if(position == 0) {
                    filterContact = null;
                }
                else {
                    filterContact = (MyContact) smsFilterSpinner.getSelectedItem();
                }

                // Prefill the recipient only when the field is empty and the contact's number
                // passes Utils.isPhoneNumber.
                if(filterContact != null && Miscellaneous.isEmpty(smsPhoneNumberView.getText().toString()) && Utils.isPhoneNumber(filterContact.getPhoneNumber())) {
                    setPhoneNumber(filterContact.getPhoneNumber(), false);
                }

                setAdapter();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
