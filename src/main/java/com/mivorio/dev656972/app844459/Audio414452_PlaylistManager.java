/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, rejects it if it is older than a maximum age, then parses it and stores
 * it as the static current playlist. An expand builds a new playlist from four string-array
 * resources with Playlist.PlaylistExpander, replaces the current playlist and can then save it,
 * while a save writes the current playlist. Each status change is written to private
 * SharedPreferences so the static isLoading, isSaving and isExpanding checks can read it from any
 * context. A cancel intent acts in onStartCommand on the main thread, sets volatile flags that the
 * worker checks, and stops the service.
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

public class Audio414452_PlaylistManager extends IntentService {
    /**
     * Action strings select the branch taken in onHandleIntent; ACTION_CANCEL is also checked in
     * onStartCommand, so it takes effect before any queued request runs.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev656972.app844459.Audio414452.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.mivorio.dev656972.app844459.Audio414452.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev656972.app844459.Audio414452.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev656972.app844459.Audio414452.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS";
    /**
     * Shared start of every broadcast action below, returned by getPrefix so that receivers can
     * build matching filters.
     */
    private static final String PREFIX = "com.mivorio.dev656972.app844459.Audio414452.PlaylistManager.";
    private static final String ACTION_BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PREFS_NAME = "com.mivorio.dev656972.app844459.Audio414452.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set by this instance, also mirrored in preferences; volatile because the worker
     * thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by ACTION_CANCEL and never reset, so once set it aborts both load reporting and
     * expansion for the rest of this instance.
     */
    private volatile boolean cancelled; // default false
    /**
     * Replaced on each load or save request; volatile because onStartCommand and onDestroy, on the
     * main thread, mark the loader cancelled while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so it outlives each service instance; holds the last loaded or expanded playlist,
     * which EXPAND and SAVE read.
     */
    private static Playlist currentPlaylist;

    public Audio414452_PlaylistManager() {
        super("Audio414452_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist; a load intent that lacks this extra
     * gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio414452_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE, 0L); // ignore file age
        return result;
    }

    /**
     * Returns the parsed playlist, or null when the load was cancelled, failed, stale, not found
     * or hit an IOException; only the stored status tells these apart, and a cancelled or failed
     * loader leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist result = null;

        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so the file age is measured against the
                // moment the request started.
                long currentTime = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // nothing to parse
                    return result;
                } else {
                    // Example: with a one-day max age of 86,400,000 ms and a timestamp 90,000,000
                    // ms before currentTime, the age exceeds the limit and the result is STALE and
                    // null; a negative age, meaning a timestamp after the clock, is also STALE,
                    // and a max age of 0 skips both tests.
                    long ageOfFile = currentTime - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (ageOfFile < 0 || ageOfFile > maxAgeMillis)) {
                        // file is too old
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        // file is OK, so parse it
                        result = playlistLoader.parse(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service hears of the parsed playlist before onHandleIntent
                        // stores it as current and sends the LOADED broadcast.
                        AudioService.notifyPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast; a success broadcasts SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failedToSave = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // ACTION_SAVE has already set SAVING, but the expand-then-save path arrives with
            // EXPANDED and needs it set here.
            setStatus(PlaylistStatus.SAVING); // may already be set
            // Keeping the loader in the field lets onDestroy see it, and onDestroy leaves it alone
            // while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);

                    failedToSave = false;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // failedToSave is already true
                }
            }
        }

        if (failedToSave) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus from another context right after this call sees
     * the new enum name.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;

        // save status in private shared prefs
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS_KEY, aStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened, which is why
     * every caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand can finish
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // read status from private shared prefs
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREF_STATUS_KEY)) {
                String statusString = sharedPrefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any request is handled, because every branch of onHandleIntent and
        // savePlaylist broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled during SAVING, so a write in progress is not marked
        // cancelled, while a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                    (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.phase = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a missing or empty filename
                // moves it on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel flag, a cancelled loader or an expander left cancelled by an
                    // earlier request all report CANCELLED_LOADING, even if a playlist was parsed.
                    boolean abort = cancelled;

                    if (!abort && playlistLoader != null) {
                        abort = playlistLoader.isCancelled();
                    }
                    if (!abort && playlistExpander != null) {
                        abort = playlistExpander.isCancelled();
                    }

                    if (abort) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // the load was successful
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart, or see LOADING when the loader was cancelled or failed without an
                        // exception.
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier load or setCurrentPlaylist;
                // when there is none, the result is ERROR_EXPANDING with no playlist id.
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.playlistId;

                    Playlist expandedPlaylist = null;

                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean save = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A missing filename is null and passes this test, so a save can be requested
                    // and savePlaylist then reports ERROR_SAVING; an empty string turns saving
                    // off.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the current playlist's id and path, and the
                            // fields copied below carry its owner, category, group, folder and
                            // sort flag into the expanded result.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.path);

                            if (playlistExpander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.ownerClass = playlist.ownerClass;
                                playlistExpander.category = playlist.category; // copy from known playlist
                                playlistExpander.group = playlist.group; // copy from known playlist
                                playlistExpander.folder = playlist.folder; // copy from known playlist
                                playlistExpander.sorted = playlist.sorted; // copy from known playlist
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // CANCELLED_EXPANDING here means the branch above already sent the error
                    // broadcast, so nothing more is reported.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported above
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // From here on, playlist refers to the expanded result, which becomes the
                        // current playlist and is what gets saved.
                        playlist = expandedPlaylist;

                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.notifyPlaylistExpanded(getCurrentPlaylist());

                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever static playlist is current, which can be null and then gives
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }

            // stopSelf() is handled in onStartCommand() upon receipt of ACTION_CANCEL
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // a request that is already running on the worker thread.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.phase = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels the expander and, unless
                // saving, the loader; the cancel intent still goes to super and is ignored if
                // onHandleIntent receives it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
