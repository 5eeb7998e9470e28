/*
 * Runs a soundboard screen that shows a playlist of tracks in a RecyclerView and sends play,
 * pause, stop, skip and mode changes to a bound AudioService, while a bound AudioCacheService
 * keeps each track's download state. onStart binds both services and registers three local
 * broadcast receivers, and onStop undoes all of that, so the two methods must stay matched. When
 * the audio connection arrives, the activity either gives the service its playlist or takes over
 * the service's equal playlist, then plays any queued track. Once both connections are up,
 * CacheSyncTask checks every item's cache record in the background. Expandable playlists come
 * through Audio414446_PlaylistManager broadcasts, and plain ones are built from resource arrays in
 * onCreate.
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

/**
 * Receives row taps and row context menus through the two PlaylistAdapter listener interfaces, and
 * transport button clicks through View.OnClickListener. All three paths share the playlist,
 * audioService and audioCacheService fields below.
 */
public class Audio414446 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
   private static boolean firstLaunch = true;
   private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
   /**
    * Holds -1 until onCreate fills it from AppColors.getDefaultSourceId. The share code reads it
    * only to name the source when no track text could be built.
    */
   int defaultSourceId = -1;
   /**
    * Holds 1, 2 or 3 for ringtone, notification or alarm, the same numbers used as context-menu
    * group ids and as permission request codes, and -1 when nothing is waiting. With
    * pendingTrackIndex it carries a set-as-sound request across the rationale dialog, the system
    * settings screen and onRequestPermissionsResult.
    */
   private int pendingPermissionType = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   int trackInfoScrollY;
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * Holds the item whose details dialog 3 is fetching. onSaveInstanceState keeps it across
    * recreation, and a non-null value makes onCreate ask for a playlist load with max age 0.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * Holds the running info task so the progress dialog's cancel handler and onDestroy can cancel
    * it. Each completion path sets it back to null.
    */
   TrackInfoTask currentInfoTask;
   /**
    * Holds the last URL reported by a metadata error with code -3 or -1. isNewHtml treats that URL
    * as already failed, and the value is saved under "LastBad7Html".
    */
   volatile String lastFailedUrl;
   /**
    * Stays true while info dialog 2 is meant to be shown. Its OK and cancel handlers clear it, it
    * is saved across recreation, and onPrepareDialog fills the dialog only while it is true.
    */
   boolean showingTrackInfo;
   /**
    * serviceBound follows the audio connection's callbacks, and serviceBindRequested records that
    * bindService was called. onStart therefore never binds twice, and onStop unbinds only after a
    * bind.
    */
   private boolean serviceBound;
   private boolean serviceBindRequested;
   /**
    * Set by the cache connection. startCacheSync needs both this and serviceBound before it starts
    * a pass.
    */
   private boolean cacheServiceBound;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private ServiceConnection audioServiceConnection;
   private ServiceConnection cacheServiceConnection;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Allows at most one sync pass per start, because startCacheSync does nothing while this is
    * non-null. onStop cancels and clears it so the next pair of connections can start a new pass.
    */
   private CacheSyncTask cacheSyncTask;
   /** The sync pass reads both services, so it starts once both are connected. */
   private void startCacheSync() {
      if (serviceBound && cacheServiceBound && cacheSyncTask == null) {
         cacheSyncTask = new CacheSyncTask();
         // The task reads the playlist and both services through owner, so owner is set before
         // execute.
         cacheSyncTask.owner = this;
         cacheSyncTask.execute();
      }
   }
   private View trackInfoView;
   private Playlist playlist;
   private AudioCacheManager cachedFileList;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView titleView;
   private int toolbarColor;
   private String statusText;
   /**
    * True when the track resource arrays describe a playlist that the PlaylistManager loads and
    * expands. It picks the load path over the direct build in onCreate, lets onStop save the
    * playlist, and lets onRestart resume ads.
    */
   private boolean playlistExpandable;
   /**
    * Asks for track 0 to play once both a playlist and a service exist. autoPlayTrackIndex takes
    * priority over it wherever both are checked.
    */
   private boolean autoPlayPending;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true,
    * onDestroy and onUserLeaveHint leave playback running.
    */
   private boolean activityRetained;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Remembers that refresh progress should appear once the refresh menu item exists.
    * updateRefreshAction sets it when the item is still missing, onCreateOptionsMenu replays it,
    * and it is saved across recreation.
    */
   private boolean progressActive;
   /**
    * Decides whether the options menu keeps the refresh item. It is set true only on the
    * expandable-playlist paths.
    */
   private boolean needRefreshAction;
   private int savedLayoutFlags = -536870913;
   private int savedLayoutFlagsMask = -536870913;
   /**
    * These flags gate the four context-menu entries. The ringtone entry also needs telephony, and
    * share starts switched off.
    */
   private boolean ringtoneMenuEnabled;
   private boolean notificationMenuEnabled;
   private boolean alarmMenuEnabled;
   private boolean shareMenuEnabled;
   /**
    * When true, the share item is pinned to the action bar; when false, onCreateOptionsMenu
    * removes it.
    */
   private boolean showShareAction;
   private boolean blinkVisible;
   private BlinkHandler blinkHelper;
   /**
    * A Handler bound to the looper of the thread that builds the activity. Info-task results post
    * their dialog changes through it.
    */
   private final Handler uiHandler;
   /**
    * Rotation read in onCreate, -1 until then. onPause stops playback only while the current
    * rotation still equals it.
    */
   private int displayRotation;
   /**
    * Track to start once the service is available, or -1 for none. It comes from the
    * "AutoPlayTrack" intent extra, or from playTrack when a row is tapped before the service
    * connects.
    */
   private int autoPlayTrackIndex;
   private Runnable progressUpdater;

   /**
    * Sets defaults and creates the two ServiceConnection objects and two runnables, once per
    * instance. bindService and unbindService must receive the same connection object, and these
    * fields are assigned nowhere else.
    */
   public Audio414446() {
      this.serviceBound = false;
      this.serviceBindRequested = false;
      this.ringtoneMenuEnabled = true;
      this.notificationMenuEnabled = true;
      this.alarmMenuEnabled = true;
      this.shareMenuEnabled = false;
      this.showShareAction = false;
      this.blinkVisible = false;
      this.uiHandler = new Handler();
      this.displayRotation = -1;
      this.autoPlayTrackIndex = -1;
      this.audioServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service in serviceRef. If get() yields null, audioService
            // stays null and the playlist handoff below is skipped, but serviceBound is still set.
            Audio414446.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio414446.this.serviceBound = true;
            // Called right after the flag is set, so whichever of the two connections arrives
            // second starts the cache sync.
            Audio414446.this.startCacheSync();
            if(Audio414446.this.playlist != null && Audio414446.this.audioService != null) {
               Playlist servicePlaylist = Audio414446.this.audioService.getPlaylist();
               // A missing or empty service playlist is replaced by this screen's playlist, with
               // playerMode 1 and autoplay off, as every handoff in this class does.
               if(servicePlaylist == null || servicePlaylist.size() == 0) {
                  Audio414446.this.audioService.setPlaylist(Audio414446.this.playlist);
                  Audio414446.this.audioService.playerMode = 1;
                  Audio414446.this.audioService.setAutoPlay(false);
               } else if(Audio414446.this.playlist.isSameAs(servicePlaylist)) {
                  // An equal playlist already on the service is adopted as the same object, so the
                  // screen and the service share one current index, and the adapter is pointed at
                  // it. A different, non-empty service playlist is left alone.
                  Audio414446.this.playlist = servicePlaylist;
                  Audio414446.this.audioService.playerMode = 1;
                  Audio414446.this.audioService.setAutoPlay(false);
                  RecyclerView.Adapter adapter = Audio414446.this.recyclerView.getAdapter();
                  if(adapter != null) {
                     ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                  }
               }

               // An explicit track index wins. It also clears autoPlayPending, so track 0 does not
               // start afterwards.
               if(Audio414446.this.autoPlayTrackIndex >= 0) {
                  Audio414446.this.playTrack(Audio414446.this.autoPlayTrackIndex);
                  Audio414446.this.autoPlayTrackIndex = -1;
                  Audio414446.this.autoPlayPending = false;
                  return;
               }

               if(Audio414446.this.autoPlayPending) {
                  Audio414446.this.playTrack(0);
                  Audio414446.this.autoPlayPending = false;
               }
            }

         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference.
            Audio414446.this.serviceBound = false;
         }
      };
      this.cacheServiceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio414446.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio414446.this.cacheServiceBound = true;
            // These two calls finish before startCacheSync, so the sync pass reads the cache after
            // the file switch and the merge.
            Audio414446.this.audioCacheService.switchCurrentFile("audio_cache.dat");
            Audio414446.this.audioCacheService.mergeAndDeleteFile("Audio414446_cache.dat");
            Audio414446.this.startCacheSync();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio414446.this.cacheServiceBound = false;
            Audio414446.this.cachedFileList = null;
         }
      };
      // The runnable does nothing while currentTimeView is still null; the progress and position
      // code fill that field lazily. BlinkHandler decides when run is called.
      this.blinkHelper = new BlinkHandler(new Runnable() {
         @Override
         public final void run() {
            if(Audio414446.this.currentTimeView != null) {
               TextView view;
               int visibility;
               // Alternates VISIBLE and INVISIBLE on each tick. INVISIBLE keeps the view's
               // space, so the layout does not shift while blinking.
               if(Audio414446.this.blinkVisible) {
                  view = Audio414446.this.currentTimeView;
                  visibility = View.VISIBLE;
               } else {
                  view = Audio414446.this.currentTimeView;
                  visibility = View.INVISIBLE;
               }

               view.setVisibility(visibility);
               // The flag flips after each run. Starting from false, the first tick hides the
               // label and the second shows it again.
               Audio414446.this.blinkVisible = !Audio414446.this.blinkVisible;
            }

         }
      });
      // Copies the service position to the seek bar and the elapsed-time label, then schedules
      // itself one second later while the service reports playing. The chain ends after one last
      // update once playback stops. It never looks up the seek bar itself, so it does nothing
      // until seekBar has been found.
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if(Audio414446.this.audioService != null) {
               if(Audio414446.this.seekBar != null) {
                  int position = Audio414446.this.audioService.getPosition();
                  // A position of -1 goes to the seek bar unchanged, but the label shows "0:00"
                  // instead of a formatted -1.
                  if(position != -1) {
                     Audio414446.this.seekBar.setProgress(position);
                     if(Audio414446.this.currentTimeView == null) {
                        Audio414446.this.currentTimeView = (TextView)Audio414446.this.findViewById(R.id.time_current);
                     }

                     if(Audio414446.this.currentTimeView != null) {
                        Audio414446.this.currentTimeView.setText(TimeFormatter.format(position));
                     }
                  } else {
                     Audio414446.this.seekBar.setProgress(position);
                     if(Audio414446.this.currentTimeView == null) {
                        Audio414446.this.currentTimeView = (TextView)Audio414446.this.findViewById(R.id.time_current);
                     }

                     if(Audio414446.this.currentTimeView != null) {
                        Audio414446.this.currentTimeView.setText("0:00");
                     }
                  }

                  if(Audio414446.this.audioService.isPlaying()) {
                     // Posting through the seek bar uses that view's handler, and 1000 ms gives
                     // one refresh per second.
                     Audio414446.this.seekBar.postDelayed(Audio414446.this.progressUpdater, 1000L);
                  }
               }

            }
         }
      };
   }

   /**
    * Builds share text of the form "title (artist, album, year)" from the non-empty parts only,
    * adds the URL for remote items, and formats the result into R.string.listening_to. For
    * example, title "Rain", no artist, album "Skies" and year "1999" give "Rain (Skies, 1999)". A
    * null item, or one with neither title nor URL, still returns the template filled with an empty
    * string.
    */
   private String buildNowPlayingText(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist;
            if(artist != null && artist.length() > 0) {
               hasArtist = true;
            } else {
               hasArtist = false;
            }

            boolean hasAlbum;
            if(album != null && album.length() > 0) {
               hasAlbum = true;
            } else {
               hasAlbum = false;
            }

            boolean hasYear;
            if(year != null && year.length() > 0) {
               hasYear = true;
            } else {
               hasYear = false;
            }

            // The first part present opens the parenthesis, later parts are joined with ", ", and
            // one ")" closes it. With no parts the title stays bare, for example just "Rain".
            if(hasArtist || hasAlbum || hasYear) {
               StringBuilder builder;
               if(hasArtist) {
                  builder = new StringBuilder();
                  builder.append(title);
                  builder.append(" (");
                  builder.append(artist);
                  title = builder.toString();
                  if(hasAlbum) {
                     builder = new StringBuilder();
                     builder.append(title);
                     builder.append(", ");
                     builder.append(album);
                     title = builder.toString();
                  }

                  if(hasYear) {
                     builder = new StringBuilder();
                     builder.append(title);
                     builder.append(", ");
                     builder.append(year);
                     title = builder.toString();
                  }
               } else if(hasAlbum) {
                  builder = new StringBuilder();
                  builder.append(title);
                  builder.append(" (");
                  builder.append(album);
                  title = builder.toString();
                  if(hasYear) {
                     builder = new StringBuilder();
                     builder.append(title);
                     builder.append(", ");
                     builder.append(year);
                     title = builder.toString();
                  }
               } else if(hasYear) {
                  builder = new StringBuilder();
                  builder.append(title);
                  builder.append(" (");
                  builder.append(year);
                  title = builder.toString();
               }

               StringBuilder closing = new StringBuilder();
               closing.append(title);
               closing.append(")");
               title = closing.toString();
            }

            // Remote items get their URL after a space. "Rain (Skies)" becomes "Rain (Skies) "
            // followed by the URL, and an empty title gets the URL with no space.
            if(item.isRemote()) {
               if(title.length() > 0) {
                  StringBuilder spaced = new StringBuilder();
                  spaced.append(title);
                  spaced.append(" ");
                  title = spaced.toString();
               }

               StringBuilder withUrl = new StringBuilder();
               withUrl.append(title);
               withUrl.append(item.url);
               title = withUrl.toString();
            }

            text = title;
         } else {
            // Without a title the URL alone is used; with neither, the text stays empty.
            String url = item.url;
            if(url != null && url.length() > 0) {
               text = item.url;
            }
         }
      }

      return this.getString(R.string.listening_to, new Object[]{text});
   }

   /**
    * Stores the request so the permission result or the rationale dialog can finish it later; -1
    * in both fields means nothing is pending. With storage permission already granted it acts at
    * once and clears both fields.
    */
   private void requestSetAsSound(int permissionType, int trackIndex) {
      this.pendingPermissionType = permissionType;
      this.pendingTrackIndex = trackIndex;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         // When Android reports that a rationale is due, the explanation dialog comes first, and
         // the real permission request waits for its OK button.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // Every answer except positive drops the pending request.
                  switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio414446.this.pendingPermissionType = -1;
                     Audio414446.this.pendingTrackIndex = -1;
                     return;
                  case DialogInterface.BUTTON_POSITIVE:
                     // The request code is the pending type, 1 to 3, which
                     // onRequestPermissionsResult maps back to a ringtone type using
                     // pendingTrackIndex.
                     ActivityCompat.requestPermissions(Audio414446.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio414446.this.pendingPermissionType);
                     return;
                  default:
                     Audio414446.this.pendingPermissionType = -1;
                     Audio414446.this.pendingTrackIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio414446.this.pendingPermissionType = -1;
                  Audio414446.this.pendingTrackIndex = -1;
               }
            });
            return;
         }

         // No rationale is needed, so the request goes out at once. The pending fields stay set
         // for onRequestPermissionsResult.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
      } else {
         // Internal types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
         // constants. Any other type sets nothing but still clears the pending fields.
         switch(permissionType) {
         case 1:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
         }

         this.pendingPermissionType = -1;
         this.pendingTrackIndex = -1;
      }

   }

   /**
    * Turns a stream metadata result into the dialog fields and shows info dialog 2 after removing
    * progress dialog 3. The task and pending item are cleared at once, while all dialog work is
    * posted through uiHandler.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      this.currentInfoTask = null;
      this.pendingTrackInfoItem = null;
      if(this.uiHandler != null) {
         this.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
               Audio414446.this.removeDialog(3);
               String shoutcastText;
               // TrackMetadata.empty() is compared by reference. With that value or null, only the
               // title is kept and the stream section is left empty, so onPrepareDialog hides it.
               if(metadata != null && metadata != TrackMetadata.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  // Non-empty metadata text goes under the title after a blank line, made from two
                  // platform line separators.
                  if(metadata.getText().length() > 0) {
                     StringBuilder titleBuilder = new StringBuilder();
                     titleBuilder.append(item.title);
                     titleBuilder.append(lineSeparator);
                     titleBuilder.append(lineSeparator);
                     titleBuilder.append(metadata.getText());
                     Audio414446.this.trackTitle = titleBuilder.toString();
                  } else {
                     Audio414446.this.trackTitle = item.title;
                  }

                  StringBuilder builder = new StringBuilder();
                  int statusRes;
                  // online is a number, and any non-zero value selects the online status string.
                  // The four counts and the bitrate follow, one per line.
                  if(metadata.online != 0) {
                     statusRes = R.string.metadata_status_online;
                  } else {
                     statusRes = R.string.metadata_status_offline;
                  }

                  builder.append(Audio414446.this.getString(statusRes));
                  builder.append(lineSeparator);
                  builder.append(Audio414446.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}));
                  builder.append(lineSeparator);
                  builder.append(Audio414446.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}));
                  builder.append(lineSeparator);
                  builder.append(Audio414446.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}));
                  builder.append(lineSeparator);
                  builder.append(Audio414446.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)}));
                  shoutcastText = builder.toString();
               } else {
                  Audio414446.this.trackTitle = item.title;
                  shoutcastText = "";
               }

               Audio414446.this.trackShoutcast = shoutcastText;
               // Artist, album and year are blanked on this path, so onPrepareDialog hides those
               // three sections.
               Audio414446.this.trackArtist = "";
               Audio414446.this.trackAlbum = "";
               Audio414446.this.trackYear = "";
               Audio414446.this.trackDescription = item.description;
               // A new dialog always starts scrolled to the top. Only a restored state brings back
               // another offset.
               Audio414446.this.trackInfoScrollY = 0;
               Audio414446.this.showingTrackInfo = true;
               Audio414446.this.showDialog(2);
               Audio414446.this.isNewHtml(item.url);
            }
         });
      }
   }

   /**
    * Applies the mode to the bound service, to the local playlist if there is one, and to the
    * preferences that getRepeatMode reads. It then shows the message if one is given. commit
    * writes the change before it returns.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      // The preferences file is named after SoundBoardActivity, so the stored modes are shared
      // with any code that reads the same file name.
      SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         if(message != null && message.length() > 0) {
            // One Toast is created on first use and reused for every later message.
            if(this.toast == null) {
               this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
               this.toast.setText(message);
               this.toast.show();
            }
         }

      }
   }

   /** As setRepeatMode: the service, the playlist and the shared preferences take the shuffle mode. */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      if(this.audioService != null) {
         this.audioService.setShuffleMode(shuffleMode);
      }

      if(this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
      }

      this.getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", Context.MODE_PRIVATE).edit().putString("SHUFFLE_MODE", shuffleMode.name()).commit();
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         this.toast.setText(message);
         this.toast.show();
      }
   }

   /**
    * Both buttons share clickListener, which tells them apart by its which argument. Back or an
    * outside touch goes to cancelListener instead.
    */
   private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   // True when the cached file with this name exists on disk.
   private boolean cachedFileExists(String fileName) {
      return this.audioCacheService != null && fileName != null && fileName.length() > 0 && (new File(this.audioCacheService.getItemPath(fileName))).exists();
   }

   /**
    * Returns true for any non-null URL other than lastFailedUrl; a null URL is never new.
    */
   private boolean isNewHtml(String url) {
      return url != null && !url.equals(this.lastFailedUrl);
   }

   /**
    * Used on Android M and later when the app may not change system settings. It stores the
    * request and, on OK, opens the system write-settings page for this package with request code
    * 50. onActivityResult then checks again and continues through requestSetAsSound.
    */
   private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
      this.pendingPermissionType = permissionType;
      this.pendingTrackIndex = trackIndex;
      this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio414446.this.pendingPermissionType = -1;
               Audio414446.this.pendingTrackIndex = -1;
               return;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.mivorio.dev656972.app844459"));
               Audio414446.this.startActivityForResult(intent, 50);
               return;
            default:
               Audio414446.this.pendingPermissionType = -1;
               Audio414446.this.pendingTrackIndex = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio414446.this.pendingPermissionType = -1;
            Audio414446.this.pendingTrackIndex = -1;
         }
      });
   }

   // Hands the loaded playlist to the service, keeping the current track position where possible.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.ensureLoaded();
            // If the service playlist does not match the current one, the new playlist must be the
            // same list as the service's to inherit its track position. A playlist that is neither
            // returns without touching the service.
            if(!servicePlaylist.matches((Object)this.playlist)) {
               if(!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               // The service's stored index is used only if its item is the item actually playing.
               // Otherwise the playing item is looked up in the new playlist, first as an item and
               // then by URL. For example, if index 3 points at another track,
               // indexOf(currentItem) decides.
               if(index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOf(currentItem.url);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index of -1 or out of range leaves the new playlist's current index unchanged.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // position is copied from the service whenever the service has a playlist, including
            // when the match check passed.
            newPlaylist.position = this.audioService.getPlaylistIndex();
         }

         // The handoff happens even when the service had no playlist, with playerMode 1 as
         // elsewhere.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.playerMode = 1;
      }
   }

   /**
    * Keeps the text in statusText so onSaveInstanceState can save it. The view is looked up lazily
    * because playTrack and onStop reset titleView to null.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(text);
      }

   }

   /**
    * Marks the index current, then either queues it in autoPlayTrackIndex until the service
    * connects or sends the play action with that index. The adapter, not the playlist, decides
    * whether the row exists. With no adapter or no item nothing plays, though the playlist index
    * has already moved.
    */
   private void playTrack(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      AudioItem item;
      if(adapter != null) {
         item = (AudioItem)((PlaylistAdapter)adapter).getItem(index);
      } else {
         item = null;
      }

      if(item != null && this.audioService == null) {
         this.autoPlayTrackIndex = index; // played by onServiceConnected once onStart's bind connects
      } else if(item != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerMode = 1;
         this.audioService.setAutoPlay(false);
         // Playback is requested through startService, using the service's own play action and
         // class, with the TRACK_INDEX extra choosing the row.
         Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Clearing titleView makes the next setTrackTitle look the view up again.
         this.titleView = null;
         // If the connection has dropped, bind again with the play intent and mark the bind as
         // requested, so onStop unbinds it.
         if(!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
         }

      }
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
    * item is not live, and that no ringtone is being set on a device without telephony. Each
    * failed check shows its own long toast. On success, SetRingtoneService receives the item, the
    * playlist folder and the RingtoneManager type.
    */
   private void setAsSound(int index, int ringtoneType) {
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.source.isLive()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
               } else if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Maps RingtoneManager types 1, 2 and 4 to label strings. Any other value, 3 included, throws
    * IllegalArgumentException, so the toasts in setAsSound must pass only those three.
    */
   private String getSoundTypeLabel(int type) {
      int labelRes;
      switch(type) {
      case RingtoneManager.TYPE_RINGTONE:
         labelRes = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         labelRes = R.string.notification_sound;
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      case RingtoneManager.TYPE_ALARM:
         labelRes = R.string.alarm_sound;
      }

      return this.getString(labelRes);
   }

   /**
    * Builds "soundboard_event" by lower-casing a fixed literal, so the result never depends on
    * state.
    */
   private static String getEventKey() {
      StringBuilder builder = new StringBuilder();
      builder.append("Soundboard".toLowerCase());
      builder.append("_event");
      return builder.toString();
   }

   /**
    * Asks Audio414446_PlaylistManager to expand the playlist from the four track resource arrays
    * and save it to Audio414446_playlist.json. A MANUAL playlist, carrying the current modes and
    * this class name as id, is placed in the manager's static slot before the service starts. The
    * result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio414446_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.storageKey = "Audio414446/playlist_844459_656972_414446";
      expander.type = Playlist.PlaylistType.MANUAL;
      expander.shuffleMode = this.getShuffleMode();
      expander.repeatMode = this.getRepeatMode();
      expander.id = this.getClass().getName();
      Playlist expanded = expander.build();
      Audio414446_PlaylistManager.setCurrentPlaylist(expanded);
      intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID", R.array.Audio414446_track_files);
      intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio414446_track_titles);
      intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio414446_track_descriptions);
      intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio414446_track_types);
      intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414446_playlist.json");
      intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      // Progress stays visible until PLAYLIST_EXPANDED arrives or an ERROR with status
      // ERROR_EXPANDING hides it.
      this.updateRefreshAction();
   }

   /**
    * Creates the adapter on the first call and points it at the current playlist on later calls,
    * scrolls back to the saved row, then handles any pending autoplay. Autoplay needs both a
    * playlist and a service; without the service the flags wait for onServiceConnected.
    */
   private void refreshList() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio414446));
         } else {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               ((PlaylistAdapter)adapter).setPlaylist(this.playlist);
            }
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            // listIndex is written by saveScrollPosition to this activity's own preferences. The
            // default of 0 scrolls to the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrackIndex >= 0) {
               boolean sameAsService;
               if(this.playlist.isSameAs(this.audioService.getPlaylist())) {
                  sameAsService = true;
               } else {
                  sameAsService = false;
               }

               // Playback starts only if the service is stopped, or paused on a different
               // playlist. && binds tighter than ||, so a paused service holding this same
               // playlist is left alone.
               if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                  this.playTrack(this.autoPlayTrackIndex);
               }

               // The explicit index is used up even when playback did not start.
               this.autoPlayTrackIndex = -1;
            } else {
               if(!this.autoPlayPending) {
                  return;
               }

               boolean sameAsService;
               if(this.playlist.isSameAs(this.audioService.getPlaylist())) {
                  sameAsService = true;
               } else {
                  sameAsService = false;
               }

               if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                  this.playTrack(0);
               }
            }

            this.autoPlayPending = false;
         }
      }

   }

   /**
    * Reads the stored repeat mode, with OFF stored as the default, so a saved value wins over the
    * playlist and the service. A stored name that is not a RepeatMode makes valueOf throw
    * IllegalArgumentException.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode savedMode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", Context.MODE_PRIVATE);
      if(preferences != null) {
         savedMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      Playlist.RepeatMode repeatMode;
      if(savedMode == null) {
         if(this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      } else {
         repeatMode = savedMode;
      }

      return repeatMode;
   }

   /**
    * Same order as getRepeatMode, with SEQUENTIAL as the default name. An unknown stored name also
    * makes valueOf throw.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", Context.MODE_PRIVATE);
      Playlist.ShuffleMode shuffleMode = preferences == null ? null : Playlist.ShuffleMode.valueOf(preferences.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      if(shuffleMode == null) {
         if(this.playlist != null) {
            return this.playlist.shuffleMode;
         }

         if(this.audioService != null) {
            return this.audioService.getShuffleMode();
         }

         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return shuffleMode;
   }

   /**
    * Stores the first fully visible row, or 0 when the layout manager returns -1 because no row is
    * fully visible, for example when one row is taller than the list. refreshList scrolls back to
    * this row.
    */
   private void saveScrollPosition() {
      if(this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         int listIndex;
         if(firstVisible == -1) {
            listIndex = 0;
         } else {
            listIndex = firstVisible;
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", listIndex);
               editor.commit();
            }
         }
      }

   }

   /**
    * True only when the service and the playlist both exist and the service holds an equal
    * playlist. The transport buttons and the service receiver use it to choose between the service
    * and the local list.
    */
   private boolean isPlaylistPlayingOnService() {
      boolean playing;
      if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
         playing = true;
      } else {
         playing = false;
      }

      return playing;
   }

   /**
    * Before Android M no runtime grant was needed to write system settings, so it returns true
    * there.
    */
   private boolean canWriteSettings() {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      boolean hasPhone;
      // Only PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager is treated as
      // having a phone.
      if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
         hasPhone = false;
      } else {
         hasPhone = true;
      }

      return hasPhone;
   }

   /**
    * Expands the refresh item's action view if the menu exists. Otherwise it sets progressActive
    * so onCreateOptionsMenu expands it later. The flag ends false when the item was found.
    */
   private void updateRefreshAction() {
      boolean pending;
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         pending = false;
      } else {
         pending = true;
      }

      this.progressActive = pending;
   }

   /**
    * Collapses the action view and clears the flag, so a menu created later shows no progress.
    */
   private void hideRefreshAction() {
      if(this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.progressActive = false;
   }

   /**
    * Places the playlist in the manager's static slot before starting the save service, which
    * writes it to the JSON file.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.action.SAVE", (Uri)null, this, Audio414446_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414446_playlist.json");
      Audio414446_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
    */
   @Override
   public final void onItemClick(int index) {
      if(index >= 0) {
         this.playTrack(index);
         Audio414446.getEventKey();
         this.getActivityTitleForAnalytics();
      }
   }

   /**
    * Each entry uses its group id for the action and its item id for the row index, which
    * onContextItemSelected reads back. The ringtone entry is also left out on devices without
    * telephony.
    */
   @Override
   public final void onCreateItemMenu(ContextMenu menu, int index) {
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            menu.setHeaderTitle(item.title);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneMenuEnabled && this.hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio414446_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 comes from requestWriteSettingsPermission. resultCode is ignored and
    * canWriteSettings is checked again instead. If the permission is now granted, a stored request
    * goes back through requestSetAsSound for the storage check; if not, the request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
               this.requestSetAsSound(this.pendingPermissionType, this.pendingTrackIndex);
            }
         } else {
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles transport and mode buttons by view id. Play, pause and stop need a bound service,
    * while previous and next move the local list when the service is not playing it.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerMode = 1;
               Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               int trackIndex;
               if(this.playlist != null) {
                  // Play resumes from the playlist's current index, or asks for track 0 when there
                  // is no playlist.
                  trackIndex = this.playlist.getCurrentIndex();
               } else {
                  trackIndex = 0;
               }

               intent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
               this.startService(intent);
               Audio414446.getEventKey();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            if(this.isPlaylistPlayingOnService()) {
               this.startService(new Intent(this.audioService.getRewindAction(), (Uri)null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               // The service is not playing this list, so only the marked row moves and nothing
               // plays.
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlaylistPlayingOnService()) {
               this.startService(new Intent(this.audioService.getSkipAction(), (Uri)null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on));
            } else {
               Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            // Each press moves repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
            // its own toast.
            switch(this.getRepeatMode()) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               return;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               return;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               return;
            default:
               return;
            }
         }

      }
   }

   /**
    * The group id selects the action and the item id is the row index. Every group handled here
    * returns true even when it did nothing, so the event stops here instead of reaching super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      // Items with id -1 carry no row index and go straight to super.
      if(itemId == -1) {
         return super.onContextItemSelected(menuItem);
      }

      int groupId = menuItem.getGroupId();
      if(groupId == PlaylistAdapter.GROUP_TRACK_INFO) {
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null) {
               item.source.isLive();
               this.pendingTrackInfoItem = item;
               // Dialog 3 is the progress dialog, and its onPrepareDialog starts the fetch for
               // pendingTrackInfoItem, so the field is set before showDialog.
               this.showDialog(3);
            }
         }

         return true;
      }

      switch(groupId) {
      case 1:
         // Ringtone, notification and alarm follow one flow: without permission to write settings
         // the system settings page comes first, otherwise the storage permission check.
         if(this.ringtoneMenuEnabled) {
            if(this.canWriteSettings()) {
               this.requestSetAsSound(1, itemId);
            } else {
               this.requestWriteSettingsPermission(1, itemId);
            }
         }

         return true;
      case 2:
         if(this.notificationMenuEnabled) {
            if(this.canWriteSettings()) {
               this.requestSetAsSound(2, itemId);
            } else {
               this.requestWriteSettingsPermission(2, itemId);
            }
         }

         return true;
      case 3:
         if(this.alarmMenuEnabled) {
            if(this.canWriteSettings()) {
               this.requestSetAsSound(3, itemId);
            } else {
               this.requestWriteSettingsPermission(3, itemId);
            }
         }

         return true;
      case 4:
         if(this.shareMenuEnabled) {
            Intent shareIntent = null;
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  // Share uses the selected row's text, not the text of the track now playing.
                  String text = this.buildNowPlayingText(item);
                  String shareText;
                  if(text.length() == 0) {
                     shareText = this.getString(R.string.listening_to, new Object[]{AppColors.getSourceName(this, this.defaultSourceId)});
                  } else {
                     shareText = text;
                  }

                  shareIntent = new Intent("android.intent.action.SEND");
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra("android.intent.extra.TEXT", shareText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(shareIntent != null) {
               this.startActivity(shareIntent);
            }
         }

         return true;
      case PlaylistAdapter.GROUP_CACHE_AND_PLAY:
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null && item.isDownloadable() && !item.source.isLive()) {
               // Separate IdGenerator values keep the play and load PendingIntents apart, since
               // PendingIntents built from equal intents with the same request code would be
               // reused.
               int requestCode = IdGenerator.next();
               Playlist currentPlaylist = this.playlist;
               String title = item.title;
               // The play intent targets AudioService and carries the row, this playlist's id, the
               // manager's action prefix, the title and a PendingIntent that reloads the saved
               // JSON, so the download can start playback later.
               Intent playIntent = new Intent("com.mivorio.dev656972.app844459.audio.action.PLAY", (Uri)null, this, AudioService.class);
               playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", itemId);
               playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
               if(currentPlaylist != null) {
                  playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_ID", currentPlaylist.id);
               }

               playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_MANAGER_PREFIX", Audio414446_PlaylistManager.getActionPrefix());
               if(title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TITLE", title);
               }

               Intent loadIntent = Audio414446_PlaylistManager.createLoadIntent(this, "Audio414446_playlist.json");
               playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
               PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
               if(playPendingIntent == null) {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  return true;
               }

               // A bound cache service is called directly. Otherwise the same download is sent as
               // an intent with AUTOPLAY true and the play PendingIntent attached.
               if(this.audioCacheService != null) {
                  this.audioCacheService.startDownload(item.url, false, true, playPendingIntent);
               } else {
                  Intent downloadIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", item.url);
                  downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY_INTENT", playPendingIntent);
                  this.startService(downloadIntent);
               }

               Audio414446.getEventKey();
               this.getActivityTitleForAnalytics();
               return true;
            }
         }

         return true;
      case PlaylistAdapter.GROUP_CACHE:
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null && item.isDownloadable() && !item.source.isLive()) {
               // Download only, without autoplay. Live and non-downloadable items are ignored, and
               // an unbound service gets the request as an intent.
               if(this.audioCacheService != null) {
                  this.audioCacheService.downloadFile(item.url);
                  return true;
               }

               Intent downloadIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", item.url);
               downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", false);
               this.startService(downloadIntent);
               return true;
            }
         }

         return true;
      case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
         // Cancelling needs the bound cache service; no intent is sent when it is missing.
         if(this.playlist != null && this.audioCacheService != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null) {
               this.audioCacheService.cancelDownload(item.url);
               return true;
            }
         }

         return true;
      case PlaylistAdapter.GROUP_PLAY:
      case 15:
         this.playTrack(itemId);
         Audio414446.getEventKey();
         this.getActivityTitleForAnalytics();
         return true;
      case PlaylistAdapter.GROUP_PAUSE:
         // Pause and stop act only on the row that the service is currently playing from this same
         // playlist; other rows are ignored.
         if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.playerMode = 1;
            this.audioService.setAutoPlay(false);
            this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
            return true;
         }

         return true;
      case PlaylistAdapter.GROUP_STOP:
         if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.playerMode = 1;
            this.audioService.setAutoPlay(false);
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            return true;
         }

         return true;
      case PlaylistAdapter.GROUP_RESET_POSITION:
         // The row's stored progress is set to 0. If that row is the one playing, the service's
         // track is cleared first. The list is redrawn only when something was reset.
         if(this.audioService != null && this.playlist != null) {
            boolean changed = false;
            if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.playerMode = 1;
               this.audioService.setAutoPlay(false);
               this.audioService.clearTrack();
               if(this.audioCacheService != null) {
                  this.audioCacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
               }

               changed = true;
            } else if(this.audioCacheService != null) {
               this.audioCacheService.setItemProgress(this.playlist.getUrl(itemId), 0);
               changed = true;
            }

            if(changed) {
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
                  return true;
               }
            }
         }

         return true;
      case PlaylistAdapter.GROUP_DELETE_CACHED:
         // Deletion goes to the bound cache service directly, or as a DELETE intent when the
         // service is not bound.
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null) {
               if(this.audioCacheService != null) {
                  this.audioCacheService.deleteCachedFile(item.url);
                  return true;
               }

               Intent deleteIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
               deleteIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", item.url);
               this.startService(deleteIntent);
               return true;
            }
         }

         return true;
      default:
         return super.onContextItemSelected(menuItem);
      }
   }

   /**
    * Restores dialog and status state, reads the autoplay extra, then gets the playlist one of
    * three ways. It starts a load when the playlist is expandable and no load is running, builds
    * it from resources when it is not expandable, or only restores the refresh flags when the
    * manager is already loading.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio414446_activity_title);
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // -1 means the source id has not been fetched yet.
      if(this.defaultSourceId == -1) {
         this.defaultSourceId = AppColors.getDefaultSourceId(this);
      }

      boolean gettingTrackInfo;
      if(savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrackInfoItem != null) {
            gettingTrackInfo = true;
         } else {
            gettingTrackInfo = false;
         }

         this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackYear = savedInstanceState.getString("TrackInfoYear");
         this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         gettingTrackInfo = false;
      }

      Intent intent = this.getIntent();
      if(intent != null) {
         // Stays -1 when the launching intent has no AutoPlayTrack extra.
         this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;
      if(!Audio414446_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio414446_track_types, R.array.Audio414446_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            long maxAge = 0L;
            // maxAge is 0 while the info dialog is shown or being fetched, and otherwise one day:
            // 86,400,000 ms = 24 × 60 × 60 × 1000. It is sent to the manager as MAX_AGE_MILLISECS.
            if(!this.showingTrackInfo && !gettingTrackInfo) {
               maxAge = 86400000L;
            }

            Intent loadIntent = new Intent("com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.action.LOAD", (Uri)null, this, Audio414446_PlaylistManager.class);
            loadIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414446_playlist.json");
            loadIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            this.startService(loadIntent);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.storageKey = "Audio414446/playlist_844459_656972_414446";
            // A non-expandable playlist is built at once from the four resource arrays and shown
            // immediately. refreshList may still wait for the service before autoplay.
            expander = expander.fromResources(this, R.array.Audio414446_track_files, R.array.Audio414446_track_titles, R.array.Audio414446_track_descriptions, R.array.Audio414446_track_types);
            expander.type = Playlist.PlaylistType.MANUAL;
            expander.shuffleMode = this.getShuffleMode();
            expander.repeatMode = this.getRepeatMode();
            expander.id = this.getClass().getName();
            this.playlist = expander.build();
            this.refreshList();
         }
      } else {
         // While a load is already running, a first start works out the flags again, and a
         // recreated activity keeps the ones it saved.
         if(savedInstanceState == null) {
            boolean expandable = Playlist.isExpandable(this, R.array.Audio414446_track_types, R.array.Audio414446_track_files);
            this.playlistExpandable = expandable;
            this.needRefreshAction = expandable;
         }

         if(Audio414446_PlaylistManager.isExpanding(this)) {
            this.updateRefreshAction();
         }
      }

      // The hardware volume keys adjust playback volume while this screen is shown.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // onPause compares the current rotation against the one recorded here.
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

   }

   /**
    * Dialog 2 is the info dialog. It is built once around trackInfoView and filled by
    * onPrepareDialog each time it is shown. Dialog 3 is the spinning progress shown while info
    * loads. Both are managed dialogs, so removeDialog(3) makes the next showDialog(3) build and
    * prepare a new one.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return (new android.support.v7.app.AlertDialog.Builder(this)).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               Audio414446.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Audio414446.this.showingTrackInfo = false;
            }
         }).create();
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               // The handler acts only while a task is running. It then interrupts the task and
               // removes the dialog, so the next request starts clean.
               if(Audio414446.this.currentInfoTask != null) {
                  Audio414446.this.currentInfoTask.cancel(true);
                  Audio414446.this.currentInfoTask = null;
                  Audio414446.this.pendingTrackInfoItem = null;
                  Audio414446.this.removeDialog(3);
               }

            }
         });
         return progressDialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * Keeps refreshMenuItem only when the refresh action is wanted, and replays a progress request
    * made before the menu existed. Otherwise the item is removed and the reference cleared.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
      if(this.showShareAction) {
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

      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.progressActive) {
            this.updateRefreshAction();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Stops playback unless the instance is being retained through a configuration change, cancels
    * any info task, and drops the service reference.
    */
   @Override
   protected void onDestroy() {
      if(this.audioService != null && !this.activityRetained && this.audioService.isPlaying()) {
         this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
      }

      if(this.currentInfoTask != null) {
         this.currentInfoTask.cancel(true);
         this.currentInfoTask = null;
      }

      this.pendingTrackInfoItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * Repeat choices count as handled only when a playlist exists; without one they fall through to
    * super.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled = false;
      int id = menuItem.getItemId();
      if(id == R.id.stop) {
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
         }

         handled = true;
      } else if(id == R.id.goto_current_track) {
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
      } else if(id == R.id.shuffle_mode_off) {
         Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         this.setShuffleMode(shuffleMode, null);
         handled = true;
      } else if(id == R.id.shuffle_mode_on) {
         Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
         this.setShuffleMode(shuffleMode, null);
         handled = true;
      } else if(id == R.id.repeat_mode_off) {
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
      } else if(id == R.id.repeat_mode_single) {
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
      } else if(id == R.id.repeat_mode_all) {
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
      } else if(id == R.id.share) {
         String text = "";
         // Uses the service's now-playing text, skipping the no_track placeholder, and adds the
         // URL of a remote current item. With no active service, the playlist's current row is
         // described instead.
         if(this.audioService != null && this.audioService.isActive()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, new Object[]{nowPlaying});
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isRemote()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.url;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.buildNowPlayingText(this.playlist.getCurrentItem());
         }

         String shareText;
         // Empty text falls back to naming the default source.
         if(text.length() == 0) {
            shareText = this.getString(R.string.listening_to, new Object[]{AppColors.getSourceName(this, this.defaultSourceId)});
         } else {
            shareText = text;
         }

         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(shareIntent);
         handled = true;
      } else if(id == R.id.refresh) {
         // The scroll position is saved first so the expanded list can return to the same row.
         this.saveScrollPosition();
         this.expandPlaylist();
         Audio414446.getEventKey();
         this.getActivityTitleForAnalytics();
         handled = true;
      }

      if(!handled) {
         return super.onOptionsItemSelected(menuItem);
      }

      return true;
   }

   /**
    * Stops playback when the display rotation is unchanged since onCreate, then saves the scroll
    * row and clears activityRetained. A changed rotation leaves playback running.
    */
   @Override
   protected void onPause() {
      super.onPause();
      if(this.audioService != null && this.audioService.isPlaying()) {
         Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
         if(display != null) {
            int rotation = display.getRotation();
            if(this.displayRotation == rotation) {
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }
         }
      }

      this.saveScrollPosition();
      this.activityRetained = false;
   }

   /**
    * Dialog 2 is filled from the track fields. Dialog 3 starts the fetch for pendingTrackInfoItem:
    * stream metadata for live items, embedded tags for assets, and a remote lookup otherwise. The
    * result paths remove dialog 3 and show dialog 2 with what they found.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // Each optional section is shown with VISIBLE only when its text is non-empty and
         // otherwise removed with GONE, so empty sections leave no gap.
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               if(this.trackTitle != null && this.trackTitle.length() > 0) {
                  titleText.setText(this.trackTitle);
               } else {
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackArtist != null && this.trackArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackAlbum != null && this.trackAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackYear != null && this.trackYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackDescription != null && this.trackDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the pending layout, once the text has
                  // its height.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio414446.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         final AudioItem item = this.pendingTrackInfoItem;
         // With no item there is nothing to fetch. The removal and the toast are posted, so they
         // run after onPrepareDialog returns.
         if(item == null) {
            if(this.uiHandler != null) {
               this.uiHandler.post(new Runnable() {
                  @Override
                  public final void run() {
                     Audio414446.this.removeDialog(3);
                     Toast.makeText(Audio414446.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                  }
               });
            }
         } else {
            // Live sources use the stream metadata path; all other items go through
            // TrackInfoCallback.
            if(item.source.isLive()) {
               // A URL equal to lastFailedUrl skips the network fetch, and the dialog opens with
               // empty metadata.
               if(this.isNewHtml(item.url)) {
                  this.pendingTrackInfoItem = item;
                  MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
                     @Override
                     public final void onMetadataLoaded(TrackMetadata metadata) {
                        Audio414446.this.showTrackInfo(item, metadata);
                     }

                     @Override
                     public final void onMetadataError(String url, int errorCode) {
                        // On error codes -3 or -1 the reported URL is kept in lastFailedUrl,
                        // which isNewHtml later compares item URLs against.
                        if(errorCode == -3 || errorCode == -1) {
                           Audio414446.this.lastFailedUrl = url;
                        }
                     }
                  };
                  MetadataTask metadataTask = new MetadataTask(listener);
                  // Stored so the progress dialog's cancel handler and onDestroy can cancel it.
                  this.currentInfoTask = metadataTask;
                  metadataTask.execute(new String[]{item.url});
               } else {
                  this.showTrackInfo(item, TrackMetadata.empty());
               }
            } else {
               this.pendingTrackInfoItem = item;
               TrackInfoCallback callback = new TrackInfoCallback() {
                  @Override
                  public final void onTrackInfo(TrackInfo info) {
                     // Null info still opens the dialog, showing only the title and description.
                     Audio414446.this.removeDialog(3);
                     Audio414446.this.pendingTrackInfoItem = null;
                     Audio414446.this.trackTitle = item.title;
                     if(info != null) {
                        Audio414446.this.trackArtist = info.artist;
                        Audio414446.this.trackAlbum = info.album;
                        Audio414446.this.trackYear = info.year;
                     } else {
                        Audio414446.this.trackArtist = "";
                        Audio414446.this.trackAlbum = "";
                        Audio414446.this.trackYear = "";
                     }

                     Audio414446.this.trackShoutcast = "";
                     Audio414446.this.trackDescription = item.description;
                     Audio414446.this.trackInfoScrollY = 0;
                     Audio414446.this.showingTrackInfo = true;
                     Audio414446.this.currentInfoTask = null;
                     Audio414446.this.showDialog(2);
                  }
               };
               if(item.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(callback);
                  this.currentInfoTask = assetTask;

                  try {
                     String path = item.url;
                     // Asset paths are taken relative to the playlist folder when one is set. For
                     // example, folder "sounds" and url "a.mp3" give "sounds/a.mp3".
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     if(folder != null && !"".equals(folder)) {
                        path = folder + "/" + path;
                     }

                     AssetFileDescriptor descriptor = this.getAssets().openFd(path);
                     assetTask.execute(new AssetFileDescriptor[]{descriptor});
                  } catch (IOException e) {
                     // An asset that cannot be opened still gets an info dialog with just the
                     // title and description, posted through uiHandler.
                     e.printStackTrace();
                     this.currentInfoTask = null;
                     this.pendingTrackInfoItem = null;
                     if(this.uiHandler != null) {
                        this.uiHandler.post(new Runnable() {
                           @Override
                           public final void run() {
                              Audio414446.this.removeDialog(3);
                              Audio414446.this.pendingTrackInfoItem = null;
                              Audio414446.this.currentInfoTask = null;
                              Audio414446.this.trackTitle = item.title;
                              Audio414446.this.trackArtist = "";
                              Audio414446.this.trackAlbum = "";
                              Audio414446.this.trackYear = "";
                              Audio414446.this.trackShoutcast = "";
                              Audio414446.this.trackDescription = item.description;
                              Audio414446.this.trackInfoScrollY = 0;
                              Audio414446.this.showingTrackInfo = true;
                              Audio414446.this.showDialog(2);
                           }
                        });
                     }
                  }
               } else {
                  RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                  this.currentInfoTask = remoteTask;
                  remoteTask.execute(new String[]{item.url});
               }
            }
         }
      }

   }

   /**
    * Checks the repeat submenu item that matches the stored mode. OFF and any other value check
    * repeat_mode_off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
      if(repeatMenu != null) {
         SubMenu subMenu = repeatMenu.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch(repeatMode) {
            case ALL_TRACKS:
               checkedId = R.id.repeat_mode_all;
               break;
            case ONE_TRACK:
               checkedId = R.id.repeat_mode_single;
               break;
            default:
               break;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the pending types from requestSetAsSound, and pendingTrackIndex
    * gives the row. The pending state is cleared afterwards whatever the result, including for
    * codes passed to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         // grantResults is empty when the request was interrupted, so its length is checked first.
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingPermissionType = -1;
      this.pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.resume();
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

   /**
    * The framework calls this when the instance is kept across a configuration change. The flag
    * lets onDestroy and onUserLeaveHint leave playback running.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.activityRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves everything onCreate reads back. The dialog's scroll offset is taken from the live view
    * only while the info dialog is shown; otherwise no offset is written and onCreate falls back
    * to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastFailedUrl);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackTitle);
      outState.putString("TrackInfoAlbum", this.trackAlbum);
      outState.putString("TrackInfoArtist", this.trackArtist);
      outState.putString("TrackInfoYear", this.trackYear);
      outState.putString("TrackInfoShoutcast", this.trackShoutcast);
      outState.putString("TrackInfoDescription", this.trackDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the audio and cache services once per start and registers three local receivers. Each
    * receiver is guarded by a null check so a second onStart does not register it twice. onStop
    * undoes each step.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.serviceBindRequested) {
         this.serviceBindRequested = true;
         // The audio connection binds to SoundboardService with PLAYER_TYPE 1, and its callback
         // casts the bound service to AudioService.
         Intent bindIntent = new Intent("com.mivorio.dev656972.app844459.soundboard.action.START", (Uri)null, this, SoundboardService.class);
         bindIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
         this.bindService(bindIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Receivers are registered with LocalBroadcastManager, so only broadcasts sent through it in
      // this process arrive.
      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev656972.app844459.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev656972.app844459.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev656972.app844459.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

   }

   /**
    * Saves an expandable playlist unless a save is already running, cancels the sync task, unbinds
    * both services, unregisters the receivers and drops cached views. After this, onStart binds
    * again from scratch.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio414446_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Both connections are unbound together because onStart binds them together under this one
      // flag.
      if(this.serviceBindRequested) {
         this.unbindService(this.audioServiceConnection);
         this.unbindService(this.cacheServiceConnection);
         this.serviceBound = false;
         this.serviceBindRequested = false;
         this.cacheServiceBound = false;
      }

      if(this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      this.titleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   @Override
   protected void onToolbarSwatchReady(int color, int textColor) {
      // A color of -1 keeps the previous toolbar color.
      if(color != -1) {
         this.toolbarColor = color;
      }

   }

   /**
    * Stops playback when the user leaves the screen, for example by pressing home, unless the
    * instance is being retained.
    */
   @Override
   protected void onUserLeaveHint() {
      if(this.audioService != null && !this.activityRetained && this.audioService.isPlaying()) {
         this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
      }

   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev656972.app844459.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * Applies manager results. A loaded or expanded playlist replaces the current one, keeps the
    * stored modes, and is synced to the service and shown. A missing saved playlist triggers an
    * expansion, and an expansion error stops the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         Playlist loadedPlaylist;
         Playlist.RepeatMode repeatMode;
         Playlist.ShuffleMode shuffleMode;
         boolean playOnService;
         if("com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced, so it compares the service with the old
            // playlist. It is true when the service has no playlist or already holds this screen's
            // list.
            playOnService = Audio414446.this.audioService != null && (Audio414446.this.audioService.getPlaylist() == null || Audio414446.this.audioService.getPlaylist().isSameAs(Audio414446.this.playlist));
            repeatMode = Audio414446.this.getRepeatMode();
            shuffleMode = Audio414446.this.getShuffleMode();
            loadedPlaylist = Audio414446_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Audio414446.this.playlist = loadedPlaylist;
               Audio414446.this.playlist.repeatMode = repeatMode;
               Audio414446.this.playlist.shuffleMode = shuffleMode;
               Audio414446.this.syncServicePlaylist(Audio414446.this.playlist);
               Audio414446.this.refreshList();
               // A loaded playlist is saved straight back. The expanded case below skips this
               // because expandPlaylist asked for SAVE_AFTER_EXPANDING.
               Audio414446.this.savePlaylist();
               if(playOnService) {
                  Audio414446.this.audioService.setPlaylist(Audio414446.this.playlist);
                  Audio414446.this.audioService.playerMode = 1;
               }
            }
            return;
         }
         if("com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to expanding from the resource arrays.
            Audio414446.this.expandPlaylist();
            return;
         }
         if("com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            playOnService = Audio414446.this.audioService != null && (Audio414446.this.audioService.getPlaylist() == null || Audio414446.this.audioService.getPlaylist().isSameAs(Audio414446.this.playlist));
            repeatMode = Audio414446.this.getRepeatMode();
            shuffleMode = Audio414446.this.getShuffleMode();
            loadedPlaylist = Audio414446_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Audio414446.this.playlist = loadedPlaylist;
               Audio414446.this.playlist.repeatMode = repeatMode;
               Audio414446.this.playlist.shuffleMode = shuffleMode;
               Audio414446.this.syncServicePlaylist(Audio414446.this.playlist);
               Audio414446.this.refreshList();
               if(playOnService) {
                  Audio414446.this.audioService.setPlaylist(Audio414446.this.playlist);
                  Audio414446.this.audioService.playerMode = 1;
               }
            }
            Audio414446.this.hideRefreshAction();
            return;
         }
         if("com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            return;
         }
         if("com.mivorio.dev656972.app844459.Audio414446.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS");
            if(status != null) {
               // Only ERROR_EXPANDING has an effect here; the other statuses end without action.
               switch(PlaylistStatus.valueOf(status)) {
               case ERROR_SAVING:
               case ERROR_LOADING:
                  break;
               case ERROR_EXPANDING:
                  Audio414446.this.hideRefreshAction();
                  return;
               default:
                  return;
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

   /**
    * Ignores every broadcast unless the service is playing this screen's playlist. State changes
    * redraw the list, position changes move the seek bar and time label, and errors replace the
    * title text.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Audio414446.this.isPlaylistPlayingOnService()) {
            if("com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED".equals(action)) {
               intent.getStringExtra("com.mivorio.dev656972.app844459.extra.STATE");
               intent.getIntExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 0);
               RecyclerView.Adapter adapter = Audio414446.this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.mivorio.dev656972.app844459.broadcast.POSITION_CHANGED".equals(action)) {
               if(Audio414446.this.seekBar == null) {
                  Audio414446.this.seekBar = (SeekBar)Audio414446.this.findViewById(R.id.seek_bar);
               }
               if(Audio414446.this.seekBar != null) {
                  int position = intent.getIntExtra("com.mivorio.dev656972.app844459.extra.SEEK_POSITION", 0);
                  // The maximum is read from the service's duration on each position update, so
                  // the length of a new track is picked up.
                  Audio414446.this.seekBar.setMax(Audio414446.this.audioService.getDuration());
                  Audio414446.this.seekBar.setProgress(position);
                  if(Audio414446.this.currentTimeView == null) {
                     Audio414446.this.currentTimeView = (TextView)Audio414446.this.findViewById(R.id.time_current);
                  }

                  if(Audio414446.this.currentTimeView != null) {
                     Audio414446.this.currentTimeView.setText(TimeFormatter.format(position));
                  }
               }
            } else if("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               return;
            } else if(!"com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED".equals(action)
                  && "com.mivorio.dev656972.app844459.broadcast.ERROR".equals(action)) {
               // TRACK_CHANGED is excluded by the test above, so only ERROR reaches this point. A
               // missing message leaves the title unchanged.
               String errorMessage = intent.getStringExtra("com.mivorio.dev656972.app844459.extra.ERROR_MESSAGE");
               if(errorMessage != null) {
                  Audio414446.this.setTrackTitle(errorMessage);
               }
            }
         }
      }
   }

   /**
    * Runs one background pass over the playlist. It corrects each item's cache record against the
    * files on disk and the service's playback state, and returns whether anything changed. All
    * data is read through owner.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio414446 owner;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = this.owner.playlist;
         boolean changed = false;
         if(currentPlaylist != null && this.owner.audioCacheService != null) {
            // keepDownloaded decides whether existing files still count as downloaded, and
            // autoDownload lets queued items start downloading during this pass.
            boolean keepDownloaded = CacheSettings.isKeepDownloaded();
            boolean autoDownload = CacheSettings.isAutoDownload();
            if(this.owner.audioService != null) {
               boolean playingThisPlaylist = currentPlaylist.isSameAs(this.owner.audioService.getPlaylist());
               AudioItem currentItem;
               // When the service plays another playlist, the empty item is used as the
               // current-item comparand for every row.
               if(playingThisPlaylist) {
                  currentItem = this.owner.audioService.getCurrentItem();
               } else {
                  currentItem = AudioItem.empty();
               }

               int count = currentPlaylist.size();
               changed = false;
               // isCancelled is checked before each item, so onStop's cancel ends the loop between
               // items.
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem item = currentPlaylist.getItem(index);
                  if(item != null) {
                     String url = item.url;
                     boolean isCurrent = item.isSameItem(currentItem);
                     if(this.owner.audioCacheService.containsItem(url)) {
                        CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
                        // File-backed records are marked not downloaded when keepDownloaded is off
                        // or the file is gone. Records that say DOWNLOADED without being
                        // file-backed are marked downloaded if the file exists and keepDownloaded
                        // is on, and reset to NONE otherwise.
                        if(cacheItem.fileBacked) {
                           if(!(keepDownloaded && this.owner.cachedFileExists(cacheItem.fileName))) {
                              this.owner.audioCacheService.setItemDownloaded(url, false);
                              changed = true;
                           }
                        } else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                           if(keepDownloaded && this.owner.cachedFileExists(cacheItem.fileName)) {
                              this.owner.audioCacheService.setItemDownloaded(url, true);
                           } else {
                              this.owner.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.Status status = cacheItem.status;
                        if(autoDownload && status == CacheItem.Status.QUEUED) {
                           if(item.isDownloadable() && !item.source.isLive()) {
                              this.owner.audioCacheService.downloadFile(item.url);
                           }
                        } else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                           // A record still PLAYING or STREAMING that is not the current item of
                           // this playlist on the service is set to STOPPED.
                           this.owner.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item's status follows the service: STREAMING or PLAYING while
                     // it plays, PAUSED while it is paused. A stopped service leaves the record
                     // unchanged through continue.
                     if(playingThisPlaylist && isCurrent) {
                        CacheItem.Status newStatus;
                        if(this.owner.audioService.isPlaying()) {
                           if(this.owner.audioService.isStreaming()) {
                              newStatus = CacheItem.Status.STREAMING;
                           } else {
                              newStatus = CacheItem.Status.PLAYING;
                           }
                        } else {
                           if(!this.owner.audioService.isPaused()) {
                              continue;
                           }

                           newStatus = CacheItem.Status.PAUSED;
                        }

                        this.owner.audioCacheService.setItemStatus(url, newStatus);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without the audio service, only the downloaded flags are corrected; playback
               // statuses are left alone.
               int count = currentPlaylist.size();
               changed = false;
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem item = currentPlaylist.getItem(index);
                  if(item != null) {
                     String url = item.url;
                     if(this.owner.audioCacheService.containsItem(url)) {
                        CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(url);
                        if(cacheItem.fileBacked) {
                           if(keepDownloaded && this.owner.cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }

                           this.owner.audioCacheService.setItemDownloaded(url, false);
                        } else {
                           if(cacheItem.status != CacheItem.Status.DOWNLOADED) {
                              continue;
                           }

                           if(keepDownloaded && this.owner.cachedFileExists(cacheItem.fileName)) {
                              this.owner.audioCacheService.setItemDownloaded(url, true);
                           } else {
                              this.owner.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(this.owner.playlist != null) {
            AudioCacheService cacheService = this.owner.audioCacheService;
         }

         // The boxed result goes to onPostExecute, which unboxes it.
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {}

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         // Runs on the main thread. A cancelled pass, or one that changed nothing, leaves the list
         // as it is.
         if(!this.isCancelled() && changed.booleanValue() && this.owner.recyclerView != null) {
            RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
