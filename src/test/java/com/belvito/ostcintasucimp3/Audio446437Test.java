/*
 * Checks that Audio446437's track info shows the file's title and album tags as Robolectric's
 * metadata shadow reports them. The tags are registered before the screen opens, and the
 * track-info item is handed to the screen. host.run() is then called until gettingTrackItem
 * clears.
 */
package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import java.io.FileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio446437Test {

    private final Host host = new Host();

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // Its own tag callback shows the file's tags, its title tag included.
    @Test
    public void trackInfoShowsTheTagsOfTheFile() throws Exception {
        // Mapping every descriptor to "the asset" makes the key built below match any file the
        // screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "the asset");
        DataSource file = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        Audio446437 screen = host.open(Audio446437.class).get();

        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // Runs at most 200 rounds of 10 ms, about two seconds; on a time-out the assertions still
        // run against the latest dialog.
        for (int i = 0; i < 200 && screen.gettingTrackItem != null; i++) {
            Thread.sleep(10);
            host.run();
        }
        assertEquals("Tagged title", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals("An album", text(ShadowDialog.getLatestDialog(), R.id.album_text));
    }
}
