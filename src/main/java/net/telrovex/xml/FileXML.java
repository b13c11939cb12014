/*
 * Builds the description of a whole file offered to receiverDeviceId, without any of the file's
 * data. get() reads the local device from the MyDeviceManager singleton and fills the template
 * with the file's id, path, name, element count, sizes, phone number and the current time. It
 * converts the text to UTF-8 and returns only what XmlUtils.container makes of it.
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
import net.telrovex.utils.Utils;

public final class FileXML implements XMLInterface {

    private MyFile myFile = null;
    private String receiverDeviceId;
    private Context context;

    private static final String XML = "< file>" +
            "<fileId><?FILE_ID?></fileId>" +
            "<path><?PATH?></path>" +
            "<fileName><?FILE_NAME?></fileName>" +
            "<elements><?ELEMENTS?></elements>" +
            "<size><?SIZE?></size>" +
            "<totalSize><?TOTAL_SIZE?></totalSize>" +
            "<phoneNumber><?PHONE_NUMBER?></phoneNumber>" +
            "<deviceId><?DEVICE_ID?></deviceId>" +
            "<deviceName><?DEVICE_NAME?></deviceName>" +
            "<time><?TIME?></time>" +
            "< /file>";

    public FileXML(MyFile myFile, String receiverDeviceId, Context context) {
        this.myFile = myFile;
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    public byte[] get() throws Exception {
        MyDevice device = MyDeviceManager.getInstance().get();

        HashMap hm = new HashMap<>();
        hm.put("FILE_ID", myFile.getFileId());
        hm.put("PATH", myFile.getPath());
        hm.put("FILE_NAME", myFile.getFileName());
        // ELEMENTS becomes a string by concatenation, while SIZE and TOTAL_SIZE are formatted by
        // Utils.double2String.
        hm.put("ELEMENTS", ""+myFile.getElements());
        hm.put("SIZE",  Utils.double2String(myFile.getSize()));
        hm.put("TOTAL_SIZE",  Utils.double2String(myFile.getTotalSize()));
        hm.put("PHONE_NUMBER", myFile.getPhoneNumber());
        hm.put("TIME", new Date().getTime());
        hm.put("DEVICE_ID", device.getId());
        hm.put("DEVICE_NAME", URLEncoder.encode(device.getName(),"UTF-8"));

        Parser parser = new Parser();
        String xml = parser.substitute(XML,hm);

        byte[] xmlData = xml.getBytes("UTF-8");

        // Unlike the send packet, nothing is appended after the container.
        byte[] cont = XmlUtils.container(device.getId(),receiverDeviceId, xmlData, context);

        return cont;
    }

}
