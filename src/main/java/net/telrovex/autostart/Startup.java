package net.telrovex.autostart;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import net.fenletix.file.FileUtils;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.clipboard.ClipboardManager;
import net.telrovex.contact.ContactManager;
import net.telrovex.contact.ContactViewerManager;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.digest.AppIconRequestDigester;
import net.telrovex.digest.ClipboardDigester;
import net.telrovex.digest.ContactIconRequestDigester;
import net.telrovex.digest.OpenInBrowserDigester;
import net.telrovex.digest.PhoneAnswerDigester;
import net.telrovex.digest.PhoneAnswerHandsFreeDigester;
import net.telrovex.digest.PhoneCallDigester;
import net.telrovex.digest.PhoneHangUpDigester;
import net.telrovex.digest.PhoneMicOffDigester;
import net.telrovex.digest.PhoneMicOnDigester;
import net.telrovex.digest.PhoneRingMuteDigester;
import net.telrovex.digest.PhoneVolumeDownDigester;
import net.telrovex.digest.PhoneVolumeUpDigester;
import net.telrovex.digest.PingDigester;
import net.telrovex.digest.PingStealthDigester;
import net.telrovex.digest.PokeDigester;
import net.telrovex.digest.PublicKeyDigester;
import net.telrovex.digest.RemoteControlDigester;
import net.telrovex.digest.StatusDigester;
import net.telrovex.digest.StatusRequestDigester;
import net.telrovex.digest.ToastDigester;
import net.telrovex.file.FileReceiverManager;
import net.telrovex.file.FileSenderManager;
import net.telrovex.keepalive.KeepAliveManager;
import net.telrovex.license.LicenseManager;
import net.telrovex.message.MessageManager;
import net.telrovex.network.ScanNetworkManager;
import net.telrovex.network.ServerManager;
import net.telrovex.network.WifiListenerStatus;
import net.telrovex.notification.AccessibilityListener;
import net.telrovex.notification.NotificationListener;
import net.telrovex.notification.NotificationManager;
import net.telrovex.notification.NotificationReceiverManager;
import net.telrovex.notification.NotificationViewer;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.sms.SMSManager;
import net.telrovex.sms.SMSViewerManager;
import net.telrovex.status.StatusManager;
import net.telrovex.utils.MyLanguage;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;

/**
 * Dispatch initializations.
 */
public final class Startup {

    private final String className = Startup.class.getName();

    //Singleton
    public static final Startup instance = new Startup();

    //Initialization flag
    private volatile boolean isInit = false;

    //Synchronization object
    private final StringBuilder forSynchronize = new StringBuilder(0);
    
    //True while initialization is running
    private volatile boolean inInit = false;

    //Notification listener
    private NotificationListener notificationListener;

    //Accessibility listener
    private AccessibilityListener accessibilityListener;

    //Root view
    private View rootView;

    //Last used Ip for ping
    private String pingIp;

    //True if keepAlive was started
    private boolean isStartKeepAlive = false;

    //Listen for network status change
    private WifiListenerStatus wifiListenerStatus;

    //True if listener is registered
    private boolean isNetworkListener = false;

    /** Private constructor */
    private Startup(){
    }

    /** For singleton */
    public static Startup getInstance(){
       return instance;
    }

