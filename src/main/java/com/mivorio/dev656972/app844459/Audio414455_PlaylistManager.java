/*
 * Loads, expands and saves a single playlist in the background, one request at a time, driven by
 * action intents and reporting results through local broadcasts. Each request's progress is kept
 * in the volatile status field and also written to private shared preferences, so the static
 * isLoading, isSaving and isExpanding checks can read it without a service instance. A load reads
 * the file, passes the playlist to AudioService and stores it in the static currentPlaylist.
 * Expand and save both work on that stored playlist, so a load or setCurrentPlaylist call must
 * come first. Cancel requests set flags from onStartCommand, and the request being handled checks
 * those flags.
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
 * onStartCommand runs on the main thread, while onHandleIntent runs on the IntentService worker
 * thread and handles queued intents one after another.
 */
public class Audio414455_PlaylistManager extends IntentService {
	
	// IPC broadcast keys
	static final String EXTRA_FILENAME = "com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS";
	
	// IPC Action constants
	public static final String ACTION_EXPAND = "com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.action.CANCEL";

	// IPC intent extra keys
	static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The expand branch reads these four as resource ids of string arrays, one array each for file
	 * names, titles, descriptions and types.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// broadcast intent actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Name of the preferences file where setStatus stores the status name under the STATUS key.
	 */
	private static final String SHARED_PREFS = "com.mivorio.dev656972.app844459.Audio414455.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared by every instance and outlives a stopped service within the process;
	 * a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio414455_PlaylistManager() {
		super("Audio414455_PlaylistManager");
	}

	/**
	 * Method to generate an intent (which can be used to start this
	 * intent service) to load a playlist from the filesystem;
	 * @param context - the calling context (e.g. Activity)
	 * @param filename - file name of file containing the playlist info
	 * @return the intent needed to start this intent service
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio414455_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so this intent accepts a file of
		// any age, not the 24-hour default.
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playList = null;
		
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled or failed, no status is set here; status stays
				// LOADING and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With the 24-hour default of 86,400,000 ms, a file written 25 hours ago gives
					// 90,000,000 ms, which is too old, so the result is STALE and null is
					// returned; a timestamp in the future gives a negative age and is also STALE.
					long ageInMillis = now - loader.timestamp;
					if (maxAgeInMillis <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAgeInMillis)) {
						playList = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends its loaded broadcast.
						AudioService.onPlaylistLoaded(playList);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e){
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playList;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		// A null playlist or a null or empty name is reported as ERROR_SAVING with an error
		// broadcast, and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
    	
		setStatus(PlaylistStatus.SAVING);
		
		// Write out a playlist file
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		// Try to save the current playlist
		try {
			loader.save(this, filename);
			// SAVED is set, and the saved broadcast sent, only when save returns without throwing.
			setStatus(PlaylistStatus.SAVED);

			// send broadcast
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the in-memory field and the stored copy together; commit writes synchronously, so a
	 * getStatus call made right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		// send broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set it before calling this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// Expanding counts as loading here, and as saving in isSaving below, because an expand can
		// end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// The names the screen calls.
	static Intent getLoadIntent(Context context, String filename) {
		return createLoadIntent(context, filename);
	}

	static String getPrefix() {
		return getActionPrefix();
	}
	
	/**
	 * A missing key yields UNKNOWN; valueOf throws IllegalArgumentException if the stored string
	 * is not a constant name.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers and onHandleIntent depend on this manager being set before any
		// intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// During a save the loader is not cancelled, so the file write can finish; a pending or
		// running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.phase = Playlist.PlaylistLoader.LoaderPhase.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInHours = 24L;
				final long maxAgeMillisecs = maxAgeInHours * 60 * 60 * 1000;
				// The 24-hour default of 86,400,000 ms applies only when the extra is missing;
				// createLoadIntent always puts 0.
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, maxAgeMillisecs);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// The result is dropped if a cancel request arrived, if this loader was
					// cancelled, or if an expander left from an earlier request on this instance
					// was cancelled.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// send broadcast
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio414455_PlaylistManager.setCurrentPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// send broadcast
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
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
				// Expanding works on the playlist kept from the last load or set call; with none,
				// ERROR_EXPANDING is broadcast with no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					// Resource ids of the track string arrays
					int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int trackNamesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns off the save; a null name still passes this check, and
					// savePlaylist then rejects it.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Nothing in this method resets the cancelled flag, so once a cancel request
					// has been received, later load and expand requests on this instance also
					// report cancellation.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander copies the current playlist's id, title and
								// metadata, then builds a new playlist from the four resource
								// arrays.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] trackFileNames = resources.getStringArray(fileNamesResId);
									String[] trackNames = resources.getStringArray(trackNamesResId);
									String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.ownerClass = playlist.ownerClass;
									expander.description = playlist.description;
									expander.album = playlist.album;
									expander.artist = playlist.artist;
									expander.artwork = playlist.artwork;
									expandedPlaylist = expander.expand(trackFileNames, trackNames, trackDescriptions, trackTypes)
											.build();
								}
							}
						}
					}					

					// Only the cancelled branch above sets this status during an expand, so this
					// check keeps the cancellation from being broadcast a second time.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancel was already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							// send broadcast
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the stored one before the broadcast,
							// so receivers calling getCurrentPlaylist get the expanded version.
							Audio414455_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							// The save starts after the expanded broadcast, and savePlaylist then
							// moves the status from EXPANDED to SAVING.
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
				
		    	// Get the target file name
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	
		    	// Saves whatever playlist is stored at this moment; if none is stored,
		    	// savePlaylist reports ERROR_SAVING.
		    	savePlaylist(currentPlaylist, filename);
		    	
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here, not in onHandleIntent, because onStartCommand runs at once
			// on the main thread, while queued intents wait until the running request has
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel the loading or expanding
				cancelled = true;
				if (loader != null) {
					loader.phase = Playlist.PlaylistLoader.LoaderPhase.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The parent call still queues the intent, so ACTION_CANCEL also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
