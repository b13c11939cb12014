package net.telrovex.activity;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.telrovex.xml.ContactRequestAllXML;

// το μοντέλο του ContactSelectActivity
// η init τοποθετεί το layout και τις ενέργειες του Activity
public final class ContactSelectActivityModel
{  
 private net.telrovex.activity.ContactSelectActivity activity;
 private net.telrovex.contact.ContactSelectAdapter contactSelectAdapter;
 private RecyclerView contactsRecycler;
 private EditText contactFilterText;
 private android.widget.ImageButton contactFilterSearch;
 private List<net.telrovex.contact.MyContact> contactList2Show;
 /**
  * Used only as a lock. updateView holds it while calling setAdapter, which takes it again; Java
  * locks are reentrant.
  */
 private final StringBuilder forSynchronize = new StringBuilder(0);
 private ProgressBar refreshingProgressBar;
 // το συγκεκριμένο device
 private net.telrovex.device.Device device;
 private final String className = this.getClass().getName();
 
 /**
  * getIntent must come before setLayout, because setAdapter reads device.getId().
  */
 public void init(final net.telrovex.activity.ContactSelectActivity activity)
 { 
  this.activity = activity; 
  // το device από το intent
  this.getIntent();  
  // το layout
  this.setLayout();
 }
 private void setLayout()
 {
  // back
  this.setOnButtonClick(activity.findViewById(MyResources.getId("actionContactSelectionBack", activity)));
  // refresh
  this.setOnButtonClick(activity.findViewById(MyResources.getId("actionContactSelectionRefresh", activity)));
  // progress bar
  this.refreshingProgressBar = activity.findViewById(MyResources.getId("refreshingProgressBar", activity));
  // search edit text
  this.contactFilterText = activity.findViewById(MyResources.getId("contactFilterText", activity));
  this.contactFilterText.setOnEditorActionListener
   (
    new TextView.OnEditorActionListener()
    { 
     @Override public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) 
              { 
               // Enter arrives with a key event, while DONE may arrive with or without one and NEXT arrives with a null event.
               // Returning true consumes the action.
               if (keyEvent!=null)
               {
                if ((actionId==EditorInfo.IME_ACTION_DONE)
                 || ((keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)&&(keyEvent.getAction() == KeyEvent.ACTION_DOWN))) 
                {
                 // hide keyboard
                 net.telrovex.utils.Utils.hideKeyboard(activity);
                 // update adapter
                 setAdapter();
                 return true;
                }
               }
               else if ((actionId==EditorInfo.IME_ACTION_NEXT) || (actionId==EditorInfo.IME_ACTION_DONE)) 
               {
                 // hide keyboard
                 net.telrovex.utils.Utils.hideKeyboard(activity);
                 // update adapter
                 setAdapter();
                 return true;
               }
               return false; 
              }
    }
   );
  // search button
  this.contactFilterSearch = activity.findViewById(MyResources.getId("contactFilterSearch", activity));
  // set action click
  this.setOnButtonClick(contactFilterSearch);
  // contacts RecyclerView
  this.contactsRecycler = activity.findViewById(MyResources.getId("contactsRecycler", activity));
  // use linear layout manager
  final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
  layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
  contactsRecycler.setLayoutManager(layoutManager);
  // set adapter
  setAdapter();
 }
 public void setOnButtonClick(final View view)
 { 
     if (view != null) {
         view.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 try {
                     // The resource entry name is the string that buttonClick compares. A view
                     // without a resource id throws, and the error is logged.
                     buttonClick(v, v.getResources().getResourceEntryName(v.getId()));
                 } catch (Throwable t) {
                     MyLog.e(className, "setOnButtonClick", t);
                 }
             }
         });
     }
 }
 public void buttonClick(View v, String id)
 { 
  if (v==null) v = activity.findViewById(MyResources.getId(id, activity));  
  if ("actionContactSelectionBack".equals(id)) closeActivity();
  else if ("actionContactSelectionRefresh".equals(id)) refresh(true);
  else if ("contactFilterSearch".equals(id))
  {
   // hide keyboard
   net.telrovex.utils.Utils.hideKeyboard(activity);
   this.setAdapter();
  }
 }  
 private void setAdapter() 
 { 
  synchronized(forSynchronize) 
  {
   // if null set it
   if (contactList2Show == null) 
   {
    // initialize contact list
    this.contactList2Show = new ArrayList<>();
    // get the device contacts
    final List<net.telrovex.contact.MyContact> contactList = net.telrovex.contact.ContactViewerManager.getInstance().get(device.getId());
    if (contactList!=null)
    {
     // add all
     this.contactList2Show.addAll(contactList);
    }
    else refresh(false);
    this.contactSelectAdapter = new net.telrovex.contact.ContactSelectAdapter(contactList2Show, activity.getApplicationContext());
    contactsRecycler.setAdapter(contactSelectAdapter);
   }
   else 
   {
    final List<net.telrovex.contact.MyContact> contactList = net.telrovex.contact.ContactViewerManager.getInstance().get(device.getId());
    // clear
    contactList2Show.clear();
    // get from list
    if (contactList!=null)
    {
     // filter text
     final String text = contactFilterText.getText().toString();
     // if empty
     if (Miscellaneous.isEmpty(text)) contactList2Show.addAll(contactList);
     else
     {
      // set if contains
      final String find = text.toLowerCase(Locale.getDefault());
      for(int i=0; i<contactList.size();i++)
      {
       final net.telrovex.contact.MyContact myContact = contactList.get(i);
       if (myContact.getDisplayName().toLowerCase(Locale.getDefault()).contains(find)) contactList2Show.add(myContact);      
       else
       {
        // i have to process phone numbers too
        final List<net.telrovex.contact.ContactPhoneNumber> phoneNumberList = myContact.getPhoneNumbers();
        // if not null
        if (phoneNumberList!=null)
        {
         // loop
         for(int j=0; j<phoneNumberList.size();j++)
         {
          if (phoneNumberList.get(j).getNumber().contains(find))
          {
           contactList2Show.add(myContact);      
           // Stops at the first matching number so each contact is added only once.
           break;
          }
         }
        }
       }
      }
     }
    }
    contactSelectAdapter.notifyDataSetChanged(); 
   }
  }
 }
 // ενημέρωση του view
 public void updateView()
 {
  // May be called from any thread. The adapter and progress bar are views, so the work is posted
  // to the UI thread.
  activity.runOnUiThread
  (
   new Runnable()
        {
         @Override
         public void run() 
         {
          synchronized (forSynchronize) 
          {
           setAdapter();      
           refreshingProgressBar.setVisibility(View.GONE);
          }
         }
        }
  );
 }
 public void refresh(final boolean needAlert)
 {
  try
  {
   // check if offline
   if ((!device.isOnline() || (device.getIp()==null)))
   {
    if (needAlert) MyInfo.showToast4Looper(MyResources.getString("device_is_offline", activity), activity);
   }
   else
   {
    // show progressbar while refreshing
    refreshingProgressBar.setVisibility(View.VISIBLE);
    // request contacts
    requestAllContacts(device, activity);
   }
  }
  catch(final Throwable t) 
  { 
   MyLog.e(className, "refresh", t);
   // hide progressbar
   refreshingProgressBar.setVisibility(View.GONE);
  }
 }
 // αίτηση για να μου στείλει όλες τίς επαφές
 public static void requestAllContacts(final net.telrovex.device.Device device, final Context context) throws Exception
 {
  // request for all contacts
  final byte[] xml2Send = new ContactRequestAllXML(device.getId(),context).get();
  // αποστολή στο device
  net.telrovex.utils.Utils.sendMessage(xml2Send, device.getIp());
 }
 // ο αριθμός τηλεφώνου που επέλεξε ο χρήστης
 public void setSelectedPhoneNumber(final String phoneNumber, final boolean forBulkSend)
 {
  final DeviceActivity deviceActivity = (DeviceActivity) ActivityBroker.getInstance().getActivitySecond();
  if (deviceActivity!=null)
  {
   final DeviceActivityModel deviceActivityModel = deviceActivity.getDeviceActivityModel();
   if (deviceActivityModel!=null)
   {
    deviceActivityModel.setSelectedPhoneNumber(phoneNumber, forBulkSend);
    // For bulk send the screen stays open so more numbers can be picked.
    if (!forBulkSend) closeActivity();
   }
  }
 }
 // κλείσιμο activity
 void closeActivity()
{
 // αφαίρεση του activity third
 ActivityBroker.getInstance().setActivityThird(null);
 // κλείσιμο του activity
 activity.finish();
}
 // the intent by which action is started
 private void getIntent()
 {
  try
  {
   // the starting intent
   final Intent tmpIntent = activity.getIntent();
   // device stays null when the intent or the deviceId extra is missing or empty.
   if (tmpIntent!=null)
   {
    // get the device id
    final String extraString = tmpIntent.getStringExtra("deviceId");
    if (!Miscellaneous.isEmpty(extraString))
    {
     // get the device
     device = net.telrovex.device.DeviceManager.getInstance().getAuthorizedDeviceById(extraString);
    }
   }
  }
  catch(final Throwable t)
  {
   MyLog.e(className, "getIntent", t);
   MyLog.notification(className, "getIntent", activity, t);
  }
 }
}
