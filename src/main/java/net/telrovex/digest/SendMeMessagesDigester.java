package net.telrovex.digest;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.message.MessageManager;

public final class SendMeMessagesDigester implements MessageDigesterInterface {

	private final String className = SendMeMessagesDigester.class.getName();

    //the only one instance of this class
    private static final SendMeMessagesDigester instance = new SendMeMessagesDigester();
    
    //a string used as monitor object to synchronize the access to digest
    protected final StringBuilder toSynchronize = new StringBuilder();
    
    
    /**
     * Default constructor - private to avoid external instantiation
     */
    private SendMeMessagesDigester(){}
    
    
    /**
     * Returns the only one instance of this class
     * @return
     */
    public static SendMeMessagesDigester getInstance(){			
        return instance;        
    }

    /**
     * Process incoming message
     * @param message	the incoming message
     */
    public void digest(String message, byte[] arrayMessage, InetAddress sourceHost){
    	
        synchronized(toSynchronize){

            try{

                if (message.contains("</sendMeMessages>")){
                    
                    String id = TextUtils.getSubstring(message, "<deviceId>", "</deviceId>");
                    MessageManager.getInstance().sendWait(id);

                }

            }
            catch(Throwable e){
                //a corrupt message can come
                MyLog.e(className, "digest", e);
            }
            
        }
        
    }
    
}
