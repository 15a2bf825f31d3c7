/*
 * Runs MainActivity's file download, attachment zipping and offscreen web view against a local
 * HTTP server, the file system and a web view shadow. Downloads run on TaskExecutor's default
 * executor and are awaited by submitting an empty task behind them. Each downloaded file keeps its
 * ETag in a sibling file with an .etag suffix; that tag is sent back as If-None-Match, so an
 * unchanged resource is answered with 304 and the file is left alone. The open-file checks read
 * /proc/self/fd and so depend on a Linux host.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.belrebex.framework.engine.Engine;
import com.belrebex.framework.engine.ShadowWebViewPage;
import com.belrebex.tropico3demo.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * File download with its ETag, the zip of email attachments, and the offscreen web view, as the
 * engine calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformWebTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        Engine.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Waits up to ten seconds for the download; a timeout throws and fails the test.
     */
    private void download(String url, File target) throws Exception {
        activity.downloadFile(url, target.getPath());
        // The default executor has one thread, so this runs once the download has finished.
        TaskExecutor.sDefaultExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /** Whether this process still holds the file open (Linux). */
    private static boolean isOpen(File file) throws IOException {
        Path path = file.toPath().toAbsolutePath();
        // Each entry under /proc/self/fd is a symbolic link to what that descriptor refers to, so
        // a match with the absolute path means a descriptor is still open on the file.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException e) {
                    // A descriptor can close between listing and reading, so an unreadable entry
                    // counts as no match.
                    return false;
                }
            });
        }
    }

    @Test
    public void downloadKeepsTheETagAndSkipsAnUnchangedFile() throws Exception {
        List<String> sent = new ArrayList<>();
        String[] body = {"version 1"};
        // Port 0 lets the system choose a free port, which is read back from getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/news.json", exchange -> {
            String tag = exchange.getRequestHeaders().getFirst("If-None-Match");
            // Records each If-None-Match header in order, as "null" when none was sent, so the
            // test can tell which requests were conditional.
            sent.add(String.valueOf(tag));
            if ("\"v1\"".equals(tag)) {
                // A length of -1 sends no body, since a 304 carries none.
                exchange.sendResponseHeaders(304, -1);
            } else {
                byte[] bytes = body[0].getBytes();
                exchange.getResponseHeaders().add("ETag", "\"v1\"");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/news.json";
            File target = new File(activity.getFilesDir(), "news.json");
            // No tag is stored yet, so a full 200 response writes the body and saves the quoted
            // tag beside it.
            download(url, target);
            assertEquals("version 1", new String(Files.readAllBytes(target.toPath())));
            assertEquals("\"v1\"", new String(Files.readAllBytes(new File(target.getPath() + ".etag").toPath())));

            body[0] = "version 2";
            // The served body has changed but the tag still matches, so the 304 leaves version 1
            // on disk.
            download(url, target);
            assertEquals("version 1", new String(Files.readAllBytes(target.toPath())));
            // With the tag file deleted, the next request goes out unconditional and fetches
            // version 2.
            new File(target.getPath() + ".etag").delete();
            download(url, target);
            assertEquals("version 2", new String(Files.readAllBytes(target.toPath())));
            assertEquals(List.of("null", "\"v1\"", "null"), sent);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aDownloadCutShortIsFetchedWholeNextTime() throws Exception {
        List<String> sent = new ArrayList<>();
        String[] served = {"\"v2\""};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/news.json", exchange -> {
            String tag = exchange.getRequestHeaders().getFirst("If-None-Match");
            sent.add(String.valueOf(tag));
            if (served[0].equals(tag)) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.getResponseHeaders().add("ETag", served[0]);
                // A length of 0 selects chunked encoding, so no length header reveals the short
                // body and only the broken response shows it.
                exchange.sendResponseHeaders(200, 0);
                if (served[0].equals("\"v2\"")) {
                    // The connection drops partway through version 2.
                    exchange.getResponseBody().write("vers".getBytes());
                    exchange.getResponseBody().flush();
                    // Throwing here ends the response after four bytes without a proper end of
                    // body.
                    throw new IOException("connection lost");
                }
                exchange.getResponseBody().write("version 1".getBytes());
            }
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/news.json";
            File target = new File(activity.getFilesDir(), "news.json");
            // An earlier download left version 1 and its tag.
            Files.write(target.toPath(), "version 1".getBytes());
            Files.write(new File(target.getPath() + ".etag").toPath(), "\"v1\"".getBytes());
            // The stored tag v1 differs from the served v2, so a full fetch starts and then fails
            // partway.
            download(url, target);
            // The failed fetch must not leave the target file open.
            assertFalse(isOpen(target));

            // Version 2 is withdrawn; the cut-short file is not taken for version 1.
            served[0] = "\"v1\"";
            // The server would now answer v1 with a 304, but this request goes out with no tag, so
            // after the failed download the full version 1 body is fetched again instead of
            // keeping what the partial download left.
            download(url, target);
            assertEquals("version 1", new String(Files.readAllBytes(target.toPath())));
            assertEquals(List.of("\"v1\"", "null"), sent);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void emailAttachmentsAreNotLeftOpenAfterZipping() throws Exception {
        File log = new File(activity.getFilesDir(), "log.txt");
        Files.write(log.toPath(), "log".getBytes());
        // Zipping reads the log into the archive; once the email is started for request 1003, no
        // descriptor may remain open on the log.
        activity.doEmailIntent("help@example.com", "Bug", null, new String[]{log.getPath()}, true);
        assertEquals(1003, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertFalse(isOpen(log));
    }

    @Test
    public void offscreenWebViewLoadsMessagesResizesAndCaptures() {
        // The calls below act on the view created here; the assertions follow one idle of the main
        // looper, which runs whatever these calls posted.
        activity.startOffscreenWebView();
        FeralOffscreenWebView view = activity.offscreenWebView;
        activity.loadOffscreenURL("https://example.com/hud.html");
        activity.postOffscreenMessage("{\"score\":3}");
        activity.resizeOffscreenWebView(64, 32);
        activity.triggerOffscreenCapture(5);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://example.com/hud.html", shadowOf(view).getLastLoadedUrl());
        // ShadowWebViewPage records posted messages in order; the JSON text arrives unchanged.
        assertEquals(List.of("{\"score\":3}"), ((ShadowWebViewPage) Shadow.extract(view)).messages);
        assertEquals(64, view.getLayoutParams().width);
        // sendCapture carries the request id and a bitmap sized to the resized view, 64 by 32.
        Object[] capture = Engine.last("sendCapture");
        assertEquals(5, capture[0]);
        assertEquals(64, ((Bitmap) capture[1]).getWidth());
        assertEquals(32, ((Bitmap) capture[1]).getHeight());

        // After destroy the field is cleared and a capture request sends nothing, so the count
        // stays at the single capture for id 5.
        activity.destroyOffscreenWebView();
        activity.triggerOffscreenCapture(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.offscreenWebView);
        assertEquals(1, Engine.count("sendCapture"));
    }
}
