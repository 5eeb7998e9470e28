/*
 * Loads, expands and saves playlists in a background IntentService that handles one request at a
 * time on its worker thread, and reports each outcome through local broadcasts. The status of the
 * current job is kept in a volatile field and copied into private shared preferences, so static
 * helpers such as isLoading can read it from any context. Loading and expansion store their result
 * in a static field, which later save and expand requests read. A cancel intent is acted on in
 * onStartCommand, which runs on the main thread ahead of queued work: it flags the running loader
 * or expander and stops the service.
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

public class Audio414454_PlaylistManager extends IntentService {

	// PlaylistManager service actions
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	// PlaylistManager service intent extras
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// SharedPreferences
	private static final String PLAYLISTMANAGER_PREFS = "com.mivorio.dev656972.app844459.Audio414454.PlaylistManager";
	/**
	 * Preference key under which setStatus stores the enum constant's name, which getStatus parses
	 * back with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives a single service instance while the process lives; load,
	 * expand and setLoadedPlaylist write it, and save and expand read it.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it is volatile to make the write visible there.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the expansion in progress so that onStartCommand and onDestroy can cancel it from
	 * another thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the load or save in progress; savePlaylist also replaces it, and onDestroy checks it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Starts as UNKNOWN for each instance; broadcastError and the not-loaded broadcast report this
	 * field rather than the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio414454_PlaylistManager() {
		super("Audio414454_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
	 * positive limit; without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio414454_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null with no status change if the loader reports that it was cancelled or failed. It
	 * sets STALE when the file is too old, or FRESH and notifies AudioService on success. A
	 * missing file maps to NOT_FOUND and any other IOException to ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		PlaylistStatus newStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Now is read before the load, so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}
				long age = now - loader.timestamp;
				// Example: limit one day (86,400,000 ms) and timestamp 90,000,000 ms before now
				// gives an age above the limit, so STALE. A timestamp later than now gives a
				// negative age and is also treated as stale.
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
				return result;
			} catch (FileNotFoundException fileNotFound) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioExc) {
				ioExc.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after one of the catches above has set newStatus.
			setStatus(newStatus);
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty file name, skips the save and falls through to
	 * ERROR_SAVING. On success it sends the saved-playlist broadcast with the file name and
	 * returns early.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		if ((playlistToSave != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader becomes the field that onDestroy checks; because the status is
			// SAVING, onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for rejected inputs or after an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Updates both the field and the preferences. Commit writes synchronously, so a broadcast sent
	 * after this call is seen together with a status that getStatus can already read.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status first. The file name and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, because an expand request can end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so it must exist before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is not cancelled, so it can finish writing; a pending or running load is
	 * marked cancelled. A pending or running expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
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
                // defaults to one day
                final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // When the intent has no max-age extra, playlists older than one day count as
                // stale; intents from createLoadIntent pass 0, which disables the limit.
                Playlist playlist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
                    // Cancellation is checked after loading returns, so a playlist that was loaded
                    // anyway is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status reported here is whatever loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING; it stays LOADING if the loader reported
                        // failure.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty file name never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the static loaded playlist, so a load or setLoadedPlaylist
                // must come first; if it is null, the error broadcast carries no ids.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    Playlist playlist = null;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the flag is true and the name is not empty; a null name
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean save = ((!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ?
                            true : false;
                    // Handles a cancel that arrived before expansion started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id, title and metadata of the source
                            // playlist; the four string arrays are passed to expand, and build
                            // produces a new Playlist.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.ownerClass = playlistToExpand.ownerClass;
                                expander.album = playlistToExpand.album;
                                expander.artist = playlistToExpand.artist;
                                expander.genre = playlistToExpand.genre;
                                expander.coverArt = playlistToExpand.coverArt;
                                playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                            }
                        }
                    }
                    // A cancel during expansion overrides any result that was built.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, and then loadedPlaylist is
                        // replaced by the expanded one, so later saves and expansions use the
                        // expanded version.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // The save result adds a second broadcast, either saved or error, after
                        // the expanded broadcast.
                        if (save) {
                            savePlaylist(playlist, fileName);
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
                // Saves whatever loadedPlaylist currently holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
		}
	}

	/**
	 * Runs on the main thread for each start, before the intent is queued, so a cancel reaches the
	 * job that is running instead of waiting its turn. The cancelled flag stays true for the rest
	 * of this instance's life, so loads or expansions queued behind it are reported as cancelled.
	 * The cancel intent is still queued by super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
