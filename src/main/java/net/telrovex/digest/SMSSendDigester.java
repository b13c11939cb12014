package net.telrovex.digest;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.sms.MySMS;
import net.telrovex.sms.SMSManager;

public final class SMSSendDigester implements MessageDigesterInterface {

	private final String className = SMSSendDigester.class.getName();

    //the only one instance of this class
    private static final SMSSendDigester instance = new SMSSendDigester();
    
    //a string used as monitor object to synchronize the access to digest
    protected final StringBuilder toSynchronize = new StringBuilder();
    
    
    /**
     * Default constructor - private to avoid external instantiation
     */
    private SMSSendDigester(){}
    
    
    /**
     * Returns the only one instance of this class
     * @return
     */
    public static SMSSendDigester getInstance(){			
        return instance;        
    }

    /**
     * Process incoming message
     * @param message	the incoming message
     */
    public void digest(String message, byte[] arrayMessage, InetAddress sourceHost){
    	
        synchronized(toSynchronize){

            try{

                if (message.contains("</smsSend>")){

                    String id = TextUtils.getSubstring(message, "<deviceId>", "</deviceId>");
                    String address = TextUtils.getSubstring(message, "<address>", "</address>");
                    String body = TextUtils.getSubstring(message, "<body>", "</body>");
                    String simId = TextUtils.getSubstring(message, "<simId>", "</simId>");
                    String isMMS = TextUtils.getSubstring(message, "<isMMS>", "</isMMS>");

                    MySMS mySMS = new MySMS();
                    mySMS.setAddress(address);
                    mySMS.setBody(body);
                    mySMS.setSimId(simId);
                    mySMS.setMMS("1".equals(isMMS));

                    SMSManager.getInstance().send(mySMS, id);

                }

            }
            catch(Throwable e){
                //a corrupt message can come
                MyLog.e(className, "digest", e);
            }
            
        }
        
    }
    
}
