package com.belvito.ostcintasucimp3;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** A stream server on loopback that answers every request with one status page and counts them. */
final class StatusPage implements AutoCloseable {

    final AtomicInteger requests = new AtomicInteger();
    final String url;
    private final HttpServer server;

    StatusPage(String page) throws IOException {
        this(page, 200);
    }

    /** The same with an HTTP status code other than 200. */
    StatusPage(final String page, final int code) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A live stream track whose uri is this server. */
    AudioItem stream() {
        return new Playlist.PlaylistExpander("list", "Radio").addTracks(new String[] { url },
            new String[] { "Radio" }, new String[] { "Live" }, new String[] { "stream" }).build().getItem(0);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
