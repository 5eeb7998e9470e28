/*
 * Opens a connection to the URI, refuses non-2xx statuses and listed content types before writing
 * anything, then copies the body into the destination in 8 KB reads. The listener learns the total
 * length first, is polled about every chunk size of bytes and once at the end, and any of those
 * polls can cancel.
 */
package com.mivorio.dev656972.app844459;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a file over HTTP for FileDownloader, reporting progress chunk by chunk.
 */
final class DownloadEngine {
    interface ProgressListener {
        void setTotalBytes(long length);

        /** Returns true when the download is cancelled. */
        boolean onProgress(long currentBytes);

        int getChunkSize();
    }

    private DownloadEngine() {
    }

    /**
     * A refused response throws; a cancelled download returns normally. Either way no partial
     * file is left behind, since an existing destination may later count as downloaded.
     */
    static void download(String uri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops parameters and case, so "Text/HTML; charset=UTF-8" compares as
                // "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                    }
                }
            }
            // An unknown length comes back as -1 and is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long nextReport = listener.getChunkSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total >= nextReport) {
                        // The next threshold counts from the actual total: with a 10000-byte chunk
                        // and full 8192-byte reads, reports fall at 16384, then 32768.
                        nextReport = total + listener.getChunkSize();
                        if (listener.onProgress(total)) {
                            // Leaving here with complete still false makes the finally block
                            // delete the partial file.
                            return;
                        }
                    }
                }
                // The end is always reported, even right after a chunk report; a cancel here still
                // discards the file.
                complete = !listener.onProgress(total);
            } finally {
                out.close();
                in.close();
                // Also reached when a read or write throws, so a failed copy is deleted too.
                if (!complete) {
                    dest.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