    /** One time initialization */
    public void init(final Context context){
        // Runs every initialization step; a repeat call re-applies contexts but skips the steps
        // that register things with the system. Any failure is logged and shown as a notification,
        // never rethrown.
        try{

            //Synchronize
            synchronized(forSynchronize){
                // A call made while another run is still in progress returns at once. The flag is
                // cleared in the finally block of the task posted to the main looper at the end of
                // a run, or in the catch below when a run throws before that task is posted.
                if(inInit)
                    return;
                inInit = true;
            }

            //Build
            boolean isGoVersion = VersionUtils.isGoVersion(context);

            //Dispatch initializations
            framework(context);
            // Expiry and store origin are checked only before the first completed run. Once isInit
            // is true, re-runs always proceed.
            if(validation(context)){
                // Settings come first because later steps read SettingManager, for example
                // createAlertWindow4Clipboard and ClipboardManager.set.
                settings(context);
                common(context);
                digester(context);
                manager(context, isGoVersion);
                utils(context);
                // These steps register a window, service bindings or a receiver with the system,
                // so they run only until the first run completes, to avoid registering twice.
                if(!isInit){
                    createAlertWindow4Clipboard(context, isGoVersion);
                    notificationsListeners(context);
                    registerConnectivityReceiver(context);
                }

                //Run in main looper thread
                new Handler(Looper.getMainLooper()).post(new Runnable(){
                    public void run(){
                        try {
                            inLooper(context, isGoVersion);
                        }
                        catch (Throwable cause) {
                            MyLog.e(className, "init", cause);
                            MyLog.notification(className, "init", context, cause);
                        }
                        finally{
                            // Set in finally, so initialization counts as done even when inLooper
                            // throws.
                            isInit = true;
                            inInit = false;
                        }
                    }
                });
            }
        }
        catch (final Throwable ex) {
            synchronized(forSynchronize){
                inInit = false;
            }
            MyLog.e(className, "init", ex);
            MyLog.notification(className, "init", context, ex);
        }
    }

    /**
     * Init framework (log).
     * @param context the context.
     */
    private void framework(Context context){

        //Set apps name for log
        MyLog.setAppName(MyResources.getString("app_name", context));

    }

    /**
     * Allocate receiver/accessibility service of device notifications.
     * @param context the context.
     */
    public void notificationsListeners(Context context){

        //Check if go version
        if(VersionUtils.isGoVersion(context))
            return;

        //Notification listener
        if(Build.VERSION.SDK_INT >= 18 && Utils.isNotificationListenerEnabled(context) && notificationListener == null){
            // Binding with BIND_AUTO_CREATE creates the service. The connection callbacks are
            // deliberately empty. The null check skips binding when a listener instance has
            // already been stored.
            Intent service = new Intent(context, NotificationListener.class);
            service.putExtra("action", "");
            context.bindService(service, new ServiceConnection(){
                public void onServiceDisconnected(ComponentName componentName){
                }
                public void onServiceConnected(ComponentName componentName, IBinder service){
                }
            }, Context.BIND_AUTO_CREATE);
        }

        //Accessibility listener
        if(Build.VERSION.SDK_INT < 18 && Utils.isAccessibilityListenerEnabled(context) && accessibilityListener == null){
            // Below API 18 there is no notification listener service, so device notifications come
            // through the accessibility service instead.
            Intent service = new Intent(context, AccessibilityListener.class);
            service.putExtra("action", "");
            context.bindService(service, new ServiceConnection(){
                public void onServiceDisconnected(ComponentName componentName){
                }
                public void onServiceConnected(ComponentName componentName, IBinder service){
                }
            }, Context.BIND_AUTO_CREATE);
        }

    }

    /**
     * Validate expiration and store origin.
     * @param context
     * @return true to execute initialization.
     */
    private boolean validation(Context context){

        //Check expiration and store origin
        if(!isInit && (VersionUtils.hasExpired() || VersionUtils.notFromStore(context)))
            return false;

        return true;
    }

    /**
     * Init settings.
     * @param context the context.
     */
    public void settings(Context context){

        // Called on every init run, so both managers hold the context of the latest call.
        SettingManager.getInstance().setContext(context);

        PreferenceManager.getInstance().setContext(context);

    }

    /**
     * Init common.
     * @param context the context.
     */
    private void common(Context context){

        //Set language
        MyLanguage.set(context);

    }

