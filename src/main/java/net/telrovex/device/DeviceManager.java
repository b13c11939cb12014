/*
 * Keeps the app's registry of peer devices. It holds a persisted list of authorized devices, a
 * persisted ban list, an in-memory list of unauthorized devices seen online, and the ordered entry
 * list behind the message-recipient spinner. setContext must run once first: it loads both
 * persisted containers, resets each authorized device to offline, builds the spinner list and
 * starts a background thread, and public methods that call waitInit block until that is done.
 * Sightings arrive through addOnline and status reports through setStatus, user choices through
 * the add/remove methods and per-device setters, and changes are saved through Serialize and
 * announced to Observers tagged "trusted" or "temporary". Public methods that edit the lists hold
 * the shared, reentrant sync1 lock, so they can call one another, while the background thread
 * pings online peers every 30 seconds and takes offline those silent for more than 50 seconds.
 */
package net.telrovex.device;

import android.content.Context;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.file.Serialize;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.utils.Synchronize;
import net.fenletix.various.MyResources;
import net.telrovex.activity.ContactSelectActivityModel;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.MainActivityModel;
import net.telrovex.activity.SMSModel;
import net.telrovex.maintenance.BackupContainer;
import net.telrovex.message.DeviceListAdapter;
import net.telrovex.message.MessageManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.status.Status;
import net.telrovex.status.StatusManager;
import net.telrovex.utils.Constants.Devices4Msg;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;
import net.telrovex.xml.AuthorizedXML;
import net.telrovex.xml.PhoneSMSDisabledXML;
import net.telrovex.xml.PhoneSMSEnabledXML;
import net.telrovex.xml.PingStealthXML;
import net.telrovex.xml.PingXML;
import net.telrovex.xml.PokeXML;
import net.telrovex.xml.RemoteControlDisabledXML;
import net.telrovex.xml.RemoteControlEnabledXML;
import net.telrovex.xml.SendMeMessagesXML;
import net.telrovex.xml.StatusRequestXML;
import net.telrovex.xml.StatusXML;

public final class DeviceManager extends Observable implements Runnable {

  /**
   * Name under which Serialize stores the authorized DeviceContainer; setContext reads it back and
   * restoreBackup writes it again.
   */
  public static final String authorizedDevicesFilename = "authorized_device_container";
  /**
   * Name under which Serialize stores the ban list container, read in setContext and rewritten
   * whenever a ban is added or lifted.
   */
  public static final String bannedDevicesFilename = "banned_device_container";
  /**
   * Argument given to notifyObservers when the authorized list changed; the next constant is the
   * counterpart for the unauthorized list, so observers tell the two apart by this string.
   */
  public static final String OBSERVER_TRUSTED = "trusted";
  public static final String OBSERVER_TEMPORARY = "temporary";

  /**
   * Created eagerly when the class loads; all state lives in this one object, reached through
   * getInstance.
   */
  private static final DeviceManager instance = new DeviceManager();

  private final String className = DeviceManager.class.getName();

  /**
   * Set once by setContext and used for resources, version checks, persistence and building
   * messages; it stays null until then.
   */
  protected Context context;
  /**
   * Taken from the loaded container in setContext; its entries carry runtime fields (online, ip,
   * battery, disks) next to the persisted per-device settings.
   */
  private ArrayList<Device> authorizedDeviceList;
  private ArrayList<Device> bannedDevicesList;
  /**
   * Devices heard online that are not authorized. The list is never persisted, is emptied on a
   * lost connection, and loses entries when they time out, so being in it means being online.
   */
  private ArrayList<Device> unauthorizedDevicesList = new ArrayList<Device>();
  /**
   * Entries for the message-recipient spinner. Outside monitoring builds the layout is a prompt
   * with id "0", then real devices, then a separator with id "", then one entry per Devices4Msg
   * constant; code that stops at "" or skips "0" relies on this layout.
   */
  private ArrayList<Device> devices4MessageList = new ArrayList<Device>();
  /**
   * volatile, so the spin loop in waitInit on another thread sees the write made at the end of
   * setContext.
   */
  private volatile boolean isInit = false;
  private DeviceContainer authorizedDevicesContainer;
  private DeviceContainer bannedDevicesContainer;
  /**
   * Milliseconds the background loop sleeps between ping rounds.
   */
  private final int sleepBeforeLoop = 30000;
  /**
   * A peer counts as gone once its last contact is more than 50000 ms old: one ping interval plus
   * 20 seconds of grace.
   */
  private final int offlineTime = sleepBeforeLoop + 20000;
  /**
   * Wall-clock milliseconds written before each sleep and again after each ping round.
   */
  private long lastPingTime;
  /**
   * When the current sleep should end; checkOfflineDevices uses it to measure how late the thread
   * woke and discounts that delay.
   */
  private long expectedNewPingTime;
  /**
   * Id-and-ip copies of devices that just timed out; the next ping round sends each one a stealth
   * ping at its last ip and then empties the list.
   */
  private ArrayList<Device> retryPingIpList = new ArrayList<Device>();
  /**
   * Used as a set of device ids whose battery alert has already fired, the value always being the
   * empty string. An id stays until the alert condition clears, which rearms the alert.
   */
  private HashMap<String, String> batteryAlertStatus = new HashMap<String, String>();

  /**
   * Private, so getInstance is the only way to reach the manager.
   */
  private DeviceManager() {

  }  // end constructor

  public static DeviceManager getInstance() {
    return instance;
  }  // end getInstance

  /**
   * Busy-waits in 10 ms steps until setContext has finished. There is no timeout, so a caller that
   * arrives before setContext stays here until it runs, and interrupts are swallowed.
   */
  private void waitInit() {

    while (!isInit) try {
      Thread.sleep(10);
    } catch (Throwable e) {
    }  // end try
  }  // end waitInit

  /**
   * One-time setup; later calls do nothing, so the first context passed in is kept. The unlocked
   * check skips the lock on the common path, and the repeated check inside the lock lets only one
   * of two racing first calls load.
   */
  public void setContext(Context context) {

    if (!isInit) synchronized(Synchronize.getInstance().sync1()) {

      if (!isInit) {

        this.context = context;

        // A read failure is logged and reported, then treated like a missing file: the null check
        // below creates an empty container and saves it over the unreadable one.
        try {
          authorizedDevicesContainer = getSavedAuthorized();
        } catch (Throwable e) {
          MyLog.e(className, "setContext", e);
          MyLog.notification(className, "onStartCommand", context, e);
        }  // end try

        if (authorizedDevicesContainer == null) {
          authorizedDevicesContainer = new DeviceContainer();
          authorizedDevicesContainer.set(new ArrayList<Device>());
          saveAuthorized();
        }  // end if

        // From here on the manager works on this list; saveAuthorized writes the container it came
        // from.
        authorizedDeviceList = authorizedDevicesContainer.get();

        // Same recovery as for the authorized container, except that a failure here is only
        // logged.
        try {
          bannedDevicesContainer = getSavedBanned();
        } catch (Throwable e) {
          MyLog.e(className, "setContext", e);
        }  // end try

        if (bannedDevicesContainer == null) {
          bannedDevicesContainer = new DeviceContainer();
          bannedDevicesContainer.set(new ArrayList<Device>());
          saveBanned();
        }  // end if

        bannedDevicesList = bannedDevicesContainer.get();

        // isInit is set only after init returns, so waitInit callers, including the thread that
        // init starts, find the lists fully built.
        init();
        isInit = true;

      }  // end if

    }  // end if and sync
  }  // end setContext

  /**
   * Builds the runtime state from the loaded list and starts the ping thread. It is called from
   * setContext, which already holds sync1; the nested lock is reentrant.
   */
  private void init() {

    synchronized(Synchronize.getInstance().sync1()) {

      try {

        // Sorting first fixes the order in which authorized devices enter the spinner list.
        order(authorizedDeviceList);

        addPromptDevice();

        // No stored connectivity, battery or disk state is carried over: each authorized device
        // starts offline with no ip and unknown status (-1 or null), and each one is copied into
        // the spinner list before the separator.
        for (int i=0; i<authorizedDeviceList.size(); i++) {

          authorizedDeviceList.get(i).setOnline(false);
          authorizedDeviceList.get(i).setIp(null);

          authorizedDeviceList.get(i).setBatteryLevel(-1);
          authorizedDeviceList.get(i).setTemperature(-1);
          authorizedDeviceList.get(i).setBatteryCharging(false);

          authorizedDeviceList.get(i).setDisksName(null);
          authorizedDeviceList.get(i).setDisksFill(null);
          authorizedDeviceList.get(i).setDisksFreeSize(null);
          authorizedDeviceList.get(i).setDisksTotalSize(null);

          devices4MessageList.add(authorizedDeviceList.get(i));
        }  // end for

        // Saves the reset runtime fields so the stored file matches memory.
        saveAuthorized();

        addEmptyDevice();

        addConstantsDevice();

        // Reorders the authorized entries between the prompt and the separator.
        sortDevice4Message();

      } catch (Throwable e) {
        MyLog.e(className, "init", e);
      }  // end try

    }  // end sync

    // Started after init's own lock block, but setContext still holds sync1 and isInit is still
    // false, so the new thread first waits in waitInit.
    try {
      new Thread(this).start();
    } catch (Throwable e) {
      MyLog.e(className, "init", e);
    }  // end try

  }  // end init

