/*
 * Drives the unauthorized-device list on the devices screen. It observes DeviceManager, binds the
 * unauthorized list to a RecyclerView, and swaps between that list and a help view depending on
 * whether any devices are known. init must run on the UI thread. If the recycler view cannot be
 * found yet, init schedules itself again in the background. After setup, DeviceManager
 * notifications with the argument "temporary" redraw the list through showUnauthorized.
 * Pull-to-refresh starts a network scan through DeviceTrustedModel.refresh and shows the spinner
 * for a fixed three seconds.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Observable;
import java.util.Observer;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.DeviceUnauthorizedAdapter;

public final class DeviceOtherModel implements Observer {

    private final String className = getClass().getName();
    private final StringBuilder forSyncUnauthorized = new StringBuilder(0);
    private Activity activity;
    /**
     * Counts failed lookups of the recycler view. It is never reset, so at most nine retries are
     * scheduled for one instance.
     */
    private int initRetries = 0;

    private DeviceUnauthorizedAdapter deviceUnauthorizedAdapter;
    private View mainLayout;
    private View devicesUnauthorizedHelp;
    private RecyclerView deviceUnauthorizedRecyclerView;

    public DeviceOtherModel(Activity activity)
    {
        this.activity = activity;
    }

    public void init()
    {
        // Registration comes first so update can reach showUnauthorized even before the adapter
        // exists, since showUnauthorized checks the adapter for null.
        DeviceManager.getInstance().addObserver(this);

        mainLayout = activity.findViewById(MyResources.getId("devicesLayout", activity));

        devicesUnauthorizedHelp =  activity.findViewById(MyResources.getId("devicesUnauthorizedHelp", activity));

        deviceUnauthorizedRecyclerView = (RecyclerView) activity.findViewById(MyResources.getId("devicesUnauthorizedRecycler", activity));

        // The views may not be inflated yet, so a worker thread waits 500 ms and runs init again
        // on the UI thread. initRetries counts 1, 2, … and no attempt is scheduled once it reaches
        // 10, so at most nine retries (about 4.5 s) follow the first call.
        if (deviceUnauthorizedRecyclerView == null)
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

        deviceUnauthorizedAdapter = new DeviceUnauthorizedAdapter(DeviceManager.getInstance().getUnauthorized(), activity);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        deviceUnauthorizedRecyclerView.setLayoutManager(linearLayoutManager);

        deviceUnauthorizedRecyclerView.setAdapter(deviceUnauthorizedAdapter);

        // With no devices of either kind, the help view replaces the list. The main activity
        // model, if the broker holds one, is also asked to switch to this tab.
        if (DeviceManager.getInstance().getAuthorized().size() == 0 && DeviceManager.getInstance().getUnauthorized().size() == 0)
        {
            showHelpQuote();
            MainActivityModel activityModel = (MainActivityModel) ActivityBroker.getInstance().getActivityModel();
            if (activityModel != null)
            {
                activityModel.showOtherDevicesTab();
            }
        }

        final SwipeRefreshLayout devicesUnauthorizedPullToRefresh = (SwipeRefreshLayout)activity.findViewById(MyResources.getId("devicesUnauthorizedPullToRefresh", activity));
        // 312 is the distance in pixels the pull must travel before onRefresh fires.
        devicesUnauthorizedPullToRefresh.setDistanceToTriggerSync(312);
        devicesUnauthorizedPullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                DeviceTrustedModel.refresh(activity);
                // The spinner is not tied to the scan: a helper thread clears it after a fixed
                // 3000 ms.
                devicesUnauthorizedPullToRefresh.setRefreshing(true);
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try { Thread.sleep(3000); } catch (Throwable e) {}
                        activity.runOnUiThread(new Runnable() {
                            public void run() { devicesUnauthorizedPullToRefresh.setRefreshing(false); }
                        });
                    }
                });
                thread.start();
            }
        });

        showUnauthorized();
    }

    /**
     * Posts to the UI thread so DeviceManager notifications from any thread can call it. If
     * unauthorized devices exist, the help view is hidden. If not, the help view is shown only
     * when there are also no authorized devices. An empty list alongside trusted devices leaves
     * the visibility as it was.
     */
    public void showUnauthorized() {
        try {
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (deviceUnauthorizedAdapter != null)
                        {
                            deviceUnauthorizedAdapter.notifyDataSetChanged();
                        }
                        if (DeviceManager.getInstance().getUnauthorized() != null && DeviceManager.getInstance().getUnauthorized().size() > 0)
                        {
                            hideHelpQuote();
                        }
                        else if (DeviceManager.getInstance().getAuthorized() == null || DeviceManager.getInstance().getAuthorized().size() == 0)
                        {
                            showHelpQuote();
                        }

                    }
                });
            }

        } catch (Throwable e) { MyLog.e(className, "showAuthorized", e);}
    }

    /**
     * Does nothing until init has found the recycler view.
     */
    public void showHelpQuote()
    {
        if (deviceUnauthorizedRecyclerView != null)
        {
            deviceUnauthorizedRecyclerView.setVisibility(View.GONE);
            devicesUnauthorizedHelp.setVisibility(View.VISIBLE);
        }
    }

    private void hideHelpQuote()
    {
        // Acts only while the help view is showing and at least one device of either kind exists.
        // For example, 1 authorized and 0 unauthorized brings the list back.
        if (deviceUnauthorizedRecyclerView != null && devicesUnauthorizedHelp.getVisibility() == View.VISIBLE)
        {
            if (DeviceManager.getInstance().getAuthorized().size() != 0 || DeviceManager.getInstance().getUnauthorized().size() != 0)
            {
                deviceUnauthorizedRecyclerView.setVisibility(View.VISIBLE);
                devicesUnauthorizedHelp.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only notifications whose argument prints as "temporary" redraw this list. "trusted" is the
     * one DeviceTrustedModel reacts to.
     */
    public void update(Observable o, Object arg) {
        if (arg != null && "temporary".equals(arg.toString()))
        {
            if (activity != null)
            {
                showUnauthorized();
            }
        }
    }
}
