package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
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
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** File download with its ETag, and the offscreen web view, as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class PlatformWebTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        Engine.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void download(String url, File target) throws Exception {
        activity.downloadFile(url, target.getPath());
        // The default executor has one thread, so this runs once the download has finished.
        TaskExecutor.sDefaultExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void downloadKeepsTheETagAndSkipsAnUnchangedFile() throws Exception {
        List<String> sent = new ArrayList<>();
        String[] body = {"version 1"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/news.json", exchange -> {
            String tag = exchange.getRequestHeaders().getFirst("If-None-Match");
            sent.add(String.valueOf(tag));
            if ("\"v1\"".equals(tag)) {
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
            download(url, target);
            assertEquals("version 1", new String(Files.readAllBytes(target.toPath())));
            assertEquals("\"v1\"", new String(Files.readAllBytes(new File(target.getPath() + ".etag").toPath())));

            body[0] = "version 2";
            download(url, target);
            assertEquals("version 1", new String(Files.readAllBytes(target.toPath())));
            new File(target.getPath() + ".etag").delete();
            download(url, target);
            assertEquals("version 2", new String(Files.readAllBytes(target.toPath())));
            assertEquals(List.of("null", "\"v1\"", "null"), sent);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void offscreenWebViewLoadsMessagesResizesAndCaptures() {
        activity.startOffscreenWebView();
        FeralOffscreenWebView view = activity.offscreenWebView;
        activity.loadOffscreenURL("https://example.com/hud.html");
        activity.postOffscreenMessage("{\"score\":3}");
        activity.resizeOffscreenWebView(64, 32);
        activity.triggerOffscreenCapture(5);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://example.com/hud.html", shadowOf(view).getLastLoadedUrl());
        assertEquals(List.of("{\"score\":3}"), ((ShadowWebViewPage) Shadow.extract(view)).messages);
        assertEquals(64, view.getLayoutParams().width);
        Object[] capture = Engine.last("sendCapture");
        assertEquals(5, capture[0]);
        assertEquals(64, ((Bitmap) capture[1]).getWidth());
        assertEquals(32, ((Bitmap) capture[1]).getHeight());

        activity.destroyOffscreenWebView();
        activity.triggerOffscreenCapture(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.offscreenWebView);
        assertEquals(1, Engine.count("sendCapture"));
    }
}
