/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a file through Playlist.PlaylistLoader,
 * rejects it as stale when it is older than the requested age, and keeps the result in a static
 * field. Expand builds a new playlist from string-array resources on top of that stored playlist
 * and can then save it; save writes the stored playlist to a file. Each step writes a status name
 * to shared preferences, and static helpers read it back from any context. Cancel requests act on
 * the main thread in onStartCommand by flagging the active loader and expander.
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

/**
 * IntentService hands intents one by one to a single worker thread, so onHandleIntent never runs
 * two jobs at once, while onStartCommand and onDestroy run on the main thread; the fields touched
 * from both threads are volatile for that reason.
 */
public class Audio414443_PlaylistManager extends IntentService {

    /**
     * Request actions dispatched in onHandleIntent; CANCEL is also checked in onStartCommand so
     * that it can act while an earlier job is still running.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.action.CANCEL";

    /**
     * Result actions, each sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; FILENAME is used in both
     * directions.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key holding the status; getStatus parses it with valueOf, so only
     * PlaylistStatus constant names may be stored there.
     */
    private static final String MY_PREFERENCES = "com.mivorio.dev656972.app844459.Audio414443.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

    /**
     * Loader of the current load or save, kept in a field so the main thread can mark it CANCELLED
     * while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and checked after a load and before an expand; nothing in this class
     * clears it for the rest of the service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, read by broadcastError, the NOT_LOADED broadcast and
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; expand and save read it, so without a prior
     * load or setLoadedPlaylist expand reports ERROR_EXPANDING and save reports ERROR_SAVING.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;

    public Audio414443_PlaylistManager() {
        super("Audio414443_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist; a load intent without this
     * extra gets DEFAULT_MAX_AGE_MILLIS from getLongExtra instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, ctx,
                Audio414443_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable, and the
     * status then says which. The time is taken before loading, so the age is measured from the
     * request. Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give age
     * 90000000 > 86400000, so STALE and null; a timestamp in the future gives a negative age and
     * is stale too.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            PlaylistStatus status;
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // When the loader reports cancel or failure, the result stays null and the status
                // is left at LOADING; onHandleIntent then tells cancel apart from the other cases.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = playlistFile.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the new playlist before the LOADED broadcast is sent.
                    AudioService.onPlaylistLoaded(result);
                }
                return result;

            } catch (FileNotFoundException e) {
                // A missing file becomes NOT_FOUND and any other I/O error ERROR_LOADING; both
                // paths return null.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return result;
    }

    /**
     * Writes through a loader that wraps the playlist; success sends SAVED with the filename, and
     * a null playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before the write so that onDestroy, which skips the loader while the status is
        // SAVING, does not mark a write in progress as cancelled.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_SAVED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(result);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries the current status name so receivers can tell which stage failed, so setStatus must
     * run first; the filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(result);

    }

    /**
     * Counts EXPANDING as loading, and isSaving counts it as saving too. Values come from
     * preferences, so they show the last status written, even one left by an earlier run.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {

        PlaylistStatus status = getStatus(ctx);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio414443_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * commit() writes synchronously, so the new status is stored before the broadcast that follows
     * it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException for a stored
     * string that is not a constant name.
     */
    private static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS_KEY)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send path uses broadcaster; IntentService calls onCreate before delivering any
        // intent to onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running loader unless a save is under way, and likewise stops a
        // pending or running expander.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set first so isLoading is true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);

                if (filename != null && !"".equals(filename)) {

                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancel signals wins over a returned playlist and gives
                    // CANCELLED_LOADING; an expander cancelled by an earlier job also counts.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so receivers that call getLoadedPlaylist see
                            // the new playlist.
                            setLoadedPlaylist(playlist);
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(result);
                        }
                    } else {
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
                        // the loader failed without throwing.
                        final Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(result);
                    }
                } else {
                    // Reached for a null or empty filename; no file is read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                Playlist root = getLoadedPlaylist();
                if (root != null) {
                    String rootId = root.id;

                    // Each id defaults to 0; all four must name string-array resources for
                    // getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, root.id);
                        return;
                    } else if (root != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the root's id and title and copies its
                            // metadata before the resource tracks are added.
                            expander = new Playlist.PlaylistExpander(root.id, root.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                expander.ownerClass = root.ownerClass;
                                expander.author = root.author;
                                expander.artwork = root.artwork;
                                expander.description = root.description;
                                expander.website = root.website;
                                expanded = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Catches a cancel that reached the expander while build ran.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rootId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the root playlist before the stored
                        // playlist is replaced.
                        AudioService.onPlaylistExpanded(root);

                        if (expanded != null) {
                            final Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the stored playlist, so a later save writes the expanded
                            // one.
                            setLoadedPlaylist(expanded);
                            result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(result);
                        }
                        // The status moves on from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, rootId);
                    }
                } else {
                    // No playlist has been loaded, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


}