    /**
     * Init managers.
     * @param context the context.
     */
    private void manager(Context context, boolean isGoVersion){

        //License & subscriptions
        LicenseManager.getInstance().setContext(context);

        //Device
        MyDeviceManager.getInstance().setContext(context);

        //File
        FileSenderManager.getInstance().setContext(context);
        FileReceiverManager.getInstance().setContext(context);

        //Init device manager in separate thread
        new Thread(new Runnable(){
            public void run(){
                // Device manager setup runs on its own thread, and init does not wait for it to
                // finish.
                DeviceManager.getInstance().setContext(context);
            }
        }).start();

        // The Go build skips the message, contact, notification, SMS and status managers.
        if(!isGoVersion){

            //Others
            MessageManager.getInstance().setContext(context);
            ContactManager.getInstance().setContext(context);
            ContactViewerManager.getInstance().setContext(context);
            NotificationManager.getInstance().setContext(context);
            NotificationReceiverManager.getInstance().setContext(context);
            NotificationViewer.getInstance().setContext(context);
            SMSManager.getInstance().setContext(context);
            SMSViewerManager.getInstance().setContext(context);
            StatusManager.getInstance().setContext(context);
        }

        //Scan network
        ScanNetworkManager.getInstance().setContext(context.getApplicationContext());

        //Listen
        ServerManager.getInstance().setContext(context.getApplicationContext());
        // The server starts last, after every digester and manager above has its context. The
        // network managers get the application context, not the caller's context.
        ServerManager.getInstance().start();

    }

    /**
     * Init different initialization that must execute in looper thread.
     * @param context the context.
     */
    private void inLooper(Context context, boolean isGoVersion){

        // Clipboard support is not available in the Go build, neither here nor in the overlay
        // window.
        if(!isGoVersion){

            //Clipboard
            ClipboardManager.getInstance().setContext(context);

        }

    }

    /**
     * Start keepAlive mechanism, one time.
     * @param activity the app activity.
     */
    public void startKeepAlive(final Activity activity){
        // One-shot: only the first call schedules keep-alive, and later calls do nothing.
        if(!isStartKeepAlive){

            //Flag
            isStartKeepAlive = true;

            //Execute in another thread than the activity
            new Thread(new Runnable(){
                public void run(){

                    //Wait to settle
                    try{
                        // Keep-alive starts 20 seconds (20000 ms) after the call. If the sleep is
                        // interrupted, it simply starts earlier.
                        Thread.sleep(20000);
                    }
                    catch(Throwable ex){
                        //Nothing
                    }

                    //Start keepAlive
                    KeepAliveManager.getInstance().start(activity);

                }
            }).start();

        }
    }

    /**
     * Create on top system alert window in order for clipboard to be accessible for Android 10 and above, BUT only if the option is enabled.
     * @param context applicationContext.
     * @param isGoVersion true if build is go version.
     */
    private void createAlertWindow4Clipboard(Context context, boolean isGoVersion){
        // SDK_INT > 28 means API 29 (Android 10) and above. The window also needs the non-Go build
        // and the user option enabled.
        if(Build.VERSION.SDK_INT > 28 && !isGoVersion && SettingManager.getInstance().get().isClipboardSystemAlertWindow())
            ClipboardManager.getInstance().showKeepInForegroundWindow(context);
    }

