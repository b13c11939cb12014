/*
 * Produces the message that tells the receiving device a file transfer was cancelled. get() reads
 * the local device from the MyDeviceManager singleton and puts the file id, the current time and
 * the local id and name into a map keyed by the template's placeholder names. It gives the UTF-8
 * bytes of the filled text to XmlUtils.container.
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

public final class FileCanceledXML implements XMLInterface {

    private MyFile myFile = null;
    private String receiverDeviceId;
    private Context context;

    private static final String XML = "<fileCanceled>" +
            "<fileId><?FILE_ID?></fileId>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</fileCanceled>";

    public FileCanceledXML(MyFile myFile, String receiverDeviceId, Context context) {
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
        // URL-encoding the name keeps characters such as < or & out of the markup; a space becomes
        // a plus sign.
        hm.put("DEVICE_NAME", URLEncoder.encode(device.getName(),"UTF-8"));

        Parser parser = new Parser();
        String xml = parser.substitute(XML,hm);

        byte[] xmlData = xml.getBytes("UTF-8");

        return  XmlUtils.container(device.getId(),receiverDeviceId, xmlData, context);
    }

}
