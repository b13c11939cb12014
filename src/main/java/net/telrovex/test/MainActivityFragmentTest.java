/*
 * A debug screen that wires eleven test buttons to handlers that fake incoming notifications,
 * messages and files, open activities, and dump SMS, contacts and network addresses into an
 * on-screen log. onCreateView inflates the test layout and registers the fragment with the
 * activity's model. onViewCreated starts a thread that waits for the host activity, then on the UI
 * thread builds a MainActivityModel4Test and attaches the click handlers. buttonClick dispatches
 * on the button id. Dumps go through MainActivityModel4Test.log, which reaches the log model
 * through getMainActivityModel4Test.
 */
package net.telrovex.test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.MainActivityModel;
import net.telrovex.activity.MyFragment;
import net.telrovex.activity.NotificationReplyActivity;
import net.telrovex.contact.ContactUtils;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.network.NetworkUtils;
import net.telrovex.notification.MyNotification;
import net.telrovex.notification.NotificationAction;
import net.telrovex.notification.NotificationViewer;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Utils;
import net.telrovex.utils.ViewUtils;

/**
 * Must be hosted by MainActivity, because onCreate and onCreateView cast getActivity() to it.
 */
public final class MainActivityFragmentTest extends MyFragment {

    /**
     * Used as the tag for every MyLog.e call in buttonClick.
     */
    private final String className = getClass().getName();

    /**
     * Cached in onCreate and used by the UI runnable and by every branch of buttonClick.
     */
    private MainActivity activity;
    /**
     * Counts passes of the wait loop in onViewCreated.
     */
    private int initRetries = 0;
    /**
     * Null until the UI runnable posted from onViewCreated has run.
     */
    private MainActivityModel4Test mainActivityModel4Test;




    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The cast runs before super.onCreate, so a host that is not a MainActivity throws
        // ClassCastException here.
        activity = (MainActivity) getActivity();

