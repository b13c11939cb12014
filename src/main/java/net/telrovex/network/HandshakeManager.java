/*
 * Runs the key exchange that pairs this device with a peer and keeps the result in the Keys map
 * stored by MyDeviceManager. For peers older than 2.0, add just sends this device's public key;
 * among newer peers, only the side whose id sorts higher opens a socket, while the other pings so
 * the peer can start. The initiator writes handshake1, reads the peer's handshake1, writes
 * handshake2 and reads the peer's; listen serves the other end in mirrored order so one side reads
 * while the other writes. Any failure deletes that peer's keys, and the queue map stops two
 * concurrent exchanges with one device.
 */
package net.telrovex.network;

import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.fenletix.utils.Parser;
import net.telrovex.device.Keys;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;
import net.telrovex.xml.PublicKeyXML;

/**
 * Implement the Handshake algorithm for the initial connection between two devices
 * For devices older than 2.0 only the public key is sent
 */
public final class HandshakeManager {

    private static final String HANDSHAKE_1_XML = "<handshake1><deviceId><?DEVICE_ID?></deviceId><deviceName><?DEVICE_NAME?></deviceName><deviceType><?DEVICE_TYPE?></deviceType><appVersion><?APP_VERSION?></appVersion><time><?TIME?></time></handshake1>";

    private static final String HANDSHAKE_2_XML = "<handshake2><deviceId><?DEVICE_ID?></deviceId><deviceName><?DEVICE_NAME?></deviceName><deviceType><?DEVICE_TYPE?></deviceType>" +
            "<appVersion><?APP_VERSION?></appVersion><time><?TIME?></time><key><?KEY?></key><secretKey><?SECRET_KEY?></secretKey><secretKeyIV><?SECRET_KEY_IV?></secretKeyIV></handshake2>";

    private final static HandshakeManager instance=new HandshakeManager();

    private String className=HandshakeManager.class.getName();

    /**
     * Maps a device id to the time its handshake started. Entries exist only while the worker
     * thread runs, because start removes them in its finally block; access is guarded by this
     * instance's monitor.
     */
    private final HashMap<String,Date> queue=new HashMap<String,Date>();

    private final String[] endString1=new String[]{"</handshake1>"};
    private final String[] endString2=new String[]{"</handshake2>"};
    /**
     * Milliseconds used for the connect and read timeouts, and doubled to 120000 ms as the
     * duplicate window in add.
     */
    private final int TIMEOUT=60000;

    private HandshakeManager(){}

    public static HandshakeManager getInstance(){
        return instance;
    }

    /**
     * Returns false only when this side defers or an exception occurs; a skipped duplicate still
     * returns true. Example: with ids "B" and "A", "B".compareTo("A") is positive, so B starts the
     * exchange and A only pings B. A second add for A within 120000 ms of the first, while that
     * thread still runs, is ignored.
     */
    public synchronized boolean add(String deviceId,String address,String appVersion){
        boolean ack=false;
        try {
            if (VersionUtils.compareVersions("2.0",appVersion)==1){
                startOld(deviceId,address);
            }
            else{
                if (MyDeviceManager.getInstance().get().getId().compareTo(deviceId)>0){
                    Date now=new Date();
                    Date lastRequest=queue.get(deviceId);
                    boolean exists=(lastRequest!=null && now.getTime()<=(lastRequest.getTime()+(TIMEOUT*2)));
                    if (!exists){
                        queue.put(deviceId,now);
                        start(deviceId,address);
                    }
                }
                else {
                    ping(address);
                    return ack;
                }
            }
            ack=true;
        }
        catch(Throwable e){ MyLog.e(className,"add",e); }
        return ack;
    }

