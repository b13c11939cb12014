package net.telrovex.xml;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;

/**
 * Header plus payload: the container-wrapped XML is followed directly by the encrypted attachment
 * bytes.
 */
final public class SMSAttachmentXML implements XMLInterface {

    private final static String XML = "<smsAttachment>"
            + "<id><?ID?></id>"
            + "<attachmentPartId><?ATTACHMENT_PART_ID?></attachmentPartId>"
            + "<dataSize><?DATA_SIZE?></dataSize>"
            + "<deviceId><?DEVICE_ID?></deviceId>"
            + "<deviceName><?DEVICE_NAME?></deviceName>"
            + "<time><?TIME?></time>"
            + "</smsAttachment>";

    private String receiverDeviceId;
    private Context context;
    private String id;
    private String attachmentPartId;
    private byte[] attachment;

    public SMSAttachmentXML(String id, String attachmentPartId, byte[] attachment, String receiverDeviceId, Context context) {
        this.id = id;
        this.attachmentPartId = attachmentPartId;
        this.attachment = attachment;
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    @Override
    public byte[] get() throws Exception {
        MyDevice myDevice = MyDeviceManager.getInstance().get();

        // Encryption runs before the XML is built because the header needs the encrypted length.
        byte[] encryptedData = XmlUtils.encrypt(receiverDeviceId, this.attachment, context);

        HashMap<String, Object> m = new HashMap<>();
        m.put("ID", id);
        m.put("ATTACHMENT_PART_ID", attachmentPartId);
        // Length of the encrypted bytes, not of the raw attachment; if encryption yields 1040
        // bytes, dataSize is 1040 and get() returns the container length plus 1040.
        m.put("DATA_SIZE", encryptedData.length);
        m.put("TIME", new Date().getTime());
        m.put("DEVICE_ID", myDevice.getId());
        m.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));

        byte[] xml = new Parser().substitute(XML, m).getBytes("UTF-8");

        // create a first part (the xml container)
        byte[] firstPart = XmlUtils.container(myDevice.getId(), receiverDeviceId, xml, context);

        // return an array containing the first part followed by the encrypted data
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Order matters: the container comes first and the encrypted data follows with no
        // separator.
        outputStream.write(firstPart);
        outputStream.write(encryptedData);

        outputStream.flush();
        byte[] by = outputStream.toByteArray();
        outputStream.close();

        return by;

    }
}
