package net.telrovex.digest;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.DeviceManager;

public final class RemoteControlDisabledDigester implements MessageDigesterInterface {

	private final String className = RemoteControlDisabledDigester.class.getName();

    //the only one instance of this class
    private static final RemoteControlDisabledDigester instance = new RemoteControlDisabledDigester();
    
    //a string used as monitor object to synchronize the access to digest
    protected final StringBuilder toSynchronize = new StringBuilder();
    
    
    /**
     * Default constructor - private to avoid external instantiation
     */
    private RemoteControlDisabledDigester(){}
    
    
    /**
     * Returns the only one instance of this class
     * @return
     */
    public static RemoteControlDisabledDigester getInstance(){			
        return instance;        
    }

    /**
     * Process incoming message
     * @param message	the incoming message
     */
    public void digest(String message, byte[] arrayMessage, InetAddress sourceHost){
    	
        synchronized(toSynchronize){

            try{

                if (message.contains("</remoteControlDisabled>")){
                    String id = TextUtils.getSubstring(message, "<deviceId>", "</deviceId>");
                    DeviceManager.getInstance().setEnabledToReceiveRemoteControl(id, false);
                }

            }
            catch(Throwable e){
                //a corrupt message can come
                MyLog.e(className, "digest", e);
            }
            
        }
        
    }
    
}
