package net.telrovex.digest;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.sms.SMSManager;

public final class SMSDeleteAllDigester implements MessageDigesterInterface {

	private final String className = SMSDeleteAllDigester.class.getName();

    //the only one instance of this class
    private static final SMSDeleteAllDigester instance = new SMSDeleteAllDigester();
    
    //a string used as monitor object to synchronize the access to digest
    protected final StringBuilder toSynchronize = new StringBuilder();
    
    
    /**
     * Default constructor - private to avoid external instantiation
     */
    private SMSDeleteAllDigester(){}
    
    
    /**
     * Returns the only one instance of this class
     * @return
     */
    public static SMSDeleteAllDigester getInstance(){			
        return instance;        
    }

    /**
     * Process incoming message
     * @param message	the incoming message
     */
    public void digest(String message, byte[] arrayMessage, InetAddress sourceHost){
    	
        synchronized(toSynchronize){

            try{

                if (message.contains("</smsDeleteAll>")){
                    
                    String id = TextUtils.getSubstring(message, "<deviceId>", "</deviceId>");
                    SMSManager.getInstance().deleteAll(id);

                }

            }
            catch(Throwable e){
                //a corrupt message can come
                MyLog.e(className, "digest", e);
            }
            
        }
        
    }
    
}
