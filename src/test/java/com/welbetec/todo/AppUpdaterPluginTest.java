/*
 * Drives AppUpdater.install through the web layer against a local HTTP server that serves
 * /app.apk. Each test sets a responder that decides, from the request number, what the server
 * sends. Requests are recorded in arrival order, so a test can check how many were made and which
 * Range and If-Range headers each carried. The tests cover a full download with progress events
 * and the installer launch, rejections that make no request, resuming after dropped connections
 * including a 416 restart, and rejections for a concurrent call, bad files and an oversized
 * announcement.
 */
package com.welbetec.todo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterPluginTest {

    /**
     * Outcomes are compared as whole strings, so the plugin's failure message must match this text
     * exactly.
     */
    private static final String DOWNLOAD_FAILED = "reject 下载安装包失败，请检查网络后重试";

    /** How the test server answers its n-th request (from 0). */
    private interface Responder {
        void respond(HttpExchange exchange, int n) throws IOException;
    }

    /**
     * A copy-on-write list because the server's handler thread appends while the test thread
     * reads. Each request's index in it is the number passed to the responder.
     */
    private final List<HttpExchange> requests = new CopyOnWriteArrayList<>();
    /**
     * Set by each test before calling install, and read by the server's handler on its own thread.
     */
    private Responder responder;
    private HttpServer server;
    private String url;
    private WebLayer web;

    @Before
    public void start() throws Exception {
        // FileProvider caches each authority's paths for the process; each test has a new cache dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();

        // Port 0 lets the system pick a free port, and url is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            requests.add(exchange);
            // Numbering runs over the whole test and across separate install calls, because
            // requests is never cleared.
            responder.respond(exchange, requests.size() - 1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        web = new WebLayer();
        // Granted by default so that install gets as far as the download;
        // badRequestsRejectBeforeDownloading revokes it.
        shadowOf(web.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Bytes of the given size that end in a zip end-of-central-directory record. */
    private static byte[] apk(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i % 251);
        }
        // The size must be at least 22. The malformed-file test zeroes bytes[size - 22] to break
        // this record.
        bytes[size - 22] = 'P';
        bytes[size - 21] = 'K';
        bytes[size - 20] = 5;
        bytes[size - 19] = 6;
        return bytes;
    }

    private static void send(HttpExchange exchange, int status, byte[] body, int from) throws IOException {
        // Full and partial responses carry the same ETag, which a resuming request is expected to
        // send back in If-Range.
        exchange.getResponseHeaders().set("ETag", "\"v1\"");
        // from is the offset of the first byte sent, so a 206 reply carries only the remainder.
        // For example, from = 786432 on a 1572864-byte file sends its last 786432 bytes.
        exchange.sendResponseHeaders(status, body.length - from);
        exchange.getResponseBody().write(body, from, body.length - from);
    }

    /** Announces the whole file, sends its first half, then drops the connection. */
    private static void cutShort(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("ETag", "\"v1\"");
        // Content-Length announces the whole file, so the client sees the body end early rather
        // than a complete short file. Throwing also skips the handler's exchange.close().
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body, 0, body.length / 2);
        exchange.getResponseBody().flush();
        throw new IOException("connection dropped");
    }

    private String install() throws Exception {
        // The options JSON is built by concatenation; url holds no quotes, so no escaping is
        // needed.
        return web.call("AppUpdater", "install", "{\"url\":\"" + url + "\"}");
    }

    @Test
    public void installDownloadsWithProgressAndStartsTheInstaller() throws Exception {
        byte[] apk = apk(1536 * 1024);
        responder = (exchange, n) -> send(exchange, 200, apk, 0);

        assertEquals("resolve {}", install());

        // The last event must report received equal to total, that is, progress covering the
        // complete file.
        assertTrue(web.events.get(web.events.size() - 1)
            .endsWith("progress {\"received\":" + apk.length + ",\"total\":" + apk.length + "}"));
        Intent installer = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer receives a content URI under the app's FileProvider authority rather than
        // a file path.
        assertTrue(installer.getDataString(),
            installer.getDataString().startsWith("content://com.welbetec.todo.fileprovider/"));
    }

    @Test
    public void badRequestsRejectBeforeDownloading() throws Exception {
        assertEquals("reject 缺少安装包地址", web.call("AppUpdater", "install", "{}"));
        assertEquals("reject 安装包地址不合法",
            web.call("AppUpdater", "install", "{\"url\":\"ftp://127.0.0.1/app.apk\"}"));

        // With install permission revoked, the plugin must reject and open the unknown-sources
        // settings page for this package. None of the three calls may reach the server.
        shadowOf(web.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("reject 请先允许安装未知来源应用，然后重新点击更新", install());
        Intent settings = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.welbetec.todo", settings.getDataString());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void interruptedDownloadResumesWithRangeAndRestartsOn416() throws Exception {
        byte[] apk = apk(1536 * 1024);
        int half = apk.length / 2;
        // Traced order: request 0 drops halfway; request 1 resumes with a Range and gets 416, so
        // the plugin starts over; request 2, without a Range, drops halfway again; request 3
        // resumes and receives the remaining half as a 206 with a matching Content-Range.
        responder = (exchange, n) -> {
            if (n == 1) {
                exchange.sendResponseHeaders(416, -1);
            } else if (n == 3) {
                exchange.getResponseHeaders().set(
                    "Content-Range", "bytes " + half + "-" + (apk.length - 1) + "/" + apk.length);
                send(exchange, 206, apk, half);
            } else {
                cutShort(exchange, apk);
            }
        };

        assertEquals("resolve {}", install());

        assertEquals(4, requests.size());
        assertNull(requests.get(0).getRequestHeaders().getFirst("Range"));
        assertNull(requests.get(2).getRequestHeaders().getFirst("Range"));
        for (int n : new int[] {1, 3}) {
            assertEquals("bytes=" + half + "-", requests.get(n).getRequestHeaders().getFirst("Range"));
            assertEquals("\"v1\"", requests.get(n).getRequestHeaders().getFirst("If-Range"));
        }
        // The cache file must equal the source byte for byte, so the 206 remainder has to be
        // appended right after the kept first half.
        assertArrayEquals(apk,
            Files.readAllBytes(new File(web.activity.getCacheDir(), "duo-todo-update.apk").toPath()));
        assertEquals(Intent.ACTION_VIEW, shadowOf(web.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void badOrOversizedDownloadsRejectWithoutInstalling() throws Exception {
        byte[] small = apk(512 * 1024);
        responder = (exchange, n) -> send(exchange, 200, small, 0);
        // send returns without waiting, so the second install arrives while the first is still
        // running and must be refused.
        AtomicReference<String> first = web.send("AppUpdater", "install", "{\"url\":\"" + url + "\"}");
        assertEquals("reject 已有更新任务在进行中，请稍候", install());
        assertEquals(DOWNLOAD_FAILED, web.await(first));
        // Six requests are recorded in total for the two calls before the 512 KiB download is
        // rejected.
        assertEquals(6, requests.size());

        byte[] noEndRecord = apk(1536 * 1024);
        // Zeroing the first signature byte leaves a full-size file without its end record, and
        // that must fail too.
        noEndRecord[noEndRecord.length - 22] = 0;
        responder = (exchange, n) -> send(exchange, 200, noEndRecord, 0);
        assertEquals(DOWNLOAD_FAILED, install());

        responder = (exchange, n) -> {
            // Announces 201 MiB and sends no body. The plugin must reject without any progress
            // event and without starting an installer.
            exchange.sendResponseHeaders(200, 201L * 1024 * 1024);
            throw new IOException("body not sent");
        };
        // Cleared so that only events from this third call are checked.
        web.events.clear();
        assertEquals(DOWNLOAD_FAILED, install());
        assertTrue(web.events.isEmpty());
        assertNull(shadowOf(web.activity).getNextStartedActivity());
    }
}
