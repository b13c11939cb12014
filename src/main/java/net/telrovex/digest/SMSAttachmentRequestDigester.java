package net.telrovex.digest;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.sms.SMSManager;

public final class SMSAttachmentRequestDigester implements MessageDigesterInterface {

	private final String className = SMSAttachmentRequestDigester.class.getName();

    //the only one instance of this class
    private static final SMSAttachmentRequestDigester instance = new SMSAttachmentRequestDigester();
    
    //a string used as monitor object to synchronize the access to digest
    protected final StringBuilder toSynchronize = new StringBuilder();
    
    
    /**
     * Default constructor - private to avoid external instantiation
     */
    private SMSAttachmentRequestDigester(){}
    
    
    /**
     * Returns the only one instance of this class
     * @return
     */
    public static SMSAttachmentRequestDigester getInstance(){			
        return instance;        
    }

    /**
     * Process incoming message
     * @param message	the incoming message
     */
    public void digest(String message, byte[] arrayMessage, InetAddress sourceHost){
    	
        synchronized(toSynchronize){

            try{

                if (message.contains("</smsAttachmentRequest>")){
                    
                    String id = TextUtils.getSubstring(message, "<id>", "</id>");
                    String attachmentPartId = TextUtils.getSubstring(message, "<attachmentPartId>", "</attachmentPartId>");
                    String id2 = TextUtils.getSubstring(message, "<deviceId>", "</deviceId>");
                    SMSManager.getInstance().getAttachment(id, attachmentPartId, id2);
                }

            }
            catch(Throwable e){
                //a corrupt message can come
                MyLog.e(className, "digest", e);
            }
            
        }
        
    }
    
}
