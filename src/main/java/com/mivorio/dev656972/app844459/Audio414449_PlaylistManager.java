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

//Defines an IntentService. An IntentService is started via an "Intent", and the
//IntentService runs until it finishes processing it, then shuts down.
public class Audio414449_PlaylistManager extends IntentService
{
	//The prefix used for constructing intent actions and broadcasts.
	private static final String ACTION_PREFIX = "com.mivorio.dev656972.app844459.Audio414449.PlaylistManager.";
	
	//The prefix used for constructing intent extras.
	private static final String EXTRA_PREFIX = "com.mivorio.dev656972.app844459.PlaylistManager.";
	
	//Name of the SharedPreferences file the status is kept in.
	private static final String PREFERENCES_NAME = "com.mivorio.dev656972.app844459.Audio414449.PlaylistManager";
	
	//Intent actions for the Intents this service can receive.
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	//Broadcasts this service will send.
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	//Intent extras for the Intents this service can receive.
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	//The current status of this service, indicating its current operation, if any.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//This service sends Android local broadcasts (i.e. intents), 
	//so local components (e.g. activities) can learn about the outcome of some 
	//operation an Intent initiated.
	private LocalBroadcastManager broadcaster;
	
	//Loads and saves playlist files.
	private volatile Playlist.Store playlistStore;

	//Playlist builder, used when expanding a playlist.
	private volatile Playlist.Builder playlistBuilder;
	
	//The current playlist.
	private static Playlist currentPlaylist;
	
	//Cancellation
	private volatile boolean cancelled;

	//Constructor
	public Audio414449_PlaylistManager()
	{
		//This superclass must be called with a string that identifies this service, e.g. for debugging.
		super("Audio414449_PlaylistManager");
	}
	
	/**
	 * Max age 0 turns off the age check in loadPlaylist, so a playlist loaded this way is used
	 * however old its file is. The one-day default in onHandleIntent applies only when the extra
	 * is missing.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, 
				null, 
				context, 
				Audio414449_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		playlistStore = new Playlist.Store();
		
		if (playlistStore != null)
		{
			try
			{
				// The time is read before loading, so the time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				
				// If the store ends up cancelled or failed without throwing, no status is set
				// here, so it stays LOADING and null is returned.
				playlistStore.load(this, filename);
				
				//If loading was cancelled or there was an error, then don't load.
				if (!playlistStore.isCancelled()
					&& !playlistStore.hasFailed())
				{
					//Find out how old the file being loaded is.
					long fileAge = now - playlistStore.timestamp;
					
					// A positive max age makes a file stale when it is older than that age, or
					// when its timestamp is ahead of now. For example, with now = 100,000,000 and
					// timestamp = 10,000,000, the age is 90,000,000 ms, which is over the
					// 86,400,000 ms default, so the file is STALE. A zero or negative max age
					// accepts any file.
					if (maxAgeMillisecs > 0L //A maximum age was given.
					    && (fileAge < 0 //File's age is negative.
						|| fileAge > maxAgeMillisecs)) //File's too old.
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						//Hand the loaded playlist to the AudioService.
						AudioService.playlistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fne)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * This prefix is used for action and broadcast names. Extras use a different prefix.
	 */
	public static String getPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * This is static and shared by every instance of the service in the process.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio414449_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null
			&& filename != null
			&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.Store(playlist);

			if (playlistStore == null)
			{
				return;
			}

