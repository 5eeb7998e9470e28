/*
 * Runs a soundboard screen that lists tracks in a RecyclerView and drives playback through a bound
 * audio service, while a second bound cache service tracks downloads and playback state for each
 * track. onStart binds both services and registers three local broadcast receivers. onStop saves
 * the playlist, cancels the cache sync, unbinds both services and unregisters the receivers. The
 * playlist is built straight from resource arrays, or it arrives from a playlist manager service
 * whose LOADED and EXPANDED broadcasts replace the field and push it to the audio service. Context
 * menu entries lead through permission steps to a ringtone-setting service, to cache commands, or
 * to a track-info dialog filled by background tasks.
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

public class Audio414439 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
  private static boolean sEnabled;
  /**
   * Shared by all instances of the screen. isParentReachable asks it whether the "material" parent
   * can be reached.
   */
  private static MivorioActivity.ParentChecker sParentChecker;

  static {
    sEnabled = true;
    sParentChecker = new MivorioActivity.ParentChecker();
  }

  /**
   * Taken from the binder in onServiceConnected and cleared only in onDestroy. Clicks and
   * broadcasts can arrive before the bind completes, which is why most handlers test it for null.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True only between the cache service's connect and disconnect callbacks. startCacheSync needs
   * it together with serviceBound before it starts a sync pass.
   */
  private boolean cacheServiceBound;
  /**
   * Records that onStart issued the cache bind, so onStop calls unbindService only for a bind that
   * was actually made.
   */
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Holds the running or finished sync pass. It is reset to null only in onStop, so startCacheSync
   * starts at most one pass between two onStop calls.
   */
  private CacheSyncTask cacheSyncTask;
  /** The sync pass reads both services, so it starts once both are connected. */
  private void startCacheSync() {
    // Both connection callbacks call this method, so whichever service connects second starts the
    // pass. The null check stops a reconnect from launching a second pass.
    if (serviceBound && cacheServiceBound && cacheSyncTask == null) {
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }
  /**
   * Inflated once in onCreateDialog for id 2. onPrepareDialog refills its views each time the
   * dialog shows, and onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Text and scroll offset for the track-info dialog. They are kept in fields and written to the
   * instance-state bundle, so a recreated activity can show the dialog again with the same
   * content.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is set before showDialog(3) and saved in the bundle,
   * so onCreate can treat an interrupted fetch as restored state.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running info fetch. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed, and cleared once a result has been shown.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URL of the last stream whose metadata lookup failed with error code -3 or -1. It is written
   * from the metadata error callback and read by hasNewError, and it persists across recreation
   * through the bundle.
   */
  volatile String lastFailedUrl;
  /**
   * True when the resource arrays hold tracks that the playlist manager can expand. It controls
   * the LOAD path in onCreate, saving in onStop, and the ad refresh in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the service connection or refreshAdapter plays track 0, unless autoPlayTrack
   * already names a track. onCreate sets it to false.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. onDestroy and
   * onUserLeaveHint do not stop playback while it is true.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records a startProgressAnimation call made before the refresh menu item existed.
   * onCreateOptionsMenu replays the call, and the flag survives recreation through the bundle.
   */
  private boolean progressStartPending;
  /**
   * Keeps the refresh entry in the options menu. When it is false, onCreateOptionsMenu removes the
   * item and forgets refreshMenuItem.
   */
  private boolean refreshActionNeeded;
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheManager pendingServiceRef;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private int toolbarColor;
  private String statusText;
  /**
   * -1 means the theme colour has not been read yet. onCreate fills it from AppInfo, and the share
   * fallback text passes it along with the app name.
   */
  int themeColor = -1;
  /**
   * Together with pendingTrackIndex, this carries a set-sound request across the permission
   * dialogs and the system settings screen. A value of -1 in both means no request is in flight.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from the podcast preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int unusedFlagsA = -536870913;
  private int unusedFlagsB = -536870913;
  /**
   * serviceBound mirrors the audio service connection. serviceStartRequested marks that a bind
   * call was issued, by onStart or playTrack, so the bind is not repeated and onStop knows it must
   * unbind.
   */
  private boolean serviceBound = false;
  private boolean serviceStartRequested = false;
  /**
   * Menu switches consulted by onCreateItemContextMenu when it builds entries, and again by
   * onContextItemSelected before it acts on a group.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = false;
  private boolean shareActionEnabled = false;
  /**
   * Visibility that the blink runnable applies next. It flips after each run.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Created on the thread that constructs the activity, so the runnables posted to it run on the
   * UI thread. The dialog work in showTrackInfo and in the info-error paths depends on that.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded at the end of onCreate. onPause compares the current rotation
   * against it to tell a screen rotation from a real exit.
   */
  private int initialRotation = -1;
  /**
   * Track index taken from the launch intent's "AutoPlayTrack" extra, or set by playTrack when the
   * service is not yet bound. -1 means none. Whichever path plays it clears the value.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
      // The bound service's binder is cast to ServiceBinder, and its serviceRef supplies the
      // service object that the rest of the activity calls directly.
      Audio414439.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Audio414439.this.serviceBound = true;
      Audio414439.this.startCacheSync();
      // If the service already holds a non-empty playlist that matches this one, the activity
      // adopts the service's instance, so both share the same object and current index. If the
      // service has no playlist or an empty one, this playlist is handed over. A non-matching,
      // non-empty service playlist is left untouched.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startMode = 1;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio414439.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startMode = 1;
          audioService.setAutoPlay(false);
        }
        // A specific track, requested by the launch intent or by playTrack before the bind, takes
        // precedence over autoPlayPending. Both flags are cleared so refreshAdapter does not play
        // the track a second time.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1; // clear it
          autoPlayPending = false; // clear it
          return;
        }
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false; // clear it
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared. audioService keeps pointing at the old object until onDestroy.
      Audio414439.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
      Audio414439.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Audio414439.this.cacheServiceBound = true;
      // This runs on every connection. The current cache file is switched first, and only then is
      // the per-screen file merged and deleted.
      Audio414439.this.audioCacheService.switchCurrentFile("audio_cache.dat");
      Audio414439.this.audioCacheService.mergeAndDeleteFile("Audio414439_cache.dat");
      Audio414439.this.startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      Audio414439.this.cacheServiceBound = false;
      // Only reset here; the shown code never sets this field.
      pendingServiceRef = null;
    }
  };

  /**
   * Each run toggles the current-time label between visible and invisible, so repeated runs make
   * it blink.
   */
  private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() {
    @Override
    public final void run() {
      if (Audio414439.this.currentTimeView != null) {
        Audio414439.this.currentTimeView
            .setVisibility(
                Audio414439.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        Audio414439.this.titleBlinkVisible = !Audio414439.this.titleBlinkVisible;
      }
    }
  });

  /**
   * While the service reports that it is playing, this reschedules itself on the seek bar every
   * 1000 ms. It therefore stops on its own after a pause or stop. It reads the position straight
   * from the service rather than from a broadcast.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getPosition();
        // getPosition returns -1 when there is no usable position. The seek bar still receives
        // that value, and the time label shows "0:00" instead of a formatted time.
        if (position != -1) {
          seekBar.setProgress(position);
          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(position));
          }
        } else {
          seekBar.setProgress(position);
          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText("0:00");
          }
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share and status text. The title comes first, followed by album, artist and year in
   * parentheses, separated by commas, with empty parts left out. For example, title "Song" with
   * artist "Band", year "1999" and no album gives "Song (Band, 1999)". A remote item gets its URI
   * appended. With no title, only the URI is used. The result is always passed through the
   * listening_to format, so a null item formats an empty string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String result = "";
    if (item != null) {
      String title = item.title != null ? item.title : "";
      if (title.length() > 0) {
        boolean showAlbum = item.album != null && item.album.length() > 0;
        boolean showArtist = item.artist != null && item.artist.length() > 0;
        boolean showYear = item.year != null && item.year.length() > 0;
        if (showAlbum || showArtist || showYear) {
          result = title + " (";
          if (showAlbum) {
            result += item.album;
            if (showArtist) {
              result += ", " + item.artist;
            }
            if (showYear) {
              result += ", " + item.year;
            }
          } else if (showArtist) {
            result += item.artist;
            if (showYear) {
              result += ", " + item.year;
            }
          } else if (showYear) {
            result += item.year;
          }
          result += ")";
        } else {
          result = title;
        }
        if (item.isRemote()) {
          if (result.length() > 0) result += " ";
          result += item.uri;
        }
      } else {
        if (item.uri != null && item.uri.length() > 0) {
          result = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, result);
  }

  /**
   * Runs once WRITE_SETTINGS is known to be granted, for request codes 1 (ringtone), 2
   * (notification) and 3 (alarm). The request is stored first, so the rationale dialog and
   * onRequestPermissionsResult can finish it later. If storage permission is already granted, the
   * sound is set at once and the pending pair is cleared.
   */
  private void saveWithPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String msg = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
              // The request code comes back in onRequestPermissionsResult, which maps 1, 2 and 3
              // to the matching RingtoneManager type and reads pendingTrackIndex.
              case Dialog.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio414439.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;
              case Dialog.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showPermissionRationale(msg, listener, cancelListener);
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
      // Returning here leaves the pending pair set, because the permission result still needs it.
      // onRequestPermissionsResult or a dialog dismissal clears it.
      return;
    }
    // Permission is granted
    switch (requestCode) {
      // Converts the request code into a RingtoneManager type. Any other code sets nothing but
      // still clears the pending pair.
      case 1:
        setSoundAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setSoundAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setSoundAs(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Called with a stream's metadata result. The work is posted to the handler, so it runs on the
   * UI thread whatever thread delivered the result. The task and item fields are cleared at once,
   * so a state save in between does not record a fetch that has already finished.
   */
  private void showTrackInfo(final AudioItem trackItem, final TrackMetadata data) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String lineBreak = System.getProperty("line.separator");
          // TrackMetadata.empty() is compared by reference, so both null and that shared instance
          // take the branch without listener statistics.
          if (data != null && data != TrackMetadata.empty()) {
            // When the stream reports a title, it goes below the item title after a blank line.
            // For example, "Radio X" with the stream title "News" becomes "Radio X", an empty
            // line, then "News", joined with the platform line separator.
            trackInfoTitle = data.getTitle().length() > 0
                ? trackItem.title + lineBreak + lineBreak + data.getTitle() : trackItem.title;
            String onlineLine = data.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            String listenersLine = getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners);
            String peakLine = getString(R.string.metadata_peak_listeners, data.peakListeners);
            String maxLine = getString(R.string.metadata_max_listeners, data.maxListeners);
            String bitrateLine = getString(R.string.metadata_bitrate, data.bitrate);
            trackInfoShoutcast = onlineLine + lineBreak + listenersLine + lineBreak + peakLine + lineBreak + maxLine + lineBreak + bitrateLine;
          } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewError(trackItem.uri);
        }
      });
    }
  }

  /**
   * Writes the mode to three places: the service, the local playlist and the shared preferences
   * file under REPEAT_MODE. getRepeatMode reads the preference first, so the stored value is what
   * the next toggle starts from. A null or empty message shows no toast, and a single Toast is
   * reused so rapid toggles replace its text.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so a getRepeatMode call that follows at once sees the new
        // value.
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

  /** As setRepeatMode: the service, the local playlist and the preference take the shuffle mode. */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (audioService != null) {
      audioService.setShuffleMode(shuffleMode);
    }
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    // Written synchronously under SHUFFLE_MODE, in the same preferences file that getShuffleMode
    // and expandPlaylist read.
    getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", Context.MODE_PRIVATE)
        .edit().putString("SHUFFLE_MODE", shuffleMode.name()).commit();
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * The positive and negative buttons share one listener, which tells them apart by the which
   * argument. Dismissing the dialog with back or an outside touch goes to the cancel listener, so
   * every exit path can clear the pending request.
   */
  private void showPermissionRationale(String msg,
                                       DialogInterface.OnClickListener clickListener,
                                       DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The name is resolved through the cache service's getFilePath, so the result is false whenever
   * the cache service is not connected, as well as for a null or empty name.
   */
  private boolean fileExists(String filename) {
    return audioCacheService != null && filename != null && filename.length() > 0
        && new File(audioCacheService.getFilePath(filename)).exists();
  }

  /**
   * True for a non-null path that differs from lastFailedUrl. onPrepareDialog uses it to skip a
   * new metadata fetch for the stream that failed last.
   */
  private boolean hasNewError(String path) {
    return path != null && !path.equals(lastFailedUrl);
  }

  /**
   * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
   * this package with request code 50. onActivityResult then checks again and, if the permission
   * is now granted, resumes with saveWithPermission using the stored pair.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    String msg = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
          case Dialog.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev656972.app844459"));
            startActivityForResult(intent, 50);
            break;
          case Dialog.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialogInterface) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showPermissionRationale(msg, listener, cancelListener);
  }

  // Hands the given playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.isLoggingEnabled();
        // When the service's playlist is not equivalent to the current one but matches the new
        // one, the service's position is carried over. Its current index is kept if it still
        // points at the service's current item; otherwise the new playlist is searched by item and
        // then by URI. A service playlist that matches neither makes the method return without
        // touching the service.
        if (!servicePlaylist.isEquivalent(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.matches(servicePlaylist.get(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1, or one outside the new playlist, leaves the new playlist's own current
          // index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Runs whenever the service has a playlist, including the equivalent case, so the new
        // playlist always takes the service's index before being handed over.
        newPlaylist.serviceIndex = audioService.getPlaylistIndex();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startMode = 1;
    }
  }

  /**
   * statusText is saved in the bundle and passed back here by onCreate. The view lookup is cached,
   * and onStop and playTrack reset it so the next call finds the view again.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * The item is looked up through the adapter, so index must be an adapter position. Without an
   * adapter, only the playlist's current index changes.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item != null && audioService == null) {
      autoPlayTrack = index; // played by onServiceConnected once onStart's bind connects
    } else if (item != null) {
      audioService.setPlaylist(playlist);
      audioService.startMode = 1;
      audioService.setAutoPlay(false);
      // The adapter position travels as TRACK_INDEX in the play intent. The service's play action
      // picks the item, because the playlist was handed to it just before.
      Intent intent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      intent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;

      // Binding here rebinds after a disconnect. serviceStartRequested stops onStart from binding a
      // second time.
      if (!serviceBound) {
        serviceStartRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * The second argument is a RingtoneManager TYPE_ constant, not a 1 to 3 request code. The checks
   * run in order: external storage mounted, playlist present, index valid, item not a stream, and
   * a phone radio for ringtones. Each failure shows a long toast. On success, SetRingtoneService
   * receives the item, the playlist folder and the type.
   */
  private void setSoundAs(int trackIndex, int requestCode) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.get(trackIndex) : null;
        if (item != null) {
          if (item.source.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(requestCode)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhoneService() && requestCode == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_TYPE", requestCode);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(requestCode)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts only the three RingtoneManager types and throws IllegalArgumentException for anything
   * else. Both callers pass the type that setSoundAs received.
   */
  private String getSoundTypeName(int requestCode) {
    int resId;
    switch (requestCode) {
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
        throw new IllegalArgumentException("Invalid type: " + requestCode);
    }
    return getString(resId);
  }

  // Analytics event name for this screen type
  private static String getEventName() {
    return "Soundboard".toLowerCase() + "_event";
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it to
   * the JSON file once expansion finishes. The seed playlist, carrying the key, the stored modes
   * and the owner class, goes to the manager through a static setter before the service starts.
   * The PLAYLIST_EXPANDED broadcast later replaces the field and stops the progress animation
   * started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio414439_PlaylistManager.class);
    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
    pe.key = "Audio414439/playlist_844459_656972_414439";
    pe.type = Playlist.PlaylistType.MANUAL;
    pe.shuffleMode = getShuffleMode();
    pe.repeatMode = getRepeatMode();
    pe.ownerClass = getClass().getName();
    Audio414439_PlaylistManager.setCurrentPlaylist(pe.build());
    intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio414439_track_files);
    intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio414439_track_titles);
    intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio414439_track_descriptions);
    intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio414439_track_types);
    intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME",
            "Audio414439_playlist.json");
    intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startProgressAnimation();
  }

  /**
   * On first use this creates the adapter with the row layout; afterwards it only swaps the
   * adapter's playlist. It then scrolls to the row that saveScrollPosition stored, defaulting to
   * 0.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this,
          this, playlist, R.layout.audio_list_row_audio414439));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Auto-play happens only when the service is stopped, or paused on a different playlist. With
    // no playlist or no service yet, the flags stay set for the service connection to act on.
    if (playlist != null && audioService != null) {
      // Example: with autoPlayTrack 2 and the service paused on another playlist, track 2 plays.
      // If the service is already playing, or paused on this playlist, the request is dropped but
      // still cleared.
      if (autoPlayTrack >= 0) {
        boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !isPlaylistPlaying)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1; // clear it
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !isPlaylistPlaying)) {
          playTrack(0);
        }
      }
      autoPlayPending = false; // clear it
    }
  }

  /**
   * The stored preference wins and defaults to OFF when unset. Enum.valueOf throws for a stored
   * name that is not a RepeatMode constant. The fallbacks to the playlist, the service and OFF
   * apply only when the preferences object is null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity",
        Context.MODE_PRIVATE);
    if (prefs != null) {
      String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(name);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getServiceRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, with SEQUENTIAL as the default. The playlist and service
   * fallbacks are reached only when the preferences object is null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity",
        Context.MODE_PRIVATE);
    Playlist.ShuffleMode shuffleMode = prefs == null ? null : Playlist.ShuffleMode.valueOf(
        prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffle();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row. NO_POSITION, returned when no row is fully visible, is
   * stored as 0. The value goes to the activity's own private preferences under "listIndex", which
   * refreshAdapter reads.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == RecyclerView.NO_POSITION) {
        firstVisiblePosition = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisiblePosition);
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service holds a playlist matching this screen's, whether or not it is playing.
   * The service receiver and the prev and next buttons use it to decide whether commands go to the
   * service.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Below API 23 there is no runtime grant for system settings, so the check counts as passed and
   * the flow goes straight to the storage permission step.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as phone service. Only PHONE_TYPE_NONE hides the ringtone
   * entry and blocks setting a ringtone.
   */
  private boolean hasPhoneService() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh item's action view. Before onCreateOptionsMenu has stored the item, the
   * request is kept in progressStartPending and replayed when the menu is built.
   */
  private void startProgressAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressStartPending = false;
    } else {
      progressStartPending = true;
    }
  }

  /**
   * Clearing the pending flag as well stops a later menu creation from restarting an animation
   * that has already been stopped.
   */
  private void stopProgressAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressStartPending = false;
  }

  /**
   * The playlist reaches the manager through the static setter, not through the intent. Only the
   * file name travels as an extra.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.action.SAVE", null,
        this, Audio414439_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME",
            "Audio414439_playlist.json");
    Audio414439_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * A negative position, such as RecyclerView.NO_POSITION, is ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id of each entry names the action (1 ringtone, 2 notification, 3 alarm, 4 share),
   * and the item id carries the row position. onContextItemSelected reads both back. Nothing is
   * added when the position is not a valid playlist index.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.get(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio414439_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Soundboard";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The check is delegated to the shared static checker with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return sParentChecker.check(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
   * result code is ignored and canWrite is checked again instead. If access is granted and a
   * request is pending, the flow continues into the storage step; otherwise the pending pair is
   * cleared.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          saveWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Transport and mode buttons. Play pushes this playlist to the service and starts the current
   * index, or 0 when there is no playlist. Play, pause and stop do nothing until the service is
   * bound.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int id = v.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startMode = 1;
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // When the service holds this playlist, prev becomes a rewind intent. Otherwise only the
      // local playlist's position moves and the list redraws, and nothing starts playing.
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getRewindAction(), null, this,
            audioService.getClass());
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
    } else if (id == R.id.next) {
      // Mirrors prev. It is a skip intent to the service, or a MANUAL advance of the local
      // playlist when another playlist is loaded in the service.
      if (isPlaylistPlaying()) {
        Intent intent = new Intent(audioService.getSkipAction(), null, this,
            audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles on the stored mode, so any value other than SEQUENTIAL switches to SEQUENTIAL.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      Playlist.ShuffleMode newMode;
      String msg;
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        newMode = Playlist.ShuffleMode.SHUFFLE;
        msg = getString(R.string.audio_shuffle_is_on);
      } else {
        newMode = Playlist.ShuffleMode.SEQUENTIAL;
        msg = getString(R.string.audio_shuffle_is_off);
      }
      setShuffleMode(newMode, msg);
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, from ONE_TRACK a tap
      // selects ALL_TRACKS and shows repeating_all_songs.
      Playlist.RepeatMode repeatMode = getRepeatMode();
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

  /**
   * The item id is the row position and the group id selects the action. Every known group returns
   * true even when a check fails and nothing happens, so the event is not passed on. An item id of
   * -1 goes straight to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    Intent intent = null;
    AudioItem audioItem;
    int groupId = item.getGroupId();
    switch (groupId) {
      case 1:
        // Groups 1 to 3 first check for system-settings write access. Only after that do they
        // reach the storage permission step, with request code 1, 2 or 3.
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            saveWithPermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
        }
        return true;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            saveWithPermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
        }
        return true;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            saveWithPermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
        }
        return true;
      case 4:
        // The share text comes from buildNowPlayingText. If it is empty, the app name is used
        // instead.
        if (shareMenuEnabled) {
          if (playlist != null) {
            audioItem = playlist.get(position);
            if (audioItem != null) {
              String subject = buildNowPlayingText(audioItem);
              if (subject.length() == 0) {
                subject = getString(R.string.listening_to,
                    AppInfo.getAppName(this, themeColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, subject);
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
      case PlaylistAdapter.GROUP_TRACK_INFO:
        // track info
        if (playlist != null) {
          audioItem = playlist.get(position);
          // Stores the item and shows dialog 3, the progress dialog. onPrepareDialog for id 3 then
          // starts the fetch that matches the item's source.
          if (audioItem != null) {
            boolean isRadioStream = audioItem.source.isStream();
            pendingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
        return true;
      case PlaylistAdapter.GROUP_CACHE_AND_PLAY:
        // cache, then auto-play
        if (playlist != null) {
          audioItem = playlist.get(position);
          // Streams and items that cannot be cached are skipped silently.
          if (audioItem != null
              && audioItem.isCacheable()
              && !audioItem.source.isStream()) {
            // The play and reload PendingIntents each get a fresh IdGenerator request code, so the
            // system does not match them to an earlier PendingIntent with an equal intent. The
            // play intent names this position and playlist, plus a second PendingIntent that
            // reloads the saved playlist file.
            int requestCode = IdGenerator.nextId();
            Playlist currentPlaylist = playlist;
            String attributionText = audioItem.title;
            Intent itemIntent = new Intent("com.mivorio.dev656972.app844459.audio.action.PLAY", null,
                this, AudioService.class);
            itemIntent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", position);
            itemIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
            if (currentPlaylist != null) {
              itemIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            itemIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_MANAGER_PREFIX",
                Audio414439_PlaylistManager.getActionPrefix());
            if (attributionText != null && !attributionText.isEmpty()) {
              itemIntent.putExtra("com.mivorio.dev656972.app844459.extra.TITLE", attributionText);
            }
            Intent updateIntent = Audio414439_PlaylistManager.createLoadIntent(this, "Audio414439_playlist.json");
            itemIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this,
                    IdGenerator.nextId(), updateIntent, 0));
            PendingIntent actionIntent = PendingIntent.getService(this, requestCode, itemIntent, 0);
            if (actionIntent != null) {
              // With the cache service bound the download is requested directly. Otherwise the
              // same request goes out as a DOWNLOAD intent carrying AUTOPLAY true and the play
              // PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, true, actionIntent);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY_INTENT", actionIntent);
                startService(cacheIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        return true;
      case PlaylistAdapter.GROUP_CACHE:
        // cache, but don't auto-play
        if (playlist != null) {
          audioItem = playlist.get(position);
          if (audioItem != null
              && audioItem.isCacheable()
              && !audioItem.source.isStream()) {
            // Same download without the play intent. The intent path sets AUTOPLAY to false.
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
        return true;
      case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
        // cancel download
        if (playlist != null && audioCacheService != null) {
          audioItem = playlist.get(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        return true;
      case PlaylistAdapter.GROUP_PLAY:
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case PlaylistAdapter.GROUP_PAUSE:
        // pause
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist())
            && playlist.isPlayableIndex(position)) {
          audioService.startMode = 1;
          audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(pauseIntent);
        }
        return true;
      case PlaylistAdapter.GROUP_STOP:
        // stop
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist())
            && playlist.isPlayableIndex(position)) {
          audioService.startMode = 1;
          audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(stopIntent);
        }
        return true;
      case PlaylistAdapter.GROUP_RESET_POSITION:
        // reset playback position
        if (audioService != null && playlist != null) {
          boolean resetSeekBar = false;
          if (playlist.matches(audioService.getPlaylist())
              && playlist.isPlayableIndex(position)) {
            audioService.startMode = 1;
            audioService.setAutoPlay(false);
            audioService.resetPlayback();
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(
                  playlist.getItemUri(position), 0);
            }
            resetSeekBar = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
            resetSeekBar = true;
          }
          if (resetSeekBar) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      case PlaylistAdapter.GROUP_DELETE_CACHED:
        // delete cached file
        if (playlist != null) {
          // With the cache service bound the deletion is direct; otherwise a DELETE intent carries
          // the item's URI.
          audioItem = playlist.get(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", audioItem.uri);
              startService(cacheIntent);
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Restores the track-info and menu state from the bundle and reads the AutoPlayTrack extra. It
   * then chooses where the playlist comes from. With the manager idle and expandable resource
   * tracks present, it asks the manager to LOAD the saved JSON file. With the manager idle and
   * nothing to expand, it builds the playlist synchronously from resources. When the manager is
   * already busy, its broadcast delivers the playlist later.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio414439_activity_title);
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeColor == -1) {
      this.themeColor = AppInfo.getThemeColor(this);
    }
    boolean restoredFromKnownState;
    if (savedInstanceState != null) {
      restoredFromKnownState = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoredFromKnownState;
      this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // An info fetch that was in progress also counts as restored state, which gives the load
      // request below a maximum age of 0.
      if (this.pendingTrackInfoItem != null) restoredFromKnownState = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoredFromKnownState = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    if (!Audio414439_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.hasResourceTracks(this,
          R.array.Audio414439_track_types, R.array.Audio414439_track_files);
      if (playlistExpandable) {
        refreshActionNeeded = true;
        // load the saved playlist; a fresh start accepts a saved file up to one day old
        long maxAge = !showingTrackInfo && !restoredFromKnownState
            ? 86400000L : 0L;
        // The maximum age is 86,400,000 ms on a fresh start and 0 when track-info state is
        // restored. PlaylistManagerReceiver handles the reply: PLAYLIST_LOADED installs the
        // playlist, and PLAYLIST_NOT_LOADED triggers expandPlaylist.
        Intent serviceIntent = new Intent("com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.action.LOAD", null,
            this, Audio414439_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME",
                "Audio414439_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
      } else {
        // create playlist from resources
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Audio414439/playlist_844459_656972_414439";
        Playlist.PlaylistExpander expander = pe.resources(this, R.array.Audio414439_track_files,
                R.array.Audio414439_track_titles,
                R.array.Audio414439_track_descriptions,
                R.array.Audio414439_track_types);
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        playlist = expander.build();
        refreshAdapter();
      }
    } else {
      // Only a fresh start recomputes the flags here. A restore keeps the values read from the
      // bundle.
      if (savedInstanceState == null) {
        refreshActionNeeded = playlistExpandable = Playlist.hasResourceTracks(this,
            R.array.Audio414439_track_types, R.array.Audio414439_track_files);
      }
      if (Audio414439_PlaylistManager.isExpanding(this)) {
        startProgressAnimation();
      }
    }
    // set to same stream as MediaPlayer
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // Recorded once, after setup, for the rotation check in onPause.
      initialRotation = display.getRotation();
    }
  }

  /**
   * Dialog ids: 2 is the track-info dialog built around a newly inflated trackInfoView, which
   * onPrepareDialog fills each time it shows. 3 is the indeterminate progress dialog shown while
   * info loads. Both ways of closing dialog 2 clear showingTrackInfo, so a later save does not
   * reopen it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dlg, int whichButton) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dlg) {
            showingTrackInfo = false;
          }
        }).create();
      case 3:
        ProgressDialog gettingInfoDialog = new ProgressDialog(this);
        gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
        gettingInfoDialog.setIndeterminate(true);
        gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling stops the running fetch, and removeDialog drops the cached instance, so
            // the next showDialog(3) builds a fresh one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return gettingInfoDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
    // When sharing is enabled the entry is shown as an action with an icon; otherwise it is
    // removed from the menu.
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only while refreshActionNeeded is true. Holding the reference lets
    // startProgressAnimation and stopProgressAnimation drive it, and a start requested before the
    // menu existed is replayed here.
    if (refreshActionNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStartPending) {
        startProgressAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the ad into the same layout used by onCreate.
    AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Stops playback when the activity is finishing for good. A configuration change sets
    // retainingInstance first, so playback continues through a rotation.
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
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    Intent intent;
    boolean handled;
    switch (menuItem.getItemId()) {
      // This entry always answers with the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved first, so refreshAdapter can restore it when the expanded
        // playlist arrives.
        saveScrollPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // The repeat entries count as handled only with a playlist present. Without one, the item
        // falls through to the superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share: {
        String shareText = "";
        // Prefers the service's current title, skipping the no_track placeholder, and appends the
        // URI for remote items. Without a service track it uses the playlist's current item. If
        // the text is still empty, it falls back to the app name.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTrackTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem item = audioService.getCurrentItem();
          if (item != null && item.isRemote()) {
            if (shareText.length() > 0) shareText += " ";
            shareText += item.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = true;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(menuItem)) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * When playback is running, onPause stops it unless the display rotation differs from the one
   * recorded in onCreate, which is taken as a rotation in progress. For example, ROTATION_0
   * recorded and ROTATION_90 now means playback continues. The scroll position is saved in every
   * case.
   */
  @Override
  protected void onPause() {
    super.onPause();
    if (audioService != null && audioService.isPlaying()) {
      // check if we're rotating the screen, if so, don't stop
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
        int currentRotation = display.getRotation();
        if (initialRotation == currentRotation) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
      }
    }
    saveScrollPosition();
    retainingInstance = false; // reset this after change of rotation
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each optional section of dialog 2 (artist, album, year, stream statistics and description)
    // shows its heading, divider and text only when its string is non-empty. Otherwise all three
    // views are set to GONE. An empty title shows the track_has_no_title string.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = ((TextView) trackInfoView.findViewById(R.id.title_text));
        if (titleView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleView.setText(trackInfoTitle);
          } else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
        View artistDivider = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeader != null) {
            artistHeader.setVisibility(View.VISIBLE);
          }
          if (artistDivider != null) {
            artistDivider.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeader != null) {
            artistHeader.setVisibility(View.GONE);
          }
          if (artistDivider != null) {
            artistDivider.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }
        View albumHeader = trackInfoView.findViewById(R.id.album_heading);
        View albumDivider = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = ((TextView) trackInfoView.findViewById(R.id.album_text));
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeader != null) {
            albumHeader.setVisibility(View.VISIBLE);
          }
          if (albumDivider != null) {
            albumDivider.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeader != null) {
            albumHeader.setVisibility(View.GONE);
          }
          if (albumDivider != null) {
            albumDivider.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }
        View yearHeader = trackInfoView.findViewById(R.id.year_heading);
        View yearDivider = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = ((TextView) trackInfoView.findViewById(R.id.year_text));
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeader != null) {
            yearHeader.setVisibility(View.VISIBLE);
          }
          if (yearDivider != null) {
            yearDivider.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeader != null) {
            yearHeader.setVisibility(View.GONE);
          }
          if (yearDivider != null) {
            yearDivider.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }
        View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeader != null) {
            shoutcastHeader.setVisibility(View.VISIBLE);
          }
          if (shoutcastDivider != null) {
            shoutcastDivider.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeader != null) {
            shoutcastHeader.setVisibility(View.GONE);
          }
          if (shoutcastDivider != null) {
            shoutcastDivider.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }
        View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
        View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = ((TextView) trackInfoView.findViewById(R.id.description_text));
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeader != null) {
            descriptionHeader.setVisibility(View.VISIBLE);
          }
          if (descriptionDivider != null) {
            descriptionDivider.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted rather than applied at once, because the view may not be laid
              // out yet. It restores the offset saved by onSaveInstanceState, or 0 for a new
              // dialog.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeader != null) {
            descriptionHeader.setVisibility(View.GONE);
          }
          if (descriptionDivider != null) {
            descriptionDivider.setVisibility(View.GONE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Id 3 chooses the fetch. Streams use MetadataTask, unless their URL failed last, in which
      // case the dialog opens without stream data. Assets read a file descriptor from the playlist
      // folder. Every other item uses RemoteTrackInfoTask. With no pending item, the progress
      // dialog is removed and a toast is shown.
      final AudioItem trackItem = pendingTrackInfoItem;
      if (trackItem != null) {
        if (trackItem.source.isStream()) {
          if (hasNewError(trackItem.uri)) {
            // start metadata task
            pendingTrackInfoItem = trackItem;
            MetadataTask metadataTask = new MetadataTask(new MetadataTask.MetadataListener() {
              @Override
              public final void onMetadataLoaded(TrackMetadata metadata) {
                showTrackInfo(trackItem, metadata);
              }

              @Override
              public final void onMetadataError(String url, int errorCode) {
                // Only error codes -3 and -1 record the URL. Any other error leaves lastFailedUrl
                // unchanged.
                if (errorCode != -3 && errorCode != -1) {
                  // Any other error code returns here without recording the URL.
                  return;
                }
                // remember the bad URL so it isn't reported again in this session
                lastFailedUrl = url;
              }
            });
            trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{trackItem.uri});
          } else {
            showTrackInfo(trackItem, TrackMetadata.empty());
          }
          return;
        }
        pendingTrackInfoItem = trackItem;
        // Shared by the asset and remote tasks. A null info fills empty artist, album and year, so
        // the dialog still opens with the title and description.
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
        if (trackItem.isAsset()) {
          AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
          trackInfoTask = assetInfoTask;
          try {
            String assetPath = trackItem.uri;
            String folder = playlist != null ? playlist.folder : null;
            if (folder != null && !"".equals(folder)) {
              // The asset path is prefixed with the playlist folder. For example, folder "sounds"
              // and URI "a.mp3" give "sounds/a.mp3".
              assetPath = folder + "/" + assetPath;
            }
            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
          } catch (IOException e) {
            // When the asset cannot be opened, the same dialog is posted with empty artist, album
            // and year fields.
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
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
          return;
        }
        // Items that are neither streams nor assets are fetched by URI.
        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[]{trackItem.uri});
        return;
      }
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
            Toast.makeText(Audio414439.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the repeat submenu entry that matches the stored mode. OFF and any unlisted mode
    // check repeat_mode_off.
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemResId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ALL_TRACKS:
            itemResId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            itemResId = R.id.repeat_mode_single;
            break;
          default:
            break;
        }
        MenuItem item = repeatMenu.findItem(itemResId);
        if (item != null) item.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 come from saveWithPermission. When permission is granted, the stored
   * track index goes to setSoundAs with the matching RingtoneManager type. An empty result array,
   * from a cancelled request, or a denial does nothing. The pending pair is cleared after every
   * code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // The ad refresh happens only for screens whose playlist can be expanded.
    if (playlistExpandable) {
      AdManager.refresh();
    }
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
    // Returning non-null state marks a configuration change, so onDestroy and onUserLeaveHint let
    // playback continue.
    retainingInstance = true; // reset this after change of rotation
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing. Otherwise no offset
    // is written, and onCreate reads the default of 0.
    if (showingTrackInfo && trackInfoView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service through audioServiceConnection and the cache service through
   * cacheServiceConnection. The serviceStartRequested guard keeps a bind already issued by
   * playTrack from being doubled. Each receiver is registered only while its field is null, and
   * onStop unregisters it and nulls the field, so each start and stop pair registers it once.
   */
  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceStartRequested) {
      serviceStartRequested = true;
      Intent intent = new Intent("com.mivorio.dev656972.app844459.soundboard.action.START", null, this,
          SoundboardService.class);
      intent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      cacheBindRequested = true;
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED");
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
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev656972.app844459.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // save whole playlist unless the manager is already saving or expanding it
    if (playlistExpandable && !Audio414439_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // Cancelling the pass and nulling the field lets the next pair of connections run a fresh
    // sync.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Clearing serviceStartRequested on unbind lets the next onStart bind again.
    if (serviceStartRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceStartRequested = false;
    }
    if (cacheBindRequested) {
      unbindService(cacheServiceConnection);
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
    // Cached views are dropped so later lookups find them again in the current layout.
    trackTitleView = null;
    seekBar = null;
    stopProgressAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
    // A background colour of -1 leaves the stored toolbar colour unchanged.
    if (bgColor != -1) this.toolbarColor = bgColor;
  }

  @Override
  protected void onUserLeaveHint() {
    // Leaving through home or the task switcher stops playback, with the same exception for a
    // configuration change as onDestroy.
    if (audioService != null && !retainingInstance && audioService.isPlaying()) {
      Intent intent = new Intent(audioService.getStopAction(), null,
          this, audioService.getClass());
      startService(intent);
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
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
      if ("com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // updateService is decided against the old playlist, before the field is replaced. The
        // loaded playlist then takes the stored repeat and shuffle modes, is synced into the
        // service, shown, and saved again.
        boolean updateService = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio414439_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startMode = 1;
          }
        }
        return;
      }
      if ("com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be used, so the playlist is rebuilt from the resource arrays.
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as PLAYLIST_LOADED, but without saving, because expandPlaylist already
        // asked the manager to save after expanding. The progress animation stops here.
        boolean updateService = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio414439_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startMode = 1;
          }
        }
        stopProgressAnimation();
        return;
      }
      if (!"com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev656972.app844459.Audio414439.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra is parsed with PlaylistStatus.valueOf. Only ERROR_EXPANDING acts, by
        // stopping the progress animation that expandPlaylist started.
        String code = intent.getStringExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS");
        if (code != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(code);
          switch (status) {
            case ERROR_EXPANDING:
              stopProgressAnimation();
              break;
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored while the service holds another playlist. This check also
      // guarantees audioService is non-null for the branches below.
      if (!isPlaylistPlaying()) return;
      if ("com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.mivorio.dev656972.app844459.extra.STATE");
        intent.getIntExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 0);
        // A state change redraws all rows so their play, pause and stop indicators follow the
        // service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev656972.app844459.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar == null) {
          seekBar = (SeekBar) findViewById(R.id.seek_bar);
        }
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev656972.app844459.extra.SEEK_POSITION", 0);
          // The range is taken from the service's current duration on every update, and the
          // position from the SEEK_POSITION extra, defaulting to 0.
          seekBar.setMax(audioService.getDuration());
          seekBar.setProgress(position);
          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(position));
          }
        }
      } else if ("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        return;
      } else if (!"com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev656972.app844459.broadcast.ERROR".equals(action)) {
        // An error message replaces the track title text.
        String message = intent.getStringExtra("com.mivorio.dev656972.app844459.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Runs on a background thread and reconciles each playlist item's cache record with the files on
   * disk and, when the audio service is bound, with what that service is playing. It reads the
   * activity's fields directly and calls the cache service for every item. onPostExecute redraws
   * the list on the UI thread only when the pass reported a change.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by startCacheSync before execute. Every read of playlist and services goes through this
     * reference.
     */
    Audio414439 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean needRefresh = false;
      Playlist playlist = activity.playlist;
      if (playlist != null && activity.audioCacheService != null) {
        boolean downloadEnabled = CacheSettings.isDownloadEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isPlaylistPlaying = playlist.matches(activity.audioService.getPlaylist());
          // When another playlist is playing, currentItem is AudioItem.empty(), and each item is
          // compared against it.
          AudioItem currentItem =
              isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = playlist.size();
          for (int i = 0; i < itemCount; ++i) {
            // Cancellation is checked before each item, so onStop's cancel ends the pass before
            // the next item.
            if (isCancelled()) {
              break;
            }
            AudioItem item = playlist.get(i);
            if (item != null) {
              String itemUri = item.uri;
              boolean isTrackPlaying = item.isSameAs(currentItem);
              if (activity.audioCacheService.containsItem(itemUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                // A local item is marked as not downloaded when downloads are disabled or its file
                // is missing. A DOWNLOADED item is checked the same way: missing or disabled
                // resets it to NONE, and a present file is confirmed as downloaded. Both
                // DOWNLOADED outcomes request a redraw.
                if (cacheItem.isLocal) {
                  boolean keepLocal = downloadEnabled && activity.fileExists(cacheItem.path);
                  if (!keepLocal) {
                    activity.audioCacheService.setItemDownloaded(itemUri, false);
                    needRefresh = true;
                  }
                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                  boolean keepLocal = downloadEnabled && activity.fileExists(cacheItem.path);
                  if (!keepLocal) {
                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                  } else {
                    activity.audioCacheService.setItemDownloaded(itemUri, true);
                  }
                  needRefresh = true;
                }
                CacheItem.Status itemState = cacheItem.state;
                // With auto-download on, queued items that are cacheable and not streams start
                // downloading.
                if (autoDownload && itemState == CacheItem.Status.QUEUED) {
                  if (item.isCacheable() && !item.source.isStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if (itemState == CacheItem.Status.PLAYING
                    || itemState == CacheItem.Status.STREAMING) {
                  // An item still marked PLAYING or STREAMING is reset to STOPPED when this
                  // playlist is not playing, or when the service is playing a different item.
                  if (!isPlaylistPlaying || !isTrackPlaying) {
                    activity.audioCacheService.setItemStatus(itemUri,
                        CacheItem.Status.STOPPED);
                    needRefresh = true;
                  }
                }
              }
              // The item the service is playing is marked STREAMING or PLAYING, according to the
              // service's streaming flag, or PAUSED when the service is paused.
              if (isPlaylistPlaying && isTrackPlaying) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(itemUri,
                        CacheItem.Status.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(itemUri,
                        CacheItem.Status.PLAYING);
                  }
                  needRefresh = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(itemUri,
                      CacheItem.Status.PAUSED);
                  needRefresh = true;
                }
              }
            }
          }
        } else {
          // Without the audio service only the file checks run, and no playback state changes.
          int itemCount = playlist.size();
          for (int i = 0; i < itemCount; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = playlist.get(i);
            if (item != null) {
              String itemUri = item.uri;
              if (activity.audioCacheService.containsItem(itemUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                boolean fileWasDeleted = false;
                if (cacheItem.isLocal) {
                  boolean keepLocal = downloadEnabled && activity.fileExists(cacheItem.path);
                  if (!keepLocal) {
                    activity.audioCacheService.setItemDownloaded(itemUri, false);
                    fileWasDeleted = true;
                  }
                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                  boolean keepLocal = downloadEnabled && activity.fileExists(cacheItem.path);
                  if (!keepLocal) {
                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                  } else {
                    activity.audioCacheService.setItemDownloaded(itemUri, true);
                  }
                  fileWasDeleted = true;
                }
                if (fileWasDeleted) {
                  needRefresh = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService acs = activity.audioCacheService;
      }
      return new Boolean(needRefresh);
    }

    @Override
    protected final void onPostExecute(Object result) {
      if (isCancelled()) return;
      // Redraws only if the pass reported a change and the list view still exists.
      boolean needRefresh = ((Boolean) result).booleanValue();
      if (needRefresh && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
