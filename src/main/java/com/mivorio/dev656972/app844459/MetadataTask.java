package com.mivorio.dev656972.app844459;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gets a live stream's status from its SHOUTcast-style server: the page /7.html, whose body is
 * one line "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
 * title". On a failure the listener's error callback gets, on the worker thread, the URL given to
 * execute and a code: -1 when the server gives no status page, -2 when it cannot be reached, -3
 * when the status line does not parse. The screens remember the URL after -1 and -3 and do not
 * ask again. The result callback follows on the main thread in every case, with
 * TrackMetadata.empty() after a failure, so the screen's progress dialog closes. A cancelled task
 * calls neither.
 */
public class MetadataTask extends TrackInfoTask<String, TrackMetadata> {
    private static final int NO_STATUS_PAGE = -1;
    private static final int UNREACHABLE = -2;
    private static final int BAD_STATUS_LINE = -3;
    private static final int TIMEOUT_MILLIS = 15000;
    private static final int MAX_PAGE_CHARS = 8192;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * The screens implement this under different method names. Each name hands on to the next
     * unless a screen overrides it, so the task's one call reaches whichever name a screen wrote.
     */
    public interface OnMetadataLoadedListener {
        default void onMetadataLoaded(TrackMetadata metadata) {
            onMetadata(metadata);
        }

        default void onMetadata(TrackMetadata metadata) {
            onMetadataReceived(metadata);
        }

        default void onMetadataReceived(TrackMetadata metadata) {
            onInfoLoaded(metadata);
        }

        default void onInfoLoaded(TrackMetadata metadata) {
        }

        default void onMetadataError(String url, int code) {
            onError(url, code);
        }

        default void onError(String url, int code) {
            onMetadataFailed(url, code);
        }

        default void onMetadataFailed(String url, int code) {
            onInfoFailed(url, code);
        }

        default void onInfoFailed(String url, int code) {
            onResponse(url, code);
        }

        default void onResponse(String url, int code) {
        }
    }

    public interface MetadataListener extends OnMetadataLoadedListener {
    }

    private final OnMetadataLoadedListener listener;

    public MetadataTask(OnMetadataLoadedListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        String url = urls[0];
        String page;
        try {
            page = fetchStatusPage(url);
        } catch (IOException e) {
            return failed(url, UNREACHABLE);
        }
        Matcher body = page != null ? BODY.matcher(page) : null;
        if (body == null || !body.find()) {
            return failed(url, NO_STATUS_PAGE);
        }
        // The song title may itself hold commas, so it takes the rest of the line.
        String[] values = body.group(1).trim().split(",", 7);
        if (values.length < 7) {
            return failed(url, BAD_STATUS_LINE);
        }
        try {
            return new TrackMetadata(number(values[0]), number(values[1]), number(values[2]),
                    number(values[3]), number(values[4]), number(values[5]), values[6].trim());
        } catch (NumberFormatException e) {
            return failed(url, BAD_STATUS_LINE);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }

    private TrackMetadata failed(String url, int code) {
        if (!isCancelled()) {
            listener.onMetadataError(url, code);
        }
        return TrackMetadata.empty();
    }

    private static int number(String value) {
        return Integer.parseInt(value.trim());
    }

    /** Returns the page, or null when the server answers with anything but the page. */
    private static String fetchStatusPage(String url) throws IOException {
        // The status page sits at the server's root, whatever path the stream has.
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
        try {
            // These servers send the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                // The page is one short line; an endless answer such as a stream is cut off.
                char[] page = new char[MAX_PAGE_CHARS];
                int length = 0;
                int count;
                while (length < page.length && (count = in.read(page, length, page.length - length)) != -1) {
                    length += count;
                }
                return new String(page, 0, length);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
