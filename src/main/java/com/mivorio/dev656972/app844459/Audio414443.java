/*
 * Shows a fixed soundboard playlist in a RecyclerView and drives playback by sending action
 * intents to a bound AudioService, while a bound AudioCacheService tracks downloaded copies of the
 * tracks. onCreate either builds the playlist straight from resource arrays or asks
 * Audio414443_PlaylistManager to load or expand it, and PlaylistManagerReceiver later adopts the
 * result and reconciles it with the playlist the service already holds. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of it; once both
 * services are connected, CacheSyncTask reconciles each track's cache status with the files on
 * disk. Context menu actions set a track as ringtone, notification or alarm sound through
 * SetRingtoneService after permission checks, share text, cache or delete files, and open a
 * track-info dialog filled by background tasks. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the playlist and the service.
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-menu listener for PlaylistAdapter, so clicks and menu choices on rows come back to
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio414443 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    /**
     * Dialog ids for the managed showDialog/removeDialog calls. DIALOG_GETTING_INFO is an
     * indeterminate progress dialog whose onPrepareDialog starts the info fetch; when the fetch
     * ends it is removed and DIALOG_TRACK_INFO shows the gathered fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    private static boolean firstVisit = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker =
            new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no colour has been chosen yet; onCreate replaces it with AppColors' default, and
     * share text falls back to that colour's name when no track text is available.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * True when the track resource arrays need expanding through the playlist manager rather than
     * a direct build. It decides between loading and building in onCreate, triggers a save in
     * onStop and an ad refresh in onRestart, and survives recreation through instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshTrackAdapter or onServiceConnected starts track 0 once and then clears it;
     * onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track to start on arrival, read from the "AutoPlayTrack" extra, with -1 meaning none. It is
     * consumed once, either by onServiceConnected or by refreshTrackAdapter, and reset to -1
     * afterwards.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * While a permission dialog or the system settings screen is open, these remember which sound
     * to set (1 ringtone, 2 notification, 3 alarm) and for which track. The type also serves as
     * the permission request code, and both go back to -1 on cancel, denial or completion.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Taken from the binder in onServiceConnected; null until the bind connects and again after
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound records an actual connection, while serviceStartRequested records that
     * bindService was called and so must be matched by unbindService in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Same pairing as above for the cache service: the connection sets cacheServiceBound, and
     * cacheBindRequested tells onStop to unbind.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private boolean serviceStartRequested = false;
    /**
     * Set when the activity hands over a non-configuration instance (a configuration change) and
     * cleared in onPause. While it is true, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean activityRetained;
    /**
     * Records that the refresh progress indicator was requested before the options menu existed;
     * onCreateOptionsMenu replays it. It is also saved across recreation.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists need one.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    /**
     * One Toast is reused so that quick successive mode changes replace the shown message instead
     * of stacking toasts.
     */
    private Toast toast = null;
    /**
     * Last text written to the track_title view. It is kept even when the view is missing so
     * onSaveInstanceState can restore it.
     */
    private String statusText;
    private int cachedPositionA = -536870913;
    private int cachedPositionB = -536870913;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The track-info dialog's content lives in these fields rather than in the views, so it can be
     * written to instance state and redrawn by onPrepareDialog after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    int trackInfoScrollY;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; non-null only while DIALOG_GETTING_INFO is up. It is saved
     * as a Parcelable, so a recreated activity marks info as showing and the restored progress
     * dialog's onPrepareDialog starts the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Url of the last live stream whose metadata request ended with error -1 or -3. isNewBadHtml
     * compares against it so that url is not queried again. It is volatile, so a write made in a
     * listener callback is seen by whichever thread reads it next.
     */
    volatile String lastFailedUrl;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoLoader;
    private boolean timeVisible = false;
    private TextView currentTimeView;
    /**
     * Each run flips the elapsed-time view between visible and invisible, doing nothing while the
     * view has not yet been looked up.
     */
    private BlinkHandler timeBlinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Non-null from the moment a sync pass starts until onStop cancels it, so at most one pass
     * runs per bind cycle.
     */
    private CacheSyncTask cacheSyncTask;
    /** The sync pass reads both services, so it starts once both are connected. */
    private void startCacheSync() {
        // Each service connection calls this, so the pass starts when the second of the two
        // services connects, whichever it is. onStop nulls the task, allowing the next onStart to
        // run a fresh pass.
        if (serviceBound && cacheServiceBound && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    private AudioCacheManager cacheBinding;

    /**
     * Copies the service's playback position into the seek bar and the elapsed-time label, showing
     * "0:00" when the position is -1.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                } else {
                    seekBar.setProgress(pos);
                }
                if (currentTimeView == null) {
                    // Looked up lazily because onStop drops cached views and they may not exist
                    // yet when the first update arrives.
                    currentTimeView = (TextView)(findViewById(R.id.time_current));
                }
                if (currentTimeView != null) {
                    currentTimeView.setText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                }
                if (audioService.isPlaying()) {
                    // Reschedules itself one second later only while playing, so the loop stops on
                    // its own when playback pauses or stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread, where dialogs and views must be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation seen in onCreate; onPause compares against it to tell a rotation from the
     * user leaving.
     */
    private int displayRotation = -1;

    /**
     * Lower-cases the activity type and appends a suffix, giving "soundboard_event".
     */
    private static String buildAnalyticsEventName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Soundboard".toLowerCase());
        builder.append("_event");
        return builder.toString();
    }

    /**
     * Builds share text as the title followed by whichever of artist, album and year are
     * non-empty, in parentheses and comma-separated. For example, title "Song" with no artist,
     * album "A" and year "1999" gives "Song (A, 1999)", and a title with none of the three gives
     * just "Song".
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = trackTitle + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                } else {
                    text = trackTitle;
                }
                // Shareable items also get their url after a space, so the recipient can open the
                // track.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            } else {
                // Without a title the url stands in alone; with neither, the text stays empty.
                String streamUrl = item.url;
                if (streamUrl != null && streamUrl.length() > 0) {
                    text = item.url;
                }
            }
        }
        // The result always goes through the listening_to format string, even when item is null
        // and the text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second permission gate before a track becomes a system sound, run after the write-settings
     * check. With storage write access already granted it applies the sound at once; otherwise it
     * asks for the permission, using the sound type as the request code so
     * onRequestPermissionsResult can finish the job.
     */
    private void setTrackAsSoundWithPermission(int type, int trackIndex)  {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform says an explanation is due,
            // typically after an earlier denial. OK then issues the real request, while Cancel, a
            // back press or any other button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener showRationale = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio414443.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, showRationale, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the menu group's type to a RingtoneManager constant: 1 ringtone, 2
            // notification, 3 alarm. Other values do nothing but still clear the pending fields
            // below.
            switch (type) {
                case 3: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case 2: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 1: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Metadata listener's result path for live streams. It clears the in-flight markers straight
     * away, then posts the dialog swap to uiHandler so the dialogs are touched on the main thread.
     */
    private void showTrackInfoDialog(final AudioItem item,
                                     final TrackMetadata result) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String shoutcast = "";
                    // Compared by reference against the shared empty instance, so only a real
                    // result builds the listener statistics block. The empty sentinel, like null,
                    // yields just the title.
                    if (result != null && result != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // Appends the result's description after a blank line when it has one,
                        // e.g. "Radio" + two line separators + "Evening show".
                        trackInfoTitle = (result.getDescription().length() > 0)
                                ? (item.title + newLine + newLine + result.getDescription())
                                : (item.title);
                        // Lists status (online when the online field is non-zero), current and
                        // unique listeners, peak, maximum and bitrate, one per line, through
                        // formatted string resources.
                        shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Live streams have no artist, album or year here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields just set into
                    // the dialog's views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service if bound, this playlist, and the
     * shared "REPEAT_MODE" preference that getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The same preference file holds the shuffle mode as well; getShuffleMode, getRepeatMode
        // and both setters all use this name.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        // A null or empty message changes the mode silently, which is how the options menu calls
        // it.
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

    /** As setRepeatMode: the service, this playlist and preferences take the shuffle mode. */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", Context.MODE_PRIVATE)
                .edit().putString("SHUFFLE_MODE", shuffleMode.name()).commit();
        // The options menu passes null here, so only the on-screen shuffle indicator shows a
        // toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * True for a non-null url other than the last one whose metadata request failed. A null url
     * therefore counts as already failed, and the info dialog shows empty metadata instead of
     * querying.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Stores the text first and then writes it to the track_title view, looking the view up again
     * whenever the cached reference has been dropped.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor first so the adapter can mark the row, then either defers the
     * start until the service connects or sends it a play intent for that index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((AudioItem)adapter.getItem(position)) : null;
        if (item != null && audioService == null) {
            autoPlayTrackIndex = position; // played by onServiceConnected once onStart's bind connects
        } else if (item != null) {
            // The service gets this playlist before the intent, so TRACK_INDEX is read against the
            // list the user sees.
            audioService.setPlaylist(playlist);
            audioService.sourceType = 1;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", position);
            // Starting the service as well as binding lets playback continue after this activity
            // unbinds in onStop.
            startService(playIntent);
            // Dropped so the next setStatusText looks the view up again.
            trackTitleView = null;
            // When not yet bound, the play intent itself is used to bind, and the flag makes
            // onStop unbind it.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage must be mounted, the playlist and index must be valid, the
     * track must not be a live stream, and a ringtone needs a device with telephony. Only then
     * does SetRingtoneService get the item, its folder and the RingtoneManager type; its outcome
     * arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem trackItem = (playlist.isValidIndex(trackIndex)) ? playlist.get(trackIndex) : null;
                if (trackItem != null) {
                    if (trackItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without a phone radio cannot have a ringtone set, while
                    // notification and alarm sounds remain allowed.
                    if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_ITEM", trackItem);
                    ringtoneIntent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this,
                    message,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here and throws IllegalArgumentException
     * for anything else, so callers must not pass other values.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays and save it to
     * "Audio414443_playlist.json". The manager answers with PLAYLIST_EXPANDED or an ERROR
     * broadcast, and both paths stop the refresh indicator this method starts.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio414443_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Uses the same storage key, type and owner class as the direct build in onCreate, so the
        // expanded list matches the one already shown and the service.
        playlistExpander.storageKey = "Audio414443/playlist_844459_656972_414443";
        playlistExpander.playlistType = Playlist.PlaylistType.MANUAL;

        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        // The empty shell goes through the manager's static slot and must be set before
        // startService, because the service reads it while handling EXPAND.
        Audio414443_PlaylistManager.setLoadedPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID", R.array.Audio414443_track_files);
        intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio414443_track_titles);
        intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio414443_track_descriptions);
        intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio414443_track_types);
        intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414443_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshIndicator();
    }

    /**
     * Creates the adapter on first use and otherwise hands it the current playlist. It then
     * restores the scroll position saved by saveListIndex (0 by default) and runs any autoplay
     * that waited for both the list and the service.
     */
    private void refreshTrackAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio414443));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is this activity's private file, separate from the shared file that
            // holds shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int savedIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }
            if (playlist != null && audioService != null) {
                // Autoplay runs when the service is stopped, or when it is paused on a different
                // list. A track paused in this same list is left alone. The flags are cleared
                // either way.
                if (autoPlayTrackIndex >= 0) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.matches(currentPlaylist);
                    if (audioService.isStopped()) {
                        // A stopped service always takes the requested track; with the service
                        // paused, the track is started only when the service holds a different
                        // list, following the rule above.
                        playTrackAt(autoPlayTrackIndex);
                    } else if (audioService.isPaused() && !samePlaylist) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.matches(currentPlaylist);
                    if (audioService.isStopped()) {
                        playTrackAt(0);
                    } else if (audioService.isPaused() && !samePlaylist) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Reads the stored shuffle name, defaulting to SEQUENTIAL. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The fallbacks to the
     * playlist, the service and finally SEQUENTIAL apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode result = prefs == null ? null : Playlist.ShuffleMode.valueOf(
                prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    return Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF. This is the value
     * onClick cycles from and onPrepareOptionsMenu checks.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    return Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row as "listIndex" so refreshTrackAdapter can scroll back to
     * it. With no fully visible row, for example an empty list, the position is -1 and 0 is stored
     * instead.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = (index != -1) ? index : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when bound and the service's playlist matches this one. It decides whether
     * prev/next go to the service and whether AudioServiceReceiver reacts at all.
     */
    private boolean isPlaybackOfPlaylist() {
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        return (audioService != null && playlist != null && playlist.matches(currentPlaylist));
    }

    /**
     * From API 23 (M) changing system sounds needs the user-granted write-settings permission; on
     * earlier versions it is granted at install, hence true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // Pre-version M
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, a device with no voice
     * radio, disables ringtone options.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)(getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view to show progress if the menu exists. Otherwise
     * progressActive is set so onCreateOptionsMenu can show it once the item is created.
     */
    private void updateRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the action view when present and always clears the replay flag, so a later menu
     * creation will not restart the indicator.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Saves the current list to the same JSON file the loader reads. The list travels through the
     * manager's static slot, which must be filled before startService. The PLAYLIST_SAVED reply is
     * ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.action.SAVE", null,
                this, Audio414443_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414443_playlist.json");
        Audio414443_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; RecyclerView reports -1 (NO_POSITION) for a row that is no
     * longer bound.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.get(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneDevice()) {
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
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int group = menuItem.getGroupId();
        switch(group) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.get(position);
                        if (item != null) {
                            String trackInfo = buildListeningText(item);
                            // Fallback share text uses the theme colour's name when the track text
                            // is empty.
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, AppColors.getColorName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only records the item and shows the progress dialog; the actual fetch starts in
            // onPrepareDialog for DIALOG_GETTING_INFO.
            case PlaylistAdapter.GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.get(position);
                    if (item != null) {
                        item.source.isLive();
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            // Downloads a track and asks for playback once the download finishes. Items that are
            // missing, not downloadable or live are skipped. The play request is wrapped in a
            // PendingIntent carrying the track index, player type 1, playlist id, manager prefix,
            // title, and a second PendingIntent that reloads the playlist file.
            case PlaylistAdapter.GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.get(position);
                    if (item == null || (item.isDownloadable() == false) || item.source.isLive()) {
                        break;
                    }
                    // A fresh id per PendingIntent keeps several queued cache-and-play requests
                    // from being merged into one, since PendingIntents with equal intents and the
                    // same request code are treated as the same.
                    int id = IdGenerator.nextId();
                    Playlist list = playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("com.mivorio.dev656972.app844459.audio.action.PLAY", null,
                            this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
                    if (list != null) {
                        playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_ID", list.playlistId);
                    }
                    playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio414443_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TITLE", title);
                    }
                    Intent intent = Audio414443_PlaylistManager.createLoadIntent(this, "Audio414443_playlist.json");
                    int requestCode = IdGenerator.nextId();
                    PendingIntent loadIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                    PendingIntent pendingIntent = PendingIntent.getService(this, id,
                            playIntent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service takes the request directly; otherwise a DOWNLOAD
                        // intent carries the url, the autoplay flag and the play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.url, false, true, pendingIntent);
                        } else {
                            Intent svcIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            svcIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", item.url);
                            svcIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", true);
                            svcIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(svcIntent);
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        // The menu choice counts as consumed even though nothing was started, so
                        // the superclass does not see it.
                        return true;
                    }
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Same checks as cache-and-play, but the download is requested with AUTOPLAY false and
            // no play intent.
            case PlaylistAdapter.GROUP_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.get(position);
                    if (item == null || (item.isDownloadable() == false) || item.source.isLive()) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(item.url);
                    } else {
                        Intent svcIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        svcIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", item.url);
                        svcIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", false);
                        startService(svcIntent);
                    }
                }
                break;
            case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; with no binding the choice is consumed and
                // nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.get(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
            case PlaylistAdapter.GROUP_PLAY:
            case 15:
                playTrackAt(position);
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case PlaylistAdapter.GROUP_PAUSE:
                // Pause and stop act only when this row is the current track of the list the
                // service is playing; a menu on any other row does nothing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrent(position)) {
                    audioService.sourceType = 1;
                    audioService.setAutoStart(false);
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                break;
            case PlaylistAdapter.GROUP_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrent(position)) {
                    audioService.sourceType = 1;
                    audioService.setAutoStart(false);
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                break;
            // Rewinds the saved position of a track. For the service's current track, the service
            // state is cleared and the cache progress set to 0; for any other track only the cache
            // progress is zeroed, which needs the cache service. The list redraws only if
            // something changed.
            case PlaylistAdapter.GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.sourceType = 1;
                        audioService.setAutoStart(false);
                        audioService.clearState();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy directly when bound; otherwise a DELETE intent naming the
            // url starts the cache service.
            case PlaylistAdapter.GROUP_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem item = playlist.get(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.url);
                        } else {
                            Intent svcIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", item.url);
                            startService(svcIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Records the pending sound and explains why system settings access is needed. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * resumes from there.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener showRationale = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev656972.app844459"));
                        int requestCode = 50;
                        // Request code 50 is the value onActivityResult matches.
                        startActivityForResult(intent, requestCode);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, showRationale, cancelListener);
    }

    /**
     * The same click listener serves both buttons; it tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener showRationale, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, showRationale)
                .setNegativeButton(android.R.string.cancel, showRationale).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        // Rechecks canWriteSettings instead of reading resultCode; the settings screen's result
        // does not decide whether access was granted. On success the flow continues to the
        // storage-permission step with the saved type and track.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setTrackAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play sends the current playlist index (0 without a playlist) with player type 1. Pause
        // and stop go to the service whenever it is bound, regardless of which list it holds.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.sourceType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio414443.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio414443.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopServiceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, rewind and skip go to it. Otherwise only this
                // playlist's cursor moves and the rows redraw, and nothing is played.
                if (isPlaybackOfPlaylist()) {
                    Intent rewindIntent = new Intent(audioService.getRewindAction(), null, Audio414443.this, audioService.getClass());
                    startService(rewindIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackOfPlaylist()) {
                    Intent skipIntent = new Intent(audioService.getSkipAction(), null, Audio414443.this, audioService.getClass());
                    startService(skipIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString( R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString( R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                switch (repeatMode) {
                    case OFF : {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK : {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS : {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio414443_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio414443_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppColors.getDefaultColor(this);
        }

        // Becomes true if the track-info dialog was open or a fetch was pending before recreation;
        // it forces a fresh playlist load below.
        boolean showingInfoFromSavedState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfoFromSavedState = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingInfoFromSavedState = true;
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
                setStatusText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // An intent extra can ask for a track to start automatically once the list and service
            // are ready.
            autoPlayTrackIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // A load already in progress, for example across a recreation, is not restarted;
        // PlaylistManagerReceiver gets its result. Expandability is recomputed only on a fresh
        // start because otherwise it comes from saved state.
        if (Audio414443_PlaylistManager.isLoading(this)) {
            // PlaylistManager will send a message back when it finishes loading the playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio414443_track_types, R.array.Audio414443_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio414443_PlaylistManager.isExpanding(this)) {
                updateRefreshIndicator();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio414443_track_types, R.array.Audio414443_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean showingAnyInfo = showingTrackInfo || showingInfoFromSavedState;
                // Cached playlist age limit: 86400000 ms is 24 × 60 × 60 × 1000, one day. It drops
                // to 0 when track info is or was showing.
                long maxAge = (showingAnyInfo) ? 0L : 86400000L;
                Intent intent = new Intent("com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.action.LOAD",
                        null, this, Audio414443_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414443_playlist.json");
                intent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // A list that needs no expansion is built synchronously from the resource arrays
                // with the stored modes, and the adapter is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio414443/playlist_844459_656972_414443";
                expander = expander.withResources(this, R.array.Audio414443_track_files,
                        R.array.Audio414443_track_titles,
                        R.array.Audio414443_track_descriptions,
                        R.array.Audio414443_track_types);
                expander.playlistType = Playlist.PlaylistType.MANUAL;

                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshTrackAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Kept for onPause, which stops playback only when the rotation is unchanged.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the managed dialogs. The track-info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog and onSaveInstanceState, and both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO : {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_INFO : {
                // Cancelling the progress dialog stops the running info task and forgets the
                // pending item, but only if a task exists.
                ProgressDialog.OnCancelListener cancelListener = new ProgressDialog.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                };
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(cancelListener);
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share item is shown as an always-visible action with its icon when enabled;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int resId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(resId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only when needed, and a progress indicator
        // requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                updateRefreshIndicator();
            }
        } else  {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    /**
     * Stops playback when the activity is being destroyed for good while playing, but not across a
     * configuration change marked by activityRetained. Any running info task is cancelled.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !activityRetained && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio414443.this, audioService.getClass());
            startService(stopIntent);
        }

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Saves the scroll position first, because the expanded list replaces the adapter's
            // data and refreshTrackAdapter scrolls back to it.
            case R.id.refresh : {
                saveListIndex();
                startPlaylistExpand();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on : {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off : {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_single : {
                // Repeat-mode choices are handled only when a playlist exists; otherwise they go
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.share : {
                String trackInfo = "";
                // Prefers the service's current track title, unless it is empty or equals the
                // no_track text, and appends its url when shareable. Without a current service
                // track, the playlist's current item is formatted with buildListeningText.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && (trackTitle.equals(getString(R.string.no_track)) == false)) {
                        trackInfo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.url;
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem currentItem = playlist.getCurrent();
                            trackInfo = buildListeningText(currentItem);
                        }
                    }
                }
                // With nothing to describe, the text names the theme colour instead.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppColors.getColorName(Audio414443.this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop : {
                if (audioService != null) {
                    Intent stopServiceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopServiceIntent);
                }
                handled = true;
                break;
            }
            // Always shows the no-current-track message.
            case R.id.goto_current_track : {
                String errorMessage = getString(R.string.no_current_track);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        // Returns true when handled here, otherwise whatever the superclass returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is stopped when the activity pauses without a rotation since onCreate. A pause
        // caused by turning the device leaves it playing.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio414443.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        saveListIndex();
        // Cleared so that a later onDestroy or onUserLeaveHint stops playback again unless a new
        // configuration change marks the activity as retained.
        activityRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Copies the stored fields into the dialog. Each of artist, album, year, the listener
        // statistics block and description shows its heading, divider and text only when
        // non-empty, and otherwise all three are GONE. An empty title shows track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null){
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistHeaderLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistHeaderLine != null) {
                        artistHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistHeaderLine != null) {
                        artistHeaderLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumHeaderLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumHeaderLine != null) {
                        albumHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumHeaderLine != null) {
                        albumHeaderLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearHeaderLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearHeaderLine != null) {
                        yearHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearHeaderLine != null) {
                        yearHeaderLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHeaderLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHeaderLine != null) {
                        shoutcastHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastHeaderLine != null) {
                        shoutcastHeaderLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHeaderLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionHeaderLine != null) {
                        descriptionHeaderLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text is laid out;
                            // scrolling at once could be clamped before the content has its
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionHeaderLine != null) {
                        descriptionHeaderLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else
        if (id == DIALOG_GETTING_INFO) {
            // Starts the info fetch for the pending item. Live streams query metadata unless their
            // url last failed, in which case empty metadata is shown at once. Bundled assets are
            // read through AssetInfoTask, and other urls through RemoteTrackInfoTask. With no
            // pending item, the progress dialog is removed and an error toast is shown.
            final AudioItem pending = pendingTrackInfoItem;
            if (pending != null){
                if (pending.source.isLive()) {
                    if (isNewBadHtml(pending.url)) {
                        pendingTrackInfoItem = pending;
                        MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
                            @Override
                            public void onMetadata(TrackMetadata result) {
                                showTrackInfoDialog(pending, result);
                            }

                            @Override
                            public void onMetadataError(String url, int error) {
                                // Only errors -1 and -3 mark the url as failed, so later info
                                // requests for it show empty metadata without querying.
                                switch (error) {
                                    case -3:
                                    case -1: {
                                        // Only errors -1 and -3 record the url. Other errors leave
                                        // lastFailedUrl as it is.
                                        lastFailedUrl = url;
                                        break;
                                    }
                                }
                            }
                        };

                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoLoader = metadataTask;
                        metadataTask.execute(pending.url);
                    } else {
                        showTrackInfoDialog(pending, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = pending;
                    // Shared callback for asset and remote lookups. It swaps the progress dialog
                    // for the info dialog, filling artist, album and year from the result or
                    // blanks when the result is null.
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            removeDialog(DIALOG_GETTING_INFO);
                            pendingTrackInfoItem = null;
                            trackInfoTitle = pending.title;
                            if (result != null) {
                                trackInfoArtist = result.artist;
                                trackInfoAlbum = result.album;
                                trackInfoYear = result.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = pending.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoLoader = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (pending.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        trackInfoLoader = assetInfoTask;
                        try {
                            String assetUrl = pending.url;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder when one is set:
                            // folder "sounds" with url "a.mp3" opens "sounds/a.mp3", while a null
                            // or empty folder opens "a.mp3".
                            String assetFileName = (assetFolder != null && "".equals(assetFolder) == false)
                                    ? (assetFolder + "/" + assetUrl) : assetUrl;
                            AssetFileDescriptor assetFd = getAssets().openFd(assetFileName);
                            assetInfoTask.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        pendingTrackInfoItem = null;
                                        trackInfoLoader = null;
                                        trackInfoTitle = pending.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pending.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask trackInfoTask = new RemoteTrackInfoTask(trackInfoCallback);
                        trackInfoLoader = trackInfoTask;
                        trackInfoTask.execute(pending.url);
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                            Toast.makeText(Audio414443.this,
                                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the stored mode; OFF and any other value
        // check repeat_mode_off.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatModeMenu = (repeatModeItem != null) ? repeatModeItem.getSubMenu() : null;
        if (repeatModeMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int menuItemId = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ALL_TRACKS: {
                    menuItemId = R.id.repeat_mode_all;
                    break;
                }
                case ONE_TRACK: {
                    menuItemId = R.id.repeat_mode_single;
                    break;
                }
                case OFF:
                default: {
                    break;
                }
            }
            MenuItem repeatModeChild = repeatModeMenu.findItem(menuItemId);
            if (repeatModeChild != null) {
                repeatModeChild.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types sent by setTrackAsSoundWithPermission. The
        // sound is set only when the first result is a grant, and the pending fields are cleared
        // in every case, including unknown codes.
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on return only for expandable playlists.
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
        // Reached only on a configuration change, so onDestroy can tell it must not stop playback.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is running; restoring it makes onCreate
        // treat info as showing.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start cycle: the audio side binds to SoundboardService with
        // player type 1, and the cache service binds alongside it. Both connections then call
        // startCacheSync.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev656972.app844459.soundboard.action.START", null, this,
                    SoundboardService.class);
            startIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBindRequested = true;
        }
        // Each receiver is registered only if not already present, which avoids duplicates; onStop
        // unregisters it and nulls the field so the next onStart registers afresh.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev656972.app844459.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev656972.app844459.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev656972.app844459.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved when the activity stops, unless the manager is already
        // saving.
        if (playlistExpandable && Audio414443_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }
        // The sync pass is cancelled before unbinding, because it reads both services.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;

        seekBar = null;

        stopRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no colour was extracted, so the previous toolbar colour is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving by user choice, such as pressing Home, stops playback unless a configuration
        // change is in progress.
        if (audioService != null && !activityRetained && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    Audio414443.this, audioService.getClass());
            startService(stopIntent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The binder is cast to ServiceBinder and the service read from its reference, so the bound
     * service must return that binder type.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder typedBinder = (ServiceBinder)binder;
            audioService = (AudioService)(typedBinder.serviceReference.get());
            serviceBound = true;
            startCacheSync();
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this playlist. When its list
                // matches this one, the activity adopts the service's instance instead, so the
                // adapter shows the service's current track and state.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.sourceType = 1;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.sourceType = 1;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // Autoplay that waited for the binding runs here, and the requests are cleared so
                // it happens once.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder typedBinder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService) typedBinder.serviceReference.get();
            cacheServiceBound = true;
            // Switches the cache service to the shared "audio_cache.dat" record and merges this
            // activity's own "Audio414443_cache.dat" into it, deleting that file afterwards.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio414443_cache.dat");
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the list, seek bar and status text from playback broadcasts, but only while the
     * service is playing this activity's list; other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackOfPlaylist()) {
                return;
            }
            // A state change redraws every row so the play and pause markers follow the service.
            if ("com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev656972.app844459.extra.STATE");
                int sourceType = intent.getIntExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 0);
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
                    // The seek bar range is reset to the current duration on every position
                    // update, so a track change also fixes the range.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)(findViewById(R.id.time_current));
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev656972.app844459.broadcast.ERROR".equals(action)) {
                // An error message replaces the status text.
                String errorMessage = intent.getStringExtra("com.mivorio.dev656972.app844459.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded list replaces this one and is
     * reconciled with the service, a missing saved list triggers expansion, and expansion errors
     * stop the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service holds no list or a
                // list matching the one about to be replaced.
                boolean isCurrentPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));
                // The stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio414443_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncService:
                    if (audioService != null && loadedPlaylist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (currentPlaylist != null) {
                            // Without identical lists, the service keeps its own list unless it
                            // matches. For a matching list, the loaded copy takes the service's
                            // position. For example, if the service is at index 3 and entry 3 is
                            // the service's current item, index 3 is kept; otherwise the current
                            // item is searched in the loaded list, first by item and then by url.
                            // An index outside the loaded list leaves its cursor unchanged.
                            Playlist.reset();
                            if (!currentPlaylist.sameAs(playlist)) {
                                // The service keeps its own playlist unless it is the same list
                                if (!currentPlaylist.matches(loadedPlaylist)) {
                                    break syncService;
                                }
                                // Try to make the current track match the same track in the loaded list, if possible.
                                int currentIndex = currentPlaylist.getCurrentIndex();
                                if (currentIndex == -1 ||
                                        !AudioItem.sameTrack(
                                                currentPlaylist.get(currentIndex),
                                                audioService.getCurrentItem())) {
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        int newIndex = loadedPlaylist.indexOf(currentItem);
                                        if (newIndex == -1) {
                                            newIndex = loadedPlaylist.indexOf(currentItem.url);
                                        }
                                        currentIndex = newIndex;
                                    } else {
                                        currentIndex = -1;
                                    }
                                }
                                if (loadedPlaylist.isValidIndex(currentIndex)) {
                                    loadedPlaylist.setCurrentIndex(currentIndex);
                                }
                            }
                            // The shuffle seed is carried over so a shuffled order continues the
                            // same way with the new list.
                            loadedPlaylist.shuffleSeed = audioService.getShuffleSeed();
                        }
                        audioService.setPlaylist(loadedPlaylist);
                        audioService.sourceType = 1;
                    }
                    refreshTrackAdapter();
                    // The merged list is written back so the file reflects the service's position
                    // and modes.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.sourceType = 1;
                    }
                }
            } else if ("com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list exists, so it is built from resources instead.
                startPlaylistExpand();
            } else if ("com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as for a loaded list, except the manager has already saved,
                // and the refresh indicator started by startPlaylistExpand stops here.
                boolean isCurrentPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio414443_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncService:
                    if (audioService != null && loadedPlaylist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (currentPlaylist != null) {
                            Playlist.reset();
                            if (!currentPlaylist.sameAs(playlist)) {
                                // The service keeps its own playlist unless it is the same list
                                if (!currentPlaylist.matches(loadedPlaylist)) {
                                    break syncService;
                                }
                                // Try to make the current track match the same track in the loaded list, if possible.
                                int currentIndex = currentPlaylist.getCurrentIndex();
                                if (currentIndex == -1 ||
                                        !AudioItem.sameTrack(
                                                currentPlaylist.get(currentIndex),
                                                audioService.getCurrentItem())) {
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        int newIndex = loadedPlaylist.indexOf(currentItem);
                                        if (newIndex == -1) {
                                            newIndex = loadedPlaylist.indexOf(currentItem.url);
                                        }
                                        currentIndex = newIndex;
                                    } else {
                                        currentIndex = -1;
                                    }
                                }
                                if (loadedPlaylist.isValidIndex(currentIndex)) {
                                    loadedPlaylist.setCurrentIndex(currentIndex);
                                }
                            }
                            loadedPlaylist.shuffleSeed = audioService.getShuffleSeed();
                        }
                        audioService.setPlaylist(loadedPlaylist);
                        audioService.sourceType = 1;
                    }
                    refreshTrackAdapter();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.sourceType = 1;
                    }
                }
                stopRefreshIndicator();
            } else if ("com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.mivorio.dev656972.app844459.Audio414443.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // constant. Only an expansion error changes anything here: it stops the
                    // progress indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING : {
                            stopRefreshIndicator();
                            break;
                        }
                        case ERROR_LOADING : {
                            break;
                        }
                        case ERROR_SAVING : {
                            // do nothing
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            } else if ("com.mivorio.dev656972.app844459.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Runs off the main thread over every playlist entry the cache service knows and corrects its
     * cache record. A file flag without a file on disk clears the flag. A DOWNLOADED status
     * without a file flag becomes downloaded or NONE depending on the file. The result is a
     * Boolean saying whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio414443 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changes = false;
            Playlist syncList = activity.playlist;
            if (syncList != null && activity.audioCacheService != null) {
                // When useCacheFiles is false, every hasLocalFile below is false, so every cached
                // entry is treated as missing its file.
                boolean checkFiles = CacheSettings.useCacheFiles();
                boolean autoDownload = CacheSettings.autoDownload();
                AudioItem currentItem = null;
                if (activity.audioService != null) {
                    boolean isPlaylist = syncList.matches(activity.audioService.getPlaylist());
                    // For another list, the current item is the empty sentinel, so no entry counts
                    // as current.
                    currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = syncList.size();
                    // Cancellation is checked before every entry, so onStop can end a long pass
                    // between items.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = syncList.get(index);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.hasFile) {
                                    String localFile = cacheItem.localFile;
                                    boolean hasLocalFile = checkFiles &&
                                            (activity.audioCacheService != null) &&
                                            (localFile != null) &&
                                            (localFile.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(localFile)).exists());
                                    if (!hasLocalFile) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    String localFile = cacheItem.localFile;
                                    boolean hasLocalFile = checkFiles &&
                                            (activity.audioCacheService != null) &&
                                            (localFile != null) &&
                                            (localFile.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(localFile)).exists());
                                    if (hasLocalFile) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changes = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries are downloaded when auto-download is on, except
                                // live or non-downloadable ones. Entries still marked PLAYING or
                                // STREAMING that are not the service's current track become
                                // STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && item.source.isLive() == false) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!isPlaylist || isCurrent == false) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        changes = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. When stopped, its record is left as it is.
                            if (isPlaylist && isCurrent) {
                                CacheItem.Status newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = (activity.audioService.isStreaming())
                                            ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.Status.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changes = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playing states and
                    // queued downloads are left alone.
                    int size = syncList.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = syncList.get(index);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.hasFile) {
                                    String localFile = cacheItem.localFile;
                                    boolean hasLocalFile = checkFiles &&
                                            (activity.audioCacheService != null) &&
                                            (localFile != null) &&
                                            (localFile.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(localFile)).exists());
                                    if (!hasLocalFile) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    String localFile = cacheItem.localFile;
                                    boolean hasLocalFile = checkFiles &&
                                            (activity.audioCacheService != null) &&
                                            (localFile != null) &&
                                            (localFile.length() > 0) &&
                                            (new File(activity.audioCacheService.getItemPath(localFile)).exists());
                                    if (hasLocalFile) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changes);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changes = (Boolean)result;
            if (!isCancelled() && changes) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
