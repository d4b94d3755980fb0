/*
 * Checks the share text that Audio446422 builds from a track's title, album, artist and year. The
 * playlist is placed in the AudioService before the screen opens, its one item is changed in
 * place, and the test reads the intent the screen starts.
 */
package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Audio446422Test {

    private final Host host = new Host();

    // The screen takes this list over from the service, as it does when it finds its own list there.
    private Audio446422 openWith(String uri, String type) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.playlistId = Audio446422.class.getName();
        host.service(AudioService.class).setPlaylist(expander.addTracks(
            new String[] { uri }, new String[] { "Intro" }, new String[] { "A track" }, new String[] { type }).build());
        return host.open(Audio446422.class).get();
    }

    /**
     * Only the group id varies between calls, and host.run() follows each selection before the
     * caller looks at what it started.
     */
    private void select(Audio446422 screen, int group) throws Exception {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    // Audio446411 puts the artist first.
    @Test
    public void sharedTextPutsTheAlbumBeforeTheArtist() throws Exception {
        Audio446422 screen = openWith("track1.wav", "asset");
        // The item is taken from the service's own list rather than rebuilt, so the fields set
        // below are on the object the service holds.
        AudioItem item = host.service(AudioService.class).getPlaylist().getItem(0);
        item.artist = "Band";
        item.album = "Album";
        item.year = "1999";

        select(screen, 4);

        Intent share = shadowOf(screen).getNextStartedActivity();
        // Worked through: the title Intro is followed by album, artist and year in that order,
        // which gives "Intro (Album, Band, 1999)".
        assertEquals("Listening to Intro (Album, Band, 1999)", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
