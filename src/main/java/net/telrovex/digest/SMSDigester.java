/*
 * Turns an SMS listing from an authorized device into MySMS objects for the viewer. If the text
 * has a closing sms tag and the device id is authorized, the message is split on item tags. Each
 * piece containing an id tag becomes one MySMS, with its fields read by tag lookup inside that
 * piece only. The list is then passed with the device id to SMSViewerManager.setAll. Calls run one
 * at a time on a private monitor. An exception in any item skips setAll for the whole message, and
 * the catch block logs it.
 */
package net.telrovex.digest;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.DeviceManager;
import net.telrovex.sms.MySMS;
import net.telrovex.sms.SMSViewerManager;
import net.telrovex.utils.Utils;

public final class SMSDigester implements MessageDigesterInterface {

	/**
	 * Used as the tag for the error log in digest.
	 */
	private final String className = SMSDigester.class.getName();

    //the only one instance of this class
    private static final SMSDigester instance = new SMSDigester();

    //a string used as monitor object to synchronize the access to digest
    protected final StringBuilder toSynchronize = new StringBuilder();
    
    
    /**
     * Default constructor - private to avoid external instantiation
     */
    private SMSDigester(){}
    
    
    /**
     * Returns the only one instance of this class
     * @return
     */
    public static SMSDigester getInstance(){			
        return instance;        
    }

    /**
     * Process incoming message
     * @param message	the incoming message
     */
    public void digest(String message, byte[] arrayMessage, InetAddress sourceHost){
    	
        // Listings from different devices are parsed one after another, never interleaved.
        synchronized(toSynchronize){

            try{

                if (message.contains("</sms>")){
                    
                    String id = TextUtils.getSubstring(message, "<deviceId>", "</deviceId>");

                    // Being in the authorized list is enough here, with no extra flag as remote
                    // control requires.
                    if (DeviceManager.getInstance().getAuthorizedDeviceById(id) != null){ //in this event is enough that the device is in the list of authrorized

                        // Stays empty when no items are found, and is still passed to setAll.
                        List<MySMS> smsList = new ArrayList<MySMS>();

                        if (message.indexOf("<item>") != -1){

                            // For example,
                            // "<sms><deviceId>D</deviceId><item><id>7</id>...</item></sms>" splits
                            // into "<sms><deviceId>D</deviceId>" and "<id>7</id>...</item></sms>".
                            // The first piece has no id tag, since deviceId does not contain it,
                            // so it is skipped.
                            String[] items = message.split("<item>");

                            for (int i = 0; i < items.length; i++){

                                String item = items[i];

                                // Pieces without an id tag, such as the header before the first
                                // item, add nothing to the list.
                                if (item.indexOf("<id>") != -1){

                                    // Each lookup searches only the current piece, which ends
                                    // where the next item begins, so fields are never taken from
                                    // another item.
                                    String id2 = TextUtils.getSubstring(item, "<id>", "</id>");
                                    String address = TextUtils.getSubstring(item, "<address>", "</address>");
                                    String address4Group = TextUtils.getSubstring(item, "<address4Group>", "</address4Group>");
                                    String contactName = TextUtils.getSubstring(item, "<contactName>", "</contactName>");
                                    String subject = TextUtils.getSubstring(item, "<subject>", "</subject>");
                                    String body = TextUtils.getSubstring(item, "<body>", "</body>");
                                    String read = TextUtils.getSubstring(item, "<read>", "</read>");
                                    // A missing or non-numeric type throws. The rest of the
                                    // listing is skipped and setAll is not called.
                                    int type = Integer.parseInt(TextUtils.getSubstring(item, "<type>", "</type>"));
                                    String seen = TextUtils.getSubstring(item, "<seen>", "</seen>");
                                    String simId = TextUtils.getSubstring(item, "<simId>", "</simId>");
                                    // The date string is converted by Utils.getDateFromEUString,
                                    // which defines the accepted format.
                                    Date date = Utils.getDateFromEUString(TextUtils.getSubstring(item, "<date>", "</date>"));
                                    String attachmentPartId = TextUtils.getSubstring(item, "<attachmentPartId>", "</attachmentPartId>");
                                    String attachmentType = TextUtils.getSubstring(item, "<attachmentType>", "</attachmentType>");
                                    String isMMS = TextUtils.getSubstring(item, "<isMMS>", "</isMMS>");
                                    String addressMMS = TextUtils.getSubstring(item, "<addressMMS>", "</addressMMS>");
                                    String contactNameMMS = TextUtils.getSubstring(item, "<contactNameMMS>", "</contactNameMMS>");

                                    MySMS mySMS = new MySMS();
                                    mySMS.setId(id2);
                                    mySMS.setAddress(address);
                                    mySMS.setContactName(contactName);
                                    mySMS.setSubject(subject);
                                    mySMS.setBody(body);
                                    mySMS.setRead(read);
                                    mySMS.setType(type);
                                    mySMS.setSeen(seen);
                                    mySMS.setSimId(simId);
                                    mySMS.setDate(date);
                                    mySMS.setAddress4Group(address4Group);
                                    mySMS.setAttachmentPartId(attachmentPartId);
                                    mySMS.setAttachmentType(attachmentType);
                                    // Only the exact string "1" gives true. A missing tag, "0" or
                                    // "true" gives false.
                                    mySMS.setMMS("1".equals(isMMS));
                                    mySMS.setAddressMMS(addressMMS);
                                    mySMS.setContactNameMMS(contactNameMMS);

                                    smsList.add(mySMS);

                                }
                            }
                        }

                        // The device id passed here is the one checked above, together with all
                        // items parsed from this message.
                        SMSViewerManager.getInstance().setAll(id, smsList);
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
