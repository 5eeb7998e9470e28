/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept twice: in the volatile status
 * field and in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks
 * can read it from any context. A successful load or expansion is kept in the static
 * currentPlaylist. EXPAND and SAVE work on that playlist, so they report an error if nothing has
 * been loaded or set first. CANCEL is caught in onStartCommand on the main thread, which sets
 * flags, cancels the live loader or expander and stops the service.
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

public class Audio414448_PlaylistManager 
	extends IntentService {
	/**
	 * Preference file that holds only the PREFS_STATUS key, written by setStatus and read by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev656972.app844459.Audio414448.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";	
	private static final String EXTRA_PREFIX = "com.mivorio.dev656972.app844459.PlaylistManager.extra.";
	private static final String ACTION_PREFIX = "com.mivorio.dev656972.app844459.Audio414448.PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev656972.app844459.Audio414448.PlaylistManager.broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
			
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
		
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	public static String getPrefix() {
		return "com.mivorio.dev656972.app844459.Audio414448.PlaylistManager.";
	}
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread; loader and
	 * expander are likewise cancelled from the main thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/*
	 * Reference to the broadcast manager
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio414448_PlaylistManager() {
		super("Audio414448_PlaylistManager");
	}

    /**
    * Creates an intent that makes this service perform action LOAD with the
    * given filename, accepting a playlist of any age. If the service is
    * already performing a task this action will be queued.
    *
    * @see IntentService
    */

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio414448_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the age check in loadPlaylist; an intent without this extra
		// falls back to one day in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}	

	/*
	 * Load a playlist from the given filename. 
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		// Returns null when the loader is cancelled or fails, when the playlist is stale, or when
		// it is missing or unreadable. Cancel and failure leave the status at LOADING, and the
		// caller reads the status to decide what to report.
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		
		// Load via the playlist loader
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the load started.
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
		
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = currentTime - loader.timestamp;
					// && binds tighter than ||, so any age passes when maxAge <= 0. For example,
					// maxAge 86400000 and a timestamp 2 hours old gives age 7200000, which is
					// FRESH. A timestamp in the future gives a negative age, which is STALE.
					if (maxAge <= 0 || age >=0 && age <= maxAge) {
						result = loader.getPlaylist(this);	
						setStatus(PlaylistStatus.FRESH);
						
						// Hand the loaded playlist to AudioService
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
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
	
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
	
	/*
	 * Save the given playlist to the provided file name 
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
 		// A null playlist or a null or empty name skips to the ERROR_SAVING path below, just as an
 		// IOException does.
 		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so during a save onDestroy sees the saving loader;
			// that is why it checks status rather than the loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				// Tell listeners the playlist was saved
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
			    intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				// The saved broadcast is sent only after save returns without throwing.
				broadcastManager.sendBroadcast(intent);
	
				// Success
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/*
	 * Set the current status of the IntentService.
	 */ 
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made just after this sees the
				// new value; blocking is acceptable because this runs on the worker thread.
				editor.commit();
			}
		}
	}
	
	/*
	 * Broadcast an error message with the current status 
	 */
	private void broadcastError(String fileName, String playlistId) {
		// Sends the value of the status field, so callers must call setStatus before this.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    
	    if (fileName != null)
	    	intent.putExtra(EXTRA_FILENAME, fileName);
	    
	    if (playlistId != null)
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    
	    broadcastManager.sendBroadcast(intent);
	}
	    
	/*
	 * Return true if an expansion task is running. 
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*
	 * Return true if a loading or expanding task is waiting or running. 
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as saving too, because an expansion may end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Return true if a saving or expanding task is waiting or running. 
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Read the shared preferences and return the status 
	 */
	private static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFS_STATUS)) {
				// Returns UNKNOWN when the key is absent; Enum.valueOf would throw for a stored
				// name that is not a PlaylistStatus constant.
				result = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));	
			}
		}
		
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled; savePlaylist, broadcastError and onHandleIntent
		// all send through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop the playlist loader unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		// Stop the playlist expander
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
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
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {		
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Report cancellation if the service or one of its tasks was cancelled
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
						    Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    setCurrentPlaylist(playlist);
		
						    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						         
						    broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
					    // The status carried here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING
					    // when the loader failed without throwing.
					    Intent broadcastIntent = new Intent();
					    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					         
					    broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A missing or empty file name never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;
				
				// Don't expand null playlist!
				Playlist basePlaylist = currentPlaylist;
				
				if (basePlaylist != null) {
					
					// Keep the ID for error reporting
					String playlistId = basePlaylist.id;
					
					// A missing extra leaves 0, and getStringArray rejects that with
					// Resources.NotFoundException, which is not caught here.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name turns saving off. A null name with the flag set still
					// calls savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
							!"".equals(saveFileName) 
						 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					// Checked before any resources are read, so a cancel sent before this intent
					// came up skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Reads the volatile field once and works on that instance from
								// here on.
								Playlist.PlaylistExpander currentExpander = expander;
					
								// Copy current headers
								currentExpander.ownerClass = basePlaylist.ownerClass;
								currentExpander.description = basePlaylist.description;
								currentExpander.album = basePlaylist.album;
								currentExpander.artist = basePlaylist.artist;
								currentExpander.artwork = basePlaylist.artwork;
								
								// Expand
								newPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					
					// A cancel that arrives during expand overrides any result, and the expanded
					// playlist is then discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notify AudioService
						AudioService.onPlaylistExpanded(basePlaylist);
						
						if (newPlaylist != null) {
						    Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    setCurrentPlaylist(newPlaylist);
						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						    broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs after the expanded broadcast, moving the status on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, saveFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is no ID to report, so the error broadcast
					// carries neither a file name nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing - handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel takes effect even
		// while the worker thread is busy inside the loader or expander.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// Stop the playlist loader
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			
			// Stop the playlist expander
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
