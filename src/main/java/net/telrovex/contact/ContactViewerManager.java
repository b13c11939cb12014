package net.telrovex.contact;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.file.Serialize;
import net.fenletix.utils.MyLog;
import net.telrovex.activity.ContactSelectActivity;
import net.telrovex.activity.ContactSelectActivityModel;

//manages the contact data
public final class ContactViewerManager {
	
	/**
	 * Singleton holding the contact lists received from other devices, persisted to the file
	 * "contact_container".
	 */
	private static final ContactViewerManager instance=new ContactViewerManager();
	private final String className=ContactViewerManager.class.getName();
	private volatile boolean isInit=false;
	protected Context context;
	private final StringBuilder forSynchronize=new StringBuilder(0);
	private String contactFilename="contact_container";
	private HashMap<String,List<MyContact>> contacts;//holds the actual data
	private ContactContainer contactContainer;
	
	//------------------------------------------------------------
	
    private ContactViewerManager(){}
    
	public static ContactViewerManager getInstance(){
		return instance;
	}
	
	//------------------------------------------------------------
	
	private void waitInit(){
    	while(!isInit){
    		try{Thread.sleep(10);}catch (final Throwable e) {}
    	}
	}

    //------------------------------------------------------------
	
	public void setContext(Context context){
		// Only the first context is used; the saved container is read once, here.
		if(!isInit){
			synchronized(forSynchronize){
				if(!isInit){
					this.context=context;
					//read the saved contacts
					try{
						// A read failure is treated like no file, so a new empty container is
						// saved over it.
						contactContainer=getSaved();
					}catch(final Throwable e){
	    				MyLog.e(className,"setContext",e);
					}
					if(contactContainer==null){
						//nothing saved yet, so let's create and save a contact container file
						//for those new records
						contactContainer=new ContactContainer();
						contactContainer.setContacts(new HashMap<String,List<MyContact>>());
						save();
					}
					//get the contacts
					contacts=contactContainer.getContacts();
					// Set last, so get and setAll do not proceed until contacts is assigned.
					isInit=true;
				}
			}
		}
	}
	
    //------------------------------------------------------------
	
	//reads the contacts data from disk
	private ContactContainer getSaved(){
		return (ContactContainer)Serialize.read(contactFilename,null,context);
	}
	
	//------------------------------------------------------------
	
	//save the contacts
	private void save(){
		// setAll already holds this lock when it calls save; Java monitors are reentrant, so there
		// is no deadlock.
		synchronized(forSynchronize){
			Serialize.save(contactContainer,contactFilename,null,context);
		}
	}
	
	//------------------------------------------------------------
	
	public List<MyContact> get(String deviceId){
		waitInit();
		// Null when nothing has been received from that device.
		synchronized(forSynchronize){
			return contacts.get(deviceId);
		}
	}
	
    //------------------------------------------------------------
	
	public void setAll(String deviceId,List<MyContact> contactList){
		waitInit();
		synchronized(forSynchronize){
			try{
				// contacts is the container's own map, so this put is what save writes; the
				// device's whole list is replaced.
				contacts.put(deviceId,contactList);
				save();
				// If save throws, the view is not refreshed.
				updateView();
			}catch (final Throwable e) {
				MyLog.e(className,"setAll",e);
			}
		}
	}
	
	//------------------------------------------------------------
	//notifies the contact select activity to update itself
	private void updateView(){
		final ContactSelectActivity activity=(ContactSelectActivity)ActivityBroker.getInstance().getActivityThird();
		if(activity!=null){
			final ContactSelectActivityModel contactSelectActivityModel=activity.getContactSelectActivityModel();
			if(contactSelectActivityModel!=null)
				contactSelectActivityModel.updateView();
		}
	}
	
	//------------------------------------------------------------
    
}
