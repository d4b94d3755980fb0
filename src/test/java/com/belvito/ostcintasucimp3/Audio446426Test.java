/*
 * Checks that Audio446426's track-info dialog, opened through a menu item of group 6, shows the
 * track's title along with the artist and year the fixture tags its bundled files with.
 */
package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Audio446426Test {

    private final Host host = new Host();
    private final TrackInfoFixture fixture = new TrackInfoFixture();

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        // Only the artist and year are passed in, and the expected title "Track one" is neither of
        // them.
        fixture.tagBundledFiles("An artist", "1999");
        Audio446426 screen = host.open(Audio446426.class).get();
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        host.run();
        assertEquals("Track one", TrackInfoFixture.dialogText(R.id.title_text));
        assertEquals("An artist", TrackInfoFixture.dialogText(R.id.artist_text));
        assertEquals("1999", TrackInfoFixture.dialogText(R.id.year_text));
    }
}
