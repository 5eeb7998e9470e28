/*
 * Shows a fixed soundboard playlist in a RecyclerView and drives its playback through a bound
 * player service, while a second bound cache service tracks downloaded copies of the tracks.
 * onCreate either builds the playlist straight from resource arrays or asks the playlist-manager
 * service to load a saved copy, and the manager answers by local broadcast to
 * PlaylistManagerReceiver, which installs the list and hands it to the player. onStart binds both
 * services and registers three receivers, and onStop saves, unbinds and unregisters them; once
 * both services have connected, CacheSyncTask reconciles cache entries with the player's state.
 * Context-menu requests to use a track as ringtone, notification or alarm sound pass the
 * WRITE_SETTINGS and storage-permission gates before SetRingtoneService is started, and playback
 * is stopped when the user leaves unless the configuration is changing.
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
import android.content.res.AssetManager;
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

public class Audio414448 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker parentLinkResolver = new MivorioActivity.ParentChecker();
    /**
     * -1 means not looked up yet; onCreate fills it from AppIdentity, and the share paths pass it
     * to AppIdentity.getName to name the app when no track text is available.
     */
    int appColorIndex = -1;
    // Saved until permission request resolved
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest this holds a ringtone request (type 1, 2 or 3 and the
     * track index) while a permission dialog or the system settings screen is open; -1 in both
     * means nothing is pending, and every exit path resets them as a pair.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so quick successive mode changes replace its text
     * instead of queueing a separate toast per tap.
     */
    private Toast statusToast = null;
    private int flagsMask = -536870913;
    private int flagsMaskAlt = -536870913;
    /**
     * Null until playerConnection connects and again after onDestroy; almost every player action
     * checks it first and does nothing or defers when it is null.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and disconnection or onStop, while
     * serviceStartRequested is true from the moment a bind is issued; onStart uses both to avoid
     * binding twice and onStop uses the latter to unbind a bind that never connected.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Set by cacheConnection; when it is null the download, delete and cancel paths fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Each flag both decides whether onTrackContextMenu adds its entry and is checked again in
     * onContextItemSelected before the command runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * Read by onCreateOptionsMenu: false removes the share item, true pins it to the toolbar with
     * an icon.
     */
    private boolean shareMenuVisible = false;
    /**
     * Flipped by statusBlinker on each run so currentTimeView alternates between visible and
     * invisible.
     */
    private boolean statusBlinkVisible = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the running or finished sync pass; startCacheSync starts a new one only while this is
     * null, and onStop cancels and clears it so the next binding can run another.
     */
    private CacheSyncTask cacheSyncTask;
    /** The sync pass reads both services, so it starts once both are connected. */
    private void startCacheSync() {
        // Both service connections call this, so whichever connects second is the one that
        // actually launches the task; the task reads activity fields directly, hence the back
        // reference set before execute.
        if (serviceBound && cacheBound && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    /**
     * Receivers are null whenever unregistered; onStart registers each only while it is null and
     * onStop unregisters and nulls it, keeping registration balanced across start/stop cycles.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created while the activity is constructed, so it posts to the main thread; task callbacks
     * use it to run dialog work there.
     */
    private final Handler uiHandler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist comes from the manager service; it keeps the refresh item in the
     * options menu and is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set only while the options menu keeps its refresh item; null otherwise, so the refresh
     * animation helpers fall back to recording a pending request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu replays
     * it and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the track resource arrays describe content that must be expanded by the manager
     * service; it decides between loading a saved playlist and building one in place, and whether
     * onStop saves it.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private AudioCacheManager statusTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Rotation recorded in onCreate; onPause stops playback only while the display still has this
     * rotation, so a rotation keeps the audio going.
     */
    private int displayRotation = -1;
    /**
     * Last text put into the track title view, saved across recreation so onCreate can show it
     * again.
     */
    private String statusText;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset at the end of onPause. On a
     * rotation the framework calls onPause, then the retain method, then onDestroy, so onDestroy
     * sees true and leaves playback running.
     */
    private boolean configurationChanging;
    /**
     * The fields below hold the contents of track-info dialog 2; they are filled by showTrackInfo
     * or the ID3 callback, read by onPrepareDialog, and saved in onSaveInstanceState so the dialog
     * can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose information is being fetched while progress dialog 3 is open; it is saved
     * across recreation and cleared when the result arrives, the lookup fails or the dialog is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose last metadata lookup reported error code -3 or -1; onPrepareDialog shows
     * empty metadata for that URL instead of querying it again.
     */
    volatile String lastFailedUrl;
    /**
     * True while dialog 2 is shown; its OK and cancel handlers reset it, and onCreate uses it to
     * pick a playlist max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Only set from onToolbarSwatchReady when a colour other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Track to start once the player can accept it: read from the "AutoPlayTrack" intent extra or
     * set by playTrack before the service connects; onServiceConnected or refreshAdapter consumes
     * it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true and no specific track is queued, the first track is played once the player is
     * ready.
     */
    private boolean autoPlayPending;

    /**
     * Types 1, 2 and 3 mean ringtone, notification and alarm sound, and the type doubles as the
     * permission request code so onRequestPermissionsResult can tell which sound to set. Without
     * the storage permission it either shows a rationale dialog or requests the permission
     * directly; with it, it sets the sound at once.
     */
    private void setAsSoundWithPermission(int type, int trackIndex) {
        // Check for permission if dangerous
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {                         // Don't have permission
            // Detect whether we should show the rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {              // Display rationale
                // The rationale dialog's OK requests the permission with the saved type as request
                // code; Cancel, back or any other button drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio414448.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                });
            } else {                                                            // No rationale needed
                // Returns with the pending fields still set; onRequestPermissionsResult uses the
                // index and then clears both.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        } else {                                                                // Already have permission
            // A type outside 1 to 3 sets nothing but still clears the pending request.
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
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Metadata listener entry point for live streams. The task and pending item are cleared at
     * once, and the dialog work is posted to the main thread: the progress dialog is removed, the
     * title and status text are built into the fields dialog 2 shows, and dialog 2 is opened.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                               @Override
                               public void run() {
                                   String artist, album, year, description, status, shoutcast, title;
                                   removeDialog(3);
                                   // TrackMetadata.empty() is compared by reference, so only that
                                   // exact instance, like the one onPrepareDialog passes for a
                                   // previously failed URL, takes the title-only branch.
                                   if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                                       String newLine = System.getProperty("line.separator");
                                       title = metadata.getStreamTitle();
                                       if (title.length() > 0) {
                                           // Example: item title "Radio One" and stream title
                                           // "Morning Show" give "Radio One", a blank line, then
                                           // "Morning Show"; an empty stream title leaves just the
                                           // item title.
                                           title = item.title + newLine + newLine + title;
                                       } else {
                                           title = item.title;
                                       }
                                       // Any non-zero server status counts as online; the listener
                                       // counts and bitrate follow on separate lines and the whole
                                       // block becomes the dialog's stream section.
                                       status = getString((metadata.serverStatus != 0) ?
                                               R.string.metadata_status_online :
                                               R.string.metadata_status_offline);
                                       status = status + newLine +
                                               getString(R.string.metadata_current_listeners,
                                                       metadata.currentListeners, metadata.uniqueListeners) +
                                               newLine +
                                               getString(R.string.metadata_peak_listeners,
                                                       metadata.peakListeners) +
                                               newLine +
                                               getString(R.string.metadata_max_listeners,
                                                       metadata.maxListeners) +
                                               newLine +
                                               getString(R.string.metadata_bitrate,
                                                       metadata.bitrate);
                                       shoutcast = status;
                                   } else {
                                       title = item.title;
                                       shoutcast = "";
                                   }
                                   // Streams have no ID3 tags here, so artist, album and year stay
                                   // empty and onPrepareDialog hides those sections.
                                   artist = "";
                                   album = "";
                                   year = "";
                                   description = item.description;
                                   trackTitle = title;
                                   trackShoutcast = shoutcast;
                                   trackArtist = artist;
                                   trackAlbum = album;
                                   trackYear = year;
                                   trackDescription = description;
                                   trackInfoScrollY = 0;
                                   showingTrackInfo = true;
                                   showDialog(2);
                                   isDifferentFromLastFailed(item.uri);
                               }
                           });
        }
    }

    /**
     * False for a null URL or the URL that last failed; e.g. with lastFailedUrl null any non-null
     * URL returns true.
     */
    private boolean isDifferentFromLastFailed(String url) {
        return (url != null) && (!url.equals(lastFailedUrl));
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back-press and outside taps, which fire no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Asks the user to grant the WRITE_SETTINGS permission from the system settings screen.
     * The ringtone request is retried in onActivityResult().
     */
    private void requestWriteSettingsAndSetAs(int type, int trackIndex) {
        // The pending type and index are kept so onActivityResult can retry once the user comes
        // back from the settings screen opened with request code 50.
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:       // Start settings...
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this package only, so the user
                                // sees the toggle for this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev656972.app844459"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Retries a pending ringtone request once WRITE_SETTINGS has been granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes only from requestWriteSettingsAndSetAs. A successful retry goes
        // back through setAsSoundWithPermission, so the storage permission is still checked after
        // WRITE_SETTINGS.
        switch (requestCode) {
            case 50:
                // Check the permission itself rather than resultCode
                if (canWriteSettings()) {                           // Repeat ringtone command
                    if ((pendingPermissionRequest != -1) &&
                            (pendingTrackIndex != -1)) {
                        setAsSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {                                            // Give up
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies a repeat mode in three places: the running player, the activity's playlist and the
     * preference that currentRepeatMode reads, so the menu check, the toolbar toggle and later
     * playlists all agree. commit writes synchronously, so the very next read sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {                         // Set player to desired mode
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {                             // Set current playlist to desired mode
            playlist.repeatMode = repeatMode;
        }
        // This preference file is shared by the repeat and shuffle modes; a newly loaded or
        // expanded playlist takes its modes from here.
        SharedPreferences current = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", MODE_PRIVATE);
        if (current != null) {                              // Save mode
            SharedPreferences.Editor editor = current.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // A null or empty message, as sent by the options-menu handlers, changes the mode
        // silently.
        if ((message != null) && (message.length() > 0)) {  // Display message if available
            if (message != null && message.length() > 0) {
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    /** As setRepeatMode: the service, the playlist and the preference that currentShuffleMode reads. */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // commit writes synchronously, so the next shuffle tap reads the mode it just stored and
        // toggles correctly.
        getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", MODE_PRIVATE).edit()
                .putString("SHUFFLE_MODE", shuffleMode.name()).commit();
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            statusToast.setText(message);
            statusToast.show();
        }
    }

    /**
     * Plays the track at index. Nothing plays while the adapter has no item there, though the
     * playlist's current index is still moved; a tap before the service connects plays on connection.
     */
    private void playTrack(int index) {
        AudioItem item;

        if (playlist != null) {
            // The current index moves even when the adapter has no item at that index, so the list
            // highlight can change without anything playing.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so a tap before the adapter exists plays nothing.
        item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((item != null) && (audioService == null)) {
            autoPlayTrackIndex = index; // played by onServiceConnected once onStart's bind connects
        } else if (item != null) {
            // The playlist is handed over before every play so the service plays this list even if
            // it was playing another; player type 1 and auto-advance off are set each time.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoAdvance(false);
            // The play intent is addressed to the service's own class and carries the index;
            // startService keeps the service running after unbinding.
            Intent playIntent = new Intent(audioService.getPlayAction(),        // Play this track and start if necessary
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropped so showTrackTitle looks the view up again.
            trackTitleView = null;
            // If no bind is live, one is issued with the play intent so the activity gets the
            // service reference when it connects.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as click and menu listener, or just
     * swaps its playlist, then scrolls to the position saved by saveListIndex. Pending autoplay
     * runs only when the player is stopped, or paused on another list, so it never interrupts this
     * list.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio414448));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is private to this activity, separate from the shared mode file.
        SharedPreferences current = getPreferences(MODE_PRIVATE);
        if (current != null) {
            int listIndex = current.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // Example: player paused on this same list, so same is true and nothing plays; the
            // request is still dropped so a later refresh does not replay it.
            if (autoPlayTrackIndex >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && !same)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && !same)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for ringtones; each failure shows a toast. On success SetRingtoneService does the
     * work and reports through the broadcasts SetRingtoneReceiver is registered for.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {  // Storage OK
            AudioItem item;

            if (playlist != null) {
                item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Live streams are rejected with the sound kind named in the message, e.g. the
                    // alarm-sound string for TYPE_ALARM.
                    if (item.type.isLiveStream()) {             // Live streams can't be used
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!isCellularDevice()              // Ringtones need a phone
                            && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {                                    // Start service to set ringtone, etc.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        // The service gets the whole item plus the playlist folder, which locates
                        // asset files stored under a subfolder.
                        intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {                                                    // Storage unavailable
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException. Its callers here pass only those three constants.
     */
    private String soundTypeName(int type) {
        int res;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * Builds share text from a track. Example: title "Song", album "Hits", artist "Band", year
     * "1999" gives "Song (Hits, Band, 1999)"; with only artist and year it gives "Song (Band,
     * 1999)"; a Shoutcast item gets a space and its URI appended. A track without a title uses its
     * URI, and the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String subtitle = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasAlbum || hasArtist || hasYear)) {           // Add some details
                    title += " (";
                    if (hasAlbum) {         // Use album, with artist and year if available
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) { // Use artist, with year if available
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {   // Use only year
                        title += year;
                    }
                    title += ")";
                }
                if (item.isShoutcast()) {   // Include stream location
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                subtitle = title;
            } else {                        // Track has no title, use its location
                title = item.uri;
                if ((title != null) && (title.length() > 0)) {
                    subtitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, subtitle);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The playlist, player and
     * OFF fallbacks run only if the preferences object itself is null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences current = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", android.content.Context.MODE_PRIVATE);
        if (current != null) {
            String repeatMode = current.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        if (mode == null) {                         // Did not find it
            if (playlist != null) {                 // Retrieve current playlist mode
                mode = playlist.repeatMode;
            } else if (audioService != null) {      // Use player to get mode
                mode = audioService.getRepeatMode();
            }
            else {                                  // Use default mode
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Shuffle counterpart of currentRepeatMode, defaulting to SEQUENTIAL; it is read when a
     * playlist is built, loaded or expanded and when the shuffle indicator is tapped.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences current = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", android.content.Context.MODE_PRIVATE);
        if (current != null) {
            mode = Playlist.ShuffleMode.valueOf(current.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {                         // Did not find it
            if (playlist != null) {                 // Retrieve current playlist mode
                mode = playlist.shuffleMode;
            } else if (audioService != null) {      // Use player to get mode
                mode = audioService.getShuffleMode();
            }
            else {                                  // Use default mode
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it. The
     * expander's id, type, modes and owner are published through the static setCurrentPlaylist
     * before startService, so the manager finds them when the intent arrives. The result comes
     * back as PLAYLIST_EXPANDED or ERROR, which stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev656972.app844459.Audio414448.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio414448_PlaylistManager.class);
        // Create a local Builder and use that to populate the Playlist sent for saving
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio414448/playlist_844459_656972_414448";
        playlistExpander.type = Playlist.PlaylistType.MANUAL;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = currentRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio414448_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID", R.array.Audio414448_track_files);
        intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio414448_track_titles);
        intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio414448_track_descriptions);
        intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio414448_track_types);
        // Same file name as the load and save intents, so the expanded list overwrites the copy
        // onCreate loads next time.
        intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414448_playlist.json");
        intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Saves the first fully visible row so refreshAdapter can scroll back to it; NO_POSITION, for
     * example with an empty list, is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences current = getPreferences(MODE_PRIVATE);
            if (current != null) {
                SharedPreferences.Editor editor = current.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the player's playlist is the same list as this activity's, whether playing, paused
     * or stopped; prev/next use it to choose between commanding the player and moving the list,
     * and AudioServiceReceiver ignores broadcasts when it is false.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From Android M WRITE_SETTINGS must be granted in system settings; before that this always
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {           // Must verify permission
            return Settings.System.canWrite(this);
        }
        return true;                                                    // Prior to M this was automatic
    }

    /**
     * Whether this device has telephony, i.e. a phone type other than none.
     */
    private boolean isCellularDevice() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Before the options menu exists only progressPending is set, and onCreateOptionsMenu starts
     * the animation once the refresh item exists.
     */
    private void startRefreshAnimation() {
        progressPending = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * progressPending is cleared even without a menu item, so a later menu creation does not
     * restart a finished animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Updates the seek bar and elapsed time from the player, then reposts itself every 1000 ms
     * while playing; once playback stops the chain ends until something posts it again. A position
     * of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String time = "";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        time = "0:00";
                    }
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(time);
                    }
                    if (audioService.isPlaying()) {         // Still playing, keep updating
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to its service; playerConnection is used for both the
            // SoundboardService bind in onStart and the bind in playTrack.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            startCacheSync();
            if ((playlist != null) && (audioService != null)) {
                // A player with no or an empty playlist simply takes this one. If it already holds
                // the same list, its instance replaces the activity's so both share one current
                // index and state; a different list is left alone.
                Playlist oldPlaylist = audioService.getPlaylist();
                if ((oldPlaylist == null) || (oldPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                } else {                                // Update to current version of selected playlist
                    if (playlist.isSameAs(oldPlaylist)) {      // Original playlist is selected one
                        playlist = oldPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                // Pending autoplay runs only now, when playTrack can reach the service; a specific
                // index wins over playing the first track.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {           // Play first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache is switched to "audio_cache.dat" and "Audio414448_cache.dat" is merged
            // into it and deleted before the sync pass reads entries.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio414448_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Cleared with the binding because it belonged to the disconnected cache.
            statusTask = null;
        }
    };

    /**
     * Each run toggles currentTimeView between visible and invisible, using statusBlinkVisible as
     * the phase.
     */
    private BlinkHandler statusBlinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((statusBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * The playlist is published through the static setter before the SAVE intent starts, so the
     * manager saves this instance; the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev656972.app844459.Audio414448.PlaylistManager.action.SAVE",
                null,
                this,
                Audio414448_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414448_playlist.json");
        Audio414448_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Transport buttons. Play, pause and stop need the player; prev and next command the player
     * when it holds this list and otherwise just move the list's current index and redraw. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play resumes from the list's current index, or 0 without a playlist, after
                    // handing the list to the player.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playItent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playItent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playItent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
                    startService(playItent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {      // Send service the command
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {  // Just navigate playlist
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {      // Send service the command
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {  // Just navigate playlist
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Each tap turns shuffle on or off, with a toast naming the new mode.
                Playlist.ShuffleMode shuffle = (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String message = (shuffle == Playlist.ShuffleMode.SHUFFLE) ?
                        getString(R.string.audio_shuffle_is_on) :
                        getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffle, message);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = currentRepeatMode();
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeat, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The user has chosen an item
     *
     * @param index Index of this item in the list
     */
    @Override
    public void onTrackClicked(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && isCellularDevice()) {        // Allow ringtone by this id
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);              // Ringtone option
                }
                if (notificationEnabled) {                              // Allow notification sound by this id
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);   // Notification option
                }
                if (alarmEnabled) {                                     // Allow alarm by this id
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);                  // Alarm option
                }
                if (shareEnabled) {                                     // Allow share by this id
                    menu.add(4, index, 0, R.string.audio_context_menu_share);                        // Share option
                }
            }
        }
    }

    /**
     * Handle a context menu command for a track. The item id is the track index,
     * the group id selects the command.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items with id -1 are not track commands, so they go to the superclass untouched.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        // Group 6 stores the item and opens progress dialog 3; onPrepareDialog then picks the
        // lookup to run.
        if (group == 6) {                                       // Track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(index);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingTrackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (group) {
            // Sound commands first make sure WRITE_SETTINGS is granted, then go through the
            // storage-permission check before setAsSound.
            case 1:                                             // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsAndSetAs(1, index);
                    }
                }
                return true;
            case 2:                                             // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsAndSetAs(2, index);
                    }
                }
                return true;
            case 3:                                             // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsAndSetAs(3, index);
                    }
                }
                return true;
            case 4:                                             // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            // Share sends plain text through the system chooser; the fallback uses
                            // the app name when the description comes back empty.
                            String subtitle = describeTrack(selected);
                            if (subtitle.length() == 0) {
                                subtitle = getString(R.string.listening_to,
                                        AppIdentity.getName(this, appColorIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, subtitle);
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
            // Download then play, for cacheable non-stream items only. The cache service gets a
            // PendingIntent that sends the PLAY action to AudioService with this track, the
            // playlist id, the manager prefix, the title and a nested PendingIntent that reloads
            // the saved playlist.
            case 11:                                            // Download, then play
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if ((selected != null) && selected.isCacheable() && !selected.type.isLiveStream()) {
                        int requestCode = RequestCodeGenerator.next();
                        Playlist current = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev656972.app844459.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
                        if (current != null) {
                            playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio414448_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio414448_PlaylistManager.createLoadIntent(this, "Audio414448_playlist.json");
                        playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same URI and autoplay intent.
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Plain download queues the URI with the bound service or starts the service with
            // AUTOPLAY false.
            case 12:                                            // Download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if ((selected != null) && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound service; without it nothing happens and the item is still
            // reported as handled.
            case 13:                                            // Cancel download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:                                            // Play
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the player holds this list and the chosen row is its
            // current track, so a menu on another row never stops unrelated playback.
            case 16:                                            // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                    return true;
                }
                return true;
            case 17:                                            // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(false);
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                    return true;
                }
                return true;
            // Stops the row if it is playing from this list, then resets its cache entry, found by
            // playlist.getKey, to 0; without a bound cache service a row that is not playing is
            // left unchanged and nothing is redrawn.
            case 18:                                            // Stop and reset the cached item
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.resetItem(playlist.getKey(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.resetItem(playlist.getKey(index), 0);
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
            // Deleting the cached file goes to the bound service or, failing that, starts
            // AudioCacheService with a DELETE intent.
            case 19:                                            // Delete cached file
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate first sets up the list view and app identity, then restores saved state, reads
        // autoplay from the launch intent and finally obtains the playlist in one of three ways:
        // wait for a load already running in the manager, start a load of the saved file, or build
        // it from resources at once.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio414448_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appColorIndex == -1) {
            appColorIndex = AppIdentity.getIndex(this);
        }
        boolean trackInfoPending = false;
        // A non-null pendingTrackInfoItem means a lookup was cut off by recreation. trackInfoPending
        // then makes the playlist load below pass a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            // Restore instance state if any
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key names must match those written in onSaveInstanceState.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored status or error text is put back into the track title view.
                showTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launcher passed no track to play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A load already running means its result will reach PlaylistManagerReceiver once onStart
        // registers it, so no second load is sent.
        if (!Audio414448_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio414448_track_types,
                    R.array.Audio414448_track_files);
            if (playlistExpandable) {                       // Load the saved playlist
                refreshNeeded = true;
                // Example: a normal start passes one day, so a saved copy older than that is
                // presumably rejected and answered with PLAYLIST_NOT_LOADED, which triggers
                // expandPlaylist; while track info is shown or pending the age passed is 0.
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = DateUtils.DAY_IN_MILLIS;                       // One day
                }
                Intent loadIntent = new Intent("com.mivorio.dev656972.app844459.Audio414448.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio414448_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414448_playlist.json");
                loadIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {                                        // Expand hard-coded content
                // Create a local Builder and use that to populate the Playlist
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio414448/playlist_844459_656972_414448";
                playlistExpander = playlistExpander.loadFromResources(
                        this,
                        R.array.Audio414448_track_files,
                        R.array.Audio414448_track_titles,
                        R.array.Audio414448_track_descriptions,
                        R.array.Audio414448_track_types);
                playlistExpander.type = Playlist.PlaylistType.MANUAL;
                playlistExpander.shuffleMode = currentShuffleMode();
                playlistExpander.repeatMode = currentRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshAdapter();
            }
        } else {
            // After recreation the saved flags are kept; a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio414448_track_types,
                        R.array.Audio414448_track_files);
                refreshNeeded = playlistExpandable;         // Always refresh lists of this type
            }
            // An expansion still in progress restarts the refresh animation so the user sees the
            // work is ongoing.
            if (Audio414448_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Save current rotation for later
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track-info layout filled in onPrepareDialog; closing it by OK or
        // cancel clears showingTrackInfo so it is not reopened after recreation. Dialog 3 is an
        // indeterminate progress dialog whose cancel aborts the running lookup.
        switch (id) {
            case 2:                                         // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {                                       // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing when no task is running, so the dialog can close
                        // without touching state.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflate the options menu, showing the share and refresh items only when enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is kept only when shareMenuVisible; the refresh item is kept only for
        // manager-loaded playlists, and its reference is stored so the animation helpers can
        // expand and collapse it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {                                    // Remove share menu item
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {                        // Save reference
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays an animation requested before this menu existed.
            if (progressPending) {                  // Set to refresh state
                startRefreshAnimation();
            }
        } else {                                    // Remove refresh option
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Allow menu items to be set enabled or disabled
     * based on activity state.
     *
     * @param menu The menu
     *
     * @return True to display menu, false to hide menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check correct mode
        MenuItem item = menu.findItem(R.id.repeat_mode);
        // Checks the repeat submenu entry matching the stored mode; OFF, or any mode not listed,
        // checks the off entry.
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        String subtitle;
        subtitle = "";

        switch (item.getItemId()) {
            // Menu choices store the mode silently; repeat choices need a playlist and otherwise
            // fall through to the superclass.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This entry only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            // The scroll position is saved first so refreshAdapter can return to it once the
            // expanded list arrives.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String title;

                // Share text prefers what the player is playing, skipping its "no track"
                // placeholder and adding the URL of Shoutcast streams; failing that it describes
                // the list's current item, and failing both it names the app.
                if ((audioService != null) && audioService.isActive()) {  // Subtitle is current track
                    // Add track title
                    title = audioService.getNowPlayingText();
                    if ((title != null) &&
                            (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        subtitle = getString(R.string.listening_to, title);
                    }
                    // Add track URL for Shoutcast streams
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShoutcast()) {
                        if (subtitle.length() > 0) {
                            subtitle += " ";
                        }
                        subtitle += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) { // Use current track
                    subtitle = describeTrack(playlist.getCurrentItem());
                }
                if (subtitle.length() == 0) {
                    subtitle = getString(R.string.listening_to,
                            AppIdentity.getName(this, appColorIndex));
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, subtitle);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        // Only items not handled here reach the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        return parentLinkResolver.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Keep the toolbar background color once it is available.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        // -1 is treated as no colour, keeping the previous value.
        if (bg != -1) {
            toolbarColor = bg;
        }
    }

    /**
     * React when an ad becomes available.
     */
    @Override
    public void onDelayedAdLoad() {
        // The ad is reloaded into the same layout used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * Perform operations for this activity after restoring instance state.
     *
     * @param savedInstanceState The state of this app (if not first instantiation).
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Resets the ad manager on restart when the playlist is expandable.
     */
    @Override
    protected void onRestart() {
        // Ads are reset on restart only for manager-loaded playlists.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
        }
    }

    /**
     * Prepare this activity for resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        // Saves what onCreate reads back, under the same keys. The pending lookup item is written
        // only when present, so onCreate reads null otherwise. The dialog's scroll position is
        // read from the live view when it is showing, otherwise the last stored value is saved.
        super.onSaveInstanceState(instanceState);
        if (pendingTrackInfoItem != null) {                         // Keep saved for later
            instanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        instanceState.putString("LastBad7Html", lastFailedUrl);
        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {          // Update scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        instanceState.putString("TrackInfoTitle", trackTitle);
        instanceState.putString("TrackInfoAlbum", trackAlbum);
        instanceState.putString("TrackInfoArtist", trackArtist);
        instanceState.putString("TrackInfoYear", trackYear);
        instanceState.putString("TrackInfoShoutcast", trackShoutcast);
        instanceState.putString("TrackInfoDescription", trackDescription);
        instanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        instanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instanceState.putString("StatusText", statusText);
    }

    /**
     * Start activity, places it in the foreground
     */
    @Override
    protected void onStart() {
        // Binds the player (SoundboardService with player type 1) and the cache service together
        // under one flag, so both are bound or neither; the cache sync starts after both connect.
        // Each receiver is registered only if it is not already.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested) {             // Start service
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev656972.app844459.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class);
            intent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The player broadcasts handled by AudioServiceReceiver; NOW_PLAYING_TEXT_CHANGED and
            // TRACK_CHANGED are registered but fall through its checks.
            IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev656972.app844459.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev656972.app844459.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev656972.app844459.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // All manager replies for this playlist, including the errors that stop the refresh
            // animation.
            IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.Audio414448.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev656972.app844459.Audio414448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev656972.app844459.Audio414448.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev656972.app844459.Audio414448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev656972.app844459.Audio414448.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Stop activity, removes it from the foreground
     */
    @Override
    protected void onStop() {
        // A manager-loaded playlist is saved on every stop unless a save is already running.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio414448_PlaylistManager.isSaving(this)) {  // Save it in case it has changed
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            // The sync task is cancelled before unbinding so it stops checking the services; its
            // loop tests isCancelled once per track.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The bind flag is captured before being cleared below, so the cache connection is also
        // unbound when its bind was issued but never connected; unbinding a connection never bound
        // would throw IllegalArgumentException.
        boolean bindIssued = serviceStartRequested;
        if (serviceBound || bindIssued) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheBound || bindIssued) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Stops playback unless the configuration is changing.
     */
    @Override
    protected void onDestroy() {
        // A real exit stops playback; a configuration change leaves it running for the new
        // instance. A running lookup is cancelled either way, and the service reference is
        // dropped.
        if (audioService != null) {                     // Stop unless configuration changing
            if (!configurationChanging && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Remember that the configuration is changing so playback is not stopped.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called only when the activity is being recreated for a configuration change, between
        // onStop and onDestroy.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops playback when paused without a rotation change.
     */
    @Override
    protected void onPause() {
        // Stops playback when pausing without a rotation change. Example: started in rotation 0,
        // rotated to 1, so the rotations differ and the audio continues; pausing still at 0 sends
        // the stop action.
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int currentRotation = display.getRotation();
                    if (displayRotation == currentRotation) {
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }
            }
        }
        saveListIndex();
        // Reset here so only a retain call after this pause marks the coming destroy as a
        // configuration change.
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // showDialog calls this on every display. For dialog 3 it starts the lookup matching the
        // pending item; for dialog 2 it fills the view from the track fields.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams ask the server for metadata unless the same URL failed last
                    // time, in which case the dialog opens straight away with empty metadata.
                    if (item.type.isLiveStream()) {         // Metadata
                        if (isDifferentFromLastFailed(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
                                @Override
                                public void onMetadataReceived(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onMetadataFailed(String url, int errorCode) {
                                    // Only codes -3 and -1 mark the URL as failed; other errors
                                    // leave it eligible for another lookup.
                                    if ((errorCode == -3) || (errorCode == -1)) {
                                        lastFailedUrl = url;
                                    }
                                }
                            };
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {                                // ID3
                        pendingTrackInfoItem = item;
                        // Shared by the asset and remote lookups: it removes the progress dialog
                        // and shows dialog 2 with the title, the ID3 artist, album and year (empty
                        // when trackInfo is null) and the item's description.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                removeDialog(3);
                                pendingTrackInfoItem = null;

                                String artist, album, year;
                                trackTitle = item.title;
                                if (trackInfo != null) {
                                    artist = trackInfo.artist;
                                    album = trackInfo.album;
                                    year = trackInfo.year;
                                } else {
                                    artist = "";
                                    album = "";
                                    year = "";
                                }
                                trackArtist = artist;
                                trackAlbum = album;
                                trackYear = year;
                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null;
                                showDialog(2);
                            }
                        };

                        if (item.isAsset()) {                   // Local asset
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            AssetManager manager = getAssets();
                            try {
                                // Add folder to local asset name if provided
                                String assetName = item.uri;
                                // The playlist folder prefixes the asset name; e.g. folder
                                // "sounds" and URI "bell.mp3" open "sounds/bell.mp3", and an empty
                                // or null folder leaves the URI as is.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                AssetFileDescriptor fd = manager.openFd(assetName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            pendingTrackInfoItem = null;
                                            trackInfoTask = null;
                                            trackTitle = item.title;
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {                                // Network asset
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, such as after the lookup state was cleared, the dialog
                    // is closed and a toast explains that no information is available.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio414448.this,
                                        R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            case 2:
                // Each section is shown with its heading and divider only when its text is
                // non-empty; otherwise all three are set to GONE so no empty heading remains. An
                // empty title shows the "no title" string instead.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        String title;
                        View heading, line;
                        title = trackTitle;
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if ((title != null) && (title.length() > 0)) {
                                textView.setText(title);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackArtist != null) && (trackArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackYear != null) && (trackYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackDescription != null) && (trackDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackDescription);
                                textView.setVisibility(View.VISIBLE);
                                // Restore the saved scroll position once laid out
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll happens after layout, when the
                                    // description's height is known and the saved offset can be
                                    // reached.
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
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type sent by setAsSoundWithPermission; only the first
        // grant result is checked because one permission was requested. The pending request is
        // cleared whatever the outcome, including for unrelated codes.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving by the Home key stops playback unless a configuration change is in progress.
        if (audioService != null) {     // Allow configuration change without killing playback
            if (!configurationChanging) {
                if (audioService.isPlaying()) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to supply this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache's records with the files on disk and the player's state on a background
     * thread, reading activity fields directly. It returns Boolean true when any entry changed,
     * and onPostExecute then redraws the list so row indicators match.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio414448 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            String mediaUrl;
            int i, count;
            // The list reference is read once so the loop works on one playlist even if the
            // activity swaps it meanwhile.
            Playlist list = activity.playlist;
            // Nothing to do if no playlist or cache
            if ((list == null) || (activity.cacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                return false;
            }
            boolean result = false;
            // Caching switched off makes every downloaded entry count as missing, so the checks
            // below clear them.
            boolean enable = CacheSettings.isCachingEnabled();
            boolean queue = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                boolean isSameList = list.isSameAs(activity.audioService.getPlaylist());
                // When the player holds another list, thisIsCurrent is only used together with
                // isSameList, so no track here is treated as current.
                AudioItem playItem = (isSameList) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                // Scan the playlist and change states based on cache settings
                count = list.size();
                for (i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem trackItem = list.getItem(i);
                    if (trackItem != null) {
                        mediaUrl = trackItem.uri;
                        boolean thisIsCurrent = (trackItem.isSameAs(playItem));
                        if (activity.cacheService.containsItem(mediaUrl)) { // Known to the cache
                            CacheItem cacheItem = activity.cacheService.getCacheItem(mediaUrl);
                            // A downloaded entry whose file name is empty or whose file no longer
                            // exists is marked not downloaded; an entry with status DOWNLOADED but
                            // no downloaded flag is reset to NONE when its file is missing and
                            // marked downloaded otherwise.
                            if (cacheItem.downloaded) {
                                // Make sure file still exists else reset it...
                                if (!enable ||
                                        ((activity.cacheService == null) ||
                                        (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) ||
                                        (!new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()))) {
                                    activity.cacheService.setItemDownloaded(mediaUrl, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // Make sure file still exists else reset it...
                                if (!enable ||
                                        ((activity.cacheService == null) ||
                                                (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) ||
                                                (!new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()))) {
                                    activity.cacheService.setItemStatus(mediaUrl, CacheItem.Status.NONE);
                                } else {
                                    activity.cacheService.setItemDownloaded(mediaUrl, true);
                                }
                                result = true;
                            }
                            CacheItem.Status state = cacheItem.status;
                            // Now, do the rest of the clean-up
                            if ((queue) && (state == CacheItem.Status.QUEUED)) {
                                if (trackItem.isCacheable()) {
                                    if (!trackItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(trackItem.uri);
                                    }
                                }
                            } else if ((state == CacheItem.Status.PLAYING) ||
                                    (state == CacheItem.Status.STREAMING)) {
                                if ((!isSameList) || (!thisIsCurrent)) {
                                    activity.cacheService.setItemStatus(mediaUrl, CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // Reflect the player's state on the current track
                        if (thisIsCurrent && isSameList) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(mediaUrl, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(mediaUrl, CacheItem.Status.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(mediaUrl, CacheItem.Status.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            } else {                                            // No player, only check downloads
                // With no player bound only the file checks run.
                count = list.size();
                for (i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem trackItem = list.getItem(i);
                    if (trackItem != null) {
                        mediaUrl = trackItem.uri;
                        if (activity.cacheService.containsItem(mediaUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(mediaUrl);
                            if (cacheItem.downloaded) {
                                // Make sure file still exists else reset it...
                                if (!enable ||
                                        ((activity.cacheService == null) ||
                                                (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) ||
                                                (!new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()))) {
                                    activity.cacheService.setItemDownloaded(mediaUrl, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // Make sure file still exists else reset it...
                                if (!enable ||
                                        ((activity.cacheService == null) ||
                                                (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) ||
                                                (!new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()))) {
                                    activity.cacheService.setItemStatus(mediaUrl, CacheItem.Status.NONE);
                                } else {
                                    activity.cacheService.setItemDownloaded(mediaUrl, true);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object returnValue) {
            // The Boolean from doInBackground is unboxed here; a cancelled task skips the redraw.
            Boolean needsReload = (Boolean) returnValue;
            if ((!isCancelled()) && (needsReload)) {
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

    private static String analyticsEventName() {
        // Returns "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The type name reported to analytics.
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity's title string, as shown in the toolbar.
        return getString(R.string.Audio414448_activity_title);
    }

    /**
     * React to notifications that the playlist has been loaded, not loaded, saved, or an error has occurred in one of these cases.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * On PLAYLIST_LOADED or PLAYLIST_EXPANDED the manager's playlist replaces the activity's,
         * keeps the stored repeat and shuffle modes, and is passed to the player and adapter; a
         * loaded list is also saved back. PLAYLIST_NOT_LOADED starts an expansion, and only
         * expansion errors stop the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean loadedOK, notLoaded, saveOK, expandedOK, error;
            String action = intent.getAction();
            loadedOK = "com.mivorio.dev656972.app844459.Audio414448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            notLoaded = "com.mivorio.dev656972.app844459.Audio414448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            expandedOK = "com.mivorio.dev656972.app844459.Audio414448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            saveOK = "com.mivorio.dev656972.app844459.Audio414448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            error = "com.mivorio.dev656972.app844459.Audio414448.PlaylistManager.broadcast.ERROR".equals(action);
            if (loadedOK) {
                // Computed before the playlist is replaced: true when the player has no list or
                // holds the old version of this one, so the player is moved to the new version
                // only then.
                boolean isSameList = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode oldRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio414448_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    setCurrentPlaylistAndRefresh(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (isSameList) {           // Use the new version
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if (notLoaded) {
                expandPlaylist();
            } else if (expandedOK) {
                boolean isSameList = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode oldRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio414448_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    setCurrentPlaylistAndRefresh(playlist);
                    refreshAdapter();
                    if (isSameList) { // Use the new version
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
            } else if (saveOK) {                                // Nothing to do
            } else if (error) {
                String statusStr = intent.getStringExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the player, keeping the player's current track selected.
     */
    private void setCurrentPlaylistAndRefresh(Playlist newPlaylist) {
        // By the time this runs the receiver has already stored newPlaylist in playlist, so the
        // matches test compares the player's list with the new one. If they do not match and are
        // not the same list, the player is left alone; otherwise the player's current track is
        // located in the new list and its playback position copied over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The player's index is kept while it still points at the playing item;
                    // otherwise the item is searched by identity, then by URI. Example: playing
                    // item X at index 3, X at index 5 in the new list, so index 5 becomes current.
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * React to notifications regarding the player's status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the player holds this playlist. STATE_CHANGED redraws the
         * rows, POSITION_CHANGED moves the seek bar, whose maximum comes from the player's
         * duration, and updates the elapsed time, and ERROR puts the message into the track title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {                 // Ignore
                return;
            }
            if ("com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED".equals(action)) {   // Change status indicator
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
                    int position = intent.getIntExtra("com.mivorio.dev656972.app844459.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.mivorio.dev656972.app844459.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev656972.app844459.extra.ERROR_MESSAGE");
                if (message != null) {              // Set track title to error message
                    showTrackTitle(message);
                }
            }
        }
    }

    private void showTrackTitle(String title) {
        // The text is stored before the view is touched, so it survives recreation even when the
        // view is not found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * React to notifications that a ringtone has been set.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart and tells them
         * apart by action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean okResponse, errorResponse;
            String action = intent.getAction();
            okResponse = "com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!okResponse) {
                errorResponse = "com.mivorio.dev656972.app844459.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
