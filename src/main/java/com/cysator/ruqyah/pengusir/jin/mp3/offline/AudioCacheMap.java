/*
 * Holds one cache entry per URI (status, stored flag, file path, value) in a HashMap and
 * serializes the map to a binary stream. put creates missing entries, whereas getItem and the
 * other getters return a detached empty CacheItem, so lookups never add keys. statusListener is
 * notified only when a status actually changes. A path change queues the old file for deletion on
 * an AsyncFileDeleter and reports the result to deleteListener. read and write use the same field
 * order, and merge combines two maps.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/*
    A CacheItem per key (the item's URI). The service changes it on the main thread while
    CacheStatusTask and the loader, saver and updater use it on worker threads, so every access
    is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    // shared placeholder for "no map"
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * statusListener runs inside setStatus while this map's lock is held, on whatever thread
     * called setStatus.
     */
    CacheLoader.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // the entry for key, created when missing
    private CacheItem put(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = put(key);
        // Setting the same status twice notifies only once, for example DOWNLOADED followed by
        // DOWNLOADED.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized CacheItem.Status getStatus(String key) {
        // An unknown key yields the empty item's status without adding the key.
        return getItem(key).status;
    }

    public synchronized void setValue(String key, int value) {
        put(key).value = value;
    }

    public synchronized void setStored(String key, boolean stored) {
        put(key).pinned = stored;
    }

    public synchronized boolean isStored(String key) {
        return getItem(key).pinned;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * A new path replaces the entry's file, so a file still at the old path is deleted and the
     * result reported to deleteListener.
     */
    public synchronized void setPath(final String key, String path) {
        CacheItem item = put(key);
        final String oldPath = item.path;
        // For example, changing the path from "" to "/x.mp3" deletes nothing, as does setting the
        // same path again.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            // The callback reads deleteListener when the delete finishes, not now, so a listener
            // set in the meantime receives the result.
            new AsyncFileDeleter(new AsyncFileDeleter.Callback() {
                @Override
                public void onComplete(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(key, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
        // The new path is recorded at once, before the old file is gone.
        item.path = path;
    }

    // the live entry, or an empty one (not added) when key has none
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored, so changes made to it are lost; use the setters to write.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isLoaded(String key) {
        // True for any key with an entry, even one created only by a setter.
        return items.containsKey(key);
    }

    // the app's folder on external storage, removed with the app
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cysator.ruqyah.pengusir.jin.mp3.offline/files/audio_cache").getAbsolutePath();
    }

    // a new file per download, named after the URL so the notification can show it
    public String generatePath(String key) {
        return new File(getDirectory(), System.currentTimeMillis() + "_" + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    /**
     * Takes the entries of other for keys this map lacks, and those whose file other has stored
     * while this map has not.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Both locks are held, so neither map changes mid-copy. The CacheItem objects are shared,
        // not copied, so later edits through either map affect both.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                CacheItem item = items.get(e.getKey());
                // For example, if this map has key K unstored and other has K stored, other's
                // entry replaces it; if both are stored, this map's entry stays.
                if (item == null || (e.getValue().pinned && !item.pinned)) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    synchronized void read(DataInput in) throws IOException {
        // The format is an int count, then for each entry the key, status name, stored flag, path
        // and value, in the order write uses. A count of 0 or less reads nothing, and entries
        // merge into any already present, overwriting existing keys in place.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = put(in.readUTF());
            // valueOf throws IllegalArgumentException for a status name that the enum does not
            // have.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.path = in.readUTF();
            item.value = in.readInt();
        }
    }

    synchronized void write(DataOutput out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            // writeUTF needs a non-null string and throws UTFDataFormatException above 65535
            // encoded bytes.
            out.writeUTF(item.path);
            out.writeInt(item.value);
        }
    }
}
