/*
 * Shows the list of trusted devices. The layout is inflated and the fragment is registered with
 * MainActivityModel when the view is created. A background thread then waits for an attached
 * activity and builds DeviceTrustedModel on the UI thread. getDeviceModel stays null until that
 * succeeds, and onDetach removes the model from DeviceManager's observers.
 */
package net.telrovex.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fenletix.various.MyResources;
import net.telrovex.device.DeviceManager;

public final class MainActivityFragmentDevicesTrusted extends MyFragment {
    /**
     * Created on the UI thread by the thread started in onViewCreated; null if the activity never
     * appears in time.
     */
    private DeviceTrustedModel deviceModel;
    private final String className = this.getClass().getName();

    public MainActivityFragmentDevicesTrusted() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView;

        // One retry on failure; the retried view is returned at once without registering the
        // fragment, and a second failure yields null.
        try {
            rootView = inflater.inflate(MyResources.getLayout("devices_trusted", getActivity()), container, false);
        } catch (Throwable t) {
            try { //try second time
                return inflater.inflate(MyResources.getLayout("devices_trusted", getActivity()), container, false);
            } catch (Throwable t2) {return null;}
        }

        try {
            // The cast fails when the host is not MainActivity, and the model is null before
            // MainActivity.init; either way registration is skipped without error.
            MainActivityModel mainActivityModel = ((MainActivity)getActivity()).getMainActivityModel();
            if (mainActivityModel != null) mainActivityModel.setFragmentDevicesTrusted(this);
        } catch (Throwable t) {}
        return rootView;
    }

    /**
     * Shared by every onViewCreated call on this instance and never reset, so later calls get
     * fewer polls.
     */
    private int initRetries = 0;

    public void onViewCreated(final View view, Bundle savedInstanceState) {
        new Thread(new Runnable() { //wait until the fragment is attached to an activity, then init the model on the UI thread
            public void run() {
                try {
                    boolean initDone = false;
                    while (!initDone) {
                        try {
                            // Sleeps 50 ms per poll; an interrupted sleep retries without
                            // counting. Once 80 polls, about four seconds, have found no activity,
                            // initDone stays true and the thread ends without a model.
                            Thread.sleep(50);
                            initDone = true;
                        } catch (Throwable t) {}

                        if (initDone) {

                            if (getActivity() == null) {
                                initRetries++;
                                if (initRetries < 80) {
                                    initDone = false;
                                }
                            }

                            if (initDone) {
                                // The activity can still be null here only after the retry limit
                                // is hit.
                                if (getActivity() == null) break;

                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            // Any failure here is logged and leaves deviceModel
                                            // null.
                                            deviceModel = new DeviceTrustedModel(getActivity());
                                            deviceModel.init();
                                        } catch (Throwable t) {
                                            Log.e(className, "Trusted device model init failed", t);
                                        }
                                    }
                                });
                                // The thread ends once model creation is posted; it does not wait
                                // for the result.
                                break;
                            }
                        }
                    }
                } catch (Throwable t) {}
            }
        }).start();
    }


    //event listeners
    //****************************************************************************************************************************************************
    // onclick
    //****************************************************************************************************************************************************

    protected void buttonClick(View view, String idButton) {
        if (view == null) view = getActivity().findViewById(MyResources.getId(idButton, getActivity()));
    }

    public DeviceTrustedModel getDeviceModel() {
        return deviceModel;
    }

    @Override
    public void onDetach () {
        try {
            // Failures are swallowed so super.onDetach is still called.
            DeviceManager.getInstance().deleteObserver(deviceModel);
        } catch (Throwable t) {}
        super.onDetach();
    }


}
