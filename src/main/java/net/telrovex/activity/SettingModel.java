/*
 * Binds the controls of the settings screen to the shared Setting object and the device record,
 * and saves through the managers on each change. init must run first. For most controls it looks
 * up the view in the activity, shows the stored value and only then attaches the listener, so
 * setting the initial state does not fire a save. Most listeners write one field and save it at
 * once. Some also start network scans, drive the keep-alive service, enable or disable app
 * components, or recreate the activity, which runs init again. enableHotspot and disableHotspot
 * let outside code move the hotspot switch on the UI thread.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.List;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.telrovex.clipboard.ClipboardManager;
import net.telrovex.contact.ContactUtils;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.keepalive.KeepAliveService;
import net.telrovex.network.ScanNetworkManager;
import net.telrovex.network.WifiHotspot;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingManager;
import net.telrovex.theme.MyTheme;
import net.telrovex.theme.ThemeListAdapter;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.MyLanguage;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;
import net.telrovex.utils.ViewUtils;
import net.telrovex.utils.Constants;

/**
 * Stores no setting values of its own. Each listener fetches the current Setting from
 * SettingManager when it runs, rather than using the copy read at the start of init.
 */
public final class SettingModel
{
  /**
   * Used as the log tag when errors from this class are recorded.
   */
  private final String className=getClass().getName();
  private View mainLayout;
  private EditText deviceNameEditText,phoneNumberText;
  private SwitchCompat startOnBoot,visibleFromAuthorizedSwitch,visibleFromUnauthorizedSwitch,notifications,soundNotifications,
                       soundMessages,soundPokes,filesFromAllSwitch,pokesAuthorized,pokesUnauthorized,messagesToAllSwitch,messagesFromAllSwitch,
                       notificationsFormNoneSwitch,notificationsToAllSwitch,notificationsShowInMessages,followDeviceDarkTheme,
                       clipboardPromptSendAuthorized,clipboardPromptSendUnauthorized,clipboardAlwaysRejectUnauthorized,
                       clipboardSystemAlertWindow,keepAliveForeground,keepAliveNotification,clipboardEnableInternal,clipboardUseOnlyInternal,
                       saveFilesByTypeSwitch,hideTabTitle,hideFileBrowserIcon,wifiHotspotSwitch,wifiHotspotOpenAndroidSettings,notificationsMyShowInMessages,
                       wifiHotspotOpenSwitch,wifiHotspotHiddenSwitch,messagesAutoDeleteMissingFiles;
  private RadioGroup temperatureUnit;
  private TextView defaultFolderPath,defaultFolderPhotoPath,defaultFolderVideoPath,defaultFolderAudioPath,defaultFolderDocumentPath;
  private Spinner language,themeSpinner,receivedNotificationsType;
  private ThemeListAdapter themeListAdapter;
  /**
   * Filled in init in the same order as ThemeUtils.id, so a theme spinner position indexes
   * straight into this list.
   */
  private List<MyTheme> themes;
  private TextView appVersion,copyright;
  private ViewGroup clipboardEnableInternalContainer,clipboardUseOnlyInternalContainer,followDeviceDarkThemeContainer,
                    phoneNumberContainer,clipboardSystemAlertWindowContainer,wifiHotspotDataContainer,wifiHotspotPassphraseRow;
  /**
   * Set by init. Until then it is null, and enableHotspot and disableHotspot do nothing.
   */
  private Activity activity;
  private EditText wifiHotspotName,wifiHotspotPassphrase;
  /**
   * Kept in a field so the same listener object can be attached again after enableHotspot or
   * disableHotspot detaches it.
   */
  private CompoundButton.OnCheckedChangeListener wifiHotspotSwitchListener;

  /**
   * Init.
   */
  public void init(final Activity activity)
  {
    this.activity=activity;
    mainLayout=activity.findViewById(MyResources.getId("settingsLayout",activity));
    mainLayout.requestFocus();
    // Read once here only to fill in the initial values. Every listener below asks SettingManager
    // for the Setting again at event time.
    final Setting setting=SettingManager.getInstance().get();

    deviceNameEditText=(EditText)activity.findViewById(MyResources.getId("deviceNameText",activity));
    MyDevice me=MyDeviceManager.getInstance().get();
    deviceNameEditText.setText(me.getName());
    // Runs on every keystroke, so the name is stored and saved character by character rather than
    // when editing ends.
    deviceNameEditText.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s,int start,int before,int count)
      {
        MyDevice myDevice=MyDeviceManager.getInstance().get();
        String deviceName=deviceNameEditText.getText().toString().trim();
        // A blank or whitespace-only name is never stored, so clearing the field keeps the last
        // non-blank name. For example, typing "  " leaves the saved name as it was, and typing
        // "Tab A" saves "Tab A".
        if (!Miscellaneous.isEmpty(deviceName))
        {
          myDevice.setName(deviceName);
          MyDeviceManager.getInstance().save();
          // The drawer shows the device name, so it is refreshed only when the broker currently
          // holds a main activity model. Otherwise the new name is just saved.
          MainActivityModel mainActivityModel=(MainActivityModel)ActivityBroker.getInstance().getActivityModel();
          if (mainActivityModel!=null) mainActivityModel.getMainDrawerModel().refreshDeviceName();  
        }
      }

      @Override
      public void beforeTextChanged(CharSequence charSequence,int i,int i1,int i2)
      {
      }

