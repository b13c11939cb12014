/*
 * Receives one incoming file or directory transfer from a remote device and writes its parts to
 * local storage. The constructor picks the save location, either asks the user (dialog or
 * notification) or leaves acceptance to the background thread, and starts run(). run()
 * auto-accepts when allowed and, for peers that are not V2, watches for a stalled transfer.
 * FileReceiverManager forwards accept, reject, cancel and data events here. receivedData writes
 * each part, drives progress notifications and acknowledgements, and on the last byte calls
 * finished(), which removes the receiver from the manager and closes the stream.
 */
package net.telrovex.file;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Date;

import net.fenletix.file.FileUtils;
import net.fenletix.text.ReplaceText;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.various.MyResources;
import net.fenletix.various.NotificationUtils;
import net.telrovex.activity.MainActivity;
import net.telrovex.device.DeviceManager;
import net.telrovex.message.MessageManager;
import net.telrovex.sms.SMSUtils;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;
import net.telrovex.utils.ViewUtils;
import net.telrovex.xml.FileAcceptedXML;
import net.telrovex.xml.FileReceivedXML;
import net.telrovex.xml.FileRejectedXML;
import net.telrovex.utils.Constants;

public final class FileReceiver implements Runnable {
    private final String className = FileReceiver.class.getName();
    private MyFile baseFile;
    private Context context;
    private File basePath;
    private OutputStream outputStream;
    /**
     * lastReceiveDate is refreshed on every part and read by run() for the timeout; startTime
     * marks the first part and is passed to the notifications; lastSendReceivedDate throttles
     * acknowledgements.
     */
    private Date lastReceiveDate, startTime, lastSendReceivedDate;
    /**
     * Last percentage text shown, so the progress notification is redrawn only when the
     * whole-number percentage changes or the refresh interval passes.
     */
    private String progressTextSentinel;
    private boolean stayInLoop = true;
    /**
     * Watchdog poll period in milliseconds (10 s); a transfer counts as stalled once no part
     * arrives for maxReceiveWait (40 s).
     */
    private long receiveSleep = 10 * 1000;
    private long maxReceiveWait = 40 * 1000;
    /**
     * -1 until a notification is shown; showFileNotification returns the id, which is stored so
     * later calls update the same notification.
     */
    private int acceptNotificationId = -1, notificationId = -1;
    /**
     * Doubles, so the percentage is not an integer division; totalSize is fixed in the constructor
     * and compared with the running sum to detect completion.
     */
    private double totalReceivedSize = 0, totalSize;
    private boolean keepReceiving = true;
    private Date lastProgressUpdate = new Date();
    /**
     * Selects the protocol: peers that are not V2 get throttled FileReceivedXML acknowledgements
     * and the timeout watchdog, while V2 peers get strict part ordering instead.
     */
    private boolean isNotV2 = true;
    /**
     * Highest part number written for the current file in V2 mode; reset to 0 whenever a new save
     * file is opened.
     */
    private long lastReceivedPart = 0;

    public FileReceiver(MyFile baseFile, Context context) {
        this.baseFile = baseFile;
        // The reply address is resolved from the device id, so accept and reject messages go to
        // the sender's current IP.
        baseFile.setReceiverIp(DeviceManager.getInstance().getIp(baseFile.getDeviceId()));
        this.context = context;
        // The larger of the two reported sizes becomes the completion target; e.g. size 0 and
        // total 5,000 gives 5,000.
        totalSize = Math.max(baseFile.getSize(), baseFile.getTotalSize());
        String remotePath = "";
        // remotePath stays empty when a file name is given; otherwise the last path segment, with
        // its leading slash, is appended to the base path. Example: "C:\docs\photos" becomes
        // "C:/docs/photos" and remotePath is "/photos".
        if (Miscellaneous.isEmpty(baseFile.getFileName())) {
            String temp = ReplaceText.replace(baseFile.getPath(), "\\", "/");
            int index = temp.lastIndexOf("/");
            // A path with no separator is used whole.
            if (index == -1) {
                remotePath = baseFile.getPath();
            } else {
                remotePath = temp.substring(index);
            }
        }
        isNotV2 = VersionUtils.isNotV2(baseFile.getDeviceId());
        basePath = new File(Utils.getBasePathByType(baseFile.getFileName(), !Miscellaneous.isEmpty(baseFile.getPhoneNumber()), context) + "/" + remotePath);
        // Without auto-accept, and outside the Go version, the user must decide; otherwise run()
        // accepts by itself under the inverse of this condition.
        if (!DeviceManager.getInstance().isAutoFileIn(baseFile.getDeviceId()) && !VersionUtils.isGoVersion(context)) {
            acceptDialog();
        }
        // Set here so the watchdog's first check measures from creation, giving the sender 40 s to
        // deliver the first part.
        lastReceiveDate = new Date();
        // wait for receive
        Thread thread = new Thread(this);
        // The thread starts while FileReceiverManager.request still holds its lock, so run()'s
        // accept calls wait until request has stored this receiver.
        thread.start();
    }

