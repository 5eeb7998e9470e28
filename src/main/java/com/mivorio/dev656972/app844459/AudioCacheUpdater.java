package com.mivorio.dev656972.app844459;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download in a cache data file other than the service's current one, and answers
 * SAVED or ERROR with the request's extras, since the service reads autoplay from the answer.
 * A map of that file held in memory is updated too, so that its next save keeps the download.
 */
public class AudioCacheUpdater extends IntentService {
    static final String EXTRA_KEY = "com.mivorio.dev656972.app844459.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev656972.app844459.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        AudioCacheSaver.showNotification(this);
        String filename = request.getStringExtra("com.mivorio.dev656972.app844459.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.readFrom(in);
                } catch (FileNotFoundException e) {
                    // A new file: the download is its first entry.
                }
            }
            map.setItemPath(key, request.getStringExtra(EXTRA_PATH));
            map.setItemDownloaded(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev656972.app844459.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
