package net.telrovex.sms;

import android.content.Context;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.file.Serialize;
import net.fenletix.utils.MyLog;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.SMSModel;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.utils.Constants;
import net.telrovex.utils.Utils;
import net.telrovex.xml.SMSDeleteXML;
import net.telrovex.xml.SMSSendXML;

/**
 * Process-wide singleton that keeps each device's SMS list, keyed by device id, and persists them
 * all as one serialized container. Every public method except setContext blocks until setContext
 * has run once.
 */
public final class SMSViewerManager {
    private static final SMSViewerManager instance = new SMSViewerManager();
    private final String className = SMSViewerManager.class.getName();
    private volatile boolean isInit = false;
    private final StringBuilder forSynchronize = new StringBuilder(0);
    private String smsFilename = "sms_container";

    protected Context context;
    private SMSContainer smsContainer;
    private HashMap<String, List<MySMS>> sms;

    public static SMSViewerManager getInstance() {
        return instance;
    }

    private SMSViewerManager() {
    }

    /**
     * This busy-waits in 10 ms steps and returns only after setContext completes, so any call made
     * before setContext blocks its thread indefinitely.
     */
    private void waitInit() {
        while (!isInit) {
            try {
                Thread.sleep(10);
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * Double-checked init: only the first call takes effect and later contexts are ignored. A
     * failed read is logged and then handled like a missing file.
     */
    public void setContext(Context context) {
        if (!isInit) {
            synchronized (forSynchronize) {
                if (!isInit) {
                    this.context = context;
                    try {
                        smsContainer = getSaved();
                    } catch (Throwable e) {
                        MyLog.e(className, "setContext", e);
                    }
                    // When nothing was loaded, an empty container is written at once so a saved
                    // file exists from then on.
                    if (smsContainer == null) {
                        smsContainer = new SMSContainer();
                        smsContainer.setSms(new HashMap<String, List<MySMS>>());
                        save();
                    }
                    // sms is the container's own map, so changes made through sms are what save()
                    // writes.
                    sms = smsContainer.getSms();
                    // This is set last so callers released by waitInit never see sms as null.
                    isInit = true;
                }
            }
        }
    }

    private SMSContainer getSaved() {
        return (SMSContainer) Serialize.read(smsFilename, null, context);
    }

    /**
     * forSynchronize is a reentrant monitor, so callers that already hold it can call save().
     */
    private void save() {
        synchronized (forSynchronize) {
            Serialize.save(smsContainer, smsFilename, null, context);
        }
    }

    public List<MySMS> get(String deviceId) {
        waitInit();
        // Returns the stored list itself, or null when the device has none.
        return sms.get(deviceId);
    }

    /**
     * Replaces the device's list with newSMS, keeping newSMS's order. Where an incoming message's
     * id matches a stored one, the stored object is kept instead of the incoming one. Nothing
     * happens unless the device is authorized and enabled for phone/SMS. Errors are logged, not
     * thrown.
     */
    public synchronized void setAll(String deviceId, List<MySMS> newSMS) {
        waitInit();
        synchronized (forSynchronize) {
            try {
                Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
                if (device != null && device.isEnabledToReceivePhoneAndSMS()) {
                    List<MySMS> oldSMS = sms.get(deviceId);
                    if (oldSMS != null) {
                        List<MySMS> setSMS = new ArrayList<MySMS>();
                        for (int i = 0; i < newSMS.size(); i++) {
                            MySMS mySMS = newSMS.get(i);
                            boolean found = false;
                            int indexFound = -1;
                            for (int j = 0; j < oldSMS.size(); j++) {
                                MySMS oldMySMS = oldSMS.get(j);
                                // Stored entries with a null id never match, and only the first
                                // match is used.
                                if (oldMySMS.getId() != null && oldMySMS.getId().equals(mySMS.getId())) {
                                    found = true;
                                    indexFound = j;
                                    break;
                                }
                            }
                            if (found) {
                                setSMS.add(oldSMS.get(indexFound));
                            } else {
                                setSMS.add(newSMS.get(i));
                            }
                        }
                        newSMS = setSMS;
                    }
                    // With no prior list, the caller's list is stored as given.
                    sms.put(deviceId, newSMS);
                    save();
                    updateView();
                }
            } catch (Throwable e) {
                MyLog.e(className, "setAll", e);
            }
        }
    }

    /**
     * Shows an MMS attachment the device sent: the bytes are saved in the cache directory, named
     * after the message, the part (thumbnailFile) and the extension of its type, and opened in
     * the viewer the system picks.
     */
    public void setAttachment(String id, String thumbnailFile, byte[] attachment, String deviceId) {
        waitInit();
        try {
            Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
            if (device != null && device.isEnabledToReceivePhoneAndSMS()) {
                String extension = null;
                List<MySMS> mySMS = get(deviceId);
                for (int i = 0; mySMS != null && i < mySMS.size(); i++) {
                    if (id.equals(mySMS.get(i).getId())) {
                        extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mySMS.get(i).getAttachmentType());
                    }
                }
                File file = new File(context.getCacheDir(), "sms_" + id + "_" + thumbnailFile + (extension == null ? "" : "." + extension));
                FileOutputStream outputStream = new FileOutputStream(file);
                try {
                    outputStream.write(attachment);
                } finally {
                    outputStream.close();
                }
                Utils.shareUri(file.getAbsolutePath(), null, Intent.ACTION_VIEW, context);
            }
        } catch (Throwable e) {
            MyLog.e(className, "setAttachment", e);
            MyLog.notification(className, "SetAttachment", context, e);
        }
    }

    private void updateView() {
        DeviceActivity deviceActivity = (DeviceActivity) ActivityBroker.getInstance().getActivitySecond();
        if (deviceActivity != null) {
            SMSModel smsModel = deviceActivity.getDeviceActivityModel().getDeviceActivityFragmentSMS().getSMSModel();
            if (smsModel != null) {
                smsModel.update();
            }
        }
    }

    /**
     * Removes the ids in smsList, or the whole list when deleteAll is set. It then saves,
     * refreshes the view and sends SMSDeleteXML to the device. Nothing happens when the device is
     * unknown, has no IP or has no stored list.
     */
    public void delete(String deviceId, List<String> smsList, boolean deleteAll) {
        waitInit();
        try {
            synchronized (forSynchronize) {
                Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
                if (device == null || device.getIp() == null) {
                    return;
                }
                List<MySMS> mySMS = get(deviceId);
                if (mySMS != null) {
                    if (deleteAll == false) {
                        // i-- after remove keeps the index on the element that shifted into slot
                        // i. Example: removing a and b from [a,b,c] checks b at index 0 right
                        // after a goes.
                        for (int i = 0; i < mySMS.size(); i++) {
                            MySMS smsInList = mySMS.get(i);
                            for (int j = 0; j < smsList.size(); j++) {
                                if (smsInList.getId() != null && smsInList.getId().equals(smsList.get(j))) {
                                    mySMS.remove(i);
                                    i--;
                                    break;
                                }
                            }
                        }
                    }
                    // An emptied list is dropped from the map, so get returns null for that device
                    // afterward.
                    if (mySMS.isEmpty() || deleteAll) {
                        sms.remove(deviceId);
                    }
                    save();
                    updateView();

                    byte[] message = new SMSDeleteXML(smsList, device.getId(), context).get();
                    Utils.sendMessage(message, device.getIp());
                }
            }
        } catch (Throwable e) {
            MyLog.e(className, "delete", e);
        }
    }

    /**
     * The message is sent first and only then appended locally, creating the device's list if
     * needed. If the send throws, nothing is recorded.
     */
    public void send(MySMS mySMS, String deviceId) {
        waitInit();
        synchronized (forSynchronize) {
            try {
                Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
                if (device != null && device.getIp() != null) {
                    byte[] message = new SMSSendXML(mySMS, device.getId(), context).get();
                    Utils.sendMessage(message, device.getIp());
                    // The list is keyed by device.getId(), not by the deviceId argument.
                    List<MySMS> mySMSs = sms.get(device.getId());
                    if (mySMSs == null) {
                        mySMSs = new ArrayList<MySMS>();
                        sms.put(device.getId(), mySMSs);
                    }
                    mySMSs.add(mySMS);
                    save();
                    updateView();
                }
            } catch (Throwable e) {
                MyLog.e(className, "sendAndClose", e);
            }
        }
    }

    private void setTestData() {
        List<MySMS> tmp = new ArrayList<MySMS>();
        smsContainer.getSms().put("4vb7t7pvceh1rpoav4hba50iic", tmp);
        MySMS mySMS = null;
        mySMS = new MySMS();
        tmp.add(mySMS);
        mySMS.setAddress("0030211");
        mySMS.setContactName("contact name 1");
        mySMS.setId("1");
        mySMS.setBody("sms text 1");
        mySMS.setType(Constants.SMSTypes.My.get());
        mySMS.setDate(new Date());
        mySMS = new MySMS();
        tmp.add(mySMS);
        mySMS.setAddress("0030212");
        mySMS.setContactName("contact name 2");
        mySMS.setId("2");
        mySMS.setBody("sms text 2");
        mySMS.setType(Constants.SMSTypes.Other.get());
        mySMS.setDate(new Date());
        mySMS = new MySMS();
        tmp.add(mySMS);
        mySMS.setAddress("0030213");
        mySMS.setContactName("contact name 3");
        mySMS.setId("3");
        mySMS.setBody("sms text 3");
        mySMS.setType(Constants.SMSTypes.Other.get());
        mySMS.setDate(new Date());
        mySMS = new MySMS();
        tmp.add(mySMS);
        mySMS.setAddress("0030213");
        mySMS.setContactName("contact name 3");
        mySMS.setId("4");
        mySMS.setBody("sms text 4");
        mySMS.setType(Constants.SMSTypes.Other.get());
        mySMS.setDate(new Date());
        mySMS = new MySMS();
        tmp.add(mySMS);
        mySMS.setAddress("Contact name");
        mySMS.setId("5");
        mySMS.setBody("sms text 5");
        mySMS.setType(Constants.SMSTypes.Other.get());
        mySMS.setDate(new Date());
        save();
    }

}
