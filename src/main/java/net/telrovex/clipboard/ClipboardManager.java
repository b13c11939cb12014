package net.telrovex.clipboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.fenletix.text.ReplaceText;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.Utils;
import net.telrovex.utils.ViewUtils;
import net.telrovex.xml.ClipboardXML;

/**
 * Manage clipboard, set/get, send and popup.
 * The clipboard is set/get but also sent to other devices.
 */
public final class ClipboardManager {

    private final String className = ClipboardManager.class.getName();

    //Singleton
    private static final ClipboardManager instance = new ClipboardManager();

    //Context for manager
    protected Context context;

    //Listener
    private android.content.ClipboardManager.OnPrimaryClipChangedListener listener;

    //Last text set by the application
    private String myText;

    //The popup window container
    private LinearLayout popupContainerLayout;

    //Initialization flag
    private volatile boolean isInit = false;

    //Synchronization object
    public final StringBuilder forSynchronize = new StringBuilder(0);

    /** Private constructor */
    private ClipboardManager(){

    }

    /** For singleton */
    public static ClipboardManager getInstance(){
        return instance;
    }

    /** Wait for initialization end */
    private void waitInit(){
        // Busy-waits in 10 ms steps until setContext has finished. Every public clipboard call
        // except autoSend(String) blocks here until then.
        while(!isInit){
            try{
                Thread.sleep(10);
            }
            catch(Throwable ex){
                //Nothing
            }
        }
    }

    /** 
     * Init Context & listener.
     */
    public void setContext(Context context){
        // Double-checked: the outer test avoids taking the lock on repeat calls, and the inner
        // test stops a second initialization. Later contexts are ignored.
        if(!isInit){
            synchronized(forSynchronize){
                if(!isInit){

                    this.context = context;

                    //Create listener
                    createListener();

                    // Set last, so waitInit releases callers only after both the context and the
                    // listener exist.
                    isInit = true;

                }
            }
        }
    }

    /**
     * Return last set by the application text into clipboard.
     * @return the text.
     */
    public String getMyText(){
        return myText;
    }

    /**
     * Set text that is the last one set by the application.
     * @param myText the text.
     */
    public void setMyText(String myText){
        this.myText = myText;
    }

    /** 
     * Set a String into the clipboard.
     * The system clipboard is not set when the clipboard is set for internal usage only.
     * @param text the text to set.
     */
    public void set(String text){
        // myText is always updated. The system clipboard is skipped only when both internal use is
        // enabled and internal-only use is chosen.
        waitInit();
        try{

            //Set last
            setMyText(text);

            //Set system clipboard unless internal usage only
            Setting setting = SettingManager.getInstance().get();
            if(!setting.isClipboardEnableInternal() || !setting.isClipboardUseOnlyInternal()){
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is the app name. Only the text matters to readers of the
                // clipboard.
                ClipData clip = ClipData.newPlainText(MyResources.getString("app_name", context), text);
                clipboard.setPrimaryClip(clip);
            }

        }
        catch(Throwable ex){
            MyLog.e(className, "set", ex);
        }
    }

    /**
     * Set text coming from other device.
     * The listener is removed, so the text is not sent back by autoSend.
     * @param text the text.
     */
    public void setFromOther(String text){
        waitInit();
        try{
            // The listener is detached while the remote text is written, so that change does not
            // trigger autoSend and go back out to other devices. A new listener is attached
            // afterwards.
            removeListener();
            set(text);
            createListener();
        }
        catch(Throwable ex){
            MyLog.e(className, "setFromOther", ex);
        }
    }

    /**
     * Retrieve the current clipboard.
     * @return the text or null if there is none or something wrong happened.
     */
    public String get(){
        waitInit();
        try{
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            // Only the first item's text is read. A missing clip, a non-text item or an error all
            // return null.
            if(clip != null){
                ClipData.Item item = clip.getItemAt(0);
                if(item != null && item.getText() != null)
                    return item.getText().toString();
            }
        }
        catch(Throwable ex){
            MyLog.e(className, "get", ex);
        }
        return null;
    }

