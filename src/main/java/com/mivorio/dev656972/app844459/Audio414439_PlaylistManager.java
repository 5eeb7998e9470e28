/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The most recently loaded or expanded playlist lives
 * in a static field shared by the worker and the static accessors. Every progress step is also
 * written to private shared preferences, so static checks such as isExpanding can read it from any
 * context without a service reference. ACTION_EXPAND and ACTION_SAVE act on whatever playlist a
 * prior load, expansion or setCurrentPlaylist left current. ACTION_CANCEL takes effect in
 * onStartCommand on the main thread, setting flags that the worker checks after its current step.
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

public class Audio414439_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and can be read through getCurrentPlaylist;
     * loads and expansions replace it just before their success broadcasts.
     */
    private static Playlist currentPlaylist;

    /**
     * The loader of the latest load or save; volatile because onStartCommand and onDestroy mark it
     * cancelled from the main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status, sent as EXTRA_STATUS by error and not-loaded broadcasts;
     * setStatus keeps it and the persisted value in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and not reset anywhere here, so it stays true for the rest of this
     * service instance and later loads or expansions report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every result goes out through it, so only receivers registered in this
     * app's process get them.
     */
    private LocalBroadcastManager broadcastManager;

    // name of shared preferences namespace for storying STATUS
    private static final String prefsName = "com.mivorio.dev656972.app844459.Audio414439.PlaylistManager";
    /**
     * Preference key whose value is a PlaylistStatus constant name, read back with valueOf in
     * getStatus.
     */
    private static final String STATUS = "STATUS";

    /**
     * Receivers filter on the action and broadcast strings, which begin with the text
     * getActionPrefix returns; the extra keys use a different prefix.
     */
    private static final String
            ACTION_LOAD = "com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.action.CANCEL",

            BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR = "com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.broadcast.ERROR",

            EXTRA_FILENAME = "com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME",
            EXTRA_PLAYLIST_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_MAX_AGE = "com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_STATUS = "com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS",
            EXTRA_SAVE = "com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            // string array resource ids used for expanding playlists
            EXTRA_FILES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Used only when a load intent carries no EXTRA_MAX_AGE; createLoadIntent always sets 0, so
     * intents it builds accept a playlist of any age.
     */
    private static final long
            MAX_TIME_AGE = 86400000;    // default to 24 hours


    /**
     * Returns an intent object set up with the proper ACTION and EXTRAS
     * to load the playlist named by "filename"
     * e.g. usage:
     * startService(Audio414439_PlaylistManager.createLoadIntent(getBaseContext(), "playlist.xml"));
     * <p/>
     * NOTE: This does NOT start the service; it only seta up the intent with the right action and extras.
     *
     * @param context
     * @param filename
     * @return
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so the system delivers it to this service rather than
        // resolving the action.
        Intent setup = new Intent(ACTION_LOAD, null, context, Audio414439_PlaylistManager.class);
        setup.putExtra(EXTRA_FILENAME, filename);
        setup.putExtra(EXTRA_MAX_AGE, 0L);  // 0 max_age = load any age playlist
        return setup;
    }

    public Audio414439_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio414439_PlaylistManager");
    }

    /**
     * Returns the prefix shared by this service's action and broadcast strings.
     *
     * @return The string that begins with the package name and ends with
     *         ".PlaylistManager."
     */
    public static String getActionPrefix() { 
        // Lets callers build or match action and broadcast strings; the extra keys do not start
        // with this text.
        return "com.mivorio.dev656972.app844459.Audio414439.PlaylistManager." ;
    }

    /**
     * Installs the playlist that later ACTION_EXPAND and ACTION_SAVE requests will use.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio414439_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Writes the given playlist to a file
     *
     * @param filename -  Filename to write the playlist to
     */
    private void savePlaylist(Playlist toWrite, String filename) {
        // The error status is set before broadcastError because that method copies the current
        // status into the broadcast.
        if (toWrite == null || filename == null || "".equals(filename)) {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so onDestroy can see it; onDestroy leaves it running while the status
        // is SAVING.
        store = new Playlist.PlaylistLoader(toWrite);
        if (store != null) try {
            store.write(this, filename);
            // SAVED is persisted before the broadcast, so a receiver that queries the static
            // status checks sees the finished state.
            setStatus (PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(Audio414439_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the field and the preference together; commit writes synchronously, so the static
     * checks see the new value once this returns.
     */
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, theStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read here, so callers must call setStatus before broadcastError to report
        // the right reason.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component; a
     * value written by an earlier run stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus theStatus = getStatus(context);
        return theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus theStatus = getStatus(context);
        return theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Yields UNKNOWN when the key was never written; a stored string that is not a constant name
     * would make valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus currStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            currStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return currStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be in place before onHandleIntent runs, since every branch there broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On teardown a running loader is marked cancelled unless a save is in progress, so a file
        // write is not cut off; a running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && store != null && (store.isStarted() || store.isRunning()))
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to MAX_TIME_AGE only when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_TIME_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loaded = loadPlaylist(filename, maxAge);
                    // Checked after the load returns; an expander left cancelled by an earlier
                    // expansion in this instance also counts, and the result is then discarded.
                    if (cancelled || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (loaded != null) {
                        if (loaded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loaded;   // need it updated and current before broadcast listeners are invoked below
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            // Receivers get the id and filename only; the playlist itself is read
                            // through getCurrentPlaylist.
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // A null result leaves the reason in status: NOT_FOUND, STALE,
                        // ERROR_LOADING, or still LOADING when the loader reported failure on
                        // open.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist toExpand = currentPlaylist;    // a local instance for safety (currentPlaylist is static, so could change)
                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = toExpand == null? null : toExpand.id;

                // Each id defaults to 0 when missing, and all four are passed to getStringArray
                // below, so callers must supply every one.
                final int   filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // save the expanded playlist afterwards if requested and the filename is not empty
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An explicit empty filename disables saving; a missing filename is null, passes
                // this check, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false);
                Playlist expanded = null;
                // A cancel that arrived before this request started stops it before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand == null? null : toExpand.id);
                    return;
                } else if (toExpand != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The builder starts from the source playlist's id and title; the fields
                        // copied below carry its remaining metadata into the expanded playlist.
                        expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                        if (expander != null) {
                            String[]    files = res.getStringArray(filesResId),
                                    titles = res.getStringArray(titlesResId),
                                    descriptions = res.getStringArray(descriptionsResId),
                                    trackTypes = res.getStringArray(trackTypesResId);
                            expander.ownerClass = toExpand.ownerClass;
                            expander.description = toExpand.description;
                            expander.imageUrl = toExpand.imageUrl;
                            expander.link = toExpand.link;
                            expander.category = toExpand.category;
                            // The four resource arrays are handed over in this order: files,
                            // titles, descriptions, track types.
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the success branch, so a build cancelled midway is reported as
                // cancelled even if it returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    // cancelled while expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, while
                    // currentPlaylist still refers to it.
                    AudioService.onPlaylistExpanded(toExpand);
                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;   // need it updated and current
                                                // before broadcast listeners are invoked below
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // write the expanded playlist to the file if requested
                    if (saveAfter)
                        savePlaylist(expanded, filename);
                } else {
                    // Reached when resources were unavailable or the build returned null without
                    // being cancelled.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so cancellation is applied at once
        // instead of waiting its turn in the queue.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // cancel any loading, expanding etc.
            if (store != null) store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            // The expander's own cancel is used here, while the loader is cancelled by setting its
            // state field directly.
            if (expander != null) expander.cancel();
            // Requests shutdown, which leads to onDestroy cancelling anything still running.
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent reaches it later and does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist specified by filename. If there is a non-zero maxAgeMillis
     * it will load the playlist only if the last_modified timestamp is less than
     * or equal to maxAgeMillis milliseconds old,
     *
     * @param filename       the filename of the playlist to create a PlaylistLoader with
     * @param maxAgeMillis   if non-zero, maximum age we will accept of a playlist before returning null
     * @return null if a playlist could not be loaded (error, interrupted or if too stale) or the
     *         playlist loaded, otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist ret = null;
        store = new Playlist.PlaylistLoader();
        if (store == null) return ret;
        try {
            // Taken before opening, so the age is measured from when the load began.
            long now = System.currentTimeMillis();
            store.open(this, filename);
            if (store.isCancelled() || store.hasFailed()) return null;
            else {
                long age = now - store.lastModified;
                // A maxAgeMillis of 0 or less accepts any age. With 86400000, a file modified 2
                // hours ago has age 7200000 and is read; one modified 30 hours ago is STALE and
                // yields null. A negative age, a timestamp in the future, is rejected unless the
                // limit is disabled.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    ret = store.read(this);
                    // FRESH is set only after a successful read, before AudioService is told about
                    // the new playlist.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(ret);
                } else setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // Caught ahead of IOException because it is a subclass; a missing file becomes
            // NOT_FOUND and a null result.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return ret;
    }
}