    /**
     * Init digester.
     * @param context the context.
     */
    private void digester(Context context){

        // Every digester receives the context on each init run. This happens before manager()
        // starts the server.
        PingDigester.getInstance().setContext(context);

        PingStealthDigester.getInstance().setContext(context);

        PokeDigester.getInstance().setContext(context);

        PhoneHangUpDigester.getInstance().setContext(context);

        PhoneAnswerDigester.getInstance().setContext(context);

        PhoneAnswerHandsFreeDigester.getInstance().setContext(context);

        PhoneRingMuteDigester.getInstance().setContext(context);

        PhoneMicOnDigester.getInstance().setContext(context);

        PhoneMicOffDigester.getInstance().setContext(context);

        PhoneVolumeUpDigester.getInstance().setContext(context);

        PhoneVolumeDownDigester.getInstance().setContext(context);

        PublicKeyDigester.getInstance().setContext(context);

        ToastDigester.getInstance().setContext(context);

        ClipboardDigester.getInstance().setContext(context);

        RemoteControlDigester.getInstance().setContext(context);

        OpenInBrowserDigester.getInstance().setContext(context);

        StatusDigester.getInstance().setContext(context);

        StatusRequestDigester.getInstance().setContext(context);

        AppIconRequestDigester.getInstance().setContext(context);

        ContactIconRequestDigester.getInstance().setContext(context);

        PhoneCallDigester.getInstance().setContext(context);

    }

    /**
     * Init utilities.
     * @param context the context.
     */
    private void utils(Context context){

        //Init in separate thread
        new Thread(new Runnable(){
            public void run(){
                // Utils initialization runs in the background, and init does not wait for it.
                // Folder retrieval below is started only before the first completed run.
                Utils.init(context);
            }
        }).start();

        //Retrieve folders in background
        if(!isInit)
            FileUtils.retrieveFoldersInBackground(context);

    }

    /**
     * Register connectivity receiver.
     * @param context applicationContext.
     */
    private void registerConnectivityReceiver(Context context){

        //Only from API 24
        if(Build.VERSION.SDK_INT >= 24){

            // Since API 24, CONNECTIVITY_ACTION is not delivered to receivers declared in the
            // manifest, so the receiver has to be registered at runtime. A failure here is only
            // logged.
            try{

                //Prepare intent
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                //Start broadcast
                context.registerReceiver(new WifiListenerStatus(), filter);

            }
            catch(Throwable ex){
                MyLog.e(className, "", ex);
            }

        }
    }

    // GETTERS - SETTERS

    public void setNotificationListener(NotificationListener notificationListener){
        this.notificationListener = notificationListener;
    }

    public NotificationListener getNotificationListener(){
        return notificationListener;
    }

    public AccessibilityListener getAccessibilityListener(){
        return accessibilityListener;
    }

    public void setAccessibilityListener(AccessibilityListener accessibilityListener){
        this.accessibilityListener = accessibilityListener;
    }

    public View getRootView(){
        return rootView;
    }

    public void setRootView(View rootView){
        this.rootView = rootView;
    }

    public String getPingIp(){
        return pingIp;
    }

    public void setPingIp(String pingIp){
        this.pingIp = pingIp;
    }

    /**
     * Register network listener (receiver).
     * @param activity the application activity.
     */
    public void registerNetworkListener(Activity activity){
        // Uses the same lock as init, and the flag prevents registering the receiver twice. The
        // flag is set only after registration succeeds, so a failed attempt is retried on the next
        // call.
        synchronized(forSynchronize){

            //First time only
            if(!isNetworkListener){

                //Start broadcast
                try{
                    wifiListenerStatus = new WifiListenerStatus();
                    activity.registerReceiver(wifiListenerStatus, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    isNetworkListener = true;
                }
                catch(Throwable ex){
                }

            }

        }
    }

    /**
     * Unregister network listener (receiver).
     * @param activity the application activity.
     */
    public void unregisterNetworkListener(Activity activity){
        synchronized(forSynchronize){

            //If needed
            if(isNetworkListener){

                //Stop broadcast
                try{
                    // The flag is cleared before unregistering, so even a failed unregister lets
                    // the next register call create a new receiver.
                    isNetworkListener = false;
                    activity.unregisterReceiver(wifiListenerStatus);
                }
                catch(Throwable ex){
                }

            }

        }
    }

    /**
     * Return initialization flag.
     * @return true if initialization is completed.
     */
    public boolean isInit(){
        // True after the first run has finished its main-thread step, including when that step
        // failed.
        return isInit;
    }

}
