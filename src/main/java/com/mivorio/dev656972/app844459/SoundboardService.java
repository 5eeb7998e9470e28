/*
 * Audio service for soundboard sounds, built on AudioService and marked as media usage.
 * onStartCommand routes the action string of each start intent to the inherited play, pause, skip,
 * stop, rewind and URL handlers. Audio focus is requested as a transient gain that allows ducking:
 * on API 26 and later it uses one cached AudioFocusRequest, and before that a plain gain type.
 * focusState records the outcome of each request or abandon. Once the player is prepared,
 * onPrepared marks the state Playing, updates the notification and starts playback.
 */
package com.mivorio.dev656972.app844459;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest focusRequest = null;

    /**
     * The usage and content type are standard AudioAttributes constants that mark the sound as
     * media music.
     */
    @Override
    final int getServiceType() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getMediaType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    final void play(Intent intent) {
        // Restart the current sound from the beginning if it is already playing
        if((playbackState == AudioService.PlaybackState.Playing)
                && (player != null)
                && (player.supports(AudioPlayer.Capability.SEEK_TO))) {
            player.seekTo(0);
        }
        // The base play runs whether or not the restart seek happened; the seek is attempted only
        // when the player reports SEEK_TO support.
        super.play(intent);
    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        // Built once and cached so that requestFocus and releaseFocus pass the same object,
        // because abandoning focus on API 26 and later needs the request that was granted;
        // accepting a delayed gain also needs the change listener set here.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                                .setAudioAttributes(getAudioAttributes())
                                .setAcceptsDelayedFocusGain(true)
                                .setWillPauseWhenDucked(true)
                                .setOnAudioFocusChangeListener(focusHelper)
                                .build();
        }
        return focusRequest;
    }

    /**
     * The soundboard takes no extra action on this and the other empty base-class playback events.
     */
    @Override
    protected final void onTrackChanged(String title, long index) {
    }

    @Override
    protected final void onTrackLoaded(String uri) {}

    @Override
    final void releaseFocus() {
        // Focus is abandoned also while it is lost for a while, as the listener is still
        // registered; a failed abandon leaves the state unchanged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if((focusHelper != null) && (focusHelper.abandonFocus(getFocusRequest()))) {
                focusState = AudioService.FocusState.NO_FOCUS;
            }
        }
        else if((focusHelper != null) && (focusHelper.abandonFocus())) {
            focusState = AudioService.FocusState.NO_FOCUS;
        }
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    final void requestFocus() {
        // AudioFocusRequest exists from API 26; older releases take the same duck-allowed gain
        // type as a plain int.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is skipped while focus is already held, and focusState changes only when
            // the helper reports success.
            if((focusState != AudioService.FocusState.FOCUSED) && (focusHelper != null) && (focusHelper.requestFocus(getFocusRequest()))) {
                focusState = AudioService.FocusState.FOCUSED;
            }
        }
        else if((focusState != AudioService.FocusState.FOCUSED) && (focusHelper != null) && (focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))) {
            focusState = AudioService.FocusState.FOCUSED;
        }
    }

    @Override
    protected final void onPlaybackResumed() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public void onPrepared(MediaPlayer player) {
        // The state is set before the notification text and the start of playback; for a track
        // titled Bell, the text is Bell followed by the playing string in parentheses.
        setPlaybackState(AudioService.PlaybackState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and so is any action not listed; START_NOT_STICKY means the
        // system does not recreate the service just to restart it after killing it.
        if(intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev656972.app844459.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev656972.app844459.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev656972.app844459.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev656972.app844459.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev656972.app844459.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev656972.app844459.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev656972.app844459.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev656972.app844459.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The five action getters return the same strings that onStartCommand matches, so intents
     * built from them reach the matching handler.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev656972.app844459.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev656972.app844459.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev656972.app844459.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev656972.app844459.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev656972.app844459.soundboard.action.REWIND";
    }
}
