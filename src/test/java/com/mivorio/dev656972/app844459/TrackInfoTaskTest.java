/*
 * Drives the app's background tasks end to end under Robolectric: a local HTTP server on a free
 * port serves a status page and a small clip, and the shadow metadata retriever is primed with
 * tags. Each task then runs on a real single-thread executor, and the main looper is drained so
 * its results reach the callbacks. Callback output collects in the errors, results and infos
 * lists, which the assertions read. The volatile fields let a test change what the server thread
 * answers, or run a hook when a status request arrives.
 */
package com.mivorio.dev656972.app844459;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * Read by the server thread on every status request, so a test can switch the answer between
     * runs, as the error test does with 404.
     */
    private volatile int statusCode = 200;
    private volatile String statusPage;
    /**
     * Hook run on the server thread before the page is sent; the cancellation test uses it to
     * cancel while the request is in flight.
     */
    private volatile Runnable onStatusRequest;
    private final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
    private final List<TrackMetadata> results = new ArrayList<>();
    private final List<TrackInfo> infos = new ArrayList<>();

    private final MetadataTask.MetadataListener listener = new MetadataTask.MetadataListener() {
        @Override
        public void onMetadata(TrackMetadata metadata) {
            results.add(metadata);
        }

        @Override
        public void onResponse(String url, int code) {
            errors.add(url + " " + code);
        }
    };

    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfoLoaded(TrackInfo info) {
            infos.add(info);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS pick a free port, and url() reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            if (onStatusRequest != null) {
                onStatusRequest.run();
            }
            // statusPage is read here without a null check, so any test that makes a status
            // request must set it first.
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(statusCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/clip.mp3", exchange -> {
            byte[] body = "remote clip".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clears the static DataSource state, including the descriptor transform set by the remote
        // test, so it cannot affect later tests.
        DataSource.reset();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Runs the task through its base type with a typed array, as one screen starts it, then
     * delivers what it posts to the main thread.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void run(TrackInfoTask task, Object[] params) throws InterruptedException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Sends the task's background work to this executor instead of the paused default, so
        // shutdown plus awaitTermination waits until the background step has finished.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        task.execute(params);
        executor.shutdown();
        assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
        // Results are posted to the main looper, so idling it runs the delivery step that fills
        // the lists; without this the assertions would see nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackTagsComeBack() throws Exception {
        // A screen opens the asset at "<playlist folder>/<uri>" and hands the descriptor over.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio414439/tone_1.wav");
        // The retriever shadow matches tags by data source, so the key is built from the same
        // descriptor, offset and length that the task hands over.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        run(new AssetInfoTask(callback), new AssetFileDescriptor[] {afd});

        assertEquals(1, infos.size());
        assertEquals("The Band", infos.get(0).artist);
        assertEquals("Tones", infos.get(0).album);
        assertEquals("1999", infos.get(0).year);
    }

    @Test
    public void remoteTrackTagsComeFromTheDownloadedFile() throws Exception {
        // Keys the retriever's descriptor by the file's bytes, so only the fetched file matches.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // Turns the downloaded file's bytes into the lookup key, so the served body
                // "remote clip" matches the source registered below.
                return new String(new FileInputStream(fd).readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("remote clip"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");

        run(new RemoteTrackInfoTask(callback), new String[] {url("/clip.mp3")});

        assertEquals(1, infos.size());
        assertEquals("Remote Artist", infos.get(0).artist);
        // No year tag was registered, and the task is expected to report an empty string rather
        // than null.
        assertEquals("", infos.get(0).year);
    }

    @Test
    public void streamStatusLineComesBackAsMetadata() throws Exception {
        // Worked case: the six leading comma-separated numbers fill current listeners 12, online
        // 1, peak 40, max 100, unique 9 and bitrate 128. Everything after the sixth comma,
        // including its own comma, becomes the title.
        statusPage = "<html><head></head><body>12,1,40,100,9,128,Band - Song, live</body></html>";

        // Only the /7.html handler serves statusPage, so this parsed result shows the task fetched
        // that path on the stream's host rather than /stream itself.
        run(new MetadataTask(listener), new String[] {url("/stream")});

        assertEquals(Collections.emptyList(), errors);
        assertEquals(1, results.size());
        TrackMetadata metadata = results.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, live", metadata.getTitle());
    }

    @Test
    public void badAnswersReachTheErrorCallbackAndStillEndTheTask() throws Exception {
        statusPage = "<html><body>not a status line</body></html>";
        // Three failures in turn: an unparsable page is expected as code -3, a 404 answer as -1,
        // and a stopped server as -2.
        run(new TrackMetadataTask(new TrackMetadataTask.Listener() {
            @Override
            public void onMetadata(TrackMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onError(String url, int code) {
                errors.add(url + " " + code);
            }
        }), new String[] {url("/stream")});
        statusCode = 404;
        run(new MetadataTask(listener), new String[] {url("/other")});
        server.stop(0);
        run(new MetadataTask(listener), new String[] {url("/gone")});

        assertEquals(List.of(url("/stream") + " -3", url("/other") + " -1", url("/gone") + " -2"), errors);
        // Each failure still delivers the shared TrackMetadata.empty() instance, so every task
        // ends with exactly one metadata callback.
        assertEquals(3, results.size());
        for (TrackMetadata metadata : results) {
            assertSame(TrackMetadata.empty(), metadata);
        }
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        statusPage = "<html><body>bad</body></html>";
        MetadataTask task = new MetadataTask(listener);
        // Cancels from the server thread mid-request. The bad page would otherwise yield a -3
        // error and an empty result, so both lists staying empty shows that a cancelled task calls
        // neither listener method.
        onStatusRequest = () -> task.cancel(true);

        run(task, new String[] {url("/stream")});

        assertEquals(Collections.emptyList(), errors);
        assertEquals(Collections.emptyList(), results);
    }
}
