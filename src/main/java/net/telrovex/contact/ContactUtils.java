package net.telrovex.contact;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.fenletix.text.ReplaceText;
import net.fenletix.utils.MyLog;

/**
 * Reads the device address book through the contacts content provider.
 */
public final class ContactUtils{
	
	private static final String className=ContactUtils.class.getName();
	
	//------------------------------------------------------------
	
    //get all the contacts of the device
    @SuppressLint("InlinedApi")
	public static List<MyContact> getAll(Context context){
    	
        Cursor phones=null;
        final List<MyContact> contactsList=new ArrayList<MyContact>();//the final contact list
        String lastContactId=null;
        
        try{
        	
        	final Uri uri=Phone.CONTENT_URI;
        	final String[] projection={Phone._ID,Phone.DISPLAY_NAME,Phone.NUMBER,Phone.TYPE,Phone.CONTACT_ID};
        	// Only rows of contacts that have a phone number are returned.
        	final String selection=Phone.HAS_PHONE_NUMBER+"=1";
        	// Sorting by upper-cased name and then contact id keeps all rows of one contact
        	// adjacent; the grouping below depends on that order.
        	final String sortOrder="upper("+Phone.DISPLAY_NAME+"),"+Phone.CONTACT_ID;
        	// If the query returns null, moveToNext throws into the outer catch and an empty list
        	// is returned.
        	phones=context.getContentResolver().query(uri,projection,selection,null,sortOrder);
        	
        	//loop through the retrieved contacts
            while(phones.moveToNext()){
            	
            	// A failing row is logged and skipped; the remaining rows are still read.
            	try{
                	
            		//get the required fields
	            	@SuppressWarnings("unused")
	            	final String id=phones.getString(phones.getColumnIndex(Phone._ID));
	            	final String displayName=phones.getString(phones.getColumnIndex(Phone.DISPLAY_NAME));
	            	// The number is cleaned before the duplicate check, so "555-1234" and "555
	            	// 1234" count as one number.
	            	final String phoneNumber=cleanPhoneNumber(phones.getString(phones.getColumnIndex(Phone.NUMBER)));
	            	final String type=phones.getString(phones.getColumnIndex(Phone.TYPE));
	            	final String contactId=phones.getString(phones.getColumnIndex(Phone.CONTACT_ID));
	            	
	            	//one contact can have more than one phone number
		            //so we need to loop through the cursor
	            	//if we find a contact with the same id, then we simply add more phone numbers
		            if(contactId.equals(lastContactId)){
		            	//get the phone number list of the contact
		            	final List<ContactPhoneNumber> contactPhoneNumberList=contactsList.get(contactsList.size()-1).getPhoneNumbers();
		            	//check for duplicates
		            	boolean isDuplicate=false;
		            	// Duplicates are checked only within the current contact, by a linear
		            	// scan.
		            	for(int i=0;i<contactPhoneNumberList.size();i++){
		            		if(contactPhoneNumberList.get(i).getNumber().equals(phoneNumber)){
		            			isDuplicate=true;
		            			break;
		            		}
		            	}
		            	if(!isDuplicate){
		            		final ContactPhoneNumber contactPhoneNumber=new ContactPhoneNumber();
		                	contactPhoneNumber.setContactId(contactId);
		                	contactPhoneNumber.setType(type);
		                	contactPhoneNumber.setNumber(phoneNumber);
		                	//add the phone number to the list
		                	contactPhoneNumberList.add(contactPhoneNumber);
		            	}
		            	
		            }else{
		            	
		            	try{
		            		
			            	// Each new contact costs a photo decode and an address query on top of
			            	// the main cursor.
			            	final MyContact contact=new MyContact();
			            	lastContactId=contactId;
			            	
			            	contact.setId(lastContactId);
			            	contact.setDisplayName(displayName);
			            	//check if the contact has an image set
			            	contact.setHasImage((getContactIcon(context,lastContactId)!=null));
			            	
			            	//the address is in a table of its own, so we need to query this table by the contact id
			            	setAddress(contact,context);
			            	
			            	//assign the phone number list to the contacts and add the first phone number
			            	//of the current contact
			            	final List<ContactPhoneNumber> contactPhoneNumberList=new ArrayList<ContactPhoneNumber>();
			            	final ContactPhoneNumber contactPhoneNumber=new ContactPhoneNumber();
			            	contactPhoneNumber.setContactId(contactId);
			            	contactPhoneNumber.setType(type);
			            	contactPhoneNumber.setNumber(phoneNumber);
			            	contactPhoneNumberList.add(contactPhoneNumber);
			            	contact.setPhoneNumbers(contactPhoneNumberList);
			            	
			            	//add the contact to the contact list
			            	contactsList.add(contact);
		            		
		            	}catch(final Throwable e){
			           		MyLog.e(className,"getAll",e);//error
		            	}
		            	
		            }
        		
            	}catch(final Throwable e){
            		MyLog.e(className,"getAll",e);//error
            	}
                
            }
            
        }catch(final Throwable e){
       		MyLog.e(className,"getAll",e);//error
        }finally{
        	if(phones!=null&&!phones.isClosed())//close the cursor
        		phones.close();
        }
        
        return contactsList;
        
    }
    
