package com.mivorio.dev656972.app844459;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the system for audio focus for an AudioService and tells it when focus comes and goes.
 * Each request or abandon answers true only when the system granted it.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Before Android O: music stream focus with the given gain hint. */
    boolean requestFocus(int focusGain) {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.onFocusGained();
        } else if (focusChange < 0) {
            service.onFocusLost(focusChange == AudioManager.AUDIOFOCUS_LOSS);
        }
    }
}
