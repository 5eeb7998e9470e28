/*
 * Shows a list of audio tracks and plays them through a bound audio service, while a bound cache
 * service tracks their downloads; each row also offers actions such as setting a ringtone,
 * sharing, caching and showing track details. The playlist is either built directly from resource
 * arrays in onCreate or produced by a playlist manager service. The manager hands the finished
 * list back through a static pending slot plus a local broadcast, and the receiver then pushes it
 * into the audio service and the adapter. onStart binds both services and registers the receivers;
 * onStop saves the list, cancels the cache sync pass, unbinds and unregisters, so service calls
 * here check for a null service first. Repeat and shuffle modes are stored in shared preferences
 * and copied into both the playlist and the service whenever they change.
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
import android.support.v7.app.AlertDialog;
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

/**
 * Acts as the click listener for the transport buttons and as the adapter's row-click and row-menu
 * listener, so row taps, context menus and options menus are all handled in this class.
 */
public class Audio414453 extends MivorioActivity
  implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemMenuListener
{
   private static boolean firstLaunch = true;

   /**
    * Set from the binder in onServiceConnected and cleared only in onDestroy;
    * onServiceDisconnected leaves it in place and clears only serviceBound.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * Text for the track info dialog, read by onPrepareDialog; onSaveInstanceState and onCreate
    * carry these fields across recreation so a visible dialog is refilled with the same content,
    * and a null or empty field hides its section.
    */
   int            trackInfoScrollY;
   String         trackInfoTitle;
   String         trackInfoAlbum;
   String         trackInfoArtist;
   String         trackInfoYear;
   String         trackInfoShoutcast;
   String         trackInfoDescription;
   /**
    * Track whose details are being fetched, non-null while the progress dialog works; it is saved
    * as a parcelable, and a restored value makes onCreate treat the info dialog as active.
    */
   AudioItem      pendingItem;

   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * At most one sync pass per bind cycle: startCacheSync creates the task only while this is
    * null, and onStop cancels and clears it so the next pair of connections after onStart can run
    * a new pass.
    */
   private CacheSyncTask cacheSyncTask;
   /** The sync pass reads both services, so it starts once both are connected. */
   private void startCacheSync() {
      // Both connection callbacks call this, so the one that connects second starts the pass; the
      // null check keeps the other callback, or a repeated connection, from starting a second
      // task.
      if (serviceBound && cacheBound && cacheSyncTask == null) {
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.execute();
      }
   }
   /**
    * Static, so all instances share one checker; isParentReachable delegates to it.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   /**
    * True when the playlist comes through the manager service; it decides whether the refresh item
    * stays in the menu, whether onStop saves the list and whether onRestart refreshes the ad
    * banner.
    */
   private boolean playlistExpandable;
   private boolean autoPlayPending;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; onDestroy and
    * onUserLeaveHint stop playback only while it is false, so a configuration change keeps the
    * sound going.
    */
   private boolean retainingConfig;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops it;
    * refreshIndicatorPending remembers a spinner request made while it was null, and
    * needRefreshAction decides whether the item is kept at all.
    */
   private MenuItem refreshItem;
   private boolean refreshIndicatorPending;
   private boolean needRefreshAction;
   /**
    * True while the track info dialog should be on screen; OK or cancel clears it, and a true
    * value restored in onCreate requests the playlist with a max age of 0.
    */
   boolean showingTrackInfo;

   private Playlist playlist;
   private int toolbarColor;
   private String statusText;

   /**
    * -1 means no accent chosen yet; onCreate replaces it with the default, and the share fallback
    * uses the color's name.
    */
   int accentColor = -1;
   /**
    * -1 means nothing pending. These hold the chosen sound type and track while a permission
    * dialog or the system write-settings screen is open, because those results arrive in separate
    * callbacks; the result handlers and the decline and cancel listeners reset both to -1.
    */
   private int pendingPermissionType = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * A single reused toast, so quick repeated mode changes replace its text instead of queueing
    * new toasts.
    */
   private Toast toast = null;

   /**
    * Preference file for the repeat and shuffle keys; the list scroll index is kept apart in the
    * activity's own file via getPreferences.
    */
   private static final String SETTINGS_NAME = "com.mivorio.dev656972.app844459.SoundBoardActivity";
   private static final String SETTING_REPEAT_MODE = "REPEAT_MODE";
   private static final String SETTING_SHUFFLE_MODE = "SHUFFLE_MODE";
   private static final String SETTING_LIST_INDEX = "listIndex";

   /**
    * Key given to every expander built here; MANUAL_FILENAME names the file the manager loads,
    * expands into and saves.
    */
   private static final String MANUAL_FOLDER = "Audio414453/playlist_844459_656972_414453";
   private static final String MANUAL_FILENAME = "Audio414453_playlist.json";

   /**
    * These codes are also the sound type passed to applyWithPermission and the request code of
    * requestPermissions, so onRequestPermissionsResult can map a result back to ringtone,
    * notification or alarm; their values equal context menu groups 1 to 3.
    */
   private static final int PERMISSION_RESULT_RINGTONE = 1;
   private static final int PERMISSION_RESULT_NOTIFICATION = 2;
   private static final int PERMISSION_RESULT_ALARM = 3;

   /**
    * Request code of the system write-settings screen, matched in onActivityResult.
    */
   private static final int RC_WRITE_SETTINGS = 50;

   /**
    * Ids of the managed dialogs: onCreateDialog builds each one, and onPrepareDialog fills it
    * every time showDialog runs.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * The running fetch behind the progress dialog; it is cancelled when that dialog is cancelled
    * or the activity is destroyed, and cleared once results are shown.
    */
   private TrackInfoTask infoTask;
   private View infoDialogView;
   /**
    * Holds only the most recent URL whose metadata fetch failed, so canFetchMetadata skips it;
    * volatile makes a write from the task listener visible to later reads on any thread.
    */
   volatile String lastFailedUrl;

   private int savedSeekPosition = -536870913;
   private int lastSeekPosition = -536870913;

   /**
    * serviceBound turns true once the audio connection succeeds; serviceBinding is true from
    * bindService until onStop and keeps onStart from binding twice.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * These flags decide both which rows onCreateTrackMenu adds and whether onContextItemSelected
    * acts; sharing starts disabled.
    */
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;
   private boolean shareAllowed = false;

   /**
    * With shareVisible false the share item is removed from the options menu; timeHidden is the
    * blink phase flipped by blinker.
    */
   private boolean shareVisible = false;
   private boolean timeHidden = false;

   /**
    * Created with the activity on the main thread, so runnables posted here from task callbacks
    * run on the main looper.
    */
   private final Handler handler = new Handler();

   /**
    * Rotation captured at the end of onCreate; onPause compares it with the current rotation to
    * tell a screen turn from leaving the screen.
    */
   private int displayRotation = -1;
   /**
    * Track to start once a service and a playlist exist, or -1 for none; it is set from the launch
    * extra "AutoPlayTrack" or by playTrack while no service is connected, and consumed in
    * onServiceConnected or refreshAdapter.
    */
   private int autoPlayTrack = -1;

   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder carries a reference to its service; serviceRef.get() may return null, which
         // the playlist block below checks for.
         ServiceBinder serviceBinder = (ServiceBinder) binder;
         audioService = (AudioService) serviceBinder.serviceRef.get();
         serviceBound = true;
         startCacheSync();

