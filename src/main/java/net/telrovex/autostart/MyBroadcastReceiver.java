/*
 * Funnels broadcasts into background work. sendIt builds an explicit broadcast to this receiver
 * with the given extras copied in. onReceive passes every received intent unchanged to
 * MyBroadcastServiceDigester as job id 1, where it is handled off the main thread.
 */
package net.telrovex.autostart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;

import net.fenletix.utils.MyLog;

public class MyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            MyBroadcastServiceDigester.enqueueWork(context, MyBroadcastServiceDigester.class, 1, intent);
        }catch(Throwable t){
            MyLog.e("MyBroadcastReceiver", "onReceive", t);
        }
    }

    public static void sendIt(String action, HashMap<String, Serializable> extras, Context context){
        try{
            Intent intent = new Intent(context, MyBroadcastReceiver.class);
            intent.setAction(action);
            // Null extras are allowed and send a bare action.
            if (extras!=null){
                for (String key: extras.keySet()){
                    intent.putExtra(key, extras.get(key));
                }
            }
            context.sendBroadcast(intent);
        }catch(Throwable t){
            MyLog.e("MyBroadcastReceiver", "sendIt", t);
        }
    }
}
