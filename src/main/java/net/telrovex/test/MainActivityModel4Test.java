/*
 * Keeps a scrolling table of test log rows on the screen. The static log finds the active fragment
 * through the activity model and calls addServerLog, which posts the insertion of a new top row to
 * the UI thread. A background thread started by the constructor wakes every 60 seconds and posts a
 * task that cuts the table back to 500 rows. Both table changes hold the toSynchronize monitor.
 * setLayout fills in the Wi-Fi address and the device id.
 */
package net.telrovex.test;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.fenletix.web.ViewUtils;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.MainActivityModel;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.network.NetworkUtils;

public final class MainActivityModel4Test implements Runnable {

    private static final String className = MainActivityModel4Test.class.getName();

    private MainActivity activity;

    /**
     * Converted to pixels once, when the object is built, and reused for every log row's padding.
     */
    private int padding2dp = ViewUtils.getPixels(2);
    private int padding4dp = ViewUtils.getPixels(4);

    /**
     * Serves only as the monitor that addServerLog and the trim task hold while they change the
     * table.
     */
    private final StringBuilder toSynchronize = new StringBuilder();

    public MainActivityModel4Test(MainActivity activity) {

        this.activity = activity;

        // Starts after activity and the field initializers are set, so run() sees them.
        Thread thread = new Thread(this);
        thread.start();

    }
    // ------------------------------------------------------------------------------------

    //-------------------------------------------------------------------------------------------------------------
    public void setLayout() {

        setServerInfo();

    }
    //-------------------------------------------------------------------------------------------------------------


    //-------------------------------------------------------------------------------------------------------------
    private void setServerInfo() {

        // The view is found through ActivityBroker's current activity, while the resource id is
        // resolved with the activity passed in.
        TextView textView = (TextView) ActivityBroker.getInstance().getActivity().findViewById(MyResources.getId("serverIp", activity));
        textView.setText(NetworkUtils.getLocalWiFiIpAddress(ActivityBroker.getInstance().getActivity()));

        textView = (TextView) ActivityBroker.getInstance().getActivity().findViewById(MyResources.getId("deviceId4Test", activity));
        textView.setText(MyDeviceManager.getInstance().get().getId());

    }
    //-------------------------------------------------------------------------------------------------------------

    //-------------------------------------------------------------------------------------------------------------
    private void addServerLog(final String message) {

        final Activity activity = ActivityBroker.getInstance().getActivity();

        // When the broker has no activity, the message is dropped without being shown.
        if (activity == null)
            return;

        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                synchronized (toSynchronize) {

                    try {

                        TableLayout tableLayout = (TableLayout) activity.findViewById(MyResources.getId("serverLog", activity));

                        TableRow row = new TableRow(activity);
                        row.setBackgroundColor(Color.WHITE);
                        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f));
                        // Inserting at index 0 keeps the newest message at the top, so older rows
                        // move toward higher indexes.
                        tableLayout.addView(row, 0);

                        TextView textView = new TextView(activity);
                        // Pads 2 dp on the left and right, 4 dp at the bottom, and none at the
                        // top.
                        textView.setPadding(padding2dp, 0, padding2dp, padding4dp);
                        textView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f));
                        textView.setText(message);

                        row.addView(textView);

                    } catch (Throwable e) {

                        MyLog.e(className, "addServerLog", e);

                    }

                }

            }

        };

        activity.runOnUiThread(runnable);

    }
    //-------------------------------------------------------------------------------------------------------------


    //-------------------------------------------------------------------------------------------------------------
    @Override
    public void run() {

        // Runs for the life of the process and re-reads the current activity on each pass.
        while (true) {

            final Activity activity = ActivityBroker.getInstance().getActivity();

            Runnable runnable = new Runnable() {

                @Override
                public void run() {

                    try {

                        TableLayout tableLayout = (TableLayout) ActivityBroker.getInstance().getActivity().findViewById(MyResources.getId("serverLog", activity));

                        synchronized (toSynchronize) {

                            int childCount = tableLayout.getChildCount();

                            // keep only the newest 500 log rows
                            for (int i = 500; i < childCount; i++) {

                                // Always removes index 500, the oldest row left. With 503
                                // children, i takes the values 500, 501 and 502, so three rows go
                                // and 500 remain.
                                tableLayout.removeViewAt(500);

                            }

                        }

                    } catch (Throwable e) {

                    }

                }

            };

            // While no activity is available, the trim is skipped until the next pass.
            if (activity != null)
                activity.runOnUiThread(runnable);

            try {

                // Waits one minute between trims.
                Thread.sleep(60000);

            } catch (Throwable e) {

            }

        }

    }
    //-------------------------------------------------------------------------------------------------------------


    //-------------------------------------------------------------------------------------------------------------
    public static void log(String message) {

        MainActivityModel mainActivityModel = (MainActivityModel) ActivityBroker.getInstance().getActivityModel();

        // Returns quietly when the model or the fragment is missing, so nothing is logged at all.
        if (mainActivityModel == null)
            return;

        MainActivityFragmentTest mainActivityFragmentTest = mainActivityModel.getMainActivityFragmentTest();

        if (mainActivityFragmentTest == null)
            return;

        mainActivityFragmentTest.getMainActivityModel4Test().addServerLog(message);

        // Also writes the message to MyLog as a warning.
        MyLog.w(className, "log", message);

    }
    //-------------------------------------------------------------------------------------------------------------


}
