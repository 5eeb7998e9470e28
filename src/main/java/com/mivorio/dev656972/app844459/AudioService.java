package com.mivorio.dev656972.app844459;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays a screen's playlist, one track at a time through one MediaPlayer, and reports to the
 * screens by local broadcast. The screens and the service share one Playlist object, whose current
 * index the service moves. SoundboardService is the flavour the screens bind; this class also runs
 * on its own for the screens' audio.action.PLAY, which AudioCacheService sends once a download
 * ends and which carries an intent that loads the playlist through its manager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NO_FOCUS, FOCUSED }

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev656972.app844459.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev656972.app844459.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.mivorio.dev656972.app844459.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.mivorio.dev656972.app844459.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.mivorio.dev656972.app844459.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev656972.app844459.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev656972.app844459.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev656972.app844459.extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED =
            "com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED";
    static final String BROADCAST_TRACK_CHANGED =
            "com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED =
            "com.mivorio.dev656972.app844459.broadcast.POSITION_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev656972.app844459.broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 4144;

    /** The service whose audio.action.PLAY waits for its playlist from a manager, and that PLAY. */
    private static AudioService waitingService;
    private static Intent waitingIntent;

    AudioPlayer player;
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NO_FOCUS;
    AudioFocusHelper focusHelper;
    /** The player type the screens write (always 1), each screen under its own name. */
    int playerType, startMode, sourceType, playerMode, playbackMode, mode;

    private Playlist playlist;
    private AudioItem currentItem;
    private String trackTitle;
    private boolean streaming;
    private boolean autoAdvance;
    /** Set while playback waits for focus: after a transient loss or a delayed grant. */
    private boolean resumeOnFocusGain;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Reports the position once a second while playing. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this);
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        player = new AudioPlayer(mediaPlayer);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releaseFocus();
        player.mediaPlayer.release();
        player = null;
        synchronized (AudioService.class) {
            if (waitingService == this) {
                waitingService = null;
                waitingIntent = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Handles this class's own audio.action.* intents. A PLAY that carries a playlist load intent
     * fires it and plays once the manager hands the playlist over through onPlaylistLoaded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent == null) {
                    play(intent);
                } else {
                    synchronized (AudioService.class) {
                        waitingService = this;
                        waitingIntent = intent;
                    }
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        play(intent);
                    }
                }
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist managers on their worker thread once a playlist is loaded. A service
     * waiting for that playlist (by PLAYLIST_ID) plays it on the main thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service;
        final Intent intent;
        synchronized (AudioService.class) {
            String id = waitingIntent == null ? null : waitingIntent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (waitingService == null || loaded == null || (id != null && !id.equals(loaded.id))) {
                return;
            }
            service = waitingService;
            intent = waitingIntent;
            waitingService = null;
            waitingIntent = null;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (service.player != null) {
                    service.setPlaylist(loaded);
                    service.play(intent);
                }
            }
        });
    }

    static void playlistLoaded(Playlist loaded) {
        onPlaylistLoaded(loaded);
    }

    static void notifyPlaylistLoaded(Playlist loaded) {
        onPlaylistLoaded(loaded);
    }

    /**
     * Called by the managers with the playlist an expansion started from. Nothing is handed over:
     * the screens give the service the expanded list themselves through setPlaylist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    static void playlistExpanded(Playlist expanded) {
        onPlaylistExpanded(expanded);
    }

    static void notifyPlaylistExpanded(Playlist expanded) {
        onPlaylistExpanded(expanded);
    }

    /** USAGE_MEDIA. */
    int getServiceType() {
        return AudioAttributes.USAGE_MEDIA;
    }

    /** CONTENT_TYPE_MUSIC. */
    int getMediaType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(getServiceType())
                .setContentType(getMediaType()).build();
    }

    /** Only a service that asks for focus through a request object (Android O on) builds one. */
    AudioFocusRequest getFocusRequest() {
        return null;
    }

    void requestFocus() {
        if (focusState != FocusState.FOCUSED && focusHelper != null && focusHelper.requestFocus(3)) {
            focusState = FocusState.FOCUSED;
        }
    }

    void releaseFocus() {
        if (focusHelper != null && focusHelper.abandonFocus()) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    protected void onTrackChanged(String title, long index) {
    }

    protected void onTrackLoaded(String uri) {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackResumed() {
    }

    protected void onPlaybackCompleted() {
    }

    /**
     * Plays the playlist's track at TRACK_INDEX, or at its current index when TRACK_INDEX is
     * missing or out of range (the Play button may send -1), or else its first track. The track
     * the service holds, playing or paused, goes on as it stands rather than loading again: from
     * where it was paused, or from the start SoundboardService seeks to while it plays.
     */
    void play(Intent intent) {
        if (playlist != null && playlist.size() > 0) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (!playlist.isValidIndex(index)) {
                index = playlist.getCurrentIndex();
            }
            index = playlist.isValidIndex(index) ? index : 0;
            if ((isPlaying() || isPaused()) && currentItem == playlist.get(index)) {
                startPlayback();
            } else {
                playTrack(index);
            }
        }
    }

    /** Streams the intent's address, outside any playlist. */
    void playUrl(Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        load(null, title != null ? title : intent.getDataString(), intent.getDataString(), false);
    }

    private void playTrack(int index) {
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.get(index);
        onTrackChanged(item.title, index);
        if (item.isAsset()) {
            load(item, item.title, assetPath(playlist.folder, item.uri), true);
        } else {
            // A remote file that the shared download cache holds plays from its copy.
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            String copy = cache != null && cache.isItemCached(item.uri) ? cache.getItemPath(item.uri) : "";
            load(item, item.title, new File(copy).isFile() ? copy : item.uri, false);
        }
    }

    /** The asset path of a playlist item: its uri inside the playlist's folder, if it has one. */
    static String assetPath(String folder, String uri) {
        return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
    }

    private void load(AudioItem item, String title, String source, boolean asset) {
        handler.removeCallbacks(positionUpdater);
        currentItem = item;
        trackTitle = title;
        streaming = !asset && !new File(source).isFile();
        setPlaybackState(PlaybackState.Preparing);
        onTrackLoaded(source);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            if (asset) {
                player.load(getAssets().openFd(source));
            } else {
                player.load(source, item == null || item.source.isStream());
            }
        } catch (Exception e) {
            fail();
        }
    }

    /** The state goes to Playing and the notification names the track before playback starts. */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /** Starts the prepared player once focus is held; a delayed grant starts it later. */
    void startPlayback() {
        requestFocus();
        if (focusState != FocusState.FOCUSED) {
            resumeOnFocusGain = true;
            setPlaybackState(PlaybackState.Paused);
            return;
        }
        player.mediaPlayer.start();
        if (playbackState != PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Playing);
        }
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /** The flag releases focus too; a transient focus loss pauses without it, to resume on gain. */
    void pause(boolean releaseFocus) {
        if (playbackState == PlaybackState.Playing) {
            handler.removeCallbacks(positionUpdater);
            player.mediaPlayer.pause();
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
        if (releaseFocus) {
            resumeOnFocusGain = false;
            releaseFocus();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            startPlayback();
            onPlaybackResumed();
        }
    }

    void stop() {
        halt();
        currentItem = null;
        trackTitle = null;
        onPlaybackStopped();
        stopSelf();
    }

    /** Plays the next track in the playlist's order; at the end it wraps unless repeat is OFF. */
    void skip() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** Plays the previous track in the playlist's order, as skip does the next. */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** Puts the current track back to its start, playing or paused as it was. */
    void resetPlayback() {
        if ((isPlaying() || isPaused()) && player.supports(AudioPlayer.Capability.SEEK_TO)) {
            player.seekTo(0);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
        }
    }

    void clearState() {
        resetPlayback();
    }

    void stopPlayback() {
        resetPlayback();
    }

    void clearTrack() {
        resetPlayback();
    }

    void clearPending() {
        resetPlayback();
    }

    void releasePlayer() {
        resetPlayback();
    }

    void rewindToStart() {
        resetPlayback();
    }

    void reset() {
        resetPlayback();
    }

    void release() {
        resetPlayback();
    }

    /**
     * The playlist's repeat mode picks what follows: the same track (ONE_TRACK), the next one
     * wrapping at the end (ALL_TRACKS), or under OFF the next one only with auto-advance on.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        if (currentItem != null && playlist != null
                && (getRepeatMode() != Playlist.RepeatMode.OFF || autoAdvance)
                && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            halt();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    /** Stops on a source that cannot be played and tells the screens why. */
    private void fail() {
        String message = getString(R.string.audio_error_playing, getTrackTitle());
        halt();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void halt() {
        handler.removeCallbacks(positionUpdater);
        player.mediaPlayer.reset();
        resumeOnFocusGain = false;
        releaseFocus();
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
    }

    void onFocusGained() {
        focusState = FocusState.FOCUSED;
        if (resumeOnFocusGain && isPaused()) {
            resumeOnFocusGain = false;
            startPlayback();
            onPlaybackResumed();
        }
    }

    /** A transient loss pauses until focus comes back; a lasting one pauses for good. */
    void onFocusLost(boolean permanent) {
        boolean wasPlaying = isPlaying();
        if (permanent) {
            pause(true);
            focusState = FocusState.NO_FOCUS;
        } else {
            pause(false);
            focusState = FocusState.NO_FOCUS;
            resumeOnFocusGain = wasPlaying;
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                // Each name stays 0 unless its screen wrote the type there.
                .putExtra(EXTRA_PLAYER_TYPE,
                        playerType | startMode | sourceType | playerMode | playbackMode | mode));
    }

    /** Shows the text in the playing notification, whose tap opens the playlist's screen. */
    void setNotificationText(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        if (playlist != null && playlist.ownerClass != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClass)
                    .putExtra("AutoPlayTrack", playlist.getCurrentIndex())
                    .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        startForeground(NOTIFICATION_ID, builder.build());
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The screen and the service share this object: the service moves its current index. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    boolean hasCurrentTrack() {
        return hasTrack();
    }

    boolean isActive() {
        return hasTrack();
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * Not yet playing a track: stopped, or preparing one. The screens that ask this gate their
     * autoplay with it, where the others ask isStopped(), so that only playback is not interrupted.
     */
    boolean isPreparing() {
        return isStopped() || playbackState == PlaybackState.Preparing;
    }

    boolean isStarting() {
        return isPreparing();
    }

    /** True when the track comes from a remote address rather than an asset or a cached copy. */
    boolean isStreaming() {
        return streaming && playbackState != PlaybackState.Stopped;
    }

    /** Whether a finished track moves on to the next one under RepeatMode.OFF. */
    void setAutoPlay(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    void setAutoStart(boolean autoAdvance) {
        setAutoPlay(autoAdvance);
    }

    void setAutoAdvance(boolean autoAdvance) {
        setAutoPlay(autoAdvance);
    }

    void setAutoResume(boolean autoAdvance) {
        setAutoPlay(autoAdvance);
    }

    /** The repeat mode lives on the shared playlist. */
    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist == null || playlist.repeatMode == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    Playlist.RepeatMode getServiceRepeatMode() {
        return getRepeatMode();
    }

    /** The shuffle mode lives on the shared playlist too; its advance follows it. */
    void setShuffleMode(Playlist.ShuffleMode shuffleMode) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist == null || playlist.shuffleMode == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    Playlist.ShuffleMode getShuffle() {
        return getShuffleMode();
    }

    /** The playback position in milliseconds, or -1 when no track is loaded. */
    int getPosition() {
        return isPlaying() || isPaused() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /** The current track's length in milliseconds, or -1 when no track is loaded. */
    int getDuration() {
        return isPlaying() || isPaused() ? player.mediaPlayer.getDuration() : -1;
    }

    int getCurrentPosition() {
        return getPosition();
    }

    int getSeekPosition() {
        return getPosition();
    }

    int getPlaybackPosition() {
        return getPosition();
    }

    int getResumePosition() {
        return getPosition();
    }

    /** The index of the track in the playlist, -1 for none. */
    int getPlaylistIndex() {
        return playlist == null ? -1 : playlist.getCurrentIndex();
    }

    int getSavedIndex() {
        return getPlaylistIndex();
    }

    int getListIndex() {
        return getPlaylistIndex();
    }

    /** The shared playlist's own value, which the screens carry over to a list they reload. */
    long getShuffleSeed() {
        return playlist == null ? 0 : playlist.shuffleSeed;
    }

    /** The shared playlist's play order, carried over like the shuffle seed. */
    int[] getPlayOrder() {
        return playlist == null ? null : playlist.playOrder;
    }

    int[] getShuffleOrder() {
        return getPlayOrder();
    }

    int[] getHistory() {
        return getPlayOrder();
    }

    /** The title of the track, or no_track when there is none. */
    String getTrackTitle() {
        return trackTitle == null || trackTitle.isEmpty() ? getString(R.string.no_track) : trackTitle;
    }

    String getCurrentTitle() {
        return getTrackTitle();
    }

    String getNowPlayingText() {
        return getTrackTitle();
    }

    public String getPlayAction() {
        return "com.mivorio.dev656972.app844459.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev656972.app844459.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev656972.app844459.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev656972.app844459.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev656972.app844459.audio.action.REWIND";
    }

    public String getActionPlay() {
        return getPlayAction();
    }

    public String getActionPause() {
        return getPauseAction();
    }

    public String getActionStop() {
        return getStopAction();
    }

    public String getNextAction() {
        return getSkipAction();
    }

    public String getActionNext() {
        return getSkipAction();
    }

    public String getPrevAction() {
        return getRewindAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    public String getActionPrevious() {
        return getRewindAction();
    }
}