    /**
     * Send the clipboard, prompting the user first when needed.
     * @param device the device to send.
     * @param activity the activity, where popup should be shown.
     */
    public void send(Device device, Activity activity){
        // An empty clipboard only shows a toast. An authorized device is sent to directly if the
        // global setting or the device's own flag allows it, otherwise the user is asked. An
        // unauthorized device is asked for unless its setting skips the prompt.
        waitInit();
        try{

            //Get clipboard
            String clipboard = get();

            //Check for empty
            if(Miscellaneous.isEmpty(clipboard)){

                //Inform user
                MyInfo.showToast(MyResources.getString("clipboard_is_empty", context), context);

            }
            else{

                //Load setting
                Setting setting = SettingManager.getInstance().get();

                //Decide to prompt or send without prompt
                if(DeviceManager.getInstance().isAuthorized(device.getId())){

                    //Check if prompt is not needed
                    if(setting.isClipboardWithoutPromptAuthorized() || device.isSendClipboard())
                        sendIt(device, clipboard, true);

                    //Prompt for authorized
                    else
                        prompt(device, clipboard, activity);

                }

                //Not authorized
                else{

                    //Prompt for unauthorized
                    if(!setting.isClipboardWithoutPromptUnauthorized())
                        prompt(device, clipboard, activity);

                    //Prompt is not needed
                    else
                        sendIt(device, clipboard, true);

                }

            }

        }
        catch(Throwable ex){
            MyLog.e(className, "sendAndClose", ex);
        }
    }

