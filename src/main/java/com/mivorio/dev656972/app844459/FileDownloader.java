/*
 * Runs queued file downloads on the IntentService worker thread and reports each one through local
 * broadcasts that carry the request's extras. onHandleIntent reads the source URI, destination and
 * options and checks for a cancel already recorded for that URI. It then calls downloadFile, which
 * holds a Wi-Fi lock around DownloadEngine.download and forwards progress through
 * ProgressReporter. Cancel intents are handled in onStartCommand: a match for the running download
 * sets the volatile cancelled flags, and any other cancel is stored in cancelRequests. Both sides
 * lock cancelRequests while they read or write downloadUri, timestamp and cancelled.
 */
package com.mivorio.dev656972.app844459;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FileDownloader extends IntentService {

    /**
     * Passes DownloadEngine callbacks on as progress broadcasts. Its cancelled flag is set from
     * onStartCommand or onDestroy on another thread, so it is volatile, and onProgress hands that
     * flag back to the engine.
     */
    private final class ProgressReporter implements DownloadEngine.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent intent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.intent = sourceIntent;
        }

        @Override
        public void setTotalBytes(final long length) {
            // Kept for chunk sizing and for the TOTAL_BYTES extra; it stays 0 until the engine
            // reports a length.
            totalBytes = length;
        }

        @Override
        public boolean onProgress(long currentBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, currentBytes, totalBytes, intent);
            }
            // Returns true once cancelled, and no progress broadcast is sent from the first call
            // after the flag is set.
            return cancelled;
        }

        @Override
        public int getChunkSize() {
            // Five percent of the total, but never below 2 MiB: a 100 MiB file gives 5 MiB, while
            // a 10 MiB file gives 0.5 MiB, which is raised to 2 MiB. An unknown total of 0 also
            // falls to the floor.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Timestamp of the request being handled, compared with cancel timestamps; 0 means the request
     * carried none.
     */
    private volatile long timestamp;
    /**
     * URI of the request being handled. It is null between requests, so cancels that arrive then
     * go into cancelRequests.
     */
    private volatile String downloadUri;
    /**
     * Cancel flag for the current request, written by onStartCommand and onDestroy and read on the
     * worker thread.
     */
    private volatile boolean cancelled;
    /** The time of the last cancel of each URI, for downloads that are still queued. */
    private final Map<String, Long> cancelRequests = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * Reporter of the running download, replaced for each request so that onStartCommand can flag
     * it.
     */
    private volatile ProgressReporter progressReporter;

    /**
     * Returns the file when it was downloaded or skipped. Returns null when an argument is missing
     * or an IOException occurs, and the IOException is also broadcast as an error.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File destination = new File(toPath);
        // A directory destination gets a file name guessed from the URI; for example, a URI ending
        // in /files/report.pdf gives report.pdf inside that directory.
        if (destination.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destination = new File(destination, fileName);
        }

        // An existing file counts as a success without any request, so onHandleIntent still
        // broadcasts DOWNLOADED.
        if (!overwrite && destination.exists()) {
            // we're not supposed to overwrite, and the file exists
            return destination;
        }

        // keep a Wi-Fi lock while downloading
        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // acquiring the lock may be unsupported
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, destination.getAbsolutePath(), sourceIntent);
            // The reporter gets its own copy of the source intent for its progress broadcasts.
            progressReporter = new ProgressReporter(fromUri, new Intent(sourceIntent));
            DownloadEngine.download(fromUri, destination, acceptHeader, unacceptableMimeTypes, progressReporter);
            return destination;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
            return null;
        } finally {
            // Released in finally so that a failed download does not keep Wi-Fi held; isHeld
            // covers the case where acquire was unsupported.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Each broadcast method builds a fresh intent with the request's extras plus FROM_URI, so
     * receivers can match it to the request they sent.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev656972.app844459.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev656972.app844459.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev656972.app844459.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev656972.app844459.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev656972.app844459.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long downloadedBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev656972.app844459.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev656972.app844459.extra.PROGRESS_BYTES", downloadedBytes);
        intent.putExtra("com.mivorio.dev656972.app844459.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSuccess(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev656972.app844459.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev656972.app844459.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev656972.app844459.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Action of intents that cancel a download, chosen by FROM_URI and an optional TIMESTAMP.
     */
    static final String CANCEL = "com.mivorio.dev656972.app844459.FileDownloader.action.CANCEL";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so every broadcast method can use it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the current download to stop when the service is destroyed.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent sourceIntent) {
        if (CANCEL.equals(sourceIntent.getAction())) {
            return; // acted on in onStartCommand; queued only so that the service stops when idle
        }
        // Locked together with onStartCommand, so a cancel arriving now is either found in
        // cancelRequests or matched against the downloadUri set here.
        synchronized (cancelRequests) {
            downloadUri = sourceIntent.getStringExtra("com.mivorio.dev656972.app844459.extra.FROM_URI");
            timestamp = sourceIntent.getLongExtra("com.mivorio.dev656972.app844459.extra.TIMESTAMP", 0);
            Long cancelTime = cancelRequests.remove(downloadUri);
            // remove uses up the stored cancel. It applies when either timestamp is 0 or it is not
            // older than the request: a cancel stamped 200 stops a request stamped 150 but not one
            // stamped 300.
            cancelled = cancelTime != null && (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp);
        }

        String toPath = sourceIntent.getStringExtra("com.mivorio.dev656972.app844459.extra.TO_PATH");
        String acceptHeader = sourceIntent.getStringExtra("com.mivorio.dev656972.app844459.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = sourceIntent.getStringArrayListExtra("com.mivorio.dev656972.app844459.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = sourceIntent.getBooleanExtra("com.mivorio.dev656972.app844459.extra.OVERWRITE", true);

        if (downloadUri == null || toPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), sourceIntent);
        } else {
            // A request cancelled before it starts skips downloadFile; otherwise cancelled can
            // still turn true during the download.
            File destination = cancelled ? null : downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, sourceIntent);
            // Checked before the result, so a download stopped partway reports CANCELLED and never
            // DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(downloadUri, sourceIntent);
            } else if (destination != null) {
                broadcastSuccess(downloadUri, destination.getAbsolutePath(), sourceIntent);
            }
        }
        // Nothing runs now, so a later cancel of this URI is kept for its queued request.
        downloadUri = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev656972.app844459.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev656972.app844459.extra.FROM_URI");
                long ts = intent.getLongExtra("com.mivorio.dev656972.app844459.extra.TIMESTAMP", 0);
                synchronized (cancelRequests) {
                    // The same timestamp rule as in onHandleIntent, applied here to the running
                    // request.
                    boolean matchingTimestamp = (ts == 0 || timestamp == 0 || ts >= timestamp);

                    // && binds tighter than ||, so a null URI cancels whatever is running, while a
                    // non-empty URI must equal the running one with a matching timestamp.
                    if (uri == null || uri.length() > 0 && uri.equals(downloadUri) && matchingTimestamp) {
                        cancelled = true;
                        if (progressReporter != null) {
                            progressReporter.cancelled = true;
                        }
                    } else {
                        // onHandleIntent reports the cancel, also of a download that is still queued.
                        cancelRequests.put(uri, ts);
                    }
                }
            }
        }
        // The super call queues every intent, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
