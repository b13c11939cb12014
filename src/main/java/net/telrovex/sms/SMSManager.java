package net.telrovex.sms;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.fenletix.file.ReadStream;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.utils.Synchronize;
import net.telrovex.contact.ContactUtils;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.utils.Constants;
import net.telrovex.utils.SMSDateComparator;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;
import net.telrovex.xml.SMSAttachmentXML;
import net.telrovex.xml.SMSXML;

/**
 * Process-wide singleton on the phone side: reads this phone's SMS and MMS through the telephony
 * provider and answers the requests of the authorized devices. A request from a device that is not
 * authorized, or to which phone and SMS are not sent, is ignored. Every public method except
 * setContext blocks until setContext has been called once.
 */
public final class SMSManager {

    private static final SMSManager instance = new SMSManager();
    private final String className = SMSManager.class.getName();
    private volatile boolean isInit = false;
    protected Context context;
    public final StringBuilder forSynchronize = new StringBuilder(0);

    /**
     * MMS ids get this prefix so that they never equal an SMS id (the two tables count apart).
     */
    private static final String MMS_ID_PREFIX = "mms";
    private static final String INSERT_ADDRESS_TOKEN = "insert-address-token";
    /**
     * Address types of the MMS addr table (PduHeaders FROM and TO).
     */
    private static final int ADDRESS_FROM = 137;
    private static final int ADDRESS_TO = 151;
    private static final Uri MMS_PART_URI = Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, "part");
    private static final Uri THREADS_URI = Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();
    private static final Uri CANONICAL_ADDRESSES_URI = Uri.withAppendedPath(Telephony.MmsSms.CONTENT_URI, "canonical-addresses");

    private SMSManager() {
    }

    public static SMSManager getInstance() {
        return instance;
    }

    private void waitInit() {
        while (!isInit) {
            try {
                Thread.sleep(10);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Only the first context is kept; later calls change nothing.
     */
    public void setContext(Context context) {
        if (!isInit) {
            synchronized (forSynchronize) {
                if (!isInit) {
                    this.context = context;
                    isInit = true;
                }
            }
        }
    }

    /**
     * Sends every SMS and MMS of the phone to the device.
     */
    public void sendAll(String deviceId) {
        waitInit();
        try {
            Device device = getDevice(deviceId);
            if (device != null && device.getIp() != null) {
                Utils.sendMessage(new SMSXML(getAll(), false, device.getId(), context).get(), device.getIp());
            }
        } catch (Throwable e) {
            MyLog.e(className, "sendAll", e);
        }
    }

    /**
     * After a new SMS, sends every online device that gets phone and SMS the whole list again
     * (the receiving side replaces its list with it), or only the newest received SMS marked as
     * latest to a device that takes partial updates.
     */
    public void sendUpdate() {
        waitInit();
        List<Device> devices = new ArrayList<Device>();
        synchronized (Synchronize.getInstance().sync1()) {
            for (Device device : DeviceManager.getInstance().getAuthorized()) {
                if (device.isSendPhoneAndSMS() && device.isOnline() && device.getIp() != null) {
                    devices.add(device);
                }
            }
        }
        if (!devices.isEmpty()) {
            List<MySMS> smsList = getAll();
            for (Device device : devices) {
                try {
                    boolean latestOnly = VersionUtils.hasPartialSMSUpdate(device.getId());
                    Utils.sendMessage(new SMSXML(latestOnly ? getReceived() : smsList, latestOnly, device.getId(), context).get(), device.getIp());
                } catch (Throwable e) {
                    MyLog.e(className, "sendUpdate", e);
                }
            }
        }
    }

    /**
     * The newest received SMS (a list of one, empty when there is none).
     */
    public List<MySMS> getReceived() {
        waitInit();
        return getSMS(Telephony.Sms.Inbox.CONTENT_URI, null, null, 1, new HashMap<String, String>());
    }

    /**
     * Sends the SMS for the device on the SIM it names (the default one when empty), records it in
     * the sent box and sends the device the list again, so that the message gets its real id there.
     */
    public void send(MySMS sms, String deviceId) {
        waitInit();
        try {
            if (getDevice(deviceId) != null && !Miscellaneous.isEmpty(sms.getAddress()) && !Miscellaneous.isEmpty(sms.getBody())) {
                SmsManager smsManager = SmsManager.getDefault();
                if (!Miscellaneous.isEmpty(sms.getSimId()) && Build.VERSION.SDK_INT >= 22) {
                    smsManager = SmsManager.getSmsManagerForSubscriptionId(Integer.parseInt(sms.getSimId()));
                }
                smsManager.sendMultipartTextMessage(sms.getAddress(), null, smsManager.divideMessage(sms.getBody()), null, null);

                ContentValues values = new ContentValues();
                values.put(Telephony.Sms.ADDRESS, sms.getAddress());
                values.put(Telephony.Sms.BODY, sms.getBody());
                values.put(Telephony.Sms.DATE, System.currentTimeMillis());
                values.put(Telephony.Sms.READ, 1);
                values.put(Telephony.Sms.SEEN, 1);
                values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
                if (!Miscellaneous.isEmpty(sms.getSimId())) {
                    values.put(Telephony.Sms.SUBSCRIPTION_ID, Integer.parseInt(sms.getSimId()));
                }
                context.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, values);

                sendAll(deviceId);
            }
        } catch (Throwable e) {
            MyLog.e(className, "send", e);
        }
    }

    /**
     * idList: the ids joined by "," as SMSDeleteXML sends them; MMS ids carry MMS_ID_PREFIX.
     */
    public void delete(String idList, String deviceId) {
        waitInit();
        try {
            if (getDevice(deviceId) != null && !Miscellaneous.isEmpty(idList)) {
                for (String id : idList.split(",")) {
                    id = id.trim();
                    if (id.startsWith(MMS_ID_PREFIX)) {
                        context.getContentResolver().delete(Telephony.Mms.CONTENT_URI, Telephony.Mms._ID + "=?", new String[]{id.substring(MMS_ID_PREFIX.length())});
                    } else if (id.length() > 0) {
                        context.getContentResolver().delete(Telephony.Sms.CONTENT_URI, Telephony.Sms._ID + "=?", new String[]{id});
                    }
                }
            }
        } catch (Throwable e) {
            MyLog.e(className, "delete", e);
        }
    }

    public void deleteAll(String deviceId) {
        waitInit();
        try {
            if (getDevice(deviceId) != null) {
                context.getContentResolver().delete(Telephony.Sms.CONTENT_URI, null, null);
                context.getContentResolver().delete(Telephony.Mms.CONTENT_URI, null, null);
            }
        } catch (Throwable e) {
            MyLog.e(className, "deleteAll", e);
        }
    }

    /**
     * Sends the device the bytes of one MMS part (SMSAttachmentXML appends them, encrypted, after
     * the header).
     */
    public void getAttachment(String smsId, String attachmentPartId, String deviceId) {
        waitInit();
        try {
            Device device = getDevice(deviceId);
            if (device != null && device.getIp() != null) {
                Uri uri = ContentUris.withAppendedId(MMS_PART_URI, Long.parseLong(attachmentPartId));
                byte[] attachment = ReadStream.getData(context.getContentResolver().openInputStream(uri));
                Utils.sendMessage(new SMSAttachmentXML(smsId, attachmentPartId, attachment, device.getId(), context).get(), device.getIp());
            }
        } catch (Throwable e) {
            MyLog.e(className, "getAttachment", e);
        }
    }

    /**
     * The authorized device if phone and SMS are sent to it, otherwise null.
     */
    private Device getDevice(String deviceId) {
        Device device = DeviceManager.getInstance().getAuthorizedDeviceById(deviceId);
        if (device != null && device.isSendPhoneAndSMS()) {
            return device;
        }
        return null;
    }

    /**
     * Every SMS and MMS except drafts, oldest first.
     */
    private List<MySMS> getAll() {
        HashMap<String, String> names = new HashMap<String, String>();
        List<MySMS> smsList = getSMS(Telephony.Sms.CONTENT_URI, Telephony.Sms.TYPE + "<>?", new String[]{String.valueOf(Telephony.Sms.MESSAGE_TYPE_DRAFT)}, -1, names);
        smsList.addAll(getMMS(names));
        Collections.sort(smsList, new SMSDateComparator());
        return smsList;
    }

    /**
     * Newest first, at most max rows (-1 = all). The conversation of an SMS is its address.
     */
    private List<MySMS> getSMS(Uri uri, String selection, String[] selectionArgs, int max, HashMap<String, String> names) {
        List<MySMS> smsList = new ArrayList<MySMS>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, Telephony.Sms.DEFAULT_SORT_ORDER);
            while (cursor != null && smsList.size() != max && cursor.moveToNext()) {
                String address = getString(cursor, Telephony.Sms.ADDRESS);
                MySMS sms = new MySMS();
                sms.setId(getString(cursor, Telephony.Sms._ID));
                sms.setAddress(address);
                sms.setAddress4Group(address);
                sms.setContactName(getContactName(address, names));
                sms.setSubject(getString(cursor, Telephony.Sms.SUBJECT));
                sms.setBody(getString(cursor, Telephony.Sms.BODY));
                sms.setDate(new Date(cursor.getLong(cursor.getColumnIndex(Telephony.Sms.DATE))));
                sms.setSimId(getString(cursor, Telephony.Sms.SUBSCRIPTION_ID));
                sms.setRead(getString(cursor, Telephony.Sms.READ));
                sms.setSeen(getString(cursor, Telephony.Sms.SEEN));
                sms.setType(getType(cursor.getInt(cursor.getColumnIndex(Telephony.Sms.TYPE)) == Telephony.Sms.MESSAGE_TYPE_INBOX));
                smsList.add(sms);
            }
        } catch (Throwable e) {
            MyLog.e(className, "getSMS", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return smsList;
    }

    /**
     * Every MMS except drafts. address is the sender of a received MMS and the recipients of a sent
     * one; addressMMS and contactNameMMS are the other participants of its conversation, which is
     * keyed by them when there are more than one.
     */
    private List<MySMS> getMMS(HashMap<String, String> names) {
        List<MySMS> mmsList = new ArrayList<MySMS>();
        HashMap<String, List<String>> threads = new HashMap<String, List<String>>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Telephony.Mms.CONTENT_URI, null, Telephony.Mms.MESSAGE_BOX + "<>?", new String[]{String.valueOf(Telephony.Mms.MESSAGE_BOX_DRAFTS)}, null);
            while (cursor != null && cursor.moveToNext()) {
                String id = getString(cursor, Telephony.Mms._ID);
                boolean received = cursor.getInt(cursor.getColumnIndex(Telephony.Mms.MESSAGE_BOX)) == Telephony.Mms.MESSAGE_BOX_INBOX;
                MySMS mms = new MySMS();
                mms.setId(MMS_ID_PREFIX + id);
                mms.setMMS(true);
                mms.setType(getType(received));
                mms.setSubject(getString(cursor, Telephony.Mms.SUBJECT));
                // MMS dates are in seconds
                mms.setDate(new Date(cursor.getLong(cursor.getColumnIndex(Telephony.Mms.DATE)) * 1000L));
                mms.setSimId(getString(cursor, Telephony.Mms.SUBSCRIPTION_ID));
                mms.setRead(getString(cursor, Telephony.Mms.READ));
                mms.setSeen(getString(cursor, Telephony.Mms.SEEN));
                setParts(mms, id);

                List<String> addresses = getAddresses(id, received ? ADDRESS_FROM : ADDRESS_TO);
                mms.setAddress(join(addresses, names, false));
                mms.setContactName(join(addresses, names, true));

                String threadId = getString(cursor, Telephony.Mms.THREAD_ID);
                List<String> participants = threads.get(threadId);
                if (participants == null) {
                    participants = getThreadAddresses(threadId);
                    threads.put(threadId, participants);
                }
                mms.setAddressMMS(join(participants, names, false));
                mms.setContactNameMMS(join(participants, names, true));
                mms.setAddress4Group(participants.size() > 1 ? mms.getAddressMMS() : mms.getAddress());
                mmsList.add(mms);
            }
        } catch (Throwable e) {
            MyLog.e(className, "getMMS", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mmsList;
    }

    /**
     * The body is the text of the text parts; the first other part (SMIL layout aside) is the
     * attachment.
     */
    private void setParts(MySMS mms, String mmsId) {
        StringBuilder body = new StringBuilder();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MMS_PART_URI, null, Telephony.Mms.Part.MSG_ID + "=?", new String[]{mmsId}, null);
            while (cursor != null && cursor.moveToNext()) {
                String contentType = getString(cursor, Telephony.Mms.Part.CONTENT_TYPE);
                if ("text/plain".equals(contentType)) {
                    String text = getString(cursor, Telephony.Mms.Part.TEXT);
                    if (text != null) {
                        body.append(text);
                    }
                } else if (!"application/smil".equals(contentType) && mms.getAttachmentPartId() == null) {
                    mms.setAttachmentPartId(getString(cursor, Telephony.Mms.Part._ID));
                    mms.setAttachmentType(contentType);
                }
            }
        } catch (Throwable e) {
            MyLog.e(className, "setParts", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        mms.setBody(body.toString());
    }

    /**
     * Addresses of one type of an MMS, without the placeholder of this phone's own number.
     */
    private List<String> getAddresses(String mmsId, int type) {
        List<String> addresses = new ArrayList<String>();
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, mmsId + "/addr");
            cursor = context.getContentResolver().query(uri, null, Telephony.Mms.Addr.TYPE + "=?", new String[]{String.valueOf(type)}, null);
            while (cursor != null && cursor.moveToNext()) {
                String address = getString(cursor, Telephony.Mms.Addr.ADDRESS);
                if (!Miscellaneous.isEmpty(address) && !INSERT_ADDRESS_TOKEN.equals(address)) {
                    addresses.add(address);
                }
            }
        } catch (Throwable e) {
            MyLog.e(className, "getAddresses", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return addresses;
    }

    /**
     * The other participants of a conversation (the thread's recipients).
     */
    private List<String> getThreadAddresses(String threadId) {
        List<String> addresses = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(THREADS_URI, new String[]{Telephony.Threads.RECIPIENT_IDS}, Telephony.Threads._ID + "=?", new String[]{threadId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                String recipientIds = cursor.getString(0);
                if (recipientIds != null) {
                    for (String recipientId : recipientIds.trim().split(" ")) {
                        Cursor canonical = null;
                        try {
                            canonical = context.getContentResolver().query(CANONICAL_ADDRESSES_URI, new String[]{Telephony.CanonicalAddressesColumns.ADDRESS}, Telephony.CanonicalAddressesColumns._ID + "=?", new String[]{recipientId}, null);
                            if (canonical != null && canonical.moveToFirst() && !Miscellaneous.isEmpty(canonical.getString(0))) {
                                addresses.add(canonical.getString(0));
                            }
                        } finally {
                            if (canonical != null) {
                                canonical.close();
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            MyLog.e(className, "getThreadAddresses", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return addresses;
    }

    /**
     * The addresses joined by ",", or their contact names (the number when there is none) joined
     * by ", ".
     */
    private String join(List<String> addresses, HashMap<String, String> names, boolean asNames) {
        StringBuilder sb = new StringBuilder();
        for (String address : addresses) {
            if (sb.length() > 0) {
                sb.append(asNames ? ", " : ",");
            }
            String name = asNames ? getContactName(address, names) : "";
            sb.append(Miscellaneous.isEmpty(name) ? address : name);
        }
        return sb.toString();
    }

    /**
     * Contact name of an address, looked up once per address for each reading ("" when unknown).
     */
    private String getContactName(String address, HashMap<String, String> names) {
        if (Miscellaneous.isEmpty(address)) {
            return "";
        }
        String name = names.get(address);
        if (name == null) {
            name = ContactUtils.getContactName(context, address);
            names.put(address, name);
        }
        return name;
    }

    private int getType(boolean received) {
        return received ? Constants.SMSTypes.Other.get() : Constants.SMSTypes.My.get();
    }

    /**
     * null when the provider has no such column (e.g. sub_id before API 22).
     */
    private String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 ? null : cursor.getString(index);
    }
}
