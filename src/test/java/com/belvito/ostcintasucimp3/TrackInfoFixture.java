package com.belvito.ostcintasucimp3;

import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import java.io.FileDescriptor;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * What the track-info tests of the screens need from the device: the tags that every bundled
 * file holds. Their results arrive with the next Host.run().
 */
final class TrackInfoFixture {

    void tagBundledFiles(String artist, String year) {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
