package com.belvito.ostcintasucimp3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A live stream's status page on loopback for the track-info tests: every request gets the same
 * page, and the requests are counted.
 */
final class StatusPage implements HttpHandler, Closeable {

    final AtomicInteger requests = new AtomicInteger();
    private final byte[] page;
    private final HttpServer server;

    StatusPage(String page) throws IOException {
        this.page = page.getBytes("UTF-8");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the track-info tasks as they are started, so that their results wait only for the looper. */
    static void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
    }
}
