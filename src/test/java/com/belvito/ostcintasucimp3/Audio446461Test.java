/*
 * Checks Audio446461's track info for a stream whose status page cannot be read. A local server
 * sends a page that is no status page and breaks off the first response. Each of three lookups
 * must show the track title, and the server must be asked twice: once for the broken-off try and
 * once after it, but not again after the unreadable page.
 */
package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio446461Test {

    private final Host host = new Host();

    /** Asks for the first row's track info and returns the dialog shown once the lookup is done. */
    private Dialog trackInfo(Audio446461 screen) throws Exception {
        // Picks the "Track info" entry from a context menu built on the first row's view, so the
        // ids come from the screen's own menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals("Track info")) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        // Waits until pendingTask reports FINISHED, for at most 500 rounds of 10 ms; a null task
        // ends the loop at once.
        for (int i = 0; i < 500 && screen.pendingTask != null
                && screen.pendingTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            host.run();
        }
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aBrokenOffLookupIsAskedAgainButAnUnreadablePageIsNot() throws Exception {
        // The stream's server sends a page that is no status page, which breaks off the first time
        final AtomicInteger asked = new AtomicInteger();
        // Binds to a free loopback port chosen by the system, and the URL below reads that port
        // back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                out.write("<html><body>not a status page".getBytes("UTF-8"));
                out.flush();
                // The first request throws after flushing part of the page, so the client gets an
                // unfinished chunked body, while later requests close it properly.
                if (asked.incrementAndGet() == 1) {
                    throw new IOException("The connection breaks off");
                }
                out.close();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            host.service(AudioService.class).setPlaylist(new Playlist.PlaylistExpander(Audio446461.class.getName(), null)
                .addTracks(new String[] { url }, new String[] { "Live radio" }, new String[] { "" }, new String[] { "stream" }).build());
            Audio446461 screen = host.open(Audio446461.class).get();

            for (int i = 0; i < 3; i++) {
                Dialog info = trackInfo(screen);
                assertEquals("Live radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            }
            assertEquals(2, asked.get());
        } finally {
            // Stopping the server in finally releases the port even if an assertion fails.
            server.stop(0);
        }
    }
}
