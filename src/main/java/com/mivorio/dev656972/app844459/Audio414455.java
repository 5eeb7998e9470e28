/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback by binding to an audio
 * service and an audio cache service, sending them command intents and reacting to their local
 * broadcasts. The playlist is built straight from resource arrays, or, when those arrays mark it
 * expandable, comes from a playlist manager service that loads a stored JSON copy or expands a
 * fresh one and broadcasts the outcome. Both service connections call startCacheSync, whose
 * background pass matches each track's cache entry to the playback state once both services are
 * bound. Row context menus lead to playback, caching, a track info dialog, and setting a track as
 * ringtone, notification or alarm sound after permission checks. Repeat and shuffle modes live in
 * one shared preferences file and are pushed to the service and the playlist together.
 */
package com.mivorio.dev656972.app844459;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
import android.text.format.DateUtils;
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

/**
 * Handles the player buttons as a click listener, and gets row clicks and row context-menu
 * creation from PlaylistAdapter. onStart binds both services and registers the receivers, and
 * onStop undoes all of it, so every binding and registration lasts from one start to the matching
 * stop.
 */
public class Audio414455 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

	private static boolean firstRun = true;

	/**
	 * These codes go to the storage permission request, and each one also names a sound type.
	 * onRequestPermissionsResult and requestStoragePermissionForRingtone map a code straight back
	 * to its RingtoneManager type, and onContextItemSelected uses the same numbers as menu group
	 * ids.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Dialog ids are only passed to showDialog, removeDialog and the dialog callbacks. Their
	 * values may equal the permission codes without any clash, because the two sets are read in
	 * separate callbacks.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Rotation at creation time. onPause only stops playback when the rotation
	// is unchanged, i.e. when the pause isn't caused by a rotation.
	private int initialRotation = -1;
	/**
	 * One instance is shared by every instance of the activity. isParentReachable asks it about
	 * the parent key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change. While it is
	 * true, onDestroy and onUserLeaveHint leave playback running. onPause resets it to false.
	 */
	private boolean activityRetained;

	/**
	 * The handler is created with the activity, so posted runnables run on the main thread. Dialog
	 * and field updates are posted through it from loader callbacks and from inside
	 * onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	private Toast toast = null;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * The last status or error text put in the title view. It is kept here so onSaveInstanceState
	 * can save it and onCreate can show it again.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;

	/**
	 * Once set, it is cleared only in onStop, so at most one sync pass runs between a start and
	 * its stop, even if a service reconnects in between.
	 */
	private CacheSyncTask cacheSyncTask;
	/** The sync pass reads both services, so it starts once both are connected. */
	private void startCacheSync() {
		if (serviceBound && cacheBound && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheManager playlistServiceConnector;
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is issued, before any connection callback. onStart checks it to avoid
	 * binding twice, and onStop checks it to unbind a bind that has not connected yet.
	 */
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True while the track info dialog should show its contents. The dialog's OK and cancel
	 * handlers clear it, onPrepareDialog fills the dialog only while it is set, and it survives
	 * recreation through the saved state.
	 */
	boolean showingTrackInfo;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The running metadata or track info task. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and set to null once a result has been handled.
	 */
	TrackInfoTask currentLoader;
	/**
	 * The track whose info is being fetched. onSaveInstanceState stores it as a parcelable, and
	 * onCreate treats a restored one as track info being shown, which makes the playlist load
	 * ignore stored copies.
	 */
	AudioItem pendingItem;
	/**
	 * Holds the value passed to onResponse with response -1 or -3. While it equals a live stream's
	 * URI, canFetchMetadata returns false, and the track info dialog opens with empty metadata instead
	 * of starting another request. It is saved across recreation under "LastBad7Html".
	 */
	volatile String lastFailedUrl;
	/**
	 * Scroll offset of the track info dialog. It is read from the live scroll view in
	 * onSaveInstanceState and applied again after the description text is set.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The permission request and track kept while the settings screen or a permission dialog is
	 * open. A value of -1 in both means nothing is pending, and every outcome path sets both back
	 * to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. It
	 * decides whether onCreate asks the manager to load, whether onStop saves, and whether ads
	 * reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Track to start once the service and playlist are both available. It comes from the
	 * AutoPlayTrack extra, or from playTrack when no service is bound yet. -1 means none, and the
	 * value is reset after one use.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Whether the options menu keeps its refresh item. It is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Switches for the row context-menu entries. onCreateMenu checks them before adding an entry,
	 * and onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareActionVisible = false;
	private boolean timeHidden = false;

	/**
	 * On connect, the activity adopts the playlist the service is already playing when it matches
	 * this one. If the service has no playlist, or an empty one, it is given this one instead. Any
	 * pending auto-play starts afterwards.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder iBinder) {
			// The service is reached through the binder's reference. The null check on
			// audioService below handles the case where that reference yields nothing.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Both connections call startCacheSync, and whichever connects second is the one that
			// actually starts the pass.
			startCacheSync();
			if (playlist != null && audioService != null) {
				// See if we can take over the playlist that the service is
				// already running.
				Playlist playingPlaylist = audioService.getPlaylist();
				// A service already playing a matching playlist keeps its own object, so its
				// current index and position carry over to this screen. A non-empty playlist that
				// doesn't match is left alone.
				if (playingPlaylist != null && playingPlaylist.size() != 0) {
					if (playlist.matches(playingPlaylist)) {
						playlist = playingPlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playingPlaylist);
						}
					}
				} else {
					// With no playlist, or an empty one, in the service, this activity's list is
					// installed with auto-play off, so nothing starts until asked.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				// A requested track takes priority over the generic auto-play flag. Both are
				// cleared, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag changes here. audioService keeps its last reference until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			// The cache file names are set before startCacheSync, because that call may start the
			// sync pass right away, and the pass reads the cache service.
			cacheService.setCacheIndexFile("audio_cache.dat");
			cacheService.setPlaylistCacheFile("Audio414455_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistServiceConnector = null;
		}
	};

	// Toggles the visibility of the current time.
	private BlinkTask blinkTask = new BlinkTask(new Runnable() {
		@Override
		public void run() {
			// timeHidden records the current state so each run flips it. A run with no view leaves
			// the state unchanged.
			if (currentTimeView != null) {
				if (timeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeHidden = !timeHidden;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing.
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when there is no position. The time text then
					// shows 0:00, and the bar receives -1, which ProgressBar clamps to its
					// minimum.
					if (position != -1) {
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}
					// The updater reposts itself only while the service is playing. The loop ends
					// on pause or stop, and it must be posted again to restart.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio414455_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchIndex) {
		// -1 means no swatch was found, and in that case the current toolbar color stays.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Saves the first completely visible list position.
	private void saveListIndex() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example with an empty list, so 0 is saved instead.
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// commit writes synchronously, so the index is stored before onPause returns,
					// and refreshAdapter can read it back on the next creation.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets up the list and restores saved dialog and status state. It then gets the playlist in
	 * one of three ways: a load request to the manager service, a build from resource arrays, or,
	 * when the manager is already loading, waiting for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio414455_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the accent color has not been loaded yet.
		if (accentColor == -1) {
			accentColor = AppColors.getAccentColor(this);
		}
		boolean restoredTrackInfo;

		if (savedInstanceState != null) {
			restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredTrackInfo;

			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was cut off by recreation. It counts as restored
			// track info, so the load request below uses a maximum age of 0 and onPrepareDialog
			// can fetch again.
			if (pendingItem != null) {
				restoredTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			// A busy indicator that was requested before the menu existed is carried over, and
			// onCreateOptionsMenu shows it once the refresh item exists.
			refreshIndicatorPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoredTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The extra defaults to -1, which means no auto-play. A value of 0 or more is played
			// by onServiceConnected or refreshAdapter, whichever first finds both the service and
			// the playlist.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is already loading, no second request is sent. The flags are recomputed
		// only on a fresh start, and the busy indicator is shown only if the manager is expanding.
		if (!Audio414455_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio414455_track_types, R.array.Audio414455_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Ask the playlist manager to load the playlist. It will broadcast its
				// success or failure. When track info is being shown or restored, any
				// stored playlist is too old.
				long maxAge = showingTrackInfo || restoredTrackInfo ?  0 : DateUtils.DAY_IN_MILLIS;
				intent = new Intent("com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.action.LOAD", null, this,
						Audio414455_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414455_playlist.json");
				intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				// Build the playlist from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The path is set on the first expander before fromResources is called. The
				// expander it returns receives the remaining settings and builds the playlist.
				expander.path = "Audio414455/playlist_844459_656972_414455";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio414455_track_files,
						R.array.Audio414455_track_titles,
						R.array.Audio414455_track_descriptions,
						R.array.Audio414455_track_types);
				resourceExpander.type = Playlist.PlaylistType.MANUAL;
				// Shuffle and repeat modes come from the stored preferences, so a playlist built
				// here starts with the user's current modes.
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				// refreshAdapter also scrolls to the saved list position and handles pending
				// auto-play.
				refreshAdapter();
			}
		} else {
			// On recreation the saved flags are kept as restored above. On a fresh start they are
			// recomputed from the resource arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio414455_track_types, R.array.Audio414455_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio414455_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Alter the app's volume control (knobs when volume buttons are pressed)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		// Set the rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}

	/**
	 * Registered in onStart for the two result actions of SetRingtoneService: ringtone set and
	 * error.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev656972.app844459.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// This is the broadcast receiver that receives broadcast messages sent by the
	// audio service.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped unless the service is playing a playlist that matches this
			// one, so playback started from another list does not move this screen's views.
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev656972.app844459.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// The whole list is redrawn on any state change rather than a single row.
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev656972.app844459.broadcast.POSITION_CHANGED".equals(action)) {
				// Views are looked up again when missing, because onStop sets seekBar to null.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seek_bar);
				}
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev656972.app844459.extra.SEEK_POSITION", 0);
					// The maximum is reset from the service's duration on every position update,
					// so the bar follows a change of track.
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(seekPosition));
					}
				}
			} else if ("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update here.
			} else if ("com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev656972.app844459.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev656972.app844459.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					showStatusText(errorMessage);
				}
			}
		}
	}

	// This is the broadcast receiver that receives broadcast messages sent by the
	// playlist manager.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying is true when the service has no playlist, or one that matches the old
				// list. It has to be computed before playlist is replaced, because matches
				// compares against the current field.
				boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Store these so that we can copy to the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands over its result through a static field. A null result keeps
				// the current playlist and leaves the service untouched.
				Playlist loadedPlaylist = Audio414455_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The loaded copy takes the current preference modes, which replace whatever
					// modes were stored with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();

					// The loaded list is saved again right away, now carrying the current modes.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be used, so expand it.
				expandPlaylist();
			} else if ("com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist manager has finished expanding the playlist and
				// holds the current one.
				boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Store these so that we can copy to the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Same handling as a load, except the expanded list isn't saved here and the busy
				// indicator is cleared below.
				Playlist loadedPlaylist = Audio414455_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// The expansion is finished either way, so the indicator is cleared even when no
				// playlist came back.
				hideRefreshAction();
			} else if ("com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a status string
					// that is not a constant name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						// Only an expansion error clears the refresh indicator. Load and save
						// errors leave it as it is.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Keeps the current track of the service's playlist when a new version of the
	// same playlist is handed to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.empty();
				// If the service holds a list identical to the activity's playlist, only the
				// resume position is copied. Otherwise the service's list must at least match the
				// new one, or the method returns without touching the service.
				if (!audioPlaylist.isIdentical(playlist)) {
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when its item equals the service's
					// current item. Otherwise the current item is looked up in the new list, first
					// as an item and then by URI. Example: the old index is 3, but the item now
					// sits at 5 in the new list, so indexOf returns 5.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						// Fall back on looking up the item or its URI.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one past the end, leaves the new list's own index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The resume position is copied even when the index is unchanged, so playback can
				// continue where it stopped after the swap.
				newPlaylist.resumePosition = audioService.getResumePosition();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Each dialog is created once per id and then reused. onPrepareDialog refills it on every
	 * showDialog, and removeDialog discards it so that the next showDialog creates a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog progress;
		Context context;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running loader and forgets
						// the item, so recreation does not restart the fetch. removeDialog makes
						// the next request build a new dialog.
						if (currentLoader != null) {
							currentLoader.cancel(true);
							currentLoader = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);

						}
					}
				});
				dialog = progress;
				break;
			case DIALOG_SHOW_TRACK_INFO:
				context = this;
				// The inflated view is kept in a field so onPrepareDialog can fill its sections
				// and onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(context).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag stops onPrepareDialog from filling the dialog,
								// and it is saved as false, so the dialog is not treated as
								// showing after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Checks the repeat submenu entry that matches the stored mode. OFF, and any value without its
	 * own case, check repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// When visible, share is forced into the action bar with its own icon. Otherwise the item
		// is removed from the menu entirely.
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is kept only when the refresh item stays in the menu. An indicator
		// request made before the menu existed is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshIndicatorPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Records a request to show the busy refresh indicator made while no menu item existed. It is
	 * saved across recreation and replayed by onCreateOptionsMenu.
	 */
	private boolean refreshIndicatorPending;

	private MenuItem refreshMenuItem;

	// Marks the refresh action as busy, or remembers to do so once the menu exists.
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			// Expanding the item's action view is what marks the refresh action as busy. The flag
			// is cleared because the request has now been met.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshIndicatorPending = false;
		} else {
			refreshIndicatorPending = true;
		}
	}

	// Marks the refresh action as no longer busy.
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even without a menu item, so a stale request is not replayed later.
		refreshIndicatorPending = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog it copies the trackInfo fields into the view.
	 * For the progress dialog it starts the fetch, whose result later removes the progress dialog
	 * and shows the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleText;
		View heading;
		View headingLine;
		TextView contentText;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A null or empty title shows the track_has_no_title string instead.
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					heading = trackInfoView.findViewById(R.id.artist_heading);
					headingLine = trackInfoView.findViewById(R.id.artist_line);
					contentText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each of the five sections follows the same rule. The heading, rule line and
					// text are visible together only for a non-empty value; otherwise all three
					// are GONE.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (contentText != null) {
							contentText.setText(trackInfoArtist);
							contentText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (contentText != null) {
							contentText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					headingLine = trackInfoView.findViewById(R.id.album_line);
					contentText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (contentText != null) {
							contentText.setText(trackInfoAlbum);
							contentText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (contentText != null) {
							contentText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					headingLine = trackInfoView.findViewById(R.id.year_line);
					contentText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (contentText != null) {
							contentText.setText(trackInfoYear);
							contentText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (contentText != null) {
							contentText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
					contentText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (contentText != null) {
							contentText.setText(trackInfoShoutcast);
							contentText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (contentText != null) {
							contentText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					headingLine = trackInfoView.findViewById(R.id.description_line);
					contentText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (contentText != null) {
							contentText.setText(trackInfoDescription);
							contentText.setVisibility(View.VISIBLE);
							// The saved offset is applied from a posted runnable, so it runs after
							// the new text has been laid out. ScrollView.scrollTo clamps to the
							// content size that exists at the time of the call.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (contentText != null) {
							contentText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// The item is copied into a final local for the callbacks, because the field is
				// cleared as results arrive.
				final AudioItem item = pendingItem;
				if (item != null) {
					TrackInfoCallback callback;
					// Live streams get server metadata rather than file tags, unless the last
					// failed request was for this same URI.
					if (item.trackType.isLiveStream()) {
						if (canFetchMetadata(item.uri)) {
							pendingItem = item;
							final MetadataTask task = new MetadataTask(new MetadataTask.MetadataListener() {
								@Override
								public void onMetadata(final TrackMetadata metadata) {

									showTrackInfo(item, metadata);
								}

								@Override
								public void onResponse(String failedUrl, int response) {
									if (response == -3 ||
											response == -1) {
										lastFailedUrl = failedUrl;
									}
								}
							});
							currentLoader = task;
							// The URI is passed as the task's only argument. The break ends this
							// case before the file-based branch below.
							task.execute(new String[]{item.uri});
							break;
						} else {
							showTrackInfo(item, TrackMetadata.empty());
							break;
						}
					} else {
						pendingItem = item;
						// The callback removes the progress dialog, clears the loader state and
						// fills the info fields. A null TrackInfo gives empty artist, album and
						// year, while the title and description always come from the playlist
						// item.
						callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								pendingItem = null;
								trackInfoTitle = item.title;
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
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								currentLoader = null;
								showDialog(DIALOG_SHOW_TRACK_INFO);
							}
						};
						// Asset tracks are read through an AssetFileDescriptor; other tracks go to
						// RemoteTrackInfoTask by URI.
						if (item.isAsset()) {
							AssetInfoTask loader = new AssetInfoTask(callback);
							currentLoader = loader;
							try {
								String assetPath = item.uri;
								// The playlist folder is put in front of the asset path. Example:
								// folder "sounds" and uri "a.mp3" open "sounds/a.mp3". A null or
								// empty folder opens "a.mp3" as it is.
								String directory = playlist != null ? playlist.folder : null;
								if (directory == null ||
										"".equals(directory)) {
								} else {
									assetPath = directory + "/" + assetPath;
								}
								loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();
								currentLoader = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											pendingItem = null;
											currentLoader = null;
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_SHOW_TRACK_INFO);
										}
									});
								}
							}
						} else {
							RemoteTrackInfoTask loader = new RemoteTrackInfoTask(callback);
							currentLoader = loader;
							loader.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item to fetch, the progress dialog is removed from a posted
					// runnable, so the removal happens after onPrepareDialog returns, and a toast
					// reports the failure.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audio414455.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * A null URL can never be fetched. Any other URL can be, unless it equals the last one that
	 * failed.
	 */
	private boolean canFetchMetadata(String url) {
		return url != null && ! url.equals(lastFailedUrl);
	}

	/**
	 * The loader state is cleared at once. Field and dialog updates go through the handler, so
	 * they run on the main thread whichever thread delivered the metadata.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		currentLoader = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Only the reference returned by TrackMetadata.empty() counts as no metadata.
					// Any other object is formatted.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						// A non-empty stream title is added after a blank line. Example: item
						// "Radio" with metadata title "News" gives "Radio", two line separators,
						// then "News". An empty stream title leaves just "Radio".
						trackInfoTitle = metadata.getTitle().length() > 0 ?
								item.title + separator + separator + metadata.getTitle() :
								item.title;
						// The stream statistics section lists, one per line, the status, current
						// and unique listeners, peak listeners, maximum listeners and bitrate. A
						// status of 0 shows offline, and any other value shows online.
						trackInfoShoutcast =
										// Status: Online/Offline
										getString(metadata.status != 0 ?
														R.string.metadata_status_online :
														R.string.metadata_status_offline) +
														separator +
														getString(R.string.metadata_current_listeners,
																metadata.currentListeners, metadata.uniqueListeners) +
														separator +
														getString(R.string.metadata_peak_listeners,
																metadata.peakListeners) +
														separator +
														getString(R.string.metadata_max_listeners,
																metadata.maxListeners) +
														separator +
														getString(R.string.metadata_bitrate,
																metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Live streams carry no file tags, so artist, album and year are always empty
					// here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					canFetchMetadata(item.uri);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * handled starts as true. It is cleared for unknown ids and for repeat items when no playlist
	 * exists, and only those cases are passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Playlist.RepeatMode repeat;
		Playlist.ShuffleMode shuffle;
		String s;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					// Stop goes to the service as a start intent carrying its stop action, rather
					// than as a direct method call.
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			case R.id.shuffle_mode_on:
				shuffle = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffle, null);
				break;
			case R.id.shuffle_mode_off:
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffle, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
				} else {
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				// This item only shows the no_current_track message.
				s = getString(R.string.no_current_track);
				Toast.makeText(this, s, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The list position is saved before expansion replaces the adapter's playlist, so
				// refreshAdapter scrolls back to it once the new list arrives.
				saveListIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				String shareString = "";
				// With an active service, the text comes from its now-playing text plus the URI of
				// a remote current item. Without one, it comes from the playlist's current item.
				// Example: "Song" playing from a remote URI gives listening_to("Song"), a space,
				// then the URI.
				if (audioService != null && audioService.isActive()) {
					String playing = audioService.getNowPlayingText();
					if (playing != null && playing.length() > 0 &&
							! playing.equals(getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, playing);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareString.length() > 0) {
							shareString += " ";
						}
						shareString += currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						shareString = describeItem(currentItem);
					}
				}
				// When nothing describes the track, the text falls back to listening_to with the
				// app name.
				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(intent);
				break;
			default:
				handled = false;
				break;
		}
		if (! handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Builds listening_to text for an item. Without a title it uses the URI alone. With a title it
	 * adds the non-empty artist, album and year in parentheses, separated by commas, and then a
	 * remote item's URI. Example: title "Bells", album "Winter", year "1999" and no artist give
	 * "Bells (Winter, 1999)". A null item gives listening_to of an empty string.
	 */
	private String describeItem(AudioItem item) {
		String desc = "";
		if (item != null) {
			desc = item.title;
			if (desc == null || desc.length() <= 0) {
				desc = "";
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					desc = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					desc += " (";
					if (hasArtist) {
						desc += artist;
						if (hasAlbum) {
							desc += ", " + album;
						}
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasAlbum) {
						desc += album;
						if (hasYear) {
							desc += ", " + year;
						}
					} else {
						if (hasYear) {
							desc += year;
						}
					}
					desc += ")";
				}
				if (item.isRemote()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, desc);
	}

	private void showStatusText(String status) {
		// The text is stored before it is shown, so onSaveInstanceState keeps it even when the
		// view can't be found.
		statusText = status;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	private void showCurrentTime(String time) {
		// The view is looked up only when the cached reference is null.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If access is now granted, the stored request moves on to the storage permission step;
		// otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Retry write access
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestStoragePermissionForRingtone(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		// Playback stops unless the activity is being recreated for a configuration change. Any
		// running loader is cancelled, and the fetch state is cleared.
		if (audioService != null && ! activityRetained && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		if (currentLoader != null) {
			currentLoader.cancel(true);
			currentLoader = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads reload on return only for expandable playlists.
		if (playlistExpandable) {
			AdManager.reload();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops playback when leaving the screen, except after a rotation. Example: created at
		// ROTATION_0 and paused at ROTATION_90 gives no stop; paused at ROTATION_0 stops the
		// service.
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (initialRotation == rotation) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}
		// The list position is saved on every pause, so refreshAdapter can restore it.
		saveListIndex();
		activityRetained = false;
	}

	private void savePlaylist() {
		// The playlist reaches the manager through its static current playlist, which is set
		// before the SAVE intent is started.
		Intent intent = new Intent("com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.action.SAVE", null, this,
				Audio414455_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414455_playlist.json");
		Audio414455_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves everything that onCreate restores. The dialog's live scroll offset is read first,
		// so the restored dialog opens at the same place.
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is written only while a fetch is running. Its presence on restore is
		// what triggers the fetch again.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshIndicatorPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
		// A user action that leaves the screen stops playback, unless a configuration change has
		// retained the activity.
		if (audioService != null && ! activityRetained) {
			if (audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming destroy as a recreation, so onDestroy leaves playback running.
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Whether the audio service is playing this activity's playlist.
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play installs this playlist in the service and starts its current index. With no
			// playlist, the index sent is 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int track = playlist != null ?
							playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", track);
					intent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service when it is playing this playlist. Otherwise
				// they only move the local index and redraw the list.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getRewindAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String error = getString(R.string.error_no_playlist);
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getSkipAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String error = getString(R.string.error_no_playlist);
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				String toastText = "";
				// Each tap toggles between SEQUENTIAL and SHUFFLE and shows the new mode in a
				// toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					toastText = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(mode, toastText);
				} else {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					toastText = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(mode, toastText);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String toastText = "";
				// Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back
				// to OFF.
				switch (repeatMode) {
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						toastText = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, toastText);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						toastText = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, toastText);
						break;
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						toastText = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, toastText);
						break;
				}
			}
		}
	}

	/**
	 * The item id holds the playlist index and the group id holds the action. An id of -1 goes
	 * straight to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Opening the progress dialog is what starts the fetch, because onPrepareDialog reads
		// pendingItem.
		if (groupId == PlaylistAdapter.GROUP_TRACK_INFO) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.trackType.isLiveStream();
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		// Groups 1 to 3 match the permission request codes, so each sound type passes its own code
		// through both the write-settings and storage checks.
		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForRingtone(PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
						return true;
					}
					// Without write-settings access, the user is sent to the system screen first,
					// and onActivityResult continues from there.
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, itemId);
				}
				return true;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForRingtone(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, itemId);
						return true;
					}
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, itemId);
				}
				return true;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForRingtone(PERMISSIONS_REQUEST_SET_ALARM_SOUND, itemId);
						return true;
					}
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, itemId);
				}
				return true;
			case 4:
				// Sharing describes the selected row rather than the track now playing.
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String shareString = describeItem(audioItem);
							if (shareString.length() == 0) {
								shareString = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareString);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			// The play request is wrapped in a PendingIntent for the cache service to fire once
			// the download is done. It carries the track index, playlist id, manager prefix,
			// title, and a second PendingIntent that reloads the playlist.
			case PlaylistAdapter.GROUP_CACHE_AND_PLAY:
				// Download the item and play it once it's cached.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						// Each PendingIntent gets its own request code, because PendingIntent
						// matching ignores extras; with a shared code, separate downloads would
						// share one intent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev656972.app844459.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_MANAGER_PREFIX",
								Audio414455_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TITLE", title);
						}
						Intent loadIntent = Audio414455_PlaylistManager.getLoadIntent(this, "Audio414455_playlist.json");
						playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly. Otherwise the same
							// download is requested by an intent to AudioCacheService.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, playPendingIntent);
								// break leads to the shared analytics lines at the end of the
								// method, which return true.
								break;
							}
							Intent downloadIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
							break;
						}
						// This runs only when PendingIntent.getService returned null.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			case PlaylistAdapter.GROUP_CACHE:
				// Download the item without playing it.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					// Live streams and items that can't be cached are skipped without a message.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
				// Cancelling works only through a bound cache service; there is no intent
				// fallback.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			// Both PLAY and group 15 start the track through playTrack, then fall to the shared
			// tail.
			case PlaylistAdapter.GROUP_PLAY:
			case 15:
				playTrack(itemId);
				break;
			case PlaylistAdapter.GROUP_PAUSE:
				// Pause acts only on the row that is current in the playlist the service is
				// playing.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			case PlaylistAdapter.GROUP_STOP:
				// Stop follows the same rule as pause: only the current row of the playing
				// playlist.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			case PlaylistAdapter.GROUP_RESET_POSITION:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the current row of the playing playlist, the player is released and
					// cacheService.remove is called with 0. For any other row only that call is
					// made, and only when the cache service is bound. The list is redrawn only
					// when something changed.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.release();
						if (cacheService != null) {
							cacheService.remove(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.remove(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			case PlaylistAdapter.GROUP_DELETE_CACHED:
				// Delete the cached file.
				if (playlist != null) {
					// Deleting the cached file goes through the bound service when there is one,
					// or through a DELETE intent otherwise.
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.delete(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		// Only the cases that break reach this point; every other case returns directly.
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Builds a row's context menu. Groups 1 to 4 are ringtone, notification, alarm and share, each
	 * with the row index as item id, which onContextItemSelected reads back. An index outside the
	 * playlist gives an empty menu.
	 */
	@Override
	public void onCreateMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			int groupid = 0;
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on a device with a phone radio.
			if (ringtoneEnabled && hasCellularPhone()) {
				menu.add(groupid + 1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(groupid + 2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(groupid + 3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(groupid + 4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean canWriteSettings() {
		// Below VERSION_CODES.M there is no runtime write-settings grant, so writing counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasCellularPhone() {
		TelephonyManager tm =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			// Any phone type other than PHONE_TYPE_NONE counts as a phone. Without a
			// TelephonyManager the method returns true.
			int phoneType = tm.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The playlist's index moves even when no service is bound yet, but playback starts only with
	 * an adapter item at that position, once the service is connected. titleView is cleared so the next status text
	 * looks it up again.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService == null) {
			autoPlayTrack = position; // played by onServiceConnected once onStart's bind connects
		} else if (item != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			audioServiceIntent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", position);
			startService(audioServiceIntent);
			titleView = null;
			// Bind to the service if not bound yet.
			if (! serviceBound) {
				serviceBindRequested = true;
				bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Binds both services once per start and registers the three local receivers. Each step is
	 * guarded, so a repeated onStart neither binds nor registers twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (! serviceBound && ! serviceBindRequested) {
			serviceBindRequested = true;

			// Start the soundboard service (if it's not already running) and
			// bind to it so that we can interact with it.
			Intent svcIntent = new Intent("com.mivorio.dev656972.app844459.soundboard.action.START", null, this,
					SoundboardService.class);
			svcIntent.putExtra(
					"com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
			// The audio connection is bound through SoundboardService, and onServiceConnected
			// reads the service from its binder.
			bindService(svcIntent, audioServiceConnection, BIND_AUTO_CREATE);
			// The cache service is bound in the same step, so both binds rely on the one
			// serviceBindRequested flag.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev656972.app844459.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev656972.app844459.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter =
					new IntentFilter("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev656972.app844459.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter =
					new IntentFilter("com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && ! Audio414455_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancelling and clearing the task lets the next start run a fresh sync pass.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindRequested is read before the flags are cleared, so both connections are also unbound
		// when a bind was issued but never connected.
		boolean bindRequested = serviceBindRequested;
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound || bindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Drop views that aren't needed while off-screen.
		titleView = null;
		seekBar = null;

		// The indicator is cleared so it is not shown again after the stop.
		hideRefreshAction();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist. It then scrolls to the
	 * saved list position and handles any pending auto-play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
		if (currentAdapter == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio414455);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = ((PlaylistAdapter) currentAdapter);
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		// Scroll to previous position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// If we're supposed to auto-play and are not already playing, do it now.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist. Example: with the service paused on this playlist and autoPlayTrack 2,
				// nothing plays, and autoPlayTrack still resets to -1.
				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (! autoPlayPending) {
					// Without a pending request the method ends here, and autoPlayPending is left
					// as it was.
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Reads the stored mode, which is OFF when nothing is stored. The playlist and service
	 * fallbacks apply only when no preferences object comes back. valueOf throws for a stored
	 * string that is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", MODE_PRIVATE);
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Read back from the same preferences file as getRepeatMode, SEQUENTIAL when none is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", MODE_PRIVATE);
		// valueOf throws IllegalArgumentException for a stored string that is not a ShuffleMode
		// name.
		Playlist.ShuffleMode shuffleMode = prefs == null ? null : Playlist.ShuffleMode.valueOf(
				prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the service, the playlist and the preferences. The message then goes to
	 * a single reused toast, so quick taps replace its text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** As setRepeatMode: the service, the playlist and the stored preference take the shuffle mode. */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (audioService != null) {
			audioService.setShuffleMode(shuffleMode);
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		// commit writes synchronously, so getShuffleMode sees the new value at once.
		getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", MODE_PRIVATE).edit()
				.putString("SHUFFLE_MODE", shuffleMode.name()).commit();
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}

	private int swatchA = -536870913;
	private int swatchB = -536870913;
	/**
	 * Set from onToolbarSwatchReady when a swatch is found.
	 */
	private int toolbarColor;
	/**
	 * -1 means not loaded yet; onCreate fills it from AppColors.
	 */
	int accentColor = -1;

	/**
	 * Gives the manager a playlist built with path, type, modes and owner, then asks it to expand
	 * the resource arrays into it and save the result. The PLAYLIST_EXPANDED or ERROR broadcast
	 * clears the busy indicator.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev656972.app844459.Audio414455.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio414455_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio414455/playlist_844459_656972_414455";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio414455_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio414455_track_files);
		intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio414455_track_titles);
		intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio414455_track_descriptions);
		intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio414455_track_types);
		intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414455_playlist.json");
		intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type chosen earlier. When permission is granted, the
		// stored track is set as that sound.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending state is cleared whatever the outcome, including codes handled by super.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Stores the request, then takes one of three paths. If storage writing is already granted,
	 * the sound is set at once. If the platform asks for a rationale, an explanation dialog comes
	 * first. Otherwise the permission is requested directly.
	 */
	private void requestStoragePermissionForRingtone(int permissionType, int track) {
		pendingPermissionType = permissionType;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first; the permission is requested if the user agrees.
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new
								DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												// The permission type doubles as the request code.
												ActivityCompat.requestPermissions(Audio414455.this,
														new String[]{
																Manifest.permission.WRITE_EXTERNAL_STORAGE
														},
														pendingPermissionType);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
											default:
												pendingPermissionType = -1;
												pendingPermissionTrack = -1;
												break;
										}
									}
								},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		} else {
			// An unknown type sets nothing, but the pending state is still cleared.
			switch (permissionType) {
				case PERMISSIONS_REQUEST_SET_RINGTONE:
					setAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
					setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
					setAsSound(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50. Any other
	 * button, or a cancel, clears the pending request.
	 */
	private void requestWriteSettingsPermission(int permissionType, int track) {
		pendingPermissionType = permissionType;
		pendingPermissionTrack = track;
		// Ask the user to allow modifying system settings.
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new
				DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev656972.app844459"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
	                                   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).create().show();
	}

	private static String getEventName() {
		// Always returns "soundboard_event".
		return "Soundboard".toLowerCase() +
						"_event";
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index names an item,
	 * the item is not a live stream, and ringtones are set only on phones. SetRingtoneService then
	 * receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int track, int soundType) {
		String state = Environment.getExternalStorageState();
		if (! Environment.MEDIA_MOUNTED.equals(state)) {
			String error = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist != null) {
			// An index outside the playlist leaves audioItem null, which ends in the
			// could-not-get-item toast below.
			if (playlist.isValidIndex(track)) {
				audioItem = playlist.getItem(track);
			}
		} else {
			String error = getString(R.string.error_no_playlist);
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem != null) {
			if (audioItem.trackType.isLiveStream()) {
				Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(soundType)), Toast.LENGTH_LONG);
				toast.show();
				return;
			}
			if (! hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
				Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG);
				toast.show();
				return;
			}
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_TYPE", soundType);
			startService(intent);
		} else {
			String error = getString(R.string.error_could_not_get_selected_item);
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType) {
		int id;
		// Only the three RingtoneManager types used here have names. Any other value throws
		// IllegalArgumentException, so callers must pass one of them.
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(id);
	}

	// Whether the cached file at the given path exists.
	private boolean isCachedFileAvailable(String path) {
		// A missing cache service, or a null or empty path, gives false without touching the file
		// system.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachedFilePath(path)).exists();
	}

	/**
	 * Runs in the background over every playlist item, reading and writing the cache service
	 * through the activity reference. It returns whether any entry changed, so onPostExecute knows
	 * whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio414455 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			Playlist playlist = activity.playlist;
			if (playlist != null &&
					activity.cacheService != null) {
				// Both settings are read once, so the whole pass uses the same values.
				boolean keepCache = CacheSettings.isCachingEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playlistPlaying = playlist.
							matches(activity.audioService.getPlaylist());

					AudioItem playingItem = playlistPlaying ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String urlString = item.uri;
							// Is this the now-playing item?
							boolean itemPlaying =
									item.isSameAs(playingItem);

							if (activity.cacheService.contains(urlString)) {
								CacheItem cacheItem = activity.cacheService.getItem(urlString);
								// A pinned entry stays pinned only while caching is on and its
								// file exists. An unpinned downloaded entry is pinned under the
								// same condition, and otherwise reset to NONE.
								if (cacheItem.pinned) {
									// Unpin unless caching is on and the file is there.
									if (!(keepCache && activity.isCachedFileAvailable(cacheItem.filePath))) {
										activity.cacheService.setPinned(urlString, false);
										result = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// Pin it if caching is on and the file is there,
									// otherwise reset its status.
									if (keepCache && activity.isCachedFileAvailable(cacheItem.filePath)) {
										activity.cacheService.setPinned(urlString, true);
									} else {
										activity.cacheService.setStatus(urlString, CacheItem.Status.NONE);
									}
									result = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued entries are queued again when auto-download is on.
								// Otherwise, entries marked PLAYING or STREAMING that are not the
								// item now playing from this list are marked STOPPED.
								if (autoDownloadEnabled && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && ! item.trackType.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else {
									if (status == CacheItem.Status.PLAYING ||
											status == CacheItem.Status.STREAMING) {
										if (!playlistPlaying || !itemPlaying) {
											activity.cacheService.setStatus(urlString, CacheItem.Status.STOPPED);
											result = true;
										}
									}
								}
							}
							// The playing item's entry follows the service: STREAMING or PLAYING
							// while it plays, PAUSED when it is paused.
							if (playlistPlaying && itemPlaying) {
								CacheItem.Status state;
								AudioCacheService service = activity.cacheService;
								if (activity.audioService.isPlaying()) {
									state = activity.audioService.isStreaming() ?
											CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
								} else {
									if (!activity.audioService.isPaused()) {
										// A service that is neither playing nor paused leaves the
										// entry as the checks above set it.
										continue;
									}
									state = CacheItem.Status.PAUSED;
								}
								service.setStatus(urlString, state);
								result = true;
							}
						}
					}
				} else {
					// Without an audio service, only pinning and the downloaded status are
					// checked.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String urlString = item.uri;
							if (activity.cacheService.contains(urlString)) {
								CacheItem cacheItem = activity.cacheService.getItem(urlString);
								if (cacheItem.pinned) {
									// Unpin unless caching is on and the file is there.
									if (keepCache && activity.isCachedFileAvailable(cacheItem.filePath)) {
										continue;
									}
									activity.cacheService.setPinned(urlString, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (keepCache && activity.isCachedFileAvailable(cacheItem.filePath)) {
										activity.cacheService.setPinned(urlString, true);
									} else {
										activity.cacheService.setStatus(urlString, CacheItem.Status.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}
			// The flag is boxed because the untyped AsyncTask passes results as Object.
			return new Boolean(result);
		}


		@Override
		protected final void onPostExecute(Object result) {
			boolean redrawList = ((Boolean)result).booleanValue();
			// A cancelled pass leaves the list as it is, and the list is redrawn only when some
			// entry changed.
			if (! isCancelled()) {
				if (redrawList && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

}
