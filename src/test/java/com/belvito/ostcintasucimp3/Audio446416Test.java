/*
 * Checks that Audio446416's track-info dialog takes its title and artist from the file's tags and
 * its description from the track. The fake metadata is registered first, then a hand-built menu
 * item is handed to the screen, and the latest dialog is read.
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
public class Audio446416Test {

    private final Host host = new Host();

    // This screen shows the file's own title tag, where Audio446411 shows the track's title.
    @Test
    public void trackInfoShowsTheTagsOfTheFile() throws Exception {
        // Every file descriptor the screen opens maps to the key "track", so the metadata below
        // matches whichever file is read.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "track";
            }
        });
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource("track"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource("track"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        Audio446416 screen = host.open(Audio446416.class).get();

        // This item uses id 1, where the sibling tests use 0, and it goes with the second track's
        // description expected below.
        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        host.run();

        // The dialog is looked up only after host.run() returns, so the checks read whichever
        // dialog is latest at that point.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tagged title", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tagged artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Second placeholder track", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
