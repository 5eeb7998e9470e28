package com.mivorio.dev656972.app844459;

/**
 * Where a track is played from. It is the kind of an {@link AudioItem} and is parsed from the
 * track-type tokens of a screen's {@code Audio4144NN_track_types} array, the one place those
 * tokens are defined.
 */
public enum PlayerType {
    /** A file under the playlist's asset folder. */
    ASSET("asset"),
    /** A remote file, keyed by its address, that may be downloaded to the cache. */
    FILE("file"),
    /** A live stream: never cached, never set as a ringtone, no seeking. */
    STREAM("stream");

    final String token;

    PlayerType(String token) {
        this.token = token;
    }

    /** The kind a track-type token names, or null for an unknown token. */
    static PlayerType fromToken(String token) {
        for (PlayerType type : values()) {
            if (type.token.equalsIgnoreCase(token == null ? "" : token.trim())) {
                return type;
            }
        }
        return null;
    }

    boolean isStream() {
        return this == STREAM;
    }

    boolean isLive() {
        return isStream();
    }

    boolean isLiveStream() {
        return isStream();
    }
}
