/*
 * Routes message-editor UI changes to the message model of whichever screen is current. Each
 * helper first asks ActivityBroker for the second activity; when that DeviceActivity exists, the
 * message model of its messages fragment is used, otherwise the message model held by the main
 * activity model. All state is looked up through the broker at call time, so nothing is cached
 * here, and a call made while no matching screen or model exists does nothing, or returns null for
 * the spinner lookup.
 */
package net.telrovex.message;

import android.app.Activity;
import android.widget.Spinner;

import net.fenletix.activity.ActivityBroker;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.DeviceActivityModel;
import net.telrovex.activity.MainActivityModel;

/**
 * Provides some shared methods among activities/fragments
 */
public final class MessageViewController {

    /**
     * Switches the input hint to plain text entry. When a DeviceActivity is present but its model
     * or message model is null, the main activity is not tried, so the call does nothing.
     */
    public static void showInputHint4Message() {
        DeviceActivity deviceActivity=(DeviceActivity)ActivityBroker.getInstance().getActivitySecond();
        if (deviceActivity!=null){
            DeviceActivityModel deviceActivityModel=deviceActivity.getDeviceActivityModel();
            if (deviceActivityModel!=null && deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel()!=null) {
                deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel().inputHint4Text();
            }
        }
        else{
            MainActivityModel activityModel=(MainActivityModel)ActivityBroker.getInstance().getActivityModel();
            if (activityModel!=null && activityModel.getMessageModel()!=null) {
                activityModel.getMessageModel().inputHint4Text();
            }
        }
    }

    /**
     * Prepares the editor for forwarding a single message: inputHint4Forward(false), with share,
     * copy and delete shown; share stays visible here, unlike the multi-forward variant.
     */
    public static void showInputHint4Forward() {
        DeviceActivity deviceActivity=(DeviceActivity)ActivityBroker.getInstance().getActivitySecond();
        if (deviceActivity!=null){
            DeviceActivityModel deviceActivityModel=deviceActivity.getDeviceActivityModel();
            if (deviceActivityModel!=null && deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel()!=null) {
                deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel().inputHint4Forward(false);
                deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel().showShare();
                deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel().showCopy();
                deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel().showDelete();
            }
        }
        else{
            MainActivityModel activityModel=(MainActivityModel)ActivityBroker.getInstance().getActivityModel();
            if (activityModel!=null && activityModel.getMessageModel()!=null) {
                activityModel.getMessageModel().inputHint4Forward(false);
                activityModel.getMessageModel().showShare();
                activityModel.getMessageModel().showCopy();
                activityModel.getMessageModel().showDelete();
            }
        }
    }

    /**
     * Multi-selection counterpart of showInputHint4Forward: it passes true and hides share while
     * keeping copy and delete, so the two methods differ only in those two calls.
     */
    public static void showInputHint4MultiForward() {
        DeviceActivity deviceActivity=(DeviceActivity)ActivityBroker.getInstance().getActivitySecond();
        if (deviceActivity!=null){
            DeviceActivityModel deviceActivityModel=deviceActivity.getDeviceActivityModel();
            if (deviceActivityModel!=null && deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel()!=null) {
                deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel().inputHint4Forward(true);
                deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel().hideShare();
                deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel().showCopy();
                deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel().showDelete();
            }
        }
        else{
            MainActivityModel activityModel=(MainActivityModel)ActivityBroker.getInstance().getActivityModel();
            if (activityModel!=null && activityModel.getMessageModel()!=null) {
                activityModel.getMessageModel().inputHint4Forward(true);
                activityModel.getMessageModel().hideShare();
                activityModel.getMessageModel().showCopy();
                activityModel.getMessageModel().showDelete();
            }
        }
    }

    /**
     * Works only against the main activity model, never the DeviceActivity. The three UI steps are
     * posted to the UI thread and run in order: open the editor container, select deviceId in the
     * device adapter, then focus the edit field. If the broker has no current activity, the
     * request is dropped.
     */
    public static void selectDeviceInSpinner(final String deviceId){
        final MainActivityModel mainActivityModel=(MainActivityModel)ActivityBroker.getInstance().getActivityModel();
        if (mainActivityModel!=null && mainActivityModel.getMessageModel()!=null) {
            Activity activity=ActivityBroker.getInstance().getActivity();
            if (activity!=null){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainActivityModel.getMessageModel().showMessageEditorContainer();
                        mainActivityModel.getMessageModel().getDeviceAdapter().selectDevice(deviceId);
                        mainActivityModel.getMessageModel().setFocusToEdit();
                    }
                });
            }
        }
    }

    /**
     * Unlike the hint methods, this falls through to the main activity model when the
     * DeviceActivity or its message model is missing, and returns null only when neither screen
     * offers a message model.
     */
    public static Spinner getDeviceSpinner(){
        DeviceActivity deviceActivity=(DeviceActivity)ActivityBroker.getInstance().getActivitySecond();
        if (deviceActivity!=null){
            DeviceActivityModel deviceActivityModel=deviceActivity.getDeviceActivityModel();
            if (deviceActivityModel!=null && deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel()!=null) {
                return deviceActivityModel.getDeviceActivityFragmentMessages().getMessageModel().geDeviceSpinner();
            }
        }
        MainActivityModel activityModel=(MainActivityModel)ActivityBroker.getInstance().getActivityModel();
        if (activityModel!=null && activityModel.getMessageModel()!=null) {
            return activityModel.getMessageModel().getMessageDeviceSpinner();
        }
        return null;
    }

}
