/*
 * Produces the message telling another device that a file was rejected. get() looks up the local
 * device through the MyDeviceManager singleton and maps the file id, the current time and the
 * local id and name onto the template's placeholders. It passes the UTF-8 bytes to
 * XmlUtils.container with the local id as sender and receiverDeviceId as receiver.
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

public final class FileRejectedXML implements XMLInterface {

    private MyFile myFile = null;
    private String receiverDeviceId;
    private Context context;

    /**
     * Same fields as the accepted and cancelled messages; only the root element name tells them
     * apart.
     */
    private static final String XML = "<fileRejected>" +
            "<fileId><?FILE_ID?></fileId>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</fileRejected>";

    public FileRejectedXML(MyFile myFile, String receiverDeviceId, Context context) {
        this.myFile = myFile;
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    public byte[] get() throws Exception {
        MyDevice device = MyDeviceManager.getInstance().get();

        HashMap hm = new HashMap<>();
        hm.put("FILE_ID", myFile.getFileId());
        hm.put("TIME", new Date().getTime());
        hm.put("DEVICE_ID", device.getId());
        hm.put("DEVICE_NAME", URLEncoder.encode(device.getName(),"UTF-8"));

        Parser parser = new Parser();
        String xml = parser.substitute(XML,hm);

        byte[] xmlData = xml.getBytes("UTF-8");

        return  XmlUtils.container(device.getId(),receiverDeviceId, xmlData, context);
    }

}
