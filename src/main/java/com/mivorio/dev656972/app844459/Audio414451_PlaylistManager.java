/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the action. LOAD goes through loadPlaylist.
 * EXPAND builds a new playlist from the current one plus four string-array resources, and may then
 * call savePlaylist. SAVE writes the current playlist. The latest playlist sits in a static field
 * shared with the static accessors, and every status change is also committed to a private
 * preferences file, so isLoading, isExpanding and isSaving can read it from any context. CANCEL is
 * handled in onStartCommand, which sets flags on the active loader or expander; onHandleIntent
 * checks those flags once its work returns.
 */
package com.mivorio.dev656972.app844459;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to manage loading, expanding and saving playlists asynchronously
 */
public class Audio414451_PlaylistManager extends IntentService {

    //
    // Intent Actions
    //

    public static final String ACTION_PREFIX = "com.mivorio.dev656972.app844459.Audio414451.PlaylistManager.";

    /** Load a playlist */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /** Expand the currently loaded playlist */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /** Save the currently loaded playlist */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /** Cancel loading, expanding or saving */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    //
    // Intent Extras
    //

    /** Extra for playlist filename where applicable */
    public static final String EXTRA_FILENAME = "com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME";

    /** Extra for max age of cached playlist */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Extra for files array resource */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID";

    /** Extra for titles array resource */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra for descriptions array resource */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra for track types array resource */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean extra read by EXPAND; when true, the expanded playlist is passed to savePlaylist
     * with the filename extra, except that an empty filename turns the flag off.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the PlaylistStatus constant name in NOT_LOADED and ERROR broadcasts, so receivers
     * learn why the request ended.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS";

    /**
     * Id of the playlist involved, sent with LOADED and EXPANDED broadcasts and with ERROR
     * broadcasts raised during expansion.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.PLAYLIST_ID";

    //
    // Broadcast actions
    //

    /** Broadcast action to send when a playlist is loaded */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /** Broadcast action to send when a playlist is not loaded */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast action to send when a playlist is expanded */
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** Broadcast action to send when a playlist is saved */
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** Broadcast action to send when an error occurs */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /** Name of the preferences file that holds the current status */
    private static final String PREFERENCES_NAME = "com.mivorio.dev656972.app844459.Audio414451.PlaylistManager";


    //
    // Instance members
    //

    private LocalBroadcastManager broadcastManager;
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, which is
     * why it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader or expander most recently used, kept so that onStartCommand and onDestroy can
     * cancel them from the main thread while the worker is busy.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL intent, so once set, every later LOAD and EXPAND handled
     * by this service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    //
    // State
    //

    /** The latest playlist that was loaded, expanded or saved */
    private static Playlist currentPlaylist;

    /**
     * The name given to super names the worker thread that runs onHandleIntent.
     */
    public Audio414451_PlaylistManager() {
        super("Audio414451_PlaylistManager");
    }

    /**
     * Construct an Intent to start the playlist manager to load a stored
     * playlist file from disk.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness test in loadPlaylist, which needs a positive
        // limit, so a stored file of any age is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio414451_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is committed before the filename is checked, so the status readers see
                // the request from its start.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the limit is one day, so a file written 25 hours ago
                // ends as STALE.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loadPlaylist returns, because a CANCEL can set these flags from
                // the main thread while the load runs. The expander test also picks up an expander
                // left cancelled by an earlier EXPAND.
                if (cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The playlist becomes current before the broadcast goes out, so receivers calling
                // getCurrentPlaylist get the one just loaded.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else {
                    // The status name tells receivers the reason: STALE, NOT_FOUND or
                    // ERROR_LOADING from loadPlaylist, or still LOADING when the loader reported a
                    // cancel or failure without throwing.
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static current playlist, so a LOAD or setCurrentPlaylist
                // must come first, or the request ends as ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is captured here so error broadcasts sent after expansion still name the
                // source playlist.
                String playlistId = playlist.id;

                // Get the extras - resources and filename
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename does not turn the flag off, so it reaches savePlaylist, which
                // then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename)
                        ? false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                // A cancel already received stops the request before any resources are read.
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else {

                    if (playlist != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            // The new expander is stored in the field before the tracks are added,
                            // so a CANCEL arriving during addTracks can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {

                                // All four array ids must name real resources; getStringArray
                                // throws Resources.NotFoundException for an id that does not
                                // exist, including the default 0.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is copied from the source playlist, so only the tracks
                                // come from the resource arrays.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.ownerClass = playlist.ownerClass;
                                currentExpander.description = playlist.description;
                                currentExpander.album = playlist.album;
                                currentExpander.artist = playlist.artist;
                                currentExpander.imageName = playlist.imageName;

                                expandedPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel that arrives while the tracks are being built is caught here, after
                // build returns.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // AudioService is notified with the source playlist, while the expanded one
                // replaces it as current and is the one broadcast.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // Saving happens after the EXPANDED broadcast, so listeners receive EXPANDED
                    // first, then SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // Saves whatever playlist is current; a null playlist or a missing or empty
                // filename ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside the app process; receivers must register with
        // LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load, or a save while the status is not SAVING, is marked cancelled; a save running
        // under SAVING status is left to finish.
        if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so this reaches
            // work already running on the worker; the CANCEL intent still goes to super and later
            // does nothing in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit is synchronous, so the status is on disk before the broadcast that follows it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true while EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored name is not a PlaylistStatus constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed; each of these
     * cases except cancel or failure without an exception leaves its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        store = new Playlist.PlaylistLoader();
        if (store == null) {
            return null;
        }

        Playlist playlist = null;
        try {

            // The time is taken before open, so the age is measured from the start of the request.
            long now = System.currentTimeMillis();
            store.open(this, filename);
            if (store.isCancelled() || store.hasFailed()) {
                return null;
            }

            // A negative age, meaning a timestamp in the future, also counts as stale. For
            // example, with a one-day limit of 86,400,000 ms and a file stamped 90,000,000 ms ago,
            // the age is over the limit, so the result is STALE.
            long ageMillis = now - store.timestamp;
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = store.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // This catch comes before the IOException catch because FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Only the success path returns early; a null playlist, an empty filename or an IOException
     * all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        try {
            if (playlist != null && filename != null && !"".equals(filename)) {

                setStatus(PlaylistStatus.SAVING);

                // The store field now wraps the playlist being saved, so onDestroy and
                // onStartCommand can reach this save.
                store = new Playlist.PlaylistLoader(playlist);
                if (store == null) {
                    return;
                }
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);

                return;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status sent is whatever setStatus recorded last; the filename and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
