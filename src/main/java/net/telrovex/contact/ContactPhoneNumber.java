package net.telrovex.contact;

import java.io.Serializable;

/**
 * One phone number of a MyContact: the contact id, the number and its type as the contacts
 * provider gives it (ContactsContract type code).
 */
public final class ContactPhoneNumber implements Serializable {

    /**
     * Kept at 1 so instances serialized earlier (inside the contact container) still deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String contactId;
    private String number;
    private String type;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
