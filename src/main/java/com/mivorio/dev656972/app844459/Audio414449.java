/*
 * Shows a resource-defined audio playlist in a RecyclerView and controls playback through a bound
 * playback service, with downloads handled by a bound AudioCacheService and sound assignment by
 * SetRingtoneService. onCreate either builds the playlist directly from resource arrays or asks
 * Audio414449_PlaylistManager to load it from a JSON file. The manager's local broadcasts, handled
 * by PlaylistManagerReceiver, then replace the playlist, sync it into the service and refresh the
 * adapter. onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them. Once both services are connected, AudioCacheSyncTask reconciles cache entries
 * with the files on disk and with the player state, while repeat and shuffle modes are kept in one
 * SharedPreferences file.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

public class Audio414449 extends MivorioActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
  /**
   * The list of tracks. Its adapter is a PlaylistAdapter created or updated by refreshAdapter, and
   * several handlers cast getAdapter() to that type or call notifyDataSetChanged on it after
   * changing playlist or cache state.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Set from the binder in playbackConnection and cleared only in onDestroy. It stays null until
   * the bind completes, so most handlers check it first and fall back to local playlist changes or
   * pending autoplay fields.
   */
  private AudioService audioService;
  /**
   * Set in cacheConnection. When it is null, the download and delete actions start
   * AudioCacheService with intents that carry the same data instead of calling it directly.
   */
  private AudioCacheService cacheService;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * The playlist shown and played. Manager broadcasts replace it, and onServiceConnected swaps in
   * the service's own instance when both describe the same playlist, so the activity and the
   * service then share one current index.
   */
  private Playlist playlist;

  /**
   * True while the track-info dialog is open. It is saved in the bundle, is cleared by the
   * dialog's OK and cancel listeners, and makes onCreate request a playlist load with a maximum
   * age of 0.
   */
  boolean showingTrackInfo;

  private View trackInfoView;

  // State variables saved in the bundle
  AudioItem pendingItem;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoAlbum;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the info dialog. onSaveInstanceState reads it from the live
   * ScrollView, and onPrepareDialog restores it through a posted scroll.
   */
  int trackInfoScrollY;
  /**
   * URL of the live stream whose last metadata request reported code -3 or -1. isNewLastBad then
   * makes the next request for that same URL show empty info without fetching. Being volatile, a
   * write made on one thread is seen by reads on another.
   */
  volatile String lastFailedUrl;
  /**
   * The running track-info or metadata task. The progress dialog's cancel listener and onDestroy
   * cancel it, and the completion paths set it back to null.
   */
  TrackInfoTask currentTask;
  private boolean serviceBound = false;

  private static boolean sInfoShown = true;

  /**
   * Action code (1 ringtone, 2 notification, 3 alarm) of a sound assignment waiting for a
   * permission; -1 means none is pending. pendingTrackIndex holds its track, and both are reset
   * once a permission flow ends.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Autoplay requests that arrive before the service is bound. pendingAutoPlayTrack comes from the
   * AutoPlayTrack intent extra or from playTrack, and onServiceConnected or refreshAdapter consume
   * it and reset it to -1.
   */
  private boolean pendingAutoPlay;
  private int pendingAutoPlayTrack = -1;

  /**
   * Player type read from PodcastPreferences on each onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;

  /**
   * One toast shared by setRepeatMode and setShuffleMode; each message replaces the text of that
   * same toast before it is shown again.
   */
  private Toast toast = null;

  /**
   * Static, so every instance of this activity shares it; isParentReachable asks it about this
   * activity.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * -1 means the theme has not been resolved yet; onCreate resolves it once, and the share
   * fallbacks read the app label with it.
   */
  int themeId = -1;

  /**
   * Last text given to setStatusText, saved in the bundle so onCreate can put it back into the
   * title view.
   */
  private String statusText;
  private TextView trackTitleView;
  private CacheStatus cacheStatus;
  /**
   * Set when showRefreshAction runs before the refresh menu item exists; onCreateOptionsMenu then
   * shows the progress state on the new item. It is saved in the bundle.
   */
  private boolean startProgressWhenReady;
  private TextView currentTimeView;
  private SeekBar seekBar;

  /**
   * Whether the track arrays need expansion by the playlist manager. If so, the playlist is loaded
   * through the manager, saved in onStop and a refresh action is offered.
   */
  private boolean playlistExpandable;
  private boolean needRefresh;

  /**
   * Null whenever onCreateOptionsMenu removed the refresh item, so showRefreshAction and
   * hideRefreshAction fall back to the startProgressWhenReady flag.
   */
  private MenuItem refreshMenuItem;

  private int unsetValueA = -536870913;
  private int unsetValueB = -536870913;
  /**
   * Updated from onToolbarSwatchReady, except when it reports -1.
   */
  private int toolbarColor;

  /**
   * True from the moment onStart requests the playback bind until onStop unbinds, so onStart does
   * not bind twice and onStop only unbinds a connection it made.
   */
  private boolean serviceStarted = false;

  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = false;
  private boolean shareMenuEnabled = false;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. On a configuration
   * change the order is onPause, onStop, retain, onDestroy, so onDestroy sees true and leaves
   * playback running; on a real exit it sees false and stops the track.
   */
  private boolean retainedInstance;
  private boolean blinkVisible = false;
  /**
   * Created while the activity is being constructed on the main thread, so runnables posted to it
   * run there and can touch views and dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation seen in onCreate. onPause compares the current rotation with it to tell a
   * rotation from the user leaving.
   */
  private int displayRotation = -1;

  /**
   * Ids passed to showDialog and removeDialog; onCreateDialog builds each one and onPrepareDialog
   * fills it in.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  private AudioCacheSyncTask cacheSyncTask;
  /** The sync pass reads both services, so it starts once both are connected. */
  private void startCacheSync() {
    // Both service connections call this, so whichever connects second starts the pass. The null
    // check keeps a second pass from starting until onStop cancels and clears the task.
    if (serviceBound && cacheBound && cacheSyncTask == null) {
      cacheSyncTask = new AudioCacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }
  /**
   * cacheBound is true while the cache connection is up; cacheBindRequested records that onStart
   * asked for that bind, so onStop unbinds only then.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;

  @Override
  public final void onItemClick(int position) {
    // Negative positions carry no item and are ignored; any other position is handed to playTrack.
    if (position < 0) {
      return;
    }
    playTrack(position);
    analyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem song = playlist.getItem(position);
        if (song != null) {
          menu.setHeaderTitle(song.title);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isVoiceCapable()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio414449_activity_title); }
  @Override protected String getActivityTypeForAnalytics() { return "Soundboard"; }
  @Override protected boolean getHandleCustomWindowColor() { return false; }
  @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
  @Override protected boolean isDetailActivity() { return false; }
  @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
  @Override protected boolean isToolbarEnabled() { return true; }

  /**
   * Yields "soundboard_event" from the lowercased activity type.
   */
  private static String analyticsEventName() {
    return "Soundboard".toLowerCase() + "_event";
  }

  /**
   * Reformats the track title, album, etc. including all available information.
   */
  private String describeItem(AudioItem item) {
    StringBuilder desc = new StringBuilder();
    if (item != null) {
      String title = item.title;

      // If title exists, append artist, album and year
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveYear = (year != null) && (year.length() > 0);
        // With a title, whatever artist, album and year exist go in parentheses, joined by ", ".
        // For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)";
        // with none of the three it is just "Song".
        if (haveArtist || haveAlbum || haveYear) {
          desc.append(title);
          desc.append(" (");

          if (haveArtist) {
            desc.append(artist);
            if (haveAlbum) {
              desc.append(", ").append(album);
            }
            if (haveYear) {
              desc.append(", ").append(year);
            }
          } else if (haveAlbum) {
            desc.append(album);
            if (haveYear) {
              desc.append(", ").append(year);
            }
          } else if (haveYear) {
            desc.append(year);
          }
          desc.append(")");
        } else {
          desc.append(title);
        }

        // For URL items, append the URL. This is expected to be last.
        if (item.isUrl()) {
          if (desc.length() > 0) {
            desc.append(" ");
          }
          desc.append(item.uri);
        }
      } else {
        // If title not included, the URL will be. Use that as the description.
        String url = item.uri;
        if ((url != null) && (url.length() > 0)) {
          desc.append(item.uri);
        }
      }
    }
    // The built text is passed as the format argument of the listening_to string, so the result is
    // that resource with the description inserted.
    String message = getString(R.string.listening_to, desc.toString());
    return message;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      if (view.getId() == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          Intent intent = new Intent(this, audioService.getClass()).setAction(audioService.getActionPlay());
          // With no playlist, track 0 is requested.
          int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
          startService(intent);
          analyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (view.getId() == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(this, audioService.getClass()).setAction(audioService.getActionPause());
          startService(intent);
        }
      } else if (view.getId() == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(this, audioService.getClass()).setAction(audioService.getActionStop());
          startService(intent);
        }
      } else if (view.getId() == R.id.prev) {
        if (isServiceOnCurrentPlaylist()) {
          Intent intent = new Intent(this, audioService.getClass()).setAction(audioService.getActionPrevious());
          startService(intent);
        } else if (playlist != null) {
          playlist.moveToPrevious();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (view.getId() == R.id.next) {
        if (isServiceOnCurrentPlaylist()) {
          Intent intent = new Intent(this, audioService.getClass()).setAction(audioService.getActionNext());
          startService(intent);
        } else if (playlist != null) {
          playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (view.getId() == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int msgId;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          msgId = R.string.audio_shuffle_is_on;
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          msgId = R.string.audio_shuffle_is_off;
        }
        setShuffleMode(shuffleMode, getString(msgId));
      } else if (view.getId() == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each step
        // shows a toast naming the new mode.
        switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Info is fetched in onPrepareDialog, which reads pendingItem, so the item has to be stored
    // before showDialog runs.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem song = playlist.getItem(position);
        if (song != null) {
          song.trackType.isLiveStream();
          pendingItem = song;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      return true;
    }
    boolean trackEvent = false;
    switch (groupId) {
    case 1:
      if (ringtoneEnabled) {
        // Settings writes need a separate system grant on API 23 and up. Without it the user is
        // sent through requestWriteSettingsPermission, and onActivityResult resumes the assignment
        // from the pending fields.
        if (canWriteSettings()) {
          saveWithPermission(1, position);
        } else {
          requestWriteSettingsPermission(1, position);
        }
        return true;
      }
      break;
    case 2:
      if (notificationEnabled) {
        if (canWriteSettings()) {
          saveWithPermission(2, position);
        } else {
          requestWriteSettingsPermission(2, position);
        }
        return true;
      }
      break;
    case 3:
      if (alarmEnabled) {
        if (canWriteSettings()) {
          saveWithPermission(3, position);
        } else {
          requestWriteSettingsPermission(3, position);
        }
        return true;
      }
      break;
    case 4:
      if (shareEnabled) {
        Intent shareIntent = null;
        if (playlist != null) {
          AudioItem song = playlist.getItem(position);
          if (song != null) {
            String description = describeItem(song);
            if (description.length() == 0) {
              description = getString(R.string.listening_to, AppColors.getLabel(this, themeId));
            }
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", description);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
          return true;
        }
      }
      break;
    case 11:
      if (playlist != null) {
        AudioItem song = playlist.getItem(position);
        // Only cacheable files that are not live streams can be downloaded.
        if (song != null && song.isCacheable() && !song.trackType.isLiveStream()) {
          // Each PendingIntent gets a fresh request code from RequestCodes.next. PendingIntent
          // matching ignores extras, so reusing a code with flag 0 would hand back the existing
          // intent with another track's extras.
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = playlist;
          String title = song.title;
          Intent playIntent = new Intent("com.mivorio.dev656972.app844459.audio.action.PLAY", null, this,
              AudioService.class);
          playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_MANAGER_PREFIX",
              Audio414449_PlaylistManager.getPrefix());
          if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TITLE", title);
          }
          // The playlist load request is wrapped as a PendingIntent inside the play intent, which
          // lets the receiver of the play intent ask the manager to reload
          // Audio414449_playlist.json.
          Intent loadIntent = Audio414449_PlaylistManager.getLoadIntent(this, "Audio414449_playlist.json");
          playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          // Once the download finishes, the cache service is given this intent to fire, which
          // starts AudioService playing this position of this playlist.
          PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (autoplayIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
          // A bound cache service is called directly; otherwise a DOWNLOAD intent with the URI,
          // the autoplay flag and the same PendingIntent starts AudioCacheService.
          if (cacheService != null) {
            cacheService.downloadAndPlay(song.uri, false, true, autoplayIntent);
          } else {
            Intent downloadIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", song.uri);
            downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", true);
            downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY_INTENT", autoplayIntent);
            startService(downloadIntent);
          }
          trackEvent = true;
        }
      }
      break;
    case 12:
      if (playlist != null) {
        AudioItem song = playlist.getItem(position);
        if (song != null && song.isCacheable() && !song.trackType.isLiveStream()) {
          if (cacheService != null) {
            cacheService.startDownload(song.uri);
            return true;
          }
          Intent downloadIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", song.uri);
          downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", false);
          startService(downloadIntent);
          return true;
        }
      }
      break;
    case 13:
      if (playlist != null && cacheService != null) {
        AudioItem song = playlist.getItem(position);
        if (song != null) {
          cacheService.cancelDownload(song.uri);
          return true;
        }
      }
      break;
    case 14:
    case 15:
      playTrack(position);
      trackEvent = true;
      break;
    case 16:
      // Pause and stop act only when the service holds this playlist and this row is the current
      // track; autoresume is turned off first.
      if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        audioService.playerType = 1;
        audioService.setAutoResume(false);
        startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
        return true;
      }
      break;
    case 17:
      if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        audioService.playerType = 1;
        audioService.setAutoResume(false);
        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
        return true;
      }
      break;
    case 18:
      // For the current track of the playing playlist the player is released before the cache
      // entry is reset; for any other track only the cache entry is reset, and that needs the
      // cache service. The list redraws after either change.
      if (audioService != null && playlist != null) {
        boolean changed = false;
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 1;
          audioService.setAutoResume(false);
          audioService.releasePlayer();
          if (cacheService != null) {
            cacheService.resetItem(playlist.getItemKey(position), 0);
          }
          changed = true;
        } else if (cacheService != null) {
          cacheService.resetItem(playlist.getItemKey(position), 0);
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
      break;
    case 19:
      if (playlist != null) {
        AudioItem song = playlist.getItem(position);
        if (song != null) {
          if (cacheService != null) {
            cacheService.deleteDownload(song.uri);
            return true;
          }
          Intent deleteIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", song.uri);
          startService(deleteIntent);
          return true;
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    // Only the play and download-and-play actions set trackEvent.
    if (trackEvent) {
      analyticsEventName();
      getActivityTitleForAnalytics();
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio414449_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean needMetadata = false;
    if (themeId == -1) {
      themeId = AppColors.resolveThemeId(this);
    }

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pendingItem means an info fetch was under way when the state was saved.
      needMetadata = (pendingItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;

    if (!Audio414449_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio414449_track_types, R.array.Audio414449_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms; this is the MAX_AGE_MILLISECS value sent with the
        // load request.
        long maxAge = 24 * 60 * 60 * 1000; //1 day in ms
        // When the info dialog is showing or pending, 0 is sent as the maximum age instead.
        if (showingTrackInfo || needMetadata) {
          maxAge = 0;
        }
        Intent loadIntent = new Intent("com.mivorio.dev656972.app844459.Audio414449.PlaylistManager.action.LOAD",
            null, this, Audio414449_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414449_playlist.json");
        loadIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The concatenation yields "Audio414449/playlist_844459_656972_414449"; expandPlaylist
        // builds the same path.
        expander.path ="Audio414449/playlist_" + 844459 + "_" + 656972 +
            "_" + 414449;
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio414449_track_files,
            R.array.Audio414449_track_titles, R.array.Audio414449_track_descriptions, R.array.Audio414449_track_types);
        // The resource-built playlist takes the stored shuffle and repeat modes and this class
        // name as owner before build, and refreshAdapter then shows it.
        resourceExpander.type = Playlist.PlaylistType.MANUAL;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        boolean expandable = Playlist.isExpandable(this, R.array.Audio414449_track_types, R.array.Audio414449_track_files);
        playlistExpandable = expandable;
        needRefresh = expandable;
      }
      if (Audio414449_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The starting rotation is recorded for onPause's comparison.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog eventDialog = null;
    switch (id) {
    case DIALOG_TRACK_INFO:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      eventDialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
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
    case DIALOG_GETTING_TRACK_INFO:
      ProgressDialog progress = new ProgressDialog(this);
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
            pendingItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      });

      eventDialog = progress;
      break;
    default:
      eventDialog = super.onCreateDialog(id);
      break;
    }

    return eventDialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);
    if (shareMenuEnabled) {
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
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    boolean onCreateOptionsMenuSuper = super.onCreateOptionsMenu(inflater, menu, false);
    return onCreateOptionsMenuSuper;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    if (audioService != null) {
      if (!retainedInstance) {
        if (audioService.isPlaying()) {
          Intent intent = new Intent(this, audioService.getClass()).setAction(audioService.getActionStop());
          startService(intent);
        }
      }
    }
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only screens with an expandable playlist refresh the ads on restart.
    if (playlistExpandable) {
      AdManager.refresh();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.shuffle_mode_on:
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        handled = true;
      }
      break;
    case R.id.shuffle_mode_off:
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      saveListIndex();
      expandPlaylist();
      analyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.stop:
      if (audioService != null) {
        Intent intent = new Intent(this, audioService.getClass()).setAction(audioService.getActionStop());
        startService(intent);
      }
      handled = true;
      break;
    case R.id.share:
      {
        String description = "";
        if ((audioService != null) && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          // The service's placeholder text for no track is not shared.
          if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
            description = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          // For URL items the stream URL is appended after a space.
          if ((currentItem != null) && currentItem.isUrl()) {
            if (description.length() > 0) {
              description += " ";
            }
            description += currentItem.uri;
          }
        } else if ((playlist != null && playlist.getCurrentIndex() != -1)) {
          description = describeItem(playlist.getCurrentItem());
        }
        if (description.length() == 0) {
          description = getString(R.string.listening_to,
              AppColors.getLabel(this, themeId));
        }
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", description);

        startActivity(shareIntent);
        handled = true;
      }
      break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        handled = true;
      }
    }
    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();

    if (audioService != null) {
      if (audioService.isPlaying()) {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
          int newRotation = display.getRotation();
          if (displayRotation == newRotation) {
            Intent intent = new Intent(this, audioService.getClass()).setAction(audioService.getActionStop());
            startService(intent);
          }
        }
      }
    }
    saveListIndex();
    retainedInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          // An empty or missing title shows the track_has_no_title text instead.
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            title.setText(trackInfoTitle);
          } else {
            title.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artist != null) {
            artist.setText(trackInfoArtist);
            artist.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artist != null) {
            artist.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (album != null) {
            album.setText(trackInfoAlbum);
            album.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (album != null) {
            album.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (year != null) {
            year.setText(trackInfoYear);
            year.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (year != null) {
            year.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcast != null) {
            shoutcast.setText(trackInfoShoutcast);
            shoutcast.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcast != null) {
            shoutcast.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (description != null) {
            description.setText(trackInfoDescription);
            description.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              //post is needed here because the layout may not have been done yet.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (description != null) {
            description.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Kept final so the callbacks below can still read the item after pendingItem changes.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.trackType.isLiveStream()) {   //stream
          // A live stream's metadata is fetched only if its URL is not the one that last failed. A
          // stream recorded in lastFailedUrl goes straight to the empty-info dialog.
          if (isNewLastBad(item.uri)) {
            pendingItem = item;
            TrackMetadataTask.Listener listener = new TrackMetadataTask.Listener() {
              @Override
              public void onMetadata(TrackMetadata metadata) {
                showTrackInfo(item, metadata);
              }

              @Override
              public void onError(String url, int responseCode) {
                // Only response codes -3 and -1 mark the URL, and isNewLastBad then skips it next
                // time.
                if (responseCode == -3 || responseCode == -1) {
                  lastFailedUrl = url;
                }
              }
            };
            TrackMetadataTask metadataTask = new TrackMetadataTask(listener);
            // Stored before execute so a cancel from the progress dialog can reach the task.
            currentTask = metadataTask;
            metadataTask.execute(item.uri);
          } else {
            showTrackInfo(item, TrackMetadata.empty());
          }
        } else {
          pendingItem = item;
          // The callback takes the title and description from the playlist item and artist, album
          // and year from the fetched info, using empty strings when info is null, then replaces
          // the progress dialog with the info dialog.
          TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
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
              currentTask = null;
              showDialog(DIALOG_TRACK_INFO);
            }
          };
          AssetFileDescriptor afd;
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            currentTask = task;
            try {
              String itemText = item.uri;
              // The asset path is the playlist folder joined to the item URI. For example, folder
              // "sounds" and URI "a.mp3" give "sounds/a.mp3", and a null or empty folder gives
              // "a.mp3".
              String folderPath = (playlist != null) ? playlist.folder : null;
              String filePath;
              if ((folderPath == null) || ("".equals(folderPath))) {
                filePath = itemText;
              } else {
                filePath = folderPath + "/" + itemText;
              }
                afd = getAssets().openFd(filePath);
            } catch (IOException e) {
              // If the asset cannot be opened, a posted runnable shows the info dialog with only
              // the title and description.
              e.printStackTrace();
              currentTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    pendingItem = null;
                    currentTask = null;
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
              // Returning here keeps task.execute from running without an opened descriptor.
              return;
            }
            task.execute(afd);
          } else {
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
            currentTask = task;
            task.execute(item.uri);
          }
        }
      } else {
        // With no pending item, the progress dialog is removed and a toast explains that no info
        // could be read.
        if (handler != null) {
          handler.post(new Runnable() {
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              Toast.makeText(Audio414449.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int selectId = R.id.repeat_mode_off;
        switch (repeatMode) {
        case ONE_TRACK:
          selectId = R.id.repeat_mode_single;
          break;

        case ALL_TRACKS:
          selectId = R.id.repeat_mode_all;
          break;

        default:
          break;
        }
        MenuItem selectedItem = subMenu.findItem(selectId);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    Object retained = super.onRetainCustomNonConfigurationInstance();
    return retained;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Saved only when a fetch is pending; onCreate treats its presence as an unfinished fetch.
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastFailedUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The live scroll offset is read only while the info dialog is showing; otherwise the saved
    // value is left out and onCreate restores 0.
    if (showingTrackInfo && (trackInfoView != null)) {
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

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    streamType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceStarted) {
      serviceStarted = true;
      Intent intent = new Intent("com.mivorio.dev656972.app844459.soundboard.action.START", null, this,
          SoundboardService.class);
      intent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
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
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev656972.app844459.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.Audio414449.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev656972.app844459.Audio414449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev656972.app844459.Audio414449.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev656972.app844459.Audio414449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev656972.app844459.Audio414449.PlaylistManager.broadcast.ERROR");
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

    if (playlistExpandable && !Audio414449_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceStarted) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceStarted = false;
    }
    if (cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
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
    // setStatusText and the position handler look these views up again when needed.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
    if (rgb != -1) {
      toolbarColor = rgb;
    }
  }

  @Override
  protected void onUserLeaveHint() {
    if (audioService != null) {
      if (!retainedInstance) {
        if (audioService.isPlaying()) {
          Intent intent = new Intent(this, audioService.getClass()).setAction(audioService.getActionStop());
          startService(intent);
        }
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private final ServiceConnection playbackConnection = new ServiceConnection() {
    // If the service has no playlist or an empty one, it gets this one. If it already holds the
    // same playlist, the activity adopts the service's instance and rebinds the adapter so both
    // share its index. A pending autoplay track, or track 0 when only pendingAutoPlay is set, is
    // then played.
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioService = (AudioService)serviceBinder.serviceRef.get();
      serviceBound = true;
      startCacheSync();
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setAutoResume(false);
        } else {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 1;
            audioService.setAutoResume(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        if (pendingAutoPlayTrack >= 0) {
          playTrack(pendingAutoPlayTrack);
          pendingAutoPlayTrack = -1;
          pendingAutoPlay = false;
        } else {
          if (pendingAutoPlay) {
            playTrack(0);
            pendingAutoPlay = false;
          }
        }
      }
    }

    // Only the bound flag is cleared; audioService keeps its last value.
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    // The shared cache file is set before the per-activity file Audio414449_cache.dat is merged
    // into it and deleted; the sync pass then starts if the playback service is also connected.
    public void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      cacheService.setSharedCacheFile("audio_cache.dat");
      cacheService.mergeAndDeleteFile("Audio414449_cache.dat");
      startCacheSync();
    }

    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheStatus = null;
    }
  };

  // Toggles the visibility of the current time text
  private final RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
    @Override
    public void run() {
      // Each run shows the view when blinkVisible is true and hides it otherwise, then flips the
      // flag, so repeated runs make the current time blink.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Updates the seek bar and time text once per second while playing
  private final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Reads the position, shows 0:00 when the service reports -1, and posts itself again after
      // 1000 ms only while the service is playing, so updates stop once playback ends.
      if (audioService != null) {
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
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Broadcasts are ignored unless the service is on this playlist. STATE_CHANGED redraws the
     * list, POSITION_CHANGED moves the seek bar and time text, and ERROR shows the message as
     * status text.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isServiceOnCurrentPlaylist()) {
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
        if (seekBar == null) {
          seekBar = (SeekBar) findViewById(R.id.seek_bar);
        }
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev656972.app844459.extra.SEEK_POSITION", 0);
          // audioService is non-null here because isServiceOnCurrentPlaylist already checked it;
          // the maximum is reset to the duration on each update.
          seekBar.setMax(audioService.getDuration());
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev656972.app844459.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev656972.app844459.extra.ERROR_MESSAGE");
        if (message != null) {
          setStatusText(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev656972.app844459.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev656972.app844459.Audio414449.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the playlist is replaced, because the comparison needs the old
        // playlist. A service with no playlist also counts as current.
        boolean playerIsCurrent = false;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          playerIsCurrent = true;
        }
        // The stored modes are copied onto the new playlist so a reload keeps the user's repeat
        // and shuffle choice.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio414449_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncAudioData(playlist);
          refreshAdapter();
          // A loaded playlist is written back at once. An expanded one is not, because
          // expandPlaylist asks the manager to save after expanding.
          savePlaylist();
          if (playerIsCurrent) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      } else if ("com.mivorio.dev656972.app844459.Audio414449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev656972.app844459.Audio414449.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playerIsCurrent = false;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          playerIsCurrent = true;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio414449_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncAudioData(playlist);
          refreshAdapter();
          if (playerIsCurrent) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        hideRefreshAction();
      } else if ("com.mivorio.dev656972.app844459.Audio414449.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev656972.app844459.Audio414449.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch(status) {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            hideRefreshAction();
            break;
          default:
            break;
          }
        }
      }
      return;
    }
  }

  /**
   * The playlist index is set here so that the play intent's TRACK_INDEX and the playlist's
   * current index agree.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    // The playlist index is set even when the adapter has no item at this position. Playback
    // starts only for an existing item, once the service is connected.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(position);
    }
    if (item != null) {
      if (audioService == null) {
        pendingAutoPlayTrack = position; // played by onServiceConnected once onStart's bind connects
      } else {
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", position);
        startService(intent);
        trackTitleView = null;
        // If the binding was dropped, the service is bound again with the same play intent.
        if (!serviceBound) {
          serviceStarted = true;
          bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }
  }

  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    // Task and pending item are cleared at once, and the dialog work is posted to the main thread.
    // With real metadata the title gets the stream title after two line separators, and
    // trackInfoShoutcast gets status, listener, peak, maximum and bitrate lines. Otherwise only
    // the item title is shown. Artist, album and year stay empty for streams.
    currentTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          // TrackMetadata.empty() is compared by reference, so only that exact instance counts as
          // having no metadata.
          if (metadata != null && metadata != TrackMetadata.empty()) {
            String endLine = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (metadata.getTitle().length() > 0) {
              trackInfoTitle += endLine + endLine + metadata.getTitle();
            }
            // Any non-zero online value selects the online status text.
            String statusDesc = getString((metadata.online != 0)
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline);
            trackInfoShoutcast = statusDesc + endLine +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + endLine +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endLine +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + endLine +
                getString(R.string.metadata_bitrate, metadata.bitrate);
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
          isNewLastBad(item.uri);
        }
      });
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The mode goes to the service, then the playlist, then the REPEAT_MODE preference through a
    // synchronous commit, so getRepeatMode returns it straight away. A toast appears only for a
    // non-empty message, and the options menu passes null.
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

  /** As setRepeatMode: the service, the playlist and the stored SHUFFLE_MODE take the mode. */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (audioService != null) {
      audioService.setShuffleMode(shuffleMode);
    }
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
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

  private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
    .setMessage(msg)
    .setPositiveButton(android.R.string.ok, okListener)
    .setNegativeButton(android.R.string.cancel, okListener)
    .setOnCancelListener(cancelListener)
    .create()
    .show();
  }

  private boolean cacheFileExists(String fileName) {
    // False whenever there is no cache service or no file name; otherwise the path from the cache
    // service is checked on disk.
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  private boolean isNewLastBad(String url) {
    // True for a non-null URL other than lastFailedUrl. For example, with lastFailedUrl "x", "x"
    // gives false and "y" gives true; a null URL gives false.
    return (url != null) && !url.equals(lastFailedUrl);
  }

  private Playlist.RepeatMode getRepeatMode() {
    // The preference default is the name "OFF", so a missing value becomes OFF. A stored string
    // that is not a RepeatMode name makes valueOf throw, and the playlist and service fallbacks
    // apply only when the preferences object is null.
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null) {
      String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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

  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", MODE_PRIVATE);
    // Read back as getRepeatMode does; with no stored value, SEQUENTIAL is used.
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

  private void setStatusText(String text) {
    // The text is kept in statusText for the bundle, and the title view is looked up again after
    // onStop clears it.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    // The time view is found once and cached; blinkTask uses the same field.
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private boolean canWriteSettings() {
    // Below API 23 no separate grant exists, so the result is true.
    boolean canWrite = true;
    if (android.os.Build.VERSION.SDK_INT >= 23){
      canWrite = android.provider.Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private boolean isVoiceCapable() {
    // A missing telephony manager counts as voice capable; only PHONE_TYPE_NONE returns false.
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    // The pending action and track are stored so onActivityResult can resume. OK opens the system
    // screen for changing settings for this package with request code 50; cancel or dismissal
    // clears the pending fields.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case Dialog.BUTTON_POSITIVE:
          Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:" + "com.mivorio.dev656972.app844459"));
          startActivityForResult(intent, 50);
          break;

        case Dialog.BUTTON_NEGATIVE:
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
    },
    new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  private void setAsSound(int trackIndex, int ringtoneType) {
    // Requires mounted external storage, a valid index and a track that is not a live stream. A
    // ringtone also needs voice capability, while notification and alarm sounds do not. The item,
    // the playlist folder and the sound type go to SetRingtoneService, whose result broadcasts
    // SetRingtoneReceiver receives.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem song = null;
        if (playlist.isValidIndex(trackIndex)) {
          song = playlist.getItem(trackIndex);
        }
        if (song != null) {
          if (song.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else if (isVoiceCapable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
            Intent setIntent = new Intent(this, SetRingtoneService.class);
            setIntent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_ITEM", song);
            setIntent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setIntent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setIntent);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  private void saveWithPermission(int requestCode, int trackIndex) {
    // Storage permission is the second step after the settings grant. The action code 1 to 3
    // doubles as the permission request code, so onRequestPermissionsResult can map the answer
    // back to the sound type. A rationale dialog comes first when the platform asks for one, and
    // with the permission already granted the sound is set right away.
    pendingRequestCode = requestCode; //used for permission dialog handling
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case Dialog.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio414449.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingRequestCode);
              break;

            case Dialog.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
      switch (requestCode) {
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
      pendingRequestCode = -1; //used for permission dialog handling
      pendingTrackIndex = -1;
    }
  }

  private String soundTypeName(int ringtoneType) {
    // Only the three RingtoneManager types shown are accepted; any other value throws
    // IllegalArgumentException.
    int id;
    switch (ringtoneType) {
    case RingtoneManager.TYPE_ALARM:
      id = R.string.alarm_sound;
      break;

    case RingtoneManager.TYPE_NOTIFICATION:
      id = R.string.notification_sound;
      break;

    case RingtoneManager.TYPE_RINGTONE:
      id = R.string.ringtone;
      break;

    default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(id);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
    case 1: {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    }
    case 2: {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    }
    case 3: {
      // If request is cancelled, the result arrays are empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    }
    default: {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    }
    pendingRequestCode = -1; //used for permission dialog handling
    pendingTrackIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code used for the settings screen. If the grant is now present, the stored
    // action resumes with the storage permission check; otherwise the pending fields are cleared.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          saveWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1; //used for permission dialog handling
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
}

  /**
   * Runs off the main thread and reads the activity's fields through activity. For each cached
   * track it matches the downloaded flag to the cache setting and whether the file is on disk,
   * starts queued downloads when auto-download is on, and marks stale PLAYING or STREAMING entries
   * STOPPED. With a service it also marks the current track STREAMING, PLAYING or PAUSED.
   */
  final class AudioCacheSyncTask extends AsyncTask<Object, Object, Object> {
    Audio414449 activity = null;

    @Override
    protected Object doInBackground(Object[] objects) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.cacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean playerIsCurrent = playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the player is on another playlist, AudioItem.empty() is used so isSameTrack
          // matches nothing.
          AudioItem currentSong = playerIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackTotal = playlist.size();
          for (int x = 0; x < trackTotal && !isCancelled(); x++) {
            AudioItem item = playlist.getItem(x);
            if (item != null) {
              String cacheKey = item.uri;
              boolean isCurrentSong = item.isSameTrack(currentSong);
              if (activity.cacheService.hasItem(cacheKey)) {
                CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
                if (cacheItem.downloaded) {
                  // A flagged download loses the flag when caching is off or the file is gone.
                  if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                    activity.cacheService.setDownloaded(cacheKey, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                  if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.cacheService.setDownloaded(cacheKey, true);
                  } else {
                    activity.cacheService.setState(cacheKey, CacheItem.Status.NONE);
                  }
                  changed = true;
                }
                CacheItem.Status state = cacheItem.state;
                if (downloadQueued && (state == CacheItem.Status.QUEUED)) {
                  if (item.isCacheable() && !item.trackType.isLiveStream()) {
                    activity.cacheService.startDownload(item.uri);
                  }
                } else if (((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING))
                    && (!playerIsCurrent || !isCurrentSong)) {
                  activity.cacheService.setState(cacheKey, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              if (playerIsCurrent && isCurrentSong) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setState(cacheKey, CacheItem.Status.STREAMING);
                  } else {
                    activity.cacheService.setState(cacheKey, CacheItem.Status.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setState(cacheKey, CacheItem.Status.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else { //no audio service
          // Without a service only the downloaded flag and state are reconciled; tracks that are
          // already consistent are skipped with continue and do not count as a change.
          int trackTotal = playlist.size();
          for (int x = 0; x < trackTotal && !isCancelled(); x++) {
            AudioItem item = playlist.getItem(x);
            if (item != null) {
              String cacheKey = item.uri;
              if (activity.cacheService.hasItem(cacheKey)) {
                CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
                if (cacheItem.downloaded) {
                  if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setDownloaded(cacheKey, false);
                } else {
                  if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.cacheService.setDownloaded(cacheKey, true);
                  } else {
                    activity.cacheService.setState(cacheKey, CacheItem.Status.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.cacheService;
      }
      // The Boolean result tells onPostExecute whether any entry changed.
      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Object o) {
      Boolean changed = (Boolean)o;
      // The list redraws only for an uncancelled pass that changed something.
      if (!isCancelled() && changed && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  private void syncAudioData(Playlist newPlaylist) {
    // When the service holds a different version of the same playlist, the service's current index
    // is kept if it still points at the playing item; otherwise the playing item is found in the
    // new list by item, then by URI. For example, if the playing URI has moved to index 4, index 4
    // becomes current. The shuffle order is copied and the service takes the new list.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.isLoggingEnabled();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            // A service playing an unrelated playlist is left untouched.
            return;
          }
          int newIndex = servicePlaylist.getCurrentIndex();
          if ((newIndex == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              newIndex = newPlaylist.indexOfItem(currentItem);
              if (newIndex == -1) {
                newIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              newIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(newIndex)) {
            newPlaylist.setCurrentIndex(newIndex);
          }
        }
        newPlaylist.shuffleOrder = audioService.getShuffleOrder();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 1;
    }
  }

  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      // The adapter is created once and later updates only swap its playlist. The scroll position
      // saved by saveListIndex is then restored. A pending autoplay runs only if the service is
      // stopped, or paused on another playlist, and the pending fields are cleared either way.
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio414449));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int position = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
    if (playlist != null) {
      if (audioService != null) {
        boolean playerIsCurrent = false;
        if ((pendingAutoPlayTrack >= 0) || (pendingAutoPlay)) {
          playerIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
          if (pendingAutoPlayTrack >= 0) {
            if ((audioService.isStopped()) ||
                ((audioService.isPaused()) && !playerIsCurrent)) {
              playTrack(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;
          } else {
            if (pendingAutoPlay) {
              if ((audioService.isStopped()) ||
                  ((audioService.isPaused()) && !playerIsCurrent)) {
                playTrack(0);
              }
            }
          }
          pendingAutoPlay = false;
        }
      }
    }
  }

  private void expandPlaylist() {
    // The manager is seeded with an empty playlist that has the path, modes and owner, and is
    // given the resource array ids. It saves the expanded playlist itself and then sends
    // PLAYLIST_EXPANDED, which PlaylistManagerReceiver handles; the progress state stays until
    // then.
    Intent expandIntent = new Intent("com.mivorio.dev656972.app844459.Audio414449.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio414449_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path ="Audio414449/playlist_" + 844459 + "_" + 656972 +
        "_" + 414449;
    expander.type = Playlist.PlaylistType.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = this.getClass().getName();
    Audio414449_PlaylistManager.setPlaylist(expander.build());
    expandIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID", R.array.Audio414449_track_files);
    expandIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio414449_track_titles);
    expandIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio414449_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio414449_track_types);
    expandIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414449_playlist.json");
    expandIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshAction();
  }

  private boolean isServiceOnCurrentPlaylist() {
    // True only with a bound service and a playlist that isSamePlaylist reports as the service's
    // own.
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void saveListIndex() {
    // The first fully visible row is saved, or 0 when none is fully visible, into this activity's
    // own preferences under listIndex.
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          editor.commit();
        }
      }
    }
  }

  private void showRefreshAction() {
    // With the menu item present its action view is expanded now; otherwise startProgressWhenReady
    // asks onCreateOptionsMenu to do it once the item exists.
    boolean saveProgress = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      saveProgress = false;
    }
    startProgressWhenReady = saveProgress;
  }

  private void hideRefreshAction() {
    // Collapses the progress view and clears the deferred request.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  private void savePlaylist() {
    // The playlist is handed to the manager through its static setPlaylist before SAVE starts, so
    // the manager writes the list this activity holds.
    Intent saveIntent = new Intent("com.mivorio.dev656972.app844459.Audio414449.PlaylistManager.action.SAVE", null,
        this, Audio414449_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414449_playlist.json");
    Audio414449_PlaylistManager.setPlaylist(playlist);
    startService(saveIntent);
  }
}
