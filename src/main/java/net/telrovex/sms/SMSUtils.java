package net.telrovex.sms;

import android.content.Context;
import android.telephony.SmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import net.fenletix.file.FileUtils;
import net.fenletix.file.ReadStream;
import net.fenletix.various.Share;
import net.telrovex.contact.ContactUtils;
import net.telrovex.utils.Utils;

/**
 * SMS and MMS helpers.
 */
public final class SMSUtils {

    /**
     * Ids of the received SMS already posted as a notification, shared by every SMS broadcast.
     */
    public static HashMap<String, String> elaboratedId = new HashMap<String, String>();

    /**
     * Sends a received image as an MMS to phoneNumber. The file is looked for where FileReceiver
     * saves files tagged with a phone number; the message is built as a one-part send request
     * PDU in the cache directory and handed to the system through a content Uri.
     */
    public static void sendImageMMS(String fileName, String phoneNumber, Context context) throws Exception {
        File image = new File(Utils.getBasePathByType(fileName, true, context), fileName);
        byte[] data = ReadStream.getData(new FileInputStream(image));
        String contentType = FileUtils.getMimeType(image.getName());
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        byte[] pdu = getSendRequestPdu(ContactUtils.cleanPhoneNumber(phoneNumber), contentType, image.getName(), data);
        File pduFile = File.createTempFile("mms", ".pdu", context.getCacheDir());
        FileOutputStream outputStream = new FileOutputStream(pduFile);
        try {
            outputStream.write(pdu);
        } finally {
            outputStream.close();
        }
        SmsManager.getDefault().sendMultimediaMessage(context, Share.getUri(pduFile, context), null, null, null);
    }

    /**
     * An m-send-req PDU (OMA MMS encapsulation, WSP encoding) with a single part holding data:
     * message type, transaction id, version 1.2, From filled in by the network, To, and a
     * multipart/mixed body.
     */
    private static byte[] getSendRequestPdu(String phoneNumber, String contentType, String name, byte[] data) throws IOException {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x8C); // X-Mms-Message-Type
        pdu.write(0x80); // m-send-req
        pdu.write(0x98); // X-Mms-Transaction-Id
        writeText(pdu, "T" + Long.toHexString(System.currentTimeMillis()));
        pdu.write(0x8D); // X-Mms-MMS-Version
        pdu.write(0x92); // 1.2
        pdu.write(0x89); // From
        pdu.write(0x01); // value length
        pdu.write(0x81); // insert-address-token
        pdu.write(0x97); // To
        writeText(pdu, phoneNumber + "/TYPE=PLMN");
        pdu.write(0x84); // Content-Type, always the last header
        pdu.write(0xA3); // application/vnd.wap.multipart.mixed

        // the part headers: its content type and its name (Content-Location)
        ByteArrayOutputStream partHeaders = new ByteArrayOutputStream();
        writeText(partHeaders, contentType);
        partHeaders.write(0x8E);
        writeText(partHeaders, name);

        writeUintvar(pdu, 1); // number of parts
        writeUintvar(pdu, partHeaders.size());
        writeUintvar(pdu, data.length);
        partHeaders.writeTo(pdu);
        pdu.write(data);
        return pdu.toByteArray();
    }

    /**
     * Text-string: the bytes and a terminating 0, quoted with 0x7F when the first byte has its
     * high bit set.
     */
    private static void writeText(ByteArrayOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        if (bytes.length > 0 && (bytes[0] & 0xFF) >= 0x80) {
            out.write(0x7F);
        }
        out.write(bytes);
        out.write(0);
    }

    /**
     * Uintvar: 7 bits a byte, most significant first, the high bit set on all bytes but the last.
     */
    private static void writeUintvar(ByteArrayOutputStream out, int value) {
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(((value >>> shift) & 0x7F) | 0x80);
        }
        out.write(value & 0x7F);
    }
}
