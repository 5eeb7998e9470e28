/*
 * Shows a list of audio tracks, plays them through a bound player service and tracks their cache
 * state through a bound cache service. onCreate builds the playlist straight from resource arrays,
 * or asks a playlist manager service to load or expand a saved JSON copy; the manager's replies
 * arrive as local broadcasts, and PlaylistManagerReceiver adopts the new playlist and passes it to
 * the player. onStart binds both services and registers three receivers, and onStop undoes all of
 * that. Once both connections are up, CacheSyncTask checks cache records against files and
 * playback state in the background, then redraws the list. Row context menus set sounds, share,
 * download, pause, stop, reset or delete cached copies, and pendingPermissionType and
 * pendingPermissionTrack carry a sound request across the permission screens.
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
import android.graphics.Color;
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
 * The activity is the click listener for the transport buttons and also receives the adapter's row
 * clicks and row menu requests. onCreateItemMenu adds entries whose item id is the row position
 * and whose group id names the action, and onContextItemSelected switches on that group id.
 */
public class Audio414454 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
    /**
     * Each time its runnable runs, currentTimeView switches between visible and invisible, and
     * timeHidden is inverted to match; nothing happens while the view has not been looked up.
     */
    private BlinkHandler progressBlinker;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause; while it is
     * true, onDestroy and onUserLeaveHint do not send the stop command, so recreating the activity
     * for a configuration change leaves playback running.
     */
    private boolean retainingConfig;
    /**
     * The playlist shown in the list. PlaylistManagerReceiver replaces it when a load or expansion
     * finishes, and onServiceConnected swaps in the service's own instance when both describe the
     * same playlist.
     */
    private Playlist playlist;
    /**
     * The four flags below gate both the context menu entries in onCreateItemMenu and the matching
     * actions in onContextItemSelected; the constructor enables ringtone, notification and alarm
     * and disables share.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Only ever cleared, in the cache connection's onServiceDisconnected.
     */
    private AudioCacheManager cacheManager;
    /**
     * True between the cache service's connect and disconnect callbacks, or until onStop unbinds;
     * startCacheSync needs it together with serviceBound.
     */
    private boolean cacheServiceBound;
    private int toolbarColor;
    /**
     * When true and no explicit autoPlayTrack is set, track 0 is played as soon as the player
     * connects or the list is refreshed with a connected player; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    int iconColor;
    /**
     * The last text given to setTrackTitle. It is written to the saved state and shown again by
     * onCreate after recreation, so an error message survives a rotation.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * Created on first use by setRepeatMode or setShuffleMode and then reused, so each new mode
     * message replaces the text of the same toast object.
     */
    private Toast statusToast;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and row position of a request waiting
     * on a permission; -1 in both means no request is pending. The request methods set them, and a
     * dialog cancel or a permission result clears them.
     */
    private int pendingPermissionType;
    private int pendingPermissionTrack;
    private int unusedWidth;
    private int unusedHeight;
    /**
     * Taken from the binders in the two connection callbacks. onDestroy clears audioService, while
     * a disconnect clears only the bound flags.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * At most one sync pass per start: startCacheSync creates it only while this is null, and
     * onStop cancels it and sets it back to null so the next start can run another.
     */
    private CacheSyncTask cacheSyncTask;
    /** The sync pass reads both services, so it starts once both are connected. */
    private void startCacheSync() {
        // Both connection callbacks call this, so whichever service connects second starts the
        // pass; the null check keeps a reconnect within the same start from launching a second
        // task.
        if (serviceBound && cacheServiceBound && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    /**
     * serviceStarted marks that onStart already asked to bind, so a second onStart before the
     * connection arrives does not bind again; onStop unbinds the player when either flag is set
     * and then clears both.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    /**
     * Whether the playlist comes from the manager service instead of being built straight from
     * resources. It decides whether onStop saves the playlist, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    private boolean showShareAction;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when that item was removed or the
     * menu is not built yet; the show and hide methods for the refresh action expand or collapse
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh indicator made before the menu item existed;
     * onCreateOptionsMenu acts on it, and it is saved across recreation.
     */
    private boolean refreshIndicatorPending;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private boolean timeHidden;
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate, or -1 if no display was available. onPause compares
     * it with the current rotation to tell a rotation from a real pause.
     */
    private int displayRotation;
    /**
     * Row to play once a player is available, or -1 for none. It comes from the launching intent's
     * AutoPlayTrack extra or from playTrack while the service is still missing, and it is cleared
     * after one use.
     */
    private int autoPlayTrack;
    /**
     * Updates the seek bar and time label once, then posts itself again one second later while the
     * service reports that it is playing.
     */
    private Runnable progressUpdater;

    /**
     * Each receiver is null while unregistered. onStart creates and registers any that is null,
     * and onStop unregisters it and sets it back to null, so registrations never stack across
     * restarts.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Every receiver here is registered with this local manager, so only broadcasts sent inside
     * this app through it are delivered.
     */
    private LocalBroadcastManager localBroadcastManager;

    private static boolean firstRunPending = true;

    //region Inner Class Declarations
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned by startCacheSync before execute, so doInBackground can read the activity's
         * playlist and services.
         */
        Audio414454 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // With keepFiles off, no file is checked and exists stays false, so every record
                // marked downloaded is reset. queued lets records in QUEUED state start
                // downloading again.
                boolean keep = CacheSettings.keepFiles();
                boolean queued = CacheSettings.downloadQueued();
                AudioService player = activity.audioService;
                if (player != null) {
                    // Only when the player holds this same playlist does its current item count;
                    // otherwise an empty item is compared against, so isCurrent cannot match a
                    // real entry.
                    boolean nowPlaying = playlist.isSameAs(player.getPlaylist());
                    AudioItem currentTrack = nowPlaying ? player.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is tested on every iteration, so onStop's cancel ends the loop
                    // after the current item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentTrack);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // The record says the file is downloaded. If the file is not
                                // there, or files are not kept, the flag is cleared and the list
                                // marked dirty.
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (keep && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0) {
                                        File file = new File(activity.audioCacheService.getItemPath(cacheItem.path));
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        dirty = true;
                                    }
                                } else {
                                    // The flag is off but the status still says DOWNLOADED: if the
                                    // file exists the flag is restored, otherwise the status goes
                                    // back to NONE. Either way the record changed.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean exists = false;
                                        if (keep && activity.audioCacheService != null &&
                                                cacheItem.path != null && cacheItem.path.length() > 0) {
                                            File file = new File(activity.audioCacheService.getItemPath(cacheItem.path));
                                            exists = file.exists();
                                        }
                                        if (exists) {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                                // The status is read from the record fetched before the updates
                                // above, so a status set in this iteration does not affect the
                                // checks below.
                                CacheItem.Status status = cacheItem.status;
                                // Queued items restart only when the setting is on and the item is
                                // downloadable and not a stream; other statuses fall through to
                                // the stale playback check.
                                if (queued && status == CacheItem.Status.QUEUED) {
                                    if (item.canDownload() && !item.source.isStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    // A record left in PLAYING or STREAMING for an item the player
                                    // is not on, or from a playlist the player is not using, is
                                    // set to STOPPED.
                                    if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                        if (!nowPlaying || !isCurrent) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                            dirty = true;
                                        }
                                    }
                                }
                            }
                            // For the player's current item the status mirrors the player:
                            // STREAMING or PLAYING while it plays, PAUSED while paused. In any
                            // other state continue skips the write and leaves the record as it
                            // was.
                            if (nowPlaying && isCurrent) {
                                CacheItem.Status status = CacheItem.Status.NONE;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    } else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                } else if (player.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(uri, status);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // No player connected: the same download reconciliation runs, but continue
                    // skips the dirty mark for records that needed no change.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = false;
                                    if (keep && activity.audioCacheService != null &&
                                            cacheItem.path != null && cacheItem.path.length() > 0) {
                                        File file = new File(activity.audioCacheService.getItemPath(cacheItem.path));
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean exists = false;
                                        if (keep && activity.audioCacheService != null &&
                                                cacheItem.path != null && cacheItem.path.length() > 0) {
                                            File file = new File(activity.audioCacheService.getItemPath(cacheItem.path));
                                            exists = file.exists();
                                        }
                                        if (exists) {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The flag is boxed because the raw AsyncTask type passes results as Object.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean)result;
            if (!isCancelled() && dirty) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * Forwards metadata for one stream to showTrackInfo. On error codes -3 and -1, the playlist
     * URL is stored in lastFailedUrl. canFetchMetadata then returns false for that URL, and the next
     * request shows empty metadata without fetching again. Other codes are ignored.
     */
    private class MetadataListener implements MetadataTask.OnMetadataLoadedListener
    {
        /**
         * The stream whose information dialog is being filled; its title and description go into
         * the dialog next to the fetched metadata.
         */
        private final AudioItem item;

        MetadataListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            // showTrackInfo posts its UI work to the activity's handler, so this callback may
            // arrive on any thread.
            showTrackInfo(item, metadata);
        }

        @Override
        public void onMetadataError(String playlistUrl, int which) {
            switch (which) {
                case -3:
                case -1:
                    lastFailedUrl = playlistUrl;
                    break;
            }
        }
    }
    /**
     * Handles the playlist manager's results. After a load or an expansion the new playlist
     * replaces the current one but keeps the repeat and shuffle modes from preferences, is passed
     * to the player, and is redrawn.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // keepAutoPlay is true only when a player is connected and holds no playlist or
                // this same one; in that case the new instance is set on it again below.
                boolean keepAutoPlay = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        keepAutoPlay = true;
                    }
                }
                // The modes are read before the swap and written onto the new playlist, so the
                // stored user choice wins over whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist freshPlaylist = Audio414454_PlaylistManager.getLoadedPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after playlist already points at the new instance; syncServicePlaylist
                    // maps the player's current track and position onto it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Only the load path saves here; the expansion path skips this, because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (keepAutoPlay) {
                        // audioService is non-null here, since keepAutoPlay can only be true when
                        // a player was connected.
                        audioService.setPlaylist(playlist);
                        audioService.playbackMode = 1;
                    }
                }
            } else if ("com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the playlist is rebuilt from the resource
                // arrays through the manager; the PLAYLIST_EXPANDED branch handles the result.
                expandPlaylist();
            } else if ("com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepAutoPlay = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        keepAutoPlay = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist freshPlaylist = Audio414454_PlaylistManager.getLoadedPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (keepAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackMode = 1;
                    }
                }
                // Ends the refresh indicator that expandPlaylist started, even when the manager
                // returned no playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum constant name; valueOf throws
                // IllegalArgumentException for a name the enum does not define. Only an expansion
                // error has a visible effect, stopping the refresh indicator.
                String statusName = intent.getStringExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }
    /**
     * Mirrors player broadcasts in the UI, but only while the player holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The check runs before the action is examined, so every broadcast is ignored while
            // either side is missing or another playlist is playing.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev656972.app844459.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev656972.app844459.extra.STATE");
                intent.getIntExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 0);
                // Redraws the whole list so each row shows the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev656972.app844459.broadcast.POSITION_CHANGED".equals(action)) {
                // The views are looked up lazily because onStop clears seekBar. The seek bar
                // maximum is reset from the service's duration on every position broadcast, so a
                // track change also updates the range.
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
            } else if ("com.mivorio.dev656972.app844459.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev656972.app844459.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev656972.app844459.broadcast.ERROR".equals(action)) {
                // The error text goes to the title view through setTrackTitle, which also keeps it
                // in statusText for saved state.
                final String message =
                        intent.getStringExtra("com.mivorio.dev656972.app844459.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev656972.app844459.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    //endregion

    public Audio414454() {
        // Fields, connections and runnables are set up in the constructor, so they exist before
        // onCreate and before any binding.
        this.progressBlinker = new BlinkHandler(new Runnable() {
            @Override
            public final void run() {
                if (Audio414454.this.currentTimeView != null) {
                    if (Audio414454.this.timeHidden) {
                        Audio414454.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio414454.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio414454.this.timeHidden = !Audio414454.this.timeHidden;
                }
            }
        });
        // The all-ones value acts as a marker: onCreate replaces iconColor with
        // AppColors.defaultColor only while it still holds this value.
        this.iconColor = 0xFFFFFFFF;
        this.playerType = PlayerType.STREAM;
        this.statusToast = null;
        // -1 means no sound request is waiting on a permission.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
        this.unusedWidth = 0xDFFFFFFF;
        this.unusedHeight = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceStarted = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = false;
        this.showShareAction = false;
        this.timeHidden = false;
        // -1 until onCreate reads the display, so onPause only sees a matching rotation once it
        // has been recorded.
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The service comes out of the binder's reference; the sync pass is offered right
                // away because the cache service may already be connected.
                Audio414454.this.audioService = (AudioService)((ServiceBinder)binder).service.get();
                Audio414454.this.serviceBound = true;
                Audio414454.this.startCacheSync();
                if (Audio414454.this.playlist != null) {
                    if (Audio414454.this.audioService != null) {
                        Playlist servicePlaylist = Audio414454.this.audioService.getPlaylist();
                        // A player with no playlist or an empty one takes this screen's playlist
                        // without starting playback.
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            Audio414454.this.audioService.setPlaylist(Audio414454.this.playlist);
                            Audio414454.this.audioService.playbackMode = 1;
                            Audio414454.this.audioService.setAutoStart(false);
                        } else if (Audio414454.this.playlist.isSameAs(servicePlaylist)) {
                            Audio414454.this.playlist = servicePlaylist;
                            Audio414454.this.audioService.playbackMode = 1;
                            Audio414454.this.audioService.setAutoStart(false);
                            PlaylistAdapter audioAdapter = (PlaylistAdapter)Audio414454.this.recyclerView.getAdapter();
                            if (audioAdapter != null) {
                                audioAdapter.setPlaylist(servicePlaylist);
                            }
                        }

                        // An explicit track from the intent or from playTrack wins over the
                        // generic pending flag. Both are cleared, so the auto play happens only
                        // once per request.
                        if (Audio414454.this.autoPlayTrack >= 0) {
                            Audio414454.this.playTrack(Audio414454.this.autoPlayTrack);
                            Audio414454.this.autoPlayTrack = -1;
                            Audio414454.this.autoPlayPending = false;
                        } else if (Audio414454.this.autoPlayPending) {
                            Audio414454.this.playTrack(0);
                            Audio414454.this.autoPlayPending = false;
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                Audio414454.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The current cache file is switched before the second file is merged and deleted,
                // and the sync pass is offered only after both calls.
                Audio414454.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
                Audio414454.this.cacheServiceBound = true;
                Audio414454.this.audioCacheService.switchCurrentFile("audio_cache.dat");
                Audio414454.this.audioCacheService.mergeAndDeleteFile("Audio414454_cache.dat");
                Audio414454.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio414454.this.cacheServiceBound = false;
                Audio414454.this.cacheManager = null;
            }
        };
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio414454.this.audioService != null &&
                    Audio414454.this.seekBar != null) {
                    // A position of -1 means the service has none; the bar is then set to -1 and
                    // the label shows 0:00 rather than a formatted time.
                    int currentPosition = Audio414454.this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        Audio414454.this.seekBar.setProgress(currentPosition);
                        if (Audio414454.this.currentTimeView == null) {
                            Audio414454.this.currentTimeView = (TextView) Audio414454.this.findViewById(R.id.time_current);
                        }
                        if (Audio414454.this.currentTimeView != null) {
                            Audio414454.this.currentTimeView.setText(TimeFormatter.format(currentPosition));
                        }
                    } else {
                        Audio414454.this.seekBar.setProgress(currentPosition);
                        if (Audio414454.this.currentTimeView == null) {
                            Audio414454.this.currentTimeView = (TextView) Audio414454.this.findViewById(R.id.time_current);
                        }
                        if (Audio414454.this.currentTimeView != null) {
                            Audio414454.this.currentTimeView.setText("0:00");
                        }
                    }
                    // The loop ends by itself once playback stops, because it is only posted again
                    // while isPlaying is true; it also stops when seekBar or audioService is null.
                    if (Audio414454.this.audioService.isPlaying()) {
                        Audio414454.this.seekBar.postDelayed(Audio414454.this.progressUpdater, 1000);
                    }
                }
            }
        };
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio414454_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static ParentChecker sharedHelper = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // The static ParentChecker is shared by all instances and is asked with the key
        // "material".
        return sharedHelper.check(this, "material");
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
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If the right is now granted and a sound
        // request is pending, the storage permission step runs next; if it is still denied, the
        // pending request is dropped.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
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
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the playlist to the service first, so the TRACK_INDEX extra (the
                    // current index, or 0 without a playlist) refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playbackMode = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getAnalyticsEventName();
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
                // While the player runs this playlist, the service rewinds; otherwise only the
                // playlist cursor moves and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL is passed as the reason, so the playlist can tell a user skip from an
                    // automatic advance.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, with a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, two
                // taps from OFF reach ALL_TRACKS.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemMenu, so -1 marks an entry that is
        // not tied to a row and is passed to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            // Track info stores the item and shows progress dialog 3; onPrepareDialog for id 3
            // starts the fetch that later replaces it with dialog 2.
            if (groupId == PlaylistAdapter.GROUP_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem audioTrack = playlist.itemAt(position);
                    if (audioTrack != null) {
                        audioTrack.source.isStream();
                        trackInfoItem = audioTrack;
                        showDialog(3);
                    }
                }
                return true;
            }
            boolean trackStarted = false;
            switch (groupId) {
                // Groups 1 to 3 are ringtone, notification and alarm. Without write-settings
                // rights the system screen is requested first, and the same number is later used
                // as the permission request code.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioTrack = playlist.itemAt(position);
                            if (audioTrack != null) {
                                // When the built text is empty, the fallback shares the
                                // listening_to string filled with the name of the current icon
                                // colour.
                                String shareText = buildShareText(audioTrack);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppColors.nameFor(this, iconColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download then play: a play intent for this row, with the playlist id, the
                // manager prefix and the title, is wrapped in a PendingIntent the cache service
                // can fire once the file is ready.
                case PlaylistAdapter.GROUP_CACHE_AND_PLAY:
                	// Download and Play
                    if (playlist != null) {
                        AudioItem audioTrack = playlist.itemAt(position);
                        if (audioTrack != null) {
                            if (audioTrack.canDownload() && !audioTrack.source.isStream()) {
                                PendingIntent pendingIntent = null;
                                // Each PendingIntent gets a new request code from IdGenerator,
                                // because the system treats intents that differ only in extras as
                                // the same PendingIntent and would otherwise reuse an older one.
                                final int requestCode = IdGenerator.next();
                                String filename = "Audio414454_playlist.json";
                                final String trackTitle = audioTrack.title;
                                Intent playIntent = new Intent("com.mivorio.dev656972.app844459.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_ID",
                                            playlist.playlistId);
                                }
                                playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio414454_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev656972.app844459.extra.TITLE", trackTitle);
                                }
                                // The nested PendingIntent reloads the saved playlist file, so the
                                // player can restore this playlist when it is started later from
                                // the download.
                                Intent loadIntent = Audio414454_PlaylistManager.createLoadIntent(this, filename);
                                PendingIntent playlistIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                playIntent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
                                pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the
                                    // download is sent as a DOWNLOAD start command with AUTOPLAY
                                    // set and the play PendingIntent attached.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioTrack.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", audioTrack.uri);
                                        downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    trackStarted = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case PlaylistAdapter.GROUP_CACHE:
                	// Download
                    if (playlist != null) {
                        AudioItem audioTrack = playlist.itemAt(position);
                        if (audioTrack != null) {
                            if (audioTrack.canDownload() && !audioTrack.source.isStream()) {
                                // Plain download: the same two routes as above, but the start
                                // command carries AUTOPLAY false and no play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioTrack.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", audioTrack.uri);
                                    downloadIntent.putExtra("com.mivorio.dev656972.app844459.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
                	// Cancel Download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioTrack = playlist.itemAt(position);
                        if (audioTrack != null) {
                            audioCacheService.cancelDownload(audioTrack.uri);
                        }
                    }
                    break;
                case PlaylistAdapter.GROUP_PLAY:
                case 15:
                    // Play the selected track
                    playTrack(position);
                    trackStarted = true;
                    break;
                case PlaylistAdapter.GROUP_PAUSE:
                	// Pause
                    if (audioService != null &&
                            playlist != null) {
                        // Pause acts only when the player holds this playlist and this row is its
                        // current index; for any other row the entry does nothing.
                        boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                        boolean isNowPlaying = isPlaylistPlaying && playlist.isCurrentIndex(position);
                        if (isNowPlaying) {
                            audioService.playbackMode = 1;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case PlaylistAdapter.GROUP_STOP:
                	// Stop
                    if (audioService != null &&
                            playlist != null) {
                        boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                        boolean isNowPlaying = isPlaylistPlaying && playlist.isCurrentIndex(position);
                        if (isNowPlaying) {
                            audioService.playbackMode = 1;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case PlaylistAdapter.GROUP_RESET_POSITION:
                	// Reset
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                        boolean reset = false;
                        boolean isNowPlaying = isPlaylistPlaying && playlist.isCurrentIndex(position);
                        if (isNowPlaying) {
                            audioService.playbackMode = 1;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.uriAt(position), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.uriAt(position), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                            if (audioAdapter != null) {
                                audioAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case PlaylistAdapter.GROUP_DELETE_CACHED:
                	// Delete cached file
                    if (playlist != null) {
                        // The delete goes to the bound service when there is one, otherwise it is
                        // sent as a DELETE start command carrying the item URI.
                        AudioItem audioTrack = playlist.itemAt(position);
                        if (audioTrack != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioTrack.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev656972.app844459.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", audioTrack.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            if (trackStarted) {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        //region UI Initialization
        setToolbarTitle(R.string.Audio414454_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The constructor's marker value is replaced by the app's default colour, which the share
        // fallback later names.
        if (iconColor == 0xFFFFFFFF) {
            iconColor = AppColors.defaultColor(this);
        }
        // Becomes true when a track-info fetch was running at save time, so the saved
        // trackInfoItem can be fetched again.
        boolean reconnectProgress = false;
        //endregion

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(IS_SHOWING_TRACK_INFO);
            lastFailedUrl = savedInstanceState.getString(LAST_BAD7HTML);
            trackInfoItem = savedInstanceState.getParcelable(TRACK_INFO_ITEM);
            if (trackInfoItem != null) {
                reconnectProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshIndicatorPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 when the extra is missing, which means no row to auto-play.
            autoPlayTrack = launchIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            launchIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, expandable playlists are loaded from the saved
        // JSON file and others are built at once; a load in progress is left to deliver its result
        // through the broadcast.
        if (!Audio414454_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio414454_track_types, R.array.Audio414454_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
            }
            if (playlistExpandable) {
                // The maximum age is 24 hours, 86,400,000 ms; it is sent as 0 while a track-info
                // dialog is open or a fetch is being restored.
                long maxAgeMillis = 24L * 60 * 60 * 1000;
                if (showingTrackInfo || reconnectProgress) {
                    maxAgeMillis = 0;
                }
                Intent loadIntent = new Intent("com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.action.LOAD", null, this,
                        Audio414454_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414454_playlist.json");
                loadIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            } else {
                // A non-expandable playlist comes straight from the four resource arrays and takes
                // the stored modes and the class name as its id, so isSameAs can match it with the
                // player's copy.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio414454/playlist_844459_656972_414454";
                expander = expander.withResources(this, R.array.Audio414454_track_files,
                        R.array.Audio414454_track_titles,
                        R.array.Audio414454_track_descriptions,
                        R.array.Audio414454_track_types);
                expander.type = Playlist.PlaylistType.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();

            }

        } else {
            // The flags are recomputed only on a fresh start, because a saved bundle already
            // restored them; the indicator is shown when the running manager job is an expansion.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio414454_track_types, R.array.Audio414454_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio414454_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);
        // The rotation recorded here is what onPause compares against to tell a rotation from
        // leaving the screen.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * The track-info fields are filled by the fetch callbacks, shown by onPrepareDialog for id 2,
     * and saved so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info fetch is pending; it is saved as a parcelable so the fetch can
     * be resumed, and cleared when results arrive or the progress dialog is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile because MetadataListener writes it from its error callback, which may come from
     * another thread, while canFetchMetadata reads it on the main thread.
     */
    volatile String lastFailedUrl;

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog clears the flag, so a later recreation does not
                            // show it again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else {
            if (id == 3) {
                ProgressDialog dialog = null;

                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and discards the cached dialog through
                        // removeDialog, so the next request builds a new progress dialog.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            } else {
                return super.onCreateDialog(id);
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are attached again to the same content layout that onCreate used.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (audioService != null) {
            if (!retainingConfig) {
                if (audioService.isPlaying()) {
                    // Stop the current track
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
        }
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so
                // refreshPlaylistView can return to it.
                saveListIndex();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                // Menu mode changes pass a null message, so no toast is shown for them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                // The repeat entries count as handled only while a playlist exists.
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
            case R.id.share: {
                String shareText = "";
                // Share prefers the player's track: its title, unless it equals the no_track
                // placeholder, goes into listening_to, and the URI is appended when the item
                // allows link sharing.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLinkShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    // Without a player track, the playlist's current item is described by
                    // buildShareText.
                    if (playlist != null && playlist.currentIndex() != -1) {
                        shareText = buildShareText(playlist.currentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppColors.nameFor(this,
                            iconColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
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
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int displayRotation = display.getRotation();
                    // A rotation change keeps playback running
                    if (this.displayRotation == displayRotation) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }
        // The list position is saved on every pause, and the retain flag is reset so a later real
        // destroy stops playback.
        saveListIndex();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional field (artist, album, year, stream info, description) shows its
                // heading, divider and text only when it has text, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is restored in a posted runnable so it runs after the
                            // description text has been laid out; before that, scrollTo would be
                            // limited by the old content height.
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Streams get stream metadata unless their URL is the last one that failed, in
                // which case empty metadata is shown at once; other items get file tag info.
                if (item.source.isStream()) {
                    if (canFetchMetadata(item.uri)) {
                        trackInfoItem = item;
                        MetadataListener listener = new MetadataListener(item);
                        currentTask = new MetadataTask(listener);
                        String[] urls = { item.uri };
                        currentTask.execute(urls);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // The tag callback replaces the progress dialog with dialog 2, using the
                    // item's title and description and the fetched artist, album and year, or
                    // empty strings when the result is null.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo result) {
                            removeDialog(3);
                            trackInfoItem = null;
                            trackInfoTitle = item.title;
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
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            currentTask = null;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        currentTask = new AssetInfoTask(callback);
                        try {
                            String assetUri = item.uri;
                            // Asset paths are prefixed with the playlist folder when it is set and
                            // not empty, for example folder "sounds" and item "a.mp3" open
                            // "sounds/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !("").equals(assetFolder)) {
                                assetUri = assetFolder + "/" + assetUri;
                            }
                            AssetFileDescriptor descriptor = null;
                            descriptor = getAssets().openFd(assetUri);
                            currentTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            currentTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoItem = null;
                                        currentTask = null;
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither streams nor assets are read from their URI by the
                        // remote task.
                        currentTask = new RemoteTrackInfoTask(callback);
                        String[] urls = { item.uri };
                        currentTask.execute(urls);
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so a posted runnable removes the
                // progress dialog and shows an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio414454.this,
                                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                             int[] grantResults) {
        // Request codes 1 to 3 are the sound types that requestRingtonePermission used, and a
        // grant applies the pending row with the matching RingtoneManager type. The pending
        // request is cleared whatever the result, even for codes handed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(TRACK_INFO_ITEM, trackInfoItem);
        }
        outState.putString(LAST_BAD7HTML, lastFailedUrl);
        outState.putBoolean(IS_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshIndicatorPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;
                Intent intent = new Intent("com.mivorio.dev656972.app844459.soundboard.action.START", null, this,
                        SoundboardService.class);
                intent.putExtra("com.mivorio.dev656972.app844459.extra.PLAYER_TYPE", 1);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            }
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.broadcast.ERROR");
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
        // An expandable playlist is saved through the manager unless a save is already running.
        if (playlistExpandable && !Audio414454_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync pass is cancelled and forgotten, so the next start can create a new one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested covers a bind that has not connected yet, so the player and cache binds
        // made together in onStart are both unbound, even before their callbacks have arrived.
        boolean bindRequested = serviceBound || serviceStarted;
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBound || bindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        // The cached views are dropped and looked up again on next use; the refresh indicator is
        // collapsed because the menu may not survive.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        // White is ignored, so toolbarColor keeps its earlier value when the swatch comes back
        // white.
        if (primary != Color.WHITE) {
            toolbarColor = primary;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        //region Stop Service
        if (audioService != null) {
            if (!retainingConfig) {
                if (audioService.isPlaying()) {
                    // Stop the current track
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
        }
        //endregion
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //region Fields
    private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Launch-intent extra names; AutoPlayTrack carries the row to play once the player is ready.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Saved-state keys for the track-info dialog, the failed metadata URL and the pending fetch
     * item.
     */
    private static final String IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7HTML = "LastBad7Html";
    private static final String TRACK_INFO_ITEM = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Saved-state keys for the refresh indicator, the refresh menu item, the expandable flag and
     * the status text.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * True while the track-info dialog is meant to be shown; it is saved so onPrepareDialog for id
     * 2 can fill the dialog again after recreation.
     */
    boolean showingTrackInfo;
    //endregion

    private String buildShareText(AudioItem audioTrack) {
        // With a title, the artist, album and year that are present are added in brackets: title
        // "Song", artist "A" and year "1999" give "Song (A, 1999)", and album "B" with year "2001"
        // alone give "Song (B, 2001)". A shareable link is appended after a space. Without a title
        // the URI is used, and the result is wrapped in listening_to.
        String shareText = "";
        if (audioTrack != null) {
            String trackTitle = audioTrack.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioTrack.artist;
                String trackAlbum = audioTrack.album;
                String trackYear = audioTrack.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                if (audioTrack.isLinkShareable()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    shareText = trackTitle + audioTrack.uri;
                } else {
                    shareText = trackTitle;
                }
            } else {
                String audioUri = audioTrack.uri;
                if (audioUri != null && audioUri.length() > 0) {
                    shareText = audioTrack.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    private void requestRingtonePermission(int type, int trackIndex) {
        // The request is stored before anything else, because the rationale dialog and the
        // permission result both act on these fields later.
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        String message;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains it first and OK starts the
            // request; otherwise the permission is requested at once. In both cases the sound type
            // is the request code that onRequestPermissionsResult switches on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                Audio414454.this.pendingPermissionType = -1;
                                Audio414454.this.pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio414454.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio414454.this.pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio414454.this.pendingPermissionType = -1;
                                Audio414454.this.pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio414454.this.pendingPermissionType = -1;
                        Audio414454.this.pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                String[] permissions = new String[]{permission};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // With storage permission already granted, the sound is set right away and the pending
            // request cleared; types outside 1 to 3 do nothing.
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
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        final TrackMetadata cMetadata = metadata;
        // The task and item are cleared before the UI work is posted, so a cancel arriving in
        // between finds no task to stop.
        currentTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    // Only a real metadata object, not the shared empty one (compared by
                    // identity), adds the description to the title after two line separators and
                    // fills the stream block with online status, listeners, peak, maximum and
                    // bitrate, one per line.
                    if (cMetadata != null && cMetadata != TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        String description = cMetadata.description();
                        if (description.length() > 0) {
                            trackInfoTitle += separator + separator + description;
                        }
                        trackInfoShoutcast = getString(
                                cMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                cMetadata.currentListeners, cMetadata.uniqueListeners) + separator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                cMetadata.peakListeners) + separator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                cMetadata.maxListeners) + separator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, cMetadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams have no tag fields, so artist, album and year are cleared and the
                    // dialog shows the title, the stream block and the item description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    canFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * The mode goes to the player, to the playlist and to preferences under REPEAT_MODE, which
     * getRepeatMode reads, so the three stay in step; a toast appears only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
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

    /** As setRepeatMode: the service, the playlist and the name stored under SHUFFLE_MODE. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(mode);
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", Context.MODE_PRIVATE).edit()
                .putString("SHUFFLE_MODE", mode.name()).commit();
        // Menu selections pass null and get no toast; button taps pass the on or off text.
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            statusToast.setText(message);
            statusToast.show();
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells OK from Cancel by the button code it
        // receives.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Returns false for a null URL and for the last URL whose metadata failed. Only one failed URL
     * is remembered, so a failure on another stream makes the first one fetchable again.
     */
    private boolean canFetchMetadata(String url) {
        boolean isNew = false;
        if (url != null) {
            if (!url.equals(lastFailedUrl)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Asks before opening the system write-settings screen for this package; the screen's result
     * comes back to onActivityResult under request code 50, while the pending fields hold the
     * request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        Audio414454.this.pendingPermissionType = -1;
                        Audio414454.this.pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev656972.app844459"));
                        Audio414454.this.startActivityForResult(intent, Audio414454.REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio414454.this.pendingPermissionType = -1;
                        Audio414454.this.pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio414454.this.pendingPermissionType = -1;
                Audio414454.this.pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it still reaches the saved state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist to the row and plays it through the service. The item comes from the
     * adapter, so a row the adapter does not know plays nothing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (audioService == null) {
                autoPlayTrack = index; // played by onServiceConnected once onStart's bind connects
            } else {
                // The playlist is handed over before the play command, so TRACK_INDEX refers to
                // this list.
                audioService.setPlaylist(playlist);
                audioService.playbackMode = 1;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev656972.app844459.extra.TRACK_INDEX", index);
                startService(intent);
                // The title view is looked up again on the next setTrackTitle call.
                trackTitleView = null;
                // Connect to the Audio Service.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void setAsSound(int position, int type) {
        // Setting a sound needs mounted external storage. Streams are refused, and so are
        // ringtones on devices without a phone radio; otherwise SetRingtoneService gets the item,
        // the playlist folder and the type.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            AudioItem songItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    songItem = playlist.itemAt(position);
                }
                if (songItem != null) {
                    if (songItem.source.isStream()) {
                        String soundName = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, soundName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_ITEM", songItem);
                        ringtoneIntent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev656972.app844459.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }

        } else {
            String soundName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, soundName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }		
    }

    /**
     * Only the three RingtoneManager types have a name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id = 0;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Returns "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with a playlist shell carrying the storage key, type, modes and id, then
     * sends the resource array ids so the manager fills it, saves it after expanding, and replies
     * with PLAYLIST_EXPANDED; the refresh indicator runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio414454_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio414454/playlist_844459_656972_414454";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio414454_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILES_RES_ID", R.array.Audio414454_track_files);
        expandIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio414454_track_titles);
        expandIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio414454_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio414454_track_types);
        expandIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414454_playlist.json");
        expandIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();

    }

    // Hands a freshly loaded playlist to the service, carrying over the current track and position
    private void syncServicePlaylist(Playlist freshPlaylist) {
        // With a null playlist on the service side, the new playlist is simply handed over.
        if (audioService != null && freshPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureLoaded();
                // Index mapping is skipped when the player's playlist equals this one. A player
                // holding some other playlist is left alone, because the method returns before
                // setPlaylist.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSameAs(freshPlaylist)) {
                        return;
                    }
                    int freshIndex = audioPlaylist.currentIndex();
                    // The player's own index is kept while its item is still the player's current
                    // item; otherwise the current item is looked up in the new list, first as an
                    // item and then by URI, and -1 means no match.
                    if (freshIndex == -1 ||
                            !AudioItem.same(audioPlaylist.itemAt(freshIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            freshIndex = freshPlaylist.indexOf(currentItem);
                            if (freshIndex == -1) {
                                freshIndex = freshPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            freshIndex = -1;
                        }
                    }
                    if (freshPlaylist.isValidIndex(freshIndex)) {
                        freshPlaylist.setCurrentIndex(freshIndex);
                    }
                }
                // The playback position is carried over whenever the player had a playlist.
                freshPlaylist.position = audioService.getPosition();
            }
            audioService.setPlaylist(freshPlaylist);
            audioService.playbackMode = 1;
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the row saved under listIndex (default 0).
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio414454);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Auto play starts only while the player is starting, or while it is paused on
                    // another playlist (&& binds tighter than ||). The request is cleared in every
                    // case, so it is tried once.
                    if (audioService.isStarting() || audioService.isPaused() && !isSamePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStarting() || audioService.isPaused() && !isSamePlaylist) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

        }
    }

    /**
     * The mode is read by name from preferences, with OFF as the default; valueOf throws
     * IllegalArgumentException for an unknown name. The playlist, player and OFF fallbacks apply
     * only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default under SHUFFLE_MODE.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev656972.app844459.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode mode = prefs == null ? null : Playlist.ShuffleMode.valueOf(
                prefs.getString("SHUFFLE_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // Saves the first fully visible row; -1, meaning no row is fully visible, is stored as
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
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

    private boolean isPhoneCapable() {
        // A missing telephony service counts as phone-capable; only a reported phone type of NONE
        // blocks ringtones.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isPlayingThisPlaylist() {
        // False while either side is missing or the player holds another playlist; the player
        // receiver and the prev and next buttons rely on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev656972.app844459.Audio414454.PlaylistManager.action.SAVE", null, this,
                Audio414454_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev656972.app844459.PlaylistManager.extra.FILENAME", "Audio414454_playlist.json");
        // The manager service takes the playlist from this static slot, so it must be set before
        // the save command is sent.
        Audio414454_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private boolean canWriteSettings() {
        boolean can = true;
        // Before Android M no runtime check exists for writing settings, so the right counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    private void showRefreshAction() {
        // If the menu item does not exist yet, refreshIndicatorPending records the request, and
        // onCreateOptionsMenu starts the indicator once the item is created.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshIndicatorPending = false;
        } else {
            refreshIndicatorPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending request is cleared too, so a menu built later does not start the indicator
        // again.
        refreshIndicatorPending = false;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemMenu(ContextMenu menu, int position) {
        // Invalid positions leave the menu empty. Each entry's item id is the row position and its
        // group id is the action (1 ringtone, 2 notification, 3 alarm, 4 share); the ringtone
        // entry also needs a phone-capable device.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.itemAt(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