    /**
     * Prompt the user.
     * @param device the device to send.
     * @param clipboard the clipboard contents.
     * @param activity the activity, where popup should be shown.
     */
    private void prompt(final Device device, final String clipboard, Activity activity){

        //User messages
        String clipboard4View = Utils.getTrimmedText(clipboard, 25, true);
        // $1 becomes the device's edited name, falling back to its name. $2 becomes the clipboard
        // text trimmed to 25 characters.
        String message = ReplaceText.replace(ReplaceText.replace(MyResources.getString("clipboard_send_question", activity), "$1", (String)Miscellaneous.getNotEmpty(device.getEditedName(), device.getName())), "$2", clipboard4View);

        //Create alert
        new AlertDialog.Builder(activity, ViewUtils.getAlertTheme(activity))
          .setTitle(MyResources.getString("settings_clipboard_title", activity))
          .setMessage(message)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
               @Override
               public void onClick(DialogInterface dialog, int which){
                   // Only the positive button sends. Choosing no discards the clipboard without
                   // sending it.
                   sendIt(device, clipboard, true);
               }
           })
           .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
               @Override
               public void onClick(DialogInterface dialog, int which){
                   //Nothing
               }
           })
           .setIcon(android.R.drawable.ic_dialog_alert)
           .show();

    }

    /**
     * Automatically send clipboard to all online authorized devices that are enabled to receive it.
     * @param clipboard the text to send.
     */
    public void autoSend(String clipboard){
        // Sends only to devices that are authorized, online and flagged to receive the clipboard.
        // No toast is shown for these sends.
        try{

            //Extra check
            if(!Miscellaneous.isEmpty(clipboard)){

                //Send it to all devices that is enabled to
                ArrayList<Device> devices = DeviceManager.getInstance().getAuthorized();
                for(int i=0; i<devices.size(); i++){
                    Device device = devices.get(i);
                    if(device.isOnline() && device.isSendClipboard())
                        sendIt(device, clipboard, false);
                }

            }

        }
        catch(Throwable ex){
            MyLog.e(className, "autoSend", ex);
        }
    }

    /**
     * Automatically send clipboard.
     * This function is execute from clipboard listener when clipboard is changed.
     */
    private void autoSend(){
        try{
            // Reads the clipboard again instead of using the changed clip directly, so the value
            // sent is whatever get() returns.
            autoSend(get());
        }
        catch(Throwable ex){
            MyLog.e(className, "autoSend", ex);
        }
    }

    /** 
     * Send clipboard to device.
     * @param device the device to send.
     * @param clipboard the clipboard text.
     * @param promptResponse true for info the user.
     */
    private void sendIt(Device device, String clipboard, boolean promptResponse){
        try{

            //Check if information is needed
            if(promptResponse)
                MyInfo.showToast(MyResources.getString("clipboard_sending", context), context);

            //Send
            String deviceIp = device.getIp();
            // A device without a known IP is skipped without any message.
            if(deviceIp != null)
                Utils.sendMessage(new ClipboardXML(clipboard, device.getId(), context).get(), deviceIp);

        }
        catch(Throwable ex){
            MyLog.e(className, "sendIt", ex);
        }
    }

    //----------------------------------------
    //-------------- LISTENER ----------------
    //----------------------------------------

    /** Create listener to react to clipboard change. */
    private void createListener(){
        try{
            synchronized(forSynchronize){
                // Each call builds a new listener object and overwrites the field. removeListener
                // only detaches the one currently held, so every removal must be paired with a
                // creation.
                listener = new android.content.ClipboardManager.OnPrimaryClipChangedListener(){
                    public void onPrimaryClipChanged(){
                        perform();
                    }
                };

                //Set
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.addPrimaryClipChangedListener(listener);

            }
        }
        catch(Throwable ex){
            MyLog.e(className, "createListener", ex);
        }
    }

    /** Remove listener to react to clipboard change. */
    private void removeListener(){
        try{
            synchronized(forSynchronize){
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.removePrimaryClipChangedListener(listener);
            }
        }
        catch(Throwable ex){
            MyLog.e(className, "removeListener", ex);
        }
    }

    /**
     * Perform required functions.
     * Synchronized so that the listener is not changed while this perform is running.
     */
    private synchronized void perform(){
        try{

            // Holding forSynchronize while sending makes removeListener and createListener wait
            // until the send has finished.
            synchronized(forSynchronize){

                //Send
                autoSend();

            }

        }
        catch(Throwable ex){
            MyLog.e(className, "perform", ex);
        }
    }

    //--------------------------------------------------
    //-------------- KEEP-IN-FRONT WINDOW ----------------
    //--------------------------------------------------

    /**
     * Show a small overlay window to keep the clipboard accessible in Android 10 and above.
     * @param context2Use the context for handling.
     */
    public void showKeepInForegroundWindow(final Context context2Use){
        // A non-null container means the window already exists. The field is set before the show
        // is posted, so a second call made before the post runs does not build a second window.
        try{

            //Lazy check
            if(popupContainerLayout == null){

                //Init
                final WindowManager windowManager = (WindowManager)context2Use.getSystemService(Context.WINDOW_SERVICE);

                //Layout
                final WindowManager.LayoutParams popupParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
                // Pinned to the bottom-right corner with no offset. FLAG_NOT_TOUCH_MODAL lets
                // touches outside the window reach the windows behind it.
                popupParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                popupParams.x = 0;
                popupParams.y = 0;

                //Inflater
                final LayoutInflater layoutInflater = (LayoutInflater)context2Use.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                popupContainerLayout = new LinearLayout(context2Use);

                //Get layout
                ViewGroup popupLayout = (ViewGroup)layoutInflater.inflate(MyResources.getLayout("clipboard_fg_window", context2Use), popupContainerLayout, true);

                //Show popup
                new Handler(Looper.getMainLooper()).post(new Runnable(){ //Always get screen from looper
                    public void run(){
                        try{

                            //Show it
                            windowManager.addView(popupContainerLayout, popupParams);
                            // Monitoring starts only after the window has been added successfully.
                            monitor();

                        }
                        catch(Throwable ex2){
                            MyLog.e(className, "showKeepInForegroundWindow", ex2);
                        }
                    }
                });

            }

        }
        catch(Throwable ex){
            MyLog.e(className, "showKeepInForegroundWindow", ex);
        }
    }

    /** 
     * Close the window.
     * @param context2Use the context for handling.
     */
    public void closeKeepInForegroundWindow(final Context context2Use){
        try{

            //Lazy check
            if(popupContainerLayout != null){

                //Remove popup
                new Handler(Looper.getMainLooper()).post(new Runnable(){ //Always get screen from looper
                    public void run(){
                        try{

                            //Remove it
                            WindowManager windowManager = (WindowManager)context2Use.getSystemService(Context.WINDOW_SERVICE);
                            windowManager.removeView(popupContainerLayout);
                            // Cleared only after removal succeeds, so a later show can create the
                            // window again.
                            popupContainerLayout = null;

                        }
                        catch(Throwable ex2){
                            MyLog.e(className, "closeKeepInForegroundWindow", ex2);
                        }
                    }
                });

            }

        }
        catch(Throwable ex){
            MyLog.e(className, "createKeepInForegroundWindow", ex);
        }
    }

    /**
     * Loop and log the clipboard text length every 5 seconds, for testing the get().
     */
    private void monitor(){
        // The monitoring thread never ends. Every 5 seconds (5000 ms) it calls get() and logs the
        // text length, never the text itself.
        new Thread(new Runnable(){
            public void run(){
                waitInit();
                while(true){

                    //In loop
                    try{
                        Thread.sleep(5000);
                    }
                    catch(Throwable ex){
                        //Do nothing
                    }

                    //Test clipboard get()
                    String text = get();
                    MyLog.w(className, "monitor", "clipboard text length="+(text == null ? "null" : String.valueOf(text.length())));
                }
            }
        }).start();
    }

}
