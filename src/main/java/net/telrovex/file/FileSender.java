/*
 * Sends one file, a folder tree or an input stream to another device over the network and reports
 * progress through notifications. doIt collects the readable files and the transfer metadata, then
 * inQueue waits for a slot in FileSenderManager's queue, sends a request message and starts run()
 * as a watchdog thread. send() then streams each file to the receiver in packets of up to 245760
 * bytes through a Sender. With receivers that VersionUtils.isNotV2 reports as not V2, the transfer
 * times out unless receiverAlive() is called at least every 40 seconds; with other receivers each
 * packet waits for a one-byte reply, and errors lead to a reconnect and a re-send of recent
 * packets. finished() is the common stop: it clears keepSending and stayInLoop, which the queue
 * loop, the send loop and the watchdog all check.
 */
package net.telrovex.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.fenletix.file.FileUtils;
import net.fenletix.file.ReadStream;
import net.fenletix.text.ReplaceText;
import net.fenletix.text.TextUtils;
import net.fenletix.utils.Miscellaneous;
import net.fenletix.utils.MyLog;
import net.fenletix.utils.TimeoutException;
import net.fenletix.various.MyInfo;
import net.fenletix.various.MyResources;
import net.telrovex.device.DeviceManager;
import net.telrovex.message.MessageManager;
import net.telrovex.network.Sender;
import net.telrovex.utils.Utils;
import net.telrovex.utils.VersionUtils;
import net.telrovex.xml.FileCanceledXML;
import net.telrovex.xml.FileSendXML;
import net.telrovex.xml.FileXML;
import net.telrovex.utils.Constants;

/**
 * One instance handles one transfer, and its fields are shared by the queue thread, the send
 * thread and the watchdog thread that runs this Runnable.
 */
public final class FileSender implements Runnable {

  private final String className = FileSender.class.getName();
  private Context context;
  /**
   * Walked by send(); doIt sets it only when the file set is not empty.
   */
  private Iterator<File> iteratorFiles;
  private Collection<File> files;
  private boolean isMultiSend;
  private String messageId;
  private File file;
  /**
   * Metadata of the whole transfer, used for the request and the notifications; for a folder
   * fileName is null and path holds the folder's last name segment.
   */
  private MyFile file2Send;
  /**
   * Metadata of the file being sent now, rebuilt for each file; its part number and data change
   * with every packet.
   */
  private MyFile currentMyFile;
  private boolean stayInLoop = true;
  private Date lastAliveDate;
  private Date startTime;
  /**
   * run() checks every 10 s whether the last receiverAlive() is older than maxSendWait.
   */
  private final long checkAliveSleep = 10000;
  private final long queueSleep = 1000;
  private final long TIMEOUT_RETRIEVING_FILES = 30 * 1000;
  /**
   * 60 * 4096 = 245760 bytes per packet, which is also the divisor for the part count.
   */
  private final int MAX_BYTES_2_READ = 60 * 4096;
  /**
   * Also sets the Sender timeout in send(), to 40000 + 10000 = 50000 ms.
   */
  static final long maxSendWait = 40000;
  private int notificationId = -1;
  /**
   * Last percentage text shown, so showNotification can skip updates that would show the same
   * number.
   */
  private String progressTextSentinel;
  private File currentFile;
  private int currentElement = 0;
  private InputStream currentInputStream;
  /**
   * Bytes sent so far over all files; compared with totalSize for the percentage.
   */
  private double totalSendedSize = -1;
  private double totalSize = -1;
  private String uriFileName;
  private String uriFileSize;
  /**
   * Non-null only in stream mode while no temp copy was made; send() then reads it instead of
   * opening currentFile.
   */
  private InputStream uriInputStream;
  private boolean keepSending = true;
  private String indexProgress;
  private boolean isFinished = false;
  private Date lastProgressUpdate = new Date();
  /**
   * Stays true until doIt asks VersionUtils; false turns on one-byte replies, packet saving and
   * re-sending, and turns off the watchdog.
   */
  private boolean isNotV2 = true;
  private final int MAX_ERRORS = 50;
  /**
   * How many recent packets are kept for re-sending; past 20 the oldest is dropped.
   */
  private final int MAX_PREVIOUS_2_SAVE = 20;
  private final long SLEEP_AFTER_ERROR = 1000;
  private Sender sender = null;
  private String receiverDeviceId;
  /**
   * Set only when stream data was copied to a temp file; send() deletes that file and its folder
   * at the end.
   */
  private String tempFileFolder;

