package net.telrovex.digest;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.DeviceManager;

public final class RemoteControlEnabledDigester implements MessageDigesterInterface {

	private final String className = RemoteControlEnabledDigester.class.getName();

    //the only one instance of this class
    private static final RemoteControlEnabledDigester instance = new RemoteControlEnabledDigester();
    
    //a string used as monitor object to synchronize the access to digest
    protected final StringBuilder toSynchronize = new StringBuilder();
    
    
    /**
     * Default constructor - private to avoid external instantiation
     */
    private RemoteControlEnabledDigester(){}
    
    
    /**
     * Returns the only one instance of this class
     * @return
     */
    public static RemoteControlEnabledDigester getInstance(){			
        return instance;        
    }

    /**
     * Process incoming message
     * @param message	the incoming message
     */
    public void digest(String message, byte[] arrayMessage, InetAddress sourceHost){
    	
        synchronized(toSynchronize){

            try{

                if (message.contains("</remoteControlEnabled>")){
                    String id = TextUtils.getSubstring(message, "<deviceId>", "</deviceId>");
                    DeviceManager.getInstance().setEnabledToReceiveRemoteControl(id, true);
                }

            }
            catch(Throwable e){
                //a corrupt message can come
                MyLog.e(className, "digest", e);
            }
            
        }
        
    }
    
}
