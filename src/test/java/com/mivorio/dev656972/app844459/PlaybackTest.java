/*
 * Tests AudioService and SetRingtoneService through the intents the screens send. Playback tests
 * bind SoundboardService, take the AudioService behind its binder, give it screen 439's playlist
 * and drive it with action intents, idling the main looper after each so STATE_CHANGED and the
 * other broadcasts are delivered. ShadowMediaPlayer makes every source prepare at once and last
 * TRACK_MILLIS, so idling the clock past that length ends a track. Two tests start AudioService
 * with a PLAY that names a playlist to load, and the ringtone tests run SetRingtoneService on an
 * asset, an HTTP file and a stream, then check what RingtoneManager and the content resolver hold.
 */
package com.mivorio.dev656972.app844459;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String PREFIX = "com.mivorio.dev656972.app844459.";
    /**
     * Length of every track in ms; completion steps advance the clock 10 ms past it, so one track
     * ends per step.
     */
    private static final int TRACK_MILLIS = 500;
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every source "prepares" at once and plays for TRACK_MILLIS.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        IntentFilter filter = new IntentFilter();
        // The service's broadcasts, plus SetRingtoneService's result and error below.
        for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addAction(PREFIX + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(PREFIX + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Screen 439's playlist, built as the screen builds it: three asset tones. */
    private Playlist screenPlaylist() {
        // Key, type and owner class are those screen 439 uses; ownerClass is later expected as the
        // component of the notification's content intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio414439/playlist_844459_656972_414439";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.ownerClass = PREFIX + "Audio414439";
        // The four arrays give each track's file, title, description and type, matched by
        // position.
        return expander.resources(context, R.array.Audio414439_track_files,
                R.array.Audio414439_track_titles, R.array.Audio414439_track_descriptions,
                R.array.Audio414439_track_types).build();
    }

    /** Binds SoundboardService the way a screen does and hands it the playlist. */
    private AudioService bindSoundboard(Playlist playlist) {
        // Calls onBind directly on a created service; the binder's serviceRef leads to the
        // AudioService, which the tests use without a connection.
        SoundboardService created = Robolectric.buildService(SoundboardService.class).create().get();
        Intent start = new Intent(PREFIX + "soundboard.action.START", null, context, SoundboardService.class);
        AudioService service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
        service.setPlaylist(playlist);
        service.playerType = 1;
        service.setAutoPlay(false);
        return service;
    }

    /** Starts the service with the action, as the screens' buttons and rows do. */
    private void send(AudioService service, String action) {
        // Addressed to the service's own class, so the action reaches this instance's
        // onStartCommand.
        service.onStartCommand(new Intent(action, null, context, service.getClass()), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(AudioService service, int index) {
        // TRACK_INDEX picks the row, counting from 0.
        service.onStartCommand(new Intent(service.getPlayAction(), null, context, service.getClass())
                .putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Idles first so pending broadcasts arrive; fails if no STATE_CHANGED has been sent yet.
     */
    private String lastState() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> states = states();
        return states.get(states.size() - 1);
    }

    @Test
    public void tappedRowPlaysThatTrackWithPlayingNotification() {
        Playlist playlist = screenPlaylist();
        AudioService service = bindSoundboard(playlist);

        // Plays the second row, which the assertions expect to be tone_2.wav titled Tone C.
        play(service, 1);

        assertEquals("Playing", lastState());
        assertTrue(states().contains("Preparing"));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("tone_2.wav", service.getCurrentItem().uri);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The content text is the track title followed by the playing label in parentheses.
        assertEquals("Tone C (" + context.getString(R.string.audio_notification_playing) + ")",
                shadowOf(notification).getContentText());
        // The notification's tap reopens the owning screen with AutoPlayTrack set to the current
        // index.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(playlist.ownerClass, open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("AutoPlayTrack", -1));
    }

    @Test
    public void transportActionsMoveStateAndIndex() {
        Playlist playlist = screenPlaylist();
        AudioService service = bindSoundboard(playlist);
        play(service, 1);

        send(service, service.getPauseAction());
        assertEquals("Paused", lastState());
        // Next from index 1 moves to 2 and plays it; previous then returns to 1.
        send(service, service.getNextAction());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
        send(service, service.getPreviousAction());
        assertEquals(1, playlist.getCurrentIndex());
        // Stop also drops the track, so the title falls back to the no_track string.
        send(service, service.getStopAction());
        assertEquals("Stopped", lastState());
        assertFalse(service.hasTrack());
        assertEquals(context.getString(R.string.no_track), service.getTrackTitle());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        Playlist playlist = screenPlaylist();
        AudioService service = bindSoundboard(playlist);

        // ONE_TRACK replays index 2 when it ends, then ALL_TRACKS wraps from the last of the three
        // tracks to index 0, and OFF stops after track 0 with the index left at 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(service, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 10));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 10));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 10));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Stopped", lastState());
    }

    @Test
    public void focusLossPausesAndItsReturnResumes() {
        AudioService service = bindSoundboard(screenPlaylist());
        play(service, 0);

        // A transient loss pauses the track.
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("Paused", lastState());
        // Play while focus is away asks for it again; refused, the track waits for its return.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The next focus request is refused, so the PLAY_IF_PAUSED below cannot resume yet.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send(service, PREFIX + "soundboard.action.PLAY_IF_PAUSED");
        assertEquals("Paused", lastState());
        // Regaining focus resumes the track that was waiting for it.
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("Playing", lastState());

        // A lasting loss pauses as well and drops the focus state to NO_FOCUS.
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("Paused", lastState());
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
    }

    @Test
    public void unplayableSourceBroadcastsError() {
        // A one-track playlist naming an asset that is not among the assets.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio414439/playlist_844459_656972_414439";
        AudioService service = bindSoundboard(expander.addTracks(new String[] {"missing.wav"},
                new String[] {"Missing"}, new String[] {""}, new String[] {"asset"}).build());

        play(service, 0);

        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        // The message is the audio_error_playing string formatted with the track's title.
        assertEquals(context.getString(R.string.audio_error_playing, "Missing"),
                error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void audioPlayLoadsItsPlaylistThenPlaysTheTrack() throws Exception {
        // Screen 439's saved playlist, as its manager wrote it.
        Audio414439_PlaylistManager manager = Robolectric.buildIntentService(
                Audio414439_PlaylistManager.class).create().get();
        // The manager saves the playlist set here to Audio414439_playlist.json; clearing it
        // afterwards means the later load must read the file.
        Audio414439_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        manager.onHandleIntent(new Intent(PREFIX + "Audio414439.PlaylistManager.action.SAVE", null,
                context, Audio414439_PlaylistManager.class)
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio414439_playlist.json"));
        Audio414439_PlaylistManager.setCurrentPlaylist(null);

        // Context item 11's PLAY, sent when the download ends.
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio414439/playlist_844459_656972_414439")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Audio414439_PlaylistManager.createLoadIntent(context, "Audio414439_playlist.json"), 0));
        AudioService service = Robolectric.buildService(AudioService.class, play).create()
                .startCommand(0, 1).get();
        // The LOAD the service sent through the PendingIntent, run on its own thread as an
        // IntentService worker would, and joined before the checks.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Thread worker = new Thread(() -> manager.onHandleIntent(load));
        worker.start();
        worker.join();

        assertEquals("Playing", lastState());
        assertEquals("Audio414439/playlist_844459_656972_414439", service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // Index 2 of screen 439's playlist is Tone E.
        assertEquals("Tone E", service.getTrackTitle());
    }

    @Test
    public void loadedPlaylistOfAnotherIdIsNotPlayed() {
        // The PLAY waits for screen 443's playlist id, but screen 439's playlist is what gets
        // reported loaded.
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio414443/playlist_844459_656972_414443")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Audio414439_PlaylistManager.createLoadIntent(context, "Audio414439_playlist.json"), 0));
        ServiceController<AudioService> controller =
                Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);

        // The ids differ, so the service keeps no playlist and sends no state change.
        AudioService.onPlaylistLoaded(screenPlaylist());
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(controller.get().getPlaylist());
        assertEquals(List.of(), states());
        controller.destroy();
    }

    private void setSound(AudioItem item, String folder, int type) {
        // Item, folder and ringtone type travel as extras; the service runs on the test thread,
        // and idling afterwards delivers its result broadcast.
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get()
                .onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetTrackAsAlarmSound() throws Exception {
        Playlist playlist = screenPlaylist();

        // An asset track is read from its playlist's folder, here Audio414439/tone_1.wav.
        setSound(playlist.get(0), playlist.folder, RingtoneManager.TYPE_ALARM);

        assertEquals(PREFIX + "SetRingtoneService.RINGTONE_SET",
                broadcasts.get(broadcasts.size() - 1).getAction());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        // The default alarm URI must point at a copy with the asset's exact bytes.
        try (InputStream copy = context.getContentResolver().openInputStream(alarm);
             InputStream asset = context.getAssets().open("Audio414439/tone_1.wav")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // The copy's MediaStore row is flagged as an alarm and stored under the alarms directory.
        try (Cursor row = context.getContentResolver().query(alarm, new String[] {
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals(Environment.DIRECTORY_ALARMS, row.getString(1));
        }
    }

    @Test
    public void remoteFileIsFetchedToSetAsNotificationSound() throws Exception {
        byte[] body = new byte[3000];
        Arrays.fill(body, (byte) 5);
        // A server of its own for this test, stopped in the finally block even if setSound throws.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/chime.wav", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            // A FILE item with an HTTP URI is fetched first; the notification sound's bytes must
            // equal the served body.
            setSound(new AudioItem("Chime", "", "http://127.0.0.1:" + server.getAddress().getPort()
                    + "/chime.wav", PlayerType.FILE), "", RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            server.stop(0);
        }

        assertEquals(PREFIX + "SetRingtoneService.RINGTONE_SET",
                broadcasts.get(broadcasts.size() - 1).getAction());
        try (InputStream copy = context.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION))) {
            assertArrayEquals(body, copy.readAllBytes());
        }
    }

    @Test
    public void liveStreamIsNotSetAsRingtone() {
        // A STREAM item is refused: the service sends ERROR and no ringtone is set.
        setSound(new AudioItem("Radio", "", "http://127.0.0.1:9/live", PlayerType.STREAM), "",
                RingtoneManager.TYPE_RINGTONE);

        assertEquals(PREFIX + "SetRingtoneService.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