  /**
   * Works in three modes: a folder (path set, fileName null), a plain file (fileName, possibly
   * renamed from base.apk) or, with file null, a stream with the given name and size. It ends by
   * reporting an empty set, reporting a timeout, or queueing the transfer.
   */
  public void doIt(final String fileId, final File file, final InputStream is, final String uriFileName, final String uriFileSize, final String deviceId, final String messageId, final boolean isMultiSend, final Context context, final int elementIndex, final int numberOfElements) {
    String fileName = null;
    String path = "";
    this.file = file;
    this.context = context;
    this.messageId = messageId;
    this.isMultiSend = isMultiSend;
    receiverDeviceId = deviceId;
    // Only for more than one element; elementIndex 2 of 5 gives the suffix " (2/5)".
    if (numberOfElements > 1)
      indexProgress = " (" + elementIndex + "/" + numberOfElements + ")";
    if (file != null) {
      if (file.isDirectory()) {
        path = file.getAbsolutePath();
        // Keeps the text after the last slash, so "/sdcard/Pictures/Trip" becomes "Trip".
        path = path.substring(path.lastIndexOf("/") + 1);
      }
      else
        fileName = getFileName4BaseApk(file.getName(), file.toString());
    }
    else {
      uriInputStream = is;
      fileName = uriFileName;
      this.uriFileName = uriFileName;
      this.uriFileSize = uriFileSize;
    }

    file2Send = new MyFile();
    file2Send.setFileId(fileId);
    file2Send.setPath(path);
    file2Send.setFileName(fileName);
    file2Send.setDeviceId(deviceId);
    file2Send.setDeviceName(DeviceManager.getInstance().getDeviceName(deviceId));
    file2Send.setReceiverIp(DeviceManager.getInstance().getIp(deviceId));
    isNotV2 = VersionUtils.isNotV2(deviceId);
    try {
      setFiles();
      // Empty for a folder with no readable files, an unreadable single file or a failed stream
      // copy; this notification uses id 1.
      if (files.isEmpty()) {
        finished();
        String title = MyResources.getString("sending_file_title", context);
        String desc = MyResources.getString("file_sending_no_files_in_dir", context);
        if (file != null)
          desc += " (" + file.getAbsolutePath() + ")";
        Utils.showFileNotification(context, title, desc, desc, file2Send.getFileId(), 1, true, true, -1, -1, null, null, true, receiverDeviceId, startTime);
      }
      else {
        iteratorFiles = files.iterator();
        inQueue();
      }
    }
    catch (TimeoutException te) {
      finished();
      String title = MyResources.getString("sending_file_title", context);
      String desc = MyResources.getString("file_retrieving_timeout", context);
      Utils.showFileNotification(context, title, desc, desc, file2Send.getFileId(), 2, true, true, -1, -1, null, null, true, receiverDeviceId, startTime);
    }
    catch (Throwable t) {
      // Other failures are only logged; the transfer is neither queued nor marked finished.
      MyLog.e(className, "constructor", t);
      MyLog.notification(className, "constructor", context, t);
    }
  }

  /**
   * Overload for a file or folder, with no stream, name or size.
   */
  public void doIt(final String fileId, final File file, final String deviceId, final String messageId, final boolean isMultiSend, final Context context, final int elementIndex, final int numberOfElements) {
    doIt(fileId, file, null, null, null, deviceId, messageId, isMultiSend, context, elementIndex, numberOfElements);
  }

