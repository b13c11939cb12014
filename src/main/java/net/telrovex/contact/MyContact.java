package net.telrovex.contact;

import java.io.Serializable;
import java.util.List;

/**
 * A contact of the phone book, or an entry of the SMS conversation filter. For the filter, id is
 * the conversation key, phoneNumber the single number and hasContactName tells a name from a bare
 * number.
 */
public final class MyContact implements Serializable {

    /**
     * Kept at 1 so instances serialized earlier (inside the contact container) still deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String displayName;
    private boolean hasImage;
    private boolean hasContactName;
    private String phoneNumber;
    private List<ContactPhoneNumber> phoneNumbers;
    private String street;
    private String city;
    private String country;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public boolean isHasContactName() {
        return hasContactName;
    }

    public void setHasContactName(boolean hasContactName) {
        this.hasContactName = hasContactName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public List<ContactPhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<ContactPhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
