/*
 * Turns a file-chunk request into a MyFile record and hands it to FileReceiverManager. digest
 * reads the header fields from the text form of the request. It checks the sender unless the
 * settings accept files from every device, then decrypts the raw bytes with that device's keys and
 * passes the chunk on. A single shared instance runs all calls through one lock.
 */
package net.telrovex.digest;

import java.net.InetAddress;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.MyLog;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.Keys;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.file.FileReceiverManager;
import net.telrovex.file.MyFile;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.EncryptTools;

public final class FileSendDigester implements MessageDigesterInterface{
	
	private final String className=FileSendDigester.class.getName();
	private static final FileSendDigester instance=new FileSendDigester();
	/**
	 * Used only as a lock. Each digester has its own, so a slow file chunk does not block message
	 * or notification handling in other digesters.
	 */
	protected final StringBuilder toSynchronize=new StringBuilder();

	private FileSendDigester(){}
	
	public static FileSendDigester getInstance(){
		return instance;
	}
	
	/**
	 * Any failure, including a malformed number field, is logged and then rethrown to the caller.
	 * The other digesters only log and swallow errors.
	 */
	public void digest(String request, byte[] requestBytes, InetAddress ip) throws Exception {
		synchronized (toSynchronize) {
			try{
				if (request.contains("</fileSend>")){
					String deviceId=TextUtils.getSubstring(request,"<deviceId>","</deviceId>");
					// Starts as accepted. Only when isFilesFromAll is false does the device have
					// to pass isAuthorized, so with that setting on, any deviceId is taken.
					boolean isSame=true;
					if (!SettingManager.getInstance().get().isFilesFromAll())
						isSame=DeviceManager.getInstance().isAuthorized(deviceId);
					if (isSame){
						Keys keys=MyDeviceManager.getInstance().get().getKeys().get(deviceId);
						MyFile file=new MyFile();					
						file.setFileId(TextUtils.getSubstring(request,"<fileId>","</fileId>"));
						file.setPath(TextUtils.getSubstring(request,"<path>","</path>"));
						file.setFileName(TextUtils.getSubstring(request, "<fileName>", "</fileName>"));
						// element, size, part and parts must be numeric text. A missing or
						// non-numeric value makes its parse throw, and the chunk is dropped
						// through the catch below.
						file.setElement(Integer.parseInt(TextUtils.getSubstring(request, "<element>", "</element>")));
						file.setSize(Double.parseDouble(TextUtils.getSubstring(request, "<size>", "</size>")));
						file.setPart(Long.parseLong(TextUtils.getSubstring(request, "<part>", "</part>")));
						file.setParts(Long.parseLong(TextUtils.getSubstring(request, "<parts>", "</parts>")));
						file.setPhoneNumber(TextUtils.getSubstring(request, "<phoneNumber>", "</phoneNumber>"));
						// The whole requestBytes array is decrypted with the keys looked up for
						// deviceId, while the header fields come only from the text form.
						byte[] data=EncryptTools.decryptBytes(keys,requestBytes);
						file.setData(data);
						file.setDeviceId(deviceId);
						file.setDeviceName(DeviceManager.getInstance().getDeviceName(deviceId));
						FileReceiverManager.getInstance().receivedData(file);
					}
				}
			}catch (Throwable throwable){
				MyLog.e(className,"digest", throwable);
				throw throwable;
			}
		}
	}
	
}
