/*
 * Checks how Audio446459 looks up a stream's status page for track info. A local HTTP server
 * answers with a page that is no status page and breaks off its first response. Three track-info
 * lookups must all show the track title while the server is asked only twice.
 */
package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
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
public class Audio446459Test {

    private final Host host = new Host();

    /** The stream's title as the track-info dialog shows it, once the lookup is done. */
    private String trackInfoTitle(Audio446459 screen) throws Exception {
        // A real context menu is built from the first row's view, and the item is picked by its
        // title, so group and item ids come from the screen itself.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals("Track info")) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        // Waits up to 500 rounds of 10 ms, about five seconds, until the latest dialog is an
        // AlertDialog; a null latest dialog fails the instanceof check and keeps the loop going.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            host.run();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        // Robolectric prepares a managed dialog only when it creates it, so the next one is new
        screen.removeDialog(2);
        return title;
    }

    @Test
    public void anUnreadableStatusPageIsNotFetchedAgainABrokenOffOneIs() throws Exception {
        // The stream's server sends a page that is no status page, which breaks off the first time
        final AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back below with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A length of 0 sends the body chunked, so throwing before close() leaves the
                // response without its final chunk.
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                out.write("<html><body>not a status page".getBytes("UTF-8"));
                out.flush();
                // Worked through: request 1 makes the count 1 and throws, and request 2 makes it 2
                // and closes normally, which is why exactly two requests are expected.
                if (asked.incrementAndGet() == 1) {
                    throw new IOException("The connection breaks off");
                }
                out.close();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            host.service(AudioService.class).setPlaylist(new Playlist.PlaylistExpander(Audio446459.class.getName(), null)
                .addTracks(new String[] { url }, new String[] { "Live radio" }, new String[] { "" }, new String[] { "stream" }).build());
            Audio446459 screen = host.open(Audio446459.class).get();

            assertEquals("Live radio", trackInfoTitle(screen));
            assertEquals("Live radio", trackInfoTitle(screen));
            assertEquals("Live radio", trackInfoTitle(screen));
            assertEquals(2, asked.get());
        } finally {
            // stop(0) runs even when an assertion fails, so the port is released without waiting.
            server.stop(0);
        }
    }
}
