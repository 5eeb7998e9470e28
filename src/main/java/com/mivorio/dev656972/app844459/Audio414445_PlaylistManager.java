/*
 * Loads, expands and saves playlists as queued background work in an IntentService, and reports
 * each outcome through local broadcasts. onHandleIntent takes one intent at a time and dispatches
 * by action: a load goes through loadPlaylist, an expand builds a new playlist from string-array
 * resources and may then call savePlaylist, and a save calls savePlaylist directly. The result is
 * kept in the static currentPlaylist, which later expand and save requests read. Each step records
 * its PlaylistStatus in a field and in private SharedPreferences, so the static isLoading,
 * isExpanding and isSaving queries can read it through any context. A cancel request is acted on
 * in onStartCommand rather than waiting in the queue.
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

public class Audio414445_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; load and expand replace it, and expand and
	 * save read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives it holds for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	// Actions
	private static final String ACTION_PREFIX = "com.mivorio.dev656972.app844459.Audio414445.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS";

	// Broadcasts
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public Audio414445_PlaylistManager() {
		super("Audio414445_PlaylistManager");
	}
	
	/**
	 * Build and return an intent that will cause the PlaylistManager to load
	 * the playlist file with the given filename (e.g. a relative path).
	 */
	static Intent buildLoadIntent(Context ctx, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, ctx, Audio414445_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero makes loadPlaylist accept the file whatever its age, unlike the
		// one-day default onHandleIntent uses when this extra is absent.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Load the playlist with the given filename.
	 * 
	 * @param filename
	 *            File to load the playlist from.
	 * @param maxAge
	 *            Maximum permissible age of the playlist file. Zero means that any age is ok.
	 * @return the loaded playlist, or null if it could not be loaded or is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();	
	
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86400000 and a timestamp two hours old, age is 7200000,
					// within range, so the file is loaded. A timestamp in the future gives a
					// negative age, which counts as stale unless maxAge is zero or less.
					long age = currentTime - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = loader.load(this);
						setStatus(PlaylistStatus.FRESH);
						
						// The status is already FRESH when AudioService is told, but the LOADED
						// broadcast and the currentPlaylist update happen later in onHandleIntent.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to the ERROR_SAVING report below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from reaching the error status and
				// broadcast at the end.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments and also after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
	
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.Audio414445.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call from another component right
				// after this sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING counts as loading as well, so callers see an expansion as part of the load.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING also reports true here, since an expansion can end in a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev656972.app844459.Audio414445.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored text must match a PlaylistStatus constant name, because valueOf accepts
			// nothing else; setStatus always writes one with name().
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		// Setup things that the service will need
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop the loader, unless the playlist is currently being saved, and the expander.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isActive() || loader.isPending())) {
			loader.phase = Playlist.PlaylistLoader.LoaderPhase.CANCELLED;
		}
		if (expander != null && (expander.isActive() || expander.isPending())) {
			expander.cancel();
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
				// If the extra is missing, the limit is 86400000 ms, which is one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel can arrive from onStartCommand while loadPlaylist runs, so the flag
					// and both workers are checked before anything is reported as loaded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent here tells listeners why nothing loaded, such as
							// STALE or NOT_FOUND.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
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
				setStatus(PlaylistStatus.EXPANDING);
				
				// Retrieve the current playlist
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					
					// Missing resource ids read as 0; all four must name string-array resources
					// for the getStringArray calls below to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// What file shall the playlist be saved to after it has been expanded.
					// If an empty string, then no file should be saved.
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the save flag set it
					// reaches savePlaylist, which rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title, and
							// the metadata fields are copied onto it before expand runs so the
							// built playlist keeps them.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Carry over the metadata of the original playlist.
								expander.ownerClass = playlist.ownerClass;
								expander.creator = playlist.creator;
								expander.date = playlist.date;
								expander.publisher = playlist.publisher;
								expander.description = playlist.description;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked before the result, so an expansion cancelled through onStartCommand
					// is reported as cancelled even if it still returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before any save, so a
							// later ACTION_SAVE writes the expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							// The save runs on this same worker thread, so it moves the status on
							// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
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
				setStatus(PlaylistStatus.SAVING);		
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// NB: Nothing to do here, as cancellation is handled by onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader and
		// expander while an earlier intent is still being handled.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// If the loader is currently running, then tell it to quit.
				if (loader != null) {
					// Setting the phase is the signal the load checks through isCancelled in
					// loadPlaylist and onHandleIntent.
					loader.phase = Playlist.PlaylistLoader.LoaderPhase.CANCELLED;
				}
				
				// And the same for the expander
				if (expander != null) {
					expander.cancel();
				}
				
				// Stop the service right away.
				this.stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
