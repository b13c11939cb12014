/*
 * Drives the list of authorized devices. It observes DeviceManager, binds the authorized list to a
 * RecyclerView and swaps a help view in its place. init uses the same retry pattern as
 * DeviceOtherModel while the recycler view cannot be found, then wires pull-to-refresh. The help
 * view is shown only when there are no authorized devices but some unauthorized ones, and at most
 * once per instance, tracked by helpQuoteWasVisible. The static refresh method serves both device
 * tabs: it starts a network scan or warns that there is no connection.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Observable;
import java.util.Observer;

import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.telrovex.device.DeviceAuthorizedAdapter;
import net.telrovex.device.DeviceManager;
import net.telrovex.network.ScanNetworkManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Utils;

public final class DeviceTrustedModel implements Observer {

    private final String className = getClass().getName();
    private final StringBuilder forSyncAuthorized = new StringBuilder(0);
    private Activity activity;
    /**
     * Set the first time showHelpQuote shows the help view and never cleared. Once hideHelpQuote
     * has hidden it, it cannot appear again for this instance.
     */
    private boolean helpQuoteWasVisible = false;
    private int initRetries = 0;

    private DeviceAuthorizedAdapter deviceAuthorizedAdapter;
    private RecyclerView deviceAuthorizedRecyclerView;
    private View mainLayout;
    private View devicesAuthorizedHelp;

    public DeviceTrustedModel(Activity activity)
    {
        this.activity = activity;
    }

    public void init()
    {
        DeviceManager.getInstance().addObserver(this);

        mainLayout = activity.findViewById(MyResources.getId("devicesLayout", activity));

        devicesAuthorizedHelp =  activity.findViewById(MyResources.getId("devicesAuthorizedHelp", activity));

        deviceAuthorizedRecyclerView = (RecyclerView) activity.findViewById(MyResources.getId("devicesAuthorizedRecycler", activity));

        // While the recycler view is missing, a worker thread sleeps 500 ms and calls init again
        // on the UI thread. initRetries stops this at 10, after nine retries.
        if (deviceAuthorizedRecyclerView == null)
        {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    initRetries++;
                    if (initRetries < 10)
                    {
                        try {
                            Thread.sleep(500);
                        } catch (Throwable e) {}

                        activity.runOnUiThread(new Runnable() {
                            public void run() { init(); }
                        });
                    }

                }
            });
            thread.start();

            return;
        }

        deviceAuthorizedAdapter = new DeviceAuthorizedAdapter(DeviceManager.getInstance().getAuthorized(), activity);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        deviceAuthorizedRecyclerView.setLayoutManager(linearLayoutManager);

        deviceAuthorizedRecyclerView.setAdapter(deviceAuthorizedAdapter);

        final SwipeRefreshLayout devicesAuthorizedPullToRefresh = (SwipeRefreshLayout)activity.findViewById(MyResources.getId("devicesAuthorizedPullToRefresh", activity));
        devicesAuthorizedPullToRefresh.setDistanceToTriggerSync(312);
        devicesAuthorizedPullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Calls the shared static refresh, then shows the spinner. A helper thread hides
                // the spinner after a fixed 3000 ms, whether or not the scan has finished.
                DeviceTrustedModel.refresh(activity);
                devicesAuthorizedPullToRefresh.setRefreshing(true);
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try { Thread.sleep(3000); } catch (Throwable e) {}
                        activity.runOnUiThread(new Runnable() {
                            public void run() { devicesAuthorizedPullToRefresh.setRefreshing(false); }
                        });
                    }
                });
                thread.start();
            }
        });

        // Runs directly here on the UI thread. showAuthorized then posts its own check, which may
        // hide the help view again.
        showHelpQuote();

        showAuthorized();
    }

    /**
     * Posted to the UI thread because update may arrive from any thread. After the redraw, a
     * non-empty authorized list hides the help view. An empty or null list tries to show it,
     * subject to the conditions in showHelpQuote.
     */
    public void showAuthorized() {
        try {
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (deviceAuthorizedAdapter != null)
                        {
                            deviceAuthorizedAdapter.notifyDataSetChanged();
                        }
                        if (DeviceManager.getInstance().getAuthorized() != null && DeviceManager.getInstance().getAuthorized().size() > 0)
                        {
                            hideHelpQuote();
                        }
                        else
                        {
                            showHelpQuote();
                        }

                    }
                });
            }

        } catch (Throwable e) { MyLog.e(className, "showAuthorized", e);}
    }

    /**
     * Uses no instance state, so DeviceOtherModel's pull-to-refresh calls it too. Without a
     * connection it only shows the wifi_disabled toast. Otherwise it plays a sound if the settings
     * enable sound notifications, shows the refreshing toast and starts ScanNetworkManager.
     */
    public static void refresh(Activity activity)
    {
        if (!Utils.isConnected(activity.getApplicationContext()))
        {
            MyInfo.showToast(MyResources.getString("wifi_disabled", activity), activity);
        }
        else
        {
            if (SettingManager.getInstance().get().isSoundNotifications())
            {
                Utils.playSonarSound(activity);
            }

            MyInfo.showToast(MyResources.getString("refreshing", activity), activity);
            ScanNetworkManager.getInstance().start();
        }
    }

    public void showHelpQuote()
    {
        // All four conditions must hold: not shown before, recycler view found, no authorized
        // devices, and at least one unauthorized device. For example, 0 authorized and 2
        // unauthorized shows the help view, while 0 and 0 leaves the list as it is.
        if (!helpQuoteWasVisible && deviceAuthorizedRecyclerView != null && DeviceManager.getInstance().getAuthorized().size() == 0 && DeviceManager.getInstance().getUnauthorized().size() > 0)
        {
            helpQuoteWasVisible = true;
            deviceAuthorizedRecyclerView.setVisibility(View.GONE);
            devicesAuthorizedHelp.setVisibility(View.VISIBLE);
        }
    }

    private void hideHelpQuote()
    {
        // Checks the help view rather than the recycler view, and swaps back only once at least
        // one authorized device exists.
        if (devicesAuthorizedHelp != null && devicesAuthorizedHelp.getVisibility() == View.VISIBLE)
        {
            if (DeviceManager.getInstance().getAuthorized().size() > 0)
            {
                deviceAuthorizedRecyclerView.setVisibility(View.VISIBLE);
                devicesAuthorizedHelp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only notifications whose argument prints as "trusted" redraw this list.
     */
    public void update(Observable o, Object arg) {
        if (arg != null && "trusted".equals(arg.toString()))
        {
            if (activity != null)
            {
                showAuthorized();
            }
        }
    }
}