    public File getBasePath() {
        return basePath;
    }

    public MyFile getBaseFile() {
        return baseFile;
    }

    /**
     * Fills placeholders: $1 device name, $2 element count, $3 the word for one file or several
     * (e.g. 3 elements gives "files"), $4 the readable total size.
     */
    private void acceptDialog() {
        // <incoming request/>
        final String title = MyResources.getString("file_incoming_title", context);
        String text = ReplaceText.replace(MyResources.getString("file_incoming_text", context), "$1", baseFile.getDeviceName());
        text = ReplaceText.replace(text, "$2", "" + baseFile.getElements());
        if (baseFile.getElements() > 1) {
            text = ReplaceText.replace(text, "$3", MyResources.getString("files", context));
        } else {
            text = ReplaceText.replace(text, "$3", MyResources.getString("file", context));
        }
        final String text2Use = ReplaceText.replace(text, "$4", FileUtils.getReadableSize(Math.max(baseFile.getSize(), baseFile.getTotalSize())));
        final MainActivity mainActivity = Utils.getMainActivity();
        // The dialog is only shown over a visible MainActivity and must be built on its UI thread;
        // otherwise an accept-request notification carrying the file id is posted instead.
        if (mainActivity != null && mainActivity.isVisible) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity, ViewUtils.getAlertTheme(context));
                    dialogBuilder.setTitle(title)
                            .setMessage(text2Use)
                            .setPositiveButton(MyResources.getString("accept", context), new DialogInterface.OnClickListener() {
                                // Goes through the manager, so it takes the manager lock before
                                // reaching sendAccept on this receiver.
                                public void onClick(DialogInterface dialog, int which) {
                                    // <incoming accept/>
                                    FileReceiverManager.getInstance().accept(baseFile.getFileId());
                                }
                            })
                            .setNegativeButton(MyResources.getString("reject", context), new DialogInterface.OnClickListener() {
                                // Reaches sendReject through the manager, which finishes this
                                // receiver and notifies the sender.
                                public void onClick(DialogInterface dialog, int which) {
                                    // <incoming reject/>
                                    FileReceiverManager.getInstance().reject(baseFile.getFileId());
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            });

        } else {
            showNotification(true);
        }
    }

    /**
     * Sends the acceptance, then replaces the prompt with a 0 % progress notification; send
     * exceptions propagate to the manager, which logs them.
     */
    public void sendAccept() throws Exception {
        byte[] xml = new FileAcceptedXML(baseFile, baseFile.getDeviceId(), context).get();
        Utils.sendMessage(xml, baseFile.getReceiverIp());
        // show 'receiving' notification
        showNotification(false);
    }

    /**
     * request true posts the accept/reject prompt and keeps its id; false draws or updates the
     * progress notification. $1 is the file name, or the path when no name is set.
     */
    private void showNotification(boolean request) {
        String title = MyResources.getString("receiving_file_title", context);
        String text = MyResources.getString("receiving_file_text", context);
        if (Miscellaneous.isEmpty(baseFile.getFileName())) {
            text = ReplaceText.replace(text, "$1", baseFile.getPath());
        } else {
            text = ReplaceText.replace(text, "$1", baseFile.getFileName());
        }
        text = ReplaceText.replace(text, "$2", baseFile.getDeviceName());
        // <notification/>
        if (request) {
            String ticker = text + " (" + FileUtils.getReadableSize(Math.max(baseFile.getSize(), baseFile.getTotalSize())) + ")";
            acceptNotificationId = Utils.showAcceptFileNotification(context, title, text, ticker, baseFile.getFileId());
        } else {
            // Whole-number percentage capped at 100; e.g. 2,500 of 10,000 bytes gives "25".
            String progressText = (new DecimalFormat("0")).format(Math.min(totalReceivedSize * 100 / totalSize, 100));
            Date rightNow = new Date();
            // Redraws only on a changed percentage or after the refresh interval, so per-part
            // calls do not flood the notification system.
            if (!progressText.equals(progressTextSentinel) || (rightNow.getTime() - lastProgressUpdate.getTime() >= Constants.notificationRefreshInterval)) {
                lastProgressUpdate = rightNow;
                progressTextSentinel = progressText;
                notificationId = Utils.showFileNotification(context, title, text, text, baseFile.getFileId(), notificationId, false, false, totalReceivedSize, totalSize, null, null, false, null, startTime);
            }
        }
    }

    /**
     * Finishes first, so the stream is closed and the media scan requested before the completion
     * notification, which gets the save directory and file name; then the file goes on by MMS when
     * a phone number is attached.
     */
    private void showFinishedNotification() {
        finished();
        String title = MyResources.getString("receiving_file_title", context);
        String text = MyResources.getString("receiving_file_finished_text", context);
        if (Miscellaneous.isEmpty(baseFile.getFileName())) {
            text = ReplaceText.replace(text, "$1", baseFile.getPath());
        } else {
            text = ReplaceText.replace(text, "$1", baseFile.getFileName());
        }
        text = ReplaceText.replace(text, "$2", baseFile.getDeviceName());
        String ticker = text;
        // <notification finished/>
        Utils.showFileNotification(context, title, text, ticker, baseFile.getFileId(), notificationId, false, true, -1, -1, basePath.getAbsolutePath(), baseFile.getFileName(), false, null, startTime);
        sendMMS();
    }

    /**
     * Runs only when the transfer carried a phone number; failures are logged and do not affect
     * the finished transfer.
     */
    private void sendMMS() {
        try {
            if (!Miscellaneous.isEmpty(baseFile.getPhoneNumber())) {
                String fileName = Miscellaneous.isEmpty(baseFile.getFileName()) ? baseFile.getPath() : baseFile.getFileName();
                SMSUtils.sendImageMMS(fileName, baseFile.getPhoneNumber(), context);
            }
        } catch (Throwable ex) {
            MyLog.e(className, "sendMMS", ex);
        }
    }

    /**
     * Finishes the transfer and turns the progress notification, by the same id, into an error
     * notice.
     */
    private void showOnErrorNotification() {
        finished();
        String title = MyResources.getString("receiving_file_title", context);
        String text = MyResources.getString("receiving_file_onerror_text", context);
        if (Miscellaneous.isEmpty(baseFile.getFileName())) {
            text = ReplaceText.replace(text, "$1", baseFile.getPath());
        } else {
            text = ReplaceText.replace(text, "$1", baseFile.getFileName());
        }
        text = ReplaceText.replace(text, "$2", baseFile.getDeviceName());
        String ticker = text;
        // <notification error/>
        Utils.showFileNotification(context, title, text, ticker, baseFile.getFileId(), notificationId, false, true, -1, -1, null, null, true, null, startTime);
    }

    /**
     * Reached through the manager's reject, including from onError; finishes, clears both the
     * prompt and the progress notification, then tells the sender.
     */
    public void sendReject() throws Exception {
        finished();
        // clean notification
        NotificationUtils.clean(context, "net.telrovex", acceptNotificationId);
        NotificationUtils.clean(context, "net.telrovex", notificationId);
        byte[] xml = new FileRejectedXML(baseFile, baseFile.getDeviceId(), context).get();
        Utils.sendMessage(xml, baseFile.getReceiverIp());
    }

    /**
     * Sender-side cancel: finishes, clears the prompt and turns the progress notification into a
     * cancelled notice naming the sender device.
     */
    public void canceled() {
        finished();
        // clean notification
        NotificationUtils.clean(context, "net.telrovex", acceptNotificationId);
        String title = MyResources.getString("receiving_file_title", context);
        String text = ReplaceText.replace(MyResources.getString("receiving_file_cancelled_sender", context), "$1", baseFile.getDeviceName());
        String ticker = text;
        Utils.showFileNotification(context, title, text, ticker, baseFile.getFileId(), notificationId, false, true, -1, -1, null, null, true, null, startTime);
    }

    /**
     * Called under the manager lock for each data part. Writes it to the current save file,
     * updates progress, acknowledges, closes the file on its last part and completes the transfer
     * once totalSize bytes are in; any exception ends the transfer through onError.
     */
    public void receivedData(MyFile myFile) {
        try {
            if (totalReceivedSize == 0) {
                startTime = new Date();
            }
            // Parts arriving after finished() are ignored.
            if (!keepReceiving) {
                return;
            }
            // used in 'run()' to check timeout
            lastReceiveDate = new Date();
            // Part 1 opens a new save file, since each file of a directory restarts at part 1. V2
            // opens one only when no stream is open, so a repeated part 1 does not truncate a file
            // in progress and is dropped by the duplicate check below.
            if (myFile.getPart() == 1 && (isNotV2 || outputStream == null)) {
                setSaveFile(myFile);
            }
            if (!isNotV2) {
                // V2 ordering: with lastReceivedPart 3, a second part 3 is discarded, part 4 is
                // written, and part 5 throws, which reaches onError and rejects the transfer.
                if (lastReceivedPart >= myFile.getPart()) {
                    // discard duplicate delivery
                    MyLog.w(className, "receivedData", "discard part " + myFile.getPart() + ", lastReceivedPart=" + lastReceivedPart);
                    return;
                }
                if ((lastReceivedPart + 1) != myFile.getPart()) {
                    throw new Exception("Received wrong part, expected " + (lastReceivedPart + 1) + " received " + myFile.getPart());
                }
                lastReceivedPart = myFile.getPart();
            }
            outputStream.write(myFile.getData());
            outputStream.flush();
            // Counts payload bytes written, summed across all files of a directory.
            totalReceivedSize += myFile.getData().length;
            // notification
            if (keepReceiving) {
                showNotification(false);
            }
            // save last part
            baseFile.setPart(myFile.getPart());
            // send received signal
            sendReceived();
            // The last part of the current file closes it; the next file opens on its own part 1.
            if (myFile.getPart() == myFile.getParts()) {
                closeStream();
            }
            // finished reception of this file or directory
            if (totalReceivedSize == totalSize) {
                if (!VersionUtils.isGoVersion(context)) {
                    MessageManager.getInstance().addReceivedFile(baseFile);
                }
                showFinishedNotification();
            }
        } catch (Throwable ex) {
            MyLog.e(className, "receivedData", ex);
            onError();
        }
    }

    /**
     * Close errors are ignored; nulling the field lets receivedData open the next file and makes
     * repeated calls harmless.
     */
    private void closeStream() {
        try {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * At most one acknowledgement per 20 s: after a send at t=0, parts at 5 s and 19 s send
     * nothing, and the first part after 20 s sends again. The timestamp advances for V2 peers too,
     * but only other peers get the message.
     */
    private void sendReceived() throws Exception {
        if (lastSendReceivedDate == null || (lastSendReceivedDate.getTime() + 20 * 1000) < (new Date().getTime())) {
            lastSendReceivedDate = new Date();
            if (isNotV2) {
                byte[] xml = new FileReceivedXML(baseFile, baseFile.getDeviceId(), context).get();
                Utils.sendMessage(xml, baseFile.getReceiverIp());
            }
        }
    }

    /**
     * Joins the part's relative path under basePath, verifies that both the directory and the
     * final file lie inside the type's root directory, creates the directories and replaces any
     * existing file of that name.
     */
    private void setSaveFile(MyFile myFile) throws Exception {
        // Backslashes become slashes so Windows-style paths resolve as subdirectories.
        String temp = ReplaceText.replace(myFile.getPath(), "\\", "/");
        String fullPath = basePath.getAbsolutePath() + "/" + temp;
        File rootDir = new File(Utils.getBasePathByType(baseFile.getFileName(), !Miscellaneous.isEmpty(baseFile.getPhoneNumber()), context));
        File saveDir = new File(fullPath);
        // The directory may equal the root (allowSame true), e.g. for an empty relative path.
        if (!isInside(rootDir, saveDir, true)) {
            throw new Exception("Invalid path " + myFile.getPath());
        }
        saveDir.mkdirs();
        String saveFileName = myFile.getFileName();
        // When both names end in .apk but differ, the name from the transfer request is used for
        // the saved file.
        if (myFile.getFileName().endsWith(".apk") && baseFile.getFileName() != null && baseFile.getFileName().endsWith(".apk")) {
            if (!myFile.getFileName().equals(baseFile.getFileName())) {
                saveFileName = baseFile.getFileName();
            }
        }
        File saveFile = new File(fullPath, saveFileName);
        // The file must lie strictly below the root, so a name resolving to the root or outside
        // it, such as "../x", is refused.
        if (!isInside(rootDir, saveFile, false)) {
            throw new Exception("Invalid file name " + saveFileName);
        }
        saveFile.delete();
        outputStream = new FileOutputStream(saveFile);
        // Restarts V2 part numbering, so the new file's first expected part is 1.
        lastReceivedPart = 0;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
     * before startsWith so a sibling like "/data/recv2" is not inside "/data/recv". IOException
     * from getCanonicalPath propagates to receivedData's handler.
     */
    private static boolean isInside(File root, File file, boolean allowSame) throws IOException {
        String rootPath = root.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(rootPath)) {
            return allowSame;
        }
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Common end of every path (done, error, reject, cancel, timeout): stops writes and the
     * watchdog, removes this receiver from the manager, which requests a media scan and releases
     * the keep-alive, and closes the stream. It may run twice, e.g. onError reaches it through
     * sendReject and showOnErrorNotification.
     */
    private void finished() {
        keepReceiving = false;
        stayInLoop = false;
        FileReceiverManager.getInstance().remove(baseFile.getFileId());
        closeStream();
    }

    /**
     * Rejects through the manager first, which tells the sender and finishes, then shows the error
     * notification.
     */
    public void onError() {
        FileReceiverManager.getInstance().reject(baseFile.getFileId());
        showOnErrorNotification();
    }

    public void run() {
        // Auto-accept retries every 100 ms until the manager finds this receiver in its map.
        if (DeviceManager.getInstance().isAutoFileIn(baseFile.getDeviceId()) || VersionUtils.isGoVersion(context)) {
            while (!FileReceiverManager.getInstance().accept(baseFile.getFileId())) {
                try {
                    Thread.sleep(100);
                } catch (Throwable ex) {
                }
            }
        }
        // wait for files
        if (isNotV2) {
            // The loop ends when finished() clears stayInLoop, at the latest one sleep period
            // later.
            while (stayInLoop) {
                try {
                    Thread.sleep(receiveSleep);
                    // Stalled after more than 40 s without a part; with the 10 s poll the timeout
                    // is noticed 40 to 50 s after the last part. stayInLoop is checked again
                    // because the transfer may have ended during the sleep.
                    if (stayInLoop && (lastReceiveDate.getTime() + maxReceiveWait) < (new Date().getTime())) {
                        // <timeout/>
                        String title = MyResources.getString("receiving_file_timeout_title", context);
                        String text;
                        // A null file name means a directory, so its path is shown instead.
                        if (baseFile.getFileName() == null) {
                            text = MyResources.getString("receiving_dir_timeout_text", context);
                            text = ReplaceText.replace(text, "$2", baseFile.getPath());
                        } else {
                            text = MyResources.getString("receiving_file_timeout_text", context);
                            text = ReplaceText.replace(text, "$2", baseFile.getFileName());
                        }
                        text = ReplaceText.replace(text, "$1", baseFile.getDeviceName());
                        String ticker = text;
                        // Called before the notification, so no further parts are written once the
                        // timeout is reported.
                        finished();
                        Utils.showFileNotification(context, title, text, ticker, baseFile.getFileId(), notificationId, false, true, -1, -1, null, null, true, null, startTime);
                        return;
                    }
                } catch (Throwable ex) {
                    // Errors, including an interrupted sleep, are logged and the loop continues.
                    MyLog.e(className, "run", ex);
                }
            }
        }
    }

}
