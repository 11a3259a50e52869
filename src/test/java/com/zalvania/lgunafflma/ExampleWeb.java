/*
 * Serves the test web. start() runs one HTTP server per JVM on a free local port and routes the
 * JVM's http traffic to it through the proxy properties. Each request is counted, held until the
 * gate opens, then mapped from its host and path to a resource file. Offline hosts and missing
 * files get error answers with no body, and found files get a content type picked from their
 * extension. Tests steer the server through the static offline set and the gate latch, both of
 * which start() resets.
 */
package com.zalvania.lgunafflma;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers on 127.0.0.1 for the example hosts of the app's data, from src/test/resources/web/HOST.
 * The JVM's HTTP proxy points at it. A host in offline answers 503; while gate is closed, every
 * answer waits for it; requests counts them.
 */
final class ExampleWeb {
    static final Set<String> offline = ConcurrentHashMap.newKeySet();
    static volatile CountDownLatch gate = new CountDownLatch(0);
    static final AtomicInteger requests = new AtomicInteger();
    private static HttpServer server;

    static synchronized void start() throws IOException {
        offline.clear();
        // Opens whatever latch is current, so a one-count gate that an earlier test left closed
        // can't stall the next test.
        gate.countDown();
        if (server != null) {
            return;
        }
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request gets its own thread, so all requests are counted at once even while the
        // gate holds them.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            URI uri = exchange.getRequestURI();
            // Through a proxy the request line carries the full URL, so the host is taken from it;
            // the Host header covers a plain request.
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            File file = new File("src/test/resources/web/" + host + uri.getPath());
            if (offline.contains(host) || !file.isFile()) {
                // Offline wins over a missing file, and a length of -1 sends the status with no
                // body.
                exchange.sendResponseHeaders(offline.contains(host) ? 503 : 404, -1);
                exchange.close();
                return;
            }
            String name = file.getName();
            String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".xml") ? "application/rss+xml" : "text/html";
            exchange.getResponseHeaders().set("Content-Type", type);
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // These proxy properties apply to http URLs only, so only those go through this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }
}
