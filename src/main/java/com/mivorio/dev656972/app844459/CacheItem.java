package com.mivorio.dev656972.app844459;

/**
 * One entry of the download cache, keyed by the track's URI: whether its file is kept, where the
 * file is, the entry's status and the stored playback position. The screens read the flag, the
 * path and the status under their own field names, so each alias is set wherever its field is.
 */
public class CacheItem {
    /**
     * READY and NONE both mean "nothing cached": the service resets an entry to READY, the screens
     * to NONE. PLAYING to STOPPED mirror the player's state for the track's row.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public boolean isLocal, hasFile, fileBacked, custom, keepOnDisk, cached, pinned;
    public String path = "";
    public String localFile = "", fileName = "", filePath = "", localPath = "";
    public Status status = Status.NONE;
    public Status state = Status.NONE;
    public int progress;

    static CacheItem createEmpty() {
        return new CacheItem();
    }

    void setDownloaded(boolean value) {
        downloaded = isLocal = hasFile = fileBacked = custom = keepOnDisk = cached = pinned = value;
    }

    void setPath(String value) {
        path = localFile = fileName = filePath = localPath = value;
    }

    void setStatus(Status value) {
        status = state = value;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.setDownloaded(downloaded);
        item.setPath(path);
        item.setStatus(status);
        item.progress = progress;
        return item;
    }
}