      @Override
      public void afterTextChanged(Editable editable)
      {
      }
    });
    
    phoneNumberContainer=(ViewGroup)activity.findViewById(MyResources.getId("phoneNumberContainer",activity));
    if (VersionUtils.isProVersion(activity))
    {     
      phoneNumberContainer.setVisibility(View.GONE);
    }
    else 
    {      
      phoneNumberContainer.setVisibility(View.GONE);
    }
    
    phoneNumberText=(EditText)activity.findViewById(MyResources.getId("phoneNumberText",activity));
    phoneNumberText.setText(setting.getPhoneNumber());
    phoneNumberText.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        Setting setting=SettingManager.getInstance().get();
        String phoneNumber=phoneNumberText.getText().toString().trim();
        if (phoneNumber!=null)
        {
          // The trimmed text goes through ContactUtils.cleanPhoneNumber before it is stored, and
          // it is saved on each keystroke. The field keeps what the user typed; only the stored
          // value is normalized.
          phoneNumber=ContactUtils.cleanPhoneNumber(phoneNumber);
          setting.setPhoneNumber(phoneNumber);
          SettingManager.getInstance().save();
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void afterTextChanged(Editable s)
      {
      }
    });
    
    visibleFromAuthorizedSwitch=(SwitchCompat)activity.findViewById(MyResources.getId("visibleFromAuthorized",activity));
    visibleFromAuthorizedSwitch.setChecked(setting.isVisibleFromAuthorized());
    visibleFromAuthorizedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setVisibleFromAuthorized(status);
        settingManager.save();
        // Turning visibility on also starts the network scan so the change takes effect at once.
        // Turning it off only saves the flag.
        if (status) ScanNetworkManager.getInstance().start();
      }
    });

    visibleFromUnauthorizedSwitch=(SwitchCompat)activity.findViewById(MyResources.getId("visibleFromUnauthorized",activity));
    visibleFromUnauthorizedSwitch.setChecked(setting.isVisibleFromUnauthorized());
    visibleFromUnauthorizedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setVisibleFromUnauthorized(status);
        settingManager.save();
        // Same rule as the authorized switch: only switching on restarts the scan.
        if (status) ScanNetworkManager.getInstance().start();
      }
    });

    soundNotifications=(SwitchCompat)activity.findViewById(MyResources.getId("soundNotifications",activity));
    soundNotifications.setChecked(setting.isSoundNotifications());
    soundNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setSoundNotifications(status);
        settingManager.save();
      }
    });

    soundPokes=(SwitchCompat)activity.findViewById(MyResources.getId("soundPokes",activity));
    soundPokes.setChecked(setting.isSoundPokes());
    soundPokes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setSoundPokes(status);
        settingManager.save();
      }
    });

    soundMessages=(SwitchCompat)activity.findViewById(MyResources.getId("soundMessages",activity));
    soundMessages.setChecked(setting.isSoundMessages());
    soundMessages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setSoundMessages(status);
        settingManager.save();
      }
    });

    pokesAuthorized=(SwitchCompat)activity.findViewById(MyResources.getId("pokesAuthorized",activity));
    pokesAuthorized.setChecked(setting.isPokesAuthorized());
    pokesAuthorized.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setPokesAuthorized(status);
        settingManager.save();
      }
    });

    pokesUnauthorized=(SwitchCompat)activity.findViewById(MyResources.getId("pokesUnauthorized",activity));
    pokesUnauthorized.setChecked(setting.isPokesUnauthorized());
    pokesUnauthorized.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setPokesUnauthorized(status);
        settingManager.save();
      }
    });

    messagesToAllSwitch=(SwitchCompat)activity.findViewById(MyResources.getId("messagesToAllSwitch",activity));
    messagesToAllSwitch.setChecked(setting.isMessagesToAll());
    messagesToAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setMessagesToAll(status);
        settingManager.save();
        // Unlike the visibility switches, this one passes the new value to DeviceManager for both
        // on and off, right after the save.
        DeviceManager.getInstance().setUnauthorizedInDevice4Message(status);
      }
    });

    messagesFromAllSwitch=(SwitchCompat)activity.findViewById(MyResources.getId("messagesFromAllSwitch",activity));
    messagesFromAllSwitch.setChecked(setting.isMessagesFromAll());
    messagesFromAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setMessagesFromAll(status);
        settingManager.save();        
        // Only enabling sends the messages. The flag is saved before the call, so if
        // sendMeMessages throws, the error is logged and the switch and stored value stay on.
        if (status)
        {
          try
          {
            DeviceManager.getInstance().sendMeMessages();
          }
          catch (Throwable e)
          {
            MyLog.e(className,"init",e);
          }
        }
      }
    });

    messagesAutoDeleteMissingFiles=(SwitchCompat)activity.findViewById(MyResources.getId("messagesAutoDeleteMissingFiles",activity));
    messagesAutoDeleteMissingFiles.setChecked(setting.isAutoDeleteMissingFiles());
    messagesAutoDeleteMissingFiles.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setAutoDeleteMissingFiles(status);
        settingManager.save();
      }
    });
    
    filesFromAllSwitch=(SwitchCompat)activity.findViewById(MyResources.getId("filesFromAllSwitch",activity));
    filesFromAllSwitch.setChecked(setting.isFilesFromAll());
    filesFromAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setFilesFromAll(status);
        settingManager.save();        
      }
    });

    notifications=(SwitchCompat)activity.findViewById(MyResources.getId("notifications",activity));
    notifications.setChecked(setting.isNotifications());
    notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setNotifications(status);
        settingManager.save();
      }
    });

    notificationsFormNoneSwitch=(SwitchCompat)activity.findViewById(MyResources.getId("notificationsFormNoneSwitch",activity));
    notificationsFormNoneSwitch.setChecked(setting.isNotificationsFromNone());
    notificationsFormNoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setNotificationsFromNone(status);
        settingManager.save();
      }
    });

    notificationsToAllSwitch=(SwitchCompat)activity.findViewById(MyResources.getId("notificationsToAllSwitch",activity));
    notificationsToAllSwitch.setChecked(setting.isNotificationsToAll());
    notificationsToAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setNotificationsToAll(status);
        settingManager.save();
      }
    });

    notificationsShowInMessages=(SwitchCompat)activity.findViewById(MyResources.getId("notificationsShowInMessages",activity));
    notificationsShowInMessages.setChecked(setting.isNotificationsShowInMessages());
    notificationsShowInMessages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        Setting setting=SettingManager.getInstance().get();
        // Without the pro version the flag is forced to false, whatever was tapped, and the switch
        // is turned back off. That setChecked(false) re-enters this listener with false, which
        // stores false again and shows no dialog. The premium dialog therefore appears once, for
        // the tap that tried to turn it on.
        if (!VersionUtils.isProVersion(activity))
        {
          setting.setNotificationsShowInMessages(false);
          notificationsShowInMessages.setChecked(false);
          if (status) Utils.showSupportDialog4Premium(activity);
        }
        else setting.setNotificationsShowInMessages(status);
        settingManager.save();
      }
    });
    
    notificationsMyShowInMessages=(SwitchCompat)activity.findViewById(MyResources.getId("notificationsMyShowInMessages",activity));
    notificationsMyShowInMessages.setChecked(setting.isNotificationsMyShowInMessages());
    notificationsMyShowInMessages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        Setting setting=SettingManager.getInstance().get();
        // Gated exactly like the notificationsShowInMessages switch above: non-pro installs always
        // store false.
        if (!VersionUtils.isProVersion(activity))
        {
          setting.setNotificationsMyShowInMessages(false);
          notificationsMyShowInMessages.setChecked(false);
          if (status) Utils.showSupportDialog4Premium(activity);
        }
        else setting.setNotificationsMyShowInMessages(status);
        settingManager.save();
      }
    });
    
    wifiHotspotDataContainer=(ViewGroup)activity.findViewById(MyResources.getId("wifiHotspotDataContainer",activity));
    // The block with the hotspot name, passphrase and open and hidden switches is shown only below
    // API level 24.
    if (android.os.Build.VERSION.SDK_INT<24)  
    {
      wifiHotspotDataContainer.setVisibility(View.VISIBLE);
    }
    else wifiHotspotDataContainer.setVisibility(View.GONE);
    
    wifiHotspotSwitch=(SwitchCompat)activity.findViewById(MyResources.getId("wifiHotspotSwitch",activity));
    wifiHotspotSwitch.setChecked(WifiHotspot.isEnabled(activity));
    // Assigning the listener to the field while passing it lets
    // addOnCheckedChangeListener2WifiHotspotSwitch reattach this exact object later.
    wifiHotspotSwitch.setOnCheckedChangeListener(wifiHotspotSwitchListener=new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,final boolean status)
      {
        // When canCreate is false, no thread is started. The switch is set back to its previous
        // state and the cannot-create handler runs.
        if (WifiHotspot.canCreate(activity))
        {
          // Starting or stopping the hotspot runs on a new background thread, so the UI thread
          // that delivered the tap is not held up. status is final so the thread can read it.
          new Thread()
          {
            public void run()
            {
              if (status) 
              {
                // API level 26 and above use the local hotspot calls; older levels use create and
                // destroy.
                if (Build.VERSION.SDK_INT>=26) WifiHotspot.turnOnLocalHotspot(activity);
                else WifiHotspot.create(activity);
              }
              else 
              {
                if (Build.VERSION.SDK_INT>=26) WifiHotspot.turnOffLocalHotspot(activity);
                else WifiHotspot.destroy(activity);
              }
            };           
          }.start();
        }
        else
        {
          wifiHotspotSwitch.setChecked(!status);
          WifiHotspot.cannotCreateHotspot(activity);
        }
      }
    });
    
    wifiHotspotName=(EditText)activity.findViewById(MyResources.getId("wifiHotspotName",activity));
    wifiHotspotName.setText(setting.getHotspotName());
    wifiHotspotName.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s,int start,int before,int count)
      {
        SettingManager settingManager=SettingManager.getInstance();
        Setting setting=SettingManager.getInstance().get();
        String name=wifiHotspotName.getText().toString().trim();
        // An empty trimmed name shows a short toast and leaves the stored name unchanged. Any
        // non-empty name cancels a pending toast and is saved at once.
        if (name.length()==0)
        {
          MyInfo.showToastShort(MyResources.getString("settings_hotspot_name_invalid",activity),activity,true);
        }
        else
        {
          MyInfo.cancelToast();
          setting.setHotspotName(name);
          settingManager.save();
        }
      }

      @Override
      public void beforeTextChanged(CharSequence charSequence,int i,int i1,int i2)
      {
      }

      @Override
      public void afterTextChanged(Editable editable)
      {
      }
    });
    
    wifiHotspotPassphraseRow=(ViewGroup)activity.findViewById(MyResources.getId("wifiHotspotPassphraseRow",activity));
    
    wifiHotspotPassphrase=(EditText)activity.findViewById(MyResources.getId("wifiHotspotPassphrase",activity));
    wifiHotspotPassphrase.setText(setting.getHotspotPassphrase());
    wifiHotspotPassphrase.addTextChangedListener(new TextWatcher()
    {
      @Override
      public void onTextChanged(CharSequence s,int start,int before,int count)
      {
        SettingManager settingManager=SettingManager.getInstance();
        Setting setting=SettingManager.getInstance().get();
        String passphrase=wifiHotspotPassphrase.getText().toString().trim();
        // A passphrase must be 8 to 63 characters after trimming, the length range a WPA2
        // passphrase allows. For example, 7 characters shows the warning toast and keeps the old
        // stored value, while 8 saves it. A new passphrase is therefore stored only once the
        // eighth character has been typed.
        if ((passphrase.length()<8)||(passphrase.length()>63))
        {
          MyInfo.showToast(MyResources.getString("settings_hotspot_passphrase_invalid",activity),activity,true);
        }
        else
        {
          MyInfo.cancelToast();
          setting.setHotspotPassphrase(passphrase);
          settingManager.save();          
        }
      }

      @Override
      public void beforeTextChanged(CharSequence charSequence,int i,int i1,int i2)
      {
      }

      @Override
      public void afterTextChanged(Editable editable)
      {
      }
    });
    
    wifiHotspotOpenSwitch=(SwitchCompat)activity.findViewById(MyResources.getId("wifiHotspotOpenSwitch",activity));    
    wifiHotspotOpenSwitch.setChecked(setting.isOpen());
    wifiHotspotOpenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        settingManager.get().setOpen(status);
        settingManager.save();
        // While the open switch is on, the passphrase row is hidden; turning it off shows the row
        // again.
        if (status) wifiHotspotPassphraseRow.setVisibility(View.GONE);
        else wifiHotspotPassphraseRow.setVisibility(View.VISIBLE);
      }
    });
    
    wifiHotspotHiddenSwitch=(SwitchCompat)activity.findViewById(MyResources.getId("wifiHotspotHiddenSwitch",activity));
    wifiHotspotHiddenSwitch.setChecked(setting.isHiddenHotspot());
    wifiHotspotHiddenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        settingManager.get().setHiddenHotspot(status);
        settingManager.save();
      }
    }); 
    
    // The row for opening the system hotspot settings is made visible only from API 24 up, the
    // levels where the data container above is hidden. Below 24 the row keeps whatever visibility
    // the layout gives it, but the listener is attached in both cases.
    boolean useDefaultHotspotSettings=Build.VERSION.SDK_INT<24;
    wifiHotspotOpenAndroidSettings=(SwitchCompat)activity.findViewById(MyResources.getId("wifiHotspotOpenAndroidSettings",activity)); 
    wifiHotspotOpenAndroidSettings.setChecked(setting.isOpenAndroidHotspotSettings());
    if (!useDefaultHotspotSettings) 
    {
      View openAndroidSettingsContainer=activity.findViewById(MyResources.getId("wifiHotspotOpenAndroidSettingsContainer",activity));
      openAndroidSettingsContainer.setVisibility(View.VISIBLE);      
    }
    wifiHotspotOpenAndroidSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        settingManager.get().setOpenAndroidHotspotSettings(status);
        settingManager.save();
      }
    }); 
    
    receivedNotificationsType=(Spinner)activity.findViewById(MyResources.getId("receivedNotificationsType",activity));
    // The array order defines the stored number: 0 is toast, 1 is notification and 2 is popup. The
    // spinner position is saved as the type, so reordering these entries would change what stored
    // values mean.
    String[] receivedNotificationsArray=new String[3];
    receivedNotificationsArray[0]=MyResources.getString("settings_notifications_view_type_toast",activity);
    receivedNotificationsArray[1]=MyResources.getString("settings_notifications_view_type_notification",activity);
    receivedNotificationsArray[2]=MyResources.getString("settings_notifications_view_type_popup",activity);
    ArrayAdapter<String> receivedNotificationsAdapter=new ArrayAdapter<String>(activity,MyResources.getLayout("setting_spinner_item",activity),receivedNotificationsArray);
    receivedNotificationsType.setAdapter(receivedNotificationsAdapter);
    receivedNotificationsType.setSelection(setting.getReceivedNotificationsType());
    // A Spinner also reports its selection once it is laid out, so this listener can run without
    // user action. When it does, it saves the same value again, and if the type is 2 without
    // overlay permission, it shows the warning.
    receivedNotificationsType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> arg0,View view,int selectedItemPosition,long selectedId)
      {
        SettingManager settingManager=SettingManager.getInstance();
        settingManager.get().setReceivedNotificationsType(selectedItemPosition);
        settingManager.save();
        // The popup type (position 2) needs permission to draw over other apps. Without that
        // permission the choice is still saved, and a dialog explains the permission.
        if ((selectedItemPosition==2)&&(!Utils.canDrawOverlays(activity))) showSystemAlertWindowPermissionWarn("popup_notification_permission_warn");
      }

      @Override
      public void onNothingSelected(AdapterView<?> arg0)
      {
      }
    });

    appVersion=(TextView)activity.findViewById(MyResources.getId("appVersion",activity));
    appVersion.setText(VersionUtils.getAppVersion(activity));

    copyright=(TextView)activity.findViewById(MyResources.getId("copyright",activity));    
    copyright.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Utils.openIntent("http://product.example",activity);
      }
    });

    defaultFolderPath=(TextView)activity.findViewById(MyResources.getId("defaultFolderPath",activity));
    // The default folder paths are only displayed here; none of these views gets a listener.
    defaultFolderPath.setText(setting.getDefaultFolderPath());

    defaultFolderPhotoPath=(TextView)activity.findViewById(MyResources.getId("defaultFolderPhotoPath",activity));
    defaultFolderPhotoPath.setText(setting.getDefaultFolderPhotoPath());

    defaultFolderVideoPath=(TextView)activity.findViewById(MyResources.getId("defaultFolderVideoPath",activity));
    defaultFolderVideoPath.setText(setting.getDefaultFolderVideoPath());

    defaultFolderAudioPath=(TextView)activity.findViewById(MyResources.getId("defaultFolderAudioPath",activity));
    defaultFolderAudioPath.setText(setting.getDefaultFolderAudioPath());

    defaultFolderDocumentPath=(TextView)activity.findViewById(MyResources.getId("defaultFolderDocumentPath",activity));
    defaultFolderDocumentPath.setText(setting.getDefaultFolderDocumentPath());

    saveFilesByTypeSwitch=(SwitchCompat)activity.findViewById(MyResources.getId("saveFilesByType",activity));
    saveFilesByTypeSwitch.setChecked(setting.isSaveFilesByType());
    final View saveFilesByTypeContainer=activity.findViewById(MyResources.getId("saveFilesByTypeContainer",activity));
    // The per-type folder rows are shown only while saving by type is on. This holds both at start
    // and after each toggle.
    if(setting.isSaveFilesByType()) saveFilesByTypeContainer.setVisibility(View.VISIBLE);
    else saveFilesByTypeContainer.setVisibility(View.GONE);
    saveFilesByTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        settingManager.get().setSaveFilesByType(status);
        if (status) saveFilesByTypeContainer.setVisibility(View.VISIBLE);
        else saveFilesByTypeContainer.setVisibility(View.GONE);
        settingManager.save();
      }
    });

    language=(Spinner)activity.findViewById(MyResources.getId("language",activity));
    // MyLanguage.name fills the spinner, and MyLanguage.code is indexed by the same position when
    // a language is chosen. The two arrays must therefore keep the same order and length.
    ArrayAdapter<String> languageAdapter=new ArrayAdapter<String>(activity,MyResources.getLayout("setting_spinner_item",activity),MyLanguage.name);
    language.setAdapter(languageAdapter);
    // If the stored code is not in the list, no selection is made, and the spinner stays on its
    // first entry. The stored language itself stays unchanged until the user picks one.
    for(int i=0;i<MyLanguage.code.length;i++)
      if (MyLanguage.code[i].equals(setting.getLanguage()))
      {
        language.setSelection(i);
        break;
      }
    // One object serves as both the touch and the selection listener, so it can tell a user's pick
    // from the spinner's own selection callbacks.
    LanguageSpinnerListener languageSpinnerListener=new LanguageSpinnerListener();
    language.setOnTouchListener(languageSpinnerListener);
    language.setOnItemSelectedListener(languageSpinnerListener);

    int resId=MyResources.getId("themeSpinner",activity);
    themeSpinner=(Spinner)activity.findViewById(resId);
    themes=new ArrayList<MyTheme>();
    String theme=SettingManager.getInstance().get().getTheme();
    int selectedThemePos=0;
    // Builds one MyTheme for each ThemeUtils.id entry, using the color at the same index. The
    // match has no break, so if an id appears twice, the last position wins. If nothing matches,
    // position 0 is selected.
    for(int i=0;i<ThemeUtils.id.length;i++)
    {
      MyTheme myThemes=new MyTheme();
      themes.add(myThemes);
      myThemes.setId(ThemeUtils.id[i]);
      myThemes.setPrimaryColor(ThemeUtils.color[i]);      
      if (ThemeUtils.id[i].equals(theme)) selectedThemePos=i;
    }
    themeListAdapter=new ThemeListAdapter(themes,resId,SettingManager.getInstance().get().getTheme(),activity);
    themeSpinner.setAdapter(themeListAdapter);
    themeSpinner.setSelection(selectedThemePos);
    ColorSpinnerListener colorSpinnerListener=new ColorSpinnerListener();
    themeSpinner.setOnTouchListener(colorSpinnerListener);
    themeSpinner.setOnItemSelectedListener(colorSpinnerListener);

    clipboardPromptSendAuthorized=(SwitchCompat)activity.findViewById(MyResources.getId("clipboardPromptSendAuthorized",activity));
    clipboardPromptSendAuthorized.setChecked(setting.isClipboardWithoutPromptAuthorized());
    clipboardPromptSendAuthorized.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setClipboardWithoutPromptAuthorized(status);
        settingManager.save();
      }
    });

    clipboardPromptSendUnauthorized=(SwitchCompat)activity.findViewById(MyResources.getId("clipboardPromptSendUnauthorized",activity));
    clipboardPromptSendUnauthorized.setChecked(setting.isClipboardWithoutPromptUnauthorized());
    clipboardPromptSendUnauthorized.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setClipboardWithoutPromptUnauthorized(status);
        settingManager.save();
      }
    });

    clipboardAlwaysRejectUnauthorized=(SwitchCompat)activity.findViewById(MyResources.getId("clipboardAlwaysRejectUnauthorized",activity));
    clipboardAlwaysRejectUnauthorized.setChecked(setting.isClipboardAlwaysRejectUnauthorized());
    clipboardAlwaysRejectUnauthorized.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setClipboardAlwaysRejectUnauthorized(status);
        settingManager.save();
      }
    });
    
    clipboardSystemAlertWindowContainer=(ViewGroup)activity.findViewById(MyResources.getId("clipboardSystemAlertWindowContainer",activity)); 
    clipboardSystemAlertWindowContainer.setVisibility(View.GONE);
    
    clipboardSystemAlertWindow=(SwitchCompat)activity.findViewById(MyResources.getId("clipboardSystemAlertWindow",activity));
    clipboardSystemAlertWindow.setChecked(setting.isClipboardSystemAlertWindow());
    clipboardSystemAlertWindow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        Setting setting=SettingManager.getInstance().get();
        setting.setClipboardSystemAlertWindow(status);
        settingManager.save();
        // The new value is saved first. If it is on and overlay permission is missing, the switch,
        // the setting and the save are rolled back and a warning is shown. The setChecked(false)
        // call re-enters this listener with false, which saves false and calls
        // closeKeepInForegroundWindow before the rollback lines below run.
        if (status)
        {
          if (!Utils.canDrawOverlays(activity))
          {
            clipboardSystemAlertWindow.setChecked(false);
            setting.setClipboardSystemAlertWindow(false);
            settingManager.save();
            showSystemAlertWindowPermissionWarn("system_alert_window_permission_warn");
          }
          else ClipboardManager.getInstance().showKeepInForegroundWindow(activity.getApplicationContext());
        }
        else ClipboardManager.getInstance().closeKeepInForegroundWindow(activity.getApplicationContext()); 
      }
    });
        
    keepAliveNotification=(SwitchCompat)activity.findViewById(MyResources.getId("keepAliveNotification",activity));
    keepAliveNotification.setChecked(setting.isKeepAliveNotification());
    keepAliveNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        Setting setting=SettingManager.getInstance().get();
        setting.setKeepAliveNotification(status);
        settingManager.save();
        // The foreground row depends on the notification flag, so its visibility is refreshed
        // right after the save.
        setKeepAliveForegroundVisibility();  
        if (status) KeepAliveService.doIt("keep_alive_show",activity);
        else
        {
          // When turning off, the close action depends on the foreground flag: with foreground on,
          // the foreground close action is sent; otherwise the plain close action is sent.
          if (setting.isKeepAliveForeground()) KeepAliveService.doIt("keep_alive_foreground_close",activity);
          else KeepAliveService.doIt("keep_alive_close",activity);
        }
      }
    });
    
    keepAliveForeground=(SwitchCompat)activity.findViewById(MyResources.getId("keepAliveForeground",activity));
    keepAliveForeground.setChecked(setting.isKeepAliveForeground());
    keepAliveForeground.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        Setting setting=SettingManager.getInstance().get();
        setting.setKeepAliveForeground(status);
        settingManager.save();
        // Turning on sends close and then show, in that order; turning off sends the foreground
        // close action. After either, show is sent again if the notification flag is on. With both
        // switches on, the service therefore receives close, show, show.
        if (status)
        {
          KeepAliveService.doIt("keep_alive_close",activity);
          KeepAliveService.doIt("keep_alive_show",activity);
        }
        else KeepAliveService.doIt("keep_alive_foreground_close",activity);
        if (setting.isKeepAliveNotification()) KeepAliveService.doIt("keep_alive_show",activity);        
      }
    });
    
    hideTabTitle=(SwitchCompat)activity.findViewById(MyResources.getId("hideTabTitle",activity));
    hideTabTitle.setChecked(setting.isHideTabTitle());
    // A click listener is used instead of a checked-change listener, so only taps save; the
    // setChecked call above never does. CompoundButton toggles its state before onClick runs, so
    // isChecked gives the new value.
    hideTabTitle.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        SwitchCompat switchCompat=(SwitchCompat)view;
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setHideTabTitle(switchCompat.isChecked());
        settingManager.save();
        // After the save, the other activities held by the broker are finished.
        closeOtherActivities();        
      }
    });
    
    hideFileBrowserIcon=(SwitchCompat)activity.findViewById(MyResources.getId("hideFileBrowserIcon",activity));
    hideFileBrowserIcon.setChecked(setting.isHideFileBrowserIcon());
    hideFileBrowserIcon.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        SwitchCompat switchCompat=(SwitchCompat)view;
        SettingManager settingManager=SettingManager.getInstance();
        Setting setting=SettingManager.getInstance().get();
        setting.setHideFileBrowserIcon(switchCompat.isChecked());
        settingManager.save();
        // The component state follows the value just stored: the alias is disabled while the icon
        // is hidden and enabled otherwise.
        if (setting.isHideFileBrowserIcon()) Utils.disableActivity("net.telrovex.activity.FileBrowserActivityAlias",activity);
        else Utils.enableActivity("net.telrovex.activity.FileBrowserActivityAlias",activity);
      }
    });
    
    temperatureUnit=(RadioGroup)activity.findViewById(MyResources.getId("temperatureUnit",activity)); 
    // 0 is Celsius, 1 is Fahrenheit
    if (SettingManager.getInstance().get().getTemperatureUnit()==Constants.TEMPERATURE_CELSIUS) 
    {
      temperatureUnit.check(MyResources.getId("temperatureCelsius",activity));
    }
    else temperatureUnit.check(MyResources.getId("temperatureFahrenheit",activity));
    temperatureUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(RadioGroup group,int checkedId)
      {
        SettingManager settingManager=SettingManager.getInstance();
        Setting setting=settingManager.get();
        // Any checked id other than the Celsius button is stored as Fahrenheit.
        if (checkedId==MyResources.getId("temperatureCelsius",activity))
        {
          setting.setTemperatureUnit(Constants.TEMPERATURE_CELSIUS);
        }
        else setting.setTemperatureUnit(Constants.TEMPERATURE_FAHRENHEIT);        
        settingManager.save();
      }
    });
        
    startOnBoot=(SwitchCompat)activity.findViewById(MyResources.getId("startOnBoot",activity));
    Setting setting2=SettingManager.getInstance().get();
    startOnBoot.setChecked(setting2.isStartOnBoot());
    startOnBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        settingManager.get().setStartOnBoot(status);
        settingManager.save();
      }
    });
    
    clipboardEnableInternalContainer=(ViewGroup)activity.findViewById(MyResources.getId("clipboardEnableInternalContainer",activity));        
    // The internal clipboard row is shown only from API level 23.
    if (android.os.Build.VERSION.SDK_INT>=23) clipboardEnableInternalContainer.setVisibility(View.VISIBLE);
    else clipboardEnableInternalContainer.setVisibility(View.GONE);
    
    clipboardEnableInternal=(SwitchCompat)activity.findViewById(MyResources.getId("clipboardEnableInternal",activity));
    clipboardEnableInternal.setChecked(setting.isClipboardEnableInternal());
    clipboardEnableInternal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setClipboardEnableInternal(status);
        settingManager.save();
        // On API 23 and above, the copy and paste activity components are enabled or disabled
        // together with the flag. On older levels only the flag is saved. Either way, the use-only
        // row is refreshed afterwards, since its visibility depends on this flag.
        if (android.os.Build.VERSION.SDK_INT>=23)
        {
          if (status) 
          {          
            Utils.enableActivity("net.telrovex.activity.MyClipboardCopyActivity",activity);
            Utils.enableActivity("net.telrovex.activity.MyClipboardPasteActivity",activity);
          }
          else 
          {
            Utils.disableActivity("net.telrovex.activity.MyClipboardCopyActivity",activity);
            Utils.disableActivity("net.telrovex.activity.MyClipboardPasteActivity",activity);
          }
        }
        setInternalClipboardOnlyVisibility();        
      }
    });
    
    // Sets the starting visibility of the use-only row. The method looks up its own container, so
    // it works even though clipboardUseOnlyInternal is looked up only after this call.
    setInternalClipboardOnlyVisibility();
    
    clipboardUseOnlyInternal=(SwitchCompat)activity.findViewById(MyResources.getId("clipboardUseOnlyInternal",activity));
    clipboardUseOnlyInternal.setChecked(setting.isClipboardUseOnlyInternal());
    clipboardUseOnlyInternal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView,boolean status)
      {
        SettingManager settingManager=SettingManager.getInstance();
        SettingManager.getInstance().get().setClipboardUseOnlyInternal(status);
        settingManager.save();        
      }
    });
    
    followDeviceDarkThemeContainer=(ViewGroup)activity.findViewById(MyResources.getId("followDeviceDarkThemeContainer",activity)); 
    // The row for following the device's dark theme is shown only on levels above Android P, that
    // is API 29 and later.
    if (android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.P) followDeviceDarkThemeContainer.setVisibility(View.VISIBLE);
    else followDeviceDarkThemeContainer.setVisibility(View.GONE);
    followDeviceDarkTheme=(SwitchCompat)activity.findViewById(MyResources.getId("followDeviceDarkTheme",activity));
    followDeviceDarkTheme.setChecked(setting.isFollowDeviceDarkTheme());
    followDeviceDarkTheme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton,boolean status)
      { 
        // Enabling without the black theme turns the switch back off and shows the premium dialog.
        // That setChecked(false) re-enters this listener with false, which takes the other branch.
        // An accepted change saves, finishes other activities, updates the device lists, applies
        // the theme to the application context and recreates this activity.
        if ((status)&&(!ThemeUtils.hasBlackTheme(activity)))
        {
          followDeviceDarkTheme.setChecked(false);
          Utils.showSupportDialog4Premium(activity);          
        }
        else
        {
          SettingManager settingManager=SettingManager.getInstance();
          SettingManager.getInstance().get().setFollowDeviceDarkTheme(status);
          settingManager.save();
          closeOtherActivities();
          DeviceManager.getInstance().updateDevices4MessageListLanguage();
          ThemeUtils.setTheme(activity.getApplicationContext());
          activity.recreate();
        }
      }
    });
      
    // Must run after keepAliveForeground is looked up, because it reads that field. Placing it
    // last in init meets that order.
    setKeepAliveForegroundVisibility();
  }

  /**
   * Set the visibility of internal clipboard only row.
   */
  private void setInternalClipboardOnlyVisibility()
  {
    // Looks up the container on every call, so it can run before the field is otherwise set. The
    // row is visible only when both hold: internal clipboard is enabled and the API level is 23 or
    // higher.
    clipboardUseOnlyInternalContainer=(ViewGroup)activity.findViewById(MyResources.getId("clipboardUseOnlyInternalContainer",activity));
    if ((SettingManager.getInstance().get().isClipboardEnableInternal())&&(android.os.Build.VERSION.SDK_INT>=23)) clipboardUseOnlyInternalContainer.setVisibility(View.VISIBLE);
    else clipboardUseOnlyInternalContainer.setVisibility(View.GONE);
  }
  
  /**
   * Set the visibility of keep alive foreground row.
   */
  private void setKeepAliveForegroundVisibility()
  {
    // The foreground row is visible only on API 26 and above while the keep-alive notification is
    // on. On API 25, for example, it is always hidden.
    if (android.os.Build.VERSION.SDK_INT>=26) 
    {
      if (SettingManager.getInstance().get().isKeepAliveNotification()) keepAliveForeground.setVisibility(View.VISIBLE);
      else keepAliveForeground.setVisibility(View.GONE);
    }
    else keepAliveForeground.setVisibility(View.GONE);    
  }

  /**
   * Turn the hotspot switch on, optionally without triggering its listener.
   */
  public void enableHotspot(final boolean removeListener)
  {
    // Can be called from any thread. The switch is changed inside runOnUiThread because views must
    // be touched on the UI thread. Exceptions from scheduling are logged, not thrown.
    try
    {
      if (activity!=null)
      {
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            if (wifiHotspotSwitch!=null)
            {
              // Detaching the listener stops this programmatic change from starting hotspot
              // creation a second time. The listener set in init is attached again afterwards.
              if (removeListener) wifiHotspotSwitch.setOnCheckedChangeListener(null);
              // With removeListener false and the switch previously off, the attached listener
              // fires and runs the hotspot start path, just as a tap would.
              wifiHotspotSwitch.setChecked(true);
              if (removeListener) addOnCheckedChangeListener2WifiHotspotSwitch();
            }
          }
        });
      }
    }
    catch (Throwable e)
    {
      MyLog.e(className,"enableHotspot",e);
    }
  }

  /**
   * Turn the hotspot switch off, optionally without triggering its listener.
   */
  public void disableHotspot(final boolean removeListener)
  {
    // Mirror of enableHotspot: the switch is moved on the UI thread, and the call does nothing
    // before init has set the activity.
    try
    {
      if (activity!=null)
      {
        activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            if (wifiHotspotSwitch!=null)
            {
              if (removeListener) wifiHotspotSwitch.setOnCheckedChangeListener(null);
              // With the listener still attached and the switch previously on, this runs the
              // hotspot stop path.
              wifiHotspotSwitch.setChecked(false);
              if (removeListener) addOnCheckedChangeListener2WifiHotspotSwitch();
            }
          }
        });
      }
    }
    catch (Throwable e)
    {
      MyLog.e(className,"disableHotspot",e);
    }
  }

  /**
   * Add listener on hotspot switch.
   */
  private void addOnCheckedChangeListener2WifiHotspotSwitch()
  {
    // Reattaches the listener object that init stored, so the switch behaves as it did before it
    // was detached.
    wifiHotspotSwitch.setOnCheckedChangeListener(wifiHotspotSwitchListener);
  }
  
  /**
   * Close the other open activities.
   */
  private void closeOtherActivities()
  {
    // Finishes the broker's second activity and then its main activity. Any that is null is
    // skipped.
    if (ActivityBroker.getInstance().getActivitySecond()!=null) ActivityBroker.getInstance().getActivitySecond().finish();
    if (ActivityBroker.getInstance().getActivity()!=null) ActivityBroker.getInstance().getActivity().finish();
  }
  
  /**
   * Show a permission warning with a read-more link.
   */
  private void showSystemAlertWindowPermissionWarn(String key)
  {
    // The dialog has an empty title and a message read from the given string key. The read-more
    // button opens a help page, and cancel only closes the dialog.
    new AlertDialog.Builder(activity,ViewUtils.getAlertTheme(activity)).setTitle("").setMessage(MyResources.getString(key,activity)).
    setPositiveButton(MyResources.getString("read_more",activity),new DialogInterface.OnClickListener()
    {      
      @Override
      public void onClick(DialogInterface dialogInterface,int i)
      {
        // Any exception while opening the page is caught and ignored, so a failed launch just
        // closes the dialog.
        try
        {
          Utils.openIntent("http://product.example/faq.html?18",activity);
        }
        catch (Throwable e)
        {
          
        }
      }
    }).setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog,int which)
      {
      }
    }).setIcon(android.R.drawable.ic_dialog_info).show();  
  }
  
  /**
   * Theme spinner selection listener.
   */
  private class ColorSpinnerListener implements AdapterView.OnItemSelectedListener,View.OnTouchListener
  {
    /**
     * Set by a touch and cleared by the first selection it lets through. The spinner also calls
     * onItemSelected on first layout and after setSelection in init, neither of which touches it.
     * Without this flag, that initial call would reach setTheme. Its recreate would run init again
     * and select again, over and over.
     */
    boolean userSelect=false;

    @Override
    public boolean onTouch(View v,MotionEvent event)
    {
      userSelect=true;
      // Returning false leaves the touch unconsumed, so the spinner still opens its dropdown
      // normally.
      return false;
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent,View view,int position,long id)
    {
      if (userSelect)
      {
        userSelect=false;
        MyTheme color=themes.get(position);
        // A black theme is applied only when hasBlackTheme allows it; otherwise the buy dialog is
        // shown and the stored theme is unchanged. Other themes are applied directly.
        if (ThemeUtils.isBlack(color.getId()))
        {        
          if (ThemeUtils.hasBlackTheme(activity)) setTheme(color);
          else showBuyTheme();
        }
        else setTheme(color);
      }
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }
    
    /**
     * Set theme.
     */
    private void setTheme(MyTheme color)
    {
      // The setting and the preference copy are saved first. The activity is then recreated, so
      // the rebuilt screen and its init read the new theme id. Other activities are finished and
      // the device lists updated before the theme is applied to the application context.
      SettingManager settingManager=SettingManager.getInstance();
      settingManager.get().setTheme(color.getId());
      settingManager.save();
      PreferenceManager.getInstance().saveTheme();
      closeOtherActivities();
      DeviceManager.getInstance().updateDevices4MessageListLanguage();
      ThemeUtils.setTheme(activity.getApplicationContext());
      activity.recreate();
    }
    
    /**
     * Show buy theme.
     */
    private void showBuyTheme()
    {                     
      new AlertDialog.Builder(activity,ViewUtils.getAlertTheme(activity)).setTitle(MyResources.getString("settings_buy_black_theme_title",activity)).
      setMessage(MyResources.getString("settings_buy_black_theme_text",activity)).setPositiveButton(MyResources.getString("settings_buy_black_theme_button_buy",activity),new DialogInterface.OnClickListener() 
      {
        public void onClick(DialogInterface dialog,int which)
        {
          try
          {
            // The store page is opened only if some activity resolves the intent. Any exception is
            // caught and ignored.
            Uri uri=Uri.parse("market://details?id=net.telrovex.pro");
            Intent intent=new Intent(Intent.ACTION_VIEW, uri);
            if (activity.getPackageManager().queryIntentActivities(intent,0 ).size()>0) activity.startActivity(intent);
          }
          catch (Throwable e)
          {
            
          }
        }
    }).setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface dialog,int which)
      {
      }
    }).setNeutralButton(MyResources.getString("settings_buy_black_theme_button_preview",activity),new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface dialog,int which)
      {
        // The neutral button opens a preview page in place of a purchase.
        Utils.openIntent("http://product.example/themes.html#bt",activity);
      }
    }).setIcon(android.R.drawable.ic_dialog_info).show();
  }    
  };
  
  /**
   * Language spinner selection listener.
   */
  private class LanguageSpinnerListener implements AdapterView.OnItemSelectedListener,View.OnTouchListener
  {
    /**
     * Plays the same role as in ColorSpinnerListener: it keeps the selection made in init and the
     * first layout from changing the language and recreating the activity.
     */
    boolean userSelect=false;

    @Override
    public boolean onTouch(View v,MotionEvent event)
    {
      userSelect=true;
      return false;
    }
    
    @Override
    public void onItemSelected(AdapterView<?> parent,View view,int position,long id) 
    {      
      if (userSelect)
      {
        userSelect=false;
        SettingManager settingManager=SettingManager.getInstance();
        Setting setting=settingManager.get();
        // The spinner position indexes MyLanguage.code, and the choice is marked as set by the
        // user before saving.
        setting.setLanguage(MyLanguage.code[position]);
        setting.setLanguageSetByUser(true);
        settingManager.save();
        // When the broker holds a main activity, the language is applied to its application
        // context and the device lists are updated. Without one, both steps are skipped.
        if (ActivityBroker.getInstance().getActivity()!=null)
        {
          MyLanguage.set(ActivityBroker.getInstance().getActivity().getApplicationContext());
          DeviceManager.getInstance().updateDevices4MessageListLanguage();
        }
        // Other activities are finished, then the language is applied to this activity and it is
        // recreated, so init runs again with the new strings.
        closeOtherActivities();
        MyLanguage.set(activity);      
        activity.recreate();
      }
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) 
    {
    }
  };
}
