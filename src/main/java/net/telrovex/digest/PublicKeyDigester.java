/*
 * Handles a public-key exchange message. If the text has a closing publicKey tag, the sender is
 * registered with HandshakeManager. If no receiver key is stored yet for that device id, the key,
 * the Base64 secret key and its IV are copied into that device's Keys, MyDeviceManager is saved,
 * and a PingReplyXML built with the stored context is sent back to the sender. The single instance
 * runs digest calls one at a time, and any exception is logged and dropped.
 */
package net.telrovex.digest;

import android.content.Context;
import android.util.Base64;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.Keys;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.network.HandshakeManager;
import net.telrovex.utils.Utils;
import net.telrovex.xml.PingReplyXML;

public final class PublicKeyDigester implements MessageDigesterInterface{

	private final String className = PublicKeyDigester.class.getName();

    //the only one instance of this class
    private static final PublicKeyDigester instance = new PublicKeyDigester();

	/**
	 * Set by setContext and used when building the ping reply.
	 */
	protected Context context;

    //a string used as monitor object to synchronize the access to digest
    protected final StringBuilder toSynchronize = new StringBuilder();
    
    
    /**
     * Default constructor - private to avoid external instantiation
     */
    private PublicKeyDigester(){}
    
    
    /**
     * Returns the only one instance of this class
     * @return
     */
    public static PublicKeyDigester getInstance(){			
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
    	
        // Calls run one at a time, so two key messages for one id cannot both see a null receiver
        // key.
        synchronized(toSynchronize){

            try{

                if (message.contains("</publicKey>")){
                    
                    String id = TextUtils.getSubstring(message, "<deviceId>", "</deviceId>");
                    String appVersion = TextUtils.getSubstring(message, "<appVersion>", "</appVersion>");
                    // This runs before the key check, so a repeated key message still updates the
                    // handshake entry with the address and app version.
                    HandshakeManager.getInstance().add(id, sourceHost.getHostAddress(), appVersion);
                    
                    // If no Keys entry exists for the id, the next line throws and the catch block
                    // logs it.
                    Keys keys = MyDeviceManager.getInstance().get().getKeys().get(id);
                    
                    // Keys are taken once per device. Later key messages for the same id store
                    // nothing and get no reply.
                    if (keys.getReceiverKey() == null){

	                    String receiverKey = TextUtils.getSubstring(message, "<key>", "</key>");
	                    keys.setReceiverKey(receiverKey);
	                    
	                    String receiverSecretKey = TextUtils.getSubstring(message, "<secretKey>", "</secretKey>");
	                    // The receiver key is already set here. If the Base64 decoding throws, the
	                    // catch block logs it, and later messages for this id fail the null check.
	                    keys.setReceiverSecretKey(Base64.decode(receiverSecretKey, Base64.NO_WRAP));

	                    String receiverSecretKeyIV = TextUtils.getSubstring(message, "<secretKeyIV>", "</secretKeyIV>");
	                    keys.setReceiverSecretKeyIV(Base64.decode(receiverSecretKeyIV, Base64.NO_WRAP));
	                    
		                // Saving happens only after all three values are set, before the reply
		                // goes out.
		                MyDeviceManager.getInstance().save();  			                    

		    			Utils.sendMessage(new PingReplyXML(id, context).get(), sourceHost.getHostAddress());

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
