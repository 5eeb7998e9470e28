/*
 * Background IntentService that loads, expands and saves one shared playlist on its worker thread
 * and reports every outcome through local broadcasts. Callers send intents with ACTION_LOAD,
 * ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL. onHandleIntent handles the first three one at a
 * time, while onStartCommand picks up cancel on the main thread so it can stop a job that is
 * already running. The current Playlist lives in a static field, so static accessors and later
 * intents can reach it. Progress is kept as a PlaylistStatus, both in a volatile field and in
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding can read it from
 * any ContextWrapper. Expand and save both work on whatever playlist is loaded, so a load or
 * setLoadedPlaylist must come first.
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

public class Audio414450_PlaylistManager extends IntentService
{
    public static final String ACTION_PREFIX = "com.mivorio.dev656972.app844459.Audio414450.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Default maximum age for a load intent that lacks EXTRA_MAX_AGE_MILLISECS: 24 * 60 * 60 *
     * 1000 = 86,400,000 ms.
     */
    private static final long TIME_LIMIT = 24/*hours*/ * 60/*mins*/ * 60/*secs*/ * 1000/*millisecs*/;

    private static final String SHARED_PREFS_NAME = "com.mivorio.dev656972.app844459.Audio414450.PlaylistManager";
    private static final String SHARED_PREFS_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a single service instance and is shared with the static
     * accessors; the worker thread writes it with no locking.
     */
    private static Playlist m_playlist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader m_loader = null;
    private volatile Playlist.PlaylistExpander m_expander = null;

    /**
     * Set only by a cancel intent, and nothing here clears it, so later load and expand intents
     * handled by this same instance report cancellation.
     */
    private volatile boolean m_bCancelled = false;
    private LocalBroadcastManager m_bcastManager;
    /**
     * Mirrors the persisted status and supplies the EXTRA_STATUS value in broadcasts.
     */
    private volatile PlaylistStatus m_eStatus = PlaylistStatus.UNKNOWN;

    public Audio414450_PlaylistManager() {
        super("Audio414450_PlaylistManager");
    }

    // Builds an intent that loads the given playlist file regardless of its age
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio414450_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, which only compares ages
        // when maxAge > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets a caller seed the shared playlist, since ACTION_EXPAND and ACTION_SAVE read m_playlist
     * rather than a file.
     */
    static void setLoadedPlaylist(Playlist pl)
    {
        m_playlist = pl;
    }

    static Playlist getLoadedPlaylist()
    {
        return m_playlist;
    }

    /**
     * Reads the persisted status, so it works without a service instance; EXPANDING counts as both
     * loading and saving.
     */
    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus eStatus = getStatus(ctx);
        return (eStatus == PlaylistStatus.LOADING ||
                eStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx)
    {
        PlaylistStatus eStatus = getStatus(ctx);
        return (eStatus == PlaylistStatus.SAVING ||
                eStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        PlaylistStatus eStatus = getStatus(ctx);
        return (eStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus eStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(SHARED_PREFS_STATUS))
        {
            String strStatus = prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            eStatus = PlaylistStatus.valueOf(strStatus);
        }

        return eStatus;
    }

    /**
     * Updates the field and the preferences together; commit() writes synchronously, so the status
     * is on disk before the next step runs.
     */
    private void setStatus(PlaylistStatus eStatus)
    {
        m_eStatus = eStatus;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(SHARED_PREFS_STATUS, eStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path goes through it.
        m_bcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Try to cancel any loader or expander in progress
        if (m_eStatus != PlaylistStatus.SAVING && m_loader != null)
        {
            if (m_loader.isRunning() || m_loader.isPending())
            {
                m_loader.phase = Playlist.PlaylistLoader.LoaderPhase.CANCELLED;
            }
        }

        if (m_expander != null)
        {
            if (m_expander.isRunning() || m_expander.isPending())
            {
                m_expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to TIME_LIMIT; createLoadIntent passes 0 to skip the
                // age test.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TIME_LIMIT);
                Playlist pl = null;

                // A null or empty filename never reaches the loader and ends as ERROR_LOADING with
                // an error broadcast.
                if (filename != null && !("".equals(filename))) {
                    // Load the playlist
                    pl = loadPlaylist(filename, maxAge);

                    // If not cancelled...
                    boolean bCancelled = m_bCancelled;

                    // Cancellation can come from three places: the service flag, the loader's
                    // phase, or the expander. Any one of them suppresses the normal result
                    // broadcast.
                    boolean bLoaderCancelled = (m_loader != null && m_loader.isCancelled());
                    boolean bExpanderCancelled = (m_expander != null && m_expander.isCancelled());

                    if (!bCancelled && !bLoaderCancelled && !bExpanderCancelled) {
                        final Intent broadcastIntent = new Intent();
                        // A null playlist leaves whatever status loadPlaylist set. For example, a
                        // file older than maxAge gives STALE, so receivers get PLAYLIST_NOT_LOADED
                        // with EXTRA_STATUS "STALE".
                        if (pl != null) {
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success, so a failed load keeps the previously
                            // loaded playlist.
                            m_playlist = pl;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            m_bcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(EXTRA_STATUS, m_eStatus.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            m_bcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Status should be EXPANDING
                setStatus(PlaylistStatus.EXPANDING);

                Playlist plLoaded = m_playlist;
                if (plLoaded == null) {
                    // Nothing loaded to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist plExpanded = null;

                String strLoadedId = plLoaded.id;
                // Each id defaults to 0, which names no resource, so getStringArray below throws
                // unless all four extras are supplied.
                int nFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int nTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int nDescResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int nTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String strFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because "".equals(null) is false. savePlaylist
                // then rejects it with ERROR_SAVING.
                boolean bSaveAfterExpanding = !("".equals(strFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // m_bCancelled is checked only before the expander is built; a cancel that arrives
                // during the build is caught through the expander's own flag below.
                if (m_bCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plLoaded.id);
                    return;
                } else if (plLoaded != null) {
                    // Expand the loaded playlist
                    Resources res = this.getResources();
                    if (res != null) {
                        // this will create a new playlist object that gets
                        // assigned to m_playlist at the end
                        m_expander = new Playlist.PlaylistExpander(plLoaded.id, plLoaded.title);
                        if (m_expander != null) {
                            String[] files = res.getStringArray(nFilesResId);
                            String[] titles = res.getStringArray(nTitlesResId);
                            String[] descriptions = res.getStringArray(nDescResId);
                            String[] trackTypes = res.getStringArray(nTrackTypesResId);

                            // Metadata is carried over from the loaded playlist, so only the track
                            // list comes from the resource arrays.
                            m_expander.description = plLoaded.description;
                            m_expander.artwork = plLoaded.artwork;
                            m_expander.author = plLoaded.author;
                            m_expander.extras = plLoaded.extras;

                            plExpanded = m_expander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Uses strLoadedId, taken before m_playlist can change, so the error names the
                // playlist that was being expanded.
                if ((m_expander != null && m_expander.isCancelled())) {
                    // Expanding was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, strLoadedId);
                } else {
                    if (plExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (plExpanded != null) {
                            // AudioService is told about the playlist as it was before expansion,
                            // while m_playlist still refers to it.
                            AudioService.onPlaylistExpanded(plLoaded);

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, a later ACTION_SAVE writes the expanded playlist.
                            m_playlist = plExpanded;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plExpanded.id);
                            m_bcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (bSaveAfterExpanding) {
                            // Save it afterwards
                            savePlaylist(plExpanded, strFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, strLoadedId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever m_playlist holds; with nothing loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(m_playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the loader is cancelled or reports an error, when the file is missing,
     * when an IOException occurs, or when the data is stale. A loader cancel or error leaves the
     * status unchanged, as LOADING; the other failures set their own status. Success sets FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist pl = null;

        m_loader = new Playlist.PlaylistLoader();
        if (m_loader != null) {
            try {
                // Taken before load() runs, so time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                m_loader.load(this, filename);
                if (m_loader.isCancelled() || m_loader.hasError())
                {
                    return pl;
                }

                // Report the playlist as stale if it is older than maxAge
                long elapsed = now - m_loader.timestamp;
                // A negative elapsed value, meaning a timestamp in the future, is also stale. With
                // maxAge 86,400,000 and a timestamp 25 hours old, elapsed is 90,000,000, which is
                // more than maxAge, so the result is STALE.
                if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge))
                {
                    setStatus(PlaylistStatus.STALE);
                    return pl;
                }

                // load it from loader
                pl = m_loader.buildPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                // Runs before onHandleIntent checks for cancellation, so AudioService is notified
                // even when the load broadcast is later suppressed.
                AudioService.onPlaylistLoaded(pl);
            } catch (FileNotFoundException fe) {
                // No playlist found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                m_bCancelled = true;

                // Attempt to cancel the loader or expander if one is active
                if (m_loader != null) {
                    m_loader.phase = Playlist.PlaylistLoader.LoaderPhase.CANCELLED;
                }
                if (m_expander != null) {
                    m_expander.cancel();
                }

                // Stopping the service also runs onDestroy, which repeats the cancellation of any
                // loader or expander still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rejects a null playlist or a null or empty filename before touching the file, reporting
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
        if ((pl == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Create a loader
        m_loader = new Playlist.PlaylistLoader(pl);
        if (m_loader != null) {
            try {
                m_loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                m_bcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastError(String filename, String strPlaylistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status the caller has just set, so receivers can tell CANCELLED_LOADING,
        // ERROR_EXPANDING, ERROR_SAVING and the other failures apart; the filename and id are
        // added only when known.
        broadcastIntent.putExtra(EXTRA_STATUS, m_eStatus.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (strPlaylistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, strPlaylistId);
        }
        m_bcastManager.sendBroadcast(broadcastIntent);
    }

}
