/*
 * Singleton registry of active FileReceiver objects keyed by file id, through which network
 * handlers and UI actions reach a transfer. Every method holds the synchronizeReceivers lock, so
 * events for all transfers are handled one at a time. Receivers call back into remove() from
 * inside these calls, which works because Java monitors are reentrant. Events for unknown ids are
 * ignored.
 */
package net.telrovex.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;

import net.fenletix.utils.MyLog;
import net.telrovex.device.DeviceManager;
import net.telrovex.keepalive.KeepAliveManager;
import net.telrovex.setting.SettingManager;
import net.telrovex.utils.VersionUtils;

/**
 * Singleton class
 */
public final class FileReceiverManager {

    private static final FileReceiverManager instance = new FileReceiverManager();
    private final String className = FileReceiverManager.class.getName();
    /**
     * Set through setContext before request or remove, since new receivers, keep-alive and
     * media-scan broadcasts use it.
     */
    private Context context;
    private StringBuilder synchronizeReceivers = new StringBuilder(); // used as lock
    private HashMap<String, FileReceiver> receivers = new HashMap<String, FileReceiver>(); // key=fileId
    private StringBuilder toSynchronize = new StringBuilder();

    private FileReceiverManager() {
    }

    public static FileReceiverManager getInstance() {
        return FileReceiverManager.instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Registers a receiver when the device is authorized, or files from all are allowed and the
     * device is not banned, or in the Go version. E.g. an unbanned unknown device passes only with
     * files-from-all on; an authorized device passes even if banned.
     */
    public void request(MyFile myFile) {
        synchronized (synchronizeReceivers) {
            boolean authorized = DeviceManager.getInstance().isAuthorized(myFile.getDeviceId());
            // need create the receiver because if 'accept' it must exist
            if (((SettingManager.getInstance().get().isFilesFromAll() || authorized) && (authorized || !DeviceManager.getInstance().isBanned(myFile.getDeviceId()))) || VersionUtils.isGoVersion(context)) {
                // The receiver's thread starts inside this constructor while the lock is held, so
                // its accept calls wait until the put below has run.
                FileReceiver fileReceiver = new FileReceiver(myFile, context);
                receivers.put(myFile.getFileId(), fileReceiver);
            }
        }
    }

    /**
     * Returns true whenever a receiver exists for the id, even if sending the acceptance throws,
     * since the flag is set first; run() keeps retrying while it gets false. Each accepted
     * transfer adds one keep-alive holder.
     */
    public boolean accept(String fileId) {
        synchronized (synchronizeReceivers) {
            boolean accept = false;
            try {
                FileReceiver fileReceiver = receivers.get(fileId);
                if (fileReceiver != null) {
                    accept = true;
                    fileReceiver.sendAccept();
                    KeepAliveManager.getInstance().add(context);
                }
            } catch (Throwable ex) {
                MyLog.e(className, "accept", ex);
            }
            return accept;
        }
    }

    /**
     * Unknown ids are no-ops; send errors are logged.
     */
    public void reject(String fileId) {
        synchronized (synchronizeReceivers) {
            try {
                FileReceiver fileReceiver = receivers.get(fileId);
                if (fileReceiver != null) {
                    fileReceiver.sendReject();
                }
            } catch (Throwable ex) {
                MyLog.e(className, "reject", ex);
            }
        }
    }

    public void canceled(MyFile myFile) {
        synchronized (synchronizeReceivers) {
            FileReceiver fileReceiver = receivers.get(myFile.getFileId());
            if (fileReceiver != null) {
                fileReceiver.canceled();
            }
        }
    }

    public void receivedData(MyFile myFile) {
        synchronized (synchronizeReceivers) {
            FileReceiver fileReceiver = receivers.get(myFile.getFileId());
            if (fileReceiver != null) {
                fileReceiver.receivedData(myFile);
            }
        }
    }

    public void onError(String fileId) {
        synchronized (synchronizeReceivers) {
            FileReceiver fileReceiver = receivers.get(fileId);
            if (fileReceiver != null) {
                fileReceiver.onError();
            }
        }
    }

    /**
     * Called from FileReceiver.finished(); the map removal makes later calls find nothing, so the
     * media scan runs once per transfer, while the keep-alive release runs on every call.
     */
    public void remove(String fileId) {
        synchronized (synchronizeReceivers) {
            FileReceiver fileReceiver = receivers.remove(fileId);
            if (fileReceiver != null) {
                try {
                    File fileBasePath = fileReceiver.getBasePath();
                    MyFile baseFile = fileReceiver.getBaseFile();
                    if (fileBasePath != null) {
                        // scan the directory
                        Intent i1 = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(fileBasePath));
                        context.sendBroadcast(i1);
                        // scan the file
                        if (baseFile.getFileName() != null) {
                            Intent i2 = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(fileBasePath.getAbsolutePath(), baseFile.getFileName())));
                            context.sendBroadcast(i2);
                        }
                    }
                } catch (Throwable ex) {
                }
            }
            // Runs even when the id was not found.
            KeepAliveManager.getInstance().remove(context);
        }
    }
}
