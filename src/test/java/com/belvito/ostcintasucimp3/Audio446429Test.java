/*
 * Checks Audio446429's track info. The tags of a bundled file reach the dialog, and dialog id 3
 * falls back to a toast when no item is pending. When the item's file is not there, the dialog
 * falls back to the item's own title and description.
 */
package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio446429Test {

    private final Host host = new Host();
    private final TrackInfoFixture fixture = new TrackInfoFixture();

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        fixture.tagBundledFiles("An artist", "1999");
        Audio446429 screen = host.open(Audio446429.class).get();
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        host.run();
        assertEquals("Track one", TrackInfoFixture.dialogText(R.id.title_text));
        assertEquals("An artist", TrackInfoFixture.dialogText(R.id.artist_text));
        assertEquals("1999", TrackInfoFixture.dialogText(R.id.year_text));
    }

    @Test
    public void trackInfoWithNoItemOrNoFileSaysSoOrShowsTheTitleAlone() throws Exception {
        Audio446429 screen = host.open(Audio446429.class).get();
        // Nothing has been chosen from the menu before this call, and the result expected is the
        // toast rather than a dialog.
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        // The item is built outside the screen's playlist and set on the field directly, so the
        // dialog is driven by this field alone, and the test never provides "missing.wav".
        screen.pendingTrackInfoItem = new Playlist.PlaylistExpander("x", "x").addTracks(new String[] { "missing.wav" },
            new String[] { "Missing" }, new String[] { "No such file" }, new String[] { "asset" }).build().getItem(0);
        screen.showDialog(3);
        host.run();
        assertEquals("Missing", TrackInfoFixture.dialogText(R.id.title_text));
        assertEquals("No such file", TrackInfoFixture.dialogText(R.id.description_text));
    }
}
