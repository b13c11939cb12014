package net.telrovex.xml;

import android.content.Context;

import java.util.HashMap;

import net.fenletix.utils.Parser;
import net.telrovex.utils.Utils;

/**
 * Compact input event with one-letter tags; it carries no device id or time and is returned
 * without XmlUtils.container.
 */
final public class RemoteInputEventXML implements XMLInterface {

    private final static String XML = "<rIE>"
            + "<t><?TEXT?></t>"
            + "<s><?IS_SPECIAL?></s>"
            + "<c><?IS_COMMIT?></c>"
            + "<x><?MOUSE_X?></x>"
            + "<y><?MOUSE_Y?></y>"
            + "</rIE>";

    private String text;
    private boolean isSpecial;
    private boolean isCommit;
    private String receiverDeviceId;
    private Context context;
    private int mouseX;
    private int mouseY;

    public RemoteInputEventXML(String text, boolean isSpecial, boolean isCommit, int mouseX, int mouseY, String receiverDeviceId, Context context) {
        this.text = text;
        this.isSpecial = isSpecial;
        this.isCommit = isCommit;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.receiverDeviceId = receiverDeviceId;
        this.context = context;
    }

    @Override
    public byte[] get() throws Exception {
        HashMap<String, Object> m = new HashMap<>();
        // Only the text is encrypted for the receiver; a null text is concatenated into the four
        // characters "null" before encryption.
        m.put("TEXT", Utils.byte2String(XmlUtils.encrypt(receiverDeviceId, ("" + text).getBytes("UTF-8"), context)));
        // Flags travel as "1" or "0"; the mouse coordinates go as plain decimal text.
        m.put("IS_SPECIAL", isSpecial ? "1" : "0");
        m.put("IS_COMMIT", isCommit ? "1" : "0");
        m.put("MOUSE_X", "" + mouseX);
        m.put("MOUSE_Y", "" + mouseY);

        byte[] xml = new Parser().substitute(XML, m).getBytes("UTF-8");

        return xml;
    }
}
