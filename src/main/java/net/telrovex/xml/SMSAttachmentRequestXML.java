package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;

/**
 * Asks receiverDeviceId for one part of an SMS attachment, identified by id and attachmentPartId.
 */
final public class SMSAttachmentRequestXML implements XMLInterface {

    private final static String XML = "<smsAttachmentRequest>"
            + "<id><?ID?></id>"
            + "<attachmentPartId><?ATTACHMENT_PART_ID?></attachmentPartId>"
            + "<deviceId><?DEVICE_ID?></deviceId>"
            + "<deviceName><?DEVICE_NAME?></deviceName>"
            + "<time><?TIME?></time>"
            + "</smsAttachmentRequest>";

    private String receiverDeviceId;
    private Context context;
    private String id;
    private String attachmentPartId;

    public SMSAttachmentRequestXML(String id, String attachmentPartId, String receiverDeviceId, Context context) {
        this.id = id;
        this.attachmentPartId = attachmentPartId;
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    @Override
    public byte[] get() throws Exception {
        MyDevice myDevice = MyDeviceManager.getInstance().get();

        HashMap<String, Object> m = new HashMap<>();
        // Both ids are inserted as given, without URL encoding, so they must not contain markup
        // characters.
        m.put("ID", id);
        m.put("ATTACHMENT_PART_ID", attachmentPartId);
        m.put("TIME", new Date().getTime());
        m.put("DEVICE_ID", myDevice.getId());
        // Only the device name is URL-encoded.
        m.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));

        byte[] xml = new Parser().substitute(XML, m).getBytes("UTF-8");

        // Wrapped by XmlUtils.container and addressed from this device to the receiver.
        return XmlUtils.container(myDevice.getId(), receiverDeviceId, xml, context);
    }

}