  /**
   * Synchronized because the queue thread and the send thread both call it. With both sizes at -1
   * it shows the notification without numbers; otherwise the percentage is capped at 100 and shown
   * only when its text changes or the refresh interval has passed, so 491520 of 983040 bytes gives
   * "50". The returned id is kept and passed back so later calls reuse it.
   */
  private synchronized void showNotification(boolean inQueue, double currentSize, double totalSize) {
    String title = MyResources.getString("sending_file_title", context);
    String desc = MyResources.getString("sending_file_text", context);
    if (file2Send.getFileName() == null)
      desc = ReplaceText.replace(desc, "$1", file2Send.getPath());
    else
      desc = ReplaceText.replace(desc, "$1", file2Send.getFileName());
    desc = ReplaceText.replace(desc, "$2", file2Send.getDeviceName());
    if (indexProgress != null)
      desc += indexProgress;
    // originalDesc2 never gets the queue suffix, while originalDesc gets it when inQueue is true;
    // every call in this class passes false, so the two are equal.
    String originalDesc2 = desc;
    String originalDesc = desc;
    if (inQueue) {
      desc += " (" + MyResources.getString("sending_file_in_queue", context) + ")";
      originalDesc = desc;
    }
    if (currentSize == -1 && totalSize == -1) {
      notificationId = Utils.showFileNotification(context, title, originalDesc2, originalDesc, file2Send.getFileId(), notificationId, true, false, currentSize, totalSize, null, null, false, receiverDeviceId, startTime);
    }
    else {
      String sentPercentage = new DecimalFormat("0").format(Math.min(currentSize * 100 / totalSize, 100));
      Date now = new Date();
      if (!sentPercentage.equals(progressTextSentinel) || now.getTime() - lastProgressUpdate.getTime() >= Constants.notificationRefreshInterval) {
        lastProgressUpdate = now;
        progressTextSentinel = sentPercentage;
        notificationId = Utils.showFileNotification(context, title, originalDesc2, originalDesc, file2Send.getFileId(), notificationId, true, false, currentSize, totalSize, null, null, false, receiverDeviceId, startTime);
      }
    }
  }

  /**
   * Reuses notificationId, the id of the progress notification, and marks the transfer finished
   * first.
   */
  private void showFinishedNotification() {
    finished();
    String title = MyResources.getString("sending_file_title", context);
    String desc = MyResources.getString("sending_file_finished_text", context);
    if (file2Send.getFileName() == null)
      desc = ReplaceText.replace(desc, "$1", file2Send.getPath());
    else
      desc = ReplaceText.replace(desc, "$1", file2Send.getFileName());
    desc = ReplaceText.replace(desc, "$2", file2Send.getDeviceName());
    if (indexProgress != null)
      desc += indexProgress;
    Utils.showFileNotification(context, title, desc, desc, file2Send.getFileId(), notificationId, true, true, -1, -1, null, null, false, receiverDeviceId, startTime);
  }

  /**
   * Like showFinishedNotification, but also passes the file's absolute path when there is a file.
   */
  private void showOnErrorNotification() {
    finished();
    String title = MyResources.getString("sending_file_title", context);
    String desc = MyResources.getString("sending_file_onerror_text", context);
    if (file2Send.getFileName() == null)
      desc = ReplaceText.replace(desc, "$1", file2Send.getPath());
    else
      desc = ReplaceText.replace(desc, "$1", file2Send.getFileName());
    desc = ReplaceText.replace(desc, "$2", file2Send.getDeviceName());
    if (indexProgress != null)
      desc += indexProgress;
    if (file != null)
      Utils.showFileNotification(context, title, desc, desc, file2Send.getFileId(), notificationId, true, true, -1, -1, file.getAbsolutePath(), null, true, receiverDeviceId, startTime);
    else
      Utils.showFileNotification(context, title, desc, desc, file2Send.getFileId(), notificationId, true, true, -1, -1, null, null, true, receiverDeviceId, startTime);
  }

  /**
   * Fills files, the sizes and totalSize for the chosen mode. In stream mode files holds a File
   * under the internal path named after the stream; while uriInputStream stays non-null, send()
   * uses that File only for its name and length and reads the stream.
   */
  private void setFiles() throws TimeoutException {
    if (file != null) {
      if (!file.isDirectory()) {
        double fs = file.length();
        file2Send.setSize(fs);
        file2Send.setTotalSize(-1);
        files = new HashSet<>();
        // An unreadable file leaves the set empty, which doIt reports.
        if (file.canRead())
          files.add(file);
      }
      else {
        // Can throw TimeoutException after 30 s, which doIt catches.
        files = FileUtils.getAllFiles(file, new Date(), TIMEOUT_RETRIEVING_FILES);
        for (Iterator<File> it=files.iterator(); it.hasNext(); ) {
          File currentFile = it.next();
          if (!currentFile.canRead())
            it.remove();
        }
        file2Send.setSize(-1);
        file2Send.setTotalSize(FileUtils.getTotalSize(files));
      }
      file2Send.setElements(files.size());
      // One of the two sizes is -1, so max picks the real one: a 5000-byte file gives max(5000,
      // -1) = 5000.
      totalSize = Math.max(file2Send.getSize(), file2Send.getTotalSize());
    }
    else {
      File uriFile = new File(FileUtils.getInternalPath(), uriFileName);
      files = new HashSet<File>();
      files.add(uriFile);
      try {
        // A size that is missing or doesn't parse makes Double.parseDouble throw, which leads to
        // the copy below.
        file2Send.setSize(Double.parseDouble(uriFileSize));
      } catch (Throwable t) {
        // Size unknown: copy the data to a temporary file.
        uriToTempFile();
      }
      file2Send.setTotalSize(-1);
      // Keeps the parsed size, or the temp file's length when uriToTempFile succeeded.
      totalSize = file2Send.getSize();
    }
  }

