/*
 * Shows a list of audio tracks and lets the user play, pause, stop and skip them, cache them for
 * offline use, share what is playing, or set a track as the ringtone, notification or alarm sound.
 * onStart binds an audio playback service and a cache service, and onStop unbinds both. Once both
 * are connected, a background task brings each track's cache status into line with the files on
 * disk and with the track now playing. The playlist is either built at once from resource arrays
 * or loaded and expanded by a playlist manager service. That service reports back through local
 * broadcasts, and the receivers swap in the new playlist and hand it to the playback service.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the service and the
 * playlist, while track details are fetched by async tasks behind a progress dialog (id 3) and
 * shown in an info dialog (id 2).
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as both the row-click and
 * row-context-menu callback of the PlaylistAdapter that refreshAdapter installs.
 */
public class Audio414452 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
	/**
	 * List of tracks; refreshAdapter gives it a PlaylistAdapter, and many methods cast its adapter
	 * back to that type.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Also used to save and restore the first visible row through the "listIndex" preference.
	 */
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager localBroadcastManager;
	private MenuItem refreshMenuItem;
	/**
	 * Each receiver is registered in onStart and unregistered and nulled in onStop, so null means
	 * it is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set by cacheConnection; cacheBindRequested is set as soon as bindService is called, and
	 * onStop unbinds if either flag is true.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	/**
	 * Remembers a request to show the refresh progress before the options menu item exists;
	 * onCreateOptionsMenu acts on it, and it survives configuration changes through the saved
	 * state.
	 */
	private boolean refreshIndicatorPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources;
	 * it drives the save in onStop and the ad reset in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are available;
	 * onServiceConnected and refreshAdapter clear it after acting.
	 */
	private boolean autoPlayPending;

	// --- UI state ---
	private int toolbarSwatch;
	/**
	 * -1 means not resolved yet; onCreate fills it from AppColors, and it supplies the fallback
	 * share text.
	 */
	int themeColor = -1;

	// Ringtone request waiting for a permission:
	private int pendingRequestType = -1;
	/**
	 * Playlist index of the track waiting for the permission above, or -1.
	 */
	private int pendingTrackIndex = -1;

	private Playlist playlist;
	private AudioService audioService;
	private AudioService.PlaybackState playbackState;
	/**
	 * True while the info dialog (id 2) is showing; it and the trackInfo strings below are saved
	 * in onSaveInstanceState so the dialog can be rebuilt after a restart.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's description; it is captured on save and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * Track whose details are being fetched behind the progress dialog; it is saved as
	 * "GettingTrackInfo" so a restarted activity can fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch task, if any; onDestroy and the progress dialog's cancel listener cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	private Toast toast = null;
	/**
	 * URL of the last live stream whose metadata fetch failed with error -3 or -1;
	 * canFetchMetadata refuses that URL. Being volatile, the value written by the fetch callback
	 * is visible to the UI thread.
	 */
	volatile String lastFailedUrl;
	private int defaultFlags = -536870913;
	private int previousFlags = -536870913;
	/**
	 * serviceBound is set by audioConnection, and serviceBindRequested as soon as a bind call is
	 * made, so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioCacheService cacheService;
	/**
	 * The ringtone, notification and alarm flags gate both the context-menu entries and their
	 * handlers in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	/**
	 * Off, so share entries (group 4) are neither added to the row menu nor acted on.
	 */
	private boolean shareMenuEnabled = false;
	/**
	 * Controls whether the toolbar share action is shown or removed in onCreateOptionsMenu.
	 */
	private boolean shareActionVisible = false;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * Current phase of the blink toggle below.
	 */
	private boolean timeHidden = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; onDestroy and
	 * onUserLeaveHint stop playback only while it is false.
	 */
	private boolean retainingInstance;
	private SeekBar seekBar;
	/**
	 * Created with the activity, so it posts to the main thread; fetch callbacks use it to update
	 * dialogs and fields there.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Track index to play once possible, read from the launching intent's "AutoPlayTrack" extra;
	 * -1 means none.
	 */
	private int autoPlayTrack = -1;
	private static boolean initialized = true;
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	// Toggles the visibility of the current time text
	private RunnableTimer blinkTimer = new RunnableTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (timeHidden) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeHidden = !timeHidden;
			}
		}
	});

	// Updates the seek bar and the current time while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position; the bar still receives -1, but the
					// text shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio414452.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public final void itemClicked(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private CacheSyncTask cacheSyncTask;
	/** The sync pass reads both services, so it starts once both are connected. */
	private void startCacheSync() {
		if (serviceBound && cacheServiceBound && cacheSyncTask == null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Raw AsyncTask that reads the activity's fields from a background thread; activity must be
	 * set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio414452 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Reads the current playlist once, so a playlist swapped in while the task runs is not
			// seen.
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null
					&& this.activity.cacheService != null) {
				// Settings are read once per pass and used for every item.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				// With the playback service, the pass also updates the playing, streaming, paused
				// and stopped statuses; without it, only the downloaded flags are corrected.
				if (this.activity.audioService != null) {
					// isPlayingThis is true when the service's playlist matches this one;
					// otherwise currentItem is the placeholder from AudioItem.none().
					boolean isPlayingThis = currentPlaylist
							.matches(this.activity.audioService
									.getPlaylist());
					AudioItem currentItem = isPlayingThis
							? this.activity.audioService.getCurrentItem()
							: AudioItem.none();
					String url;
					CacheItem cacheItem;

					int playlistCount = currentPlaylist.size();
					for (int i = 0; i < playlistCount; i++) {
						// Checked per item, so the cancel(true) in onStop stops the loop between
						// items.
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						url = item.uri;
						boolean isNowPlaying = item.isSameAs(currentItem);
						if (this.activity.cacheService.containsItem(url)) {
							cacheItem = this.activity.cacheService
									.getCacheItem(url);
							// The downloaded flag is cleared when caching is off or the cached
							// file has vanished.
							if (cacheItem.downloaded) {
								if (!cacheEnabled
										|| !this.activity
												.isDownloadedAndExists(cacheItem.fileName)) {
									this.activity.cacheService.setItemDownloaded(
											url, false);
									changed = true;
								}
							} else {
								// The status says DOWNLOADED but the flag is false: the flag is
								// set if the file exists and caching is on, otherwise the status
								// goes back to NONE.
								if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									boolean setAsDownloaded = (cacheEnabled && this.activity
											.isDownloadedAndExists(cacheItem.fileName));
									if (setAsDownloaded) {
										this.activity.cacheService
												.setItemDownloaded(url, true);
									} else {
										this.activity.cacheService
												.setItemStatus(url,
														CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
							// Taken from the cacheItem read at the top of this iteration.
							CacheItem.Status status = cacheItem.status;

							// Queued items are started only when auto-download is on, and never
							// for live streams or items that cannot be cached.
							if (autoDownloadEnabled
									&& status == CacheItem.Status.QUEUED) {
								if (item.isCacheable()
										&& !item.type
												.isLiveStream()) {
									this.activity.cacheService.downloadFile(item.uri);
								}
							} else if (status == CacheItem.Status.PLAYING
									|| status == CacheItem.Status.STREAMING) {
								if (!isPlayingThis || !isNowPlaying) {
									this.activity.cacheService.setItemStatus(url,
											CacheItem.Status.STOPPED);
									changed = true;
								}
							}

						}
						// Runs even for items the cache does not contain yet, giving the current
						// item its live status: STREAMING or PLAYING while playing, PAUSED while
						// paused.
						if (isPlayingThis && isNowPlaying) {
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									this.activity.cacheService.setItemStatus(url,
											CacheItem.Status.STREAMING);
								} else {
									this.activity.cacheService.setItemStatus(url,
											CacheItem.Status.PLAYING);
								}
								changed = true;
							} else if (this.activity.audioService.isPaused()) {
								this.activity.cacheService.setItemStatus(url,
										CacheItem.Status.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					int playlistCount = currentPlaylist.size();
					for (int i = 0; i < playlistCount; i++) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (!this.activity.cacheService.containsItem(url)) {
							continue;
						}

						CacheItem cacheItem = this.activity.cacheService
								.getCacheItem(url);
						if (cacheItem.downloaded) {
							if (!cacheEnabled
									|| !this.activity
											.isDownloadedAndExists(cacheItem.fileName)) {
								this.activity.cacheService.setItemDownloaded(url,
										false);
								changed = true;
							}
						} else {
							if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								boolean setAsDownloaded = (cacheEnabled && this.activity
										.isDownloadedAndExists(cacheItem.fileName));
								if (setAsDownloaded) {
									this.activity.cacheService.setItemDownloaded(
											url, true);
								} else {
									this.activity.cacheService.setItemStatus(url,
											CacheItem.Status.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			// The flag is boxed because the raw AsyncTask passes results as Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Empty, so a cancelled pass never redraws the list.
		 */
		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Builds the "listening to" text. With a title, it adds the non-empty subtitle, file name and
	 * artist in brackets, in that order and joined by ", ", and adds the URI for URL items. For
	 * example, title "Song", no subtitle, file "a.mp3" and artist "Bob" give "Song (a.mp3, Bob)".
	 * Without a title it falls back to the URI, and without either to an empty string.
	 */
	private String formatTrackText(AudioItem item) {
		String nowPlaying = "";
		if ((item != null) && (item.title != null)
				&& (item.title.length() > 0)) {
			String title = item.title;
			String subtitle = item.subtitle;
			String fileName = item.fileName;
			String artist = item.artist;

			boolean hasSubtitle = (subtitle != null) && (subtitle.length() > 0);
			boolean hasFileName = (fileName != null) && (fileName.length() > 0);
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			if (hasSubtitle || hasFileName || hasArtist) {
				title += " (";
				if (hasSubtitle) {
					title += subtitle;
					if (hasFileName) {
						title += ", " + fileName;
					}
					if (hasArtist) {
						title += ", " + artist;
					}
				} else if (hasFileName) {
					title += fileName;
					if (hasArtist) {
						title += ", " + artist;
					}
				} else if (hasArtist) {
					title += artist;
				}
				title += ")";
			}

			// For URL items the address is added after the title, so shared text includes the
			// link.
			if (item.isUrl()) {
				// If title is not empty, add a space after it
				// since we're going to add the URI after it
				if (title.length() > 0) {
					title += " ";
				}
				// Add the URI
				title += item.uri;
			}
			nowPlaying = title;
		} else if ((item != null) && (item.uri != null)
				&& (item.uri.length() > 0)) {
			// There is no title, but there is a URI, so use the URI
			nowPlaying = item.uri;
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playbackMode = 1;
				Intent intent = new Intent(this.audioService.getPlayAction(),
						null, this, this.audioService.getClass());
				int index = 0;
				if (this.playlist != null) {
					// Play resumes at the playlist's current index, or at 0 when there is no
					// playlist.
					index = this.playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
				this.startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				Intent intent = new Intent(
						this.audioService.getPauseAction(), null, this,
						this.audioService.getClass());
				this.startService(intent);
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent intent = new Intent(
						this.audioService.getStopAction(), null, this,
						this.audioService.getClass());
				this.startService(intent);
			}
		} else if (id == R.id.prev) {
			// If the service is playing this playlist, it is asked to step back; otherwise only
			// the local cursor moves and the list is redrawn to show it.
			if (this.isPlayingThisPlaylist()) {
				Intent intent = new Intent(this.audioService.getPreviousAction(),
						null, this, this.audioService.getClass());
				this.startService(intent);
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Mirrors the previous-track branch, moving the cursor with a MANUAL advance reason.
			if (this.isPlayingThisPlaylist()) {
				Intent intent = new Intent(this.audioService.getNextAction(),
						null, this, this.audioService.getClass());
				this.startService(intent);
			} else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes, and the toast text matches the new state.
			Playlist.ShuffleMode currentMode = this.getShuffleMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode currentMode = this.getRepeatMode();
			switch (currentMode) {
			case ALL_TRACKS:
				this.setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int pos = item.getItemId();
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();

		switch (group) {
		// Groups 1 to 3 set the track as a system sound. Without WRITE_SETTINGS, the settings
		// screen is opened first and the choice is kept pending until onActivityResult.
		case 1:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					saveWithPermission(1, pos);
				} else {
					requestWriteSettingsPermission(1, pos);
				}
			}
			break;

		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					saveWithPermission(2, pos);
				} else {
					requestWriteSettingsPermission(2, pos);
				}
			}
			break;

		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					saveWithPermission(3, pos);
				} else {
					requestWriteSettingsPermission(3, pos);
				}
			}
			break;

		// Shares the formatted track text as plain text, falling back to the theme display name
		// when it is empty.
		case 4:
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(pos);
					if (audioItem != null) {
						String nowPlaying = formatTrackText(audioItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to,
									AppColors.getDisplayName(this, this.themeColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		// Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts the
		// actual fetch.
		case PlaylistAdapter.GROUP_TRACK_INFO:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(pos);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackInfoItem = audioItem;
					this.showDialog(3);
				}
			}
			break;

		// Cache-and-play: builds a PendingIntent that starts PLAY on AudioService for this index,
		// playlist and title, with a nested PendingIntent to reload the playlist, and hands it to
		// the cache service to fire after the download. If the cache service is not bound, the
		// same request goes out as a DOWNLOAD intent with AUTOPLAY set.
		case PlaylistAdapter.GROUP_CACHE_AND_PLAY:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(pos);

				if ((audioItem != null) && (audioItem.isCacheable() && !audioItem.type.isLiveStream())) {
					// Each PendingIntent gets a fresh request code, so the play and reload intents
					// do not reuse an existing PendingIntent with equal intents.
					int pendingIntentId = IdGenerator.nextId();
					Playlist pl = this.playlist;
					String title = audioItem.title;
					Intent intent = new Intent("com.mivorio.dev656972.app844459.audio.action.PLAY",
							null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", pos);
					intent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
					if (pl != null) {
						intent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_ID",
								pl.id);
					}
					intent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_MANAGER_PREFIX",
							Audio414452_PlaylistManager.getPrefix());
					if ((title != null) && !title.isEmpty()) {
						intent.putExtra("com.mivorio.dev656972.app844459.extra.TITLE", title);
					}
					Intent loadIntent = Audio414452_PlaylistManager.createLoadIntent(
							this, "Audio414452_playlist.json");
					intent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this,
							pendingIntentId, intent, 0);
					if (pendingIntent == null) {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					if (this.cacheService != null) {
						this.cacheService.startDownload(audioItem.uri, false,
								true, pendingIntent);
					} else {
						Intent storeIntent = new Intent(
								"com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(),
								AudioCacheService.class);
						storeIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI",
								audioItem.uri);
						storeIntent.putExtra(
								"com.mivorio.dev656972.app844459.extra.AUTOPLAY", true);
						storeIntent.putExtra(
								"com.mivorio.dev656972.app844459.extra.AUTOPLAY_INTENT",
								pendingIntent);
						this.startService(storeIntent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;

		// Cache-only download; it uses the bound service directly, or a DOWNLOAD intent with
		// AUTOPLAY false.
		case PlaylistAdapter.GROUP_CACHE:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(pos);
				if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if (this.cacheService != null) {
						this.cacheService.downloadFile(audioItem.uri);
						return true;
					}
					Intent storeIntent = new Intent(
							"com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(),
							AudioCacheService.class);
					storeIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI",
							audioItem.uri);
					storeIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY",
							false);
					this.startService(storeIntent);
					return true;
				}
			}
			break;

		// Cancelling needs the bound cache service; without it the case falls through to return
		// true without acting.
		case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
			if ((this.playlist != null) && (this.cacheService != null)) {
				AudioItem audioItem = this.playlist.getItem(pos);
				if (audioItem != null) {
					this.cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;

		// Group 15 plays the track too.
		case PlaylistAdapter.GROUP_PLAY:
		case 15:
			playTrack(pos);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only on the row that is the current track of the playlist the service
		// is playing.
		case PlaylistAdapter.GROUP_PAUSE:
			if ((this.audioService != null) && (this.playlist != null)
					&& this.playlist.matches(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(pos)) {
				this.audioService.playbackMode = 1;
				this.audioService.setAutoAdvance(false);
				Intent intent = new Intent(
						this.audioService.getPauseAction(), null, this,
						this.audioService.getClass());
				this.startService(intent);
				return true;
			}
			break;

		case PlaylistAdapter.GROUP_STOP:
			if ((this.audioService != null) && (this.playlist != null)
					&& this.playlist.matches(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(pos)) {
				this.audioService.playbackMode = 1;
				this.audioService.setAutoAdvance(false);
				Intent intent = new Intent(
						this.audioService.getStopAction(), null, this,
						this.audioService.getClass());
				this.startService(intent);
				return true;
			}
			break;

		// Resetting clears the saved progress of the item's key. For the current track it also
		// rewinds playback, and the list is then redrawn to show the cleared position.
		case PlaylistAdapter.GROUP_RESET_POSITION:
			if ((this.audioService != null) && (this.playlist != null)) {
				boolean replay = false;
				if (this.playlist.matches(this.audioService.getPlaylist())
						&& (this.playlist.isCurrentIndex(pos))) {
					this.audioService.playbackMode = 1;
					this.audioService.setAutoAdvance(false);
					this.audioService.rewind();
					if (this.cacheService != null) {
						this.cacheService.setItemProgress(this.playlist.getItemKey(pos), 0);
					}
					replay = true;
				} else if (this.cacheService != null) {
					this.cacheService.setItemProgress(this.playlist.getItemKey(pos), 0);
					replay = true;
				}

				if (replay) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;

		// Deletes the cached file directly, or through a DELETE intent when the cache service is
		// not bound.
		case PlaylistAdapter.GROUP_DELETE_CACHED:
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(pos);
				if (audioItem != null) {
					if (this.cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent(
							"com.mivorio.dev656972.app844459.AudioCache.action.DELETE", null,
							this.getApplicationContext(),
							AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI",
							audioItem.uri);
					this.startService(deleteIntent);
					return true;
				}
			}
			break;

		// Groups not handled here go to the superclass.
		default:
			return super.onContextItemSelected(item);
		}
		// Handled groups report true even when their conditions stopped them from acting.
		return true;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (isPlayingThisPlaylist() == false) {
				return;
			}
			if ("com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev656972.app844459.extra.STATE");
				intent.getIntExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev656972.app844459.broadcast.POSITION_CHANGED".equals(action)) {
				// onStop clears seekBar, so it is looked up again on the first position update.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seek_bar);
				}
				if (seekBar == null) {
					return;
				}
				int seekPosition = intent.getIntExtra(
						"com.mivorio.dev656972.app844459.extra.SEEK_POSITION", 0);
				// The maximum is reset from the service duration on every update, so a track
				// change rescales the bar.
				seekBar.setMax(audioService.getDuration());
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			} else if ("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if ("com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev656972.app844459.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev656972.app844459.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Looks up the time view lazily, since it is cached only after the first call.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The playlist is passed through the manager's static setter rather than the intent; the
	 * manager answers with a PLAYLIST_SAVED or ERROR broadcast.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev656972.app844459.Audio414452.PlaylistManager.action.SAVE",
				null, this, Audio414452_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME",
				"Audio414452_playlist.json");
		Audio414452_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	// Hands the new playlist to the service, keeping the position of the playing track
	private void updateServicePlaylist(Playlist pl) {
		// Does nothing without a service or a new list. When the service's list is not identical
		// to the activity's field and does not match pl, it returns before the handover.
		if ((audioService != null) && (pl != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.initialize();
				if (!serviceList.isIdentical(playlist)) {
					if (!serviceList.matches(pl)) {
						return;
					}
					// Keeps the service's current index if it still points at the playing item;
					// otherwise it searches pl for that item, first by item and then by URI. For
					// example, a service index of -1 with the playing item found at 5 in pl sets
					// pl's index to 5.
					int newListCurrentIndex = serviceList.getCurrentIndex();
					if (newListCurrentIndex == -1
							|| !AudioItem.areSame(serviceList.getItem(newListCurrentIndex),
									audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							newListCurrentIndex = pl.indexOf(playingItem);
							if (newListCurrentIndex == -1) {
								newListCurrentIndex = pl.indexOf(playingItem.uri);
							}
						} else {
							newListCurrentIndex = -1;
						}
					}
					// An index of -1 or out of range leaves pl's own current index unchanged.
					if (pl.isValidIndex(newListCurrentIndex)) {
						pl.setCurrentIndex(newListCurrentIndex);
					}
				}
				// The play history always moves from the service to the new list.
				pl.history = audioService.getHistory();
			}
			// Reached when the service has no list, an identical list, or a matching one.
			audioService.setPlaylist(pl);
			audioService.playbackMode = 1;
		}
	}

	/**
	 * Receives the playlist manager's results. The new playlist is read from the manager's static
	 * holder, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev656972.app844459.Audio414452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: true when the service has no list or is
				// playing the old one.
				boolean isPlayingThisPlaylist = ((audioService != null) && (audioService
						.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// The current modes are read first so the incoming playlist keeps the user's
				// shuffle and repeat settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio414452_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					// A freshly loaded playlist is saved back straight away.
					savePlaylist();
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playbackMode = 1;
					}
				}
			} else if ("com.mivorio.dev656972.app844459.Audio414452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved could be loaded, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev656972.app844459.Audio414452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisPlaylist = ((audioService != null) && (audioService
						.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio414452_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playbackMode = 1;
					}
				}
				// Expansion has finished, so the refresh progress is collapsed.
				collapseRefreshAction();
			} else if ("com.mivorio.dev656972.app844459.Audio414452.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev656972.app844459.Audio414452.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent
						.getStringExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum valueOf throws IllegalArgumentException for an unknown name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						collapseRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Lower-cases the analytics type and adds "_event"; "Soundboard" gives "soundboard_event".
	 */
	private String getAnalyticsEventName() {
		return getActivityTypeForAnalytics().toLowerCase()
				+ "_event";
	}

	/**
	 * Registered in onStart for the set-ringtone outcome actions; neither outcome does any work
	 * here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev656972.app844459.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Records the pending request, then asks the user. OK opens the system write-settings screen
	 * with request code 50, and any other button or a cancel clears the pending state.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev656972.app844459"));
					startActivityForResult(intent, 50);
					break;
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener listener, 
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Records the pending request and checks storage permission. If it is missing, the app asks
	 * (through a rationale dialog when the platform advises one), using the sound type as the
	 * request code. If it is granted, the sound is set at once and the pending state is cleared.
	 */
	private void saveWithPermission(final int type, final int trackIndex) {
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio414452.this, 
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
							break;
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Audio414452.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Keeps the text for onSaveInstanceState and shows it in the track title view, which is looked
	 * up lazily because onStop and playTrack drop it.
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
	
	/**
	 * The binder is a ServiceBinder whose reference holds the service. A service with no tracks
	 * receives this playlist; a service already playing a matching list is adopted, so the
	 * activity and service share one playlist object and its cursor.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;
			startCacheSync();
			// Returns early while the playlist is not built yet; refreshAdapter then handles any
			// pending autoplay.
			if ((playlist == null) || (audioService == null)) {
				return;
			}
			Playlist servicePlaylist = audioService.getPlaylist();
			if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
				audioService.setPlaylist(playlist);
				audioService.playbackMode = 1;
				audioService.setAutoAdvance(false);
			} else {
				if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playbackMode = 1;
					audioService.setAutoAdvance(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}
			// An explicit track index takes precedence over the play-from-start request.
			if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
				return;
			}
			if (autoPlayPending) {
				playTrack(0);
				autoPlayPending = false;
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * On every connection the cache service is first pointed at its data files, and the sync
	 * starts after that.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheServiceBound = true;

			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio414452_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// playbackState is dropped when the cache service goes away.
			playbackState = null;
		}
	};

	/**
	 * Moves the playlist cursor, then takes the item from the adapter, so recyclerView must
	 * already exist. Nothing plays if the adapter has no item at that index.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			if (this.audioService == null) {
				this.autoPlayTrack = index; // played by onServiceConnected once onStart's bind connects
			} else {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playbackMode = 1;
				this.audioService.setAutoAdvance(false);
				Intent intent = new Intent(this.audioService.getPlayAction(),
						null, Audio414452.this, this.audioService.getClass());
				
				intent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", index);
				this.startService(intent);
				
				// Dropped so the next setStatusText looks the view up again.
				this.trackTitleView = null;

				// Binds with the same play intent if the connection is not up yet, so
				// onServiceConnected follows.
				if (this.serviceBound == false) {
					this.serviceBindRequested = true;
					this.bindService(intent, audioConnection,
							Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Accepts only the ringtone, notification and alarm types and throws for anything else.
	 */
	private String soundTypeName(int soundType) {
		int resId;

		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Refuses without mounted external storage, an item at a valid index, or a non-live track, and
	 * refuses ringtones on devices without telephony. The work goes to SetRingtoneService together
	 * with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int pos, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		if ((externalStorageState == null)
				|| !externalStorageState
						.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							soundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist != null) {
			AudioItem audioItem = null;
			if (this.playlist.isValidIndex(pos)) {
				audioItem = this.playlist.getItem(pos);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									soundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				// Notification and alarm sounds are still allowed without telephony.
				if (!hasPhoneService()) {
					if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_ITEM",
						audioItem);
				intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_FOLDER",
						this.playlist.folder);
				intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * If the menu item is not ready, the request is remembered for onCreateOptionsMenu.
	 */
	private void expandRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshIndicatorPending = false;
		} else {
			this.refreshIndicatorPending = true;
		}
	}

	private void collapseRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshIndicatorPending = false;
	}
	
	/**
	 * Stores a new playlist shell with the current modes in the manager, then asks it to expand
	 * that shell from the track resource arrays and save the result. PLAYLIST_EXPANDED or ERROR
	 * follows, and the refresh progress shows until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev656972.app844459.Audio414452.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audio414452_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cachePath = "Audio414452/playlist_844459_656972_414452";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio414452_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio414452_track_files);
		expandIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio414452_track_titles);
		expandIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio414452_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio414452_track_types);
		expandIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME",
				"Audio414452_playlist.json");
		expandIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(expandIntent);

		expandRefreshAction();
	}
	
	/**
	 * Creates the adapter the first time and swaps in the playlist on later calls, then scrolls to
	 * the row saved by saveListIndex. Autoplay starts only if the service is stopped, or paused on
	 * another playlist, so playback of this list is never interrupted.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			// The activity acts as the context, the click listener and the menu listener.
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					this.playlist, R.layout.audio_list_row_audio414452));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstIndex);
            }
        }
		if ((playlist != null) && (this.audioService != null)) {
			if (this.autoPlayTrack >= 0) {
				boolean isPlayingThisList = this.playlist
						.matches(this.audioService
								.getPlaylist());
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && !isPlayingThisList)) {
					this.playTrack(autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else if (this.autoPlayPending) {
				boolean isPlayingThisList = this.playlist
						.matches(this.audioService
								.getPlaylist());
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && !isPlayingThisList)) {
					this.playTrack(0);
				}
			} else {
				// Without an autoplay request it returns here, leaving the flags untouched.
				return;
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Read from a preferences file shared under one name, defaulting to OFF. valueOf either
	 * returns a constant or throws, so the fallbacks below run only when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev656972.app844459.SoundBoardActivity", Context.MODE_PRIVATE);
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev656972.app844459.SoundBoardActivity", Context.MODE_PRIVATE);
		Playlist.ShuffleMode shuffleMode = prefs == null ? null : Playlist.ShuffleMode.valueOf(
				prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Clears the task fields, then builds the dialog text on the UI thread. The stream title is
	 * added after a blank line, and an online or offline line is followed by listener counts and
	 * bitrate.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast = "";
					// No metadata, or the same object as TrackMetadata.empty(), shows just the
					// item title and no stream section.
					if ((metadata == null) || (metadata == TrackMetadata.empty())) {
						trackInfoTitle = item.title;
					} else {
						String separator = System.getProperty("line.separator");
						if (metadata.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator
									+ metadata.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						int onlineStringId = R.string.metadata_status_offline;
						// A non-zero status counts as online.
						if (metadata.status != 0) {
							onlineStringId = R.string.metadata_status_online;
						}
						shoutcast = getString(onlineStringId)
								+ separator
								+ getString(
										R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)
								+ separator
								+ getString(R.string.metadata_max_listeners,
										metadata.maxListeners)
								+ separator
								+ getString(R.string.metadata_bitrate,
										metadata.bitrate);
					}
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					canFetchMetadata(item.uri);
				}
			});
		}
	}

	@Override
	public final void onItemMenuCreated(ContextMenu menu, int index) {
		if ((this.playlist != null) && this.playlist.isValidIndex(index)) {
			AudioItem audioItem = this.playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A missing TelephonyManager is treated as having phone service; otherwise the phone type must
	 * not be NONE.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				TELEPHONY_SERVICE);
		return (telephonyManager == null)
				|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio414452_activity_title);
        
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		// Resolved only once per instance.
		if (this.themeColor == -1) {
			this.themeColor = AppColors.getThemeColor(this);
		}
		boolean fetchTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restored open dialog, or an interrupted fetch, means track info must be fetched
			// again.
			fetchTrackInfo = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				fetchTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			
			refreshIndicatorPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// Guards against a second load request while one is in progress, for example after a
		// rotation.
		if (!Audio414452_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio414452_track_types, 
					R.array.Audio414452_track_files);
			if (this.playlistExpandable) {
				if (this.needRefreshAction == false) {
					this.needRefreshAction = true;
				}
				// A restored dialog needs a fresh playlist
				long maxAge = DateUtils.DAY_IN_MILLIS;
				// The age limit sent to the manager drops from one day to 0 in these cases.
				if (this.showingTrackInfo || fetchTrackInfo) {
					maxAge = 0;
				}
				Intent loadIntent = new Intent(
						"com.mivorio.dev656972.app844459.Audio414452.PlaylistManager.action.LOAD",
						null,
						this,
						Audio414452_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME",
						"Audio414452_playlist.json");
				loadIntent.putExtra(
						"com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
				this.startService(loadIntent);
			} else {
				// A fixed playlist is built synchronously from the four resource arrays, so the
				// list shows at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.cachePath = "Audio414452/playlist_844459_656972_414452";
				Playlist.PlaylistExpander loaded = expander.loadFromResources(this,
						R.array.Audio414452_track_files,
						R.array.Audio414452_track_titles,
						R.array.Audio414452_track_descriptions,
						R.array.Audio414452_track_types);
				loaded.type = Playlist.PlaylistType.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.activityClassName = getClass().getName();
				this.playlist = loaded.build();
				refreshAdapter();
			}
		} else {
			// Without saved state the flags are recomputed; with it the restored values stand, and
			// the progress is shown again if expansion is still running.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio414452_track_types, 
						R.array.Audio414452_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio414452_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		}
		
		// Volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContentLayout = 
			(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showAds(this, adContentLayout);

		// The rotation at creation is kept, and onPause compares against it.
		Display defaultDisplay = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
    }

	/**
	 * -1 until onCreate reads the display.
	 */
	private int displayRotation = -1;
	private String statusText;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if ((this.audioService != null) && this.audioService.isPlaying()) {
			Display display = ((WindowManager) this
					.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (this.displayRotation == rotation) {
					Intent intent = new Intent(
							this.audioService.getStopAction(), null,
							this, this.audioService.getClass());
					this.startService(intent);
				}
			}
		}
		saveListIndex();

		// Cleared so only a retain call in the current cycle can skip the stop in onDestroy.
		this.retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, in the activity's private
	 * preferences for refreshAdapter to restore.
	 */
	private void saveListIndex() {
		if (this.layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if ((this.serviceBound == false) && (this.serviceBindRequested == false)) {
			this.serviceBindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev656972.app844459.soundboard.action.START", null, this,
					SoundboardService.class);
			bindIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
			this.bindService(bindIntent, audioConnection,
					Context.BIND_AUTO_CREATE);
			this.cacheBindRequested = true;
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev656972.app844459.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev656972.app844459.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(
						this.audioServiceReceiver, filter);
			}
		}
		
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev656972.app844459.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(
						this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev656972.app844459.Audio414452.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev656972.app844459.Audio414452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev656972.app844459.Audio414452.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev656972.app844459.Audio414452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev656972.app844459.Audio414452.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(
						this.playlistManagerReceiver, filter);
			}
		}
	}
	
	@Override 
	protected void onStop() {
		super.onStop();

		if (this.playlistExpandable) {
			if (Audio414452_PlaylistManager.isSaving(this) == false) {
				savePlaylist();
			}
		}

		// Cleared so startCacheSync can run a fresh pass after the next bind.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			this.unbindService(audioConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (cacheServiceBound || cacheBindRequested) {
			this.unbindService(cacheConnection);
			this.cacheServiceBound = false;
			this.cacheBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		
		this.collapseRefreshAction();
	}

	@Override
	protected void onDestroy() {
		if ((audioService != null) && (retainingInstance == false)
				&& this.audioService.isPlaying()) {
			Intent intent = new Intent(
					this.audioService.getStopAction(), null, this,
					this.audioService.getClass());
			this.startService(intent);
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
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable == true) {
			AdManager.reset();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshIndicatorPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onUserLeaveHint() {
		if ((audioService != null && retainingInstance == false)
				&& this.audioService.isPlaying()) {
			Intent intent = new Intent(
					this.audioService.getStopAction(), null, this,
					this.audioService.getClass());
			this.startService(intent);
		}
	}

	/**
	 * Before API 23 the permission is granted at install, so no check is needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((this.pendingRequestType != -1)
						&& (this.pendingTrackIndex != -1)) {
					saveWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int stringId) {
		// -1 means no colour, which keeps the previous swatch.
		if (color != -1) {
			this.toolbarSwatch = color;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adContentLayout = 
			(LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showAds(this, adContentLayout);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// We will determine our own window colors, not honor the custom
		// window color setting
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getResources().getString(R.string.Audio414452_activity_title);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (this.shareActionVisible) {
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
		
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshIndicatorPending) {
				expandRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int radioId = R.id.repeat_mode_off;
				switch(repeatMode) {
				case ALL_TRACKS:
					radioId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					radioId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				MenuItem radioItem = submenu.findItem(radioId);
				if (radioItem != null) {
					radioItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass());
				this.startService(intent);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			// While the service is active, the text comes from its now-playing text (unless that
			// is the no-track string) plus the URL. Otherwise it comes from the playlist's current
			// item, and the theme display name is the last fallback.
			String nowPlaying = "";
			// If the player is not paused or stopped
			if ((audioService != null) && audioService.isActive()) {
				String currentText = audioService.getNowPlayingText();
				if ((currentText != null) && (currentText.length() > 0)
						&& !currentText.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, currentText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isUrl()) {
					String url = currentItem.uri;
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += url;
				}
			} else {
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						nowPlaying = formatTrackText(currentItem);
					}
				}
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to,
						AppColors.getDisplayName(this, this.themeColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = true;
			break;
		// Repeat choices need a playlist; without one they fall through to the superclass.
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Saves the scroll position first, because expansion replaces the adapter's playlist.
		case R.id.refresh:
			saveListIndex();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		default:
			break;
		}

		if (handled == false) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return handled;
	}
	
	/**
	 * Applies the mode to the service, the playlist and the shared preference. One Toast is
	 * reused, so quick taps replace its text instead of queueing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("REPEAT_MODE", 
						repeatMode.name());
				prefEditor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			if ((message != null) && (message.length() > 0)) {
				if (this.toast == null) {
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (this.toast != null) {
					this.toast.setText(message);
					this.toast.show();
				}
			}
		}
	}

	/** As setRepeatMode: the service, the playlist and the stored preference take the mode. */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.audioService != null) {
			this.audioService.setShuffleMode(shuffleMode);
		}
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		this.getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity",
				Context.MODE_PRIVATE).edit().putString("SHUFFLE_MODE", shuffleMode.name()).commit();
		if ((message != null) && (message.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			this.toast.setText(message);
			this.toast.show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;
		case 2:
			// Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog)
					.setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			// Cancelling the progress cancels the fetch and forgets the pending item.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface cancelDialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
				TextView tv = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					if ((this.trackInfoTitle != null)
							&& (this.trackInfoTitle.length() > 0)) {
						tv.setText(this.trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Posted so the saved scroll applies after the new text has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// Live streams get stream metadata, except a URL that recently failed, which gets an
			// empty result. Other tracks get tag details from the bundled asset or from the remote
			// file.
			final AudioItem trackItem = this.pendingTrackInfoItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					boolean gettingInfo = canFetchMetadata(trackItem.uri);

					if (gettingInfo) {
						pendingTrackInfoItem = trackItem;
						MetadataTask.MetadataListener ml = new MetadataTask.MetadataListener() {
							@Override
							public final void onMetadata(TrackMetadata metadata) {
								showTrackInfo(trackItem, metadata);
							}

							@Override
							public final void onError(String failedUrl, final int errorType) {
								// Errors -3 and -1 record the URL, so the next request for that
								// stream skips the fetch.
								if ((errorType == -3) || (errorType == -1)) {
									lastFailedUrl = failedUrl;
								}
							}
						};
						MetadataTask metadataTask = new MetadataTask(ml);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { trackItem.uri });
					} else {
						showTrackInfo(trackItem, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = trackItem;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							removeDialog(3);
							pendingTrackInfoItem = null;
							trackInfoTitle = trackItem.title;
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
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(2);
						}
					};
					// The asset is opened here on the UI thread, and its descriptor is passed to
					// the task.
					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String mp3File = trackItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// The path is the URI when the folder is null or empty, otherwise
							// folder + "/" + URI; folder "sounds" and URI "a.mp3" give
							// "sounds/a.mp3".
							String filePath = 
									(folder == null || "".equals(folder)) ? mp3File : folder+"/"+mp3File;
							AssetFileDescriptor afd = 
								getAssets().openFd(filePath);
							assetTask.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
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
										showDialog(2);
									}
								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { trackItem.uri });
					}
				}
			} else {
				// With no pending item, for example after a restore without one, the progress is
				// dismissed with a toast.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(Audio414452.this,
									R.string.unable_to_get_track_info,
									Toast.LENGTH_LONG).show();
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
	 * False for a null URL or for the URL that last failed; true otherwise.
	 */
	private boolean canFetchMetadata(String trackInfoUrl) {
		boolean getInfo = true;
		if (trackInfoUrl == null) {
			getInfo = false;
		} else {
			if (trackInfoUrl.equals(lastFailedUrl)) {
				getInfo = false;
			}
		}
		return getInfo;
	}
	
	/**
	 * True only with a bound service and a playlist that matches the service's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService != null)
				&& (playlist != null) 
				&& playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Builds the path with the cache service; false when the service is missing, the name is null
	 * or empty, or the file is absent.
	 */
	private boolean isDownloadedAndExists(String fileName) {
		File file;
		boolean exists = false;
		if ((cacheService != null) && (fileName != null) && (fileName.length() > 0)) {
			file = new File(cacheService.getItemPath(fileName));
			exists = file.exists();
		}
		return exists;
	}
}
