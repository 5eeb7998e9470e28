/*
 * Tests AudioCacheService end to end against a local HTTP server. Each test sends the service a
 * DOWNLOAD, DELETE or SAVE_CACHE intent, or calls it directly, then runStartedServices pumps the
 * intents the service started into FileDownloader and the cache loader, saver and updater, while a
 * receiver records every matching local broadcast for later checks. The server answers paths
 * starting with /missing with 404 and sends 5000 bytes for any other path. For paths starting with
 * /slow it stops after the first 1000 bytes until release is counted down, which lets a test
 * cancel mid-transfer. setUp points java.io.tmpdir at the app cache and clears the static cache
 * maps; tearDown undoes what setUp changed.
 */
package com.mivorio.dev656972.app844459;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService through the intents and calls the screens use. The services it starts
 * are run here as the system would run them, one started intent after another.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the app's action, broadcast and extra names; every name in these tests is
     * built from it.
     */
    private static final String PREFIX = "com.mivorio.dev656972.app844459.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast that matches the recorder's filter, in delivery order; actions() reads the
     * short names from it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started intents that runStartedServices routes to no cache or download service, such as the
     * PLAY an autoplay PendingIntent sends; tests count these to see that playback was requested.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Counted down by the server once a /slow response has flushed its first 1000 bytes.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds a /slow response until the test or tearDown counts it down; the server waits at most
     * five seconds and then sends the rest anyway.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Each controller that start() created, so tearDown can destroy every service the test made.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String tmpdir;
    private FileDownloader downloader;

    @Before
    public void setUp() throws Exception {
        // As on a device, where java.io.tmpdir is the app's cache directory.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // Work handed to an AsyncTask now runs inline on the thread that executes it, so it has
        // finished by the time the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The maps of earlier tests are still registered, as statics outlive a test.
        for (String name : new String[] {"audio_cache.dat", "other.dat", "Audio414439_cache.dat"}) {
            // Registers null under each file name these tests use, so no test sees a map an
            // earlier test left behind.
            AudioCacheService.putCacheMap(name, null);
        }
        // Port 0 lets the system pick a free port; url() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            if (exchange.getRequestURI().getPath().startsWith("/missing")) {
                // A length of -1 sends no body; the 404 status is what the ERROR broadcast's
                // message must contain.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The declared length of 5000 bytes covers both writes below, 1000 and then 4000.
            exchange.sendResponseHeaders(200, 5000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                // Flushing pushes the first 1000 bytes to the client before a /slow response
                // waits, so the downloader is already mid-transfer when the test cancels.
                out.flush();
                if (slow) {
                    requested.countDown();
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(new byte[4000]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Listens for every AudioCache broadcast plus FileDownloader's CANCELLED, so actions() can
        // tell the two kinds apart by prefix.
        for (String name : new String[] {"ALREADY_IN_CACHE", "LOADED", "SAVED", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.CANCELLED");
        // With the category in the filter, broadcasts that carry CATEGORY_DEFAULT still match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Releases any /slow response still waiting, so it need not sit out its five-second wait.
        release.countDown();
        // The broadcast manager is a static too: its receivers must go with the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        server.stop(0);
        // Restores the value saved in setUp for whatever runs next in this JVM.
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Records the controller for tearDown, then runs onCreate and returns the service.
     */
    private <T extends android.app.Service> T start(ServiceController<T> controller) {
        services.add(controller);
        return controller.create().get();
    }

    private AudioCacheService newService() {
        return start(Robolectric.buildService(AudioCacheService.class));
    }

    /**
     * Builds the DOWNLOAD intent a screen sends; AUTOPLAY is true only when a PendingIntent is
     * given, and that PendingIntent is what shows up in otherStarts once the file is cached.
     */
    private Intent download(String uri, PendingIntent autoplay) {
        Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        intent.putExtra(PREFIX + "extra.AUTOPLAY", autoplay != null);
        if (autoplay != null) {
            intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay);
        }
        return intent;
    }

    /**
     * Created once per test, so download and cancel intents in one test reach the same instance,
     * as they would reach the system's single running service.
     */
    private FileDownloader downloader() {
        if (downloader == null) {
            downloader = start(Robolectric.buildService(FileDownloader.class));
        }
        return downloader;
    }

    /**
     * Runs the started service intents as the system would: the downloader sees a cancel at once,
     * on the main thread, and each service then handles its intents in order. The broadcasts they
     * send are delivered after each one.
     */
    private void runStartedServices() {
        // Runs work already posted to the main looper, which may start more services, before the
        // started intents are collected.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        if (started.isEmpty()) {
            return;
        }
        for (Intent intent : started) {
            // Cancels go through onStartCommand ahead of every download handled below, so a
            // cancelDownload made before this call reaches a queued download before onHandleIntent
            // runs it.
            if (FileDownloader.CANCEL.equals(intent.getAction())) {
                downloader().onStartCommand(intent, 0, 0);
            }
        }
        for (Intent intent : started) {
            // An intent with no component, such as the PLAY sent by package, gets the empty name
            // and so ends up in otherStarts.
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                downloader().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                // Each loader, saver and updater intent gets a fresh service built with that
                // intent and added to services for teardown.
                start(Robolectric.buildService(AudioCacheLoader.class, intent)).onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                start(Robolectric.buildService(AudioCacheSaver.class, intent)).onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                start(Robolectric.buildService(AudioCacheUpdater.class, intent)).onHandleIntent(intent);
            } else {
                otherStarts.add(intent);
            }
            // Idling after each intent delivers its broadcasts and main-thread callbacks before
            // the next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Handling these intents may start more services, so this repeats until an idle pass finds
        // none started.
        runStartedServices();
    }

    /**
     * Returns the last dotted segment of each recorded action under PREFIX + kind, in delivery
     * order; for example "...AudioCache.broadcast.DOWNLOADED" gives "DOWNLOADED".
     */
    private List<String> actions(String kind) {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().startsWith(PREFIX + kind)) {
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return names;
    }

    @Test
    public void downloadCachesTheTrackPlaysItAndASecondRequestPlaysTheCachedTrack() {
        AudioCacheService service = newService();
        String uri = url("/tone.wav");
        Intent play = new Intent(PREFIX + "audio.action.PLAY").setPackage(app.getPackageName());
        // The PendingIntent wraps a PLAY addressed by package, with no component, so when the
        // service fires it, runStartedServices puts it in otherStarts.
        service.onStartCommand(download(uri, PendingIntent.getService(app, 1, play, 0)), 0, 1);
        runStartedServices();

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions("AudioCache"));
        CacheItem item = service.getCacheItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(5000, new File(item.path).length());
        assertEquals(PREFIX + "audio.action.PLAY", otherStarts.get(0).getAction());

        // A new request code gives a distinct PendingIntent; this time the cached file is found,
        // so only ALREADY_IN_CACHE is added and no second download runs, yet PLAY is still fired.
        service.onStartCommand(download(uri, PendingIntent.getService(app, 2, play, 0)), 0, 2);
        runStartedServices();
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), actions("AudioCache"));
        assertEquals(2, otherStarts.size());
        // Nothing is downloading, so the download notification is gone.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadBroadcastsItsMessage() {
        AudioCacheService service = newService();
        String uri = url("/missing.wav");
        service.onStartCommand(download(uri, null), 0, 1);
        runStartedServices();

        // The ERROR is the last broadcast, and it carries the requested URI back as extra.FILE.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "AudioCache.broadcast.ERROR", error.getAction());
        assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(uri, error.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
    }

    @Test
    public void cancellingARunningDownloadIsReportedOnce() throws Exception {
        AudioCacheService service = newService();
        String uri = url("/slow.wav");
        service.onStartCommand(download(uri, null), 0, 1);
        // Takes the downloader's request here instead of through runStartedServices, so it can run
        // on its own thread and block mid-transfer.
        Intent request = shadowOf(app).getNextStartedService();
        Thread worker = new Thread(() -> downloader().onHandleIntent(request));
        // Creating the downloader on the test thread first means the worker's downloader() call
        // returns this instance instead of creating another.
        downloader();
        worker.start();
        // Waits until the server has flushed the first 1000 bytes, so the download is in progress.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        // Runs main-looper work the worker has queued, after which the item must read DOWNLOADING.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem(uri).status);
        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel reaches the downloader on this thread while the worker is still blocked
        // reading.
        downloader().onStartCommand(cancel, 0, 2);
        // Only now may the server send the remaining 4000 bytes, so the worker sees the cancel
        // during the transfer.
        release.countDown();
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        // The cancel is reported once, and the partly written file is gone.
        assertEquals(List.of("CANCELLED"), actions("FileDownloader"));
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void cancellingAQueuedDownloadEndsCancelledWhileTheOtherDownloads() {
        AudioCacheService service = newService();
        String first = url("/first.wav");
        String second = url("/second.wav");
        service.onStartCommand(download(first, null), 0, 1);
        service.onStartCommand(download(second, null), 0, 2);
        // Both downloads are queued but not run; runStartedServices delivers this cancel before
        // either is handled, so the second never transfers while the first completes.
        service.cancelDownload(second);
        runStartedServices();

        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(first).status);
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(second).status);
        assertEquals(List.of("CANCELLED"), actions("FileDownloader"));
        assertFalse(actions("AudioCache").contains("ERROR"));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        AudioCacheService service = newService();
        String uri = url("/tone.wav");
        service.onStartCommand(download(uri, null), 0, 1);
        runStartedServices();
        File file = new File(service.getItemPath(uri));

        Intent delete = new Intent(PREFIX + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(PREFIX + "extra.FROM_URI", uri);
        service.onStartCommand(delete, 0, 2);
        // DELETE starts no other service, so idling the looper is enough to deliver its broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(service.isItemCached(uri));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        // Index 2, since DOWNLOADING and DOWNLOADED from the download come first.
        assertEquals("DELETED", actions("AudioCache").get(2));
    }

    @Test
    public void savedCacheIsLoadedByTheNextRunAndAScreensFileIsMergedIn() throws Exception {
        AudioCacheService first = newService();
        first.switchCurrentFile("audio_cache.dat");
        String shared = url("/shared.wav");
        first.onStartCommand(download(shared, null), 0, 1);
        runStartedServices();
        Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        first.onStartCommand(save, 0, 2);
        runStartedServices();
        assertTrue(actions("AudioCache").contains("SAVED"));
        String path = first.getItemPath(shared);
        // Removed from the list as well as destroyed, so tearDown does not destroy the first
        // service a second time.
        services.remove(0).destroy();

        // A screen's own file from an earlier version, with one entry of its own.
        AudioCacheMap screenMap = new AudioCacheMap(null);
        // Written with the map's own writeTo, so the file has the format the service reads back.
        screenMap.setItemPath("screen.wav", "/x/screen.wav");
        screenMap.setItemDownloaded("screen.wav", true);
        try (OutputStream out = app.openFileOutput("Audio414439_cache.dat", Context.MODE_PRIVATE)) {
            screenMap.writeTo(out);
        }
        // A new process starts with no maps in memory.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService second = newService();
        second.switchCurrentFile("audio_cache.dat");
        // Folds the screen's entries into the current map and deletes its file, which the last
        // assertion checks.
        second.mergeAndDeleteFile("Audio414439_cache.dat");
        runStartedServices();

        assertTrue(second.isItemCached(shared));
        assertEquals(path, second.getItemPath(shared));
        assertTrue(second.isItemCached("screen.wav"));
        assertFalse(app.getFileStreamPath("Audio414439_cache.dat").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereAndStillPlays() {
        AudioCacheService service = newService();
        service.switchCurrentFile("audio_cache.dat");
        runStartedServices();
        String uri = url("/tone.wav");
        Intent play = new Intent(PREFIX + "audio.action.PLAY").setPackage(app.getPackageName());
        service.onStartCommand(download(uri, PendingIntent.getService(app, 1, play, 0)), 0, 1);
        // Holds back the download while the current file switches to other.dat, so the download
        // finishes after its own cache file has stopped being current.
        Intent request = shadowOf(app).getNextStartedService();
        service.switchCurrentFile("other.dat");
        runStartedServices();
        downloader().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();

        // The entry is found in the map of the file that was current when the download was
        // requested, read from the static registry.
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isItemCached(uri));
        assertEquals(1, otherStarts.size());
        assertTrue(actions("AudioCache").contains("DOWNLOADED"));
    }
}
