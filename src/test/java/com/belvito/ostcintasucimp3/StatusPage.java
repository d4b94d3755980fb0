/*
 * Serves a fixed page over HTTP on a loopback port that the system picks. Every request to any
 * path gets status 200 with the page's UTF-8 bytes and increments a counter that tests read. close
 * stops the server.
 */
package com.belvito.ostcintasucimp3;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** A stream server on loopback that answers every request with one status page and counts them. */
final class StatusPage implements AutoCloseable {

    /**
     * Atomic because the server's handler thread increments it while the test thread reads it.
     */
    final AtomicInteger requests = new AtomicInteger();
    final String url;
    private final HttpServer server;

    StatusPage(final String page) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
