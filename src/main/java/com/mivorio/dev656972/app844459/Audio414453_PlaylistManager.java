/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. A load
 * intent reads a file through Playlist.PlaylistLoader and checks its age, an expand intent builds
 * a larger playlist from string-array resources through Playlist.PlaylistExpander, and a save
 * intent writes the current playlist back through the loader. The result sits in the static
 * mCurrentPlaylist slot, which the screen reads after a local broadcast names the outcome. Each
 * status change is written to private preferences so that static checks such as isLoading can read
 * it from another component, and a cancel intent is acted on in onStartCommand instead of waiting
 * behind queued work.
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
 * Performs loading, expanding and saving of playlists in a background thread.
 */
public class Audio414453_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names all start with the string returned by getActionPrefix; the extra
	 * keys below use a shorter prefix without the Audio414453 segment.
	 */
	static final String ACTION_LOAD =
			"com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE =
			"com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND =
			"com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.action.EXPAND";	
	static final String ACTION_CANCEL =
			"com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.action.CANCEL";

	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	static final String BROADCAST_ERROR =
			"com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Intent Extra: Only option for LOAD, FILENAME is required
	static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Intent Extra: Optional for EXPAND and SAVE, FILENAME is required for SAVE
	static final String EXTRA_FILENAME =
			"com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME";
	// Intent Extras: Required for EXPAND
	static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Intent Extra: Optional for EXPAND
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Intent Extra: Not required, added to broadcasts when available
	static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev656972.app844459.PlaylistManager.extra.PLAYLIST_ID";
	// Intent Extra: Applied to error and not-loaded broadcasts
	static final String EXTRA_STATUS =
			"com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS";

	/**
	 * Preference file holding the single key "STATUS", written by setStatus and read by
	 * getStoredStatus.
	 */
	private static final String mPreferenceFile = "com.mivorio.dev656972.app844459.Audio414453.PlaylistManager";

	// Status of the service and any current processing
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	// Controllers that can be cancelled
	private volatile Playlist.PlaylistLoader mLoader;
	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel an expansion running on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistExpander mExpander;
	private LocalBroadcastManager mBroadcastManager;

	// Cancellation flag and the playlist being loaded, expanded or saved
	private volatile boolean mCancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared with the screen through
	 * the static getters and setters.
	 */
	private static Playlist mCurrentPlaylist;

	/** static creator for a service intent that will be loaded into a playlist. */
	static Intent loadIntent(Context context, String filename) {
		// Puts a max age of 0, which loadPlaylist treats as no age limit, so any readable file is
		// accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio414453_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// Default max age is 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/* Instantiate the service with a name used only for debugging. */
	public Audio414453_PlaylistManager() {
		super("Audio414453_PlaylistManager");
	}

	/** A static prefix shared by the action and broadcast names. */
	public static String getActionPrefix() {
		return "com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.";
	}

	/* Load a playlist from a file, unless it is older than maxAge. */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null when the file is missing, unreadable, too old, or when the loader was
		// cancelled or reported an error; in those last two cases the status stays LOADING.
		Playlist newPlaylist = null;

		mLoader = new Playlist.PlaylistLoader();

		if (mLoader == null)
			return null;

		try {
			// The time is taken before loading, so time spent reading does not count toward the
			// playlist's age.
			long checkTime = System.currentTimeMillis();
			mLoader.load(this, filename);

			if (!mLoader.isCancelled() && !mLoader.hasError()) {
				long age = checkTime - mLoader.timestamp;
				// With maxAge of one day (86,400,000 ms) and a timestamp two hours before
				// checkTime, age is 7,200,000, so the playlist is built; a timestamp after
				// checkTime gives a negative age, which is STALE unless maxAge is 0 or less.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					newPlaylist = mLoader.buildPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told before onHandleIntent stores the playlist in
					// mCurrentPlaylist and sends the loaded broadcast.
					AudioService.onPlaylistLoaded(newPlaylist);
				} else
					// This playlist is too old
					setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return newPlaylist;
	}

	/* Set the current playlist. */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		mCurrentPlaylist = newCurrentPlaylist;
	}

	/* Save a playlist to the specified file. */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to the error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The loader is built around the existing playlist so it can serialise it; storing it
			// in mLoader lets onDestroy see the SAVING status and leave it alone.
			mLoader = new Playlist.PlaylistLoader(playlist);
			if (mLoader == null)
				return;

			try {
				mLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				mBroadcastManager.sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from falling through to the error
				// broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached by invalid input or by an IOException from save; filename may be null here and
		// is then left out of the broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/* Save the status to prefs. */
	private void setStatus(PlaylistStatus status) {
		// The field is set first so broadcastError, which reads mStatus, reports this status even
		// if preferences are unavailable.
		mStatus = status;
		SharedPreferences prefs = getSharedPreferences(mPreferenceFile, MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString("STATUS", status.name());
			// commit writes synchronously, so a static check made right after this call sees the
			// new value.
			editor.commit();
		}
	}

	/* Broadcast an error. */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of failure apart by this status name, for example ERROR_SAVING
		// or CANCELLED_EXPANDING.
		broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		mBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/** Static helper to get the status. */
	private static PlaylistStatus getStoredStatus(ContextWrapper context) 
	{
		// Returns UNKNOWN when no status has been stored yet; a stored string that names no enum
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(mPreferenceFile, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** Static check on the status. */
	static boolean isExpanding(ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** Static helper to get the current playlist. */
	static Playlist getCurrentPlaylist() {
		return mCurrentPlaylist;
	}

	/** Static check on the status. */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		// An EXPANDING status also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Static check on the status. */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		// An EXPANDING status also counts as saving, since an expand intent may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// The names the screen calls.
	static String getPrefix() {
		return getActionPrefix();
	}

	static void setPendingPlaylist(Playlist playlist) {
		// Writes the same static slot that takePendingPlaylist empties.
		setCurrentPlaylist(playlist);
	}

	/** Hands over the playlist in the slot and empties it, so a repeated broadcast gets null. */
	static Playlist takePendingPlaylist() {
		Playlist taken = mCurrentPlaylist;
		mCurrentPlaylist = null;
		return taken;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The broadcast manager must exist before any intent is handled, because every result path
		// sends through it.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left running so the file is not left half written.
		if (mStatus != PlaylistStatus.SAVING && mLoader != null) {
			// Cancel a loader that is still running or pending
			if (mLoader.isRunning() || mLoader.isPending())
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (mExpander != null) {
			boolean expanderActive = mExpander.isRunning() || mExpander.isPending();
			if (expanderActive)
				mExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist newPlaylist = loadPlaylist(filename, maxAge);

				// mCancelled is only ever set by a cancel intent, so once set it marks every later
				// load on this instance as cancelled.
				if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
					// Treat cancellation as an error for loading
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so a receiver that
						// reads the slot on arrival finds it.
						mCurrentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

						mBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Carries the status set in loadPlaylist, such as NOT_FOUND, STALE or
					// ERROR_LOADING, so the screen can choose what to do next.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					mBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from whatever playlist an earlier load or setPendingPlaylist
				// left in the slot.
				final Playlist basePlaylist = mCurrentPlaylist;

				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// A missing id defaults to 0, which getStringArray cannot resolve, so it throws
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the flag set savePlaylist
				// is still called and then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;

				if (mCancelled) {
					// Don't start the expansion at all
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Instantiate expander to be able to cancel expanding
						mExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (mExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The defaults are copied from the base playlist so the expanded
							// tracks inherit its owner, locale, time zone, art and settings.
							mExpander.ownerClass = basePlaylist.ownerClass;
							mExpander.defLocale = basePlaylist.defLocale;
							mExpander.defTz = basePlaylist.defTz;
							mExpander.defArtUri = basePlaylist.defArtUri;
							mExpander.defSettings = basePlaylist.defSettings;

							expandedPlaylist = mExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}
				}

				// Cancellation is checked after expanding, because a cancel can arrive from the
				// main thread while expand is running.
				if (mExpander != null && mExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(basePlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the base one in the slot before the
						// broadcast, so a following save intent writes the expanded version.
						mCurrentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						mBroadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs after the expanded broadcast, so a receiver sees EXPANDED and
					// then SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylist.id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is in the static slot at the moment this intent is
				// handled.
				savePlaylist(mCurrentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Action handled before queued to onHandleIntent()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel the intent immediately, even if it was not running
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread, so the flag and the cancel calls reach
				// work already running on the worker thread.
				mCancelled = true;

				if (mLoader != null) {
					mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (mExpander != null) {
					mExpander.cancel();
				}

				// Stops the service once the current intent finishes; onDestroy then cancels any
				// loader or expander that is still active.
				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass, but it does nothing when it reaches
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
