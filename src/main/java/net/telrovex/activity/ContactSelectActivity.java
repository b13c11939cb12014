package net.telrovex.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.various.MyResources;
import net.fenletix.various.TopExceptionHandler;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.ViewUtils;

// επιλογή επαφής
public final class ContactSelectActivity extends AppCompatActivity
{
 // το μοντέλο
 private ContactSelectActivityModel contactSelectActivityModel;
 
 @Override protected void onCreate(Bundle savedInstanceState)
 {      
  super.onCreate(savedInstanceState);
  // κατοχυρώνω την κλάση ώστε άμεσα να έχουν πρόσβαση οι άλλες κλάσεις
  ActivityBroker.getInstance().setActivityThird(this);
  // language before theme
  net.telrovex.utils.MyLanguage.set(this);
  // The theme is applied before setContentView so the layout inflates with it.
  ThemeUtils.setTheme(this);
  // set my top exception handler
  Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
  // set layout
  setContentView(MyResources.getLayout("activity_contact_select", this));
  // model
  contactSelectActivityModel = new net.telrovex.activity.ContactSelectActivityModel(); 
  // init looks views up by id, so it must follow setContentView.
  contactSelectActivityModel.init(this);  
  // notification bar
  ViewUtils.setNotificationBarBackground(this);
 }
 public ContactSelectActivityModel getContactSelectActivityModel() { return contactSelectActivityModel; }      
 @Override protected void onRestart() // επανεκκίνηση
 {
  super.onRestart();
  try
  {
   // language before theme
   net.telrovex.utils.MyLanguage.set(this);
   ThemeUtils.setTheme(this);
  }
  catch(final Throwable t) { }
 }
 @Override protected void onResume()
 {
  super.onResume();
  try
  {
   // language before theme
   net.telrovex.utils.MyLanguage.set(this);
   ThemeUtils.setTheme(this);
  }
  catch(final Throwable t) { }
 }
}
