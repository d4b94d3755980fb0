package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio446426Test {

    private final Host host = new Host();

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromTheStartScreenAndPlaysATrack() throws Exception {
        Audio446426 screen = host.open(Audio446426.class).get();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getPlaybackState());
        assertEquals("Track two", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // What the bundled file holds, whichever descriptor opens it
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Audio446426 screen = host.open(Audio446426.class).get();
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Track one", text(dialog, R.id.title_text));
        assertEquals("An artist", text(dialog, R.id.artist_text));
        assertEquals("1999", text(dialog, R.id.year_text));
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            AudioItem live = new Playlist.PlaylistExpander("live", "live").addTracks(new String[] { url },
                new String[] { "Live" }, new String[] { "A live stream" }, new String[] { "stream" }).build().getItem(0);
            Audio446426 screen = host.open(Audio446426.class).get();

            screen.pendingItem = live;
            screen.showDialog(3);
            host.run();
            assertEquals(1, requests.get());
            ShadowDialog.getLatestDialog().cancel();
            host.run();

            screen.pendingItem = live;
            screen.showDialog(3);
            host.run();
            assertEquals("Live", text(ShadowDialog.getLatestDialog(), R.id.title_text));
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
