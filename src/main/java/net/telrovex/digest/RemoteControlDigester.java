/*
 * Runs remote-control commands sent by another device. A message with a closing remoteControl tag
 * is acted on only if its device id maps to an authorized device whose remote-control flag is on.
 * Its numeric command type is then compared with the RemoteControlTypes constants, and the
 * matching RemoteControlUtils action runs with the context from setContext. Calls on the single
 * instance run one at a time. An unmatched type does nothing, and any exception is logged and
 * dropped.
 */
package net.telrovex.digest;

import android.content.Context;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.utils.Constants;
import net.telrovex.utils.RemoteControlUtils;

public final class RemoteControlDigester implements MessageDigesterInterface {

	private final String className = RemoteControlDigester.class.getName();

    //the only one instance of this class
    private static final RemoteControlDigester instance = new RemoteControlDigester();
    
    /**
     * Set by setContext and passed to every RemoteControlUtils action.
     */
    protected Context context;

    //a string used as monitor object to synchronize the access to digest
    protected final StringBuilder toSynchronize = new StringBuilder();
    
    
    /**
     * Default constructor - private to avoid external instantiation
     */
    private RemoteControlDigester(){}
    
    
    /**
     * Returns the only one instance of this class
     * @return
     */
    public static RemoteControlDigester getInstance(){			
        return instance;        
    }

	/**
	 * Context setter
	 * @param context
	 */
	public void setContext(Context context) {
		
		// Only the first non-null context is kept. Later calls leave it unchanged.
		if (this.context == null)
			this.context = context;
		
	}

    /**
     * Process incoming message
     * @param message	the incoming message
     */
    public void digest(String message, byte[] arrayMessage, InetAddress sourceHost){
    	
        // Commands from concurrent messages run one after another, in the order the lock is taken.
        synchronized(toSynchronize){

            try{

                if (message.contains("</remoteControl>")){
                    
                    String id = TextUtils.getSubstring(message, "<deviceId>", "</deviceId>");
                    
                    // A null result means the id is not authorized, and the message is ignored.
                    Device device = DeviceManager.getInstance().getAuthorizedDeviceById(id);

                    // Both checks are needed. An authorized device with remote control turned off
                    // cannot trigger any action.
                    if (device != null && device.isRemoteControl()){

                        // A missing or non-numeric type makes parseInt throw. The catch block logs
                        // it and no action runs.
                        int remoteControlType = Integer.parseInt(TextUtils.getSubstring(message, "<remoteControlType>", "</remoteControlType>"));
                        
                        // Each branch compares with a constant's get() value. The first match runs
                        // one action, and a value matching none of the seven does nothing.
                        if (remoteControlType == Constants.RemoteControlTypes.VolumeDown.get()){

                            RemoteControlUtils.volumeDown(context);

                        }
                        else if (remoteControlType == Constants.RemoteControlTypes.VolumeUp.get()){

                            RemoteControlUtils.volumeUp(context);

                        }
                        else if (remoteControlType == Constants.RemoteControlTypes.VolumeOff.get()){

                        	RemoteControlUtils.volumeOff(context);

                        }
                        else if (remoteControlType == Constants.RemoteControlTypes.Lock.get()){

                        	RemoteControlUtils.lock(context);

                        }
                        else if (remoteControlType == Constants.RemoteControlTypes.PlayPause.get()){

                        	// The PlayPause type maps to RemoteControlUtils.play.
                        	RemoteControlUtils.play(context);

                        }
                        else if (remoteControlType == Constants.RemoteControlTypes.SkipPrev.get()){

                        	RemoteControlUtils.skipPrevious(context);

                        }
                        else if (remoteControlType == Constants.RemoteControlTypes.SkipNext.get()){

                        	RemoteControlUtils.skipNext(context);

                        }

                    }
                }

            }
            catch(Throwable e){
                //a corrupt message can come
                MyLog.e(className, "digest", e);
            }
            
        }
        
    }
    
}
