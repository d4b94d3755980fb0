/*
 * Checks two context actions of Audio446427: track info shows the bundled tags the fixture sets,
 * and sharing the first row puts its album before its artist. Both tests build the menu item by
 * hand and pick the action by its group id.
 */
package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Audio446427Test {

    private final Host host = new Host();
    private final TrackInfoFixture fixture = new TrackInfoFixture();

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        fixture.tagBundledFiles("An artist", "1999");
        Audio446427 screen = host.open(Audio446427.class).get();
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        host.run();
        assertEquals("Track one", TrackInfoFixture.dialogText(R.id.title_text));
        assertEquals("An artist", TrackInfoFixture.dialogText(R.id.artist_text));
        assertEquals("1999", TrackInfoFixture.dialogText(R.id.year_text));
    }

    @Test
    public void sharingARowNamesItsAlbumBeforeItsArtist() throws Exception {
        Audio446427 screen = host.open(Audio446427.class).get();
        // The item comes straight from the list's adapter, so the fields set below are on the
        // object behind row 0.
        AudioItem item = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        item.artist = "An artist";
        item.album = "An album";
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        // No host.run() follows, so the share intent must already be started when this call
        // returns.
        screen.onContextItemSelected(share);
        // No year is set here, and the parentheses hold two parts: the album, then the artist.
        assertEquals("Listening to Track one (An album, An artist)",
            shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
