/*
 * Checks that Audio446453's track info shows the first bundled file's title and artist tags
 * together with the track's own description. The tags are given to host.tags() for that file's
 * path before the screen opens, and the track-info item is chosen with group 6.
 */
package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio446453Test {

    private final Host host = new Host();

    private void trackInfo(Audio446453 screen) throws Exception {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        host.run();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheFilesOwnTitleTag() throws Exception {
        // The path ends in track1.wav and the expected description is the first track's, which
        // matches item id 0 in trackInfo().
        host.tags("Audio446453/playlist_871500_495624_446453/track1.wav", "Tagged title", "The Band", "Tones", "1999");
        Audio446453 screen = host.open(Audio446453.class).get();
        trackInfo(screen);

        assertEquals("Tagged title", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals("The Band", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
        assertEquals("First placeholder track", text(ShadowDialog.getLatestDialog(), R.id.description_text));
    }
}
