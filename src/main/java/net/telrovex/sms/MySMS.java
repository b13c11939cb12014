package net.telrovex.sms;

import java.io.Serializable;
import java.util.Date;

import net.fenletix.utils.Miscellaneous;

/**
 * One SMS or MMS of the phone, as read from its provider and sent to the devices with SMSXML.
 * type is a Constants.SMSTypes value (Other = received, My = sent). address4Group is the key of
 * the conversation the message belongs to; for an MMS, addressMMS and contactNameMMS hold all the
 * participants.
 */
public final class MySMS implements Serializable {

    /**
     * Kept at 1 so instances serialized earlier (inside SMSContainer) still deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String address;
    private String address4Group;
    private String contactName;
    private String subject;
    private String body;
    private Date date;
    private String simId;
    private String read;
    private int type;
    private String seen;
    private String attachmentPartId;
    private String attachmentType;
    private boolean mms;
    private String addressMMS;
    private String contactNameMMS;

    /**
     * The text shown under the message: the contact name when known, otherwise the number. Never
     * empty, because the SMS filter reads its first character.
     */
    public String getFooterContactText() {
        if (!Miscellaneous.isEmpty(contactName)) {
            return contactName;
        }
        if (!Miscellaneous.isEmpty(address)) {
            return address;
        }
        return "?";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress4Group() {
        return address4Group;
    }

    public void setAddress4Group(String address4Group) {
        this.address4Group = address4Group;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getSimId() {
        return simId;
    }

    public void setSimId(String simId) {
        this.simId = simId;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSeen() {
        return seen;
    }

    public void setSeen(String seen) {
        this.seen = seen;
    }

    public String getAttachmentPartId() {
        return attachmentPartId;
    }

    public void setAttachmentPartId(String attachmentPartId) {
        this.attachmentPartId = attachmentPartId;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public boolean isMMS() {
        return mms;
    }

    public void setMMS(boolean mms) {
        this.mms = mms;
    }

    public String getAddressMMS() {
        return addressMMS;
    }

    public void setAddressMMS(String addressMMS) {
        this.addressMMS = addressMMS;
    }

    public String getContactNameMMS() {
        return contactNameMMS;
    }

    public void setContactNameMMS(String contactNameMMS) {
        this.contactNameMMS = contactNameMMS;
    }
}
