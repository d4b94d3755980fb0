package com.belvito.ostcintasucimp3;

import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * What the track-info tests of the screens need from the device and the network: the tags that
 * every bundled file holds, and a live stream whose status page answers 404. The lookups run at
 * once, and their results arrive with the next Host.run().
 */
final class TrackInfoFixture {

    final AtomicInteger statusRequests = new AtomicInteger();
    private HttpServer server;

    TrackInfoFixture() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    void tagBundledFiles(String artist, String year) {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** A live-stream item named "Live" whose status page is missing. */
    AudioItem failingLiveStream() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            statusRequests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        return new Playlist.PlaylistExpander("live", "live").addTracks(new String[] { url },
            new String[] { "Live" }, new String[] { "A live stream" }, new String[] { "stream" }).build().getItem(0);
    }

    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