    /**
     * Sends the public key only while no receiver key is stored for the peer, so calls after the
     * peer's key has arrived send nothing; this runs on the calling thread.
     */
    private void startOld(String deviceId,String address) throws Exception {
        Keys keys=getKeys(deviceId);
        //if old version just send the key
        if (keys.getReceiverKey()==null){
            PublicKeyXML pkey=new PublicKeyXML(keys);
            byte[] publicKeyXML=pkey.get();
            Utils.sendMessage(publicKeyXML,address);
        }
    }

    /**
     * The exchange runs on its own thread, so add returns at once and releases its lock. Keys are
     * saved only after both handshake2 messages have passed, and then a ping is sent. The queue
     * entry is removed under the same monitor add uses, whether the exchange worked or not.
     */
    private void start(final String deviceId, final String address){
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream=null;
                OutputStream outputStream=null;
                Socket socket=null;
                try{
                    socket=new Socket();
                    socket.connect(new InetSocketAddress(address,ServerManager.getInstance().getPort()),TIMEOUT);
                    socket.setSoTimeout(TIMEOUT);
                    inputStream=socket.getInputStream();
                    outputStream=socket.getOutputStream();
                    Keys keys=getKeys(deviceId);
                    sendHandshake1(outputStream);
                    // The peer's handshake1 content is discarded; it is read only to stay in step
                    // before the keys are sent.
                    ReceiverUtils.getMessage(inputStream,endString1);
                    sendHandshake2(outputStream,keys);
                    readHandshake2(inputStream,keys);
                    MyDeviceManager.getInstance().save();
                    ping(address);
                }
                catch (Throwable e){
                    MyLog.e(className,"start",e);
                    onError(deviceId);
                }
                finally{
                    closeStreams(inputStream,outputStream,socket);
                    synchronized (HandshakeManager.this){
                        queue.remove(deviceId);
                    }
                }
            }
        }).start();
    }

    /**
     * Responder side, given the peer's already-read handshake1 in xmlMessage. It reads the peer's
     * handshake2 before sending its own, which matches the initiator's order. The streams are left
     * open for the caller. If an exception is thrown before deviceId is set, onError gets null and
     * removes nothing.
     */
    public void listen(String xmlMessage,InputStream inputStream,OutputStream outputStream){
        String deviceId=null;
        try {
            deviceId = TextUtils.getSubstring(xmlMessage,"<deviceId>","</deviceId>");
            Keys keys=getKeys(deviceId);
            sendHandshake1(outputStream);
            readHandshake2(inputStream,keys);
            sendHandshake2(outputStream,keys);
            MyDeviceManager.getInstance().save();
        }
        catch (Throwable e){
            MyLog.e(className,"listen",e);
            onError(deviceId);
        }
    }

    //retrieves the keys of an already saved device or creates new ones
    private Keys getKeys(String deviceId){
        // The returned object is the one held in the stored device's map, so readHandshake2's
        // setters change persisted state; the device is saved here only when a new own key is
        // generated.
        HashMap<String,Keys> keysList= MyDeviceManager.getInstance().get().getKeys();
        Keys keys=keysList.get(deviceId);
        if (keys==null){
            //generate Keys
            keys=new Keys();
            keysList.put(deviceId,keys);
        }
        if (keys.getMyKey()==null){
            keys.setMyKey(Utils.getEncryptionKey());
            MyDeviceManager.getInstance().save();
        }
        return keys;
    }

    private void sendHandshake1(OutputStream outputStream) throws Exception {
        MyDevice myDevice=MyDeviceManager.getInstance().get();
        HashMap<String,Object> values=new HashMap<String,Object>();
        values.put("TIME",new Date().getTime());
        values.put("DEVICE_ID",myDevice.getId());
        // URL-encoding the name keeps characters such as < or & from breaking the surrounding XML.
        String myDeviceName=URLEncoder.encode(myDevice.getName(),"UTF-8");
        values.put("DEVICE_NAME",myDeviceName);
        values.put("DEVICE_TYPE",Utils.getDeviceType());
        values.put("APP_VERSION",Utils.getAppVersionNumber());
        Parser parser=new Parser();
        // Each <?NAME?> placeholder in the template is replaced by the value under the matching
        // key; flushing sends the message before the blocking read that follows.
        String result=parser.substitute(HANDSHAKE_1_XML,values);
        outputStream.write(result.getBytes("UTF-8"));
        outputStream.flush();
    }

    private void sendHandshake2(OutputStream outputStream,Keys keys) throws Exception {
        MyDevice myDevice=MyDeviceManager.getInstance().get();
        HashMap<String,Object> values=new HashMap<String,Object>();
        values.put("TIME",new Date().getTime());
        String myDeviceName=URLEncoder.encode(myDevice.getName(),"UTF-8");
        values.put("DEVICE_NAME",myDeviceName);
        values.put("DEVICE_TYPE",Utils.getDeviceType());
        values.put("APP_VERSION",Utils.getAppVersionNumber());
        values.put("DEVICE_ID",myDevice.getId());
        // Base64 without line wrapping keeps each key on one line between its tags, so
        // readHandshake2 can cut it out by substring.
        values.put("KEY",Base64.encodeToString(keys.getMyKey().getBytes("UTF-8"),Base64.NO_WRAP));
        values.put("SECRET_KEY",Base64.encodeToString(keys.getMySecretKey(),Base64.NO_WRAP));
        values.put("SECRET_KEY_IV",Base64.encodeToString(keys.getMySecretKeyIV(),Base64.NO_WRAP));
        Parser parser=new Parser();
        String result=parser.substitute(HANDSHAKE_2_XML,values);
        outputStream.write(result.getBytes("UTF-8"));
        outputStream.flush();
    }

    /**
     * Blocks until </handshake2> arrives or the socket times out, then decodes the three Base64
     * fields into the receiver side of keys. Nothing is saved here; both callers save afterwards.
     */
    private void readHandshake2(InputStream inputStream,Keys keys) throws Exception {
        String handshakeXML= ReceiverUtils.getMessage(inputStream,endString2);
        byte[] receiverKey= Base64.decode(TextUtils.getSubstring(handshakeXML,"<key>","</key>"),Base64.NO_WRAP);
        byte[] receiverSecretKey=Base64.decode(TextUtils.getSubstring(handshakeXML,"<secretKey>","</secretKey>"),Base64.NO_WRAP);
        byte[] receiverSecretKeyIV=Base64.decode(TextUtils.getSubstring(handshakeXML,"<secretKeyIV>","</secretKeyIV>"),Base64.NO_WRAP);
        keys.setReceiverKey(new String(receiverKey, "UTF-8"));
        keys.setReceiverSecretKey(receiverSecretKey);
        keys.setReceiverSecretKeyIV(receiverSecretKeyIV);
    }

    /**
     * Sends the scan message to the address; used after a finished exchange and by the side that
     * defers in add.
     */
    private void ping(String address) throws Exception{
        Utils.sendMessage(ScanNetworkManager.getInstance().getMessage(),address);
    }

    //delete the keys of the partner if error occurred
    private void onError(String deviceId){
        try {
            if (deviceId!=null){
                MyDeviceManager.getInstance().get().getKeys().remove(deviceId);
                MyDeviceManager.getInstance().save();
            }
        }
        catch(Throwable e){ MyLog.e(className,"onError",e); }
    }

    /**
     * Each close has its own try, so a failure on one still lets the others close.
     */
    private void closeStreams(InputStream inputStream,OutputStream outputStream,Socket socket){
        try{
            if (inputStream!=null){
                inputStream.close();
            }
        }
        catch(Throwable e){ MyLog.e(className,"closeStreams",e); }
        try{
            if (outputStream!=null) {
                outputStream.close();
            }
        }
        catch(Throwable e){ MyLog.e(className,"closeStreams",e); }
        try{
            if (socket!=null) {
                socket.close();
            }
        }
        catch(Throwable e){ MyLog.e(className,"closeStreams",e); }
    }

}
