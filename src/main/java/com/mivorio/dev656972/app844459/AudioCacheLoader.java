package com.mivorio.dev656972.app844459;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads a cache data file from the app's files, registers the map with AudioCacheService under
 * the file's name, and then answers LOADED, FILE_NOT_FOUND or ERROR, echoing the merge flag.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev656972.app844459.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(in));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            // A bad name or a damaged file: the service is still told, or it waits for ever.
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev656972.app844459.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
