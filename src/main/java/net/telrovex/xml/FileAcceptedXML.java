/*
 * Produces the message that reports an accepted file to the device named by receiverDeviceId.
 * get() takes the local device from the MyDeviceManager singleton and fills the template with the
 * file id, the current time and the local id and name. It turns the text into UTF-8 bytes and
 * hands them to XmlUtils.container with the sender and receiver ids.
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

public final class FileAcceptedXML implements XMLInterface {

    private MyFile myFile = null;
    private String receiverDeviceId;
    private Context context;

    private static final String XML = "<fileAccepted>" +
            "<fileId><?FILE_ID?></fileId>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "</fileAccepted>";

    public FileAcceptedXML(MyFile myFile, String receiverDeviceId, Context context) {
        this.myFile = myFile;
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    public byte[] get() throws Exception {
        MyDevice device = MyDeviceManager.getInstance().get();

        HashMap hm = new HashMap<>();
        hm.put("FILE_ID", myFile.getFileId());
        // TIME is stored as a Long of milliseconds since the epoch, taken when get() runs, not
        // when the object was built.
        hm.put("TIME", new Date().getTime());
        hm.put("DEVICE_ID", device.getId());
        hm.put("DEVICE_NAME", URLEncoder.encode(device.getName(),"UTF-8"));

        Parser parser = new Parser();
        String xml = parser.substitute(XML,hm);

        byte[] xmlData = xml.getBytes("UTF-8");

        return  XmlUtils.container(device.getId(),receiverDeviceId, xmlData, context);
    }

}
