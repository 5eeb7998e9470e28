/*
 * Keeps the audio cache map for the currently selected cache file and drives helper services to
 * load, save, download and update entries. Results from those services come back as local
 * broadcasts to four inner receivers. The receivers update shared state and re-announce outcomes
 * as AudioCache.broadcast actions. Shared state includes the live cacheMap, the static cacheMaps
 * registry keyed by file name, the loadingFilename, savingFilename and pendingLoadFilename guards,
 * and the pendingDownloads set with the activeDownloads counter that keeps the service in the
 * foreground. A load of a file that is being saved waits until the saver reports back, and the
 * saver receiver then starts it.
 */
package com.mivorio.dev656972.app844459;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the AudioCacheManager methods directly through the binder from onBind, while
 * started intents reach the same logic through onStartCommand.
 */
public class AudioCacheService extends Service
   implements AudioCacheManager
{
  /**
   * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra: an
   * ordinary load of the current file, or a merge request started by mergeAndDeleteFile.
   */
  public class AudioCacheLoaderReceiver
     extends BroadcastReceiver
  {

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String filename;
      boolean merged;

      // A LOADED broadcast with a null or empty file name is ignored in both modes.
      if ("com.mivorio.dev656972.app844459.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.length() > 0)
        {
          if (intent.getBooleanExtra("com.mivorio.dev656972.app844459.extra.MERGE_AND_DELETE", false))
          {
            // Merge the loaded cache into the current one and delete its data file.
            merged = false;
            // The current file is excluded because this branch deletes the named data file, which
            // would remove the current file's own data.
            if (!filename.isEmpty() && !filename.equals(currentFilename))
            {
              // Looks up the map registered under the loaded name; if none is found, merged stays
              // false and no LOADED broadcast is sent.
              final AudioCacheMap mergeMap = getCacheMap(filename);
              if (mergeMap != null)
              {
                // The loaded map is about to become the live map, so it takes over this service's
                // delete and status listeners.
                mergeMap.deleteListener = deleteListener;
                mergeMap.statusListener = cacheStatusListener;
                // The current entries are folded into the loaded map, not the other way round.
                // That map then replaces cacheMap and is registered under currentFilename, so for
                // current "a" and merged "b" the registry ends with "a" pointing at the combined
                // map and the "b" entry removed.
                if ((mergeMap != cacheMap) && (cacheMap != null))
                {
                  mergeMap.mergeFrom(cacheMap);
                }
                cacheMap = mergeMap;
                putCacheMap(currentFilename, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete runs asynchronously and its outcome is not used.
                File deleteFile = getFileStreamPath(filename);
                final String deleteFilePath = deleteFile.getAbsolutePath();
                if (deleteFile.exists())
                {
                  FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                  {
                    @Override
                    public void onDeleteFinished(boolean success)
                    {
                      // EMPTY - We don't need to do anything here.
                    }
                  });
                  task.execute(deleteFilePath);
                }

                // Marking happens even when the file did not exist, so later calls to
                // mergeAndDeleteFile for this name do nothing.
                markNotFound(AudioCacheService.this, filename);
                if (filename.length() > 0 && cacheMaps != null)
                {
                  cacheMaps.remove(filename);
                }
                merged = true;
              }
            }

            // Raising lastChangeTime makes isChangedSinceSave true, so the combined map is written
            // by the next conditional save.
            if (merged)
            {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }
          else
          {
            // Only a load for the file that is still current is applied; a load that finishes
            // after the service has switched to another file is dropped. setCurrentFile adopts the
            // registered map and folds the previous entries into it.
            if (filename.equals(currentFilename))
            {
              setCurrentFile(filename, true);
              if (filename.equals(pendingLoadFilename))
              {
                pendingLoadFilename = "";
              }
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              // loadingFilename is cleared only after setCurrentFile. If no map is registered, the
              // loadCache call inside setCurrentFile still sees this name as loading and does not
              // start a second load.
              loadingFilename = "";
            }
          }
        }
      }
      else if ("com.mivorio.dev656972.app844459.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        // A cancellation is reported only when it matches the load in progress; clearing
        // loadingFilename lets a later request for the same name start again.
        filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(loadingFilename))
        {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      else if ("com.mivorio.dev656972.app844459.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // For a merge request, a missing file is marked so it is not requested again. For an
        // ordinary load, it is reported as a generic error with no file name.
        if (intent.getBooleanExtra("com.mivorio.dev656972.app844459.extra.MERGE_AND_DELETE", false))
        {
          markNotFound(AudioCacheService.this, filename);
        }
        else
        {
          if (filename != null && filename.equals(loadingFilename))
          {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
      else if ("com.mivorio.dev656972.app844459.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // Errors on merge requests are dropped without marking the name, so a later
        // mergeAndDeleteFile call retries that file.
        merged = intent.getBooleanExtra("com.mivorio.dev656972.app844459.extra.MERGE_AND_DELETE", false);
        if (!merged)
        {
          if (filename != null && filename.equals(loadingFilename))
          {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheSaver results. Each of the three outcomes clears savingFilename before
   * starting any load that loadCache deferred; the order matters because loadCache defers again
   * while the name equals savingFilename.
   */
  public class AudioCacheSaverReceiver
     extends BroadcastReceiver
  {

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev656972.app844459.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFilename))
        {
          // Setting lastSaveTime to now makes isChangedSinceSave false until a later status change
          // or merge raises lastChangeTime.
          lastSaveTime = System.currentTimeMillis();
          Intent savedIntent = new Intent();
          savedIntent.setAction(BROADCAST_SAVED);
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(savedIntent);
          savingFilename = "";
          if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
          {
            // loadCache clears pendingLoadFilename itself only when it starts a load. Clearing it
            // here also covers the case where it returned early because that name was already
            // loading.
            loadCache(pendingLoadFilename);
            pendingLoadFilename = "";
          }
        }
      }
      else if ("com.mivorio.dev656972.app844459.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFilename))
        {
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
          {
            loadCache(pendingLoadFilename);
            pendingLoadFilename = "";
          }
        }
      }
      else if ("com.mivorio.dev656972.app844459.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFilename))
        {
          broadcastError();
          savingFilename = "";
          if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
          {
            loadCache(pendingLoadFilename);
            pendingLoadFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater results; that service is started by FileDownloaderReceiver to mark a
   * download in a cache file other than the current one, and it reports the item by its KEY extra.
   */
  public class AudioCacheUpdaterReceiver
     extends BroadcastReceiver
  {

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev656972.app844459.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String itemKey = intent.getStringExtra("com.mivorio.dev656972.app844459.extra.KEY");
        if (itemKey != null && itemKey.length() > 0)
        {
          String toPath = intent.getStringExtra("com.mivorio.dev656972.app844459.extra.PATH");
          // The autoplay intent fires before the bookkeeping; a cancelled PendingIntent is
          // ignored.
          if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
          {
            PendingIntent autoPlayIntent =
               intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoPlayIntent != null)
            {
              try
              {
                autoPlayIntent.send();
              } catch (PendingIntent.CanceledException ex)
              {
              }
            }
          }
          // Only keys held in pendingDownloads count down activeDownloads; other keys still get a
          // DOWNLOADED broadcast.
          if (isPendingDownload(itemKey))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(itemKey);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(itemKey, toPath);
            // When the last counted download ends, the counter is clamped at zero, the map is
            // saved if it changed, and stopForeground(true) removes the progress notification.
            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveCacheIfChanged();
              stopForeground(true);
            }
          }
          else
          {
            broadcastDownloaded(itemKey, toPath);
          }
        }
      }
      else if ("com.mivorio.dev656972.app844459.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String itemKey = intent.getStringExtra("com.mivorio.dev656972.app844459.extra.KEY");
        if (itemKey != null && itemKey.length() > 0)
        {
          // A cancelled update for a key that is not pending needs no action, because no counter
          // or pending entry refers to it.
          if (isPendingDownload(itemKey))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(itemKey);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.mivorio.dev656972.app844459.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String itemKey = intent.getStringExtra("com.mivorio.dev656972.app844459.extra.KEY");
        if (itemKey != null && itemKey.length() > 0)
        {
          // Same as the cancelled case: only a pending key releases its slot and may end
          // foreground mode.
          if (isPendingDownload(itemKey))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(itemKey);
              if (pendingDownloads.isEmpty())
              {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles FileDownloader events. Each event carries the name of the cache file that requested
   * the download, which startDownload sets to the currentFilename of that time. isCurrentFile
   * tells whether that file is still current. Events for other files are applied to the live map
   * only when the URI also appears in it. Each intent has one action, so only one of the separate
   * if blocks runs.
   */
  public class FileDownloaderReceiver
     extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String fromUri = null;
      String filename = intent.getStringExtra(
         "com.mivorio.dev656972.app844459.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrentFile = (filename != null && filename.equals(currentFilename));

      if ("com.mivorio.dev656972.app844459.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0)
        {
          // The URI is added to pendingDownloads here, but activeDownloads is raised only in
          // startDownload.
          if (isCurrentFile || cacheMap.containsItem(fromUri))
          {
            final String toPath =
               intent.getStringExtra(EXTRA_TO_PATH);
            cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
            addPendingDownload(fromUri);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(BROADCAST_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
            localBroadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }

      if ("com.mivorio.dev656972.app844459.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // An empty URI ends handling at once, which also skips the update of another cache file
        // below.
        if (fromUri == null || fromUri.length() <= 0)
        {
          return;
        }
        if (isCurrentFile || cacheMap.containsItem(fromUri))
        {
          String toPath = intent.getStringExtra(EXTRA_TO_PATH);
          // The item is flagged as downloaded before its status changes, so status listeners
          // already see the downloaded flag.
          cacheMap.setItemDownloaded(fromUri, true);
          cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

          if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
          {
            PendingIntent autoPlayIntent =
               intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoPlayIntent != null)
            {
              try
              {
                autoPlayIntent.send();
              } catch (PendingIntent.CanceledException ex)
              {
              }
            }
          }
          // This is computed before the URI is removed from pendingDownloads, because after
          // removal isPendingDownload would return false.
          boolean countedAsActive = (isCurrentFile || isPendingDownload(fromUri));
          if (pendingDownloads != null)
          {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
            {
              pendingDownloads = null;
            }
          }
          broadcastDownloaded(fromUri, toPath);
          if (countedAsActive)
          {
            activeDownloads--;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
        // For a download requested by another cache file, AudioCacheUpdater is started to record
        // it in that file. This can run in addition to the live-map update above when the same URI
        // is also in the current map.
        if (!isCurrentFile)
        {
          String toPath = intent.getStringExtra(EXTRA_TO_PATH);
          if (filename != null && !filename.isEmpty())
          {
            if (fromUri != null && !fromUri.isEmpty())
            {
              if (toPath != null && !toPath.isEmpty())
              {
                // Need to update a different file
                Intent serviceIntent =
                   new Intent("com.mivorio.dev656972.app844459.AudioCacheUpdater.action.SET_DOWNLOADED");
                serviceIntent.setClass(getApplicationContext(),
                   AudioCacheUpdater.class);
                if (intent != null)
                {
                  // All of the downloader's extras are copied first, then the file name, KEY and
                  // PATH are set explicitly, so these three overwrite any copied values with the
                  // same keys.
                  serviceIntent.putExtras(intent.getExtras());
                }
                serviceIntent.putExtra(
                   "com.mivorio.dev656972.app844459.extra.AUDIO_CACHE_FILENAME", filename);
                serviceIntent.putExtra("com.mivorio.dev656972.app844459.extra.KEY", fromUri);
                serviceIntent.putExtra("com.mivorio.dev656972.app844459.extra.PATH", toPath);
                ContextCompat.startForegroundService(AudioCacheService.this,
                   serviceIntent);
              }
            }
          }
        }
      }

      if ("com.mivorio.dev656972.app844459.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0)
        {
          if (isCurrentFile || cacheMap.containsItem(fromUri))
          {
            // Missing byte counts default to zero.
            long current = intent.getLongExtra("com.mivorio.dev656972.app844459.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.mivorio.dev656972.app844459.extra.TOTAL_BYTES", 0);
            String filepart = "";
            String path = intent.getStringExtra(EXTRA_TO_PATH);
            if (path != null)
            {
              // Reduces the path to its last segment. For example, "/cache/audio/track.mp3"
              // becomes "track.mp3". A path that uses only backslashes is split on '\\', and a
              // path with no separator is shown whole.
              filepart = path;
              int pos = filepart.lastIndexOf('/');
              if (pos < 0)
              {
                pos = filepart.lastIndexOf('\\');
              }
              if (pos >= 0)
              {
                pos++;
                filepart = filepart.substring(pos);
              }
            }
            // Reuses the shared builder and the same notification id that startForeground posted,
            // so each update replaces that notification instead of adding a new one.
            Notification notification = getNotificationBuilder()
               .setContentText(filepart)
               .setProgress((int) total, (int) current, false)
               .build();
            notificationManager.notify(R.id.audio_download_notification,
               notification);
          }
        }
      }

      if ("com.mivorio.dev656972.app844459.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0)
        {
          if (isCurrentFile || cacheMap.containsItem(fromUri))
          {
            // The status changes for any matching item, but only the current file's downloads or
            // pending URIs release an activeDownloads slot.
            cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
            if (isCurrentFile || isPendingDownload(fromUri))
            {
              if (pendingDownloads != null)
              {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveCacheIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }

      if ("com.mivorio.dev656972.app844459.FileDownloader.broadcast.ERROR".equals(action))
      {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0)
        {
          if (isCurrentFile || cacheMap.containsItem(fromUri))
          {
            cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);
            String errorMessage =
               intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            // With a message, the error broadcast names the URI in EXTRA_FILE; without one, the
            // generic broadcastError is sent with an empty file name.
            if (errorMessage != null && errorMessage.length() > 0)
            {
              Intent errorIntent = new Intent();
              errorIntent.setAction(BROADCAST_ERROR);
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
              errorIntent.putExtra(EXTRA_FILE, fromUri);
              localBroadcastManager.sendBroadcast(errorIntent);
            }
            else
            {
              broadcastError();
            }
            if (isCurrentFile || isPendingDownload(fromUri))
            {
              if (pendingDownloads != null)
              {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if (activeDownloads <= 0)
              {
                activeDownloads = 0;
                saveCacheIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * onStartCommand handles the ACTION values, the BROADCAST values are what this service sends
   * through LocalBroadcastManager, and the EXTRA values are the intent keys used in both
   * directions.
   */
  public static final String ACTION_START =
     "com.mivorio.dev656972.app844459.AudioCache.action.START";
  public static final String ACTION_SAVE_CACHE =
     "com.mivorio.dev656972.app844459.AudioCache.action.SAVE_CACHE";
  public static final String ACTION_LOAD_CACHE =
     "com.mivorio.dev656972.app844459.AudioCache.action.LOAD_CACHE";
  public static final String ACTION_SET_ITEM =
     "com.mivorio.dev656972.app844459.AudioCache.action.SET_ITEM";
  public static final String ACTION_DOWNLOAD =
     "com.mivorio.dev656972.app844459.AudioCache.action.DOWNLOAD";
  public static final String ACTION_DELETE =
     "com.mivorio.dev656972.app844459.AudioCache.action.DELETE";
  public static final String EXTRA_FILENAME =
     "com.mivorio.dev656972.app844459.extra.FILENAME";
  public static final String EXTRA_ONLY_IF_CHANGED =
     "com.mivorio.dev656972.app844459.extra.ONLY_IF_CHANGED";
  public static final String EXTRA_FROM_URI =
     "com.mivorio.dev656972.app844459.extra.FROM_URI";
  public static final String EXTRA_OVERWRITE =
     "com.mivorio.dev656972.app844459.extra.OVERWRITE";
  public static final String EXTRA_AUTOPLAY =
     "com.mivorio.dev656972.app844459.extra.AUTOPLAY";
  public static final String EXTRA_AUTOPLAY_INTENT =
     "com.mivorio.dev656972.app844459.extra.AUTOPLAY_INTENT";
  public static final String BROADCAST_STATUS_CHANGE =
     "com.mivorio.dev656972.app844459.AudioCache.broadcast.STATUS_CHANGE";
  public static final String EXTRA_STATUS =
     "com.mivorio.dev656972.app844459.extra.STATUS";
  public static final String BROADCAST_ALREADY_IN_CACHE =
     "com.mivorio.dev656972.app844459.AudioCache.broadcast.ALREADY_IN_CACHE";
  public static final String EXTRA_TO_PATH =
     "com.mivorio.dev656972.app844459.extra.TO_PATH";
  public static final String BROADCAST_LOADED =
     "com.mivorio.dev656972.app844459.AudioCache.broadcast.LOADED";
  public static final String BROADCAST_SAVED =
     "com.mivorio.dev656972.app844459.AudioCache.broadcast.SAVED";
  public static final String BROADCAST_CANCELLED =
     "com.mivorio.dev656972.app844459.AudioCache.broadcast.CANCELLED";
  public static final String BROADCAST_DOWNLOADING =
     "com.mivorio.dev656972.app844459.AudioCache.broadcast.DOWNLOADING";
  public static final String BROADCAST_DOWNLOADED =
     "com.mivorio.dev656972.app844459.AudioCache.broadcast.DOWNLOADED";
  public static final String BROADCAST_DELETED =
     "com.mivorio.dev656972.app844459.AudioCache.broadcast.DELETED";
  public static final String BROADCAST_ERROR =
     "com.mivorio.dev656972.app844459.AudioCache.broadcast.ERROR";
  public static final String EXTRA_ERROR_MESSAGE =
     "com.mivorio.dev656972.app844459.extra.ERROR_MESSAGE";
  public static final String EXTRA_FILE = "com.mivorio.dev656972.app844459.extra.FILE";

  /**
   * Static, with public accessors, so the registry outlives a service instance and other classes
   * can reach it; it is created on first put.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * Empty means no file has been chosen yet; switchCurrentFile treats this case specially.
   */
  private String currentFilename = "";
  /**
   * Name of the load in progress, or empty. onCreate resets it to empty, so the equals checks
   * compare against "" rather than null.
   */
  private String loadingFilename;
  /**
   * Name of the save in progress, or empty; startSaver will not start a second save for the same
   * name.
   */
  private String savingFilename;
  /**
   * Compared with lastSaveTime by isChangedSinceSave; raised by status changes and by loads and
   * merges.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * A load deferred because its file was being saved; the saver receiver starts it when the save
   * ends.
   */
  private String pendingLoadFilename = "";

  // Place a few elements in app data dictionary to track the cache data files that have already been merged.
  private static final String APP_DATA_PREFERENCES = "AudioCacheService";
  /**
   * The preference key is this prefix plus the file name, so "b.dat" is stored as
   * "notfound_b.dat".
   */
  private static final String APP_DATA_KEY_NOTFOUND_PREFIX = "notfound_";

  /**
   * Null or empty names are ignored. A null map removes the entry instead of storing it, which is
   * needed because ConcurrentHashMap rejects null values.
   */
  public static void putCacheMap(String filename, AudioCacheMap cacheMap)
  {
    if ((filename != null) && (filename.length() > 0))
    {
      if (cacheMaps == null)
      {
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (cacheMaps != null)
      {
        if (cacheMap != null)
        {
          cacheMaps.put(filename, cacheMap);
        }
        else
        {
          cacheMaps.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, when the registry has not been created yet, or when
   * nothing is stored under the name.
   */
  public static AudioCacheMap getCacheMap(String filename)
  {
    AudioCacheMap cacheMap = null;
    if ((filename != null) && (filename.length() > 0))
    {
      if (cacheMaps != null)
      {
        cacheMap = cacheMaps.get(filename);
      }
    }

    return (cacheMap);
  }

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Saves the live map under currentFilename only if something changed since the last save;
   * startSaver drops the request while that file is already being saved.
   */
  private void saveCacheIfChanged()
  {
    long currentTime = System.currentTimeMillis();
    if (isChangedSinceSave())
    {
      startSaver(currentFilename, cacheMap);
    }
  }

  // Remember that a data file has been merged so it is not merged again.
  private static void markNotFound(Context theContext, String theFileName)
  {
    if (theFileName != null && theFileName.length() > 0)
    {
      SharedPreferences appDataPrefs = theContext.getSharedPreferences(APP_DATA_PREFERENCES, Context.MODE_PRIVATE);
      if (appDataPrefs != null)
      {
        SharedPreferences.Editor editor = appDataPrefs.edit();
        if (editor != null)
        {
          editor.putBoolean(APP_DATA_KEY_NOTFOUND_PREFIX + theFileName, true);
          editor.apply();
        }
      }
    }
  }


  /**
   * The map is registered under the name just before the start, and the intent carries only the
   * name. A second request for a file that is already saving is dropped, not queued.
   */
  private void startSaver(String filename, AudioCacheMap cacheMap)
  {
    if ((filename != null) && (filename.length() > 0) &&
       (cacheMap != null) && (!filename.equals(savingFilename)))
    {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      putCacheMap(filename, cacheMap);
      intent.putExtra(EXTRA_FILENAME, filename);
      savingFilename = filename;
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * If no map is registered for the file, a fresh empty map becomes current and a load is started,
   * and the previous entries are not carried over whatever copyFromPrevious says. Otherwise the
   * registered map is adopted, taking the previous entries when copyFromPrevious is set.
   * currentFilename changes in both cases.
   */
  private void setCurrentFile(String filename,
     boolean copyFromPrevious)
  {
    AudioCacheMap newMap = getCacheMap(filename);
    if (newMap == null)
    {
      cacheMap = new AudioCacheMap(deleteListener);
      cacheMap.statusListener = cacheStatusListener;
      putCacheMap(filename, cacheMap);
      loadCache(filename);
    }
    else
    {
      newMap.deleteListener = deleteListener;
      newMap.statusListener = cacheStatusListener;
      if (copyFromPrevious)
      {
        if (cacheMap != null)
        {
          if (newMap != cacheMap)
          {
            newMap.mergeFrom(cacheMap);
          }
        }
      }
      cacheMap = newMap;
    }
    currentFilename = filename;
  }

  private boolean isChangedSinceSave()
  {
    // The comparison is strict, so a change and a save stamped in the same millisecond count as
    // unchanged.
    return (lastChangeTime > lastSaveTime);
  }

  /**
   * Built once and shared by startForeground and the progress updates; the channel id matches the
   * channel created in onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null)
    {
      notificationBuilder = new NotificationCompat.Builder(
         getApplicationContext(),
         "audio_cache")
         .setContentTitle(getString(R.string.status_downloading))
         .setCategory(NotificationCompat.CATEGORY_SERVICE)
         .setSmallIcon(android.R.drawable.stat_sys_download)
         .setTicker("")
         .setOnlyAlertOnce(true)
         .setOngoing(true)
         .setShowWhen(false);
    }

    return notificationBuilder;
  }

  /**
   * Writes the live cacheMap under whatever name is passed, which may differ from currentFilename
   * when SAVE_CACHE names a file explicitly.
   */
  private void saveCache(String filename)
  {
    startSaver(filename, cacheMap);
  }

  /**
   * Attached to every map that becomes current; it turns the map's delete outcomes into DELETED or
   * ERROR broadcasts with a localized message.
   */
  private AudioCacheMap.OnDeleteListener deleteListener
     = new AudioCacheMap.OnDeleteListener()
  {
    @Override
    public void onDeleted(String key, String path, boolean success)
    {
      if (success)
      {
        broadcastDeleted(key, path);
      }
      else
      {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };
  /**
   * Package-visible; onCreate keeps this initial map unless it is null or the shared EMPTY
   * instance, and onDestroy sets it to null.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

  /**
   * Each status change marks the cache as changed, which drives the next conditional save. It
   * broadcasts the status name with the item key and forwards the change to statusListener when
   * one is set.
   */
  private AudioCacheManager.StatusListener cacheStatusListener
     = new AudioCacheManager.StatusListener()
  {
    @Override
    public void onStatusChanged(String cacheKey, CacheItem.Status newStatus)
    {

      lastChangeTime = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(AudioCacheService.EXTRA_STATUS, newStatus.name());
      intent.putExtra(AudioCacheService.EXTRA_FILE, cacheKey);
      localBroadcastManager.sendBroadcast(intent);

      if (statusListener != null)
      {
        statusListener.onStatusChanged(cacheKey, newStatus);
      }
    }
  };

  /**
   * The set is created lazily, and the receivers set it back to null when it empties, so null and
   * empty both mean no pending downloads.
   */
  private void addPendingDownload(String fromUri)
  {
    if (pendingDownloads == null)
    {
      pendingDownloads = new ArraySet<String>();
    }
    pendingDownloads.add(fromUri);
  }

  private Set<String> pendingDownloads;
  private AudioCacheManager.StatusListener statusListener;

  LocalBroadcastManager localBroadcastManager;

  /**
   * Counts downloads started by startDownload that have not ended; when it drops to zero the
   * receivers save the map and leave foreground mode.
   */
  private int activeDownloads;

  /**
   * The empty EXTRA_FILE separates this generic error from broadcastErrorMessage, which names a
   * file and carries a message.
   */
  void broadcastError()
  {
// Notify that an error occurred with the current file
    Intent intent = new Intent();
    intent.setAction(AudioCacheService.BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCacheService.EXTRA_FILE, "");
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * A repeat request for the file already loading is ignored. A request for the file being saved
   * is parked in pendingLoadFilename and started by the saver receiver. Unlike the saver, the
   * loader is started with plain startService.
   */
  void loadCache(String filename)
  {
    if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename))
    {
      if (filename.equals(savingFilename))
      {
        pendingLoadFilename = filename;
        return;
      }
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      loadingFilename = filename;
      startService(intent);
      if (filename.equals(pendingLoadFilename))
      {
        pendingLoadFilename = "";
      }
    }
  }

  void broadcastDownloaded(String fromUri, String toPath)
  {
    Intent intent = new Intent();
    intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
    intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  // Notify listeners that the file was loaded
  void broadcastLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The name must not be null. A name already marked in preferences, or the current file, is
   * skipped. The loader runs in merge mode, and AudioCacheLoaderReceiver does the merge and the
   * delete. loadingFilename is not set here, so an ordinary load is not blocked.
   */
  public void mergeAndDeleteFile(String filename)
  {
    // Load the specified cache file so it can be merged into the
    // current one and then deleted.
    if (filename.length() > 0)
    {
      boolean doFileMergeAndDelete = true;
      if (filename.length() > 0) {
        SharedPreferences appDataPrefs = getSharedPreferences(APP_DATA_PREFERENCES, Context.MODE_PRIVATE);
        if (appDataPrefs != null)
        {
          // If the file is already marked in the preferences with a value of true, then this file was previously
          // merged, so don't bother to do it again.
          doFileMergeAndDelete = !appDataPrefs.getBoolean(APP_DATA_KEY_NOTFOUND_PREFIX + filename, false);
        }
      }

      // The current file is never merged into itself.
      if (doFileMergeAndDelete && !filename.equals(currentFilename))
      {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra("com.mivorio.dev656972.app844459.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  void broadcastErrorMessage(String filename, String errorMessage)
  {
    Intent intent = new Intent();
    intent.setAction(AudioCacheService.BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
    intent.putExtra(AudioCacheService.EXTRA_FILE, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The name must not be null, and the same name does nothing. With no live map, the file is
   * adopted without merging. With no current file yet, it is adopted and the existing entries are
   * folded in, so items added before any file was chosen are kept. Otherwise the old file is
   * registered and saved first, then the new one is adopted without merging.
   */
  public void switchCurrentFile(String filename)
  {
    if (filename.length() > 0)
    {
      if (cacheMap != null)
      {
        if (!filename.equals(currentFilename))
        {
          if ((currentFilename == null) || (currentFilename.length() <= 0))
          {
            setCurrentFile(filename, true);
          }
          else
          {
            putCacheMap(currentFilename, cacheMap);
            saveCache(currentFilename);
            setCurrentFile(filename, false);
          }
        }
      }
      else
      {
        setCurrentFile(filename, false);
      }
    }
  }

  boolean isPendingDownload(String fromUri)
  {
    // Null-safe for both the set and the URI.
    return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
  }

  @Override
  public boolean downloadFile(String fromUri)
  {
    // A plain request: no overwrite, no autoplay and no autoplay intent.
    return (startDownload(fromUri, false, false, null));
  }

  @Override
  public void cancelDownload(String fromUri)
  {
    // Only QUEUED or DOWNLOADING items are sent to FileDownloader; the outcome returns as a
    // CANCELLED broadcast handled by FileDownloaderReceiver.
    if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0))
    {
      CacheItem.Status status = cacheMap.getItemStatus(fromUri);
      if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
      {
        Intent intent = new Intent("com.mivorio.dev656972.app844459.FileDownloader.action.CANCEL",
           null,
           getApplicationContext(),
           FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.mivorio.dev656972.app844459.extra.TIMESTAMP",
           System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev656972.app844459.extra.AUDIO_CACHE_FILENAME",
           currentFilename);
        startService(intent);
      }
    }
  }

  @Override
  public boolean deleteCachedFile(final String key)
  {
    // Returns false when nothing can be done. It returns true when the item ends up not downloaded
    // or a delete is under way; in that case the result arrives later as a DELETED or ERROR
    // broadcast.
    if (cacheMap == null
       || key == null
       || key.length() <= 0
       || !CacheSettings.isCacheAvailable())
    {
      return false;
    }
    if (!cacheMap.isItemCached(key))
    {
      return false;
    }
    final String path = cacheMap.getItemPath(key);
    if (path == null || path.length() <= 0)
    {
      return true;
    }
    File toFile = new File(path);
    // A file that is already gone just resets the item to not downloaded and READY, with no
    // DELETED broadcast.
    if (!toFile.exists())
    {
      cacheMap.setItemDownloaded(key, false);
      cacheMap.setItemStatus(key, CacheItem.Status.READY);
      return true;
    }

    FileDeleteTask task =
       new FileDeleteTask(new FileDeleteTask.DeleteCallback()
       {
         @Override
         public void onDeleteFinished(boolean success)
         {
           // The callback runs after the asynchronous delete and updates whichever map is live at
           // that moment.
           if (success)
           {
             cacheMap.setItemDownloaded(key, false);
             cacheMap.setItemStatus(key, CacheItem.Status.READY);
             broadcastDeleted(key, path);
           }
           else
           {
             broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
           }
         }
       });
    task.execute(path);
    return true;
  }

  @Override
  public boolean startDownload(String fromUri,
     boolean overwrite,
     boolean autoplay,
     PendingIntent autoplayIntent)
  {
    // A URI already pending returns true without sending a new request or building a notification.
    if (isPendingDownload(fromUri))
    {
      return true;
    }
    Notification notification = getNotificationBuilder()
       .setContentText("")
       .build();
    if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0))
    {
      if (!overwrite)
      {
        // When the cached file still exists, the item is reset to READY and announced as already
        // in the cache. When it is missing, the code falls through to a fresh download.
        if (cacheMap.isItemCached(fromUri))
        {
          String toPath = cacheMap.getItemPath(fromUri);
          File toFile = new File(toPath);
          if (toFile.exists())
          {
            cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
            intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
            localBroadcastManager.sendBroadcast(intent);
            // A track already in the cache plays at once when asked to play once cached.
            if (autoplay && autoplayIntent != null)
            {
              try
              {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ex)
              {
              }
            }
            return true;
          }
        }
      }
      // Returns false when the cache is unavailable, as it does for a missing map or an empty URI.
      if (CacheSettings.isCacheAvailable())
      {
        // Counted only here: the receivers count it down when the download ends.
        activeDownloads++;
        // Foreground mode starts before the downloader is started, using the notification built
        // above with empty content text.
        startForeground(R.id.audio_download_notification, notification);
        cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);
        File toDir = new File(cacheMap.getCacheDirectory());
        toDir.mkdirs();
        // The path is stored in the map first, and the intent then reads it back from the map.
        String toPath = cacheMap.makeItemPath(fromUri);
        cacheMap.setItemPath(fromUri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH,
           cacheMap.getItemPath(fromUri));
        intent.putExtra("com.mivorio.dev656972.app844459.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        intent.putExtra("com.mivorio.dev656972.app844459.extra.AUDIO_CACHE_FILENAME",
           currentFilename);
        intent.putExtra("com.mivorio.dev656972.app844459.extra.TIMESTAMP",
           System.currentTimeMillis());
        if (autoplayIntent != null)
        {
          intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        intent.putExtra(EXTRA_OVERWRITE, overwrite);
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra(
           "com.mivorio.dev656972.app844459.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        // Added after the start; the DOWNLOADING broadcast adds the same URI again, which the set
        // ignores.
        addPendingDownload(fromUri);
        return true;
      }
    }
    return false;
  }

  void broadcastDeleted(String fromUri, String toPath)
  {
    Intent intent = new Intent();
    intent.setAction(AudioCacheService.BROADCAST_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
    intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  void broadcastCancelled(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  @Override
  public CacheItem getCacheItem(String key)
  {
    // After onDestroy sets cacheMap to null, an empty item is returned instead of null.
    CacheItem item;
    if (cacheMap != null)
    {
      item = cacheMap.getItem(key);
    }
    else
    {
      item = CacheItem.createEmpty();
    }
    return (item);
  }

  public boolean containsItem(String key) {
    // Reports false when there is no live map.
    boolean returnValue = false;
    if (cacheMap != null)
    {
      returnValue = cacheMap.containsItem(key);
    }
    return (returnValue);
  }

  @Override
  public boolean isItemCached(String key)
  {
    boolean returnValue = false;
    if (cacheMap != null)
    {
      returnValue = cacheMap.isItemCached(key);
    }
     return (returnValue);
  }

  public String getItemPath(String key)
  {
    // Returns "" when there is no live map.
    String returnValue = "";
    if (cacheMap != null)
    {
      returnValue = cacheMap.getItemPath(key);
    }

    return (returnValue);
  }

  /**
   * Without a live map, each of these setters silently does nothing.
   */
  public void setItemProgress(String key, int newProgress)
  {
    if (cacheMap != null)
    {
      cacheMap.setItemProgress(key, newProgress);
    }
  }

  @Override
  public void setItemDownloaded(String key, boolean downloaded)
  {
    if (cacheMap != null)
    {
      cacheMap.setItemDownloaded(key, downloaded);
    }
  }

  @Override
  public void setItemStatus(String key, CacheItem.Status newStatus)
  {
    if (cacheMap != null)
    {
      cacheMap.setItemStatus(key, newStatus);
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind gets a new binder wrapping this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    int importance;
    localBroadcastManager =
       LocalBroadcastManager.getInstance(this);

    notificationManager =
       (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist from API 26 on; this one is low importance, hidden on the lock
    // screen, with no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel(
         "audio_cache",
         getString(R.string.audio_manager_notification_channel),
         importance);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // A map left from the field initializer is kept; only a null or the shared EMPTY instance is
    // replaced, and the status listener is attached either way.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
    {
      cacheMap = new AudioCacheMap(deleteListener);
    }
    cacheMap.statusListener = cacheStatusListener;

    // Each receiver is registered once, on the process-local LocalBroadcastManager, so it hears
    // only broadcasts sent through that manager.
    if (downloaderReceiver == null)
    {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter();
      intentFilter.addAction("com.mivorio.dev656972.app844459.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev656972.app844459.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.mivorio.dev656972.app844459.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.mivorio.dev656972.app844459.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev656972.app844459.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
      {
        localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }

    if (saverReceiver == null)
    {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter();
      intentFilter.addAction("com.mivorio.dev656972.app844459.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.mivorio.dev656972.app844459.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev656972.app844459.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
        // Reset here so later equals checks compare against "" rather than null.
        savingFilename = "";
      }
    }

    if (loaderReceiver == null)
    {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter();
      intentFilter.addAction("com.mivorio.dev656972.app844459.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.mivorio.dev656972.app844459.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.mivorio.dev656972.app844459.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev656972.app844459.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        loadingFilename = "";
      }
    }

    if (updaterReceiver == null)
    {
      IntentFilter intentFilter;
      intentFilter = new IntentFilter();
      intentFilter.addAction("com.mivorio.dev656972.app844459.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.mivorio.dev656972.app844459.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev656972.app844459.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
      {
        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  @Override
  public void onDestroy()
  {
    // The receivers are removed first so no helper result arrives while the map is being torn
    // down.
    if (downloaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }

    if (loaderReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }

    if (updaterReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // savingFilename was just reset, so this save is not blocked by a save still in flight, and
    // its SAVED reply is no longer received.
    saveCacheIfChanged();
    if (cacheMap != null)
    {
      // Listeners are detached before the field is cleared; a map registered in cacheMaps stays
      // there.
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
      cacheMap = null;
    }

    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();

    // START and SET_ITEM only make sure the service is created; no further work is done for them.
    if (action.equals(ACTION_START))
    {
      // EMPTY
    }
    else if (action.equals(ACTION_SAVE_CACHE))
    {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given; with
      // ONLY_IF_CHANGED, the save runs only if isChangedSinceSave is true.
      if ((filename == null || filename.length() == 0) &&
         (currentFilename != null) && (currentFilename.length() > 0))
      {
        filename = currentFilename;
      }
      boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,
         false);
      if (!onlyIfChanged || isChangedSinceSave())
      {
        saveCache(filename);
      }
    }
    else if (action.equals(ACTION_LOAD_CACHE))
    {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      if ((filename == null || filename.length() == 0) &&
         (currentFilename != null) && (currentFilename.length() > 0))
      {
        filename = currentFilename;
      }
      loadCache(filename);
    }
    else if (action.equals(ACTION_SET_ITEM))
    {
      // EMPTY
    }
    else if (action.equals(ACTION_DOWNLOAD))
    {
      boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
      boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
      PendingIntent autoplayIntent = intent.getParcelableExtra(
         EXTRA_AUTOPLAY_INTENT);
      startDownload(intent.getStringExtra(EXTRA_FROM_URI),
         overwrite, autoplay, autoplayIntent);
    }
    else if (action.equals(ACTION_DELETE))
    {
      deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
    }

    // START_NOT_STICKY means the system does not recreate the service after killing it unless new
    // start intents are pending.
    return Service.START_NOT_STICKY;
  }


  /**
   * Called if the task that started this service is removed.
   *
   * @param rootIntent The original root Intent that was
   *                   used to launch the task that is being removed.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Called when all clients have unbound.
   *
   * @param intent The Intent that was used to bind to this service, as
   *               given to {@link android.content.Context#bindService Context.bindService}.
   * @return Return true if you would like to have the service's
   * {@link #onRebind} method later called when new clients bind to it.
   */
  @Override
  public boolean onUnbind(Intent intent)
  {
    return (true);
  }
}
