/*
 * Fetches a remote track file into a temporary file in the background, reads its tags with
 * MediaMetadataRetriever, and passes the result, or null on any failure, to the callback in
 * onPostExecute. The temporary file is deleted and the retriever released on every path.
 */
package com.mivorio.dev656972.app844459;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the tags of a remote track file (not a live stream): the file is fetched over HTTP into
 * a temporary file, whose tags are read and which is then deleted.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Stays null if createTempFile fails, so the finally block deletes only a file that
        // exists.
        File file = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            file = File.createTempFile("track", null);
            DownloadEngine.download(urls[0], file, null, null, new DownloadEngine.ProgressListener() {
                @Override
                public void setTotalBytes(long length) {
                }

                @Override
                public boolean onProgress(long currentBytes) {
                    // Answers whether this task has been cancelled, on each progress report.
                    return isCancelled();
                }

                @Override
                public int getChunkSize() {
                    return 64 * 1024;
                }
            });
            FileInputStream in = new FileInputStream(file);
            try {
                retriever.setDataSource(in.getFD());
                return new TrackInfo(retriever);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // A failed download, unreadable file or tag error all reach the callback as null.
            return null;
        } finally {
            if (file != null) {
                file.delete();
            }
            try {
                // The catch is there because release is declared to throw IOException.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
