/*
 * A background service that loads, expands and saves a playlist, handling one request at a time on
 * a worker thread and reporting each outcome by local broadcast. onHandleIntent dispatches on the
 * action: load reads a file through Playlist.PlaylistLoader, subject to a maximum age; expand
 * appends tracks from four resource string arrays through Playlist.PlaylistExpander; save writes
 * the current playlist. The latest playlist is kept in a static field that outlives service
 * instances. Each status change goes both to a volatile field and to shared preferences, so static
 * helpers can check progress from other components. Cancel requests skip the queue in
 * onStartCommand and set flags that the loader and expander check.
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

public class Audio414447_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the single "STATUS" key written by setStatus and
     * read by readStatus.
     */
    private static final String PREFERENCES_GROUP_NAME = "com.mivorio.dev656972.app844459.Audio414447.PlaylistManager";

    private static final String ACTION_PREFIX = "com.mivorio.dev656972.app844459.Audio414447.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX, so senders and receivers must
     * use these exact constants rather than rebuilding the keys.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev656972.app844459.PlaylistManager.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the cast makes the arithmetic long. It is used
     * only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (long) 24 * 60 * 60 * 1000;

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so the playlist survives the service being destroyed between requests; it is shared
     * with getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the status; broadcastError and the NOT_LOADED broadcast read it, while
     * other components read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Max age 0 makes loadPlaylist skip the freshness check, so the file is read however old it
     * is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio414447_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    public Audio414447_PlaylistManager() {
        super("Audio414447_PlaylistManager");
    }

    /**
     * Returns null when the loader is cancelled or failed, the file is stale, missing or
     * unreadable; in each case the reason is left in status. Example: with maxAgeMilliSecs
     * 86,400,000 and a file modified 3,600,000 ms ago, the age is within the limit and the
     * playlist is read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;

        // Kept in a field so onDestroy and onStartCommand can cancel it from the main thread.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            PlaylistStatus setStatusTo = null;
            try {
                long playlistAge;
                // Captured before opening, so the age is measured against the time the load
                // started, not after the open completes.
                long oldestAllowedTimestamp = System.currentTimeMillis();
                playlistLoader.openForReading(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // nothing was loaded; the caller reports the cancellation or failure
                } else {
                    playlistAge = oldestAllowedTimestamp - playlistLoader.lastModified;

                    // A non-positive limit disables the check. Otherwise a negative age (a
                    // timestamp later than now) counts as stale just like one older than the
                    // limit: a limit of 1,000 with an age of -5 fails.
                    if (maxAgeMilliSecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, on the worker thread, before
                        // onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {  // playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatusTo = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                setStatusTo = PlaylistStatus.ERROR_LOADING;
            } finally {
                // Only the exception paths set setStatusTo; the success and stale paths already
                // set status inside the try.
                if (setStatusTo != null) {
                    setStatus(setStatusTo);
                }
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast.
     * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
        }

        // Replaces the field, so onDestroy sees this writing loader; its status != SAVING check
        // keeps it from cancelling a save in progress.
        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);

        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.writePlaylist(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_FILENAME, filename);

            localBroadcastManager.sendBroadcast(resultIntent);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the persisted status is in place before any broadcast that
     * follows, and a receiver calling isLoading or isSaving sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences statusPrefs = getSharedPreferences(PREFERENCES_GROUP_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
            if (statusPrefsEditor != null) {
                statusPrefsEditor.putString("STATUS", newStatus.name());
                statusPrefsEditor.commit();
            }
        }
    }

    /**
     * Reports the current status name, so callers must call setStatus first; the filename and ID
     * extras are left out when null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Reads the persisted status, so it works from any component without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {

        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True for LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);

        return (currentStatus == PlaylistStatus.LOADING
                 || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * True for SAVING or EXPANDING, since an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);

        return (currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key has never been written. Stored values come from setStatus via
     * name(), so valueOf turns them back into the same constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = context.getSharedPreferences(PREFERENCES_GROUP_NAME, Context.MODE_PRIVATE);

        if (statusPrefs != null) {
            if (statusPrefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    @Override
    public void onCreate() {
        // Every broadcast path uses localBroadcastManager, so it must be set here, before the
        // worker thread handles any intent.
        super.onCreate();

        // Get the LocalBroadcastManager instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while the worker may still be busy, so it only sets flags that the
     * loader and expander poll.
     */
    @Override
    public void onDestroy() {
        // If we're in the process of loading the playlist, unset the phase so that the loader will stop at the next check
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isOpening() || playlistLoader.isReading())) { // LOADING
            playlistLoader.phase = Playlist.PlaylistLoader.LoaderPhase.CANCELLED;
        }

        // If we're in the process of expanding the playlist, stop the expander at the next check
        if (playlistExpander != null && (playlistExpander.isPreparing() || playlistExpander.isExpanding())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on a single worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent resultIntent;

            if (ACTION_LOAD.equals(action)) {
                // Persisted first so that isLoading reports true while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                // The result is reported only if no cancel flag is set on the service, the loader
                // or the expander; any one of them turns the outcome into CANCELLED_LOADING.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (loadedPlaylist != null) {

                        resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after a successful, uncancelled load.
                        currentPlaylist = loadedPlaylist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                        localBroadcastManager.sendBroadcast(resultIntent);
                    } else {
                        // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart. A loader that failed without throwing leaves status at LOADING.
                        resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand works on the current playlist and fails with ERROR_EXPANDING and no IDs
                // if there is none.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (loadedPlaylist != null) {
                    final String sourcePlaylistID = loadedPlaylist.id;
                    // Callers must supply all four IDs: a missing extra gives 0, which is not a
                    // valid resource ID, and getStringArray throws for it.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save. A null filename with the flag set
                    // still passes, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterwards = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // Created with the source ID and title, and stored in the field so a
                            // cancel on the main thread can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

                            if (playlistExpander != null) {
                                String[] newFiles = resources.getStringArray(filesResID);
                                String[] newTitles = resources.getStringArray(titlesResID);
                                String[] newDescriptions = resources.getStringArray(descriptionsResID);
                                String[] newTrackTypes = resources.getStringArray(trackTypesResID);

                                // Copies playback state so the expanded playlist keeps its shuffle
                                // and repeat modes and its current track and position.
                                playlistExpander.ownerClass = loadedPlaylist.ownerClass;
                                playlistExpander.shuffleMode = loadedPlaylist.shuffleMode;
                                playlistExpander.repeatMode = loadedPlaylist.repeatMode;
                                playlistExpander.currentIndex = loadedPlaylist.currentIndex;
                                playlistExpander.currentPosition = loadedPlaylist.currentPosition;

                                expandedPlaylist = playlistExpander.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after build, so a cancel during addTracks still
                    // discards the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistID);

                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Tell the media player service that the playlist has been expanded
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        if (expandedPlaylist != null) {
                            resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = expandedPlaylist;

                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            localBroadcastManager.sendBroadcast(resultIntent);
                        }
                        // The save runs after the expand broadcast, moving status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterwards) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
                // or no filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancel requests right away, before they are queued for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier load or expand is still running. super still queues the intent, but
        // onHandleIntent does nothing for it.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.phase = Playlist.PlaylistLoader.LoaderPhase.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf() without a start ID asks the service to stop, which leads to onDestroy
                // repeating the loader and expander cancellation.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
