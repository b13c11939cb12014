package net.telrovex.xml;

import android.content.Context;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fenletix.utils.DateUtils;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.Parser;
import net.telrovex.device.MyDevice;
import net.telrovex.device.MyDeviceManager;
import net.telrovex.sms.MySMS;

public final class SMSXML implements XMLInterface {
    private Context context;
    private String receiverDeviceId;
    private List<MySMS> sms;
    private boolean isLatestOnly;
    private final static String XML = "<sms><?repeat ITEMS?><item><id><?ID?></id><address><?ADDRESS?></address><address4Group><?ADDRESS_4_GROUP?></address4Group><contactName><?CONTACT_NAME?></contactName><subject><?SUBJECT?></subject><body><?BODY?></body><date><?DATE?></date><simId><?SIM_ID?></simId><read><?READ?></read><type><?TYPE?></type><seen><?SEEN?></seen><attachmentPartId><?ATTACHMENT_PART_ID?></attachmentPartId><attachmentType><?ATTACHMENT_TYPE?></attachmentType><isMMS><?IS_MMS?></isMMS><addressMMS><?ADDRESS_MMS?></addressMMS><contactNameMMS><?CONTACT_NAME_MMS?></contactNameMMS></item></repeat><latest><?LATEST_ONLY?></latest><deviceId><?DEVICE_ID?></deviceId><deviceName><?DEVICE_NAME?></deviceName><time><?TIME?></time></sms>";

    public SMSXML(List<MySMS> sms, boolean isLatestOnly, String receiverDeviceId, Context context) {
        this.sms = sms;
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
        this.isLatestOnly = isLatestOnly;
    }

    public byte[] get() throws Exception {
        MyDevice myDevice = MyDeviceManager.getInstance().get();
        Map<String, Object> map = new HashMap<String, Object>();
        List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < sms.size(); i++) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("ID", sms.get(i).getId());
            m.put("ADDRESS", sms.get(i).getAddress());
            m.put("ADDRESS_4_GROUP", sms.get(i).getAddress4Group());
            m.put("CONTACT_NAME", sms.get(i).getContactName());
            m.put("SUBJECT", Miscellaneous.getNotNullString(sms.get(i).getSubject(), ""));
            m.put("BODY", sms.get(i).getBody());
            m.put("DATE", DateUtils.fromDateToString(sms.get(i).getDate(), "dd/MM/yyyy HH:mm:ss"));
            m.put("SIM_ID", sms.get(i).getSimId());
            m.put("READ", sms.get(i).getRead());
            m.put("TYPE", sms.get(i).getType());
            m.put("SEEN", sms.get(i).getSeen());
            m.put("ATTACHMENT_PART_ID", sms.get(i).getAttachmentPartId());
            m.put("ATTACHMENT_TYPE", sms.get(i).getAttachmentType());
            m.put("IS_MMS", sms.get(i).isMMS() ? "1" : "0");
            m.put("ADDRESS_MMS", sms.get(i).getAddressMMS());
            m.put("CONTACT_NAME_MMS", sms.get(i).getContactNameMMS());
            maps.add(m);
        }
        map.put("ITEMS", maps);
        map.put("LATEST_ONLY", isLatestOnly ? "1" : "0");
        map.put("TIME", new Date().getTime());
        map.put("DEVICE_ID", myDevice.getId());
        map.put("DEVICE_NAME", URLEncoder.encode(myDevice.getName(), "UTF-8"));
        String xml = new Parser().substitute(XML, map);
        return XmlUtils.container(myDevice.getId(), receiverDeviceId, xml.getBytes("UTF-8"), context);
    }

}
