package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio446455Test {

    private final Host host = new Host();
    private final AudioService service = host.service(AudioService.class);
    private int requests;

    private void trackInfo(Audio446455 screen, int row) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals("Track info")) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        host.run();
    }

    @Test
    public void opensFromTheStartScreenAndPlaysATrack() throws Exception {
        Audio446455 screen = host.open(Audio446455.class).get();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track two", service.getCurrentItem().title);
        assertEquals("Track two", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void aStatusPageThatCannotBeReadIsNotAskedForAgain() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                requests++;
                exchange.sendResponseHeaders(200, 7);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write("garbage".getBytes("UTF-8"));
                }
            }
        });
        server.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
            Audio446455.class.getName(), "Audio446455/playlist_871500_495624_446455");
        service.setPlaylist(expander.addTracks(
            new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/" }, new String[] { "Live radio" },
            new String[] { "A live stream" }, new String[] { "stream" }).build());
        Audio446455 screen = host.open(Audio446455.class).get();

        trackInfo(screen, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ShadowDialog.getLatestDialog().cancel();
        host.run();
        trackInfo(screen, 0);
        server.stop(0);

        assertEquals(1, requests);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Live radio", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A live stream", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void refreshGoesThroughItsPlaylistManager() throws Exception {
        final Audio446455 screen = host.open(Audio446455.class).get();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Audio446455_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED;
            }
        });
        assertTrue(screen.getFileStreamPath("Audio446455_playlist.json").exists());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
