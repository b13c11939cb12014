/*
 * Fetches a service status reply and keeps what it says in one shared instance. check posts the
 * device and app details through ExecuteUrlAsync and allows only one request at a time. The reply
 * comes back through setHtml, which trims and parses it into completeMsg, msg, msgType and the
 * available flag. It then calls the stored UpdateMe and clears isChecking so that another check
 * can start.
 */
package net.fenletix.various;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.fenletix.text.TextUtils;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.web.ExecuteUrlAsync;
import net.fenletix.web.HtmlAsync;
import net.podcast.utils.UpdateMe;

public final class Status implements HtmlAsync {

    private static Status instance = new Status();

    public static final String TYPE_T = "t";
    public static final String TYPE_I = "i";

    public static final String CONTINUE = "continue";

    private String typePrefix = "type_";

    private final String className = this.getClass().getName();

    private boolean available = false;
    private boolean isChecking = false;
    private boolean isConnectionError;

    private String msg;
    private String msgType;
    private String completeMsg;

    private UpdateMe updateMe;

    /**
     * Constructor
     */
    private Status() {
    }

    /**
     * Checks status
     *
     * @param url
     * @param appVersion format: versionCode-versionName
     * @param androidVersion (VERSION.RELEASE)
     * @param appId the app's id
     * @param model (MANUFACTURER | MODEL)
     * @param updateMe
     */
    public synchronized void check(final String url, final String appVersion, final String androidVersion, final String appId, final String model, final UpdateMe updateMe) {

        // While a request is running, a second caller's updateMe is stored only if none is set,
        // and no new request is made.
        if (isChecking == false) {

            isChecking = true;
            // Clears an error left from the previous check. The message fields keep their old
            // values until a reply is parsed.
            isConnectionError = false;
            this.updateMe = updateMe;

            final ExecuteUrlAsync executeUrlAsync = new ExecuteUrlAsync(url, this);
            // Form body with four URL-encoded fields.
            executeUrlAsync.setPostParameters("app_version=" + encode(appVersion) + "&android_version=" + encode(androidVersion) + "&app_id=" + encode(appId) + "&model=" + encode(model));
            executeUrlAsync.setTimeout(10 * 1000);
            executeUrlAsync.doIt();

        } else if (this.updateMe == null) {
            this.updateMe = updateMe;
        }

    }//check()

    /**
     * Encodes a form value as UTF-8
     *
     * @param value
     * @return String
     */
    private static String encode(final String value) {
        try {
            // String.valueOf turns a null argument into the text "null", so that text is what gets
            // sent.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }//encode()

    /**
     * Returns the single instance
     *
     * @return Status
     */
    public static Status getInstance() {
        return instance;

    }//getInstance()

    /**
     * isAvailable()
     *
     * @return boolean
     */
    public boolean isAvailable() {
        return available;

    }//isAvailable()

    /**
     * isConnectionError()
     *
     * @return boolean
     */
    public boolean isConnectionError() {
        return isConnectionError;

    }//isConnectionError()

    /**
     * getCompleteMsg()
     *
     * @return String
     */
    public String getCompleteMsg() {
        return completeMsg;

    }//getCompleteMsg()

    /**
     * getMsg()
     *
     * @return String
     */
    public String getMsg() {
        return msg;

    }//getMsg()

    /**
     * getMsgType()
     *
     * @return String
     */
    public String getMsgType() {
        return msgType;

    }//getMsgType()

    /**
     * Sets html & parses URL
     *
     * @param html
     * @param urlAdr
     * @param urlAdrRedirected
     * @param responseCode
     */
    @Override
    public void setHtml(final String html, final String urlAdr, final String urlAdrRedirected, final int responseCode) {

        try {

            MyLog.w(className, "setHtml", "" + html);

            // A null reply counts as a connection error, and every parsed field keeps its value
            // from the last reply.
            if (html != null) {

                completeMsg = html.trim();

                // A reply that begins with "continue" marks the service as available, whatever
                // follows it.
                available = completeMsg.startsWith(CONTINUE);

                // Reset so that a type from an earlier reply does not carry over.
                msgType = null;
                final String typeSection = TextUtils.getSubstring(completeMsg, typePrefix, null);

                if (!Miscellaneous.isEmpty(typeSection)) {

                    // The type letter must be followed by a space. For example, a section starting
                    // "t hello" gives type "t", while "tx" gives no type.
                    if (typeSection.startsWith(TYPE_T + " ")) {
                        msgType = TYPE_T;
                    } else if (typeSection.startsWith(TYPE_I + " ")) {
                        msgType = TYPE_I;
                    }

                }//if

                if (msgType != null) {
                    msg = TextUtils.getSubstring(typeSection, msgType + " ", null);
                } else {

                    // With no type, an available reply's message is the text after "continue ";
                    // any other reply is shown whole.
                    if (isAvailable()) {
                        msg = TextUtils.getSubstring(completeMsg, CONTINUE + " ", null);
                    } else {
                        msg = completeMsg;
                    }

                }//else

            } else {
                isConnectionError = true;
            }

            // Called with null after both a successful and a failed reply, so listeners must read
            // the results from the getters.
            if (updateMe != null) {
                updateMe.ready(null);
            }

            isChecking = false;

        } catch (Throwable e) {

            MyLog.e(className, "setHtml", e);
            // Cleared here as well, so an exception during parsing does not block later checks. In
            // that case updateMe may not be called.
            isChecking = false;

        }

    }//setHtml()

}//class Status