			try
			{
				playlistStore.save(this, filename);

				//Record that the save succeeded.
				setStatus(PlaylistStatus.SAVED);

				//Notify the listening Activity that the save has completed.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		// The status is set before broadcastError, because the broadcast copies the current status
		// into EXTRA_STATUS.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
   }

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		//Save the status in SharedPreferences, because some stsatuses only last for
		//as long as the IntentService processes the Intent where the status is set,
		//and the UI may only be able to access status via its Context.
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null)
			{
				settingsEditor.putString("STATUS", status.name());
				// commit() writes synchronously, so any Context that calls getStatus right after
				// this sees the new value.
				settingsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		//Notify the listening Activity there's been an error.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		//Include the current status as an extra.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also counts as saving in isSaving, because an
		// expand can be followed by a save.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				 || status == PlaylistStatus.EXPANDING;
	}

	// The names the screen calls.
	static Intent getLoadIntent(Context context, String filename)
	{
		return createLoadIntent(context, filename);
	}

	static void setPlaylist(Playlist playlist)
	{
		setCurrentPlaylist(playlist);
	}

	static Playlist getPlaylist()
	{
		return getCurrentPlaylist();
	}

	
	private static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		if (settings != null
			&& settings.contains("STATUS"))
		{
			// The stored text must be the name of a PlaylistStatus constant, because valueOf
			// throws for any other string.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;

	}

	//Lifecycle method that runs when the IntentService is created.
	@Override public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	//Lifecycle method that runs when the IntentService is shut down.
	@Override public void onDestroy()
	{
		//Cancel anything that's currently in progress, except a save.
		if (status != PlaylistStatus.SAVING
			&& playlistStore != null
			&& (playlistStore.isPending() 
				|| playlistStore.isRunning()))
		{
			// A save in progress is left alone, so a destroy does not stop a file partway through
			// being written.
			playlistStore.state = Playlist.Store.State.CANCELLED;
		}
		if (playlistBuilder != null)
		{
			if (playlistBuilder.isPending() 
				|| playlistBuilder.isRunning())
			{
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				//Don't bother with playlists that are older than a day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						(60 * 60 * 24) * 1000);
				if (filename != null
					&& !"".equals(filename))
				{
					// A null result covers STALE, NOT_FOUND, ERROR_LOADING and a cancelled or
					// failed store. The status carried in the NOT_LOADED broadcast lets receivers
					// tell these apart.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					//Loading takes some time, so it might've been cancelled, 
					//either while loading or while building a Playlist.
					if (!cancelled
						&& (playlistStore == null
							|| !playlistStore.isCancelled())
						&& (playlistBuilder == null
						  || !playlistBuilder.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								//Notify the listening Activity that the loading has completed.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field outlives this service instance and is the
								// playlist that EXPAND and SAVE work on later.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPANDING is stored before the checks below, so every branch after this sets its
				// own final status.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist currentPlaylist = Audio414449_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;
					
					//Resource ids of the string arrays describing the tracks.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
					Playlist newPlaylist = null;
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							//Create a builder for expanding a Playlist.
							playlistBuilder = new Playlist.Builder(
									currentPlaylist.id,
									currentPlaylist.name);
							
							if (playlistBuilder != null)
							{
								// Each resource id extra defaults to 0, and getStringArray throws
								// Resources.NotFoundException when an id is not a string array.
								// All four extras must therefore be set.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								//Copy the existing playlist's properties into the builder.
								Playlist.Builder builder = playlistBuilder;
								builder.ownerClass = currentPlaylist.ownerClass;
								builder.description = currentPlaylist.description;
								builder.album = currentPlaylist.album;
								builder.artist = currentPlaylist.artist;
								builder.artwork = currentPlaylist.artwork;
								
								newPlaylist = builder
									.addTracks(files, 
											titles,
											descriptions,
											trackTypes)
									.build();
							}
						}
					}
					
					//Expanding the playlist takes time, so it may have been cancelled, 
					//or it may have failed to expand correctly.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						//The cancellation has already been reported above.
					}
					else if (playlistBuilder != null
						&& playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(currentPlaylist);
					
						if (newPlaylist != null)
						{
							//Notify the listening Activity that the expanding has completed.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only when the expand succeeds. A
							// cancelled or failed expand keeps the old one.
							Audio414449_PlaylistManager.currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding)
						{ 
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and reports ERROR_SAVING when there is no current
				// playlist or the filename is null or empty.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//Cancelling is handled in onStartCommand().
			}
		}
	}

	//Lifecycle method that runs every time startService() is called.
	//A cancel request is acted on here right away, rather than waiting
	//in the queue behind the Intent that is being handled.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread while onHandleIntent runs on the worker thread,
				// which is why the flag and the store and builder fields are volatile. Nothing
				// shown ever resets the flag, so later LOAD or EXPAND intents handled by this
				// instance also see it as cancelled.
				cancelled = true;
				if (playlistStore != null)
				{
					//Cancel any existing load operation, so it stops quicker.
					playlistStore.state = Playlist.Store.State.CANCELLED;
				}
				if (playlistBuilder != null)
				{
					//Cancel any existing build operation, so it stops quicker.
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel Intent is still queued by the superclass, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
