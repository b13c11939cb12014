package net.telrovex.digest;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.sms.SMSViewerManager;
import net.telrovex.utils.EncryptTools;

public final class SMSAttachmentDigester implements MessageDigesterInterface {

	private final String className = SMSAttachmentDigester.class.getName();

    //the only one instance of this class
    private static final SMSAttachmentDigester instance = new SMSAttachmentDigester();

    //a string used as monitor object to synchronize the access to digest
    protected final StringBuilder toSynchronize = new StringBuilder();
    
    
    /**
     * Default constructor - private to avoid external instantiation
     */
    private SMSAttachmentDigester(){}
    
    
    /**
     * Returns the only one instance of this class
     * @return
     */
    public static SMSAttachmentDigester getInstance(){			
        return instance;        
    }

    /**
     * Process incoming message
     * @param message	the incoming message
     */
    public void digest(String message, byte[] arrayMessage, InetAddress sourceHost){
    	
        synchronized(toSynchronize){

            try{

                if (message.contains("</smsAttachment>")){
                    
                    String id = TextUtils.getSubstring(message, "<id>", "</id>");
                    String attachmentPartId = TextUtils.getSubstring(message, "<attachmentPartId>", "</attachmentPartId>");
                    
                    String deviceId = TextUtils.getSubstring(message, "<deviceId>", "</deviceId>");

                    // the attachment follows the message, encrypted apart (SMSAttachmentXML)
                    byte[] attachment = EncryptTools.decryptBytes(MyDeviceManager.getInstance().get().getKeys().get(deviceId), arrayMessage);

                    SMSViewerManager.getInstance().setAttachment(id, attachmentPartId, attachment, deviceId);

                }

            }
            catch(Throwable e){
                //a corrupt message can come
                MyLog.e(className, "digest", e);
            }
            
        }
        
    }
    
}
