package com.mivorio.dev656972.app844459;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file that the track info dialog shows; "" for a missing tag.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags of the data source the retriever has been given. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
