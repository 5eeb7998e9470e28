/*
 * Shows a fixed soundboard playlist in a list and drives playback through a bound player service,
 * with a second bound cache service tracking downloads. The playlist comes either straight from
 * resource arrays or, when those need expanding, from a playlist manager service that loads,
 * expands and saves it as a file. Replies from that manager, from the player and from the ringtone
 * service arrive as local broadcasts that are registered in onStart and removed in onStop. Once
 * both services are connected, a background pass reconciles each item's cache entry with the files
 * on disk and with the player's state. Repeat and shuffle modes are stored in a shared preferences
 * file and pushed to both the service and the playlist. Long-press menus can set a track as
 * ringtone, notification or alarm sound after a chain of write-settings and storage permission
 * checks, and can open a track info dialog that one of three background tasks fills.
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons. updateAdapter also passes it to
 * the PlaylistAdapter constructor as the item click listener and as the item menu listener, so row
 * taps arrive in onItemClick and long presses arrive in onCreateItemContextMenu.
 */
public class Audio414451 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
    // Android M permission request codes
    final static int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * These three codes double as the runtime permission request codes given to requestPermissions
     * and as the type argument of setRingtoneWithPermission. onRequestPermissionsResult maps each
     * of them back to a RingtoneManager type, so the values must stay distinct.
     */
    final static int REQUEST_WRITE_EXTERNAL_STORAGE_SOUND = 2;
    final static int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by
     * showWriteSettingsPermissionDialog. onActivityResult matches on it and then checks
     * canWriteSettings before it resumes the stored request.
     */
    final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so every instance of this activity shares one navigation helper; isParentReachable
     * asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentNavigation parentNavigation = new MivorioActivity.ParentNavigation();

    /**
     * cacheServiceBound becomes true only when cacheConnection connects. cacheBindRequested is set
     * as soon as onStart asks for the bind, so onStop unbinds even when the connection never
     * arrived.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    /**
     * -1 means the color has not been read yet. onCreate fills it from AppColors, and both share
     * paths pass it to AppColors.getAppName for the fallback text.
     */
    private int toolbarColor = -1;

    /**
     * PLAYLIST_KEY is the key given to every playlist expander this activity builds.
     * PLAYLIST_FILENAME is the file the manager service loads from, saves to and expands into.
     */
    private final static String PLAYLIST_KEY = "Audio414451/playlist_844459_656972_414451";
    private final static String PLAYLIST_FILENAME = "Audio414451_playlist.json";
    /**
     * permissionRequestType and permissionItemIndex carry one pending set-as-sound request across
     * the rationale dialog, the system permission prompt and the write-settings screen. -1 in
     * either field means nothing is pending, and every path that ends a request resets both.
     */
    private int permissionRequestType = -1;
    private int permissionItemIndex = -1;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so that quick mode changes replace its text instead of queueing several
     * toasts. It is created lazily in setRepeatMode or setShuffleMode.
     */
    private Toast toast = null;
    private int defaultFlags = -536870913;
    private int savedFlags = -536870913;
    /**
     * serviceBound is true while playerConnection is connected. serviceStartRequested records that
     * a bind was already issued, so onStart does not bind twice and onStop still unbinds before
     * the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private AudioService audioService;
    /**
     * These flags gate the context menu entries built in onCreateItemContextMenu and checked again
     * in onContextItemSelected; the ringtone entry also needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * When true, onCreateOptionsMenu shows the share item as an always-visible action; when false,
     * the item is removed from the menu.
     */
    private boolean shareActionEnabled = false;
    /**
     * Flipped on each run of blinkRunnable, which alternates the current-time view between visible
     * and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posts from task callbacks run on the activity's thread where
     * dialogs may be shown and removed.
     */
    private final Handler mainHandler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Assigned in cacheConnection and null until the cache service connects. Every user checks it
     * first, and several menu actions fall back to starting AudioCacheService with an intent when
     * it is null.
     */
    private AudioCacheService audioCacheService;
    private CacheStatus pendingStatus;
    /**
     * Non-null once a sync pass has started. startPlaylistSync starts another pass only while this
     * is null, and onStop cancels and clears it so the next pair of binds can run a fresh pass.
     */
    private PlaylistSyncTask playlistSyncTask;
    /** The sync pass reads both services, so it starts once both are connected. */
    private void startPlaylistSync() {
        // Each connection callback sets its own flag before calling this, so whichever service
        // connects second is the one that starts the pass.
        if (serviceBound && cacheServiceBound && playlistSyncTask == null) {
            playlistSyncTask = new PlaylistSyncTask();
            // The task reaches the playlist, both services and the recycler view through this
            // field, so it must be set before execute.
            playlistSyncTask.activity = this;
            playlistSyncTask.execute();
        }
    }
    /**
     * Rotation read in onCreate. onPause compares it with the current rotation, and a changed
     * rotation leaves playback running.
     */
    private int displayRotation = -1;
    /**
     * Index of a track to play once the player service is available. It comes from the
     * AutoPlayTrack launch extra or from playTrack while audioService is null; -1 means none is
     * pending.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Receives the player broadcasts registered in onStart. Every action is dropped unless the
     * service is currently playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            // isPlayingThisPlaylist also requires audioService to be non-null, so the
            // audioService.getDuration call further down cannot meet a null service.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev656972.app844459.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 0);

				// A state change can alter the indicator on any row, so the whole list is rebound
				// rather than a single item.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.mivorio.dev656972.app844459.broadcast.POSITION_CHANGED".equals(action)) {
                // The view is looked up lazily because onStop nulls it; while it cannot be found,
                // position updates are dropped.
                if (seekBar == null) {
                    seekBar = (SeekBar)findViewById(R.id.seek_bar);
                }
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev656972.app844459.extra.SEEK_POSITION", 0);

                    // The maximum is set before the progress, because SeekBar clamps progress to
                    // the current maximum and a new track's position could otherwise be cut to an
                    // older, shorter range.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPos);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPos));
                    }
                }
            } else if ("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev656972.app844459.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title text through showStatusText, which
                // also stores it for onSaveInstanceState.
                String message = intent.getStringExtra("com.mivorio.dev656972.app844459.extra.ERROR_MESSAGE");

                if (message != null) {
					showStatusText(message);
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();

            if ("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev656972.app844459.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    /**
     * Handles replies from the playlist manager service. A loaded or expanded playlist replaces
     * the current one, a failed load starts an expansion, and an expansion error collapses the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev656972.app844459.Audio414451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playFlag is worked out against the old playlist before it is replaced. It is
				// true when the service has no playlist or is already on this one, so a load never
				// takes over a service that is playing another playlist.
				boolean playFlag = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    playFlag = servicePlaylist == null || servicePlaylist.matches(playlist);
                }

                // Repeat and shuffle come from the preferences, not from the loaded file, so the
                // user's current modes are kept across a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio414451_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// setCurrentPlaylistFrom runs after playlist already points at the loaded
					// list, then the adapter is rebound and the list is written back through the
					// manager, which answers with PLAYLIST_SAVED.
					setCurrentPlaylistFrom(playlist);
					updateAdapter();
					savePlaylist();

                    if (playFlag && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackMode = 1;
                    }
				}
            } else if ("com.mivorio.dev656972.app844459.Audio414451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                 // A missing or rejected saved file leads to a fresh expansion from the track
                 // resource arrays. The refresh progress stays visible until PLAYLIST_EXPANDED or
                 // ERROR arrives.
                 requestPlaylistExpansion();
            } else if ("com.mivorio.dev656972.app844459.Audio414451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that no save is requested here, because
                // requestPlaylistExpansion already asks the manager to save after expanding.
                boolean playFlag = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    playFlag = servicePlaylist == null || servicePlaylist.matches(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio414451_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFrom(playlist);
                    updateAdapter();

                    if (playFlag && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackMode = 1;
                    }
                }

               // The progress is collapsed whether or not the manager returned a playlist.
               hideRefreshAction();
            } else if ("com.mivorio.dev656972.app844459.Audio414451.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev656972.app844459.Audio414451.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any string that is not one of those names.
                String statusName = intent.getStringExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
			}
        }
    }

	/**
	 * Builds the share text for one item: the title, then the present parts of album, artist and
	 * year in brackets, then the path. For example title T, artist B and year Y with no album give
	 * "T (B, Y)", followed by a space and the path when the item has one. With an empty title,
	 * only the path is used.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				description = title;

				// The brackets appear only when at least one of the three parts is present, and
				// the commas go only between parts that exist.
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";

					if (hasAlbum) {
						description += album;

						if (hasArtist) {
							description += ", " + artist;
						}

						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;

						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}

					description += ")";
				}

				if (item.hasPath()) {
					if (description.length() > 0) {
						description += " ";
					}

					description += item.path;
				}
			} else {
				String path = item.path;

				if ((path != null) && (path.length() > 0)) {
					description += item.path;
				}
			}
		}

		// Even a null item or one without title and path goes through the listening_to format,
		// with an empty argument.
		return getString(R.string.listening_to, description);
	}

    /**
     * The type and index are stored first, because the rationale dialog and the system prompt
     * answer later and onRequestPermissionsResult reads them back. When the storage permission is
     * already held, the sound is set at once and the pending request is cleared.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        permissionRequestType = type;
        permissionItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the request waits for OK in
            // showPermissionDialog. Cancel, the back key or any other button clears the pending
            // request instead.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // showPermissionDialog wires this one listener to both buttons, so
                                // the button id decides what happens.
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is reused as the request code, so the
                                        // answer comes back to onRequestPermissionsResult under
                                        // the same code from 1 to 3.
                                        ActivityCompat.requestPermissions(Audio414451.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestType = -1;
                                        permissionItemIndex = -1;
                                        return;

                                    default:
                                        permissionRequestType = -1;
                                        permissionItemIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Each request code maps to its RingtoneManager type. Any other code sets nothing, but
            // the pending request is still cleared below.
            switch (type) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_SOUND:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            permissionRequestType = -1;
            permissionItemIndex = -1;
        }
    }

	/**
	 * Called from the metadata task's listener with the fetched result. The task fields are
	 * cleared at once, while the dialog swap is posted to mainHandler so it runs on the activity's
	 * thread.
	 */
	private void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed first, so it never stays on screen behind the
					// info dialog.
					removeDialog(DIALOG_METADATA);

					String lf = System.getProperty("line.separator");

					// A null result, or the object that TrackMetadata.empty() returns when
					// compared by reference, leaves only the title and no stream details.
					if ((metadata != null) && (metadata != TrackMetadata.empty())) {
						trackInfoTitle = item.title;

						String metadataStreamName = metadata.getStreamName();

						// A non-empty stream name goes below the title, separated by a blank line.
						if (metadataStreamName.length() > 0) {
							trackInfoTitle += lf + lf + metadataStreamName;
						}

						String online;

						// online is a numeric flag; any non-zero value reads as online.
						if (metadata.online != 0) {
							online = getString(R.string.metadata_status_online);
						} else {
							online = getString(R.string.metadata_status_offline);
						}

						// The stream section has five lines: online status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, each taken
						// from a formatted string resource.
						trackInfoShoutcast =
								online + lf +
										getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lf +
										getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lf +
										getString(R.string.metadata_max_listeners, metadata.maxListeners) + lf +
										getString(R.string.metadata_bitrate, metadata.bitRate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Stream items get no artist, album or year here, so onPrepareDialog hides
					// those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A newly loaded item starts scrolled to the top; only a dialog restored from
					// the bundle reuses a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.path);
				}
			});
        }
	}

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with what the player is doing, and reports whether anything changed. It is a raw AsyncTask:
     * doInBackground returns a Boolean that onPostExecute casts back.
     */
    final class PlaylistSyncTask extends AsyncTask {
        Audio414451 activity;

        /**
         * Runs on the UI thread and rebinds the whole list only when the pass changed something
         * and was not cancelled.
         */
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected void onCancelled() {
        }

        /**
         * With both a playlist and a cache service it walks every item, comparing against the
         * player when one is bound. With a playlist but no cache service, or with no playlist at
         * all, it reports no change.
         */
        protected Object doInBackground(Object[] objects) {
            boolean changed;
            // The playlist is read once, so a replacement of activity.playlist during the pass
            // does not change which items are walked.
            Playlist playlist = activity.playlist;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Both preferences are read once per pass. With keep-cache off, every file check
                // below is skipped, so downloadExists stays false and kept or downloaded items
                // lose their downloaded state.
                boolean keepDownloads = CachePreferences.isKeepCacheEnabled();
                boolean autoDownloads = CachePreferences.isAutoDownloadEnabled();
                boolean weAreListening;
                AudioItem currentItem;

                if (activity.audioService != null) {
                    // weAreListening is true when the service holds this playlist. Only then is
                    // the service's current item fetched; otherwise the loop compares against
                    // AudioItem.empty().
                    weAreListening = playlist.matches(activity.audioService.getPlaylist());

                    if (weAreListening) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    changed = false;

                    int itemCount = playlist.size();

                    // isCancelled is checked on every step, so onStop's cancel(true) ends the pass
                    // between two items.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String path = item.path;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

                                // Check download status
                                if (cacheItem.keepOnDisk) {
                                    boolean downloadExists = false;

                                    // A kept item counts as downloaded only when keep-cache is on,
                                    // its file path is non-empty and the file exists at the path
                                    // the cache service resolves.
                                    if (keepDownloads &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.filePath != null) &&
                                            (cacheItem.filePath.length() > 0)) {
                                        File file = new File(activity.audioCacheService.getItemPath(cacheItem.filePath));

                                        if (file.exists()) {
                                            downloadExists = true;
                                        }
                                    }

                                    // Only the missing case is written; a kept file that still
                                    // exists leaves the entry unchanged and does not set changed.
                                    if (!downloadExists) {
                                        activity.audioCacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                } else {
                                    // For items not kept on disk, only the DOWNLOADED status is
                                    // rechecked. An existing file is marked downloaded again and a
                                    // missing one drops to NONE; either way changed is set, so
                                    // each such item makes the pass rebind the list.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean downloadExists = false;

                                        if (keepDownloads &&
                                                (activity.audioCacheService != null) &&
                                                (cacheItem.filePath != null) &&
                                                (cacheItem.filePath.length() > 0)) {
                                            File file = new File(activity.audioCacheService.getItemPath(cacheItem.filePath));

                                            if (file.exists()) {
                                                downloadExists = true;
                                            }
                                        }

                                        if (downloadExists) {
                                            activity.audioCacheService.setItemDownloaded(path, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(path, CacheItem.Status.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // The status read here drives two follow-ups: queued items may
                                // start downloading, and playing or streaming items that are not
                                // the current track are marked STOPPED.
                                CacheItem.Status status = cacheItem.status;

                                // An automatic download starts only when the auto-download
                                // preference is on and the item is QUEUED, cacheable and not a
                                // stream.
                                if (autoDownloads && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isCacheable()) {
                                        // Try to start the download
                                        if (!item.source.isStream()) {
                                            activity.audioCacheService.downloadFile(item.path);
                                        }
                                    }
                                } else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // current item of this playlist is reset to STOPPED.
                                    if (!weAreListening || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item is marked STREAMING or PLAYING while the player
                            // plays, or PAUSED while it is paused; in any other player state its
                            // status is left alone. This runs even for an item with no cache
                            // entry.
                            if (weAreListening && isCurrentItem) {
                                // Is this the current item?
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.Status.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.Status.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only download states are refreshed; playback marks
                    // are left as they are.
                    changed = false;

                    int itemCount = playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String path = item.path;

                            if (activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

                                // Refresh download status
                                if (cacheItem.keepOnDisk) {
                                    boolean downloadExists = false;

                                    if (keepDownloads &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.filePath != null) &&
                                            (cacheItem.filePath.length() > 0)) {
                                        File file = new File(activity.audioCacheService.getItemPath(cacheItem.filePath));

                                        if (file.exists()) {
                                            downloadExists = true;
                                        }
                                    }

                                    if (!downloadExists) {
                                        activity.audioCacheService.setItemDownloaded(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean downloadExists = false;

                                    if (keepDownloads &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.filePath != null) &&
                                            (cacheItem.filePath.length() > 0)) {
                                        File file = new File(activity.audioCacheService.getItemPath(cacheItem.filePath));

                                        if (file.exists()) {
                                            downloadExists = true;
                                        }
                                    }

                                    if (downloadExists) {
                                        activity.audioCacheService.setItemDownloaded(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                changed = false;

                // No cache service
                AudioCacheService cacheService = activity.audioCacheService;
            } else {
                changed = false;
            }

            // The flag is boxed because the raw AsyncTask returns an Object.
            return new Boolean(changed);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony for the ringtone type. Each failure shows a long toast and stops. On success
     * the item, the playlist folder and the type go to SetRingtoneService, which answers through
     * the local broadcasts handled by SetRingtoneReceiver.
     */
    private void setAsSound(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable; a read-only mount or removed media fails the
        // check.
        boolean isWriteable = Environment.MEDIA_MOUNTED.equals(state);

        if (isWriteable) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.source.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

                        return;
                    } else {
                        // A device without a phone radio cannot take a ringtone, but notification
                        // and alarm sounds are still allowed.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                            return;
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Maps a RingtoneManager type to a display name for the toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three sound types.
     */
    private String getSoundTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Connection for the player service bound in onStart or playTrack. On connect it either gives
     * its playlist to the service or adopts the service's matching one, then runs any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is read through the binder's serviceRef; the null check below
            // allows for an empty result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // serviceBound is set before startPlaylistSync so the pass can start when the cache
            // service connected first.
            startPlaylistSync();

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes this playlist. A service already on a matching playlist
                // keeps its own object, which becomes the activity's playlist so the rows reflect
                // the service's current index. A service on any other playlist is left alone.
                if ((servicePlaylist == null) || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playbackMode = 1;
                    // Auto-play is switched off so that handing over the playlist does not start
                    // playback by itself.
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playbackMode = 1;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // An explicit index takes precedence over autoPlayPending; both are cleared after
                // use so a later reconnect does not play again.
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
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it selects the shared cache file, merges and
     * removes the file named for this activity, then tries to start the sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio414451_cache.dat");
            startPlaylistSync();
        }

        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag makes the next startPlaylistSync wait until the cache service
            // connects again.
            cacheServiceBound = false;
            pendingStatus = null;
		}
    };

    /**
     * Each run flips the current-time view between visible and invisible; nothing happens while
     * currentTimeView is null.
     */
    private BlinkHandler blinkRunnable = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;

                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It stops rescheduling itself as
     * soon as the service is not playing, and does nothing while seekBar is null, which onStop
     * arranges.
     */
    private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if ((audioService != null) && (seekBar != null)) {
                int seekPos = audioService.getPosition();

                // -1 means the service has no position. The bar still gets -1, which SeekBar
                // clamps to 0, and the time text reads 0:00.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPos));
                    }
                } else {
                    seekBar.setProgress(seekPos);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Each tick posts the next one on the seek bar, so a single pending callback
                    // carries the polling forward.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
			}
		}
    };

    /**
     * The text is stored as well as shown, so onSaveInstanceState keeps it and onCreate shows it
     * again after recreation.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Moves the playlist's current index, then either queues the index for onServiceConnected when
     * the service is not yet available, or hands the playlist to the service and starts it with a
     * play intent that carries the index. When the adapter returns no item for the index, nothing
     * is played.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter)adapter).getItem(index);
        }

		if ((item != null) && (audioService == null)) {
			autoPlayTrackIndex = index; // played by onServiceConnected once onStart's bind connects
		} else if (item != null) {
            // The service gets the playlist and has auto-play turned off before the play intent
            // goes out, so the index in the intent refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playbackMode = 1;
            audioService.setAutoPlay(false);

			// Start the service with its play action
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", index);

			startService(playIntent);

            // Cleared so the next showStatusText looks the view up again.
            trackTitleView = null;

			// startService keeps the service running on its own; the bind is made only if not yet
			// bound, and serviceStartRequested lets onStop unbind it later.
			if (!serviceBound) {
                serviceStartRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

    /**
     * True only when the service exists and its playlist matches this one. Callers use it to
     * choose between sending a command to the service and changing the local playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The repeat mode is stored under REPEAT_MODE in a preferences file with one fixed name,
     * defaulting to OFF. valueOf throws for a stored name that is not a RepeatMode. Only when no
     * preferences object is returned does it fall back to the playlist's mode, then the service's,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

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

    /**
     * Same lookup as getRepeatMode, using SHUFFLE_MODE with SEQUENTIAL as both the stored default
     * and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = prefs == null ? null
                : Playlist.ShuffleMode.valueOf(prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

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
     * Applies the mode to the service, the playlist and the preferences file that getRepeatMode
     * reads, then shows statusMessage in the shared toast when it is non-empty. commit writes
     * before it returns, so the next getRepeatMode sees the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((statusMessage != null) && (statusMessage.length() > 0)) {

            if ((statusMessage != null) && (statusMessage.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(statusMessage);
                    toast.show();
                }
            }
        }
    }

    /** As setRepeatMode: the service, the playlist and the same preferences file take the mode. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // commit stores the mode name that getShuffleMode reads back.
        getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", MODE_PRIVATE).edit()
                .putString("SHUFFLE_MODE", mode.name()).commit();
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(statusMessage);
            toast.show();
        }
    }

    /**
     * Below Android M no runtime grant exists for writing settings, so true is returned; from M
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the pending request, then offers to open the system screen for modifying settings.
     * The result arrives in onActivityResult under REQUEST_WRITE_SETTINGS, which continues with
     * setRingtoneWithPermission once the grant is in place.
     */
    private void showWriteSettingsPermissionDialog(int type, int itemIndex) {
        permissionRequestType = type;
        permissionItemIndex = itemIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // We need to request permission to modify system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen for this app only.
                                intent.setData(Uri.parse("package:com.mivorio.dev656972.app844459"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionItemIndex = -1;
                                break;

                            default:
                                permissionRequestType = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionItemIndex = -1;
                    }
                });
    }
    /**
     * The playlist travels through the manager's static current-playlist slot, not the intent, so
     * it is set before startService; only the file name goes in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev656972.app844459.Audio414451.PlaylistManager.action.SAVE", null, this, Audio414451_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio414451_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service while keeping its place. When the service's playlist is a
     * different object that matches, its current track is carried over by index, item or path;
     * when it does not match, the method returns without touching the service. With no service
     * playlist, newPlaylist is simply set.
     */
    private void setCurrentPlaylistFrom(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist newServicePlaylist = audioService.getPlaylist();

            if (newServicePlaylist != null) {
                Playlist.prepare();

                if (!newServicePlaylist.isSameAs(playlist)) {
                    if (newServicePlaylist.matches(newPlaylist)) {
                        int index = newServicePlaylist.getCurrentIndex();

                        // When the service's own index still names its current track, that index
                        // is used as it is.
                        if ((index != -1) && AudioItem.isSameTrack(newServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        } else {
                            AudioItem item = audioService.getCurrentItem();

                            index = -1;

                            if (item != null) {
                                // The lookup is by item first, then by path, so an entry rebuilt
                                // from resources with the same path is still found. When neither
                                // matches, index stays -1 and isValidIndex leaves the current
                                // index alone.
                                index = newPlaylist.indexOf(item);

                                if (index == -1) {
                                    index = newPlaylist.indexOfPath(item.path);
                                }
                            }
                        }

                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }

                // savedIndex records the service's playlist index on the playlist being handed
                // over.
                newPlaylist.savedIndex = audioService.getPlaylistIndex();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playbackMode = 1;
        }
    }

	/**
	 * Returns true for any non-null value that differs from lastFailedUrl, and false for null. A
	 * stream is therefore fetched again unless its last fetch failed with a recorded error.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = false;

		if (html != null) {
			if (!html.equals(lastFailedUrl)) {
				isNew = true;
			}
		}

		return isNew;
	}

	/**
	 * Builds an empty playlist with this activity's key, modes and owner, puts it in the manager's
	 * static slot, then asks the manager to fill it from the four resource arrays and save it to
	 * PLAYLIST_FILENAME. The reply arrives as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver, and the refresh progress shows meanwhile.
	 */
	private void requestPlaylistExpansion() {
		Intent intent = new Intent("com.mivorio.dev656972.app844459.Audio414451.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio414451_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.key = PLAYLIST_KEY;
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.owner = getClass().getName();

		Audio414451_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID", R.array.Audio414451_track_files);
		intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio414451_track_titles);
		intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio414451_track_descriptions);
		intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio414451_track_types);
		intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use or gives the existing one the new playlist, restores the
	 * scroll position saved by saveListIndex, and consumes any pending auto-play once the service
	 * is known. It returns early while the recycler view is null.
	 */
	private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as the context and as both listeners; each row is inflated
            // from the given layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio414451));
       } else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            // The position is read from the activity-private preferences, so this list keeps its
            // own scroll position; 0 when none was saved.
            int topIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
		}

        if ((playlist != null) && (audioService != null)) {
            boolean playFlag = false;
            boolean playing = false;

            if (autoPlayTrackIndex >= 0) {
                playing = playlist.matches(audioService.getPlaylist());

                // Auto-play goes ahead when the service is starting, or is paused on a different
                // playlist. A service that is already playing, or is paused on this playlist, is
                // left alone, and the pending request is cleared either way.
                if (audioService.isStarting() || (audioService.isPaused() && !playing)) {
                    playFlag = true;
                }

                if (playFlag) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playing = playlist.matches(audioService.getPlaylist());

                if (audioService.isStarting() || (audioService.isPaused() && !playing)) {
                    playFlag = true;
                }

                if (playFlag) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, for updateAdapter to
	 * scroll back to.
	 */
	private void saveListIndex() {
        if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);
					editor.commit();
				}
			}
		}
	}

	/**
	 * A phone is assumed when no TelephonyManager is returned; otherwise any phone type other than
	 * NONE counts.
	 */
	private boolean hasTelephony() {
		boolean hasPhone = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null) {
			hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasPhone;
	}

	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio414451_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Lower-cased type name plus "_event", which gives "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Track info dialog state. These fields survive recreation through onSaveInstanceState and
     * onCreate, and onPrepareDialog reads them to fill the dialog.
     */
    private boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so onCreate can tell that a
     * fetch was in progress when the activity went away.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
	/**
	 * volatile, so a write from any thread is visible when isNewHtml reads it.
	 */
	volatile String lastFailedUrl;
    private View trackInfoView;
    /**
     * True when the track arrays need expanding by the manager service; such a playlist is loaded
     * from and saved to PLAYLIST_FILENAME instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause;
     * onUserLeaveHint and onDestroy skip stopping playback while it is true.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is the refresh action, null before the options menu exists or when the
     * playlist is not expandable. progressWhenActionReady remembers a showRefreshAction call made
     * before then, and needRefreshAction keeps the item in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenActionReady;
    private boolean needRefreshAction;

    /**
     * Expanding the action view shows the progress. Without a menu item yet, the request is
     * deferred to onCreateOptionsMenu through progressWhenActionReady.
     */
    private void showRefreshAction() {
        boolean started = refreshMenuItem != null;

        if (started) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        progressWhenActionReady = !started;
    }

    /**
     * Also clears any deferred request, so a menu created later shows no progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenActionReady = false;
    }

    /**
     * The playlist shown in the list and given to the services. It can be replaced by a loaded or
     * expanded list, or by the service's own matching list in onServiceConnected, so code should
     * read the field rather than keep its own reference.
     */
    private Playlist playlist;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The ad view is attached again once the delayed ad load fires.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
        return true;
    }

	protected void setContentView() {
		setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores track info and refresh state from the bundle, reads an auto-play
     * index from the launch intent, and obtains a playlist. An expandable one is loaded from file
     * by the manager service; any other is built at once from the resource arrays. When the
     * manager is already loading, it waits for that broadcast instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio414451_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when rows change.
        recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

        if (toolbarColor == -1) {
            toolbarColor = AppColors.getToolbarColor(this);
        }

        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending is true when the dialog was open or a fetch was in progress; it
            // sets the maximum file age below to zero.
            trackInfoPending = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text goes straight back into the title view.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                showStatusText(statusText);
            }

            progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, which leaves no auto-play pending.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is still loading, no new load starts; its result arrives through
        // PlaylistManagerReceiver once onStart registers it.
        if (!Audio414451_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio414451_track_types, R.array.Audio414451_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist may be up to a day old, unless track info is being restored
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? 24 * 60 * 60 * 1000L : 0L;

                // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
                // starts an expansion from the resource arrays.
                Intent loadIntent = new Intent("com.mivorio.dev656972.app844459.Audio414451.PlaylistManager.action.LOAD", null, this, Audio414451_PlaylistManager.class);

                loadIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				loadIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(loadIntent);
            } else {
                // Non-expandable tracks are read straight from the four resource arrays, so the
                // playlist exists before onCreate returns, and onStop does not save it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.key = PLAYLIST_KEY;

                Playlist.PlaylistExpander trackExpander = expander.withTracks(this, R.array.Audio414451_track_files, R.array.Audio414451_track_titles, R.array.Audio414451_track_descriptions, R.array.Audio414451_track_types);

                trackExpander.type = Playlist.PlaylistType.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.owner = getClass().getName();
                playlist = trackExpander.build();
                updateAdapter();
            }
        } else {
            // After recreation the expandable and refresh flags come from the bundle instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio414451_track_types, R.array.Audio414451_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion gets its progress shown again; onCreateOptionsMenu replays it if
            // the menu does not exist yet.
            if (Audio414451_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        android.view.WindowManager wm = (android.view.WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE);
        android.view.Display display = wm.getDefaultDisplay();

        if (display != null) {
            // Kept for the comparison in onPause.
            displayRotation = display.getRotation();
        }
    }

    private int swatchColor;
    String statusText;

    @Override
    protected void onToolbarSwatchReady(int color, int swatchType) {
        // -1 means no swatch color, and the previous one is kept.
        if (color != -1) {
            swatchColor = color;
        }

    }

    /**
     * Binds both services once per start and stop cycle and registers the three local receivers.
     * Receivers are added here and removed in onStop, so broadcasts sent while the activity is
     * stopped are not received.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so that a bind already made by playTrack is not repeated.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent playIntent = new Intent("com.mivorio.dev656972.app844459.soundboard.action.START", null, this, SoundboardService.class);

            playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
            // BIND_AUTO_CREATE creates the service if needed without starting it; play commands
            // later go out through startService.
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same step, and cacheBindRequested lets onStop
            // unbind it even before it connects.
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

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
	    }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev656972.app844459.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.Audio414451.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev656972.app844459.Audio414451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev656972.app844459.Audio414451.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev656972.app844459.Audio414451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev656972.app844459.Audio414451.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * View lookups cached on first use and cleared in onStop.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync pass,
     * unbinds both services, unregisters every receiver and collapses the refresh progress.
     * Playback is not stopped here.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio414451_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }

        // A bind that was only requested still counts, because unbindService must match every
        // bindService, and unbinding a connection that was never bound throws
        // IllegalArgumentException.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

		if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
        }

		if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are nulled so the next use looks them up again with findViewById. While
        // seekBar is null, progress ticks are ignored.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
	}

    /**
     * Leaving the screen by the user's own action stops playback, except during a configuration
     * change.
     */
    protected void onUserLeaveHint() {
        if ((audioService != null) && !configurationChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reload();
        }
    }

    /**
     * While playing, this stops playback when the display rotation is unchanged since onCreate; a
     * changed rotation leaves playback running. It then saves the list position and clears
     * configurationChanging.
     */
    protected void onPause() {
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                android.view.WindowManager wm = (android.view.WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE);
                android.view.Display display = wm.getDefaultDisplay();

                if (display != null) {
                    int currentRotation = display.getRotation();

                    if (displayRotation == currentRotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                }
            }
        }

        saveListIndex();
        configurationChanging = false;
    }

    /**
     * Saves everything that onCreate restores. The scroll offset is read from the live dialog only
     * while the dialog is showing; otherwise no offset is saved and onCreate falls back to 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",  pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum",  trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stops playback unless this is a configuration change, cancels any track info fetch, and
     * drops the service reference before the superclass call.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null) {
            if (!configurationChanging && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
		audioService = null;
        super.onDestroy();
    }

    /**
     * DIALOG_TRACK_INFO inflates a fresh trackInfoView each time it is created, and OK or cancel
     * clears showingTrackInfo so the dialog is not restored. DIALOG_METADATA is an indeterminate
     * progress dialog whose cancel stops the fetch.
     */
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
                            // removeDialog, not dismiss, also drops the dialog from the set the
                            // activity restores after recreation.
                            removeDialog(DIALOG_METADATA);
						}
					}
				});
				dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Ids for the managed dialogs opened with showDialog and closed with removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA = 3;

    /**
     * Runs on every showDialog. For DIALOG_TRACK_INFO it fills the view from the trackInfo fields;
     * for DIALOG_METADATA it starts a fetch for pendingTrackInfoItem through stream metadata, an
     * asset file or a remote file, and each path ends by showing DIALOG_TRACK_INFO.
     */
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (titleText != null) {
                        // A null or empty title shows a fixed resource string instead.
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }

					{
						// The artist, album, year, stream and description sections all follow one
						// rule: a non-empty value shows heading, divider and text, and anything
						// else hides all three with GONE so they take no space.
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (text != null) {
								text.setText(trackInfoArtist);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
					}

					{
						View heading = trackInfoView.findViewById(R.id.album_heading);
						View line = trackInfoView.findViewById(R.id.album_line);
						TextView text = (TextView)trackInfoView.findViewById(R.id.album_text);

						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (text != null) {
								text.setText(trackInfoAlbum);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
					}

					{
						View heading = trackInfoView.findViewById(R.id.year_heading);
						View line = trackInfoView.findViewById(R.id.year_line);
						TextView text = (TextView)trackInfoView.findViewById(R.id.year_text);

						if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (text != null) {
								text.setText(trackInfoYear);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
					}

					{
						View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View line = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (text != null) {
								text.setText(trackInfoShoutcast);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
					}

					{
						View heading = trackInfoView.findViewById(R.id.description_heading);
						View line = trackInfoView.findViewById(R.id.description_line);
						TextView text = (TextView)trackInfoView.findViewById(R.id.description_text);

						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}

							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}

							if (text != null) {
								text.setText(trackInfoDescription);
								text.setVisibility(View.VISIBLE);

								// The scroll is posted so it runs after the new text has been laid
								// out.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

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

							if (line != null) {
								line.setVisibility(View.GONE);
							}

							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

            case DIALOG_METADATA:
                // A final copy, so the listener and callbacks below keep this item even if
                // pendingTrackInfoItem changes.
                final AudioItem item = pendingTrackInfoItem;

				if (item != null) {
					if (item.source.isStream()) {
						// A stream whose last fetch failed with a recorded error is not fetched
						// again; the dialog opens with empty metadata instead.
						if (isNewHtml(item.path)) {
                            pendingTrackInfoItem = item;

                            // Error codes -1 and -3 record the failing value in lastFailedUrl.
                            // isNewHtml then returns false for that stream, and the next request
                            // shows the dialog with empty metadata instead of fetching again.
                            MetadataTask.MetadataListener metadataListener = new MetadataTask.MetadataListener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    onTrackInfoLoaded(item, metadata);
                                }

                                @Override
                                public void onMetadataError(String html, int errorCode) {
                                    switch (errorCode) {
										case -3:
										case -1:
											lastFailedUrl = html;
										break;
									}
                                }
                            };
                            // The task is kept in trackInfoTask so that the progress dialog's
                            // cancel listener and onDestroy can stop it.
                            MetadataTask metadataTask = new MetadataTask(metadataListener);
							trackInfoTask = metadataTask;

							String path = item.path;

							metadataTask.execute(new String[] {path});
						} else {
                            onTrackInfoLoaded(item, TrackMetadata.empty());
                        }
					} else {
                        pendingTrackInfoItem = item;

                        // One callback serves both the asset task and the remote task. It closes
                        // the progress dialog and opens DIALOG_TRACK_INFO with the artist, album
                        // and year found, or with empty strings when trackInfo is null.
                        TrackInfoCallback callback = new TrackInfoCallback() {
							public void onTrackInfo(TrackInfo trackInfo) {
								removeDialog(DIALOG_METADATA);
                                pendingTrackInfoItem = null;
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
                                trackInfoTask = null;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

						if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

							trackInfoTask = assetInfoTask;

							try {
                                String assetName = item.path;
                                // Assets sit under the playlist folder when one is set: folder
                                // "sounds" and path "a.mp3" give "sounds/a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;

                                if ((folder != null) && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }

                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which leads to the catch below.
                                AssetFileDescriptor afd = getAssets().openFd(assetName);

                                assetInfoTask.execute(new AssetFileDescriptor[] {afd});
							} catch (IOException ex) {
								ex.printStackTrace();
								// On failure the info dialog still opens, showing only the title
								// and description.
								trackInfoTask = null;
                                pendingTrackInfoItem = null;

								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_METADATA);
                                            pendingTrackInfoItem = null;
                                            trackInfoTask = null;

                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
								}
							}
						} else {
                            RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(callback);

                            trackInfoTask = remoteInfoTask;

							String path = item.path;

							remoteInfoTask.execute(new String[] {path});
						}
					}
				} else {
					// With no pending item, the progress dialog is removed and a toast says the
					// info could not be fetched.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_METADATA);
								Toast.makeText(Audio414451.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row index, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with telephony, the same condition
			// setAsSound enforces.
			if (ringtoneMenuEnabled && hasTelephony()) {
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
     * Dispatches on the group id, with the item id as the row index. An item id of -1, or an
     * unknown group, goes to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();

        if (menuItemIndex != -1) {
            int group = item.getGroupId();

            switch (group) {
                case 14:
                case 15:
                    // play
                    playTrack(menuItemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 12:
                    // download
                    if (playlist != null) {
                        // Downloads only cacheable non-stream items, directly through the bound
                        // cache service or, when it is not bound, through a DOWNLOAD intent with
                        // auto-play off.
                        AudioItem audioItem = playlist.getItem(menuItemIndex);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.path);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", audioItem.path);
                                intent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                            return true;
                        }
                    }

                    return true;

                case 11:
                    // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isStream()) {
                            // A pending play intent for this row, carrying the playlist id, the
                            // manager's action prefix, the title and a pending load intent, is
                            // handed to the cache service with the download, either through
                            // startDownload or as the AUTOPLAY_INTENT extra.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev656972.app844459.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", menuItemIndex);
                            playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_MANAGER_PREFIX", Audio414451_PlaylistManager.getActionPrefix());

                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Audio414451_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // Each PendingIntent gets its own request code from IdGenerator, so it
                            // is not merged with an earlier one built from an equal intent.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                            playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                            if (pendingPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.path, false, true, pendingPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", audioItem.path);
                                    intent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }

                    return true;

                case 13:
                    // stop download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.path);
                            return true;
                        }
                    }

                    return true;

                case 19:
                    // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.path);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", audioItem.path);
                                startService(intent);
                            }
                        }

                        return true;
                    }

                    return true;

                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);

                        if (audioItem != null) {
							boolean isStream = audioItem.source.isStream();

                            // onPrepareDialog picks up pendingTrackInfoItem and starts the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_METADATA);
                        }
                    }

                    return true;

                case 16:
                    // pause
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(menuItemIndex)) {
                        audioService.playbackMode = 1;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }

                    return true;

                case 17:
                    // stop
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(menuItemIndex)) {
                        audioService.playbackMode = 1;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }

                    return true;

                case 18:
                    // restart
                    if ((audioService != null) && (playlist != null)) {
						boolean needRefresh = false;

                        // Restart rewinds the service only when it is on this playlist and the row
                        // is playable; either way the stored progress for the row's path is set to
                        // 0 when the cache service is bound.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(menuItemIndex)) {
                            audioService.playbackMode = 1;
                            audioService.setAutoPlay(false);
                            audioService.rewindToStart();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getPathAt(menuItemIndex), 0);
                            }

                            needRefresh = true;
						} else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getPathAt(menuItemIndex), 0);
                                needRefresh = true;
                            }
                        }

                        if (needRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
						}
					}

                    return true;

                case 1:
                    // ringtone
                    if (ringtoneMenuEnabled) {
                        // Without the write-settings grant, the user is first sent to the system
                        // screen, and onActivityResult then continues with the storage permission
                        // check.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, menuItemIndex);
                        } else {
                            showWriteSettingsPermissionDialog(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, menuItemIndex);
                        }

                        return true;
                    }
                    break;

                case 2:
                    // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_SOUND, menuItemIndex);
                        } else {
                            showWriteSettingsPermissionDialog(REQUEST_WRITE_EXTERNAL_STORAGE_SOUND, menuItemIndex);
                        }

                        return true;
                    }
                    break;

                case 3:
                    // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, menuItemIndex);
                        } else {
                            showWriteSettingsPermissionDialog(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, menuItemIndex);
                        }

                        return true;
                    }
                    break;

                case 4:
                    // share
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);

                            if (audioItem != null) {
                                // A row share uses describeTrack; an empty result falls back to
                                // the app name.
                                String msg = describeTrack(audioItem);

                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppColors.getAppName(this, toolbarColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

	/**
	 * Inflates the menu, shows or removes the share item, and binds or removes the refresh item
	 * depending on needRefreshAction.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
					item.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. progressWhenActionReady replays
        // a showRefreshAction call that was made before this menu item existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the repeat submenu item that matches the stored mode; OFF keeps the default item id.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(itemId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Returns true for items handled here; the rest go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the list, so
				// updateAdapter can scroll back to it.
				saveListIndex();
				requestPlaylistExpansion();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
					processed = false;
				}
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
					processed = false;
				}
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
					processed = false;
				}
                break;

            case R.id.share:
                // The share text prefers the service's track title and current path when it has a
                // track, then the playlist's current item through describeTrack, and finally the
                // app name. A title equal to the no_track string is ignored.
                String songName = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();

                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        songName = getString(R.string.listening_to, trackTitle);
                    }

					AudioItem currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && currentItem.hasPath()) {
						if (songName.length() > 0) {
							songName += " ";
                        }

						songName += currentItem.path;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem audioItem = playlist.getCurrent();

					songName = describeTrack(audioItem);
				}

				if (songName.length() == 0) {
					songName = getString(R.string.listening_to, AppColors.getAppName(this, toolbarColor));
				}

				Intent sendIntent = new Intent();

				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, songName);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
                break;

            default:
                processed = false;
                break;
        }

        if (!processed) {
            // Items not handled here, including repeat items when there is no playlist, are passed
            // to the superclass.
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * Player buttons send intents to the service when it is bound. Prev and next move the local
     * playlist index instead when the service is not playing this playlist.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
					// Start the service with its play action
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // The service is given this playlist before the play intent, which names the
                    // playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playbackMode = 1;

                    int currentVersion = playlist != null ? playlist.getCurrentIndex() : 0;

                    playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", currentVersion);
                    playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
					return;
                } else if (playlist != null) {
                    playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();

					}
					return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					return;
				}
            } else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
                    } else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
                    return;
				}
            } else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// counts as on.
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				}

				return;
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                        return;
                }

                return;
            }
        }
    }

    @Override
    public void onItemClick(final int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Only REQUEST_WRITE_SETTINGS is handled here. The grant is read from canWriteSettings rather
	 * than from the result code.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                //Handle the request code associated with WRITE_SETTINGS
                if (canWriteSettings()) {
                    // The stored request continues only while both of its parts are still set.
                    if ((permissionRequestType != -1) && (permissionItemIndex != -1)) {
                        setRingtoneWithPermission(permissionRequestType, permissionItemIndex);
                    }
                } else {
                    permissionRequestType = -1;
                    permissionItemIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed () {
        super.onBackPressed();
    }

    /**
     * One listener handles both buttons, so it must switch on the button id; the cancel listener
     * covers dismissal with the back key.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveButtonListener)
                .setNegativeButton(android.R.string.cancel, positiveButtonListener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Maps each request code to its RingtoneManager type and sets the sound only when the first
     * result is a grant. The pending request is cleared in every case, including codes passed to
     * the superclass.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestType = -1;
        permissionItemIndex = -1;
    }

    /**
     * Runs during a configuration change before onDestroy, so this instance's onDestroy keeps
     * playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
}
