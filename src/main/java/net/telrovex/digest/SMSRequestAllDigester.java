package net.telrovex.digest;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.sms.SMSManager;

public final class SMSRequestAllDigester implements MessageDigesterInterface {

	private final String className = SMSRequestAllDigester.class.getName();

    //the only one instance of this class
    private static final SMSRequestAllDigester instance = new SMSRequestAllDigester();

    //a string used as monitor object to synchronize the access to digest
    protected final StringBuilder toSynchronize = new StringBuilder();
    
    
    /**
     * Default constructor - private to avoid external instantiation
     */
    private SMSRequestAllDigester(){}
    
    
    /**
     * Returns the only one instance of this class
     * @return
     */
    public static SMSRequestAllDigester getInstance(){			
        return instance;        
    }

    /**
     * Process incoming message
     * @param message	the incoming message
     */
    public void digest(String message, byte[] arrayMessage, InetAddress sourceHost){
    	
        synchronized(toSynchronize){

            try{

                if (message.contains("</smsRequestAll>")){
                    
                    String id = TextUtils.getSubstring(message, "<deviceId>", "</deviceId>");

                    SMSManager.getInstance().sendAll(id);

                }

            }
            catch(Throwable e){
                //a corrupt message can come
                MyLog.e(className, "digest", e);
            }
            
        }
        
    }
    
}
