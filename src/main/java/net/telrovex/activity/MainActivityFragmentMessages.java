/*
 * Shows the message screen and routes its four buttons to MessageModel. onCreateView inflates the
 * layout and registers the fragment with MainActivityModel. A background thread waits for an
 * attached activity, then on the UI thread builds the model and wires the send, share, copy and
 * delete buttons to buttonClick. getMessageModel returns null until that succeeds, and onDetach
 * removes the model from MessageManager's observers.
 */
package net.telrovex.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fenletix.various.MyResources;
import net.telrovex.message.MessageManager;

public final class MainActivityFragmentMessages extends MyFragment {
    /**
     * Null until the UI-thread setup in onViewCreated has run; buttonClick depends on it being
     * set.
     */
    private MessageModel messageModel;
    private final String className = this.getClass().getName();

    public MainActivityFragmentMessages() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View rootView;

        // If inflation throws, one retry is made and its view returned directly, skipping
        // registration; a second failure returns null.
        try {
            rootView = inflater.inflate(MyResources.getLayout("messages", getActivity()), container, false);
        } catch (Throwable t) {
            try { //try second time
                return inflater.inflate(MyResources.getLayout("messages", getActivity()), container, false);
            } catch (Throwable t2) {return null;}
        }

        try {
            // Registration is skipped silently when the host is not MainActivity or its model is
            // not built yet.
            MainActivityModel mainActivityModel = ((MainActivity)getActivity()).getMainActivityModel();
            if (mainActivityModel != null) mainActivityModel.setFragmentMessages(this);
        } catch (Throwable t) {}
        return rootView;
    }

    /**
     * Counts polls that found no activity; it is never reset, so it spans every onViewCreated call
     * on this instance.
     */
    private int initRetries = 0;

    public void onViewCreated(final View view, Bundle savedInstanceState) {
        new Thread(new Runnable() { //wait until the fragment is attached to an activity, then init the model on the UI thread
        public void run() {
                try {
                    boolean initDone = false;
                    while (!initDone) {
                        try {
                            // Polls every 50 ms and retries an interrupted sleep without counting;
                            // after 80 empty polls, about four seconds, the thread ends without
                            // creating the model or wiring the buttons.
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
                                if (getActivity() == null) break;

                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            messageModel = new MessageModel(getActivity());
                                            // If creation or init throws, the buttons below are
                                            // never wired, so buttonClick is not reached from them
                                            // with a missing model.
                                            messageModel.init(null);

                                            // The buttons are looked up in the whole activity
                                            // layout by resource name, not in this fragment's
                                            // view.
                                            View buttonSend = getActivity().findViewById(MyResources.getId("messageSend", getActivity()));
                                            setOnButtonClick(buttonSend);

                                            View buttonShareMessage = getActivity().findViewById(MyResources.getId("shareMessageButton", getActivity()));
                                            setOnButtonClick(buttonShareMessage);

                                            View buttonCopyMessage = getActivity().findViewById(MyResources.getId("copyMessageButton", getActivity()));
                                            setOnButtonClick(buttonCopyMessage);

                                            View buttonDeleteMessage = getActivity().findViewById(MyResources.getId("deleteMessageButton", getActivity()));
                                            setOnButtonClick(buttonDeleteMessage);
                                        } catch (Throwable t) {
                                            Log.e(className, "Message model init failed", t);
                                        }
                                    }
                                });
                                // Stops polling once the UI-thread setup is posted, without
                                // waiting for it.
                                break;
                            }
                        }
                    }
                } catch (Throwable t) {}
            }
        }).start();
    }


    //****************************************************************************************************************************************************
    // onclick
    //****************************************************************************************************************************************************

    protected void buttonClick(View view, String idButton) {
        // Dispatches on the button's resource name; a name matching none of the four does nothing.
        if (view == null) view = getActivity().findViewById(MyResources.getId(idButton, getActivity()));

        if ("messageSend".equals(idButton)) {
            messageModel.send(true);
        } else if ("deleteMessageButton".equals(idButton)) {
            messageModel.deleteMessage();
        } else if ("copyMessageButton".equals(idButton)) {
            messageModel.copy();
        } else if ("shareMessageButton".equals(idButton)) {
            messageModel.share();
        }

    }

    public MessageModel getMessageModel() {
        return messageModel;
    }

    @Override
    public void onDetach () {
        try {
            // Exceptions from removing the observer are swallowed so super.onDetach always runs.
            MessageManager.getInstance().deleteObserver(messageModel);
        } catch (Throwable t) {}
        super.onDetach();
    }


}
