/*
 * The first serve call starts one loopback HTTP server and installs one https handler for the
 * whole JVM; later calls only swap the page both of them read. Every https URL, whatever its host
 * or path, opens a plain http connection to the server's root without a proxy.
 */
package com.ap.gdpr.internal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: the GeoHelpers' https page fetch gets a page served on 127.0.0.1, or, with no page,
 * fails at once. No test reaches the internet.
 */
public final class TestPage {
    private static HttpServer server;
    /**
     * Volatile because the server thread and the fetching threads read it while tests replace it.
     */
    private static volatile String page;

    /**
     * Serves this page for every https URL from now on; null makes each https fetch fail.
     */
    public static synchronized void serve(String html) throws IOException {
        page = html;
        // The stream handler factory can be set only once per JVM, so setup runs once and later
        // calls just change the page.
        if (server != null)
            return;
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        final int port = server.getAddress().getPort();
        // Returning null for other protocols leaves their default handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (page == null)
                    throw new IOException("no route to " + url);
                return new URL("http", "127.0.0.1", port, "/").openConnection(Proxy.NO_PROXY);
            }
        });
    }
}
