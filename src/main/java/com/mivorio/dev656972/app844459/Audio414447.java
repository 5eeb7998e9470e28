/*
 * Shows a list of audio tracks, plays them through a bound audio service and keeps each track's
 * cache state in line with a second bound cache service. The playlist is either built at once from
 * resource arrays or loaded and expanded by a separate playlist manager service, which reports
 * back through local broadcasts that the inner receivers handle. onStart binds both services and
 * registers the receivers, onStop saves, unbinds and unregisters, and the cache sync pass starts
 * only once both connections have arrived. Shared fields such as playlist, audioService,
 * autoPlayTrack and pendingType carry state between callbacks, so a track picked before the
 * service connects is played later from onServiceConnected. A per-track context menu leads to
 * ringtone, notification and alarm assignment, sharing, downloads and a track info dialog, with
 * permission dialogs in between.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev656972.app844459.Playlist.AdvanceReason;
import com.mivorio.dev656972.app844459.Playlist.RepeatMode;
import com.mivorio.dev656972.app844459.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and the item click and item menu listener for
 * PlaylistAdapter; refreshList passes this for all three when it creates the adapter.
 */
public class Audio414447 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
	// Context menu groups
	private static final int CONTEXT_RINGTONE = 1;
	/**
	 * These values are used as context menu group ids, and the three sound types are also used as
	 * permission request codes, so onRequestPermissionsResult can switch on the same constants to
	 * learn which sound was being set.
	 */
	private static final int CONTEXT_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_ALARM_SOUND = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_INFORMATION = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_PLAY = 14;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_RESET = 18;
	private static final int CONTEXT_DELETE = 19;

	/**
	 * Ids passed to showDialog; onCreateDialog builds the dialog for each one and onPrepareDialog
	 * fills it in or starts the matching fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * ringtone assignment that was waiting on that setting.
	 */
	private static final int REQUEST_CHANGE_SETTING = 50;

	/**
	 * -1 means the theme color has not been read yet; onCreate fills it from AppColors only while
	 * it still holds -1.
	 */
	int themeColor = -1;
	/**
	 * pendingType and pendingPosition hold the sound type and track index across a permission
	 * round trip; -1 in either means nothing is waiting, and every dialog dismissal path resets
	 * both to -1.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private int windowFlagsUnused = -536870913, windowFlagsUnused2 = -536870913;
	/**
	 * serviceBound becomes true only when the audio connection arrives, while serviceStarted
	 * records that a bind was requested, so onStop unbinds exactly when a bind call was made.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareVisible = false;
	private boolean timeBlinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation seen in onCreate; onPause compares it with the current rotation to tell a
	 * rotation apart from leaving the screen.
	 */
	private int displayRotation = -1;
	/**
	 * Track index to play once the audio service is available, taken from the "AutoPlayTrack"
	 * intent extra or set by playTrackAt; -1 means none, and it is reset to -1 once consumed.
	 */
	private int autoPlayTrack = -1;
	private static ParentChecker parentChecker = new ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * These track info values are saved in onSaveInstanceState and read back in onCreate, so the
	 * info dialog can be refilled after a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	boolean showingTrackInfo;
	private LocalBroadcastManager broadcastManager;
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Uri whose metadata fetch last failed with code -1 or -3; isNewHtml refuses to fetch it
	 * again. The field is volatile, so a write made on one thread is seen by reads on another.
	 */
	volatile String lastFailedUrl;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private MenuItem refreshItem;
	/**
	 * True when the refresh progress should start but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean actionInProgress;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private AudioService audioService;
	/**
	 * Asks for track 0 to be played once the service and playlist are both ready; it is used only
	 * when autoPlayTrack is -1.
	 */
	private boolean autoPlayPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change, so onDestroy
	 * and onUserLeaveHint leave playback running; onPause sets it back to false.
	 */
	private boolean retainingInstance;
	/**
	 * cacheBound is true while the cache connection is live, and cacheBindRequested records that
	 * bindService was called for it, so onStop knows whether to unbind.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheTask;
	/** The sync pass reads both services, so it starts once both are connected. */
	private void startCacheSync() {
		// The sync pass reads both services, so it must wait for both connection callbacks; the
		// null check on cacheTask stops a second pass from starting while one exists, and onStop
		// cancels and clears it.
		if (serviceBound && cacheBound && cacheTask == null) {
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}
	}
	private Playlist playlist;
	private AudioCacheManager timeUpdateOwner;
	/**
	 * Connection to the audio service. When it arrives it merges the activity's playlist with
	 * whatever the service already holds and then handles any queued auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder carries a reference to the service; the null check on audioService
			// further down covers a reference that yields nothing.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			startCacheSync();
			if (playlist != null && audioService != null) {
				final Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					// If the service already holds an equal playlist, the activity takes the
					// service's own instance so both share one current index, and the adapter is
					// pointed at that instance; a different playlist in the service is left
					// untouched.
					if (playlist.isSameAs(p)) {
						playlist = p;
						audioService.sourceType = 1;
						audioService.setAutoStart(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(p);
					}
				} else {
					// An empty or missing service playlist is replaced with the activity's list;
					// auto-start is turned off, so nothing plays until a track is chosen.
					audioService.setPlaylist(playlist);
					audioService.sourceType = 1;
					audioService.setAutoStart(false);
				}
				// A specific track queued by playTrackAt or the intent wins over the plain "play
				// first track" request; both flags are cleared once handled, so a later reconnect
				// does not play the track again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference, and other code
			// checks it for null rather than checking serviceBound.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// Connection to the cache service. It points the service at its files and then tries
			// the sync pass, which starts only if the audio connection is also up.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// The cache service is told to use audio_cache.dat and to merge and delete
			// Audio414447_cache.dat; both calls run before startCacheSync, so the sync pass sees
			// the merged entries.
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio414447_cache.dat");
			startCacheSync();
		}
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			timeUpdateOwner = null;
		}
	};
	private int toolbarColor;
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView, titleView;
	/**
	 * Each run flips the current time label between visible and invisible, and the flag flips
	 * after the view is set, so successive runs alternate.
	 */
	private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	/**
	 * Copies the service's position into the seek bar and time label, then re-posts itself every
	 * 1000 ms for as long as the service reports that it is playing. Once playback stops, it is
	 * not posted again.
	 */
	private Runnable progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null && seekBar != null) {
					final int pos = audioService.getSeekPosition();
					// -1 from getSeekPosition means there is no position, so the label shows 0:00
					// instead of a formatted time.
					if (pos != -1) {
						seekBar.setProgress(pos);
						final String s = formatTime(pos);
						if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
						if (currentTimeView != null) currentTimeView.setText(s);
					} else {
						seekBar.setProgress(pos);
						if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
						if (currentTimeView != null) currentTimeView.setText("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
	};

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", empty album and year
	 * "1999" gives "Song (A, 1999)". If the item is playable, a space and its uri are added. An
	 * item with no title falls back to its uri, and a null item gives an empty part. The result is
	 * always wrapped in the listening_to string.
	 */
	private String formatNowPlaying(final AudioItem item) {
		String s = "";
		if (item != null) {
			final String t = item.title;
			if (t != null && t.length() > 0) {
				final String a = item.artist;
				final String b = item.album;
				final String z = item.year;
				final boolean ha = a != null && a.length() > 0;
				final boolean hb = b != null && b.length() > 0;
				final boolean hz = z != null && z.length() > 0;
				// Joins the parts that are present with ", " inside parentheses, keeping the order
				// artist, album, year; with none present the bare title is used.
				if (ha || hb || hz) {
					String tag = t + " (";
					if (ha) {
						tag = tag + a;
						if (hb) tag = tag + ", " + b;
						if (hz) tag = tag + ", " + z;
					} else if (hb) {
						tag = tag + b;
						if (hz) tag = tag + ", " + z;
					} else if (hz) {
						tag = tag + z;
					}
					s = tag + ")";
				} else {
					s = t;
				}
				if (item.isPlayable()) {
					if (s.length() > 0) s = s + " ";
					s = s + item.uri;
				}
			} else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) s = item.uri;
			}
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * Handles playback broadcasts from the audio service and drops all of them unless the service
	 * is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() { }
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// This check also guarantees audioService is non-null for the getDuration call in the
			// position branch below.
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev656972.app844459.extra.STATE");
				final int index = intent.getIntExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 0);
				// A state change may change how any row looks, so the whole list is redrawn.
				final RecyclerView.Adapter r = recyclerView.getAdapter();
				if (r != null) r.notifyDataSetChanged();
			} else if ("com.mivorio.dev656972.app844459.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seek_bar);
				if (seekBar != null) {
					// The seek bar's maximum is refreshed from the service's duration on every
					// position update, so a new track's length takes effect on its first update.
					final int pos = intent.getIntExtra("com.mivorio.dev656972.app844459.extra.SEEK_POSITION", 0);
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(pos);
					final String s = formatTime(pos);
					if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
					if (currentTimeView != null) currentTimeView.setText(s);
				}
			} else if ("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev656972.app844459.broadcast.ERROR".equals(action)) {
				final String msg = intent.getStringExtra("com.mivorio.dev656972.app844459.extra.ERROR_MESSAGE");
				if (msg != null) setStatusText(msg);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() { }
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() { }
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev656972.app844459.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the
	 * activity's list, takes the stored repeat and shuffle modes and is passed to the service; a
	 * failed load falls back to a fresh expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() { }
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev656972.app844459.Audio414447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether to push the new list to the service is decided before playlist is
				// replaced, because afterwards isSameAs would compare against the new list. The
				// service is pushed when it has no list or holds the same one.
				boolean sync = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) sync = true;
				}
				final RepeatMode r = getRepeatMode();
				final ShuffleMode s = getShuffleMode();
				final Playlist p = Audio414447_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = r;
					playlist.shuffleMode = s;
					syncServicePlaylist(playlist);
					refreshList();
					// Only a freshly loaded list is saved back here; the expand request already
					// asks the manager to save after expanding.
					savePlaylist();
					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.sourceType = 1;
					}
				}
			} else if ("com.mivorio.dev656972.app844459.Audio414447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so it is rebuilt from resources through the
				// manager, which then sends PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev656972.app844459.Audio414447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sync = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) sync = true;
				}
				final RepeatMode r = getRepeatMode();
				final ShuffleMode s = getShuffleMode();
				final Playlist p = Audio414447_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = r;
					playlist.shuffleMode = s;
					syncServicePlaylist(playlist);
					refreshList();
					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.sourceType = 1;
					}
				}
				// Ends the refresh progress started by expandPlaylist, whether or not the manager
				// returned a playlist.
				hideRefreshAction();
			} else if ("com.mivorio.dev656972.app844459.Audio414447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev656972.app844459.Audio414447.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String text = intent.getStringExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS");
				if (text != null) {
					// The status string is turned back into the enum by name; a name that is not a
					// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
					final PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the current track position where possible
	private void syncServicePlaylist(final Playlist list) {
		if (audioService != null && list != null) {
			final Playlist q = audioService.getPlaylist();
			if (q != null) {
				Playlist.reset();
				if (!q.matches(playlist)) {
					if (!q.isSameAs(list)) return;
					// The service list's own index is trusted only if its item is the one the
					// service is playing; otherwise the playing item is looked up in the new list,
					// first by item and then by uri, and -1 results when it is not found.
					int index = q.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(q.getItem(index), audioService.getCurrentItem())) {
						final AudioItem audio = audioService.getCurrentItem();
						if (audio != null) {
							index = list.indexOf(audio);
							if (index == -1) index = list.indexOf(audio.uri);
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range fails isValidIndex, so the new list then
					// keeps its own current index.
					if (list.isValidIndex(index)) list.setCurrentIndex(index);
				}
				// The saved index is copied from the service whenever the service has a list, even
				// when the current index was not carried over.
				list.savedIndex = audioService.getSavedIndex();
			}
			audioService.setPlaylist(list);
			audioService.sourceType = 1;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case REQUEST_CHANGE_SETTING: // Returning from the write settings screen
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingPosition != -1) setTrackAsWithPermission(pendingType, pendingPosition);
				} else {
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The manager service takes the playlist from its static current slot, so the slot is set
	 * before startService, and the intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent i = new Intent("com.mivorio.dev656972.app844459.Audio414447.PlaylistManager.action.SAVE", null, this, Audio414447_PlaylistManager.class);
		i.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414447_playlist.json");
		Audio414447_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onClick(final View view) {
		if (view == null) return;
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play first hands the activity's list to the service and then starts it at the
				// list's current index, or at 0 when there is no list.
				audioService.setPlaylist(playlist);
				audioService.sourceType = 1;
				final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				final int index = playlist != null ? playlist.getCurrentIndex() : 0;
				startIntent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", index);
				startIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
				startService(startIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
		} else if (id == R.id.prev) {
			// While the service plays this playlist, previous and next are sent to the service;
			// otherwise only the local cursor moves and the list is redrawn, and with no playlist
			// a toast is shown.
			if (isPlayingThisPlaylist()) {
				final Intent startIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
				startService(startIntent);
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter r = recyclerView.getAdapter();
				if (r != null) r.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				final Intent startIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(startIntent);
			} else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				final RecyclerView.Adapter r = recyclerView.getAdapter();
				if (r != null) r.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than SEQUENTIAL
			// counts as on.
			final ShuffleMode mode = getShuffleMode();
			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing the toast text for
			// the new mode.
			final RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Setting a sound passes two gates in turn: the write-settings permission, granted on a system
	 * screen, and then the storage permission. The method always reports the item as handled.
	 */
	private boolean setTrackAs(final int type, final int index) {
		if (canWriteSettings()) {
			setTrackAsWithPermission(type, index);
		} else {
			requestSettingsPermission(type, index);
		}
		return true;
	}

	/**
	 * The type and index are stored first because the storage permission may be requested
	 * asynchronously. When it is already granted they are used at once and then cleared.
	 */
	private void setTrackAsWithPermission(final int type, final int index) {
		pendingType = type;
		pendingPosition = index;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingPosition = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type, one of the CONTEXT sound
								// constants, which onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(Audio414447.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								return;
							default:
								pendingType = -1;
								pendingPosition = -1;
								return;
						}
					}
				};
				final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancel);
			} else {
				// No rationale is needed, so the system prompt is shown directly, using the sound
				// type as request code.
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// A type other than the three sound groups does nothing here, but still clears the
			// pending values.
			switch (type) {
				case CONTEXT_RINGTONE:
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_NOTIFICATION_SOUND:
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_ALARM_SOUND:
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing the
	 * dialog by cancelling goes to the cancel listener instead.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancel) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancel)
		.create()
		.show();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int position = item.getItemId();
		if (position == RecyclerView.NO_POSITION) return super.onContextItemSelected(item);
		final int type = item.getGroupId();
		switch (type) {
			case CONTEXT_RINGTONE:
				// The three sound actions run only while their enable flag is set; otherwise they
				// fall out of the switch and report the item as handled.
				if (ringtoneEnabled) {
					setTrackAs(type, position);
					return true;
				}
				break;
			case CONTEXT_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					setTrackAs(type, position);
					return true;
				}
				break;
			case CONTEXT_ALARM_SOUND:
				if (alarmEnabled) {
					setTrackAs(type, position);
					return true;
				}
				break;
			case CONTEXT_SHARE:
				if (shareEnabled) {
					Intent s = null;
					int message = 0;
					// The shared text comes from formatNowPlaying for the chosen track; a missing
					// playlist or item shows a toast instead of starting the share.
					if (playlist != null) {
						AudioItem audio = playlist.getItem(position);
						if (audio != null) {
							String share = formatNowPlaying(audio);
							if (share.length() == 0) share = getString(R.string.listening_to, AppColors.getThemeColor(this, themeColor));
							s = new Intent(Intent.ACTION_SEND);
							s.setType("text/plain");
							s.putExtra(Intent.EXTRA_TEXT, share);
						} else {
							message = R.string.error_could_not_get_selected_item;
						}
					} else {
						message = R.string.error_no_playlist;
					}
					if (s != null) {
						startActivity(s);
						return true;
					}
					if (message != 0) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				break;
			case CONTEXT_INFORMATION:
				// Only the item is stored here; onPrepareDialog for the progress dialog starts the
				// actual metadata fetch using pendingItem.
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						final boolean isStream = audioItem.playerKind.isStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			case CONTEXT_PLAY:
			case 15: // also starts playback of the track
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_STOP:
				// Stop and pause act only when the service holds this playlist and the position is
				// selectable; otherwise the item is reported as handled and nothing happens.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(position)) {
					audioService.sourceType = 1;
					audioService.setAutoStart(false);
					final Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				} else {
					return true;
				}
				break;
			case CONTEXT_PAUSE:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(position)) {
					audioService.sourceType = 1;
					audioService.setAutoStart(false);
					final Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				} else {
					return true;
				}
				break;
			// Reset clears the service's pending state only when this playlist is playing, and in
			// both branches sets the track's stored progress to 0; the list is redrawn only when a
			// reset happened.
			case CONTEXT_RESET:
				boolean reset = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isSelectable(position)) {
						audioService.sourceType = 1;
						audioService.setAutoStart(false);
						audioService.clearPending();
						if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getUri(position), 0);
						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						reset = true;
					}
				}
				if (reset) {
					final RecyclerView.Adapter r = recyclerView.getAdapter();
					if (r != null) r.notifyDataSetChanged();
				} else {
					return true;
				}
				break;
			// Only downloadable, non-stream items are fetched. The bound cache service is used
			// directly; without it the cache service is started by intent with auto-play off.
			case CONTEXT_DOWNLOAD:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerKind.isStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							final Intent startIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", audioItem.uri);
							startIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", false);
							startService(startIntent);
						}
					} else {
						return true;
					}
				}
				break;
			case CONTEXT_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			// Download-and-play builds a play intent for the audio service and hands it to the
			// cache service as a PendingIntent to send when the download finishes. It embeds a
			// second PendingIntent that reloads the saved playlist file, and each gets its own
			// request code from IdGenerator so the two PendingIntents stay distinct.
			case CONTEXT_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.playerKind.isStream()) {
						final int id = IdGenerator.next();
						final Playlist p = playlist;
						final String trackTitle = audioItem.title;
						final Intent playIntent = new Intent("com.mivorio.dev656972.app844459.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
						if (p != null) playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_ID", p.playlistId);
						playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_MANAGER_PREFIX", Audio414447_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TITLE", trackTitle);
						}
						final Intent l = Audio414447_PlaylistManager.buildLoadIntent(this, "Audio414447_playlist.json");
						final PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), l, 0);
						playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_LOAD_INTENT", loadIntent);
						final PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								final Intent startIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", audioItem.uri);
								startIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", true);
								startIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(startIntent);
							}
							// These calls run when a download is queued; the returned strings are
							// discarded.
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					} else {
						return true;
					}
				}
				break;
			// Delete removes the track's cached file through the bound service, or starts the
			// cache service with a DELETE intent when it is not bound.
			case CONTEXT_DELETE:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							final Intent startIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", audioItem.uri);
							startService(startIntent);
						}
					} else {
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Stores the pending request and asks the user to open the system write-settings screen for
	 * this package. The answer comes back in onActivityResult under REQUEST_CHANGE_SETTING, and
	 * any refusal clears the pending values.
	 */
	private void requestSettingsPermission(final int type, final int index) {
		pendingType = type;
		pendingPosition = index;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingPosition = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev656972.app844459"));
						startActivityForResult(intent, REQUEST_CHANGE_SETTING);
						return;
					default:
						pendingType = -1;
						pendingPosition = -1;
						return;
				}
			}
		};
		final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancel);
	}

	/**
	 * True only when the service is connected, the activity has a playlist and both are the same
	 * playlist; the receiver, the prev and next buttons and the sync pass rely on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public void onCreate(final Bundle state) {
		super.onCreate(state);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio414447_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) themeColor = AppColors.getThemeColor(this);
		boolean showingInfo = false;
		if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastFailedUrl = state.getString("LastBad7Html");
			pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
			// A saved pending item means a metadata fetch was under way; this forces a fresh
			// playlist load below.
			showingInfo = pendingItem != null;
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if (statusText != null) setStatusText(statusText);
			actionInProgress = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			final boolean openPlayer = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		final boolean isLoading = Audio414447_PlaylistManager.isLoading(this);
		if (!isLoading) {
			// The returned flag decides the path: expandable playlists go through the manager's
			// LOAD action and file, and the rest are built directly from the resource arrays.
			playlistExpandable = Playlist.loadFromResources(this, R.array.Audio414447_track_types, R.array.Audio414447_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A cached playlist file is accepted if it is up to a day old (86,400,000 ms).
				// When the track info dialog was showing or being fetched, the age limit is 0.
				long maxAge = showingTrackInfo || showingInfo ? 0L : DateUtils.DAY_IN_MILLIS;
				final Intent i = new Intent("com.mivorio.dev656972.app844459.Audio414447.PlaylistManager.action.LOAD", null, this, Audio414447_PlaylistManager.class);
				i.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414447_playlist.json");
				i.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(i);
			} else {
				// The fixed playlist takes the stored shuffle and repeat modes and the activity's
				// class name as owner, then is shown right away through refreshList.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio414447/playlist_844459_656972_414447";
				final Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Audio414447_track_files, R.array.Audio414447_track_titles, R.array.Audio414447_track_descriptions, R.array.Audio414447_track_types);
				withResources.type = Playlist.PlaylistType.MANUAL;
				withResources.shuffleMode = getShuffleMode();
				withResources.repeatMode = getRepeatMode();
				withResources.owner = getClass().getName();
				playlist = withResources.build();
				refreshList();
			}
		} else {
			// A load is already running, for example after a rotation. A fresh start recomputes
			// the expandable and refresh flags, and a running expansion puts the refresh progress
			// back.
			if (state == null) {
				needRefreshAction = playlistExpandable = Playlist.loadFromResources(this, R.array.Audio414447_track_types, R.array.Audio414447_track_files);
			}
			if (Audio414447_PlaylistManager.isExpanding(this)) showRefreshAction();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display d = wm.getDefaultDisplay();
		// The rotation is stored for onPause's check.
		if (d != null) displayRotation = d.getRotation();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				{
					final ProgressDialog progress = new ProgressDialog(this);
					progress.setMessage(getString(R.string.getting_track_info));
					progress.setIndeterminate(true);
					progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
						// Cancelling without a running task leaves the dialog and pendingItem as
						// they are.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}});
					dialog = progress;
					break;
				}
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
					// Both the OK button and cancelling clear showingTrackInfo, so the dialog is
					// not restored after a configuration change.
					showingTrackInfo = false;
				}})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
					showingTrackInfo = false;
				}})
				.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (shareVisible) {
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
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (actionInProgress) showRefreshAction();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		boolean found = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.share:
				{
					String share = "";
					// The share text prefers the service's current track title and uri, skipping
					// the no_track placeholder, and falls back to the playlist's current item when
					// the service has no track.
					if (audioService != null && audioService.hasTrack()) {
						final String title = audioService.getTrackTitle();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) share = getString(R.string.listening_to, title);
						final AudioItem audio = audioService.getCurrentItem();
						if (audio != null && audio.isPlayable()) {
							if (share.length() > 0) share = share + " ";
							share = share + audio.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						share = formatNowPlaying(playlist.getItem());
					}
					if (share.length() == 0) share = getString(R.string.listening_to, AppColors.getThemeColor(this, themeColor));
					final Intent s = new Intent(Intent.ACTION_SEND);
					s.setType("text/plain");
					s.putExtra(Intent.EXTRA_TEXT, share);
					startActivity(s);
					return true;
				}
			case R.id.stop:
				if (audioService != null) {
					final Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				return true;
			case R.id.refresh:
				// The scroll position is saved before expanding, because refreshList scrolls back
				// to the saved listIndex when the new list arrives.
				saveListIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				return true;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				return true;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
		}
		if (!handled) {
			found = super.onOptionsItemSelected(item);
			if (found) return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (audioService != null && audioService.isPlaying()) {
			final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			final Display d = wm.getDefaultDisplay();
			if (d != null) {
				final int rotation = d.getRotation();
				if (displayRotation == rotation) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
		}
		saveListIndex();
		retainingInstance = false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				// An empty title falls back to the track_has_no_title string.
				if (title != null) title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				final View heading = trackInfoView.findViewById(R.id.album_heading);
				final View line = trackInfoView.findViewById(R.id.album_line);
				final TextView text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling before layout would have no height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the progress dialog is what starts the fetch for pendingItem. Each result
			// path removes the progress dialog and shows the info dialog.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Streams get listener metadata from MetadataTask. A uri that failed before with
				// code -1 or -3 (held in lastFailedUrl) is not fetched again, and an empty result is
				// shown at once.
				if (item.playerKind.isStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						final MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
							@Override
							public final void onMetadata(final TrackMetadata stream) {
								onTrackInfoLoaded(item, stream);
							}
							@Override
							public final void onMetadataError(final String url, final int code) {
								switch (code) {
									case -3:
									case -1:
										lastFailedUrl = url;
										break;
									default:
										break;
								}
							}
						};
						final MetadataTask t = new MetadataTask(listener);
						pendingTask = t;
						t.execute(item.uri);
					} else {
						onTrackInfoLoaded(item, TrackMetadata.empty());
					}
				} else {
					// Non-stream items read tags through AssetInfoTask when they are packaged
					// assets and through RemoteTrackInfoTask otherwise; both report to the same
					// callback, which fills the fields with empty strings when no info came back.
					pendingItem = item;
					final TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(final TrackInfo info) {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							pendingItem = null;
							trackInfoTitle = item.title;
							if (info != null) {
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							pendingTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset()) {
						final AssetInfoTask t = new AssetInfoTask(callback);
						pendingTask = t;
						try {
							final String uri = item.uri;
							final String folder = playlist != null ? playlist.folder : null;
							// The asset path puts the playlist folder in front when there is one,
							// e.g. folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
							final String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
							t.execute(getAssets().openFd(path));
						} catch (final IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							// If the asset cannot be opened, the dialog still appears, showing the
							// title and description with empty tag fields; the work is posted so
							// it runs after this prepare call returns.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										pendingItem = null;
										pendingTask = null;
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}});
							}
						}
					} else {
						final RemoteTrackInfoTask r = new RemoteTrackInfoTask(callback);
						pendingTask = r;
						r.execute(item.uri);
					}
				}
			} else {
				// Nothing to fetch, so the progress dialog is removed and a toast says the info
				// could not be got.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio414447.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			final SubMenu s = item.getSubMenu();
			if (s != null) {
				int checkId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
				}
				final MenuItem c = s.findItem(checkId);
				if (c != null) c.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) AdManager.resume();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is only being recreated, so onDestroy and onUserLeaveHint do
		// not stop playback.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle out) {
		super.onSaveInstanceState(out);
		if (pendingItem != null) out.putParcelable("GettingTrackInfo", pendingItem);
		out.putString("LastBad7Html", lastFailedUrl);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);
		out.putBoolean("StartProgressWhenActionReady", actionInProgress);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		out.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			final Intent intent = new Intent("com.mivorio.dev656972.app844459.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBindRequested = true;
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev656972.app844459.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev656972.app844459.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev656972.app844459.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.Audio414447.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev656972.app844459.Audio414447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev656972.app844459.Audio414447.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev656972.app844459.Audio414447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev656972.app844459.Audio414447.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio414447_PlaylistManager.isSaving(this)) savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The views are looked up again after the next start, since the activity's layout may have
		// been rebuilt.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int rgb) {
		if (swatchColor != -1) toolbarColor = swatchColor;
	}

	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, in the activity's
	 * preferences; refreshList scrolls back to it.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					edit.commit();
				}
			}
		}
	}

	/**
	 * Returns "soundboard_event", the lower-cased "Soundboard" with "_event" added.
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio414447_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	public void onItemClick(final int index) {
		if (index < 0) return;
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemMenu(final ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) menu.add(CONTEXT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled) menu.add(CONTEXT_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(CONTEXT_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * False for a null uri and for the uri of the last failed fetch, so that stream shows empty
	 * metadata at once instead of being fetched again.
	 */
	private boolean isNewHtml(final String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the handler. With metadata,
	 * the title gets the stream name after two line breaks and a block of online status, listener
	 * counts and bitrate; null or empty metadata yields the plain title.
	 */
	private void onTrackInfoLoaded(final AudioItem item, final TrackMetadata stream) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					final String BR = System.getProperty("line.separator");
					if (stream != null && stream != TrackMetadata.empty()) {
						trackInfoTitle = stream.getStreamName().length() > 0 ? item.title + BR + BR + stream.getStreamName() : item.title;
						final String info = getString(stream.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + BR
						+ getString(R.string.metadata_current_listeners, stream.currentListeners, stream.totalListeners) + BR
						+ getString(R.string.metadata_peak_listeners, stream.peakListeners) + BR
						+ getString(R.string.metadata_max_listeners, stream.maxListeners) + BR
						+ getString(R.string.metadata_bitrate, stream.bitrate);
						trackInfoShoutcast = info;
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
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}});
		}
	}

	private static String formatTime(final int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * Before API 23 (M) there is no separate write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean checked = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) checked = Settings.System.canWrite(this);
		return checked;
	}

	/**
	 * The text is also kept in statusText, so onSaveInstanceState can restore it after recreation.
	 */
	private void setStatusText(final String s) {
		statusText = s;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(s);
	}

	/**
	 * Moves the playlist cursor and reads the item through the adapter. If the service is not
	 * connected yet, the index is queued for onServiceConnected. Otherwise the service gets the
	 * list and a play intent, and a bind is made if none is live.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem audio = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (audio != null && audioService == null) {
			autoPlayTrack = index; // played by onServiceConnected once onStart's bind connects
		} else if (audio != null) {
			audioService.setPlaylist(playlist);
			audioService.sourceType = 1;
			audioService.setAutoStart(false);
			final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", index);
			startService(startIntent);
			// Dropping the cached title view makes setStatusText look it up again.
			titleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The new mode goes to the service, the playlist and the REPEAT_MODE preference, where
	 * getRepeatMode reads it next. One Toast is reused, so quick taps replace its text instead of
	 * stacking toasts.
	 */
	private void setRepeatMode(final RepeatMode mode, final String text) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (text != null && text.length() > 0) {
			if (text != null && text.length() > 0) {
				if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/** As setRepeatMode: the service, the playlist and the same preference file take the mode. */
	private void setShuffleMode(final ShuffleMode mode, final String text) {
		if (audioService != null) audioService.setShuffleMode(mode);
		if (playlist != null) playlist.shuffleMode = mode;
		getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", Context.MODE_PRIVATE).edit().putString("SHUFFLE_MODE", mode.name()).commit();
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Needs mounted external storage and a selectable track. Live streams are refused, and a
	 * ringtone needs a phone, while notification and alarm sounds do not; the work is handed to
	 * SetRingtoneService.
	 */
	private void setTrackAsSound(final int pos, final int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(pos)) item = playlist.getItem(pos);
				if (item != null) {
					if (item.playerKind.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Puts a playlist shell with the stored modes into the manager's static slot, then asks the
	 * manager to expand it from the resource arrays and save it to the playlist file. The result
	 * arrives as PLAYLIST_EXPANDED, and the refresh progress runs until then.
	 */
	private void expandPlaylist() {
		final Intent i = new Intent("com.mivorio.dev656972.app844459.Audio414447.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio414447_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio414447/playlist_844459_656972_414447";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.owner = getClass().getName();
		Audio414447_PlaylistManager.setCurrentPlaylist(expander.build());
		i.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID", R.array.Audio414447_track_files);
		i.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio414447_track_titles);
		i.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio414447_track_descriptions);
		i.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio414447_track_types);
		i.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414447_playlist.json");
		i.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps the adapter's playlist, then scrolls to
	 * the saved row and handles any queued auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio414447));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean sameAsNowPlaying = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play happens when the service is preparing, or when it is paused on a
				// different playlist; autoPlayTrack is cleared either way, so it is tried only
				// once here.
				if (audioService.isPreparing() || audioService.isPaused() && !sameAsNowPlaying) playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				final boolean sameAsNowPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || audioService.isPaused() && !sameAsNowPlaying) playTrackAt(0);
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasPhone() {
		final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Starts the refresh progress now, or remembers to start it once the menu item exists
	private void showRefreshAction() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		actionInProgress = pending;
	}

	private void hideRefreshAction() {
		if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
		actionInProgress = false;
	}

	/**
	 * The stored preference wins and defaults to SEQUENTIAL; a stored name that is not a
	 * ShuffleMode constant makes valueOf throw. The playlist and then the service are consulted
	 * only if no preferences object is returned.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) mode = ShuffleMode.valueOf(prefs.getString("SHUFFLE_MODE", ShuffleMode.SEQUENTIAL.name()));
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode, with OFF as the default.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Checks each track's cache entry in the background. Entries whose file is gone, or that
	 * cannot be checked while caching is disabled, lose their downloaded state. Playing or
	 * streaming marks on tracks that are not current become stopped, and the current track is
	 * marked playing, streaming or paused. The result says whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		@Override
		protected final Boolean doInBackground(final Object... params) {
			boolean changed = false;
			// The playlist is read once into a local, so the whole pass uses one list even if the
			// field is replaced meanwhile.
			final Playlist playlist = Audio414447.this.playlist;
			if (playlist != null && audioCacheService != null) {
				final boolean enabled = CacheSettings.isCacheEnabled();
				final boolean cleanup = CacheSettings.isAutoCleanup();
				if (audioService != null) {
					final boolean isSameAsPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, an empty item is used, so no track in
					// this list matches.
					final AudioItem audio = isSameAsPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					for (int i = 0; i < count; i++) {
						// Cancellation is checked before each track, so onStop's cancel ends the
						// pass between items.
						if (isCancelled()) break;
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isMatch = item.isSameAs(audio);
							if (audioCacheService.containsItem(uri)) {
								final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.custom) {
									boolean exists = false;
									if (enabled && audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
										final File file = new File(audioCacheService.getItemPath(cacheItem.filePath));
										if (file.exists()) exists = true;
									}
									if (!exists) {
										audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									boolean exists = false;
									if (enabled && audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
										final File file = new File(audioCacheService.getItemPath(cacheItem.filePath));
										if (file.exists()) exists = true;
									}
									if (exists) {
										audioCacheService.setItemDownloaded(uri, true);
									} else {
										audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								final CacheItem.Status state = cacheItem.state;
								// With auto-cleanup on, queued downloadable non-stream tracks are
								// handed to downloadFile; otherwise stale playing or streaming
								// marks are cleared.
								if (cleanup && state == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.playerKind.isStream()) audioCacheService.downloadFile(item.uri);
								} else {
									if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isSameAsPlaylist || !isMatch)) {
										audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							if (isSameAsPlaylist && isMatch) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
									} else {
										audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the file checks run and no play states
					// change.
					final int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (audioCacheService.containsItem(uri)) {
								final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.custom) {
									boolean exists = false;
									if (enabled && audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
										final File file = new File(audioCacheService.getItemPath(cacheItem.filePath));
										if (file.exists()) exists = true;
									}
									if (!exists) {
										audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									boolean exists = false;
									if (enabled && audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
										final File file = new File(audioCacheService.getItemPath(cacheItem.filePath));
										if (file.exists()) exists = true;
									}
									if (exists) {
										audioCacheService.setItemDownloaded(uri, true);
									} else {
										audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					final AudioCacheService cacheService = audioCacheService;
				}
			}
			return new Boolean(changed);
		}
		@Override
		protected final void onCancelled() { }
		@Override
		protected final void onPostExecute(final Boolean result) {
			// The list is redrawn only when the pass finished uncancelled and changed at least one
			// entry.
			if (!isCancelled() && result && recyclerView != null) {
				final RecyclerView.Adapter r = recyclerView.getAdapter();
				if (r != null) r.notifyDataSetChanged();
			}
		}
	}
}