    //------------------------------------------------------------
	
  //set the address to the contact
	@SuppressWarnings("deprecation")
    private static void setAddress(MyContact contact,Context context){
		
		Cursor cursor=null;
		
		try{
			
			final Uri uri=CommonDataKinds.StructuredPostal.CONTENT_URI;
			final String selection=CommonDataKinds.StructuredPostal.CONTACT_ID+"="+contact.getId();
			
			cursor=context.getContentResolver().query(uri,null,selection,null,null);
			
			// If a contact has several postal addresses, the last row read overwrites the earlier
			// ones.
			while(cursor.moveToNext()){
				contact.setStreet(cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.STREET)));
				contact.setCity(cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.CITY)));
				contact.setCountry(cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.COUNTRY)));
			}
			
        }catch(final Throwable e){
        	MyLog.e(className,"setAddress",e);
        }finally{
        	if(cursor!=null&&!cursor.isClosed())//close the cursor
        		cursor.close();
        }
		
	}
	
    //------------------------------------------------------------
    
	//removes the spaces and the various other separators from the phone numbers
	//in order to become numeric
	public static String cleanPhoneNumber(String phoneNumber){
		// Only spaces, hyphens, slashes and parentheses are removed; "+1 (555) 123-4567" becomes
		// "+15551234567".
		phoneNumber=ReplaceText.replace(phoneNumber," ","");
		phoneNumber=ReplaceText.replace(phoneNumber,"-","");
		phoneNumber=ReplaceText.replace(phoneNumber,"/","");
		phoneNumber=ReplaceText.replace(phoneNumber,"(","");
		phoneNumber=ReplaceText.replace(phoneNumber,")","");
		return phoneNumber;
	}
	
	//------------------------------------------------------------
    
    //retrieves the contact image according to his id
    public static Bitmap getContactIcon(Context context,String contactId){
        InputStream inputStream=null;
    	Bitmap contactIcon=null;
    	try{
            // A non-numeric id throws here, and the catch below returns null.
            final Uri uri=ContentUris.withAppendedId(Contacts.CONTENT_URI,new Long(contactId).longValue());
            inputStream=Contacts.openContactPhotoInputStream(context.getContentResolver(),uri);
            if(inputStream!=null)
            	contactIcon=BitmapFactory.decodeStream(inputStream);
        }catch(final Throwable e){
        	MyLog.e(className,"getContactIcon",e);//error
        }finally{
        	try{if(inputStream!=null)inputStream.close();}catch(Throwable e){}
        }
    	// Null when the contact has no photo or any step fails.
    	return contactIcon;
    }
    
	//------------------------------------------------------------
    
  //for unknown contact, retrieve the contact name from its phone number
    //the lookup runs in a separate thread with a timeout
	public static String getContactName(final Context context,final String phoneNumber){
		
		int threadSleepTotalCount=0;
    	// Used as a done flag: the worker appends to it in finally, so the wait below ends on
    	// success and on failure alike.
    	final StringBuffer stringBuilder=new StringBuffer(0);
		final StringBuffer contactName=new StringBuffer(0);
		
		try{
			//get the thread going
			final Thread thread=new Thread(new Runnable(){
				
				public void run(){
					
					Uri adressUri;
					Cursor phones=null;
					
	                try{
	                	
	            		//lookup uri for the phone number
	                    adressUri=Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phoneNumber));
	                	
	                	//query the display name of the contact matching the phone number
	                	phones=context.getContentResolver().query(adressUri,new String[]{PhoneLookup.DISPLAY_NAME},null,null,null);
	                		
	                	if(phones!=null&&phones.moveToFirst()){
	
	                		final String name=phones.getString(phones.getColumnIndex(PhoneLookup.DISPLAY_NAME));
	                		 
	                		if(name!=null){
	                    		contactName.append(name);
	                		}
	                			
	                	}
	                			
	                }catch(final Throwable e){
	              		MyLog.e(className,"getContactName:thread",e);
	                }finally{
	                	stringBuilder.append("ok");
	                	if(phones!=null&&!phones.isClosed())//close the cursor
	                		phones.close();
	                }
					
				}
				
			});
			// As a daemon, a lookup still running does not keep the VM from exiting.
			thread.setDaemon(true);
			thread.start();
			
			//check once in a while if the other thread has finished
			final int timeToWait=10;
			while(stringBuilder.length()==0){
				threadSleepTotalCount=threadSleepTotalCount+timeToWait;
				try{Thread.sleep(timeToWait);}catch(final Throwable e){}
				// The wait ends once more than 100 * 10 = 1000 ms have been slept, which is 101
				// sleeps of 10 ms.
				if(threadSleepTotalCount>(100*timeToWait)){
					// A name found after the timeout is not in the returned string.
					try{thread.interrupt();}catch (Throwable e){}
					break;
				}
			}
			
		}catch(final Throwable e){
			MyLog.e(className,"getContactName",e);
		}
		
		// Empty when there is no match, the lookup failed or it timed out.
		return contactName.toString();
		
	}
	
	//------------------------------------------------------------
    
}
