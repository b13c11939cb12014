/*
 * Produces the acknowledgement that one part of a file has arrived, addressed to receiverDeviceId.
 * get() fills the template from the file and from the local device taken from MyDeviceManager. It
 * converts the text to UTF-8 and wraps it with XmlUtils.container, using the local id as sender.
 */
package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.file.MyFile;

public final class FileReceivedXML implements XMLInterface {

    private MyFile myFile = null;
    private String receiverDeviceId;
    private Context context;

    private static final String XML = "<fileReceived>" +
            "<fileId><?FILE_ID?></fileId>" +
            "<part><?PART?></part>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</fileReceived>";

    public FileReceivedXML(MyFile myFile, String receiverDeviceId, Context context) {
        this.myFile = myFile;
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    public byte[] get() throws Exception {
        MyDevice device = MyDeviceManager.getInstance().get();

        HashMap hm = new HashMap<>();
        hm.put("FILE_ID", myFile.getFileId());
        // The part number is read when get() runs, so it reflects whatever the MyFile holds at
        // that moment; it is the one field the accepted and rejected messages lack.
        hm.put("PART", myFile.getPart());
        hm.put("TIME", new Date().getTime());
        hm.put("DEVICE_ID", device.getId());
        hm.put("DEVICE_NAME", URLEncoder.encode(device.getName(),"UTF-8"));

        Parser parser = new Parser();
        String xml = parser.substitute(XML,hm);

        byte[] xmlData = xml.getBytes("UTF-8");

        return  XmlUtils.container(device.getId(),receiverDeviceId, xmlData, context);
    }

}
