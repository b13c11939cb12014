/*
 * Hosts the outgoing-notification settings page in the notification activity's pager, mirroring
 * the incoming page. It registers itself with the activity's NotificationActivityModel when its
 * view is inflated. A background thread waits for attachment, then builds a
 * NotificationActivityModelOut on the UI thread and wires the search button to that model's
 * filter. Detaching persists NotificationManager settings, which the activity menu's enable-all
 * and disable-all actions reach through this fragment's model.
 */
package net.telrovex.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fenletix.various.MyResources;
import net.telrovex.notification.NotificationManager;
import net.telrovex.utils.Utils;

public final class NotificationActivityFragmentOut extends MyFragment {

    private final String className = this.getClass().getName();
    /**
     * Number of 50 ms waits done so far; shared by the normal and the interrupted wait loops.
     */
    private int initRetries = 0;
    /**
     * Null until the posted UI task creates it, so NotificationActivityModel checks the getter for
     * null before bulk actions.
     */
    private NotificationActivityModelOut notificationActivityModelOut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        try
        {
            view = inflater.inflate(MyResources.getLayout("activity_notification_out", getActivity()), container, false);
        }
        catch (Throwable e1)
        {
            // A second inflation attempt after a failure returns straight away, so in that case
            // this fragment is not registered with the activity model.
            try { return inflater.inflate(MyResources.getLayout("activity_notification_out", getActivity()), container, false); } catch (Throwable e2) { return null; }
        }
        // Replaces the fragment instance created in setLayout with this one, so menu actions reach
        // the model this page actually builds; any failure here is dropped.
        try { NotificationActivityModel notificationActivityModel = ((NotificationActivity)getActivity()).getNotificationActivityModel(); if (notificationActivityModel != null) { notificationActivityModel.setNotificationFragmentOut(this); } } catch (Throwable e) {}
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Wait (bounded) for the fragment to be attached before building the model
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(50);
                    while(true) {
                        if (getActivity() != null) { break; }
                        initRetries++;
                        // At most 80 sleeps of 50 ms in total, about 4000 ms, counting the one
                        // before the loop; after that the thread gives up.
                        if (initRetries < 80) { Thread.sleep(50); } else { break; }
                    }
                }
                catch(Throwable e)
                {
                    // Entered only when a sleep throws; it continues from the same count with
                    // interrupts ignored.
                    while(true) {
                        if (getActivity() != null) { break; }
                        initRetries++;
                        if (initRetries < 80) { try { Thread.sleep(50); } catch(Throwable e1) {} } else { break; }
                    }
                }
                if (getActivity() == null) { return; }
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // The fragment can detach after runOnUiThread posts this task, so
                        // attachment is tested once more.
                        if (getActivity() == null) { return; }
                        notificationActivityModelOut = new NotificationActivityModelOut(getActivity());
                        notificationActivityModelOut.init();
                        View view = getActivity().findViewById(MyResources.getId("notificationOutFilterSearch", getActivity()));
                        setOnButtonClick(view);
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    protected void buttonClick(View view, String tag)
    {
        if (view == null) { view = getActivity().findViewById(MyResources.getId(tag, getActivity())); }

        // The tag is the clicked view's id name as passed from setOnButtonClick, so it must match
        // the layout's id exactly.
        if ("notificationOutFilterSearch".equals(tag))
        {
            Utils.hideKeyboard(getActivity());
            notificationActivityModelOut.filter();
        }
    }

    public NotificationActivityModelOut getNotificationActivityModelOut() { return notificationActivityModelOut; }

    @Override
    public void onDetach()
    {
        // Settings are saved before super.onDetach, and any exception is swallowed so detaching
        // always continues.
        try { NotificationManager.getInstance().saveSettings(); } catch (Throwable e) {}
        super.onDetach();
    }
}
