/*
 * Declares what the cache service does for the screens: it downloads and cancels by URI, deletes,
 * reads and changes entries by key, and switches or merges the cache data file. Every default
 * method forwards to one abstract method with its arguments unchanged. An implementation therefore
 * supplies only the abstract methods, and each alias behaves exactly like its target.
 */
package com.mivorio.dev656972.app844459;

import android.app.PendingIntent;

/**
 * What the screens ask of the cache service. Each screen calls these members by its own names;
 * the other names are the default methods below, one line each.
 */
public interface AudioCacheManager {
    /**
     * AudioCacheMap calls this after a status, downloaded-flag or progress change, outside the
     * map's lock, and passes the entry's current status even when only the progress changed.
     */
    interface StatusListener {
        void onStatusChanged(String cacheKey, CacheItem.Status newStatus);
    }

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String key);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    CacheItem getCacheItem(String key);

    boolean isItemCached(String key);

    void setItemDownloaded(String key, boolean downloaded);

    void setItemStatus(String key, CacheItem.Status newStatus);

    boolean containsItem(String key);

    String getItemPath(String key);

    void setItemProgress(String key, int newProgress);

    void switchCurrentFile(String filename);

    void mergeAndDeleteFile(String filename);

    default void setCacheFile(String filename) {
        switchCurrentFile(filename);
    }

    default void setSharedCacheFile(String filename) {
        switchCurrentFile(filename);
    }

    default void setCacheIndexFile(String filename) {
        switchCurrentFile(filename);
    }

    /**
     * Unlike the setCacheFile aliases above, this one merges and deletes the named file instead of
     * making it current.
     */
    default void setPlaylistCacheFile(String filename) {
        mergeAndDeleteFile(filename);
    }

    default boolean downloadWithCallback(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        return startDownload(fromUri, overwrite, autoplay, autoplayIntent);
    }

    default boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        return startDownload(fromUri, overwrite, autoplay, autoplayIntent);
    }

    default boolean downloadAndPlay(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        return startDownload(fromUri, overwrite, autoplay, autoplayIntent);
    }

    default boolean queueDownload(String fromUri) {
        return downloadFile(fromUri);
    }

    /**
     * This one-argument overload calls downloadFile, not the four-argument startDownload, so it
     * passes no overwrite, autoplay or intent arguments.
     */
    default boolean startDownload(String fromUri) {
        return downloadFile(fromUri);
    }

    default void setPlaybackPosition(String key, int newProgress) {
        setItemProgress(key, newProgress);
    }

    default void resetItem(String key, int newProgress) {
        setItemProgress(key, newProgress);
    }

    /**
     * Only sets the entry's progress to the value given, just as setItemProgress does.
     */
    default void remove(String key, int newProgress) {
        setItemProgress(key, newProgress);
    }

    default boolean deleteDownload(String key) {
        return deleteCachedFile(key);
    }

    default boolean deleteItem(String key) {
        return deleteCachedFile(key);
    }

    default boolean delete(String key) {
        return deleteCachedFile(key);
    }

    default boolean hasItem(String key) {
        return containsItem(key);
    }

    default boolean hasCacheItem(String key) {
        return containsItem(key);
    }

    default boolean contains(String key) {
        return containsItem(key);
    }

    default CacheItem getItem(String key) {
        return getCacheItem(key);
    }

    default void setDownloaded(String key, boolean downloaded) {
        setItemDownloaded(key, downloaded);
    }

    default void setCached(String key, boolean downloaded) {
        setItemDownloaded(key, downloaded);
    }

    /**
     * Sets the entry's downloaded flag; the parameter keeps setItemDownloaded's name.
     */
    default void setPinned(String key, boolean downloaded) {
        setItemDownloaded(key, downloaded);
    }

    /**
     * In AudioCacheMap, each status set is reported to the listener even when the status is
     * unchanged, whereas the flag and progress setters report only real changes.
     */
    default void setStatus(String key, CacheItem.Status newStatus) {
        setItemStatus(key, newStatus);
    }

    default void setState(String key, CacheItem.Status newStatus) {
        setItemStatus(key, newStatus);
    }

    default void setItemState(String key, CacheItem.Status newStatus) {
        setItemStatus(key, newStatus);
    }

    default String getFilePath(String key) {
        return getItemPath(key);
    }

    default String getLocalPath(String key) {
        return getItemPath(key);
    }

    default String getCachedFilePath(String key) {
        return getItemPath(key);
    }
}
