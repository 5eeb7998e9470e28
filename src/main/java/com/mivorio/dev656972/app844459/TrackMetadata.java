package com.mivorio.dev656972.app844459;

/**
 * A live stream's status as its server reports it (see MetadataTask). The screens read it under
 * several names: each alias field holds the same value as the field beside it, and each title
 * getter returns getTitle(), which is never null.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the stream is on the air. */
    public final int online;
    public final int status;
    public final int serverStatus;
    public final int onLine;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int totalListeners;
    /** In kbit/s. */
    public final int bitrate;
    public final int bitRate;
    private final String title;

    /** The arguments come in the order of the server's status line. */
    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.status = online;
        this.serverStatus = online;
        this.onLine = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.totalListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.bitRate = bitrate;
        this.title = title;
    }

    /** The one "no metadata" value; the screens compare with it by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title of the song on the air. */
    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return getTitle();
    }

    public String getSongTitle() {
        return getTitle();
    }

    public String getText() {
        return getTitle();
    }

    public String getStreamName() {
        return getTitle();
    }

    public String getStreamTitle() {
        return getTitle();
    }

    public String description() {
        return getTitle();
    }
}