  /**
   * Puts the placeholder with id "0" at the front of the spinner list; sortDevice4Message,
   * getDevices4Share and updateDevices4MessageListLanguage recognize it by that id. Monitoring
   * builds get no prompt, separator or group entries.
   */
  private void addPromptDevice() {

    if (!VersionUtils.isMonitoringVersion(context)) {
      Device device = new Device();
      device.setName(MyResources.getString("message_device_list_prompt", context));
      device.setId("0");
      devices4MessageList.add(0, device);
    }  // end if

  }  // end addPromptDevice

  /**
   * Appends the separator with id "": entries before it are real devices and entries after it are
   * Devices4Msg groups.
   */
  private void addEmptyDevice() {

    if (!VersionUtils.isMonitoringVersion(context)) {
      Device device = new Device();
      device.setName("empty");
      device.setId("");
      devices4MessageList.add(device);
    }  // end if

  }  // end addEmptyDevice

  /**
   * Appends one entry per Devices4Msg constant, with the constant's numeric value as a string id
   * and a localized label; getSuitableDeviceIds later turns such an id back into real device ids.
   */
  private void addConstantsDevice() {

    if (!VersionUtils.isMonitoringVersion(context)) {

      Device device;
      for (Devices4Msg devices4Msg : Devices4Msg.values()) {
        device = new Device();
        device.setName(MyResources.getString(devices4Msg.getKey(), context));
        device.setId("" + devices4Msg.get());
        devices4MessageList.add(device);
      }  // end for

    }  // end if
  }  // end addConstantsDevice

  /**
   * Sorts in place with DeviceSort; onlineFirst is true for the authorized and unauthorized lists
   * and false for the spinner and share lists.
   */
  private void order(List<Device> deviceList, boolean online) {

    DeviceSort deviceSort = new DeviceSort();
    deviceSort.onlineFirst = online;

    Collections.sort(deviceList, deviceSort);
  }  // end order

  private void order(List<Device> deviceList) {
    order(deviceList, true);
  }  // end order

  /**
   * Writes the whole authorized container; each persisted setting change calls this right after
   * editing the device.
   */
  private void saveAuthorized() {
    Serialize.save(authorizedDevicesContainer, authorizedDevicesFilename, null, context);
  }  // end saveAuthorized

  private DeviceContainer getSavedAuthorized() {
    return (DeviceContainer) Serialize.read(authorizedDevicesFilename, null, context);
  }  // end getSavedAuthorized

  private void saveBanned() {
    Serialize.save(bannedDevicesContainer, bannedDevicesFilename, null, context);
  }  // end saveBanned

  private DeviceContainer getSavedBanned() {
    return (DeviceContainer) Serialize.read(bannedDevicesFilename, null, context);
  }  // end getSavedBanned

  /**
   * Replaces both persisted lists with the backup's contents through clear and addAll, so the list
   * objects handed out earlier stay the same, and drops every unauthorized device before saving
   * and notifying.
   */
  public void restoreBackup(BackupContainer backupContainer) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      authorizedDeviceList.clear();
      authorizedDeviceList.addAll(backupContainer.getAuthorizedDevicesContainer().get());

      bannedDevicesList.clear();
      bannedDevicesList.addAll(backupContainer.getBannedDevicesContainer().get());

      unauthorizedDevicesList.clear();

      saveAuthorized();
      saveBanned();