  /**
   * After the copy, uriInputStream is null, so send() reads the temp file like any other file. On
   * failure the error is logged and files is left empty, so nothing is sent.
   */
  private void uriToTempFile() {
    try {
      inputStreamToFile(uriInputStream);
      uriInputStream.close();
      uriInputStream = null;
      file2Send.setSize(file.length());
      file2Send.setTotalSize(-1);
      files = new HashSet<>();
      files.add(file);
    }
    catch (Throwable t) {
      MyLog.e(className, "uriToTempFile", t);
      files = new HashSet<>();
    }
  }

  /**
   * Writes the stream, 1024 bytes at a time, into a new folder under Downloads named by a unique
   * id, and replaces file with the new File, so later steps treat it as a plain file. The output
   * is closed even on failure; the input stream is left for the caller to close.
   */
  private void inputStreamToFile(InputStream inputStream) throws IOException {
    OutputStream out = null;
    try {
      tempFileFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + Utils.getUniqueFileId();
      new File(tempFileFolder).mkdirs();
      file = new File(tempFileFolder, file2Send.getFileName());
      out = new FileOutputStream(file);
      byte[] buffer = new byte[1024];
      int read;
      while ((read = inputStream.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    } finally {
      if (out != null) {
        out.close();
      }
    }
  }

  /**
   * Only a name of exactly "base.apk" is changed, to the name of its parent folder cut at the
   * first dash. For "/data/app/com.example.app-1/base.apk" the loop moves appNameStartIndex to the
   * slash before "com", and the result is "com.example.app.apk". Any other name, or any exception,
   * returns fileName unchanged.
   */
  private String getFileName4BaseApk(String fileName, String path) {
    String result = fileName;
    try {
      if (fileName != null && "base.apk".equals(fileName)) {
        int appNameStartIndex = -1;
        int appNameEndIndex;
        int i = 0;
        int lastIndexOfSlash = path.lastIndexOf("/");
        while (true) {
          i++;
          // Stops after 100 steps; the exception is caught below, so the name stays "base.apk".
          if (i > 100) {
            throw new Exception();
          }
          appNameEndIndex = path.indexOf("/", appNameStartIndex + 1);
          // Moves to the next slash as long as it lies before the last one.
          if (appNameEndIndex != -1 && appNameEndIndex < lastIndexOfSlash) {
            appNameStartIndex = appNameEndIndex;
            continue;
          }
          // No parent folder to use, for example "base.apk" or "/base.apk".
          if (appNameStartIndex == -1 || lastIndexOfSlash == -1 || appNameStartIndex >= lastIndexOfSlash)
            break;
          appNameEndIndex = lastIndexOfSlash;
          int dashIndex = path.indexOf("-", appNameStartIndex + 1);
          if (dashIndex != -1)
            appNameEndIndex = dashIndex;
          result = path.substring(appNameStartIndex + 1, appNameEndIndex) + ".apk";
          break;
        }
      }
    } catch (Throwable t) {
      MyLog.e(className, "getFileName4BaseApk", t);
    }

    return result;
  }

  /**
   * Runs on its own thread so doIt returns at once. It waits for a queue slot, then sends the
   * request and starts the watchdog; send() is not started here.
   */
  private void inQueue() {
    final FileSender instance = this;
    new Thread() {
      public void run() {
        try {
          if (!FileSenderManager.getInstance().addInQueue(file2Send.getFileId())) {
            String info = "\"" + (file2Send.getFileName() == null ? file2Send.getPath() : file2Send.getFileName());
            MyInfo.showToast4Looper(info + "\" " + MyResources.getString("sending_file_in_queue", context), context);
            // Polls every queueSleep (1 s) until the manager accepts the id or finished() clears
            // stayInLoop.
            while (stayInLoop && !FileSenderManager.getInstance().addInQueue(file2Send.getFileId()))
              try {
                Thread.sleep(queueSleep);
              } catch (Throwable e) {
              }
          }
          if (stayInLoop) {
            showNotification(false, -1, -1);
            // Lets the first progress update be shown at once.
            lastProgressUpdate = new Date(lastProgressUpdate.getTime() - 2000);
            if (!VersionUtils.isGoVersion(context))
              MessageManager.getInstance().addSendFile(file2Send, file, messageId, isMultiSend);
            sendRequest();
            // Starts run(), the watchdog, on its own thread.
            new Thread(instance).start();
          }
        }
        catch (Throwable t) {
          MyLog.e(className, "inQueue", t);
          // Reports the error only if the transfer has not been stopped already.
          if (stayInLoop)
            onError();
        }
      }
    }.start();
  }

  /**
   * Sends the FileXML request only when the device is online; otherwise it ends the transfer with
   * an offline notification.
   */
  private void sendRequest() throws Exception {
    if (DeviceManager.getInstance().isDeviceOnline(file2Send.getDeviceId()))
      Utils.sendMessage(new FileXML(file2Send, file2Send.getDeviceId(), context).get(), file2Send.getReceiverIp());
    else
      receiverOffline();
  }

  private void receiverOffline() {
    finished();
    String title = MyResources.getString("sending_file_title", context);
    String msg = MyResources.getString("sending_file_offline", context);
    String desc = MyResources.getString("sending_file_device_offline", context);
    desc = ReplaceText.replace(desc, "$1", file2Send.getDeviceName());
    if (file != null)
      Utils.showFileNotification(context, title, msg, desc, file2Send.getFileId(), notificationId, true, true, -1, -1, file.getAbsolutePath(), null, true, receiverDeviceId, startTime);
    else
      Utils.showFileNotification(context, title, msg, desc, file2Send.getFileId(), notificationId, true, true, -1, -1, null, null, true, receiverDeviceId, startTime);
  }

  /**
   * Ends the transfer and shows that the receiver cancelled it.
   */
  public void cancelledByReceiver() {
    finished();
    String title = MyResources.getString("sending_file_title", context);
    String msg = MyResources.getString("sending_file_rejected", context);
    String desc = MyResources.getString("sending_file_cancelled_receiver", context);
    desc = ReplaceText.replace(desc, "$1", file2Send.getDeviceName());
    Utils.showFileNotification(context, title, msg, desc, file2Send.getFileId(), notificationId, true, true, -1, -1, null, null, true, receiverDeviceId, startTime);
  }

  /**
   * Stops locally first, then sends FileCanceledXML; if that send throws, the exception reaches
   * the caller after the transfer has already finished.
   */
  public void cancelledBySender() throws Exception {
    finished();
    Utils.sendMessage(new FileCanceledXML(file2Send, file2Send.getDeviceId(), context).get(), file2Send.getReceiverIp());
  }

  /**
   * Runs on its own thread. It sends the files one after another while the device stays online and
   * keepSending holds, then shows the finished notification only if the loop ran to its end.
   */
  public void send() {
    new Thread() {
      @Override
      public void run() {
        startTime = new Date();
        try {
          // Resets the watchdog clock so the time spent before send() doesn't count.
          receiverAlive();
          sender = new Sender(file2Send.getReceiverIp());
          sender.setTimeout((int) maxSendWait + 10000);
          boolean transferOK = true;
          while (iteratorFiles.hasNext()) {
            if (DeviceManager.getInstance().isDeviceOnline(file2Send.getDeviceId())) {
              // keepSending is cleared by finished(), so a stop partway through a folder ends the
              // loop without the finished notification.
              if (keepSending) {
                currentFile = iteratorFiles.next();
                if (uriInputStream != null)
                  currentInputStream = uriInputStream;
                else
                  currentInputStream = new FileInputStream(currentFile);
                currentElement++;
                currentMyFile = new MyFile();
                currentMyFile.setFileId(file2Send.getFileId());
                String subpath = file2Send.getPath();
                // Only in folder mode is path non-empty; the text from getSubstring, without its
                // first character and with a trailing slash, becomes the relative folder sent with
                // each file.
                if (!Miscellaneous.isEmpty(subpath)) {
                  subpath = TextUtils.getSubstring(currentFile.getParent(), subpath, null);
                  if (!Miscellaneous.isEmpty(subpath))
                    subpath = subpath.substring(1) + "/";
                }
                currentMyFile.setPath(subpath);
                currentMyFile.setFileName(currentFile.getName());
                currentMyFile.setSize(currentFile.length());
                currentMyFile.setElements(files.size());
                currentMyFile.setElement(currentElement);
                currentMyFile.setPart(0);
                // Part count is ceil(size / 245760): 1000000 bytes gives 4.07, rounded up to 5
                // parts. Stream mode uses the announced size.
                if (uriInputStream != null)
                  currentMyFile.setParts(Math.round(Math.ceil(new Double(file2Send.getSize()) / (double) MAX_BYTES_2_READ)));
                else
                  currentMyFile.setParts(Math.round(Math.ceil(new Double(currentFile.length()) / (double) MAX_BYTES_2_READ)));
                sendFile();
              }
              else {
                transferOK = false;
                break;
              }
            }
            else {
              transferOK = false;
              receiverOffline();
              break;
            }
          }
          if (transferOK && keepSending) {
            if (!VersionUtils.isGoVersion(context))
              MessageManager.getInstance().fileSend(messageId);
            showFinishedNotification();
          }

        }
        catch (Throwable t) {
          MyLog.e(className, "send", t);
          onError();
        }
        finally {
          try {
            // Cleanup waits 60 s after every outcome (success, stop or error) before closing the
            // Sender and the stream and deleting any temp file.
            Thread.sleep(60000);
          } catch (Throwable e) {
          }
          if (sender != null)
            sender.close();
          try {
            if (currentInputStream != null) {
              currentInputStream.close();
              currentInputStream = null;
            }
          } catch (Throwable e) {
          }
          if (tempFileFolder != null) {
            File f = new File(tempFileFolder, file2Send.getFileName());
            f.delete();
            // Removes the unique temp folder once its file is gone.
            f.getParentFile().delete();
          }
        }
      }
    }.start();
  }

  /**
   * Sends currentInputStream as up to getParts() packets, each a FileSendXML holding the part
   * number and data. The stream is closed in the finally block however the loop ends.
   */
  private void sendFile() throws Exception {
    try {
      int currentNumberOfErrors = 0;
      List<byte[]> previousFilePackets = new ArrayList<>();
      // r counts parts; the loop also stops when keepSending is cleared or the stream runs out.
      for (int r = 0; r < currentMyFile.getParts() && keepSending; ) {
        byte[] buffer = ReadStream.getData(currentInputStream, MAX_BYTES_2_READ);
        if (buffer != null && buffer.length > 0) {
          try {
            currentMyFile.setPart(currentMyFile.getPart() + 1);
            currentMyFile.setData(buffer);
            byte[] data = new FileSendXML(currentMyFile, file2Send.getDeviceId(), context).get();
            if (!isNotV2) {
              // The packet is saved before sendSync, so a packet that fails is among those sent
              // again.
              previousFilePackets.add(data);
              if (previousFilePackets.size() > MAX_PREVIOUS_2_SAVE) {
                previousFilePackets.remove(0);
              }
            }
            sender.sendSync(data);
            if (!isNotV2)
              sender.readSync(1);
            totalSendedSize += buffer.length;
            if (keepSending)
              showNotification(false, totalSendedSize, totalSize);
            r++;
          } catch (Throwable t) {
            // Errors are rethrown at once unless isNotV2 is false; then up to MAX_ERRORS
            // recoveries per file are allowed before rethrowing.
            if (!isNotV2 && currentNumberOfErrors < MAX_ERRORS) {
              currentNumberOfErrors++;
              // Some data may have been lost: re-send the last saved packets.
              resendLastParts(previousFilePackets);
              previousFilePackets = new ArrayList<>();
              // Counts the failed part as done, since resendLastParts has already sent it again.
              r++;
              continue;
            }
            throw t;
          }
        }
        else {
          // The stream ended before the expected number of parts: currentFile is cleared and this
          // file ends.
          if (buffer == null || buffer.length == 0)
            currentFile = null;
          break;
        }
      }
    } finally {
      try {
        if (currentInputStream != null) {
          currentInputStream.close();
          currentInputStream = null;
        }
      } catch (Throwable e) {
      }
    }
  }

  /**
   * Wakes the device, waits 1 s, replaces the Sender with a new connection and sends the saved
   * packets again in order, each waiting for its one-byte reply.
   */
  private void resendLastParts(List<byte[]> previousFilePackets) throws Exception {
    Utils.wakeUp(context);
    try {
      Thread.sleep(SLEEP_AFTER_ERROR);
    }
    catch (Throwable t) {
    }
    if (sender != null)
      sender.close();
    // Up to MAX_ERRORS connection tries, 5 s apart; the first one where initSync succeeds ends the
    // loop.
    for (int r = 0; r < MAX_ERRORS; r ++) {
      try {
        sender = new Sender(file2Send.getReceiverIp());
        sender.initSync();
        break;
      }
      catch (Throwable t) {
        try {
          Thread.sleep(SLEEP_AFTER_ERROR * 5);
        } catch (Throwable te) {
        }
        if (sender != null) {
          sender.close();
          sender = null;
        }
      }
    }
    for (int i=0; i<previousFilePackets.size(); i ++) {
      // Reset whenever the loop moves on to the next packet.
      int currentNumberOfErrors = 0;
      while (true) {
        try {
          sender.sendSync(previousFilePackets.get(i));
          sender.readSync(1);
          break;
        } catch (Throwable t) {
          try {
            Thread.sleep(SLEEP_AFTER_ERROR * 5);
          } catch (Throwable te) {
          }
          currentNumberOfErrors++;
          // Steps back one packet and re-sends from there.
          i = Math.max(i - 1, 0);
          // After MAX_ERRORS failures in a row at one place in the list, the error goes up to
          // sendFile.
          if (currentNumberOfErrors == MAX_ERRORS)
            throw t;
        }
      }
    }
  }

  /**
   * Resets the watchdog clock; send() calls it at start, and a call at least every maxSendWait
   * keeps run() from timing out.
   */
  public void receiverAlive() {
    lastAliveDate = new Date();
  }

  /**
   * Common stop for every outcome: clearing keepSending and stayInLoop ends the queue loop, the
   * send loop and the watchdog, and the id is removed from FileSenderManager.
   */
  private void finished() {
    MyInfo.cancelToast();
    keepSending = false;
    stayInLoop = false;
    FileSenderManager.getInstance().remove(file2Send.getFileId());
    try {
      if (currentInputStream != null) {
        currentInputStream.close();
        currentInputStream = null;
      }
    }
    catch (Throwable t) {
    }
    isFinished = true;
  }

  public boolean isFinished() {
    return isFinished;
  }

  /**
   * Ends the transfer and shows the error notification.
   */
  private void onError() {
    showOnErrorNotification();
  }

  /**
   * Watchdog started by inQueue, only for transfers where isNotV2 is true.
   */
  @Override
  public void run() {
    lastAliveDate = new Date();
    // Other receivers confirm each packet themselves, so no watchdog is needed.
    if (!isNotV2)
      return;
    while (stayInLoop) {
      try {
        Thread.sleep(checkAliveSleep);
        long now = new Date().getTime();
        // With the last alive time at 0, the check at 40 s fails (40000 is not < 40000) and the
        // one at 50 s times out.
        if (stayInLoop && lastAliveDate.getTime() + maxSendWait < now) {
          String title = MyResources.getString("sending_file_timeout_title", context);
          String desc = null;
          if (file2Send.getFileName() == null) {
            desc = MyResources.getString("sending_dir_timeout_text", context);
            // For a folder, $2 is the folder name kept in path.
            desc = ReplaceText.replace(desc, "$2", file2Send.getPath());
          }
          else {
            desc = MyResources.getString("sending_file_timeout_text", context);
            desc = ReplaceText.replace(desc, "$2", file2Send.getFileName());
          }
          desc = ReplaceText.replace(desc, "$1", file2Send.getDeviceName());
          finished();
          if (file != null)
            Utils.showFileNotification(context, title, desc, desc, file2Send.getFileId(), notificationId, true, true, -1, -1, file.getAbsolutePath(), null, true, receiverDeviceId, startTime);
          else
            Utils.showFileNotification(context, title, desc, desc, file2Send.getFileId(), notificationId, true, true, -1, -1, null, null, true, receiverDeviceId, startTime);
          break;
        }
      }
      catch (Throwable t) {
        // Errors are logged and checking continues until stayInLoop is cleared.
        MyLog.e(className, "run", t);
      }
    }
  }
}
