/*
 * Builds the packet that carries one part of a file's data to receiverDeviceId. get() first
 * encrypts the file data for the receiver with XmlUtils.encrypt. It then fills the header template
 * with the file's path, name, part counters, size and encrypted length, and wraps that header with
 * XmlUtils.container. Finally it appends the encrypted bytes, so the result is one byte array:
 * container first, payload second.
 */
package net.telrovex.xml;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.file.MyFile;
import net.telrovex.utils.Utils;

public final class FileSendXML implements XMLInterface {

    private MyFile myFile = null;
    private String receiverDeviceId;
    private Context context;

    private static final String XML = "<fileSend>" +
            "<fileId><?FILE_ID?></fileId>" +
            "<path><?PATH?></path>" +
            "<fileName><?FILE_NAME?></fileName>" +
            "<element><?ELEMENT?></element>" +
            "<part><?PART?></part>" +
            "<parts><?PARTS?></parts>" +
            "<size><?SIZE?></size>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "<dataSize><?DATA_SIZE?></dataSize>" +
            "<phoneNumber><?PHONE_NUMBER?></phoneNumber>" +
            "</fileSend>";

    public FileSendXML(MyFile myFile, String receiverDeviceId, Context context) {
        this.myFile = myFile;
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    public byte[] get() throws Exception {
        MyDevice device = MyDeviceManager.getInstance().get();

        // Encryption runs before the map is filled because DATA_SIZE holds the length after
        // encryption, not the length of the raw data.
        byte[] data = XmlUtils.encrypt(receiverDeviceId, myFile.getData(), context);

        HashMap hm = new HashMap<>();
        hm.put("FILE_ID", myFile.getFileId());
        hm.put("PATH", myFile.getPath());
        hm.put("FILE_NAME", myFile.getFileName());
        // Numeric counters are turned into strings by concatenation with an empty string.
        hm.put("ELEMENT", ""+myFile.getElement());
        hm.put("PART", ""+myFile.getPart());
        hm.put("PARTS", ""+myFile.getParts());
        hm.put("SIZE",  Utils.double2String(myFile.getSize()));
        // The payload is appended with no separator, so this length is the only size of it given
        // in the header.
        hm.put("DATA_SIZE", ""+data.length);
        hm.put("PHONE_NUMBER", myFile.getPhoneNumber());
        hm.put("TIME", new Date().getTime());
        hm.put("DEVICE_ID", device.getId());
        hm.put("DEVICE_NAME", URLEncoder.encode(device.getName(),"UTF-8"));

        Parser parser = new Parser();
        String xml = parser.substitute(XML,hm);

        byte[] xmlData = xml.getBytes("UTF-8");

        byte[] cont = XmlUtils.container(device.getId(),receiverDeviceId, xmlData, context);

        // container header followed by the encrypted payload
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cont);
        out.write(data);
        out.flush();

        byte[] total = out.toByteArray();
        out.close();

        return  total;
    }

}
