package net.telrovex.digest;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.contact.ContactPhoneNumber;
import net.telrovex.contact.ContactViewerManager;
import net.telrovex.contact.MyContact;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;

public final class ContactAllDigester implements MessageDigesterInterface {

    private static final ContactAllDigester instance = new ContactAllDigester();
    private final String className = ContactAllDigester.class.getName();
    protected final StringBuilder toSynchronize = new StringBuilder();

    private ContactAllDigester(){}
    public static ContactAllDigester getInstance() {
        return instance;
    }

    @Override
    public void digest(String received, byte[] rawData, InetAddress senderIP) {
        synchronized (toSynchronize) {
            try {
                if(received.contains("</contactAll>")){
                    String deviceId = TextUtils.getSubstring(received,"<deviceId>","</deviceId>");
                    Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
                    if(device!=null){
                        List<MyContact> contacts = new ArrayList<MyContact>();
                        String[] contactsList = received.split("<contact>");
                        for(int i=0;i<contactsList.length;i++){
                            String contactXML = contactsList[i];
                            if(contactXML.indexOf("<displayName>")!=-1 ){
                                String contactId = TextUtils.getSubstring(contactXML,"<id>","</id>");
                                String displayName = TextUtils.getSubstring(contactXML,"<displayName>","</displayName>");
                                MyContact contact = new MyContact();
                                contacts.add(contact);
                                contact.setId(contactId);
                                contact.setDisplayName(displayName);
                                List<ContactPhoneNumber> phoneNumbers = new ArrayList<ContactPhoneNumber>();
                                contact.setPhoneNumbers(phoneNumbers);
                                String[] phoneNumberList = contactXML.split("<phoneNumberItem>");
                                for(int j=0;j<phoneNumberList.length;j++){
                                    String phoneNumberXML = phoneNumberList[j];
                                    if(phoneNumberXML.indexOf("<phoneNumber>")!=-1){
                                        contactId = TextUtils.getSubstring(phoneNumberXML,"<id>","</id>");
                                        String phoneNumber = TextUtils.getSubstring(phoneNumberXML,"<phoneNumber>","</phoneNumber>");
                                        String phoneType = TextUtils.getSubstring(phoneNumberXML,"<phoneType>","</phoneType>");
                                        ContactPhoneNumber contactPhone = new ContactPhoneNumber();
                                        phoneNumbers.add(contactPhone);
                                        contactPhone.setContactId(contactId);
                                        contactPhone.setNumber(phoneNumber);
                                        contactPhone.setType(phoneType);
                                    }
                                }

                            }
                        }
                        if(contacts.size()>0)
                            ContactViewerManager.getInstance().setAll(deviceId,contacts);
                    }
                }
            } catch (Throwable exc) {
                MyLog.e(className, "digest", exc);
            }
        }
    }
}
