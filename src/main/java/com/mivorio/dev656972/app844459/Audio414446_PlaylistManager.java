/*
 * Runs playlist work on a background worker thread, choosing by intent action: it loads a saved
 * playlist, expands the current one with tracks from resource string arrays, or saves it to a
 * file. Each step records a PlaylistStatus in a volatile field and in private SharedPreferences
 * under "STATUS", so the static isLoading, isSaving and isExpanding checks can read it from any
 * ContextWrapper. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. The static currentPlaylist is shared state: a successful load or expand replaces
 * it, and expand and save read it. A cancel intent is handled in onStartCommand, which flags
 * cancellation and stops the active loader or expander while the worker is still busy.
 */
package com.mivorio.dev656972.app844459;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio414446_PlaylistManager extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = "com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_STATUS = "com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS";
    private static final String PREFS = "com.mivorio.dev656972.app844459.Audio414446.PlaylistManager";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, used only when a load intent has no max-age
     * extra; createLoadIntent always supplies 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final String ACTION_LOAD = "com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.action.LOAD";
    static final String ACTION_CANCEL = "com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.action.CANCEL";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_EXPAND = "com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE = "com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.action.SAVE";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Static, so it outlives any one service instance and is reachable through the static
     * accessors. The worker thread writes it in onHandleIntent, and setCurrentPlaylist writes it
     * from outside.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it in step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by a cancel request in onStartCommand on the main thread and read by the load
     * and expand branches on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Volatile so that a cancel on the main thread reaches the loader or expander object that the
     * worker is currently using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio414446_PlaylistManager() {
        super("Audio414446_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. A max age of 0 turns off the staleness test in
     * loadPlaylist, so any readable saved playlist is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio414446_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. It sets
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING, but it leaves the status at LOADING when the
     * loader reports cancellation or failure without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Get a snapshot of the current system time
                long snapshotTime = System.currentTimeMillis();
                // Load the data from the selected file
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // the snapshot, the age exceeds the limit and the result is STALE. A timestamp
                    // later than the snapshot gives a negative age, which also counts as stale.
                    long playlistAge = snapshotTime - loader.timestamp;
                    // A saved playlist older than the allowed age is stale
                    if ((maxAgeMillis > 0) && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Build the playlist from the loaded data
                    result = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the new playlist before onHandleIntent stores it as
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Every action and broadcast name in this class begins with this prefix; the extra keys do
     * not.
     */
    public static String getActionPrefix() {
        return PREFS + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast. An IOException from the write falls through to the same path. Only a
     * completed save sends BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    // Every broadcast here carries the DEFAULT category, and intent filters match
                    // only when they list each category the intent has, so receivers' filters must
                    // include it.
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the stored preference are both updated. commit writes synchronously on the
     * worker thread, so the next step starts only after the status is stored.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        SharedPreferences.Editor editor;
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null
                && (editor = sharedPreferences.edit()) != null) {
            editor.putString("STATUS", playlistStatus.name());
            editor.commit();
        }
    }

    /**
     * The status extra is read from the field, so every caller sets the status first. For example,
     * setStatus(ERROR_SAVING) followed by broadcastError sends "ERROR_SAVING".
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving. The stored status survives the
     * service, so these checks report the last recorded step, not whether work is running now.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value. Stored values come only from name(),
     * which valueOf maps back to the same constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        if (sharedPreferences != null
                && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is saving is left alone so the file write can finish. Otherwise a pending or
     * running loader is marked CANCELLED, and the expander is cancelled whatever the status.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * IntentService delivers the intents here one at a time on its worker thread, so load, expand
     * and save never overlap within one instance.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any checks, so isLoading is true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist from the file
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel request outranks a
                    // playlist that was returned.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist == null) {
                        // Broadcast the result
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (newPlaylist != null) {
                        // Broadcast the result
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced only on a successful load.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING makes isLoading, isSaving and isExpanding all true until the branch
                // ends.
                setStatus(PlaylistStatus.EXPANDING);
                // Get the old playlist
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String masterPlaylistId = oldPlaylist.id;
                    int fileListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still gives
                    // save = true. savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    boolean save = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An earlier cancel request ends the branch before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander starts from the old playlist's id and title.
                            // ownerClass, artist, artwork, album and genre are copied onto it
                            // before the tracks are added and build runs.
                            expander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id,
                                    oldPlaylist.title);
                            if (expander != null) {
                                String[] sampleFiles = r
                                        .getStringArray(fileListId);
                                String[] titles = r
                                        .getStringArray(titleListId);
                                String[] descriptions = r
                                        .getStringArray(descriptionListId);
                                String[] trackTypes = r
                                        .getStringArray(trackTypeListId);
                                expander.ownerClass = oldPlaylist.ownerClass;
                                expander.artist = oldPlaylist.artist;
                                expander.artwork = oldPlaylist.artwork;
                                expander.album = oldPlaylist.album;
                                expander.genre = oldPlaylist.genre;
                                // Build the expanded playlist from the resource arrays
                                newPlaylist = expander
                                        .addTracks(sampleFiles, titles,
                                                descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during the build is reported even if build still
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist, before currentPlaylist is
                        // replaced with the expanded one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (newPlaylist != null) {
                            // Broadcast the result
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(newPlaylist, filename);
                    } else {
                        // This path covers a null Resources object or a build that returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, masterPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Get the current playlist
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // This is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * loader or expander while the worker is still busy. The cancel intent is still passed to
     * super, which queues it; onHandleIntent ignores it. stopSelf then leads to onDestroy.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
