/*
 * Singleton that creates one FileSender per target address and serializes their sending. Senders
 * are kept in insertion order under the synchronizeSenders lock; a sender may send only when it is
 * first in that order and no other sender is active, and remove() drops it and frees the slot for
 * the next. Accept, reject, cancel and alive messages from receivers reach the sender by file id.
 */
package net.telrovex.file;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;

import net.fenletix.utils.MyLog;
import net.telrovex.keepalive.KeepAliveManager;
import net.telrovex.utils.Utils;

/**
 * Singleton class
 */
public final class FileSenderManager {

    private static final FileSenderManager instance = new FileSenderManager();
    private final String className = FileSenderManager.class.getName();
    private Context context;
    private StringBuilder toSynchronize = new StringBuilder();
    private StringBuilder synchronizeSenders = new StringBuilder(); // used as lock
    private LinkedHashMap<String, FileSender> senders = new LinkedHashMap<String, FileSender>(); // key=fileId
    /**
     * Senders currently granted the slot; addInQueue and the clamp in removeFromQueue keep it at 0
     * or 1.
     */
    private int currentSenders = 0;

    private FileSenderManager() {
    }

    public static FileSenderManager getInstance() {
        return FileSenderManager.instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Starts one transfer per address and returns their ids in ipList order. All share one group
     * id, and partOfGroup is true only for more than one address. A non-null file is sent from
     * disk; otherwise the stream, name and path are used. The outer lock stops concurrent calls
     * from interleaving their entries in the queue.
     */
    public String[] send(final File file, final InputStream stream, final String fileName, final String path, final List<String> ipList, final int maxElements, final int level) {
        String fileIds[] = null;
        synchronized (toSynchronize) {
            fileIds = new String[ipList.size()];
            String groupFileId = Utils.getMessageId();
            boolean partOfGroup = ipList.size() > 1;
            for (int i = 0; i < ipList.size(); i++) {
                // One keep-alive holder per target, released by remove().
                KeepAliveManager.getInstance().add(context);
                String fileId = Utils.getUniqueFileId();
                FileSender fileSender = new FileSender();
                synchronized (synchronizeSenders) {
                    // Registered before doIt starts the sender, so the map and queue order already
                    // contain it.
                    senders.put(fileId, fileSender);
                }
                fileIds[i] = fileId;
                if (file != null) {
                    fileSender.doIt(fileId, file, ipList.get(i), groupFileId, partOfGroup, context, maxElements, level);
                } else {
                    fileSender.doIt(fileId, file, stream, fileName, path, ipList.get(i), groupFileId, partOfGroup, context, maxElements, level);
                }
            }
            return fileIds;
        }
    }

    public String[] send(final File file, final List<String> ipList, final int maxElements, final int level) {
        // Passes no stream, name or path, so only a non-null file takes the disk branch.
        return send(file, null, null, null, ipList, maxElements, level);
    }

    /**
     * Grants the single slot. Example: with A then B queued and nothing active, B gets false and A
     * gets true with the count at 1; after A is removed the count is 0 and B is first. Needs a
     * non-empty map, since next() on an empty key set throws.
     */
    public boolean addInQueue(String fileId) {
        synchronized (synchronizeSenders) {
            boolean send = false;
            if (currentSenders == 0) {
                String nextFileId = senders.keySet().iterator().next();
                // check if it's the first element
                if (nextFileId.equals(fileId)) {
                    currentSenders++;
                    send = true;
                }
            }
            return send;
        }
    }

    private void removeFromQueue() {
        synchronized (synchronizeSenders) {
            currentSenders--;
            // Clamped so a removal without a granted slot cannot push the count below zero.
            if (currentSenders < 0) {
                currentSenders = 0;
            }
        }
    }

    public void accepted(MyFile myFile) {
        synchronized (synchronizeSenders) {
            FileSender fileSender = senders.get(myFile.getFileId());
            if (fileSender != null) {
                fileSender.send();
            }
        }
    }

    public void rejected(MyFile myFile) {
        synchronized (synchronizeSenders) {
            FileSender fileSender = senders.get(myFile.getFileId());
            if (fileSender != null) {
                fileSender.cancelledByReceiver();
            }
        }
    }

    public void cancel(String fileId) {
        synchronized (synchronizeSenders) {
            try {
                FileSender fileSender = senders.get(fileId);
                if (fileSender != null) {
                    fileSender.cancelledBySender();
                }
            } catch (Throwable ex) {
                MyLog.e(className, "cancel", ex);
            }
        }
    }

    public void receiverAlive(MyFile myFile) {
        synchronized (synchronizeSenders) {
            FileSender fileSender = senders.get(myFile.getFileId());
            if (fileSender != null) {
                fileSender.receiverAlive();
            }
        }
    }

    /**
     * Decrements the slot count whether or not this id held the slot, drops the sender and
     * releases one keep-alive holder.
     */
    public void remove(String fileId) {
        synchronized (synchronizeSenders) {
            // must remove anyway
            removeFromQueue();
            senders.remove(fileId);
            KeepAliveManager.getInstance().remove(context);
        }
    }

    /**
     * Returns true only when the id is no longer registered.
     */
    public boolean isFinished(String fileId) {
        boolean finished = false;
        synchronized (synchronizeSenders) {
            FileSender fileSender = senders.get(fileId);
            if (fileSender != null) {
                fileSender.isFinished();
            } else {
                finished = true;
            }
        }
        return finished;
    }
}
