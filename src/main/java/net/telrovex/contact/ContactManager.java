package net.telrovex.contact;

import android.content.Context;

import java.util.List;

import net.fenletix.utils.MyLog;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.utils.Utils;
import net.telrovex.xml.ContactAllXML;

/**
 * Process-wide singleton; sendAll blocks until setContext has been called once.
 */
public final class ContactManager {
	
	private static final ContactManager instance=new ContactManager();
	private final String className=ContactManager.class.getName();
	private volatile boolean isInit=false;
	protected Context context;
	public final StringBuilder forSynchronize=new StringBuilder(0);
	
	//------------------------------------------------------------
	
    private ContactManager(){}
    
	public static ContactManager getInstance(){
		return instance;
	}
	
	//------------------------------------------------------------
	//------------------------------------------------------------
	
	private void waitInit(){
    	while(!isInit){
    		try{Thread.sleep(10);}catch (final Throwable e) {}
    	}
	}

    //------------------------------------------------------------
	
	public void setContext(Context context){
		// Double-checked under the lock, so only the first context is kept and later calls change
		// nothing.
		if(!isInit){
			synchronized(forSynchronize){
				if(!isInit){
					this.context=context;
					isInit=true;
				}
			}
		}
	}
	
    //------------------------------------------------------------
	
	//sends all the device contacts to the given authorized device
    public void sendAll(String toDeviceID){
	   waitInit();
	   try{
		   // Only an authorized device that allows phone and SMS gets contacts; any other id is
		   // skipped without notice.
		   final Device toDevice=DeviceManager.getInstance().getAuthorizedDeviceById(toDeviceID);
		   if((toDevice!=null)&&(toDevice.isSendPhoneAndSMS())){
			   final List<MyContact> contactList=ContactUtils.getAll(context);//get the contacts from the device
			   // An empty address book sends nothing at all.
			   if(!contactList.isEmpty())
				   Utils.sendMessage(new ContactAllXML(contactList,toDevice.getId(),context).get(),toDevice.getIp());//send the contacts to the device
		   }
	   }catch (final Throwable e){
		   // Failures are logged only; the caller never sees an exception.
		   MyLog.e(className, "sendAll",e);
	   }
    }
    
	//------------------------------------------------------------
    
}