      updateAuthorizedInView();
      updateUnauthorizedInView();

    }  // end sync

  }  // end restoreBackup

  /**
   * Returns the live list rather than a copy, so later changes made by this manager show through
   * it.
   */
  public ArrayList<Device> getAuthorized() {
    waitInit();
    return authorizedDeviceList;
  }  // end getAuthorized

  public ArrayList<Device> getUnauthorized() {
    waitInit();
    return unauthorizedDevicesList;
  }  // end getUnauthorized

  /**
   * Unlike the other getters this does not wait for init; before setContext it returns the empty
   * list created with the field. The lock only covers reading the field, and the caller gets the
   * live list.
   */
  public ArrayList<Device> getDevices4MessageList() {

    ArrayList<Device> devices;

    synchronized(Synchronize.getInstance().sync1()) {
      devices = devices4MessageList;
    }  // end sync

    return devices;
  }  // end getDevices4MessageList

  public ArrayList<Device> getBanned() {
    waitInit();
    return bannedDevicesList;
  }  // end getBanned

  /**
   * Handles a sighting of a peer: it refreshes an existing authorized or unauthorized entry or
   * registers a new unauthorized one, then may send a wait message.
   */
  public void addOnline(Device device) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      try {

        // don't add this device
        if (device.getId().equals(MyDeviceManager.getInstance().get().getId())) return;

        boolean found = false;
        boolean contentChanged;
        boolean unauthorizedNotFound = false;
        boolean authorizedDeviceWasOnline = false;
        String deviceId = null;

        // Each sighting refreshes ip and lastOnlineTime even when nothing else changed;
        // checkOfflineDevices compares that timestamp against the timeout.
        for (int i=0; i<authorizedDeviceList.size(); i++) {

          Device deviceTemp  = authorizedDeviceList.get(i);
          if (device.getId().equals(deviceTemp.getId())) {

            found = true;
            // Read before the online flag is set below, so the code can later tell whether this
            // sighting brought the device back.
            authorizedDeviceWasOnline = deviceTemp.isOnline();
            deviceId = deviceTemp.getId();

            contentChanged = false;
            deviceTemp.setIp(device.getIp());
            deviceTemp.setLastOnlineTime(new Date());

            if (!deviceTemp.isOnline()) {
              deviceTemp.setOnline(true);
              contentChanged = true;
            }  // end if

            if (!device.getName().equals(deviceTemp.getName())) {
              deviceTemp.setName(device.getName());
              contentChanged = true;
            }  // end if

            // Null-aware comparison. The first two branches cover exactly one side being null; in
            // the third, the reference check is false when both are null, so equals is only called
            // on a non-null value. The same pattern is used for the app version.
            if (deviceTemp.getDeviceType() == null && device.getDeviceType() != null) {
              deviceTemp.setDeviceType(device.getDeviceType());
              contentChanged = true;
            } else if (deviceTemp.getDeviceType() != null && device.getDeviceType() == null) {
              deviceTemp.setDeviceType(device.getDeviceType());
              contentChanged = true;
            } else if (device.getDeviceType() != deviceTemp.getDeviceType() && !device.getDeviceType().equals(deviceTemp.getDeviceType())) {
              deviceTemp.setDeviceType(device.getDeviceType());
              contentChanged = true;
            }  // end if

            if (deviceTemp.getAppVersionNumber() == null && device.getAppVersionNumber() != null) {
              deviceTemp.setAppVersionNumber(device.getAppVersionNumber());
              contentChanged = true;
            } else if (deviceTemp.getAppVersionNumber() != null && device.getAppVersionNumber() == null) {
              deviceTemp.setAppVersionNumber(device.getAppVersionNumber());
              contentChanged = true;
            } else if (device.getAppVersionNumber() != deviceTemp.getAppVersionNumber() && !device.getAppVersionNumber().equals(deviceTemp.getAppVersionNumber())) {
              deviceTemp.setAppVersionNumber(device.getAppVersionNumber());
              contentChanged = true;
            }  // end if

            // Only a real change (came online, renamed, new type or version) resends settings with
            // a status request, saves and notifies; a plain ip and time refresh does none of this.
            if (contentChanged) {
              sendOnAuthorizedDeviceOnline(deviceTemp, true);
              saveAuthorized();
              updateAuthorizedInView();
            }  // end if

            break;
          }  // end if

        }  // end for

        // The same refresh for unauthorized entries, except that the online flag is left alone and
        // nothing is saved, because this list is not persisted.
        if (!found) {

          contentChanged = false;
          unauthorizedNotFound = true;
          for (int i=0; i<unauthorizedDevicesList.size(); i++) {

            Device deviceTemp  = unauthorizedDevicesList.get(i);
            if (device.getId().equals(deviceTemp.getId())) {

              found = true;
              unauthorizedNotFound = false;
              deviceTemp.setIp(device.getIp());
              deviceTemp.setLastOnlineTime(new Date());

              if (!device.getName().equals(deviceTemp.getName())) {
                deviceTemp.setName(device.getName());
                contentChanged = true;
              }  // end if

              if (deviceTemp.getDeviceType() == null && device.getDeviceType() != null) {
                deviceTemp.setDeviceType(device.getDeviceType());
                contentChanged = true;
              } else if (deviceTemp.getDeviceType() != null && device.getDeviceType() == null) {
                deviceTemp.setDeviceType(device.getDeviceType());
                contentChanged = true;
              } else if (device.getDeviceType() != deviceTemp.getDeviceType() && !device.getDeviceType().equals(deviceTemp.getDeviceType())) {
                deviceTemp.setDeviceType(device.getDeviceType());
                contentChanged = true;
              }  // end if

              if (deviceTemp.getAppVersionNumber() == null && device.getAppVersionNumber() != null) {
                deviceTemp.setAppVersionNumber(device.getAppVersionNumber());
                contentChanged = true;
              } else if (deviceTemp.getAppVersionNumber() != null && device.getAppVersionNumber() == null) {
                deviceTemp.setAppVersionNumber(device.getAppVersionNumber());
                contentChanged = true;
              } else if (device.getAppVersionNumber() != deviceTemp.getAppVersionNumber() && !device.getAppVersionNumber().equals(deviceTemp.getAppVersionNumber())) {
                deviceTemp.setAppVersionNumber(device.getAppVersionNumber());
                contentChanged = true;
              }  // end if

              if (contentChanged) updateUnauthorizedInView();

              break;
            }  // end if

          }  // end for

        }  // end if

        // unauthorizedNotFound is true only when the device was found in neither list.
        if (!found && unauthorizedNotFound) {
          // a new device, not authorized before
          addUnauthorized(device);
          deviceId = device.getId();
        }  // end if

        // Example: an authorized device already online leaves wasOnline true and sends nothing;
        // one coming back from offline sends; a known unauthorized device leaves deviceId null and
        // sends nothing; a brand-new device sends. Go and monitoring builds never send.
        if (deviceId != null && (unauthorizedNotFound || !authorizedDeviceWasOnline) && !VersionUtils.isGoVersion(context) && !VersionUtils.isMonitoringVersion(context)) {
          MessageManager.getInstance().sendWait(deviceId);
        }  // end if

      } catch (Throwable e) {
        MyLog.e(className, "addOnline", e);
      }  // end try

    }  // end sync

  }  // end addOnline

  /**
   * Pushes this side's per-device settings to a peer that has just become reachable, optionally
   * asking for its status. Failures are logged, not thrown.
   */
  public void sendOnAuthorizedDeviceOnline(Device device, boolean aSendStatusRequest) {

    waitInit();

    try {

      // Outside Pro builds the phone/SMS sharing flag is switched off and a forced message is
      // sent. The sending thread reads the flag only after it has been cleared, so that message is
      // the disabled one. In Pro builds the unforced call sends the current state.
      if (device.isSendPhoneAndSMS() && (!VersionUtils.isProVersion(context))) {
        device.setSendPhoneAndSMS(false);
        sendPhoneStatusMessage(device, true);
      } else {
        sendPhoneStatusMessage(device, false);
      }  // end if

      if (device.isRemoteControl()) {
        sendRemoteControlStatusMessage(device);
      }  // end if

      // sendStatus itself sends only in Pro builds, to an online device with status sharing
      // enabled.
      sendStatus(device);

      if (aSendStatusRequest) {
        sendStatusRequest(device);
      }  // end if

      // SMS and contact lists are requested only when the peer allows it and the user chose to
      // receive them.
      if (device.isEnabledToReceivePhoneAndSMS() && device.isReceivePhoneAndSMS()) {
        SMSModel.sendSMSRequestAll(device, context);
        ContactSelectActivityModel.requestAllContacts(device, context);
      }  // end if

    } catch (Throwable e) {
      MyLog.e(className, "sendOnAuthorizedDeviceOnline", e);
    }  // end try

  }  // end sendOnAuthorizedDeviceOnline

  /**
   * Expands a recipient id into concrete device ids. A numeric id equal to a Devices4Msg value is
   * a group; any other id, including one that makes parseInt throw, is returned alone. Example
   * with authorized A (online) and B (offline) and unauthorized C: AUTH gives [A, B], AUTH_ONLINE
   * [A], NOT_AUTH [C], ONLINE [A, C], ALL [A, B, C].
   */
  public List<String> getSuitableDeviceIds(String toId) {

    waitInit();

    List<String> deviceList = new ArrayList<String>();

    synchronized(Synchronize.getInstance().sync1()) {

      try {

        int toIdInt = Integer.parseInt(toId);

        if (toIdInt == Devices4Msg.AUTH.get()) {
          for (int i=0; i<authorizedDeviceList.size(); i++) deviceList.add(authorizedDeviceList.get(i).getId());
        } else if (toIdInt == Devices4Msg.AUTH_ONLINE.get()) {
          for (int i=0; i<authorizedDeviceList.size(); i++) if (authorizedDeviceList.get(i).isOnline()) deviceList.add(authorizedDeviceList.get(i).getId());
        } else if (toIdInt == Devices4Msg.NOT_AUTH.get()) {
          for (int i=0; i<unauthorizedDevicesList.size(); i++) deviceList.add(unauthorizedDevicesList.get(i).getId());
        } else if (toIdInt == Devices4Msg.ONLINE.get()) {
          // Unauthorized devices are listed only while online, so every one of them counts here.
          for (int i=0; i<authorizedDeviceList.size(); i++) if (authorizedDeviceList.get(i).isOnline()) deviceList.add(authorizedDeviceList.get(i).getId());
          for (int i=0; i<unauthorizedDevicesList.size(); i++) deviceList.add(unauthorizedDevicesList.get(i).getId());
        } else if (toIdInt == Devices4Msg.ALL.get()) {
          for (int i=0; i<authorizedDeviceList.size(); i++) deviceList.add(authorizedDeviceList.get(i).getId());
          for (int i=0; i<unauthorizedDevicesList.size(); i++) deviceList.add(unauthorizedDevicesList.get(i).getId());
        } else deviceList.add(toId);

      } catch (Throwable e) {
        deviceList.add(toId);
      }  // end try

    }  // end sync

    return deviceList;
  }  // end getSuitableDeviceIds

  /**
   * For authorized devices the online flag decides; an unauthorized device counts as online just
   * by being in its list. The lookups each take the lock separately.
   */
  public boolean isDeviceOnline(String deviceId) {

    boolean online = false;

    waitInit();

    if (isAuthorized(deviceId)) {
      Device device = getAuthorizedDeviceById(deviceId);
      if ((device != null) && device.isOnline()) online = true;
    } else {
      Device device = getUnauthorizedDeviceById(deviceId);
      if (device != null) online = true;
    }  // end if

    return online;
  }  // end isDeviceOnline

  /**
   * Linear search by id; returns the shared instance or null.
   */
  public Device getAuthorizedDeviceById(String id) {

    Device returnedDevice = null;

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (device.getId().equals(id)) {
          returnedDevice = device;
          break;
        }  // end if
      }  // end for

    }  // end sync

    return returnedDevice;
  }  // end getAuthorizedDeviceById

  /**
   * Linear search of the unauthorized list by id; returns the shared instance or null.
   */
  public Device getUnauthorizedDeviceById(String id) {

    Device returnedDevice = null;

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<unauthorizedDevicesList.size(); i++) {
        Device device = unauthorizedDevicesList.get(i);
        if (device.getId().equals(id)) {
          returnedDevice = device;
          break;
        }  // end if
      }  // end for

    }  // end sync

    return returnedDevice;
  }  // end getUnauthorizedDeviceById

  /**
   * Searches authorized devices first, then unauthorized ones. It passes the user's edited name
   * first and the reported name second to Miscellaneous.getNotEmpty, and returns null for an
   * unknown id.
   */
  public String getDeviceName(String id) {

    String name = null;
    boolean found = false;

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        if (authorizedDeviceList.get(i).getId().equals(id)) {
          found = true;
          name = (String) Miscellaneous.getNotEmpty(authorizedDeviceList.get(i).getEditedName(), authorizedDeviceList.get(i).getName());
          break;
        }  // end if
      }  // end for

      if (!found) for (int i=0; i<unauthorizedDevicesList.size(); i++) {
        if (unauthorizedDevicesList.get(i).getId().equals(id)) {
          found = true;
          name = (String) Miscellaneous.getNotEmpty(unauthorizedDevicesList.get(i).getEditedName(), unauthorizedDevicesList.get(i).getName());
          break;
        }  // end if
      }  // end for

    }  // end sync

    return name;
  }  // end getDeviceName

  /**
   * Inserts at the front, but the sort in updateUnauthorizedInView reorders the list right away.
   */
  private void addUnauthorized(Device device) {
    synchronized(Synchronize.getInstance().sync1()) {
      addUnauthorized(0, device);
    }  // end sync
  }  // end addUnauthorized

  /**
   * Synchronized on this object as well as on sync1, which the caller holds. A duplicate id is
   * ignored. A new entry is marked online now, takes its banned flag from the ban list, is
   * announced to observers and is offered to the spinner list, which skips banned devices and
   * follows the messages-to-all setting.
   */
  private synchronized void addUnauthorized(int index, Device device) {

    boolean found = false;
    for (int i=0; i<unauthorizedDevicesList.size(); i++) {
      Device device1 = unauthorizedDevicesList.get(i);
      if (device1.getId().equals(device.getId())) {
        found = true;
        break;
      }  // end if
    }  // end for

    if (!found) {
      device.setOnline(true);
      device.setLastOnlineTime(new Date());
      device.setBanned(isBanned(device.getId()));
      unauthorizedDevicesList.add(index, device);
      updateUnauthorizedInView();
      addDevice4Message(device);
      // In monitoring builds the unauthorized devices are the monitored ones, so their status
      // starts unknown and a status request goes out at once.
      if (VersionUtils.isMonitoringVersion(context)) {
        device.setBatteryLevel(-1);
        device.setTemperature(-1);
        device.setBatteryCharging(false);
        device.setDisksName(null);
        device.setDisksFill(null);
        device.setDisksFreeSize(null);
        device.setDisksTotalSize(null);
        sendStatusRequest(device);
      }  // end if
    }  // end if

  }  // end addUnauthorized

  public void addDevice4Message(Device device) {
    addDevice4Message(device, false);
  }  // end addDevice4Message

  /**
   * keepHideMessages forces insertion even when the messages-to-all setting is off, but banned
   * devices are never added. Example: with the setting off, keep false skips the device and keep
   * true adds it at index 1 before sorting.
   */
  public void addDevice4Message(Device device, boolean keepHideMessages) {

    if (!VersionUtils.isMonitoringVersion(context)) {

      synchronized(Synchronize.getInstance().sync1()) {

        if (!device.isBanned() && (keepHideMessages || SettingManager.getInstance().get().isMessagesToAll())) {
          addDevice4Message(1, device);
        }  // end if

      }  // end sync if not monitoring

    }  // end if not monitoring

  }  // end addDevice4Message

  /**
   * Callers hold sync1. The index only has to fall before the separator, because sorting then
   * moves the entry into place.
   */
  private void addDevice4Message(int index, Device device) {

    if (!VersionUtils.isMonitoringVersion(context)) {
      devices4MessageList.add(index, device);
      sortDevice4Message();
    }  // end if

  }  // end addDevice4Message

  /**
   * Example: [prompt, B, A, separator, groups] moves B and A into the temp list, sorts them with
   * DeviceSort without online-first and reinserts them at index 1, giving prompt, sorted devices,
   * separator, groups.
   */
  private void sortDevice4Message() {

    if (!VersionUtils.isMonitoringVersion(context)) {

      List<Device> devicelist = new ArrayList<Device>();

      // move to the temp list all devices before the empty separator, except the prompt
      for (int i=0; i<devices4MessageList.size(); i++) {
        if (!"0".equals(devices4MessageList.get(i).getId())) {
          if ("".equals(devices4MessageList.get(i).getId())) break;
          // remove shifts later entries down, so i steps back to look at the same index again; the
          // loop stops at the separator and leaves it and the group entries alone.
          devicelist.add(devices4MessageList.remove(i));
          i--;
        }  // end if
      }  // end for

      order(devicelist, false);

      // add them back right after the prompt
      devices4MessageList.addAll(1, devicelist);

    }  // end if

  }  // end sortDevice4Message

  /**
   * Promotes a device to authorized: sharing features start off, actions are shown and status is
   * unknown. It always gets a spinner entry, whatever the messages-to-all setting says. After the
   * lock is released it pushes settings with a status request and then sends the authorized
   * message.
   */
  public void addAuthorized(Device authDevice) throws Exception {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      authDevice.setBanned(false);
      authDevice.setSendNotifications(false);
      authDevice.setReceiveNotifications(false);
      authDevice.setAutoFileIn(false);
      authDevice.setSendPhoneAndSMS(false);
      authDevice.setReceivePhoneAndSMS(false);
      authDevice.setShowActions(true);

      authDevice.setBatteryLevel(-1);
      authDevice.setTemperature(-1);

      authorizedDeviceList.add(authDevice);
      // Removal comes before insertion because removeDevice4Message drops only the first spinner
      // entry with this id, which could otherwise be the new one.
      removeUnauthorized(authDevice);
      addDevice4Message(1, authDevice);

      saveAuthorized();
      updateAuthorizedInView();

    }  // end sync

    sendOnAuthorizedDeviceOnline(authDevice, true);

    // The ip is looked up by id, so it comes from the authorized entry just added.
    sendAuthorizedMessage(authDevice);

  }  // end addAuthorized

  /**
   * Flags the device, appends it to the ban list, removes its spinner entry and saves; its entries
   * in the authorized or unauthorized lists are left as they are.
   */
  public void addBanned(Device banDevice) throws Exception {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {
      banDevice.setBanned(true);
      bannedDevicesList.add(banDevice);
      removeDevice4Message(banDevice.getId());
      saveBanned();
    }  // end sync

  }  // end addBanned

  /**
   * Checks the persisted ban list for this id.
   */
  public boolean isBanned(String deviceId) {

    waitInit();

    boolean isBanned = false;

    synchronized(Synchronize.getInstance().sync1()) {

      for (Device device : bannedDevicesList) {
        if (device.getId().equals(deviceId)) {
          isBanned = true;
          break;
        }  // end if
      }  // end for

    }  // end sync

    return isBanned;
  }  // end isBanned

  /**
   * Lifts a ban: the device goes back into the spinner list if the messages-to-all setting allows
   * it, leaves the ban list, and every reachable peer is asked to send its messages again. Only
   * the first matching entry is handled.
   */
  public void removeBanned(String deviceId) throws Exception {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<bannedDevicesList.size(); i++) {
        Device device = bannedDevicesList.get(i);
        if (device.getId().equals(deviceId)) {
          device.setBanned(false);
          addDevice4Message(device);
          bannedDevicesList.remove(i);
          saveBanned();
          sendMeMessages();
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end removeBanned

  private void sendAuthorizedMessage(Device authDevice) throws Exception {
    synchronized(Synchronize.getInstance().sync1()) {
      Utils.sendMessage(new AuthorizedXML(authDevice.getId(), context).get(), getIp(authDevice.getId()));
    }  // end sync
  }  // end sendAuthorizedMessage

  /**
   * Runs on its own thread and holds sync1 for the whole send loop, so list changes elsewhere wait
   * for it. Devices without an ip and banned unauthorized devices are skipped, and a failed send
   * is logged before the loop moves on.
   */
  public void sendMeMessages() throws Exception {

    waitInit();

    (new Thread(new Runnable() {

      @Override
      public void run() {

        String ip;

        synchronized(Synchronize.getInstance().sync1()) {

          for (int i=0; i<authorizedDeviceList.size(); i++) {
            ip = authorizedDeviceList.get(i).getIp();
            if (ip != null) try {
              Utils.sendMessage(new SendMeMessagesXML(authorizedDeviceList.get(i).getId(), context).get(), ip);
            } catch (Throwable e) {
              MyLog.e(className, "sendMeMessages", e);
            }  // end try
          }  // end for

          for (int i=0; i<unauthorizedDevicesList.size(); i++) {
            if (!unauthorizedDevicesList.get(i).isBanned()) {
              ip = unauthorizedDevicesList.get(i).getIp();
              if (ip != null) try {
                Utils.sendMessage(new SendMeMessagesXML(unauthorizedDevicesList.get(i).getId(), context).get(), ip);
              } catch (Throwable e) {
                MyLog.e(className, "sendMeMessages", e);
              }  // end try
            }  // end if
          }  // end for

        }  // end sync

      }  // end run

    }))  /* end thread */.start();

  }  // end sendMeMessages

  /**
   * Builds the share-target list from the spinner entries, leaving out the prompt, the separator
   * and the ME group. Real devices are sorted when the separator is reached; Go builds stop there,
   * and other builds append the group entries after it unsorted. Example: [prompt, B, A,
   * separator, AUTH, ME, ALL] gives sorted A and B followed by AUTH and ALL, or just the sorted
   * devices in Go builds.
   */
  public List<Device> getDevices4Share() {

    waitInit();

    List<Device> devices4Share = new ArrayList<Device>();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<devices4MessageList.size(); i++) {
        if (!"".equals(devices4MessageList.get(i).getId()) && !"0".equals(devices4MessageList.get(i).getId())) {
          if (!String.valueOf(Devices4Msg.ME.get()).equals(devices4MessageList.get(i).getId())) {
            devices4Share.add(devices4MessageList.get(i));
          }  // end if
        } else {
          if ("".equals(devices4MessageList.get(i).getId())) {
            order(devices4Share, false);
            if (VersionUtils.isGoVersion(context)) break;
          }  // end if
        }  // end if
      }  // end for

    }  // end sync

    return devices4Share;
  }  // end getDevices4Share

  /**
   * Compares by id, removing each match from the spinner list and from this list and notifying
   * observers once per removal.
   */
  public void removeUnauthorized(Device removeDevice) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<unauthorizedDevicesList.size(); i++) {
        Device device = unauthorizedDevicesList.get(i);
        if (removeDevice.getId().equals(device.getId())) {
          removeDevice4Message(device.getId());
          unauthorizedDevicesList.remove(i);
          updateUnauthorizedInView();
        }  // end if
      }  // end for

    }  // end sync

  }  // end removeUnauthorized

  /**
   * Drops only the first spinner entry with this id. The UI reset is queued before the removal but
   * runs later on the UI thread.
   */
  private void removeDevice4Message(String deviceId) {

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<devices4MessageList.size(); i++) {
        if (devices4MessageList.get(i).getId().equals(deviceId)) {
          removeSelectedDevice4Message(deviceId);
          devices4MessageList.remove(i);
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end removeDevice4Message

  /**
   * Queued on the UI thread, so it runs after the current code has moved on. If the message
   * spinner's adapter has this device selected, or deviceId is null, the adapter switches back to
   * its prompt; a missing activity, model, spinner or adapter makes it a no-op.
   */
  private void removeSelectedDevice4Message(final String deviceId) {

    MainActivity mainActivity = Utils.getMainActivity();

    if (mainActivity != null) mainActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {

        MainActivityModel mainActivityModel = (MainActivityModel) ActivityBroker.getInstance().getActivityModel();

        if (mainActivityModel != null && mainActivityModel.getMessageModel() != null) {

          Spinner devices4Message = mainActivityModel.getMessageModel().getMessageDeviceSpinner();

          if (devices4Message != null) {

            DeviceListAdapter deviceListAdapter = (DeviceListAdapter) devices4Message.getAdapter();

            if (deviceListAdapter != null) {

              if (deviceId == null || deviceId.equals(deviceListAdapter.getSelectedDeviceId())) {
                deviceListAdapter.setPromptVisible();
              }  // end if

            }  // end if

          }  // end if

        }  // end if

      }  // end run
    });

  }  // end removeSelectedDevice4Message

  /**
   * The spinner entry and list entry go first. Then the sharing flags and status of the passed
   * object are cleared, so if the peer is still online it reappears among unauthorized devices
   * with nothing enabled, and the authorized list is saved without it.
   */
  public void removeAuthorized(Device removeDevice) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (removeDevice.getId().equals(device.getId())) {
          removeDevice4Message(device.getId());
          authorizedDeviceList.remove(i);

          removeDevice.setSendNotifications(false);
          removeDevice.setReceiveNotifications(false);
          removeDevice.setAutoFileIn(false);
          removeDevice.setReceivePhoneAndSMS(false);
          removeDevice.setSendPhoneAndSMS(false);
          removeDevice.setSendClipboard(false);
          removeDevice.setReceiveClipboard(false);
          removeDevice.setSendStatus(false);
          removeDevice.setRemoteControl(false);

          removeDevice.setBatteryLevel(-1);
          removeDevice.setTemperature(-1);
          removeDevice.setBatteryCharging(false);

          removeDevice.setDisksName(null);
          removeDevice.setDisksFill(null);
          removeDevice.setDisksFreeSize(null);
          removeDevice.setDisksTotalSize(null);

          saveAuthorized();
          // addUnauthorized checks the ban list and monitoring mode as it does for any newly seen
          // device.
          if (removeDevice.isOnline()) addUnauthorized(removeDevice);
          updateAuthorizedInView();
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end removeAuthorized

  /**
   * Observable only notifies after setChanged; observers run on the calling thread, often while
   * sync1 is held, and receive the tag that names the list.
   */
  private void updateAuthorizedInView() {
    order(authorizedDeviceList);
    setChanged();
    notifyObservers(OBSERVER_TRUSTED);
  }  // end updateAuthorizedInView

  private void updateUnauthorizedInView() {
    order(unauthorizedDevicesList);
    setChanged();
    notifyObservers(OBSERVER_TEMPORARY);
  }  // end updateUnauthorizedInView

  /**
   * id must not be null, because equals is called on it.
   */
  public boolean isAuthorized(String id) {

    boolean authorized = false;

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        if (id.equals(authorizedDeviceList.get(i).getId())) {
          authorized = true;
          break;
        }  // end if
      }  // end for

    }  // end sync

    return authorized;
  }  // end isAuthorized

  /**
   * An unknown or unauthorized id gives false, the same as a disabled setting.
   */
  public boolean isAutoFileIn(String id) {

    boolean autoFileIn = false;

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          autoFileIn = device.isAutoFileIn();
          break;
        }  // end if
      }  // end for

    }  // end sync

    return autoFileIn;
  }  // end isAutoFileIn

  /**
   * Reads the receive-clipboard flag; an unknown id gives false.
   */
  public boolean isAutoClipboardIn(String id) {

    boolean autoClipboardIn = false;

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          autoClipboardIn = device.isReceiveClipboard();
          break;
        }  // end if
      }  // end for

    }  // end sync

    return autoClipboardIn;
  }  // end isAutoClipboardIn

  /**
   * Shows or hides unauthorized devices in the spinner. Showing inserts at the separator's index
   * (1 if there is none), skips devices the list's contains check already finds, and bypasses the
   * ban and messages-to-all checks of addDevice4Message. Hiding removes them all and resets the UI
   * selection if it pointed at one.
   */
  public void setUnauthorizedInDevice4Message(boolean makeVisible) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      if (makeVisible) {

        // find proper position to insert
        int toIndex = 1;
        for (int i=0; i<devices4MessageList.size(); i++) {
          if (devices4MessageList.get(i).getId().equals("")) {
            toIndex = i;
            break;
          }  // end if
        }  // end for

        // add unauthorizedDevices to devices4MessageList
        for (int i=0; i<unauthorizedDevicesList.size(); i++) {
          if (!devices4MessageList.contains(unauthorizedDevicesList.get(i))) {
            addDevice4Message(toIndex, unauthorizedDevicesList.get(i));
          }  // end if
        }  // end for

      } else {

        devices4MessageList.removeAll(unauthorizedDevicesList);

        // remove from main activity device list
        for (int i=0; i<unauthorizedDevicesList.size(); i++) {
          removeSelectedDevice4Message(unauthorizedDevicesList.get(i).getId());
        }  // end for

      }  // end if

    }  // end sync

  }  // end setUnauthorizedInDevice4Message

  /**
   * Stores the user's name in editedName and leaves the reported name for addOnline to update;
   * getDeviceName prefers this one.
   */
  public void setAuthorizedName(String id, String name) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          device.setEditedName(name);
          saveAuthorized();
          updateAuthorizedInView();
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setAuthorizedName

  /**
   * Same lookup-set-save pattern for the internal IP, but unlike the toggle setters further down
   * it also notifies observers.
   */
  public void setInternalIP(String id, String internalIP) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          device.setInternalIP(internalIP);
          saveAuthorized();
          updateAuthorizedInView();
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setInternalIP

  /**
   * Applies a peer's status report. Monitoring builds update the unauthorized list, where the
   * monitored devices live, and other builds update only authorized devices; an unknown id is
   * ignored.
   */
  public void setStatus(String id, Status status) {

    if (VersionUtils.isMonitoringVersion(context)) {
      setStatus(id, status, unauthorizedDevicesList);
    } else {
      setStatus(id, status, authorizedDeviceList);
    }  // end if

  }  // end setStatus

  /**
   * Copies the fields that differ and refreshes the view once if anything changed. The charging
   * flag is updated first, so the battery alert below judges the new state.
   */
  private void setStatus(String id, Status status, List<Device> devicesArray) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<devicesArray.size(); i++) {
        Device device = devicesArray.get(i);
        if (id.equals(device.getId())) {

          boolean contentChanged = false;

          if (device.isBatteryCharging() != status.isBatteryCharging()) {
            device.setBatteryCharging(status.isBatteryCharging());
            contentChanged = true;
          }  // end if

          // A level of 0 or below is ignored, so the unknown marker -1 never overwrites a known
          // level, and the alert check runs only when the level actually changes.
          if (device.getBatteryLevel() != status.getBatteryLevel()
          && status.getBatteryLevel() > 0) {
            device.setBatteryLevel(status.getBatteryLevel());

            if (device.isBatteryLevelAlert()) {

              // Alerts when draining at or below the low threshold, or when charging at or above
              // the high one; a threshold of 0 or less turns its side off. Example: low 20, not
              // charging, level 25 to 18 fires once and records the id; a drop to 15 stays silent;
              // once the condition no longer holds, the id is dropped and the alert can fire
              // again.
              if ((device.getBatteryLevel() <= device.getBatteryLevelAlertLess() && device.getBatteryLevelAlertLess() > 0
                    && !device.isBatteryCharging())
              || (device.getBatteryLevel() >= device.getBatteryLevelAlertMore() && device.getBatteryLevelAlertMore() > 0
                    && device.isBatteryCharging())) {

                if (!batteryAlertStatus.containsKey(device.getId())) {
                  batteryAlertStatus.put(device.getId(), "");

                  String deviceName = (String) Miscellaneous.getNotEmpty(device.getEditedName(), device.getName());
                  String message = MyResources.getString("device_battery_level_alert_title", context) + ": " + Math.round(device.getBatteryLevel()) + "%";
                  Utils.showNotification(context, deviceName, message, message, true);
                }  // end if
              } else {
                batteryAlertStatus.remove(device.getId());
              }  // end if

            }  // end if

            contentChanged = true;
          }  // end if

          if (device.getTemperature() != status.getTemperature()) {
            device.setTemperature(status.getTemperature());
            contentChanged = true;
          }  // end if

          // Disk info counts as changed when nothing is stored yet, the disk count differs, a name
          // differs or a fill value differs. An empty stored list always counts as changed, so
          // each status for a device without disks refreshes the view. Free and total sizes are
          // not compared but are copied whenever the rest changed.
          Boolean disksChanged = false;
          if ((device.getDisksName() == null) || (device.getDisksName().isEmpty()) || status.getDisksName().size() != device.getDisksName().size()) {
            disksChanged = true;
          } else {

            for (int d=0; d<status.getDisksName().size(); d++) {
              if (!status.getDisksName().get(d).equals(device.getDisksName().get(d))) {
                disksChanged = true;
                break;
              }  // end if
            }  // end for

            if (!disksChanged) {
              for (int d=0; d<status.getDisksFill().size(); d++) {
                if (status.getDisksFill().get(d) != device.getDisksFill().get(d)) {
                  disksChanged = true;
                  break;
                }  // end if
              }  // end for
            }  // end if

          }  // end if

          if (disksChanged) {
            device.setDisksName(status.getDisksName());
            device.setDisksFill(status.getDisksFill());
            device.setDisksFreeSize(status.getDisksFreeSize());
            device.setDisksTotalSize(status.getDisksTotalSize());
            contentChanged = true;
          }  // end if

          if (contentChanged) {
            if (VersionUtils.isMonitoringVersion(context)) updateUnauthorizedInView();
            else updateAuthorizedInView();
          }  // end if

          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setStatus

  /**
   * The toggles from here on share one pattern: find the authorized device by id, set the value
   * and save. An unknown id does nothing, and observers are not notified.
   */
  public void setSendNotifications(String id, boolean sendNotifications) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          device.setSendNotifications(sendNotifications);
          saveAuthorized();
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setSendNotifications

  /**
   * Stored only; nothing is sent to the peer.
   */
  public void setReceiveNotifications(String id, boolean receiveNotifications) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          device.setReceiveNotifications(receiveNotifications);
          saveAuthorized();
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setReceiveNotifications

  /**
   * Stored only; nothing is sent to the peer.
   */
  public void setSendClipboard(String id, boolean sendClipboard) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          device.setSendClipboard(sendClipboard);
          saveAuthorized();
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setSendClipboard

  /**
   * Read back through isAutoClipboardIn.
   */
  public void setReceiveClipboard(String id, boolean receiveClipboard) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          device.setReceiveClipboard(receiveClipboard);
          saveAuthorized();
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setReceiveClipboard

  /**
   * Read back through isAutoFileIn.
   */
  public void setAutoFileIn(String id, boolean autoFileIn) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          device.setAutoFileIn(autoFileIn);
          saveAuthorized();
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setAutoFileIn

  /**
   * Only stored; sendOnAuthorizedDeviceOnline checks it, together with
   * isEnabledToReceivePhoneAndSMS, when the peer next comes online.
   */
  public void setReceivePhoneAndSMS(String id, boolean receivePhoneAndSMS) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          device.setReceivePhoneAndSMS(receivePhoneAndSMS);
          saveAuthorized();
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setReceivePhoneAndSMS

  /**
   * Also tells the peer at once through sendPhoneStatusMessage, which sends only in Pro builds
   * because force is false here.
   */
  public void setSendPhoneAndSMS(String id, boolean sendPhoneAndSMS) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          device.setSendPhoneAndSMS(sendPhoneAndSMS);
          saveAuthorized();
          sendPhoneStatusMessage(device, false);
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setSendPhoneAndSMS

  /**
   * Runs on a new thread and reads the flag there. Nothing goes to a device without an ip, and
   * outside Pro builds a message is sent only when force is true.
   */
  private void sendPhoneStatusMessage(final Device device, final boolean force) {

    (new Thread(new Runnable() {

      @Override
      public void run() {

        try {

          if (device.getIp() != null && (VersionUtils.isProVersion(context) || force)) {
            Utils.sendMessage(device.isSendPhoneAndSMS() ? new PhoneSMSEnabledXML(device.getId(), context).get() : new PhoneSMSDisabledXML(device.getId(), context).get(), device.getIp());
          }  // end if

        } catch (Throwable e) {
          MyLog.e(className, "sendPhoneStatusMessage", e);

        }  // end try

      }  // end run

    })).start();

  }  // end sendPhoneStatusMessage

  /**
   * Sends the enabled or disabled message matching the current flag; setRemoteControl calls it for
   * both states, but sendOnAuthorizedDeviceOnline calls it only when the flag is on.
   */
  private void sendRemoteControlStatusMessage(final Device device) {

    (new Thread(new Runnable() {

      @Override
      public void run() {

        try {

          if (device.getIp() != null) {
            Utils.sendMessage(device.isRemoteControl() ? new RemoteControlEnabledXML(device.getId(), context).get() : new RemoteControlDisabledXML(device.getId(), context).get(), device.getIp());
          }  // end if

        } catch (Throwable e) {
          MyLog.e(className, "sendRemoteControlStatusMessage", e);

        }  // end try

      }  // end run

    })).start();

  }  // end sendRemoteControlStatusMessage

  /**
   * Records the peer-side permission that sendOnAuthorizedDeviceOnline checks before requesting
   * SMS and contacts.
   */
  public void setEnabledToReceivePhoneAndSMS(String id, boolean enabledToReceivePhoneAndSMS) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          device.setEnabledToReceivePhoneAndSMS(enabledToReceivePhoneAndSMS);
          saveAuthorized();
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setEnabledToReceivePhoneAndSMS

  /**
   * Stored only; no message is sent.
   */
  public void setEnabledToReceiveRemoteControl(String id, boolean enabledToReceiveRemoteControl) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          device.setEnabledToReceiveRemoteControl(enabledToReceiveRemoteControl);
          saveAuthorized();
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setEnabledToReceiveRemoteControl

  /**
   * Turning status sharing on sends the current status at once; looking the device up again by id
   * finds the same entry.
   */
  public void setSendStatus(String id, boolean sendStatus) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          device.setSendStatus(sendStatus);
          saveAuthorized();
          if (sendStatus) sendStatus(getAuthorizedDeviceById(id));
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setSendStatus

  /**
   * Saves the flag and reports the new state to the peer right away.
   */
  public void setRemoteControl(String id, boolean remoteControl) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          device.setRemoteControl(remoteControl);
          saveAuthorized();
          sendRemoteControlStatusMessage(device);
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setRemoteControl

  /**
   * Stored only; nothing is sent to the peer.
   */
  public void setAutoOpenLink(String id, boolean autoOpenLink) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          device.setAutoOpenLink(autoOpenLink);
          saveAuthorized();
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setAutoOpenLink

  /**
   * Turns on the battery checks in setStatus; the thresholds are set by the next two methods.
   */
  public void setBatteryLevelAlert(String id, boolean batteryLevelAlert) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          device.setBatteryLevelAlert(batteryLevelAlert);
          saveAuthorized();
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setBatteryLevelAlert

  /**
   * Low threshold, on the same scale as the battery level and checked only while not charging; 0
   * or less turns the low side off.
   */
  public void setBatteryLevelAlertLess(String id, int batteryLevelAlertLess) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          device.setBatteryLevelAlertLess(batteryLevelAlertLess);
          saveAuthorized();
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setBatteryLevelAlertLess

  /**
   * High threshold, checked only while charging; 0 or less turns the high side off.
   */
  public void setBatteryLevelAlertMore(String id, int batteryLevelAlertMore) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          device.setBatteryLevelAlertMore(batteryLevelAlertMore);
          saveAuthorized();
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setBatteryLevelAlertMore

  /**
   * Stored only; addAuthorized sets it to true for a newly authorized device.
   */
  public void setShowActions(String id, boolean showActions) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        Device device = authorizedDeviceList.get(i);
        if (id.equals(device.getId())) {
          device.setShowActions(showActions);
          saveAuthorized();
          break;
        }  // end if
      }  // end for

    }  // end sync

  }  // end setShowActions

  /**
   * Sends on the calling thread without taking sync1; a device with no ip is skipped, and failures
   * are logged.
   */
  public void sendPoke(Device device) {

    waitInit();

    try {
      String ip = device.getIp();
      if (ip != null) Utils.sendMessage(new PokeXML(device.getId(), context).get(), ip);
    } catch (Throwable e) {
      MyLog.e(className, "sendPoke", e);
    }  // end try

  }  // end sendPoke

  /**
   * Each id is looked up in the authorized list first, then the unauthorized one; ids found in
   * neither are skipped. The sends run one after another while sync1 is held.
   */
  public void sendPoke(List<String> sendTos) {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      try {

        Device device;
        for(int i=0; i<sendTos.size(); i++) {
          device = getAuthorizedDeviceById(sendTos.get(i));
          if (device == null) device = getUnauthorizedDeviceById(sendTos.get(i));
          if (device != null) sendPoke(device);
        }  // end for

      } catch (Throwable e) {
        MyLog.e(className, "sendPoke", e);
      }  // end try

    }  // end sync

  }  // end sendPoke

  /**
   * Pro builds only: takes one status snapshot and sends it, on a thread per device, to each
   * online authorized device with status sharing enabled.
   */
  public void sendStatus() {

    try {

      waitInit();

      synchronized(Synchronize.getInstance().sync1()) {

        if (VersionUtils.isProVersion(context)) {

          final Status status = StatusManager.getInstance().getStatus();

          for(int i=0; i<authorizedDeviceList.size(); i++) {

            final Device authorizedDevice = authorizedDeviceList.get(i);
            if (authorizedDevice.isOnline() && authorizedDevice.isSendStatus()) {
              (new Thread(new Runnable() {

                @Override
                public void run() {

                  try {
                    Utils.sendMessage(new StatusXML(authorizedDevice.getId(), status, context).get(), authorizedDevice.getIp());
                  } catch (Throwable e) {
                    MyLog.e(className, "sendStatus", e);
                  }  // end try

                }  // end run

              })).start();
            }  // end if

          }  // end for

        }  // end if

      }  // end sync

    } catch (Throwable e) {
      MyLog.e(className, "sendStatus", e);
    }  // end try

  }  // end sendStatus

  /**
   * Monitoring builds only: sends the status snapshot to each online unauthorized device, with no
   * per-device opt-in.
   */
  public void sendStatus4Monitoring() {

    try {

      waitInit();

      synchronized(Synchronize.getInstance().sync1()) {

        if (VersionUtils.isMonitoringVersion(context)) {

          final Status status = StatusManager.getInstance().getStatus();

          for(int i=0; i<unauthorizedDevicesList.size(); i++) {

            final Device unauthorizedDevice = unauthorizedDevicesList.get(i);
            if (unauthorizedDevice.isOnline()) {
              (new Thread(new Runnable() {

                @Override
                public void run() {

                  try {
                    Utils.sendMessage(new StatusXML(unauthorizedDevice.getId(), status, context).get(), unauthorizedDevice.getIp());
                  } catch (Throwable e) {
                    MyLog.e(className, "sendStatus4Monitoring", e);
                  }  // end try

                }  // end run

              })).start();
            }  // end if

          }  // end for

        }  // end if

      }  // end sync

    } catch (Throwable e) {
      MyLog.e(className, "sendStatus", e);
    }  // end try

  }  // end sendStatus4Monitoring

  /**
   * Single-device form of the broadcast above, with the same Pro, online and opt-in checks but
   * without waiting for init or taking the lock.
   */
  public void sendStatus(Device authorizedDevice) {

    try {

      if (VersionUtils.isProVersion(context)) if (authorizedDevice.isOnline() && authorizedDevice.isSendStatus()) {

        final Status status = StatusManager.getInstance().getStatus();
        final Device authorizedDevice1 = authorizedDevice;

        (new Thread(new Runnable() {

          @Override
          public void run() {

            try {
              Utils.sendMessage(new StatusXML(authorizedDevice1.getId(), status, context).get(), authorizedDevice1.getIp());
            } catch (Throwable e) {
              MyLog.e(className, "sendStatus", e);
            }  // end try

          }  // end run

        })).start();
      }  // end if

    } catch (Throwable e) {
      MyLog.e(className, "sendStatus", e);
    }  // end try

  }  // end sendStatus

  /**
   * Sends to the given device in any monitoring build, without checking whether it is online.
   */
  public void sendStatus4Monitoring(Device unauthorizedDevice) {

    try {

      if (VersionUtils.isMonitoringVersion(context)) {

        final Status status = StatusManager.getInstance().getStatus();
        final Device unauthorizedDevice1 = unauthorizedDevice;

        (new Thread(new Runnable() {

          @Override
          public void run() {

            try {
              Utils.sendMessage(new StatusXML(unauthorizedDevice1.getId(), status, context).get(), unauthorizedDevice1.getIp());
            } catch (Throwable e) {
              MyLog.e(className, "sendStatus4Monitoring", e);
            }  // end try

          }  // end run

        })).start();

      }  // end if

    } catch (Throwable e) {
      MyLog.e(className, "sendStatus4Monitoring", e);
    }  // end try

  }  // end sendStatus4Monitoring

  /**
   * Sends in any build on a new thread, reading the ip when the thread runs.
   */
  public void sendStatusRequest(final Device device) {

    try {

      (new Thread(new Runnable() {

        @Override
        public void run() {

          try {
            Utils.sendMessage(new StatusRequestXML(device.getId(), context).get(), device.getIp());
          } catch (Throwable e) {
            MyLog.e(className, "sendStatusRequest", e);
          }  // end try

        }  // end run

      })).start();

    } catch (Throwable e) {
      MyLog.e(className, "sendStatusRequest", e);
    }  // end try

  }  // end sendStatusRequest

  /**
   * Authorized entries win over unauthorized ones with the same id; the result is null for an
   * unknown id or for an offline device, whose ip has been cleared.
   */
  public String getIp(String deviceId) {

    String ip = null;
    boolean found = false;

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      for (int i=0; i<authorizedDeviceList.size(); i++) {
        if (authorizedDeviceList.get(i).getId().equals(deviceId)) {
          found = true;
          ip = authorizedDeviceList.get(i).getIp();
          break;
        }  // end if
      }  // end for

      if (!found) for (int i=0; i<unauthorizedDevicesList.size(); i++) {
        if (unauthorizedDevicesList.get(i).getId().equals(deviceId)) {
          ip = unauthorizedDevicesList.get(i).getIp();
          break;
        }  // end if
      }  // end for

    }  // end sync

    return ip;
  }  // end getIp

  /**
   * Background loop started once by init. It sleeps sleepBeforeLoop, then pings and checks for
   * timeouts while holding sync1. expectedNewPingTime is set before the sleep so that checkOfflineDevices can
   * measure how late the wake-up was.
   */
  @Override
  public void run() {

    // init starts this thread while isInit is still false, so it waits here first.
    waitInit();

    try {

      while (true) {

        try {
          lastPingTime = new Date().getTime();
          expectedNewPingTime = lastPingTime + sleepBeforeLoop;
          Thread.sleep(sleepBeforeLoop);
        } catch (Throwable e) {
        }  // end try - sleep before pinging

        try {

          // Pings first and checks timeouts second, so devices that time out now are queued for a
          // retry ping in the next round, not this one.
          synchronized(Synchronize.getInstance().sync1()) {
            if (VersionUtils.isMonitoringVersion(context)) sendPing4Monitoring();
            else sendPing();
            checkOfflineDevices();
          }  // end sync

          lastPingTime = new Date().getTime();

        } catch (Throwable e) {
          MyLog.e(className, "run", e);
        }  // end try

      }
      /* end while */

    } finally {

      // Reached only if a throwable escapes the loop's own handlers, for example from a logging
      // call; the timing fields are reset, one more sleep follows and the thread ends.
      try {
        lastPingTime = new Date().getTime();
        expectedNewPingTime = lastPingTime + sleepBeforeLoop;
        Thread.sleep(sleepBeforeLoop);
      } catch (Throwable e) {}  // end try

    }  // end try

  }  // end run

  /**
   * Skipped without a connection. The visibility settings choose normal or stealth pings for each
   * list; then each device queued by the last timeout check gets one stealth ping at its old ip,
   * and the queue is emptied.
   */
  private void sendPing() {

    try {

      if (Utils.isConnected(context)) {

        if (SettingManager.getInstance().get().isVisibleFromAuthorized()) pingIt(authorizedDeviceList, false);
        else pingIt(authorizedDeviceList, true);
        if (SettingManager.getInstance().get().isVisibleFromUnauthorized()) pingIt(unauthorizedDevicesList, false);
        else pingIt(unauthorizedDevicesList, true);

        Device retryPingDevice;
        for (int i=0; i<retryPingIpList.size(); i++) {
          retryPingDevice = retryPingIpList.get(i);
          Utils.sendMessage(new PingStealthXML(retryPingDevice.getId(), context).get(), retryPingDevice.getIp());
        }  // end for
        retryPingIpList.clear();

      }  // end if - connected

    } catch (Throwable e) {
      MyLog.e(className, "sendPing", e);
    }  // end try

  }  // end sendPing

  /**
   * Monitoring builds ping only unauthorized devices, always with normal pings, then flush the
   * retry queue the same way.
   */
  private void sendPing4Monitoring() {

    try {

      if (Utils.isConnected(context)) {

        pingIt(unauthorizedDevicesList, false);

        Device retryPingDevice;
        for (int i=0; i<retryPingIpList.size(); i++) {
          retryPingDevice = retryPingIpList.get(i);
          Utils.sendMessage(new PingStealthXML(retryPingDevice.getId(), context).get(), retryPingDevice.getIp());
        }  // end for
        retryPingIpList.clear();

      }  // end if - connected

    } catch (Throwable e) {
      MyLog.e(className, "sendPing", e);
    }  // end try

  }  // end sendPing4Monitoring

  /**
   * Only devices flagged online are pinged. Each device has its own try, so one failed send does
   * not stop the rest.
   */
  private void pingIt(ArrayList<Device> deviceArray, boolean stealth) {

    for (int i=0; i<deviceArray.size(); i++) {

      try {

        Device device = deviceArray.get(i);

        if (device.isOnline()) {
          byte[] m = stealth ? new PingStealthXML(device.getId(), context).get() : new PingXML(device.getId(), context).get();
          Utils.sendMessage(m, device.getIp());
        }  // end if

      } catch (Throwable e) {
        MyLog.e(className, "pingIt", e);
      }  // end try

    }  // end for
  }  // end pingIt

  /**
   * Without a connection, every unauthorized device is dropped and every authorized one is set
   * offline with its ip cleared, while its battery and disk fields are kept. With a connection,
   * only devices silent for too long are timed out.
   */
  private void checkOfflineDevices() {

    try {

      if (!Utils.isConnected(context)) {

        synchronized(Synchronize.getInstance().sync1()) {

          // backwards, because removeUnauthorized shrinks the list
          for (int i=unauthorizedDevicesList.size()-1; i>=0; i--) {
            Device device = unauthorizedDevicesList.get(i);
            removeUnauthorized(device);
          }  // end for

          updateUnauthorizedInView();

          for (int i=0; i<authorizedDeviceList.size(); i++) {
            Device device = authorizedDeviceList.get(i);
            if (device.isOnline()) {
              device.setOnline(false);
              device.setIp(null);
            }  // end if
          }  // end for

          order(authorizedDeviceList);
          updateAuthorizedInView();

        }  // end sync

      } else {

        // online

        synchronized(Synchronize.getInstance().sync1()) {

          // Oversleep is subtracted from now, so time the thread spent suspended is not held
          // against devices. With T the last pre-sleep time, waking on time at T+30000 gives a
          // limit of T-20000; waking at T+90000 gives delta 60000 and the same limit, so a device
          // last heard at T-10000 stays online.
          long now = new Date().getTime();
          long delta = expectedNewPingTime < now ? now - expectedNewPingTime : 0;
          long maxOnlineLastpinglimit = (now - delta) - offlineTime;

          boolean authorizedContentChanged = false;
          Device device;
          for (int i=0; i<authorizedDeviceList.size(); i++) {

            device = authorizedDeviceList.get(i);
            if (device.isOnline()) {

              // A timed-out authorized device keeps its list entry but goes offline with unknown
              // status, and its id and last ip are queued for a retry stealth ping.
              if (device.getLastOnlineTime().getTime() < maxOnlineLastpinglimit) {
                Device retryPingDevice = new Device();
                retryPingDevice.setId(device.getId());
                retryPingDevice.setIp(device.getIp());
                retryPingIpList.add(retryPingDevice);
                device.setOnline(false);
                device.setIp(null);
                device.setBatteryLevel(-1);
                device.setTemperature(-1);
                device.setBatteryCharging(false);
                device.setDisksName(null);
                device.setDisksFill(null);
                device.setDisksFreeSize(null);
                device.setDisksTotalSize(null);
                authorizedContentChanged = true;
              }  // end if

            }  // end if - authorized

          }  // end for

          if (authorizedContentChanged) updateAuthorizedInView();

          boolean unauthorizedContentChanged = false;
          for (int i=0; i<unauthorizedDevicesList.size(); i++) {

            device = unauthorizedDevicesList.get(i);
            if (device.isOnline()) {

              // A timed-out unauthorized device leaves the list entirely; removeUnauthorized
              // shifts later entries down, hence the i-- below.
              if (device.getLastOnlineTime().getTime() < maxOnlineLastpinglimit) {
                Device retryPingDevice = new Device();
                retryPingDevice.setId(device.getId());
                retryPingDevice.setIp(device.getIp());
                retryPingIpList.add(retryPingDevice);
                removeUnauthorized(device);
                i--;
                unauthorizedContentChanged = true;
              }  // end if

            }  // end if - unauthorized

          }  // end for

          if (unauthorizedContentChanged) updateUnauthorizedInView();

        }  // end sync

      }  // end if - online

    } catch (Throwable e) {
      MyLog.e(className, "checkOfflineDevices", e);
    }  // end try

  }  // end checkOfflineDevices

  /**
   * Resets to the just-started state without reloading from disk. Authorized devices go offline,
   * the unauthorized and retry lists empty, and the spinner list is rebuilt from prompt,
   * authorized devices in list order, separator and groups, after which the UI selection is reset.
   */
  public void onLooseConnection() {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      if (authorizedDeviceList != null) {

        Device device;
        for (int i=0; i<authorizedDeviceList.size(); i++) {
          device = authorizedDeviceList.get(i);
          device.setOnline(false);
          device.setIp(null);
        }  // end for

        unauthorizedDevicesList.clear();

        retryPingIpList.clear();

        devices4MessageList.clear();
        addPromptDevice();

        for (int i=0; i<authorizedDeviceList.size(); i++) {
          devices4MessageList.add(authorizedDeviceList.get(i));
        }  // end for

        addEmptyDevice();

        addConstantsDevice();

        saveAuthorized();

        updateAuthorizedInView();
        updateUnauthorizedInView();

        // null resets the spinner to its prompt whatever was selected.
        removeSelectedDevice4Message(null);

      }  // end if - authorizedDeviceList != null

    }  // end sync

  }  // end onLooseConnection

  /**
   * Relabels the prompt and group entries after a language change; entries whose id matches no
   * Devices4Msg value keep their names.
   */
  public void updateDevices4MessageListLanguage() {

    waitInit();

    synchronized(Synchronize.getInstance().sync1()) {

      Device device;
      for (int i=0; i<devices4MessageList.size(); i++) {
        device = devices4MessageList.get(i);
        if (!device.getId().equals("0")) {
          for (Devices4Msg devices4Msg : Devices4Msg.values()) {
            if (device.getId().equals("" + devices4Msg.get())) {
              device.setName(MyResources.getString(devices4Msg.getKey(), context));
              break;
            }  // end if
          }  // end for
        } else {
          device.setName(MyResources.getString("message_device_list_prompt", context));
        }  // end if
      }  // end for

    }  // end sync

  }  // end updateDevices4MessageListLanguage

  /**
   * Adds one online authorized sample device straight to the list, with no save, spinner entry or
   * notification; its name and id come from two separate clock reads.
   */
  private void setAuthDevices4Test() {

    Device device = new Device();
    device.setName("" + new Date().getTime());
    device.setId("" + new Date().getTime());
    device.setOnline(true);
    device.setAuthorized(true);
    device.setLastOnlineTime(new Date());
    device.setSendNotifications(true);
    device.setIp("192.168.100.100");
    authorizedDeviceList.add(device);

  }  // end setAuthDevices4Test

  /**
   * Adds four sample devices directly to the authorized list, some flagged offline or not
   * authorized, all with the same ip, bypassing saving, the spinner list and observers.
   */
  private void setAuthDevices4TestRealNames() {

    Device device = new Device();
    device.setName("Victor (co-worker)");
    device.setId("01234567890123456789012345678901");
    device.setOnline(true);
    device.setAuthorized(true);
    device.setLastOnlineTime(new Date());
    device.setSendNotifications(false);
    device.setIp("192.168.100.100");
    authorizedDeviceList.add(device);

    device = new Device();
    device.setName("Nora");
    device.setId(Utils.getDeviceId());
    device.setOnline(true);
    device.setAuthorized(true);
    device.setLastOnlineTime(new Date());
    device.setSendNotifications(false);
    device.setIp("192.168.100.100");
    authorizedDeviceList.add(device);

    device = new Device();
    device.setName("Dad's phone");
    device.setId(Utils.getDeviceId());
    device.setOnline(false);
    device.setAuthorized(false);
    device.setLastOnlineTime(new Date());
    device.setSendNotifications(false);
    device.setIp("192.168.100.100");
    authorizedDeviceList.add(device);

    device = new Device();
    device.setName("My tablet");
    device.setId(Utils.getDeviceId());
    device.setOnline(true);
    device.setAuthorized(false);
    device.setLastOnlineTime(new Date());
    device.setSendNotifications(false);
    device.setIp("192.168.100.100");
    authorizedDeviceList.add(device);

  }  // end setAuthDevices4TestRealNames

  /**
   * Adds three more sample devices the same way; the first Device created is replaced before use.
   */
  private void setAuthDevices4TestRealNames2() {

    Device device = new Device();

    device = new Device();
    device.setName("Felix");
    device.setId(Utils.getDeviceId());
    device.setOnline(true);
    device.setAuthorized(true);
    device.setLastOnlineTime(new Date());
    device.setSendNotifications(false);
    device.setIp("192.168.100.100");
    authorizedDeviceList.add(device);

    device = new Device();
    device.setName("Irene");
    device.setId(Utils.getDeviceId());
    device.setOnline(false);
    device.setAuthorized(false);
    device.setLastOnlineTime(new Date());
    device.setSendNotifications(false);
    device.setIp("192.168.100.100");
    authorizedDeviceList.add(device);

    device = new Device();
    device.setName("Oscar");
    device.setId(Utils.getDeviceId());
    device.setOnline(true);
    device.setAuthorized(false);
    device.setLastOnlineTime(new Date());
    device.setSendNotifications(false);
    device.setIp("192.168.100.100");
    authorizedDeviceList.add(device);

  }  // end setAuthDevices4TestRealNames2

  /**
   * Goes through addUnauthorized, so each sample gets the online flag, a timestamp, the ban check,
   * a notification and a spinner entry. The second sample is set offline only after insertion,
   * which overrides the flag addUnauthorized set.
   */
  private void setUnauthorized4Test() {

    Device device;
    device = new Device();
    device.setName("Hugo");
    device.setId("un1");
    device.setOnline(true);
    device.setAuthorized(false);
    device.setLastOnlineTime(new Date());
    device.setSendNotifications(false);
    device.setIp("192.168.100.100");
    addUnauthorized(device);

    device = new Device();
    device.setName("Leon (co-worker)");
    device.setId("un2");
    device.setAuthorized(false);
    device.setLastOnlineTime(new Date());
    device.setSendNotifications(false);
    device.setIp("192.168.100.100");
    addUnauthorized(device);
    device.setOnline(false);

    device = new Device();
    device.setName("Selma");
    device.setId("un3");
    device.setOnline(true);
    device.setAuthorized(false);
    device.setLastOnlineTime(new Date());
    device.setSendNotifications(false);
    device.setIp("192.168.100.100");
    addUnauthorized(device);

  }  // end setUnauthorized4Test

  /**
   * Fills a device with sample status: online, both peer permissions on, battery 78 and charging,
   * and two named disks with fill values 35 and 82.
   */
  private void setDeviceInfo4Test(Device device) {

    device.setOnline(true);

    device.setEnabledToReceivePhoneAndSMS(true);
    device.setEnabledToReceiveRemoteControl(true);

    device.setBatteryLevel(78);
    device.setBatteryCharging(true);

    List<String> disksName = new ArrayList<String>();
    device.setDisksName(disksName);
    disksName.add("INT");
    disksName.add("SDC");

    List<Integer> disksFill = new ArrayList<Integer>();
    device.setDisksFill(disksFill);
    disksFill.add(35);
    disksFill.add(82);

    List<Long> disksFreeSize = new ArrayList<Long>();
    device.setDisksFreeSize(disksFreeSize);
    disksFreeSize.add(new Long("35000000000"));
    disksFreeSize.add(new Long("50000000000"));

    List<Long> disksTotalSize = new ArrayList<Long>();
    device.setDisksTotalSize(disksTotalSize);
    disksFreeSize.add(new Long("55000000000"));
    disksFreeSize.add(new Long("70000000000"));

  }  // end setDeviceInfo4Test

}  // end DeviceManager