         // A service with no list takes the activity's list with auto start off. A service that
         // already holds an equivalent list keeps its own instance, and the activity and adapter
         // switch to that instance so both see the same current index and modes; a service on
         // another list is left alone.
         if(playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.getCount()==0) {
                  audioService.setPlaylist(playlist);
                  audioService.mode = 1;
                  audioService.setAutoStart(false);
            } else {
                  if (playlist.sameAs(servicePlaylist)) {
                     playlist = servicePlaylist;
                     audioService.mode = 1;
                     audioService.setAutoStart(false);
                     PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                     if(adapter != null) adapter.setPlaylist(servicePlaylist);
                  }
            }

            // A track chosen before the connection existed starts now; otherwise autoPlayPending
            // starts track 0. Both flags are cleared, so a later reconnect does not start playback
            // again.
            if(autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if(autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag changes here; startCacheSync needs it set again by a new
         // onServiceConnected before another pass can start.
         serviceBound = false;
      }
   };

   private AudioCacheService cacheService;
   private boolean cacheBound;
   private AudioCacheManager connectedHolder;

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         ServiceBinder serviceBinder = (ServiceBinder) binder;
         cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
         cacheBound = true;
         // The service is switched to its current data file first, then the other file is merged
         // into it and deleted, all before the sync pass starts.
         cacheService.switchCurrentFile("audio_cache.dat");
         cacheService.mergeAndDeleteFile("Audio414453_cache.dat");
         startCacheSync();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         connectedHolder = null;
      }
   };

   /**
    * Each run flips the current-time label: when timeHidden is true the label becomes visible,
    * otherwise invisible, and the flag then inverts, so repeated runs make it blink; nothing
    * happens until the label has been looked up.
    */
   private BlinkHandler blinker = new BlinkHandler(new Runnable() {
      @Override
      public final void run() {
         if(currentTimeView != null) {
            currentTimeView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
            timeHidden = !timeHidden;
         }
      }
   });

   /**
    * Reposts itself every 1000 ms through the seek bar while the service is playing, so the bar
    * and time label follow playback; once playback stops the chain ends and must be posted again.
    * A position of -1 sets the bar to -1 and shows "0:00". The label is looked up lazily and then
    * kept.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
         if(audioService != null) {
            if(seekBar != null) {
               int pos = audioService.getPosition();
               if(pos != -1) {
                  seekBar.setProgress(pos);

                  if(currentTimeView == null)
                     currentTimeView = (TextView) findViewById(R.id.time_current);

                  if(currentTimeView != null)
                     currentTimeView.setText(TimeFormatter.format(pos));
               } else {
                  seekBar.setProgress(pos);

                  if(currentTimeView == null)
                     currentTimeView = (TextView) findViewById(R.id.time_current);

                  if(currentTimeView != null)
                     currentTimeView.setText("0:00");
               }

               if(audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000L);
               }
            }
         }
      }
   };

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView titleView;

   /**
    * Builds share text: the title, followed by any album, artist and year in parentheses (album
    * first), then the URL when the item allows it. For title "Song" with artist "Ann" and year
    * "1999" the result is "Song (Ann, 1999)"; adding album "Live" gives "Song (Live, Ann, 1999)".
    * With no title the URL alone is used, and the result always passes through the listening_to
    * format, even when empty.
    */
   private String describeItem(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean gotAlbum = album != null && album.length() > 0;
            boolean gotArtist = artist != null && artist.length() > 0;
            boolean gotYear = year != null && year.length() > 0;
            if(gotAlbum || gotArtist || gotYear) {
               title += " (";

               if(gotAlbum) {
                  title += album;

                  if(gotArtist) title += ", " + artist;
                  if(gotYear) title += ", " + year;
               } else if(gotArtist) {
                  title += artist;

                  if(gotYear) title += ", " + year;
               } else if(gotYear) {
                  title += year;
               }

               title += ")";
            }

            text = title;
            if(item.isUrlVisible()) {
               if(text.length() > 0) text += " ";
               text += item.url;
            }
         } else {
            String url = item.url;
            if(url != null && url.length() > 0) {
               text = item.url;
            }
         }
      }

      return getString(R.string.listening_to, text);
   }

   @Override
   public final void onItemClick(int pos) {
      // Negative positions are dropped before playTrack sets the playlist's current index.
      if(pos < 0) return;
      playTrack(pos);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * The pending type and index are stored first because the permission paths finish in other
    * callbacks. If storage write permission is already granted, the sound is set at once and the
    * pending values are cleared. Otherwise a rationale dialog or a direct request follows, with
    * the type as the request code so onRequestPermissionsResult knows which sound to set.
    */
   private void applyWithPermission(int type, int trackIndex) {
      pendingPermissionType = type;
      pendingTrackIndex = trackIndex;

      if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
         switch(type) {
            case PERMISSION_RESULT_RINGTONE:
               this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case PERMISSION_RESULT_NOTIFICATION:
               this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case PERMISSION_RESULT_ALARM:
               this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }

         pendingPermissionType = -1;
         pendingTrackIndex = -1;
      } else {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                       @Override
                       public final void onClick(DialogInterface dialog, int which) {
                          switch(which) {
                             case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field, which at this point
                                // holds the type stored at the top of the method.
                                ActivityCompat.requestPermissions(Audio414453.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                             default:
                                // Declining through the negative button clears the request; the
                                // cancel listener below does the same when the dialog is dismissed
                                // by back or an outside tap.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                          }
                       }
                    },
                    new DialogInterface.OnCancelListener() {
                       @Override
                       public final void onCancel(DialogInterface dialog) {
                          pendingPermissionType = -1;
                          pendingTrackIndex = -1;
                       }
                    });
         } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
         }
      }
   }

   /**
    * Both buttons share one listener, which tells them apart by its which argument; dismissing
    * without a button goes to cancelListener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Returns false for a null URL and for the URL that failed last; an older failure is forgotten
    * as soon as a different URL fails.
    */
   private boolean canFetchMetadata(String url) {
      return url != null && !url.equals(lastFailedUrl);
   }

   /**
    * Needs a connected cache service to turn the path into a local file path; a missing service or
    * a null or empty path counts as absent, and the sync pass treats that as a missing file.
    */
   private boolean isCachedFilePresent(String path) {
      return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getLocalPath(path)).exists();
   }

   /**
    * Maps a RingtoneManager type to its label; any other value throws, so callers pass only the
    * three types setAsSound handles.
    */
   private String soundTypeName(int type) {
      switch(type) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
   }

   /**
    * Called from the metadata listener. infoTask and pendingItem are cleared at once, while the
    * dialog work is posted to the handler so it runs on the main looper. Metadata other than the
    * empty value adds the stream's title after a blank line, plus a five-line status block with
    * online state, current and unique listeners, peak, maximum and bitrate. Otherwise only the
    * item's own title and description are shown.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      infoTask = null;
      pendingItem = null;

      if(handler != null) handler.post(new Runnable() {
         @Override
         public final void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);

            // Compared by reference, so this branch is skipped for null and for the very object
            // TrackMetadata.empty() returns at this call.
            if(metadata != null && metadata != TrackMetadata.empty()) {
               String sep = System.getProperty("line.separator");

               if(metadata.getTitle().length() > 0) {
                  trackInfoTitle = item.title + sep + sep + metadata.getTitle();
               } else {
                  trackInfoTitle = item.title;
               }

               trackInfoShoutcast = getString((metadata.onLine != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                       + sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                       + sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                       + sep + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                       + sep + getString(R.string.metadata_bitrate, metadata.bitrate);

               // Artist, album and year are emptied so onPrepareDialog hides those sections for a
               // live stream; the description scroll starts back at the top.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;

               showDialog(DIALOG_TRACK_INFO);
               canFetchMetadata(item.url);
            } else {
               trackInfoTitle = item.title;
               trackInfoShoutcast = "";
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;

               showDialog(DIALOG_TRACK_INFO);
               canFetchMetadata(item.url);
            }
         }
      });
   }

   /**
    * Stores the text for onSaveInstanceState and shows it in the track title view; the view is
    * looked up again after playTrack or onStop have cleared the cached reference.
    */
   private void setStatusText(String text) {
      statusText = text;
      if(titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if(titleView != null) {
         titleView.setText(text);
      }
   }

   /**
    * The current index is set before the service is involved, and the item comes from the adapter;
    * if there is no item, nothing else happens. Without a connected service the position waits in
    * autoPlayTrack. Otherwise the service gets this playlist with auto start off, a play intent
    * carrying the track index goes through startService, and a bind follows if none is held.
    */
   private void playTrack(int pos) {
      if(playlist != null) playlist.setCurrentIndex(pos);
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
      if (item != null) {
         if(audioService == null) {
            autoPlayTrack = pos; // played by onServiceConnected once onStart's bind connects
         } else {
            audioService.setPlaylist(playlist);
            audioService.mode = 1;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio414453.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", pos);
            startService(intent);
            titleView = null;
            if(!serviceBound) {
               serviceBinding = true;
               bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
         }
      }
   }

   /**
    * Applies the mode to the service and the playlist when present, then saves its name so
    * getRepeatMode returns it after a restart; commit writes synchronously. A null or empty
    * toastText, which the options menu passes, shows no toast.
    */
   private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
      if(audioService != null) audioService.setRepeatMode(newMode);
      if(playlist != null) playlist.repeatMode = newMode;

      SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(SETTING_REPEAT_MODE, newMode.name());
            editor.commit();
         }
      }

      if(toastText != null && toastText.length() > 0) {
         if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if(toast != null) {
            toast.setText(toastText);
            toast.show();
         }
      }
   }

   /** As setRepeatMode: the service, the playlist and the saved preference take the shuffle mode. */
   private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
      if(audioService != null) audioService.setShuffleMode(newMode);
      if(playlist != null) playlist.shuffleMode = newMode;
      // Same preference file and synchronous commit as setRepeatMode; getShuffleMode reads this
      // key back.
      getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).edit().putString(SETTING_SHUFFLE_MODE, newMode.name()).commit();
      if(toastText != null && toastText.length() > 0) {
         if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         toast.setText(toastText);
         toast.show();
      }
   }


   /**
    * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
    * and for ringtones a phone radio. Each failed check shows a toast and stops. An item that
    * passes all of them is handed, with the playlist folder and the sound type, to
    * SetRingtoneService.
    */
   private void setAsSound(int trackIndex, int type) {
      if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if(playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) :
                    null;

            if(audioItem != null) {
               if(audioItem.streamType.isLive()) {
                  // Live streams will never work as Alert sounds
                  String typeString = soundTypeName(type);
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
                  return;
               } else if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                  return;
               } else {
                  final Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String typeString = soundTypeName(type);
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
      }
   }

   @Override
   public final void onCreateTrackMenu(ContextMenu contextMenu, int pos) {
      if(playlist != null && playlist.isValidIndex(pos)) {
         AudioItem item = playlist.getItem(pos);
         if(item != null) {
            contextMenu.setHeaderTitle(item.title);
         } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(ringtoneAllowed && hasPhoneService())
            contextMenu.add(1, pos, 0, R.string.audio_context_menu_ringtone);

         if(notificationAllowed)
            contextMenu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);

         if(alarmAllowed)
            contextMenu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);

         if(shareAllowed)
            contextMenu.add(4, pos, 0, R.string.audio_context_menu_share);
      }
   }

   // Broadcast receivers
   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

      }
   }

   /**
    * LOADED and EXPANDED install the playlist the manager left in its pending slot; NOT_LOADED
    * rebuilds it through loadPlaylist; and among ERROR statuses only an expansion failure acts, by
    * stopping the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent receivedIntent) {
         String action = receivedIntent.getAction();

         if("com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Taken before the field is replaced, because afterwards sameAs would compare against
            // the new list; it records whether the service had no list or this one, and that
            // decides at the end whether the service is pointed at the new list.
            boolean serviceHadSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

            // Use saved repeat/shuffle mode if one has been set, otherwise keep existing mode
            Playlist.RepeatMode newRepeatMode = getRepeatMode();
            Playlist.ShuffleMode newShuffleMode = getShuffleMode();

            // A null result leaves the playlist, the adapter and the service untouched.
            Playlist newPlaylist = Audio414453_PlaylistManager.takePendingPlaylist();

            if(newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = newRepeatMode;
               playlist.shuffleMode = newShuffleMode;

               // Carries the service's current track over to the new list when the service held an
               // equivalent one.
               syncServicePlaylist(playlist);

               refreshAdapter();
               // Only the LOADED path saves back to MANUAL_FILENAME; the expand request from
               // loadPlaylist already carries SAVE_AFTER_EXPANDING.
               savePlaylist();

               // Tell service what the new playlist is
               if(serviceHadSamePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.mode = 1;
               }
            }
         } else if("com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A playlist that could not be loaded from file is rebuilt by an expand request.
            loadPlaylist();
         } else if("com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean serviceHadSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

            // Use saved repeat/shuffle mode if one has been set, otherwise keep existing mode
            Playlist.RepeatMode newRepeatMode = getRepeatMode();
            Playlist.ShuffleMode newShuffleMode = getShuffleMode();

            Playlist newPlaylist = Audio414453_PlaylistManager.takePendingPlaylist();

            if(newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = newRepeatMode;
               playlist.shuffleMode = newShuffleMode;

               syncServicePlaylist(playlist);

               refreshAdapter();

               // Tell service what the new playlist is
               if(serviceHadSamePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.mode = 1;
               }
            }

            hideRefreshProgress();
         } else if("com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

         } else if("com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.broadcast.ERROR".equals(action)) {
            String stat = receivedIntent.getStringExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS");
            if(stat != null) {
               // valueOf throws IllegalArgumentException for a status name that PlaylistStatus
               // does not define.
               PlaylistStatus status = PlaylistStatus.valueOf(stat);
               switch (status) {
                  case ERROR_EXPANDING:
                     // Only an expansion failure ends the refresh spinner; loading and saving
                     // errors pass through without action.
                     hideRefreshProgress();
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

   /**
    * Updates the playback views from the audio service's broadcasts, but only while the service
    * holds this activity's playlist; that check also guarantees audioService is non-null in every
    * branch.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent receivedIntent) {
         String action = receivedIntent.getAction();
         // Only update state if current playlist is playing

         if(!isPlaylistPlaying()) return;

         if("com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED".equals(action)) {
            receivedIntent.getStringExtra("com.mivorio.dev656972.app844459.extra.STATE");
            receivedIntent.getIntExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 0);
            // A state change redraws every row, so the rows' play, pause and stop indicators
            // follow the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
         } else if("com.mivorio.dev656972.app844459.broadcast.POSITION_CHANGED".equals(action)) {
            if(seekBar == null)
               seekBar = (SeekBar) findViewById(R.id.seek_bar);

            if(seekBar != null) {
               int pos = receivedIntent.getIntExtra("com.mivorio.dev656972.app844459.extra.SEEK_POSITION", 0);
               // The bar's maximum is reset from the service on every position update, so a new
               // track with a different length rescales the bar.
               seekBar.setMax(audioService.getDuration());
               seekBar.setProgress(pos);

               if(currentTimeView == null)
                  currentTimeView = (TextView) findViewById(R.id.time_current);

               if(currentTimeView != null)
                  currentTimeView.setText(TimeFormatter.format(pos));
            }
         } else if("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
         } else if("com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED".equals(action)) {
         } else if("com.mivorio.dev656972.app844459.broadcast.ERROR".equals(action))  {
            String errorMessage = receivedIntent.getStringExtra("com.mivorio.dev656972.app844459.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               // A non-null error message replaces the text in the track title view.
               setStatusText(errorMessage);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, final Intent receivedIntent) {
         String action = receivedIntent.getAction();

         if("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET".equals(action)) {

         } else if("com.mivorio.dev656972.app844459.SetRingtoneService.ERROR".equals(action)) {

         }
      }
   }

   // Brings the cache states of the playlist items in line with the files and the player
   final class CacheSyncTask extends AsyncTask {

      /**
       * Runs on a worker thread, reading the activity's fields directly, and returns whether any
       * cache entry was written so onPostExecute knows whether to redraw.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         // Copied once, so a playlist installed by a receiver in the middle of the pass does not
         // mix into this pass.
         final Playlist playlist = Audio414453.this.playlist;
         boolean changed = false;
         if(playlist != null && cacheService != null) {
            boolean storageReady = DeviceState.isStorageMounted();
            boolean networkReady = DeviceState.isNetworkConnected();
            // With the audio service connected, the pass also reconciles play states; without it,
            // only the cached flags and finished downloads are checked.
            if(audioService != null) {
               boolean playingThisList = playlist.sameAs(audioService.getPlaylist());
               // isCurrent only counts together with playingThisList below, so the item compared
               // when another list is playing cannot affect the result.
               AudioItem current = playingThisList ? audioService.getCurrentItem() : AudioItem.none();
               int count = playlist.getCount();
               // isCancelled is checked on every iteration, so the cancel from onStop ends the
               // loop early.
               for(int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem audioItem = playlist.getItem(i);
                  if(audioItem != null) {
                     String url = audioItem.url;
                     boolean isCurrent = audioItem.isSame(current);
                     if(cacheService.hasCacheItem(url)) {
                        CacheItem cacheItem = cacheService.getCacheItem(url);
                        // Two repairs: an entry flagged as cached becomes uncached when storage is
                        // unmounted or its file is gone; a DOWNLOADED entry not yet flagged
                        // becomes cached if the file exists, or is reset to NONE. Each repair
                        // counts as a change.
                        if(cacheItem.cached) {
                           if(!(storageReady && isCachedFilePresent(cacheItem.localPath))) {
                              cacheService.setCached(url, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.Status.DOWNLOADED) {
                           if(storageReady && isCachedFilePresent(cacheItem.localPath)) {
                              cacheService.setCached(url, true);
                           } else {
                              cacheService.setItemState(url, CacheItem.Status.NONE);
                           }
                           changed = true;
                        }
                        // Read from the CacheItem fetched at the top of this iteration, before the
                        // updates above.
                        CacheItem.Status state = cacheItem.state;
                        // A queued entry resumes downloading only when a network is available and
                        // the item is cacheable and not live; without a network it stays queued.
                        if(networkReady && state == CacheItem.Status.QUEUED) {
                           if(audioItem.isCacheable() && !audioItem.streamType.isLive()) {
                              cacheService.downloadFile(audioItem.url);
                           }
                        } else if((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!playingThisList || !isCurrent)) {
                           cacheService.setItemState(url, CacheItem.Status.STOPPED);
                           changed = true;
                        }
                     }
                     // The current track takes its state from the service: STREAMING or PLAYING
                     // while playing, PAUSED when paused; a stopped service leaves the entry as it
                     // was.
                     if(playingThisList && isCurrent) {
                        if(audioService.isPlaying()) {
                           if(audioService.isStreaming()) {
                              cacheService.setItemState(url, CacheItem.Status.STREAMING);
                           } else {
                              cacheService.setItemState(url, CacheItem.Status.PLAYING);
                           }
                           changed = true;
                        } else if(audioService.isPaused()) {
                           cacheService.setItemState(url, CacheItem.Status.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Same file checks without play states; the continue statements skip entries that
               // need no update, so changed is set only when something was written.
               int count = playlist.getCount();
               for(int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem audioItem = playlist.getItem(i);
                  if(audioItem != null) {
                     String url = audioItem.url;
                     if(cacheService.hasCacheItem(url)) {
                        CacheItem cacheItem = cacheService.getCacheItem(url);
                        if(cacheItem.cached) {
                           if(storageReady && isCachedFilePresent(cacheItem.localPath)) {
                              continue;
                           }
                           cacheService.setCached(url, false);
                        } else {
                           if(cacheItem.state != CacheItem.Status.DOWNLOADED) {
                              continue;
                           }
                           if(storageReady && isCachedFilePresent(cacheItem.localPath)) {
                              cacheService.setCached(url, true);
                           } else {
                              cacheService.setItemState(url, CacheItem.Status.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         }
         return Boolean.valueOf(changed);
      }

      @Override
      protected final void onCancelled() {}

      /**
       * Runs on the main thread and redraws only when the pass finished uncancelled, something
       * changed and the list view exists.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         if(!isCancelled() && changed && recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
         }
      }
   }


   /**
    * Asks the manager to rebuild the list from the resource arrays and save it to MANUAL_FILENAME;
    * the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
    */
   private void loadPlaylist() {
      Intent intent = new Intent("com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio414453_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = MANUAL_FOLDER;
      expander.type = Playlist.PlaylistType.MANUAL;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.className = getClass().getName();
      Playlist pl = expander.build();
      // The playlist built from the expander settings goes to the manager through the static
      // pending slot rather than the intent; the intent carries the resource array ids, the file
      // name and the save flag.
      Audio414453_PlaylistManager.setPendingPlaylist(pl);
      intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID", R.array.Audio414453_track_files);
      intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio414453_track_titles);
      intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio414453_track_descriptions);
      intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio414453_track_types);
      intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", MANUAL_FILENAME);
      intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      // Shows the refresh spinner, or defers it until the menu exists; PLAYLIST_EXPANDED or an
      // expansion error hides it again.
      updateRefreshAction();
   }

   /**
    * Does nothing without a service or a new list, and a service with no list simply takes the new
    * one. If the service's list differs from the activity's current list and is not equivalent to
    * the new one, the method returns early and the service keeps its own list. Otherwise the
    * current track is carried over before the list is handed to the service.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(audioService != null && newPlaylist != null) {
         Playlist oldPlaylist = audioService.getPlaylist();
         if(oldPlaylist != null) {
            Playlist.prepare();

            // Compares against the playlist field, which the receivers have already set to
            // newPlaylist before calling.
            if(!oldPlaylist.isEqual(playlist)) {
               if(!oldPlaylist.sameAs(newPlaylist)) {
                  return;
               }
               // Update the list of existing service but keep the current item the same
               int currIndex = oldPlaylist.getCurrentIndex();
               // The old index is kept while it still points at the service's current item;
               // otherwise that item is looked up in the new list, first as an item and then by
               // file name. For example, an old index of 4 holding the playing track stays 4; if
               // the index is -1 and the playing track sits at 7 in the new list, 7 is used.
               if (currIndex==-1 || !AudioItem.isSameItem(oldPlaylist.getItem(currIndex), audioService.getCurrentItem())) {
                  AudioItem currItem = audioService.getCurrentItem();
                  if(currItem != null) {
                     currIndex = newPlaylist.indexOf(currItem);
                     if(currIndex == -1) {
                        // Maybe the path just changed slightly
                        currIndex = newPlaylist.indexOfFilename(currItem.url);
                     }
                  } else {
                     currIndex = -1;
                  }
               }
               // An index the new list cannot hold, including -1 when nothing matched, leaves the
               // new list's own current index unchanged.
               if (newPlaylist.isValidIndex(currIndex)) {
                  newPlaylist.setCurrentIndex(currIndex);
               }
            }

            // The service's list index is copied across the swap.
            newPlaylist.listIndex = audioService.getListIndex();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.mode = 1;
      }
   }

   /**
    * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
    * saved by saveListIndex (0 if none). Autoplay runs only when both a playlist and a connected
    * service exist: the chosen track, or the first one, plays when the service is stopped, or
    * paused on another list. Without a service, autoPlayTrack stays set for onServiceConnected.
    */
   private void refreshAdapter() {
      if(recyclerView == null) return;

      if(recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio414453));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if(adapter != null) adapter.setPlaylist(playlist);
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if(prefs != null) {
         int index = prefs.getInt(SETTING_LIST_INDEX, 0);
         if(layoutManager != null) layoutManager.scrollToPosition(index);
      }

      if(playlist != null && audioService != null) {
         if(autoPlayTrack >= 0) {
            boolean playSame = playlist.sameAs(audioService.getPlaylist());
            // Play selected track if not playing or different playlist, otherwise do nothing
            if (audioService.isStopped() || (audioService.isPaused() && !playSame)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else if(autoPlayPending) {
            boolean playSame = playlist.sameAs(audioService.getPlaylist());
            // Play first track if not playing or different playlist, otherwise do nothing
            if (audioService.isStopped() || (audioService.isPaused() && !playSame)) {
               playTrack(0);
            }
         } else {
            return;
         }
         autoPlayPending = false;
      }
   }

   /**
    * Reads the saved mode, defaulting to OFF when nothing has been saved. valueOf returns a
    * constant or throws for an unknown name, so the fallback line takes effect only when prefs is
    * null; it prefers the playlist's mode, then the service's.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
      if(prefs != null) mode = Playlist.RepeatMode.valueOf(prefs.getString(SETTING_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
      if(mode == null) mode = playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode():Playlist.RepeatMode.OFF;
      return mode;
   }

   /**
    * Shuffle counterpart of getRepeatMode: it defaults to SEQUENTIAL and uses the same fallback
    * order.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
      if(prefs != null) mode = Playlist.ShuffleMode.valueOf(prefs.getString(SETTING_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
      if(mode == null) mode = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode():Playlist.ShuffleMode.SEQUENTIAL;
      return mode;
   }

   /**
    * Saves the first fully visible row, in the activity's own preferences, for refreshAdapter to
    * restore; -1, returned when no row is fully visible, is stored as 0.
    */
   private void saveListIndex() {
      if(layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if(index == -1) index = 0;

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(SETTING_LIST_INDEX, index);
               editor.commit();
            }
         }
      }
   }

   /**
    * sameAs alone decides, so a paused or stopped service on this list counts too; a true result
    * also guarantees audioService is non-null for callers.
    */
   private boolean isPlaylistPlaying() {
      // Check if service is running this playlist.
      return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
   }

   /**
    * Before API 23 writing system settings needs no user grant, so the answer there is true.
    */
   private boolean canWriteSettings() {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(Audio414453.this);
      } else {
         return true;
      }
   }

   /**
    * A device without a TelephonyManager counts as having phone service; PHONE_TYPE_NONE counts as
    * having none.
    */
   private boolean hasPhoneService() {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Stores the pending request, then asks the user; OK opens the system screen for this package,
    * and onActivityResult with RC_WRITE_SETTINGS retries applyWithPermission if the grant now
    * holds. Declining or cancelling clears the request.
    */
   private void requestWriteSettings(int type, int trackIndex) {
      pendingPermissionType = type;
      pendingTrackIndex = trackIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
               case DialogInterface.BUTTON_POSITIVE:
                  // Jump to Settings activity
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev656972.app844459"));
                  startActivityForResult(intent, RC_WRITE_SETTINGS);
                  break;
               default:
                  pendingPermissionType = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      },
      new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   private void updateRefreshAction() {
      if(refreshItem != null) {
         // Expanding the refresh item's action view is what shows the spinner; hideRefreshProgress
         // collapses it.
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         refreshIndicatorPending = false;
      } else {
         // Without a menu item yet, refreshIndicatorPending records that the spinner is wanted.
         // onCreateOptionsMenu replays it once the refresh item exists.
         refreshIndicatorPending = true;
      }
   }

   /**
    * Collapses the spinner when the item exists and always drops a deferred request, so a later
    * onCreateOptionsMenu does not restart it.
    */
   private void hideRefreshProgress() {
      if(refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      refreshIndicatorPending = false;
   }

   /**
    * Hands the current playlist to the manager through the same static pending slot that
    * loadPlaylist uses, then sends SAVE with the file name.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.action.SAVE", null, this, Audio414453_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", MANUAL_FILENAME);
      Audio414453_PlaylistManager.setPendingPlaylist(playlist);
      startService(intent);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Needed before onStart, which registers all three receivers with this manager.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio414453_activity_title);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Tells RecyclerView that changes to the rows do not change its own size.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if(accentColor == -1)
         accentColor = AccentColors.getDefault(this);

      boolean showTrackInfo = false;
      if(savedInstanceState != null) {
         // showTrackInfo is also true when a fetch was under way, and either case makes the reload
         // below use a max age of 0.
         showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastFailedUrl = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if(pendingItem != null) showTrackInfo = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) setStatusText(statusText);
         refreshIndicatorPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent startIntent = getIntent();
      if(startIntent != null) {
         // -1 when the launch intent names no track to play.
         autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
         startIntent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // When the manager is idle, an expandable list is requested from the manager with LOAD,
      // while a fixed list is built here from the four resource arrays and shown at once.
      if(!Audio414453_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio414453_track_types, R.array.Audio414453_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it becomes 0 while the info dialog is
            // shown or its fetch is pending.
            long maxAge = (showingTrackInfo || showTrackInfo) ? 0 : 24 * 60 * 60 * 1000;  // milliseconds
            Intent intent = new Intent("com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.action.LOAD", null, this, Audio414453_PlaylistManager.class);
            intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", MANUAL_FILENAME);
            intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            startService(intent);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = MANUAL_FOLDER;
            expander = expander.withResources(this,
                  R.array.Audio414453_track_files,
                  R.array.Audio414453_track_titles,
                  R.array.Audio414453_track_descriptions,
                  R.array.Audio414453_track_types);
            expander.type = Playlist.PlaylistType.MANUAL;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.className = getClass().getName();
            playlist = expander.build();
            refreshAdapter();
         }
      } else {
         // If the manager is already loading, the flags are recomputed only on a fresh start
         // (recreation keeps the restored values), and the list arrives later by broadcast.
         if(savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio414453_track_types, R.array.Audio414453_track_files);
            needRefreshAction = playlistExpandable;
         }

         // If an expansion is still running, the refresh spinner is requested. If the menu does
         // not exist yet, refreshIndicatorPending defers it until onCreateOptionsMenu.
         if(Audio414453_PlaylistManager.isExpanding(this)) updateRefreshAction();
      }

      // Controls the specified stream for hardware volume buttons
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Advertising
      LinearLayout mainLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.showBanner(this, mainLayout);

      // Remember the current display rotation
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      // Compared in onPause to tell a rotation from leaving the screen.
      if(display != null) displayRotation = display.getRotation();
   }

   /**
    * Handles only the write-settings screen: if the setting is now granted, the stored request is
    * retried and then goes through the storage permission step; a refusal clears it. super runs
    * for every request code.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch(requestCode) {
         case RC_WRITE_SETTINGS:
            if(canWriteSettings()) {
               if(pendingPermissionType != -1 && pendingTrackIndex != -1)
                  applyWithPermission(pendingPermissionType, pendingTrackIndex);
            } else {
               // Permission was not granted
               pendingPermissionType = -1;
               pendingTrackIndex = -1;
            }
            break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @SuppressWarnings("deprecation")
   @Override
   public void onClick(View v) {
      // A null view is ignored.
      if(v == null) return;

      int id = v.getId();
      if(id == R.id.play) {
         // Play hands the service this playlist and starts it at the list's current index (0
         // without a list) with player type 1; before the service connects, the button does
         // nothing.
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.mode = 1;
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio414453.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
         }
      } else if(id == R.id.pause) {
         if (audioService != null)
            startService(new Intent(audioService.getPauseAction(), null,
                    Audio414453.this,
                    audioService.getClass()));
      } else if(id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null,
                    Audio414453.this,
                    audioService.getClass()));
         }
      } else if(id == R.id.prev) {
         // When the service holds this list, prev and next go through the service; otherwise only
         // the local current index moves and the rows redraw, so the next play starts from there.
         if(isPlaylistPlaying())
            startService(new Intent(audioService.getRewindAction(), null, Audio414453.this, audioService.getClass()));
         else if(playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
         } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if(id == R.id.next) {
         if(isPlaylistPlaying())
            startService(new Intent(audioService.getSkipAction(), null, Audio414453.this, audioService.getClass()));
         else if(playlist!= null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
         } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if(id == R.id.indicator_shuffle) {
         // The toggle reads the saved mode, not the playlist's field.
         if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if(id == R.id.indicator_repeat) {
         Playlist.RepeatMode currentMode = getRepeatMode();
         // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
         switch (currentMode) {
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

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int trackIndex = item.getItemId();
      // An item id of -1 is not a track row, so the base class handles it.
      if(trackIndex == -1) {
         return super.onContextItemSelected(item);
      }

      int group = item.getGroupId();
      AudioItem audioItem;
      switch(group) {
         case 1:
            // Groups 1 to 3 first secure the system settings write grant, then the storage
            // permission, before setAsSound runs. A disabled type breaks out to the final return
            // true.
            if(ringtoneAllowed) {
               if(canWriteSettings()) applyWithPermission(PERMISSION_RESULT_RINGTONE, trackIndex);
               else requestWriteSettings(PERMISSION_RESULT_RINGTONE, trackIndex);
               return true;
            }
            break;
         case 2:
            if(notificationAllowed) {
               if(canWriteSettings()) applyWithPermission(PERMISSION_RESULT_NOTIFICATION, trackIndex);
               else requestWriteSettings(PERMISSION_RESULT_NOTIFICATION, trackIndex);
               return true;
            }
            break;
         case 3:
            if(alarmAllowed) {
               if(canWriteSettings()) applyWithPermission(PERMISSION_RESULT_ALARM, trackIndex);
               else requestWriteSettings(PERMISSION_RESULT_ALARM, trackIndex);
               return true;
            }
            break;
         case 4:
            // Sharing uses describeItem's text, falling back to the accent color's name; a missing
            // playlist or item shows an error toast instead.
            Intent shareIntent = null;
            if(shareAllowed) {
               if(playlist != null) {
                  audioItem = playlist.getItem(trackIndex);
                  if(audioItem != null) {
                     String text = describeItem(audioItem);
                     if(text.length() == 0)
                        text = getString(R.string.listening_to, AccentColors.getName(this, accentColor));

                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if(shareIntent != null) startActivity(shareIntent);
            }
            return true;
         // Builds a play intent for the track with player type 1, the playlist id, the manager
         // prefix, the title and a nested PendingIntent that reloads the playlist file. That
         // intent is wrapped in a PendingIntent and handed to the download with autoplay
         // requested. Without a bound cache service, the same request is sent as a DOWNLOAD
         // intent.
         case PlaylistAdapter.GROUP_CACHE_AND_PLAY:
            if(playlist != null) {
               PendingIntent pendingIntent = null;
               audioItem = playlist.getItem(trackIndex);
               if(audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLive()) {
                  // Android ignores extras when matching PendingIntents, so each PendingIntent
                  // gets a fresh request code to stay distinct from earlier ones.
                  int autoplayRequestCode = IdGenerator.next();
                  Playlist cachePlaylist = playlist;
                  String title = audioItem.title;
                  Intent autoplayIntent = new Intent("com.mivorio.dev656972.app844459.audio.action.PLAY", null, Audio414453.this, AudioService.class);
                  autoplayIntent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", trackIndex);
                  autoplayIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
                  if (cachePlaylist != null)
                     autoplayIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_ID", cachePlaylist.playlistId);
                  autoplayIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_MANAGER_PREFIX", Audio414453_PlaylistManager.getPrefix());
                  if (title != null && !title.isEmpty())
                     autoplayIntent.putExtra("com.mivorio.dev656972.app844459.extra.TITLE", title);
                  Intent autoplayLoadIntent = Audio414453_PlaylistManager.loadIntent(Audio414453.this, MANUAL_FILENAME);
                  autoplayIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio414453.this, IdGenerator.next(), autoplayLoadIntent, 0));
                  pendingIntent = PendingIntent.getService(Audio414453.this, autoplayRequestCode, autoplayIntent, 0);

                  if(pendingIntent != null) {
                     if (cacheService != null) {
                        cacheService.startDownload(audioItem.url, false, true, pendingIntent);
                     } else {
                        Intent intent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", audioItem.url);
                        intent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                     }

                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(Audio414453.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            return true;
         // Cache only: a cacheable, non-live item is downloaded without autoplay, either directly
         // through the bound service or by a DOWNLOAD intent.
         case PlaylistAdapter.GROUP_CACHE:
            if(playlist != null) {
               audioItem = playlist.getItem(trackIndex);
               if(audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLive()) {
                  if (cacheService != null) {
                     cacheService.downloadFile(audioItem.url);
                  } else {
                     Intent intent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", audioItem.url);
                     intent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
            return true;
         case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
            if(playlist != null && cacheService != null) {
               audioItem = playlist.getItem(trackIndex);
               if(audioItem != null) {
                  cacheService.cancelDownload(audioItem.url);
               }
            }
            return true;
         case PlaylistAdapter.GROUP_PLAY:
         case 15:
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
         case PlaylistAdapter.GROUP_PAUSE:
            // Pause and stop act only on the current track of this list in the service; otherwise
            // the break still reports the item as handled.
            if(audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
               audioService.mode = 1;
               audioService.setAutoStart(false);
               Intent intent = new Intent(audioService.getPauseAction(), null,
                       Audio414453.this,
                       audioService.getClass());
               startService(intent);
               return true;
            }
            break;
         case PlaylistAdapter.GROUP_STOP:
            if(audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
               audioService.mode = 1;
               audioService.setAutoStart(false);
               Intent intent = new Intent(audioService.getStopAction(), null,
                       Audio414453.this,
                       audioService.getClass());
               startService(intent);
               return true;
            }
            break;
         // Reset: if the track is this list's current one, the player is reset too, and the saved
         // progress goes to 0 through the cache service. When the track is not current and no
         // cache service is bound, nothing changes and no redraw happens.
         case PlaylistAdapter.GROUP_RESET_POSITION:
            if(audioService != null && playlist != null) {
               boolean isCurrentlyPlaying = playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
               boolean progressReset = true;
               if(isCurrentlyPlaying) {
                  audioService.mode = 1;
                  audioService.setAutoStart(false);
                  audioService.reset();
                  if (cacheService != null) {
                     cacheService.setItemProgress(playlist.getFilename(trackIndex), 0);
                  }
               } else if(cacheService != null) {
                  cacheService.setItemProgress(playlist.getFilename(trackIndex), 0);
               } else {
                  progressReset = false;
               }
               if(progressReset) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            break;
         case PlaylistAdapter.GROUP_DELETE_CACHED:
            if(playlist != null) {
               audioItem = playlist.getItem(trackIndex);
               if(audioItem != null) {
                  if(cacheService != null) {
                     cacheService.deleteCachedFile(audioItem.url);
                  } else {
                     Intent intent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", audioItem.url);
                     startService(intent);
                  }
                  return true;
               }
            }
            break;
         // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
         // pendingItem.
         case PlaylistAdapter.GROUP_TRACK_INFO:
            if(playlist != null) {
               audioItem = playlist.getItem(trackIndex);
               if(audioItem != null) {
                  boolean isLive = audioItem.streamType.isLive();
                  pendingItem = audioItem;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            return true;
         default:
            return super.onContextItemSelected(item);
      }

      // Groups that broke out without acting still report the item as handled.
      return true;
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

   /**
    * Managed dialogs are created once per id and cached until removeDialog; infoDialogView is kept
    * so onPrepareDialog can fill it on each showing, and OK or cancel clear showingTrackInfo so a
    * recreated activity does not show the dialog again.
    */
   @SuppressWarnings("deprecation")
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
         case DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setView(infoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public final void onClick(DialogInterface dialog, int which) {
                          showingTrackInfo = false;
                       }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public final void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                       }
                    });
            return builder.create();
         }
         case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling stops a running fetch and calls removeDialog, which drops the cached
            // instance so the next showDialog builds a new one.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if(infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            return dialog;
         }
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * The share item is shown as an always-visible action when shareVisible is set, and removed
    * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
    * requested before the menu existed starts now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.soundboard_list_options_menu, menu);

      if(shareVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if(refreshIndicatorPending) updateRefreshAction();
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.showBanner(this, adLayout);
   }

   @Override
   protected void onDestroy() {
      // If service isn't playing, or if configuration changed, don't stop service
      if (audioService != null && (!retainingConfig && audioService.isPlaying())) {
         startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }

      // A running info fetch is cancelled and the pending item dropped; the service reference is
      // cleared last, after the stop decision above has used it.
      if(infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;

      super.onDestroy();
   }

   /**
    * Mode items are collected first and applied below without toasts, and the repeat items need a
    * playlist; goto_current_track only shows the no-current-track toast.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      Playlist.ShuffleMode newShuffleMode = null;
      Playlist.RepeatMode newRepeatMode = null;
      switch(item.getItemId()) {
         case R.id.shuffle_mode_on:
            newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;
         case R.id.shuffle_mode_off:
            newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
         case R.id.repeat_mode_off:
            if(playlist != null) newRepeatMode = Playlist.RepeatMode.OFF;
            break;
         case R.id.repeat_mode_single:
            if(playlist != null) newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
            break;
         case R.id.repeat_mode_all:
            if(playlist != null) newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
            break;
         case R.id.stop:
            if(audioService != null)
               startService(new Intent(audioService.getStopAction(), null, Audio414453.this, audioService.getClass()));

            handled = true;
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.share:
            String text = "";
            // Share text prefers the service's current track title (unless it is the no-track
            // string), plus its URL when visible; then the playlist's current item; then the
            // accent color's name.
            if(audioService != null && audioService.hasCurrentTrack()) {
               String trackTitle = audioService.getTrackTitle();
               if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                  text = getString(R.string.listening_to, trackTitle);

               AudioItem curItem = audioService.getCurrentItem();
               if(curItem != null && curItem.isUrlVisible()) {
                  if(text.length() > 0) text += " ";
                  text += curItem.url;
               }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
               text = describeItem(playlist.getCurrentItem());
            }

            if(text.length() == 0)
               text = getString(R.string.listening_to, AccentColors.getName(this, accentColor));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(intent);
            handled = true;
            break;
         // The scroll row is saved first so refreshAdapter can restore it once the expanded list
         // arrives.
         case R.id.refresh:
            saveListIndex();
            loadPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
      }

      if(newRepeatMode != null) {
         setRepeatMode(newRepeatMode, null);
         handled = true;
      }

      if(newShuffleMode != null) {
         setShuffleMode(newShuffleMode, null);
         handled = true;
      }

      // Items not handled above go to the base class.
      if(!handled) {
         if(super.onOptionsItemSelected(item))
            return true;
         else
            return false;
      }

      return true;
   }

   /**
    * If playback is running and the rotation matches the one captured in onCreate, leaving the
    * screen stops it. An instance created at ROTATION_0 that pauses after a turn to ROTATION_90
    * sees unequal values and keeps playing. The scroll row is then saved and retainingConfig
    * cleared.
    */
   @Override
   protected void onPause() {
      super.onPause();
      if (audioService != null) {
         if (audioService.isPlaying()) {
            // Get screen rotation to see if this was actually from a screen rotation, in which case we
            // should not stop playing.
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if(display != null) {
               int rotation = display.getRotation();
               if(displayRotation == rotation) {
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
            }
         }
      }

      saveListIndex();
      retainingConfig = false;
   }

   /**
    * For the info dialog, fills in the title (with a no-title fallback) and shows each section,
    * with its heading and divider, only when its text is non-empty. For the progress dialog,
    * starts the fetch that suits pendingItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == DIALOG_TRACK_INFO) {
         if(showingTrackInfo && infoDialogView != null) {
            View v;
            TextView tv;

            TextView titleView = (TextView)infoDialogView.findViewById(R.id.title_text);
            if(titleView != null) {
               titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            v = infoDialogView.findViewById(R.id.artist_heading);
            View line = infoDialogView.findViewById(R.id.artist_line);
            tv = (TextView)infoDialogView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (v != null) v.setVisibility(View.VISIBLE);
               if (line != null) line.setVisibility(View.VISIBLE);
               if (tv != null) {
                  tv.setText(trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (v != null) v.setVisibility(View.GONE);
               if (line != null) line.setVisibility(View.GONE);
               if (tv != null) tv.setVisibility(View.GONE);
            }

            v = infoDialogView.findViewById(R.id.album_heading);
            line = infoDialogView.findViewById(R.id.album_line);
            tv = (TextView)infoDialogView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (v != null) v.setVisibility(View.VISIBLE);
               if (line != null) line.setVisibility(View.VISIBLE);
               if (tv != null) {
                  tv.setText(trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (v != null) v.setVisibility(View.GONE);
               if (line != null) line.setVisibility(View.GONE);
               if (tv != null) tv.setVisibility(View.GONE);
            }

            v = infoDialogView.findViewById(R.id.year_heading);
            line = infoDialogView.findViewById(R.id.year_line);
            tv = (TextView)infoDialogView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
               if (v != null) v.setVisibility(View.VISIBLE);
               if (line != null) line.setVisibility(View.VISIBLE);
               if (tv != null) {
                  tv.setText(trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (v != null) v.setVisibility(View.GONE);
               if (line != null) line.setVisibility(View.GONE);
               if (tv != null) tv.setVisibility(View.GONE);
            }

            v = infoDialogView.findViewById(R.id.shoutcast_heading);
            line = infoDialogView.findViewById(R.id.shoutcast_line);
            tv = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (v != null) v.setVisibility(View.VISIBLE);
               if (line != null) line.setVisibility(View.VISIBLE);
               if (tv != null) {
                  tv.setText(trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            } else {
               if (v != null) v.setVisibility(View.GONE);
               if (line != null) line.setVisibility(View.GONE);
               if (tv != null) tv.setVisibility(View.GONE);
            }

            v = infoDialogView.findViewById(R.id.description_heading);
            line = infoDialogView.findViewById(R.id.description_line);
            tv = (TextView)infoDialogView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (v != null) v.setVisibility(View.VISIBLE);
               if (line != null) line.setVisibility(View.VISIBLE);
               if (tv != null) {
                  tv.setText(trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           // Posted, so the scroll runs after the pending layout of the new text.
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (v != null) v.setVisibility(View.GONE);
               if (line != null) line.setVisibility(View.GONE);
               if (tv != null) tv.setVisibility(View.GONE);
            }
         }
      } else if(id == DIALOG_GETTING_TRACK_INFO) {
         if(pendingItem != null) {
            final AudioItem item = pendingItem;
            // Live streams query stream metadata unless this URL failed last time; other items
            // read tags from an asset file or a remote URL.
            if(item.streamType.isLive()) {
               String url = item.url;
               if(canFetchMetadata(url)) {
                  MetadataTask metadataTask = new MetadataTask(new MetadataTask.MetadataListener() {
                     @Override
                     public final void onInfoLoaded(TrackMetadata info) {
                        showTrackInfo(item, info);
                     }

                     @Override
                     public final void onInfoFailed(String failedUrl, int reason) {
                        // Only reasons -3 and -1 record the URL as failed; other failures allow a
                        // later retry.
                        switch (reason) {
                           case -3:
                           case -1:
                              lastFailedUrl = failedUrl;
                              break;
                           default:
                              break;
                        }
                     }
                  });
                  infoTask = metadataTask;
                  metadataTask.execute(new String[]{url});
               } else {
                  // This page failed before, show the item without metadata
                  showTrackInfo(item, TrackMetadata.empty());
               }
            } else {
               // One callback serves both the local and the remote task: it closes the progress
               // dialog, fills artist, album and year (empty when info is null), clears the stream
               // section and opens the info dialog.
               TrackInfoCallback callback = new TrackInfoCallback() {
                  @Override
                  public final void onTrackInfoLoaded(TrackInfo info) {
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                     pendingItem = null;
                     trackInfoTitle = item.title;
                     if(info != null) {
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
                     infoTask = null;
                     showDialog(DIALOG_TRACK_INFO);
                  }
               };

               if(item.isLocal()) {
                  // Local track
                  AssetInfoTask assetTask = new AssetInfoTask(callback);
                  infoTask = assetTask;
                  try {
                     String filename = item.url;
                     String folder = playlist != null ? playlist.folder : null;
                     // With a non-empty playlist folder the asset path becomes folder + "/" + url,
                     // so folder "sounds" and url "a.mp3" give "sounds/a.mp3".
                     if(folder != null && !"".equals(folder))
                        filename = folder + "/" + filename;
                     AssetFileDescriptor afd = getAssets().openFd(filename);
                     assetTask.execute(new AssetFileDescriptor[]{afd});
                  } catch(IOException e) {
                     e.printStackTrace();
                     infoTask = null;
                     pendingItem = null;
                     if(handler != null) handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           removeDialog(DIALOG_GETTING_TRACK_INFO);
                           pendingItem = null;
                           infoTask = null;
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
               } else {
                  // Remote track
                  RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                  infoTask = remoteTask;
                  remoteTask.execute(new String[]{item.url});
               }
            }
         } else {
            // Without a pending item, the progress dialog is removed and a toast shown, posted so
            // this runs after the current prepare call returns.
            if(handler != null) handler.post(new Runnable() {
               @Override
               public final void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  Toast.makeText(Audio414453.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
               }
            });
         }
      }
   }

   /**
    * Checks the repeat radio item that matches the saved mode; OFF also covers any value not
    * listed.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem menuItem = menu.findItem(R.id.repeat_mode);
      if(menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if(subMenu != null) {
            // Set selected subMenuItem based on current settings
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int itemId = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem radioItem = subMenu.findItem(itemId);
            if(radioItem != null) radioItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The request codes are the sound types from applyWithPermission, and a grant sets that sound
    * for the stored track. The pending values are cleared after every result, including denials
    * and unknown codes.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
         case PERMISSION_RESULT_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;
         case PERMISSION_RESULT_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case PERMISSION_RESULT_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingPermissionType = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      if(playlistExpandable) AdManager.refresh();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * Called between onStop and onDestroy during a configuration change, so onDestroy sees the flag
    * and keeps playback running.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The keys must match those onCreate reads. The dialog's scroll offset is taken from the live
    * view only while the dialog is shown; otherwise it is not saved, and onCreate falls back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      if(pendingItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      }
      savedInstanceState.putString("LastBad7Html", lastFailedUrl);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if(showingTrackInfo && infoDialogView != null) {
         // Save scroll position of dialog
         View v = infoDialogView.findViewById(R.id.scrollview);
         if(v != null) {
            trackInfoScrollY = v.getScrollY();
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

   /**
    * Binds once per start: serviceBinding keeps a repeated onStart from binding again before
    * onStop. The audio bind targets SoundboardService with player type 1, and the cache service is
    * bound in the same step. Each receiver is registered only while its field is null, and onStop
    * unregisters and clears them.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);
      if(!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("com.mivorio.dev656972.app844459.soundboard.action.START", null, this, SoundboardService.class);
         intent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if(audioReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev656972.app844459.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev656972.app844459.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();
         if(audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
      }

      if(ringtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev656972.app844459.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if(ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }

      if(playlistReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev656972.app844459.Audio414453.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if(playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
   }

   /**
    * An expandable list is saved unless the manager is already saving, and the sync pass is
    * cancelled so a later start can begin a new one. The receivers are unregistered, and the title
    * view and seek bar references are dropped so they are looked up again; the refresh spinner is
    * hidden.
    */
   @Override
   protected void onStop() {
      super.onStop();

      // Save the playlist if it hasn't been saved yet
      if(playlistExpandable && !Audio414453_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }

      if(cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // A bind still pending at stop is unbound as well, and serviceBinding is cleared.
      if(serviceBound || serviceBinding) {
         unbindService(audioServiceConnection);
         serviceBound = false;
      }
      // The cache service was bound in the same onStart step as the audio service, so
      // serviceBinding also marks this connection for an unbind.
      if(cacheBound || serviceBinding) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
      }
      serviceBinding = false;

      if(audioReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if(ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if(playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      titleView = null;
      seekBar = null;

      hideRefreshProgress();
   }

   /**
    * Leaving by the user's choice, for example with the home button, stops running playback unless
    * a configuration change is under way.
    */
   @Override
   protected void onUserLeaveHint() {
      // If service isn't playing, or if configuration changed, don't stop service
      if (audioService != null && (!retainingConfig && audioService.isPlaying())) {
         startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Soundboard";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio414453_activity_title);
   }

   /**
    * Returns "soundboard_event".
    */
   private static String getAnalyticsEventName() {
      return "Soundboard".toLowerCase() + "_event";
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onToolbarSwatchReady(int panelColor, int ignored) {
      // -1 means no panel color, so the previous toolbarColor is kept.
      if(panelColor != -1)
         toolbarColor = panelColor;
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared static checker with the "material" argument.
      return Audio414453.parentChecker.check(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
}