        super.onCreate(savedInstanceState);

    }
    // ----------------------------------------------------------------------------------------------------



    // ----------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView;

        try {

            // The layout id is looked up by resource name at run time, not through a generated
            // constant.
            mainView = inflater.inflate(MyResources.getLayout("test_components", getActivity()), container, false);

        } catch (Throwable e) {

            try {

                // A second inflate attempt. If it also throws, null is returned, the fragment has
                // no view, and the model registration below is skipped.
                return inflater.inflate(MyResources.getLayout("test_components", getActivity()), container, false);

            } catch (Throwable ee) {

                return null;

            }

        }

        try {

            // Any failure here, such as a null host, is swallowed so that the inflated view is
            // still returned.
            MainActivityModel model = ((MainActivity) getActivity()).getMainActivityModel();

            if (model != null)
                model.setFragmentTest(this);

        } catch (Throwable e) {

        }

        return mainView;

    }
    // ----------------------------------------------------------------------------------------------------



    // ---------------------------------------------------------------------------------------------------------------------

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        // Runs the wait on a worker thread so that sleeping never blocks the UI thread.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                // Wait for MainActivity
                try {
                    Thread.sleep(200);
                } catch (Throwable e) {
                }
                // Loops until getActivity() is non-null. Each pass increments initRetries, and the
                // 200 ms sleep happens only while fewer than 20 passes have been made.
                while (getActivity() == null) {
                    initRetries++;
                    if (initRetries < 20) {
                        try {
                            Thread.sleep(200);
                        } catch (Throwable e) {
                        }
                    }
                }

                // Couldn't get MainActivity, go quit
                if (getActivity() == null)
                    return;

                // Update UI
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {

                        // The constructor also starts the model's row-trimming thread. setLayout
                        // writes into views of the inflated layout, so it must run here, on the UI
                        // thread, after the view exists.
                        mainActivityModel4Test = new MainActivityModel4Test(activity);
                        mainActivityModel4Test.setLayout();

                        // Each id matches exactly one branch in buttonClick, eleven in all.
                        setOnButtonClick(activity.findViewById(MyResources.getId("showNotificationPopup4Test", activity)));
                        setOnButtonClick(activity.findViewById(MyResources.getId("fileBrowserTest", activity)));
                        setOnButtonClick(activity.findViewById(MyResources.getId("fileIncTest", activity)));
                        setOnButtonClick(activity.findViewById(MyResources.getId("fileOutTest", activity)));
                        setOnButtonClick(activity.findViewById(MyResources.getId("fileIncPopupTest", activity)));
                        setOnButtonClick(activity.findViewById(MyResources.getId("incomingMsgTest", activity)));
                        setOnButtonClick(activity.findViewById(MyResources.getId("smsListTest", activity)));
                        setOnButtonClick(activity.findViewById(MyResources.getId("contactsListTest", activity)));
                        setOnButtonClick(activity.findViewById(MyResources.getId("fileNotificationTest", activity)));
                        setOnButtonClick(activity.findViewById(MyResources.getId("showConnectionsTest", activity)));
                        setOnButtonClick(activity.findViewById(MyResources.getId("notificationReplyTest", activity)));

                    }

                };

                // View lookups and listener setup must happen on the main thread, so the work is
                // posted there from the worker.
                getActivity().runOnUiThread(runnable);

            }

        });

        thread.start();

    }
    // ---------------------------------------------------------------------------------------------------------------------


    // ----------------------------------------------------------------------------------------------------

    @Override
    protected void buttonClick(View button, String id) {

        // Resolves the view from its id when the caller passes none.
        if (button == null)
            button = activity.findViewById(MyResources.getId(id, activity));

        // show notification
        if ("showNotificationPopup4Test".equals(id)) {


            // Builds an incoming-call notification in memory and hands it to the
            // NotificationViewer singleton. Nothing is sent over the network.
            MyNotification notification = new MyNotification();
            notification.setPackageName("com.something");
            notification.setDeviceName("My phone");
            notification.setDeviceId("12nmmsh82lg3cnq46j4dodfdm2");
            notification.setAppName("Phone call");
            notification.setTime(new Date());
            notification.setTitle("Mary");
            notification.setTickerText("+888888888");
            notification.setDialer(false);
            notification.setCallerName("Mary");
            notification.setCallerNumber("+888888888");
            notification.setDialerStatus("incoming");
            notification.setHaveReply(true);
            List<NotificationAction> actions = new ArrayList<NotificationAction>();
            NotificationAction action;
            // Adds six actions labelled Action0 through Action5.
            for (int i = 0; i < 6; i++) {
                action = new NotificationAction();
                action.setText("Action" + i);
                actions.add(action);
            }
            notification.setActions(actions);
            NotificationViewer.getInstance().show(notification);

        }
        // incoming file popup
        else if ("fileIncPopupTest".equals(id)) {

            try {

                // A failed cast, a null model or a missing tab throws inside this try and is only
                // logged, so the dialog is then not shown.
                MainActivityModel mainActivityModel = (MainActivityModel) ActivityBroker.getInstance().getActivityModel();

                // Selects the tab at index 1, then removes the one at index 3. This needs at least
                // four tabs.
                mainActivityModel.getTabLayout().getTabAt(1).select();
                mainActivityModel.getTabLayout().removeTabAt(3);

                AlertDialog.Builder builder1 = new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity));
                builder1.setTitle("Incoming file").setMessage("\"Mary\" want to sendAndClose you 1 file of 2.78 MB.").setPositiveButton(MyResources.getString("accept", activity), new DialogInterface.OnClickListener() {

                    // Both listeners are empty, so either button only closes the dialog through
                    // AlertDialog's default dismiss.
                    @Override
                    public void onClick(DialogInterface dialog, int i) {

                    }

                }).setNegativeButton(MyResources.getString("reject", activity), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int i) {

                    }
                }).setIcon(android.R.drawable.ic_dialog_info).show();

            } catch (Throwable e) {

                MyLog.e(className, "buttonClick", e);

            }

        }
        // incoming message
        else if ("incomingMsgTest".equals(id)) {

            try {

                MyMessage myMessage = new MyMessage();
                myMessage.setDeviceId("");
                myMessage.setDeviceName("+888888888 John");
                // Each fake message gets a fresh id from Utils.getMessageId.
                myMessage.setId(Utils.getMessageId());
                myMessage.setReceivedTime(new Date());
                myMessage.setType(Constants.MessageTypes.Other.get());
                String message = "";
                for (int i = 0; i < 20; i++)
                    message += "test ";
                message = "Send me an SMS when you are ready";
                myMessage.setText(message);

                // A literal numeric address is parsed directly by InetAddress.getByName, without a
                // name lookup.
                InetAddress senderAddress = InetAddress.getByName("192.168.0.126");

                MessageManager.getInstance().add(myMessage, senderAddress);

            } catch (Throwable e) {

                MyLog.e(className, "buttonClick", e);

            }

        }
        // incoming file
        else if ("fileIncTest".equals(id)) {

            try {

                MyMessage myMessage = new MyMessage();
                myMessage.setDeviceId("");
                myMessage.setDeviceName("Mary");
                myMessage.setId(Utils.getMessageId());
                myMessage.setReceivedTime(new Date());
                // Type Other here and type My in the outgoing branch is the only field besides the
                // path that differs between the two file tests.
                myMessage.setType(Constants.MessageTypes.Other.get());
                myMessage.setImage(true);
                myMessage.setFile(true);
                // For file messages, the text field carries the file path.
                myMessage.setText("/storage/emulated/0/Download/telrovex.png");
                InetAddress senderAddress = InetAddress.getByName("192.168.0.126");

                MessageManager.getInstance().add(myMessage, senderAddress);

            } catch (Throwable e) {

                MyLog.e(className, "buttonClick", e);

            }

        }
        // outgoing file
        else if ("fileOutTest".equals(id)) {

            try {

                MyMessage myMessage = new MyMessage();
                myMessage.setDeviceId("");
                myMessage.setDeviceName("Mary");
                myMessage.setId(Utils.getMessageId());
                myMessage.setReceivedTime(new Date());
                myMessage.setType(Constants.MessageTypes.My.get());
                myMessage.setImage(true);
                myMessage.setFile(true);
                myMessage.setText("/storage/emulated/0/Download/fb.jpg");
                InetAddress senderAddress = InetAddress.getByName("192.168.0.126");

                MessageManager.getInstance().add(myMessage, senderAddress);

            } catch (Throwable e) {

                MyLog.e(className, "buttonClick", e);

            }

        }
        // file browser
        else if ("fileBrowserTest".equals(id)) {

            Intent intent = new Intent(activity, FileBrowserActivity.class);

            activity.startActivity(intent);

        }
        // show sms
        else if ("smsListTest".equals(id)) {

            List<String> toShow = new ArrayList<String>();

            // The inbox, sent and draft providers are read in three identical passes.
            Uri uriSms = Uri.parse("content://sms/inbox");
            Cursor cursor = activity.getContentResolver().query(uriSms, null, null, null, null);

            String str;
            // A null cursor yields no rows, and only the header line is logged.
            while (cursor != null && cursor.moveToNext()) {
                str = "SMS ";
                for (int idx = 0; idx < cursor.getColumnCount(); idx++) {
                    // Every column is appended as " name:value". A row with columns _id=5 and
                    // read=1 becomes "SMS  _id:5 read:1".
                    str += " " + cursor.getColumnName(idx) + ":" + cursor.getString(idx);
                }
                toShow.add(str);
            }

            if (cursor != null) {
                cursor.close();
            }

            // addServerLog inserts each row at the top of the table, so logging the rows first and
            // the header last shows the header above its rows, with the rows in reverse order.
            for (int i = 0; i < toShow.size(); i++) {
                MainActivityModel4Test.log(toShow.get(i));
            }
            MainActivityModel4Test.log("SMS INBOX");

            toShow.clear();
            uriSms = Uri.parse("content://sms/sent");
            cursor = activity.getContentResolver().query(uriSms, null, null, null, null);

            while (cursor != null && cursor.moveToNext()) {
                str = "SMS ";
                for (int idx = 0; idx < cursor.getColumnCount(); idx++) {
                    str += " " + cursor.getColumnName(idx) + ":" + cursor.getString(idx);
                }
                toShow.add(str);
            }

            if (cursor != null) {
                cursor.close();
            }

            for (int i = 0; i < toShow.size(); i++) {
                MainActivityModel4Test.log(toShow.get(i));
            }
            MainActivityModel4Test.log("SMS SENT");

            toShow.clear();
            uriSms = Uri.parse("content://sms/draft");
            cursor = activity.getContentResolver().query(uriSms, null, null, null, null);

            while (cursor != null && cursor.moveToNext()) {
                str = "SMS ";
                for (int idx = 0; idx < cursor.getColumnCount(); idx++) {
                    str += " " + cursor.getColumnName(idx) + ":" + cursor.getString(idx);
                }
                toShow.add(str);
            }

            if (cursor != null) {
                cursor.close();
            }

            for (int i = 0; i < toShow.size(); i++) {
                MainActivityModel4Test.log(toShow.get(i));
            }
            MainActivityModel4Test.log("SMS DRAFT");


        }
        // contacts list
        else if ("contactsListTest".equals(id)) {

            // Logs the string form of the whole list returned by ContactUtils.getAll as a single
            // row.
            MainActivityModel4Test.log(ContactUtils.getAll(activity).toString());

        }
        // notification
        else if ("fileNotificationTest".equals(id)) {

            // Called with -1 as the sixth argument, and the returned notification id is kept.
            int notificationId = Utils.showFileNotification(activity, "title", "ticker", "content", "123", -1, false, false, 1.0, 1.0, null, null, false, null, new Date());
            // Passes the returned id back as the sixth argument, with different flags, numbers and
            // path arguments.
            Utils.showFileNotification(activity, "title", "ticker", "content", "123", notificationId, false, true, -1.0, -1.0, "path", "mame", false, null, new Date());

        }
        // show connections
        else if ("showConnectionsTest".equals(id)) {

            // Logs the list of all local addresses first, then the single address that
            // getLocalIpAddress picks.
            MainActivityModel4Test.log(NetworkUtils.getLocalIpAddresses().toString());
            MainActivityModel4Test.log(NetworkUtils.getLocalIpAddress());

        }
        // notification reply
        else if ("notificationReplyTest".equals(id)) {

            Intent intent = new Intent(activity, NotificationReplyActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is set before starting NotificationReplyActivity with three
            // string extras.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("deviceId", "device_id");
            intent.putExtra("notificationMyId", "my_notification_id");
            intent.putExtra("notificationText", "notification text");
            activity.startActivity(intent);

        }

    }
    // ----------------------------------------------------------------------------------------------------

    public MainActivityModel4Test getMainActivityModel4Test() {

        // Returns null until onViewCreated's UI runnable has created the model.
        return mainActivityModel4Test;

    }

}
