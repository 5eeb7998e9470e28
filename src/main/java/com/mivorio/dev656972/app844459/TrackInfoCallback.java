package com.mivorio.dev656972.app844459;

/**
 * Receives the tags that AssetInfoTask or RemoteTrackInfoTask read, on the main thread; null when
 * none could be read. The screens implement it under either name: the tasks call onTrackInfo,
 * which hands on to onTrackInfoLoaded unless a screen overrides it.
 */
public interface TrackInfoCallback {
    default void onTrackInfo(TrackInfo info) {
        onTrackInfoLoaded(info);
    }

    default void onTrackInfoLoaded(TrackInfo info) {
    }
}
