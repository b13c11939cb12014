/*
 * Home-screen widget that shows whether the Wi-Fi hotspot is on and toggles it when its button is
 * pressed. Clicks and refresh requests come back to onReceive as broadcasts this class addresses
 * to itself, and every path ends in update, which redraws all instances of the widget from the
 * hotspot's current state.
 */
package net.telrovex.network;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.telrovex.activity.SettingActivityModel;
import net.telrovex.activity.SettingModel;
import net.telrovex.autostart.Startup;

public final class HotspotWidget extends AppWidgetProvider {

    private static final String ON_OFF_CLICKED="onOffHotspotWidget";
    private static final String UPDATE="updateHotspotWidget";
    private final String className=HotspotWidget.class.getName();

    @Override
    public void onReceive(final Context context,Intent intent) {
        super.onReceive(context,intent);
        // Toggle clicks first initialise Startup with the application context. The switch itself
        // runs on a background thread, and the setting screen's model, when one exists, is told
        // before the hotspot is changed.
        if (ON_OFF_CLICKED.equals(intent.getAction())){
            Startup.getInstance().init(context.getApplicationContext());
            if (WifiHotspot.canCreate(context)) {
                new Thread() {
                    @Override
                    public void run() {
                        boolean enabled=WifiHotspot.isEnabled(context);
                        final SettingModel settingModel=SettingActivityModel.getInstance().getSettingModel();
                        if (enabled) {
                            if (settingModel!=null) {
                                settingModel.disableHotspot(true);
                            }
                            // From Android O the local-only hotspot calls are used; older versions
                            // use create and destroy.
                            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                                WifiHotspot.turnOffLocalHotspot(context);
                            }
                            else{
                                WifiHotspot.destroy(context);
                            }
                        }
                        else{
                            if (settingModel!=null) {
                                settingModel.enableHotspot(true);
                            }
                            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                                WifiHotspot.turnOnLocalHotspot(context);
                            }
                            else{
                                WifiHotspot.create(context);
                            }
                        }
                        update(context);
                    }
                }.start();
            }
            else {
                WifiHotspot.cannotCreateHotspot(context);
            }
        }
        else if (UPDATE.equals(intent.getAction())){
            new Thread() {
                @Override
                public void run() {
                    update(context);
                }
            }.start();
        }
        else{
            // Any other action, including the framework's own widget update broadcasts, redraws on
            // the calling thread.
            update(context);
        }
    }

    /**
     * Rebuilds the full RemoteViews each time and re-attaches the click intent, since the pushed
     * layout replaces the previous one for every widget of this provider. Failures are only
     * logged.
     */
    private void update(Context context){
        try{
            RemoteViews remote = new RemoteViews(context.getPackageName(), MyResources.getLayout("hotspot_widget",context));
            remote.setOnClickPendingIntent(MyResources.getId("onOffButton",context),getPendingSelfIntent(context, ON_OFF_CLICKED));
            if (WifiHotspot.isEnabled(context)){
                remote.setImageViewResource(MyResources.getId("onOffButton",context),MyResources.getDrawable("hotspot_on",context));
            }
            else{
                remote.setImageViewResource(MyResources.getId("onOffButton",context),MyResources.getDrawable("hotspot_off",context));
            }
            AppWidgetManager.getInstance(context).updateAppWidget(new ComponentName(context, HotspotWidget.class), remote);
        }
        catch(Throwable e){ MyLog.e(className,"update",e); }
    }

    /**
     * Explicit broadcast to this provider carrying the action; request code and flags are 0, so
     * pending intents for different actions differ only by their action string.
     */
    protected PendingIntent getPendingSelfIntent(Context context,String action) {
        Intent intent=new Intent(context,HotspotWidget.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context,0,intent,0);
    }

    /**
     * Lets other code request a refresh; the UPDATE action makes onReceive redraw on a background
     * thread.
     */
    public static void updateView(Context context){
        Intent intent=new Intent(context,HotspotWidget.class);
        intent.setAction(UPDATE);
        context.sendBroadcast(intent);
    }

}
