/*
 * Tests FileDownloader on its own, handing it a download intent directly and recording the local
 * broadcasts it sends. A local HTTP server serves /tone.wav as 5000 bytes of value 7 typed
 * audio/wav and /page as a four-byte HTML page; no context matches other paths, so /missing.wav
 * gets the server's own 404. Each download() builds a fresh service, runs onHandleIntent on the
 * test thread and destroys it, so the broadcasts of several calls in one test land back to back in
 * broadcasts.
 */
package com.mivorio.dev656972.app844459;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.mivorio.dev656972.app844459.";
    private HttpServer server;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            byte[] body = new byte[5000];
            Arrays.fill(body, (byte) 7);
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p/>".getBytes());
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Registers for the downloader's five broadcasts only, so actions() needs no prefix
        // filter.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "CANCELLED", "PROGRESS"}) {
            filter.addAction(PREFIX + "FileDownloader.broadcast." + name);
        }
        // With the category in the filter, broadcasts carrying CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void download(String uri, File to) {
        // An explicit intent with no action: source, destination, accept header and refused types
        // all travel as extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        intent.putExtra(PREFIX + "extra.TO_PATH", to.getAbsolutePath());
        intent.putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*");
        // text/html is refused even though the response's type also carries a charset, as the
        // /page case shows.
        intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, intent).create();
        // Runs the download synchronously here, so every broadcast has been sent when download()
        // returns.
        controller.get().onHandleIntent(intent);
        controller.destroy();
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    @Test
    public void downloadsFileAndBroadcastsItsPath() throws Exception {
        File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.wav");
        download(url("/tone.wav"), dest);

        // A 5000-byte body yields one PROGRESS between DOWNLOADING and DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        Intent done = broadcasts.get(2);
        assertEquals(dest.getAbsolutePath(), done.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(url("/tone.wav"), done.getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(5000, Files.size(dest.toPath()));
        // TOTAL_BYTES equals the length the server declared.
        assertEquals(5000L, broadcasts.get(1).getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
    }

    @Test
    public void missingFileAndRefusedMimeTypeEndInError() {
        File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "x.wav");
        download(url("/missing.wav"), dest);
        download(url("/page"), dest);

        // Each failure sends DOWNLOADING before ERROR; the 404 and the refused type are both named
        // in their messages.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        assertTrue(broadcasts.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        assertTrue(broadcasts.get(3).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        // Neither failed download leaves a file at the destination.
        assertFalse(dest.exists());
    }
}
