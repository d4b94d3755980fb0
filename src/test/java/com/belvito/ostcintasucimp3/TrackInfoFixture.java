package com.belvito.ostcintasucimp3;

import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * What the track-info tests of the screens need from the device and the network: the tags that
 * every bundled file holds, and a live stream whose status page answers 404. Their results
 * arrive with the next Host.run().
 */
final class TrackInfoFixture {

    private StatusPage statusPage;

    void tagBundledFiles(String artist, String year) {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** A live-stream item named "Live" whose status page is missing. */
    AudioItem failingLiveStream() throws IOException {
        statusPage = new StatusPage("", 404);
        String url = statusPage.url + "/live";
        return new Playlist.PlaylistExpander("live", "live").addTracks(new String[] { url },
            new String[] { "Live" }, new String[] { "A live stream" }, new String[] { "stream" }).build().getItem(0);
    }

    int statusRequests() {
        return statusPage.requests.get();
    }

    void stop() {
        if (statusPage != null) {
            statusPage.close();
        }
    }

    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
