package com.mivorio.dev656972.app844459;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The one MediaPlayer an AudioService plays through. Each load resets it, so a new track replaces
 * the old one rather than playing beside it. A live stream has no position to seek to.
 */
class AudioPlayer {
    enum Capability { SEEK_TO }

    final MediaPlayer mediaPlayer;
    private boolean live;

    AudioPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    boolean supports(Capability capability) {
        return !live;
    }

    void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    /** Prepares an asset; it must be stored uncompressed for its descriptor to open. */
    void load(AssetFileDescriptor asset) throws IOException {
        mediaPlayer.reset();
        live = false;
        mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        mediaPlayer.prepareAsync();
    }

    /** Prepares a file path or a remote address. */
    void load(String path, boolean live) throws IOException {
        mediaPlayer.reset();
        this.live = live;
        mediaPlayer.setDataSource(path);
        mediaPlayer.prepareAsync();
    }
}
