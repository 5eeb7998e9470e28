/*
 * Shows a list of audio tracks in a RecyclerView and plays them through a bound AudioService,
 * while a bound AudioCacheService keeps per-track download and play records. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes each of these. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio414445_PlaylistManager, whose broadcasts replace the playlist field and pass it to the
 * service. Row context menus start caching, playback control, track-info lookups and ringtone,
 * notification or alarm assignment, the last behind write-settings and storage permission steps.
 * Repeat and shuffle modes are kept in shared preferences and copied into the service and
 * playlist.
 */
package com.mivorio.dev656972.app844459;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio414445 extends MivorioActivity 
	implements View.OnClickListener, 
			   PlaylistAdapter.ItemClickListener, 
			   PlaylistAdapter.ItemMenuListener {
	private static boolean sFirstRun = true;

	// For analytics
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Inflated layout of the DLG_TRACK_INFO dialog. onPrepareDialog fills its rows and
	 * onSaveInstanceState reads the scroll offset from it; it stays null until that dialog is
	 * first created.
	 */
	private View trackInfoView;

	private static final String ACTION_PREFIX = "com.mivorio.dev656972.app844459";

	/**
	 * Bundle keys for the track-info state that onSaveInstanceState writes and onCreate reads
	 * back, so an open info dialog or a pending lookup survives recreation of the activity.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	/**
	 * Contents of the track-info dialog, filled by the lookup callbacks and showTrackInfo and
	 * drawn by onPrepareDialog; a null or empty value hides its heading, line and text row.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Track whose info is being fetched. It is set before the progress dialog is shown and cleared
	 * when a result or failure arrives; a non-null value restored in onCreate counts as active
	 * progress there.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running lookup (metadata, asset or remote task), kept so the progress dialog's cancel
	 * listener and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose metadata fetch reported error code -1 or -3; a later
	 * request for the same URL skips the fetch. Declared volatile, so a write from the listener
	 * callback is visible to other threads.
	 */
	volatile String lastFailedUrl;
	/**
	 * Bundle key under which lastFailedUrl is saved and restored.
	 */
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/**
	 * Bundle keys that carry progressActive and needsRefreshAction across recreation, so
	 * onCreateOptionsMenu can rebuild the refresh action and its progress state.
	 */
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";

	/**
	 * Ids of the managed dialogs: preparing DLG_TRACK_INFO_PROGRESS starts the lookup, and
	 * DLG_TRACK_INFO shows its result.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Request code of the system write-settings screen; onActivityResult continues a pending sound
	 * assignment when access was granted.
	 */
	private static final int REQ_WRITE_SETTINGS = 50;
	/**
	 * Request codes for the storage permission request, one per sound type;
	 * onRequestPermissionsResult and setSoundWithPermission map each back to its RingtoneManager
	 * type.
	 */
	private static final int REQ_RINGTONE = 1;
	private static final int REQ_NOTIFICATION = 2;
	private static final int REQ_ALARM = 3;

	/**
	 * The preference file is named after ACTION_PREFIX, and the repeat mode is stored in it under
	 * REPEAT_MODE_KEY, the shuffle mode under SHUFFLE_MODE_KEY.
	 */
	private static final String REPEAT_MODE_PREFS = ACTION_PREFIX+".SoundBoardActivity";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_KEY = "SHUFFLE_MODE";
	/**
	 * Evaluates to "soundboard_event"; buildEventName returns it.
	 */
	private static final String EVENT_NAME = "Soundboard".toLowerCase() + "_event";

	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Extras sent with intents to the audio service: the playlist index to start and the player
	 * type, which this class sets to 1 wherever it sends it.
	 */
	private static final String EXTRA_TRACK_INDEX = ACTION_PREFIX+".extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = ACTION_PREFIX+".extra.PLAYER_TYPE";
	/**
	 * File the playlist manager loads from, saves to and expands into; it goes with the LOAD, SAVE
	 * and EXPAND intents and the load intent in the cache-and-play callback.
	 */
	private static final String PLAYLIST_FILENAME = "Audio414445_playlist.json";
	private static final String PLAYLIST_EXTRA_FILENAME = ACTION_PREFIX+".PlaylistManager.extra.FILENAME";

	/**
	 * -1 means unset; onCreate replaces it with the default colour index, whose name is the last
	 * fallback for share text.
	 */
	int colorIndex = -1;

	/**
	 * True when the track resources need expansion by the playlist manager; then the refresh
	 * action is shown, onStop saves the playlist and onRestart reloads the ad.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the service connects or the adapter is updated; it is
	 * cleared after use and reset to false in onCreate.
	 */
	private boolean autoPlayPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause; while true, onDestroy
	 * and onUserLeaveHint leave playback running.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action whose expanded action view serves as the progress indicator; null when the
	 * menu has no refresh item or has not been built yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Progress that was asked for but could not be shown yet: updateProgressState leaves it true
	 * when there is no menu item, so onCreateOptionsMenu expands the item later.
	 */
	private boolean progressActive;
	private boolean needsRefreshAction;

	/**
	 * Sound assignment waiting on a permission step: the request code and the playlist index. Both
	 * go back to -1 when the flow ends, is refused or dismissed, and onActivityResult resumes only
	 * when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last error text from the audio service, shown in the track title view and saved across
	 * recreation.
	 */
	private String statusText;

	/**
	 * Cached view lookup; onStop and playTrack clear it so setStatusText finds the view again.
	 */
	private TextView trackTitleView;

	/**
	 * A single Toast reused by setRepeatMode and setShuffleMode, so quick taps replace the text
	 * instead of queueing new messages.
	 */
	private Toast toast = null;

	private Playlist playlist;

	boolean showingTrackInfo;

	private int toolbarColor;

	private int lastWindowFlags = -536870913;
	private int lastWindowFlagsAlt = -536870913;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Service taken from the binder in onServiceConnected and set to null in onDestroy; code that
	 * uses it checks for null or calls isPlayingCurrentPlaylist first.
	 */
	private AudioService audioService;
	/**
	 * serviceBound tracks a live connection and serviceBindRequested a bindService call, so
	 * onStart binds once per start and onStop unbinds only what was bound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * Which entries onCreateItemMenu adds; onContextItemSelected checks the same flags before
	 * acting on a chosen entry.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = false;
	/**
	 * Controls whether onCreateOptionsMenu keeps the share action, shown always with its icon, or
	 * removes it.
	 */
	private boolean shareEnabled = false;

	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Polls the service while it plays, moving the seek bar and time label; it reposts itself
	 * every 1000 ms and stops rescheduling once isPlaying is false. A position of -1 shows "0:00".
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Posted on the seek bar's queue, so a run is only scheduled while the seek
					// bar exists.
					seekBar.postDelayed(Audio414445.this.progressTask, 1000L);
				}
			}
		}
	};
	/**
	 * Flipped by blinkTask on each run to flash the current-time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the constructing thread's looper; used to post dialog changes out of
	 * onPrepareDialog and the lookup callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation recorded in onCreate; onPause stops playback only when the rotation is still the
	 * same, so a rotation leaves the sound playing.
	 */
	private int displayRotation = -1;

	/**
	 * Track to start once playback is possible, from the AutoPlayTrack intent extra or from
	 * playTrack while no service is connected; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;

	// Cache
	private AudioCacheService audioCacheService;
	private AudioCacheManager pendingLoader;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Takes the cache service from the binder's reference, points it at this activity's cache
	 * files, then tries the sync pass, which starts only once the audio service is bound as well.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.setPlaylistCacheFile("Audio414445_cache.dat");
            startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}

	};

	// Events from service
	private AudioServiceReceiver audioReceiver;

	/**
	 * Handles local broadcasts from the audio service, but only while that service plays this
	 * activity's playlist; broadcasts about any other playlist are dropped at the top of
	 * onReceive.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev656972.app844459.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // A state change redraws every row so per-track play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev656972.app844459.broadcast.POSITION_CHANGED".equals(action)) {
				// Looked up again here because onStop sets the field to null.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seek_bar);
				}
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev656972.app844459.extra.SEEK_POSITION", 0);
					// The maximum is reset on each position broadcast, so the range follows the
					// service's current duration.
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev656972.app844459.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev656972.app844459.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that brings the cache service's per-URL records in line with the files on
	 * disk and with what the audio service is playing, returning whether any record changed. The
	 * activity field must be set before execute, as startCacheSync does.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio414445 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// Fields are read once at the start; replacing the activity's playlist or service
			// later does not affect a running pass.
			Playlist syncPlaylist = activity.playlist;
			AudioService syncService = activity.audioService;
			if (syncPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isQueueEnabled();

				if (syncService != null) {
					// When the service plays another playlist, the empty item is used as the
					// current item, and every trackIsCurrent check below is also combined with
					// isCurrentPlaylist.
					boolean isCurrentPlaylist = syncPlaylist.isSamePlaylist(syncService.getPlaylist());
					AudioItem currentItem = 
							(isCurrentPlaylist) ? syncService.getCurrentItem() : AudioItem.emptyItem();

					int trackCount = syncPlaylist.getCount();
					for (int i = 0; i < trackCount; i++) {
						// Checked on every track so cancel(true) from onStop ends the pass early.
						if (isCancelled()) {
							break;
						}
	
						AudioItem item = syncPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
	
						String trackUrl = item.url;
						boolean trackIsCurrent = item.isSameAs(currentItem);
	
						if (activity.audioCacheService.hasItem(trackUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
	
							// A record marked downloaded whose file is missing, or any record
							// while caching is disabled, loses the flag: cache off gives
							// isFilePlayable false, then setDownloaded(url, false).
							if (cacheItem.downloaded) {
								if (!activity.isFilePlayable(cacheEnabled, cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(trackUrl, false);
									changed = true;
								}
							} else {
								CacheItem.Status status = cacheItem.status;
								// A DOWNLOADED status without the downloaded flag is settled: the
								// flag is set when the file exists, otherwise the status goes back
								// to NONE.
								if (status == CacheItem.Status.DOWNLOADED) {
									if (activity.isFilePlayable(cacheEnabled, cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(trackUrl, true);
									} else {
										activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
	
							CacheItem.Status status = cacheItem.status;
							// Queued records are handed to the download queue again when queuing
							// is enabled, but only for cacheable items that are not live streams.
							if (queueEnabled && status == CacheItem.Status.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.url);
								}
							} else {
								// A PLAYING or STREAMING record that is not the service's current
								// track of this playlist is marked STOPPED.
								if (status == CacheItem.Status.PLAYING ||
										status == CacheItem.Status.STREAMING) {
									if (!isCurrentPlaylist || !trackIsCurrent) {
										activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
						}
	
						// The current track's status mirrors the service (STREAMING, PLAYING or
						// PAUSED) even when no cache record existed; neither playing nor paused
						// leaves it unchanged.
						if (isCurrentPlaylist && trackIsCurrent) {
							CacheItem.Status trackStatus = null;
							
							if (syncService.isPlaying()) {
								if (syncService.isStreaming()) {
									trackStatus = CacheItem.Status.STREAMING;
								} else {
									trackStatus = CacheItem.Status.PLAYING;
								}
							} else if (syncService.isPaused()) {
								trackStatus = CacheItem.Status.PAUSED;
							}
	
							if (trackStatus != null) {
								activity.audioCacheService.setStatus(trackUrl, trackStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the download flags are settled and play
					// states are left alone; each continue skips the changed flag when nothing was
					// altered.
					int trackCount = syncPlaylist.getCount();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
	
						AudioItem item = syncPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
	
						String trackUrl = item.url;
	
						if (activity.audioCacheService.hasItem(trackUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
	
							if (cacheItem.downloaded) {
								if (!activity.isFilePlayable(cacheEnabled, cacheItem.fileName)) {
									activity.audioCacheService.setDownloaded(trackUrl, false);
								} else {
									continue;
								}
							} else {
								if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (activity.isFilePlayable(cacheEnabled, cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(trackUrl, true);
									} else {
										activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.NONE);
									}
								} else {
									continue;
								}
							}
	
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cache = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Non-null from its start until onStop cancels it; the field is not cleared when the pass
	 * finishes, so startCacheSync runs at most one pass per start.
	 */
	private CacheSyncTask cacheSyncTask;
	/** The sync pass reads both services, so it starts once both are connected. */
	private void startCacheSync() {
		// Called from both connection callbacks; whichever service connects second starts the
		// pass.
		if (serviceBound && cacheBound && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Applies playlist manager results: after a load or expansion the manager's current playlist
	 * replaces this one, gets the stored repeat and shuffle modes, and is shown in the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev656972.app844459.Audio414445.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced below, so it compares the service
				// against the playlist shown until now. The service is given the loaded playlist
				// only when it has no playlist or already plays that one.
				boolean updateService = 
						(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Modes come from preferences and overwrite the values the loaded playlist
				// carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio414445_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// loadServicePlaylist passes the playlist to the service, copying the current
					// index and play order when the service holds an equivalent playlist.
					loadServicePlaylist(playlist);
					updateAdapter();
					// A loaded playlist is saved back through the manager; the expansion branch
					// below does not call savePlaylist.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.mivorio.dev656972.app844459.Audio414445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the playlist is expanded from the resource arrays
				// instead.
				refreshPlaylistFromManager();
			} else if ("com.mivorio.dev656972.app844459.Audio414445.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = 
						(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio414445_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					loadServicePlaylist(playlist);
					updateAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// Ends the refresh progress started by refreshPlaylistFromManager.
				stopProgress();
			} else if ("com.mivorio.dev656972.app844459.Audio414445.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev656972.app844459.Audio414445.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a string that is no PlaylistStatus name. Only an
					// expansion error stops the progress; loading and saving errors are ignored
					// here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev656972.app844459.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	private SetRingtoneReceiver ringtoneReceiver;

	private LocalBroadcastManager localBroadcastManager;

	@Override
	protected void onDestroy() {
		// Stops playback when the activity is destroyed while the service plays, unless the
		// destroy is part of a configuration change (retainingInstance). A running track-info
		// lookup is cancelled.
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops playback on pause unless the display rotation differs from the one recorded in
		// onCreate.
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(MivorioActivity.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int curRotation = display.getRotation();
				if (displayRotation == curRotation) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}
		// The first fully visible row is saved so updateAdapter can scroll back to it.
		saveListIndex();
		// Cleared here; onRetainCustomNonConfigurationInstance sets it again when this pause
		// belongs to a configuration change.
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the repeat submenu entry that matches the stored mode, e.g. ALL_TRACKS checks
		// repeat_mode_all; other menu state is left to the base class.
		MenuItem subItem = menu.findItem(R.id.repeat_mode);
		if (subItem != null) {
			SubMenu subMenu = subItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int subId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						subId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subId = R.id.repeat_mode_all;
						break;
				}
				
				MenuItem subSubItem = subMenu.findItem(subId);
				if (subSubItem != null) {
					subSubItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the audio service with a START intent carrying player type 1, and the cache
		// service, once per start cycle; onStop unbinds both and clears the flags.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev656972.app844459.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 1);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBindRequested = true;
		}

		// Each receiver is registered with the local broadcast manager only when not registered
		// yet; onStop unregisters each and sets it to null.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev656972.app844459.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev656972.app844459.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev656972.app844459.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.Audio414445.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev656972.app844459.Audio414445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev656972.app844459.Audio414445.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev656972.app844459.Audio414445.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev656972.app844459.Audio414445.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is saving already.
		if (playlistExpandable && !Audio414445_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancelling lets the sync loop stop at its next isCancelled check, and clearing the field
		// allows a new pass on the next start.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Flags are cleared by hand because unbinding does not deliver onServiceDisconnected.
		if (serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are dropped here, so later calls look them up again.
		trackTitleView = null;
		seekBar = null;
		stopProgress();
	}

	/**
	 * On connect: takes the service from the binder, may start the cache sync, reconciles the
	 * playlists, then runs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            startCacheSync();

			if (playlist != null && audioService != null) {
				// Adopt the service's playlist if it matches ours; otherwise hand ours to the service
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes this playlist with auto-play off; a service
				// already holding the same playlist keeps its instance, and the adapter switches
				// to it so rows show the service's state.
				if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit track index wins over autoPlayPending; both are cleared once used.
				// Nothing plays when the playlist field is null.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept.
			serviceBound = false;
		}
	};

	/**
	 * Each run flips the time label between visible and invisible; it does nothing until the label
	 * has been found.
	 */
	private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView == null) {
				return;
			}
			
			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * True only when the service is connected, a playlist exists, and isSamePlaylist matches it
	 * against the service's playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Stores the text so onSaveInstanceState can keep it, and shows it in the title view, finding
	 * the view on first use.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Passes newPlaylist to the service. When the service holds a different but equivalent
	 * playlist, the new one takes over the service's current track position; a service playlist
	 * that is not the same playlist leaves the service untouched.
	 */
	private void loadServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.isLoggingEnabled();
			// isIdentical is checked against the playlist field, not newPlaylist; when identical,
			// only the play order is copied.
			if (!servicePlaylist.isIdentical(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}

				int position = servicePlaylist.getCurrentIndex();
				// E.g. service index 3 holds another item than the service is playing: newPlaylist
				// is searched for the playing item, then for its URL; -1 means no match and the
				// index is left as it is.
				if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
					// Position isn't a match, so find the position equivalent to the service's current playing item
					position = -1;
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						position = newPlaylist.indexOf(item);
						if (position == -1) {
							position = newPlaylist.indexOfUrl(item.url);
						}
					}
				}
				if (newPlaylist.isValidIndex(position)) {
					newPlaylist.setCurrentIndex(position);
				}
			}

			// The service's play order carries over to the new playlist.
			newPlaylist.playOrder = audioService.getPlayOrder();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 1;
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Play first pushes this playlist to the service, then starts from the playlist's current
		// index, or 0 without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX,
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, 1);
				startService(intent);
				
				buildEventName();
				String curLabel = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// While the service plays this playlist, previous and next go to the service;
			// otherwise only the list selection moves and the rows are redrawn.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String shuffleOn = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(shuffleMode, shuffleOn);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String shuffleOff = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(shuffleMode, shuffleOff);
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			String repeatString = null;
			switch (repeatMode) {
				case OFF:
					repeatString = getString(R.string.repeating_current_song);
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, repeatString);	
					break;
				case ONE_TRACK:
					repeatString = getString(R.string.repeating_all_songs);
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, repeatString);
					break;
				case ALL_TRACKS:
					repeatString = getString(R.string.repeat_is_off);
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, repeatString);
					break;
			}
		}
	}

	/**
	 * Builds share text from the title and a parenthesised list of whichever of artist, album and
	 * year are non-empty; e.g. title "Rain", no artist, album "Sky", year "1999" gives "Rain (Sky,
	 * 1999)". Without a title only the URL is used. The text is passed through the listening_to
	 * format.
	 */
	private String getListeningToText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistOk = (artist != null && artist.length() > 0);
				boolean albumOk = (album != null && album.length() > 0);
				boolean yearOk = (year != null && year.length() > 0);
				if (artistOk || albumOk || yearOk) {
					title += " (";
					if (artistOk) {
						title += artist;
						if (albumOk) title += ", " + album;
						if (yearOk) title += ", " + year;
					} else if (albumOk) {
						title += album;
						if (yearOk) title += ", " + year;
					} else if (yearOk) {
						title += year;
					}
					title += ")";
				}
				// The URL is added after a space when the item allows sharing it.
				if (item.shouldShareUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				text = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				updateProgressState();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Shows progress by expanding the refresh action. Without the item, progressActive stays true
	 * as a request for onCreateOptionsMenu; once shown it is false.
	 */
	private void updateProgressState() {
		boolean start = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			start = false;
		}

		progressActive = start;
	}

	/**
	 * Collapses the refresh action if present and drops any deferred progress request.
	 */
	private void stopProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressActive = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handled items return true and the rest go to the base class; a repeat entry with no
		// playlist also falls through to the base class.
		boolean processed = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before the refresh rebuilds the list.
				saveListIndex();
				refreshPlaylistFromManager();
				processed = true;

				buildEventName();
				String curLabel = getActivityTitleForAnalytics();

				break;
			case R.id.goto_current_track:
				processed = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				processed = true;
				break;
			case R.id.share:
				// Share text prefers the service's now-playing text (ignored when it equals the
				// no_track string) plus the item URL, then the list's current item, and last the
				// app colour's name.
				String listeningToText = "";
				if (audioService != null && audioService.isActive()) {
					String itemText = audioService.getNowPlayingText();
					if (itemText != null && itemText.length() > 0 &&
							!itemText.equals(getString(R.string.no_track))) {
						listeningToText = getString(R.string.listening_to, itemText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUrl()) {
						if (listeningToText.length() > 0) {
							listeningToText += " ";
						}
						listeningToText += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningToText = getListeningToText(playlist.getCurrentItem());
				}
				if (listeningToText.length() == 0) {
					listeningToText = getString(R.string.listening_to, AppColors.getName(this, colorIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
				startActivity(sendIntent);

				processed = true;
				break;
		}

		return (processed) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		buildEventName();
		String curLabel = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only when hasPhoneService() returns true.
		if (showRingtoneOption && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Stores the item and shows the wait dialog; onPrepareDialog starts the actual lookup.
		if (groupId == PlaylistAdapter.GROUP_TRACK_INFO) {
			if (playlist == null) {
				return true;
			}
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				trackItem.type.isLiveStream();
				pendingTrackInfoItem = trackItem;
				showDialog(DLG_TRACK_INFO_PROGRESS);
			}
		} else if (groupId == 1) {
			// Sound assignment first needs write-settings access; when that is missing the user is
			// asked and sent to the settings screen, otherwise the storage permission step
			// follows.
			if (showRingtoneOption) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQ_RINGTONE, position);
				} else {
					requestWriteSettingsPermission(REQ_RINGTONE, position);
				}
				return true;
			}
		} else if (groupId == 2) {
			if (showNotificationOption) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQ_NOTIFICATION, position);
				} else {
					requestWriteSettingsPermission(REQ_NOTIFICATION, position);
				}
				return true;
			}
		} else if (groupId == 3) {
			if (showAlarmOption) {
				if (canWriteSettings()) {
					setSoundWithPermission(REQ_ALARM, position);
				} else {
					requestWriteSettingsPermission(REQ_ALARM, position);
				}
				return true;
			}
		} else if (groupId == 4) {
			if (showShareOption) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						String listeningToText = "";
						listeningToText = getListeningToText(trackItem);
						if (listeningToText.length() == 0) {
							listeningToText = getString(R.string.listening_to, AppColors.getName(this, colorIndex));
						}
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
					return true;
				}
			}
		} else if (groupId == PlaylistAdapter.GROUP_CACHE_AND_PLAY) {
			// Downloads the track and, through a PendingIntent, asks the audio service to play it
			// when done. The callback carries the track index, player type, playlist id, manager
			// prefix, title and a PendingIntent that reloads the playlist file.
			if (playlist == null) {
				return true;
			}
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
				// Each PendingIntent gets its own request code from IdGenerator, so it is not
				// matched to an earlier one that differs only in extras.
				int id = IdGenerator.nextId();
				Playlist currentPlaylist = playlist;
				String trackTitle = trackItem.title;
				Intent callback = new Intent("com.mivorio.dev656972.app844459.audio.action.PLAY", null, this, AudioService.class);
				callback.putExtra(EXTRA_TRACK_INDEX, position);
				callback.putExtra(EXTRA_PLAYER_TYPE, 1);
				if (currentPlaylist != null) {
					callback.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				callback.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_MANAGER_PREFIX", Audio414445_PlaylistManager.getActionPrefix());
				if (trackTitle != null && !trackTitle.isEmpty()) {
					callback.putExtra("com.mivorio.dev656972.app844459.extra.TITLE", trackTitle);
				}
				PendingIntent callbackPendingIntent = null;
				Intent loadIntent = Audio414445_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
				callback.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_LOAD_INTENT", 
						PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
				callbackPendingIntent = PendingIntent.getService(this, id, callback, 0);
				if (callbackPendingIntent != null) {
					// With the cache service bound the download is requested directly; otherwise a
					// DOWNLOAD intent starts the service with the same URL and callback.
					if (audioCacheService != null) {
						audioCacheService.downloadWithCallback(trackItem.url, false, true, callbackPendingIntent);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", null, 
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", trackItem.url);
						cacheIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY_INTENT", callbackPendingIntent);
						startService(cacheIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

					return true;
				}

				buildEventName();
				String curLabel = getActivityTitleForAnalytics();

			}
		} else if (groupId == PlaylistAdapter.GROUP_CACHE) {
			// Queues a download without playing it, through the bound service or a DOWNLOAD intent
			// with autoplay off; live streams and items that are not cacheable are skipped.
			if (playlist == null) {
				return true;
			}
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
				if (audioCacheService != null) {
					audioCacheService.queueDownload(trackItem.url);
				} else {
					Intent cacheIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", null, 
							getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", trackItem.url);
					cacheIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
			}
		} else if (groupId == PlaylistAdapter.GROUP_CANCEL_DOWNLOAD) {
			// Cancelling needs the bound cache service; there is no intent fallback here.
			if (playlist == null || audioCacheService == null) {
				return true;
			}
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				audioCacheService.cancelDownload(trackItem.url);
			}
		} else if (groupId == PlaylistAdapter.GROUP_DELETE_CACHED) {
			if (playlist == null) {
				return true;
			}
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				if (audioCacheService != null) {
					audioCacheService.deleteDownload(trackItem.url);
				} else {
					Intent cacheIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DELETE", null, 
							getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", trackItem.url);
					startService(cacheIntent);
				}
			}
		} else if (groupId == 15 || groupId == PlaylistAdapter.GROUP_PLAY) {
			playTrack(position);

			buildEventName();
			String curLabel = getActivityTitleForAnalytics();
		} else if (groupId == PlaylistAdapter.GROUP_PAUSE) {
			// Pause and stop act only when this row is the current track of the playlist the
			// service is playing.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (groupId == PlaylistAdapter.GROUP_STOP) {
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (groupId == PlaylistAdapter.GROUP_RESET_POSITION) {
			// Resetting the current track stops playback and zeroes its saved position; for other
			// rows only the cache position is zeroed, which needs the cache service. The list is
			// redrawn only when something was reset.
			boolean updateList = false;
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					updateList = true;
					if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getUrl(position), 0);
					}
				} else if (audioCacheService != null) {
					audioCacheService.setPlaybackPosition(playlist.getUrl(position), 0);
					updateList = true;
				}
			}
			if (updateList) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Both buttons go to the same listener, which tells them apart by its which argument;
	 * dismissing with back goes to cancelListener.
	 */
	private void showConfirmDialog(String message, 
			android.content.DialogInterface.OnClickListener clickListener,
			android.content.DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton
						(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQ_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQ_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex,  RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQ_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Records the request, then asks for storage permission (after a rationale dialog when the
	 * platform suggests one) or assigns the sound at once when it is already granted.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(
				this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) 
						!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(android.content.DialogInterface dialog, int which) {
								switch (which) {
									case android.content.DialogInterface.BUTTON_POSITIVE:
										// The request reuses pendingRequestCode, so the result
										// comes back under the same sound type.
										ActivityCompat.requestPermissions(
												Audio414445.this, 
												new String[]{
														android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
												pendingRequestCode);
										break;
									case android.content.DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
				}, new android.content.DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(android.content.DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
				});
			} else {
				ActivityCompat.requestPermissions(this, 
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						requestCode);
			}
		} else {
			switch (requestCode) {
				case REQ_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQ_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQ_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: continues to the storage step when access was
		// granted and a request is pending, otherwise drops it. resultCode is not used; access is
		// checked again.
		if (requestCode == REQ_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Expandable playlists reload the ad when the activity restarts.
		if (playlistExpandable) {
			AdManager.reload();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained before onStart, which registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio414445_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (colorIndex == -1) {
			colorIndex = AppColors.getDefaultIndex(this);
		}

		boolean progressWasActive = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastFailedUrl = savedInstanceState.getString(LAST_BAD_HTML_KEY);

			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			// A saved pending lookup counts as active progress, which sets the load's maximum age
			// to 0 below.
			if (pendingTrackInfoItem != null) {
				progressWasActive = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setStatusText(statusText);
			}

			progressActive = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needsRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names a track to start once the service is ready.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If there is a playlist manager currently loading a playlist, just watch for
		// the broadcast; otherwise, load the playlist immediately.
		if (!Audio414445_PlaylistManager.isLoading(this)) {
			// Expandability is decided from the track type and file arrays; an expandable playlist
			// is loaded by the manager, whose PLAYLIST_LOADED broadcast fills the list.
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio414445_track_types,
					R.array.Audio414445_track_files);
			if (playlistExpandable) {
				needsRefreshAction = playlistExpandable;
				// Maximum age in milliseconds for the load: 86,400,000 ms is 24 hours, and 0 when
				// an info dialog or lookup was restored.
				long maxAge = (showingTrackInfo || progressWasActive) ? 0 : 86400000;
				Intent refreshIntent = new Intent(
						"com.mivorio.dev656972.app844459.Audio414445.PlaylistManager.action.LOAD", 
			    		null, this, Audio414445_PlaylistManager.class);
				refreshIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
				refreshIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(refreshIntent);
			} else {
				// Tracks that need no expansion are built at once from the parallel resource
				// arrays, with the stored modes, and shown.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio414445/playlist_844459_656972_414445";
				
				expander = expander.loadTracks(this, 
						R.array.Audio414445_track_files,
						R.array.Audio414445_track_titles,
						R.array.Audio414445_track_descriptions,
						R.array.Audio414445_track_types);
				expander.type = Playlist.PlaylistType.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				updateAdapter();
			}
		} else {
			// While the manager is busy, only a fresh start recomputes expandability; a restored
			// activity keeps its saved flags. Progress is shown if the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio414445_track_types,
						R.array.Audio414445_track_files);
				needsRefreshAction = playlistExpandable;
			}
			if (Audio414445_PlaylistManager.isExpanding(this)) {
				updateProgressState();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad support
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout);

		// The rotation recorded here is what onPause compares against.
		Display display = ((WindowManager) getSystemService(MivorioActivity.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves track-info and progress state for onCreate; the dialog scroll offset is read from
		// the live view only while the info dialog is showing.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
		}
		savedInstanceState.putString(LAST_BAD_HTML_KEY, lastFailedUrl);

		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(START_PROGRESS_KEY, progressActive);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needsRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, scrolls to the saved row, then
	 * handles pending auto-play once a playlist and service exist.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio414445);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			boolean autoPlay = false;

			if (autoPlayTrackIndex >= 0) {
				boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on another playlist; e.g.
				// paused on this same playlist gives false, so the paused track is not restarted.
				autoPlay = (audioService.isStopped()) ? true :
						(audioService.isPaused() && !matchingPlaylist);
				if (autoPlay) {
					playTrack(autoPlayTrackIndex);
				}
				// The explicit index is used up even when it did not play.
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				autoPlay = (audioService.isStopped()) ? true :
						(audioService.isPaused() && !matchingPlaylist);
				if (autoPlay) {
					playTrack(0);
				}
			} else {
				// Nothing pending: returns before autoPlayPending is touched.
				return;
			}
			autoPlayPending = false;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio414445_activity_title);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index; live streams are refused, and
	 * so is a ringtone when hasPhoneService is false. The item, playlist folder and type then go
	 * to SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					selItem = playlist.getItem(trackIndex);
				}
				if (selItem != null) {
					if (selItem.type.isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 
								Toast.LENGTH_LONG).show();
						return;
					}

					// A ringtone is refused when hasPhoneService() returns false. Notification
					// and alarm sounds are not affected.
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent actionIntent = new Intent(this, SetRingtoneService.class);
					actionIntent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_ITEM", selItem);
					actionIntent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					actionIntent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_TYPE", type);
					startService(actionIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The playlist travels through the manager's static current playlist, which is set before the
	 * SAVE intent starts.
	 */
	private void savePlaylist() {
		Intent actionIntent = new Intent(
			"com.mivorio.dev656972.app844459.Audio414445.PlaylistManager.action.SAVE", null, this, Audio414445_PlaylistManager.class);
		actionIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio414445_PlaylistManager.setCurrentPlaylist(playlist);
		startService(actionIntent);
	}

	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The track index is set on the playlist even when there is no adapter item or no service.
		// Without a service, the track waits for the connection.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// An adapter item at the position is required before anything plays.
		AudioItem selAudioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if (selAudioItem != null && audioService == null) {
			autoPlayTrackIndex = position; // played by onServiceConnected once onStart's bind connects
		} else if (selAudioItem != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);

			trackTitleView = null;
			// Binding here rebinds after a disconnect.
			if (!serviceBound) {
				// The same play intent is used for the bind.
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Asks the manager to expand the playlist: a playlist built without loading tracks carries the
	 * current modes through setCurrentPlaylist, and the intent names the resource arrays and file
	 * and asks for a save after expansion. Progress shows until PLAYLIST_EXPANDED or an expansion
	 * error.
	 */
	private void refreshPlaylistFromManager() {
		Intent refreshIntent = new Intent(
			"com.mivorio.dev656972.app844459.Audio414445.PlaylistManager.action.EXPAND", null, 
			getApplicationContext(), Audio414445_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio414445/playlist_844459_656972_414445";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist managerPlaylist = expander.build();
		Audio414445_PlaylistManager.setCurrentPlaylist(managerPlaylist);
		refreshIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio414445_track_files);
		refreshIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio414445_track_titles);
		refreshIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio414445_track_descriptions);
		refreshIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio414445_track_types);
		refreshIntent.putExtra(PLAYLIST_EXTRA_FILENAME, 
				PLAYLIST_FILENAME);
		refreshIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		startService(refreshIntent);
		updateProgressState();
	}

	@Override
	protected void onToolbarSwatchReady(int background, int textColor) {
		// -1 is ignored and the last colour is kept.
		if (background != -1) {
			toolbarColor = background;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Stops playback when the user leaves the activity, unless a configuration change is under
		// way.
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming destroy as a configuration change so playback keeps running.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reads the stored repeat mode, OFF when none is stored; valueOf throws for a stored name that
	 * is no RepeatMode constant. The playlist and service fallbacks apply only when the
	 * preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(REPEAT_MODE_PREFS, Context.MODE_PRIVATE);
		repeatMode = (settings != null) ? 
				Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : 
					null;
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences settings = getSharedPreferences(REPEAT_MODE_PREFS, Context.MODE_PRIVATE);
		// Read back as getRepeatMode does; the stored default is SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = (settings != null) ? Playlist.ShuffleMode.valueOf(
				settings.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}

	/**
	 * Returns EVENT_NAME unchanged.
	 */
	private static String buildEventName() {
		return EVENT_NAME;
	}

	/**
	 * Before Android M write access needs no runtime grant; from M on Settings.System.canWrite
	 * decides.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
	}

	/**
	 * False only when a telephony service exists and reports PHONE_TYPE_NONE; a missing service
	 * counts as having phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Records the request and asks the user; OK opens the system write-settings screen for this
	 * package with onActivityResult taking the result, while cancel or dismissal drops the
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						switch (which) {
							case android.content.DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev656972.app844459"));
								startActivityForResult(intent, REQ_WRITE_SETTINGS);
								break;
							case android.content.DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
			}, new android.content.DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(android.content.DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
			});
	}

	/**
	 * True only with caching enabled, the cache service bound, a non-empty file name, and a file
	 * present at the cache service's path for that name.
	 */
	private boolean isFilePlayable(boolean cacheEnabled, String fileName) {
		return (cacheEnabled && (audioCacheService != null && 
				fileName != null && fileName.length() > 0 && 
				new File(audioCacheService.getFilePath(fileName)).exists()));
	}

	/**
	 * False for null or for the URL that last failed, so that stream's metadata is not fetched
	 * again.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return (url != null && !url.equals(lastFailedUrl));
	}

	/**
	 * Applies the mode to the service and the playlist, stores it with commit, which writes
	 * synchronously, and toasts the text when one is given; menu calls pass null for no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatString) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences settings = getSharedPreferences(REPEAT_MODE_PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (repeatString != null && repeatString.length() > 0 &&
				repeatString != null && repeatString.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio414445.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(repeatString);
				toast.show();
			}
		}
	}

	/** As setRepeatMode: the service, the playlist and the settings take the shuffle mode. */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleString) {
		if (audioService != null) {
			audioService.setShuffleMode(shuffleMode);
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		// Stored with commit like the repeat mode; the shared toast is created on first use.
		getSharedPreferences(REPEAT_MODE_PREFS, Context.MODE_PRIVATE).edit()
				.putString(SHUFFLE_MODE_KEY, shuffleMode.name()).commit();
		if (shuffleString != null && shuffleString.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio414445.this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(shuffleString);
			toast.show();
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, under listIndex in
	 * the activity's preferences; updateAdapter scrolls back to it.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					editor.commit();
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int dlgId) {
		switch (dlgId) {
			case DLG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				Dialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
			    .setView(trackInfoView)
			    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(android.content.DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
			       }})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}})
			    .create();

				return dlg;

			case DLG_TRACK_INFO_PROGRESS:
				ProgressDialog towaitDlg = new ProgressDialog(this);
				towaitDlg.setMessage(this.getString(R.string.getting_track_info));
				towaitDlg.setIndeterminate(true);
				// Cancelling the wait dialog, while a lookup runs, cancels it and removes the
				// dialog so the next request builds a new one.
				towaitDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DLG_TRACK_INFO_PROGRESS);
						}
					}});
				return towaitDlg;
			default:
				return super.onCreateDialog(dlgId);
		}
	} 

	@Override
	protected void onPrepareDialog(final int dlgId, final Dialog dialog) {
		super.onPrepareDialog(dlgId, dialog);

		switch (dlgId) {
			case DLG_TRACK_INFO:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleView != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								titleView.setText(trackInfoTitle);
							} else {
								titleView.setText(getString(R.string.track_has_no_title));
							}
						}
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) { heading.setVisibility(View.VISIBLE); }
							if (line != null) { line.setVisibility(View.VISIBLE); }
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) { heading.setVisibility(View.GONE); }
							if (line != null) { line.setVisibility(View.GONE); }
							if (textView != null) { textView.setVisibility(View.GONE); }
						}
							heading = trackInfoView.findViewById(R.id.album_heading);
							line = trackInfoView.findViewById(R.id.album_line);
							textView = (TextView) trackInfoView.findViewById(R.id.album_text);
							if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
								if (heading != null) { heading.setVisibility(View.VISIBLE); }
								if (line != null) { line.setVisibility(View.VISIBLE); }
								if (textView != null) {
									textView.setText(trackInfoAlbum);
									textView.setVisibility(View.VISIBLE);
								}
							} else {
								if (heading != null) { heading.setVisibility(View.GONE); }
								if (line != null) { line.setVisibility(View.GONE); }
								if (textView != null) { textView.setVisibility(View.GONE); }
							}
								heading = trackInfoView.findViewById(R.id.year_heading);
								line = trackInfoView.findViewById(R.id.year_line);
								textView = (TextView) trackInfoView.findViewById(R.id.year_text);
								if (trackInfoYear != null && trackInfoYear.length() > 0) {
									if (heading != null) { heading.setVisibility(View.VISIBLE); }
									if (line != null) { line.setVisibility(View.VISIBLE); }
									if (textView != null) {
										textView.setText(trackInfoYear);
										textView.setVisibility(View.VISIBLE);
									}
								} else {
									if (heading != null) { heading.setVisibility(View.GONE); }
									if (line != null) { line.setVisibility(View.GONE); }
									if (textView != null) { textView.setVisibility(View.GONE); }
								}
									heading = trackInfoView.findViewById(R.id.shoutcast_heading);
									line = trackInfoView.findViewById(R.id.shoutcast_line);
									textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
									if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
										if (heading != null) { heading.setVisibility(View.VISIBLE); }
										if (line != null) { line.setVisibility(View.VISIBLE); }
										if (textView != null) { 
											textView.setText(trackInfoShoutcast);
											textView.setVisibility(View.VISIBLE);
										}
									} else {
										if (heading != null) { heading.setVisibility(View.GONE); }
										if (line != null) { line.setVisibility(View.GONE); }
										if (textView != null) { textView.setVisibility(View.GONE); }
									}
										heading = trackInfoView.findViewById(R.id.description_heading);
										line = trackInfoView.findViewById(R.id.description_line);
										textView = (TextView) trackInfoView.findViewById(R.id.description_text);
										if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
											if (heading != null) { heading.setVisibility(View.VISIBLE); }
											if (line != null) { line.setVisibility(View.VISIBLE); }
											if (textView != null) { 
												textView.setText(trackInfoDescription);
												textView.setVisibility(View.VISIBLE);
												final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
												if (scrollView != null) {
													// Posted so the saved offset is applied after the
													// dialog lays out its content.
													scrollView.post(new Runnable() {
														@Override
														public void run() {
															scrollView.scrollTo(0, trackInfoScrollY);
														}});
												}
											}
										} else {
											if (heading != null) { heading.setVisibility(View.GONE); }
											if (line != null) { line.setVisibility(View.GONE); }
											if (textView != null) { textView.setVisibility(View.GONE); }
										}
					}
				}

				break;
			case DLG_TRACK_INFO_PROGRESS:
				final AudioItem trackItem = pendingTrackInfoItem;
				if (trackItem != null) {
					TrackInfoCallback callback = null;
					// Live streams fetch stream metadata unless this URL failed last time, in
					// which case empty metadata is shown; other tracks read tags through the asset
					// or remote task.
					if (trackItem.type.isLiveStream()) {
						if (isDifferentFromLastBad(trackItem.url)) {
							pendingTrackInfoItem = trackItem;
							MetadataTask metadataTask = new MetadataTask(new MetadataTask.MetadataListener() {

								@Override
								public void onMetadata(TrackMetadata metadata) {
									showTrackInfo(trackItem, metadata);
								}

								@Override
								public void onError(String url, int errorCode) {
									// Remember the page that could not be parsed so it is not fetched again
									if (errorCode == -3 || errorCode == -1) {
										lastFailedUrl = url;
									}
							}});

							trackInfoTask = metadataTask;
							metadataTask.execute(trackItem.url);
						} else {
							showTrackInfo(trackItem, TrackMetadata.empty());
						}
					} else {
						pendingTrackInfoItem = trackItem;
						// Shared by the asset and remote tasks: closes the wait dialog, fills the
						// fields (empty tags when trackInfo is null) and opens the info dialog.
						callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								removeDialog(DLG_TRACK_INFO_PROGRESS);
								pendingTrackInfoItem = null;
								trackInfoTitle = trackItem.title;
								if (trackInfo != null) {
									trackInfoArtist = trackInfo.artist;
									trackInfoAlbum = trackInfo.album;
									trackInfoYear = trackInfo.year;
								} else {
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = trackItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								trackInfoTask = null;
								showDialog(DLG_TRACK_INFO);
							}
						};
						if (trackItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							this.trackInfoTask = assetInfoTask;
							try {
								String assetLocation = trackItem.url;
								// Assets sit under the playlist folder when it is non-empty, e.g.
								// folder "a" and url "b.mp3" give "a/b.mp3".
								String assetFolder = playlist != null ? playlist.folder : null;
								String assetPath = assetLocation;
								if (assetFolder != null && !"".equals(assetFolder)) {
									assetPath = assetFolder+"/"+assetLocation;
								}
								assetInfoTask.execute(getAssets().openFd(assetPath));
							} catch (IOException e) {
								e.printStackTrace();

								this.trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DLG_TRACK_INFO_PROGRESS);
											pendingTrackInfoItem = null;
											trackInfoTask = null;
											trackInfoTitle = trackItem.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = trackItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DLG_TRACK_INFO);
										}});
								}
							}
						} else {
							RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(callback);
							trackInfoTask = remoteTrackInfoTask;
							remoteTrackInfoTask.execute(trackItem.url);
						}
					}
				} else {
					// No item to look up: the wait dialog is removed and a toast shown, posted to
					// run after onPrepareDialog returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DLG_TRACK_INFO_PROGRESS);
								Toast.makeText(Audio414445.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}});
					}
				}

				break;
		}
	}

	/**
	 * Called from the metadata listener or directly; posts to the handler to swap the wait dialog
	 * for the info dialog. Non-empty metadata adds the song title under the item title and a block
	 * of listener counts and bitrate.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DLG_TRACK_INFO_PROGRESS);
					// Compared by reference with TrackMetadata.empty(), the value passed when the
					// fetch was skipped.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String lineSep = System.getProperty("line.separator");
						trackInfoTitle = (metadata.getSongTitle().length() > 0) ? 
								item.title + lineSep + lineSep + metadata.getSongTitle() :
								item.title;
						// A nonzero status is shown as online, zero as offline.
						String statusLabel = (metadata.status != 0) ? 
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						trackInfoShoutcast = statusLabel + lineSep + 
								getString(R.string.metadata_current_listeners, 
										metadata.currentListeners, metadata.uniqueListeners) + 
												lineSep + 
								getString(R.string.metadata_peak_listeners, 
										metadata.peakListeners) + 
										lineSep +
								getString(R.string.metadata_max_listeners, 
										metadata.maxListeners) + 
										lineSep +
								getString(R.string.metadata_bitrate, 
										metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					isDifferentFromLastBad(item.url);
				}});
		}
	}
}
