package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio446419Test {

    private final Host host = new Host();

    @Test
    public void opensFromTheStartScreenAndPlaysATrack() throws Exception {
        Audio446419 screen = host.open(Audio446419.class).get();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.run();

        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getPlaybackState());
        assertEquals("Track two", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    // Unlike Audio446411, a status page it cannot read is remembered: the next time it shows the
    // stream's own data without asking the server again.
    @Test
    public void aStreamWithAnUnreadableStatusPageIsNotAskedTwice() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                byte[] page = "<html><body>no status here</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
            expander.playlistId = Audio446419.class.getName();
            host.service(AudioService.class).setPlaylist(expander.addTracks(
                new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/live" },
                new String[] { "Live" }, new String[] { "A live stream" }, new String[] { "stream" }).build());
            Audio446419 screen = host.open(Audio446419.class).get();
            RoboMenuItem trackInfo = new RoboMenuItem(0);
            trackInfo.setGroupId(6);

            screen.onContextItemSelected(trackInfo);
            host.run();
            Dialog waiting = ShadowDialog.getLatestDialog();
            assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());

            waiting.cancel();
            host.run();
            screen.onContextItemSelected(trackInfo);
            host.run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Live", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
