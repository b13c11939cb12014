package net.telrovex.contact;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

//this class is needed for holding the contacts in a single object
public final class ContactContainer implements Serializable{
	
	/**
	 * Bump this whenever the fields change, or files saved by an older build fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;//change this if the class' structure is changed
	
    /**
     * Keyed by device id; each value is the whole contact list received from that device.
     */
    private HashMap<String, List<MyContact>> contacts;//contains the contacts for each device
	
	//------------------------------------------------------------
    
    //contacts
	public HashMap<String, List<MyContact>> getContacts() {
		// Returns the live map, so changes made through it are what the next save writes.
		return contacts;
	}
    
	public void setContacts(HashMap<String, List<MyContact>> contacts) {
		this.contacts = contacts;
	}
	
	//------------------------------------------------------------
    
}
