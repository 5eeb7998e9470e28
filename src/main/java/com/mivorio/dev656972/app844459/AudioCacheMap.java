package com.mivorio.dev656972.app844459;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one data file, keyed by track URI. The map is changed on the main thread
 * and from the screens' background tasks, and written by the saver, so every access holds its
 * lock. Listeners are called outside the lock.
 */
public class AudioCacheMap {
    interface OnDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** Shared placeholder; a service replaces it before it attaches its listeners. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    OnDeleteListener deleteListener;
    AudioCacheManager.StatusListener statusListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Android points java.io.tmpdir at the app's cache directory when it starts the app. The
     * system may clear it, which the screens' file checks allow for.
     */
    static String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /** One file per URI: its hash keeps equal file names apart, the name keeps the extension. */
    String makeItemPath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    /** The entries of other replace those of this map under the same key. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = other.copyItems();
        synchronized (this) {
            items.putAll(copies);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), entry.getValue().copy());
        }
        return copies;
    }

    synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /** A copy, so that a background reader sees one consistent entry. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.createEmpty();
    }

    synchronized CacheItem.Status getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    synchronized boolean isItemCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The screens pass the entry's stored file name where the service passes its key, so a value
     * that is no key is taken as a file in the cache directory.
     */
    synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.path;
        }
        if (key == null || key.isEmpty()) {
            return "";
        }
        File file = new File(key);
        return file.isAbsolute() ? key : new File(getCacheDirectory(), key).getAbsolutePath();
    }

    synchronized void setItemPath(String key, String path) {
        item(key).setPath(path != null ? path : "");
    }

    /** Every change is reported, so that the service saves it. */
    void setItemStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).setStatus(status);
        }
        reportChange(key);
    }

    void setItemDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            CacheItem item = item(key);
            if (item.downloaded == downloaded) {
                return;
            }
            item.setDownloaded(downloaded);
        }
        reportChange(key);
    }

    void setItemProgress(String key, int progress) {
        synchronized (this) {
            CacheItem item = item(key);
            if (item.progress == progress) {
                return;
            }
            item.progress = progress;
        }
        reportChange(key);
    }

    private void reportChange(String key) {
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, getItemStatus(key));
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** The data file: the entry count, then key, flag, path, status name and position of each. */
    synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.path);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    static AudioCacheMap readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.item(in.readUTF());
            item.setDownloaded(in.readBoolean());
            item.setPath(in.readUTF());
            item.setStatus(CacheItem.Status.valueOf(in.readUTF()));
            item.progress = in.readInt();
        }
        return map;
    }
}
