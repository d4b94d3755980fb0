package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio446453Test {

    private final Host host = new Host();
    private final AudioService service = host.service(AudioService.class);

    private void trackInfo(Audio446453 screen) throws Exception {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        host.run();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // Unlike Audio446411, a status page it cannot read is remembered: the wait dialog stays, and
    // the next time the stream's own title shows without asking the server again.
    @Test
    public void aStatusPageThatCannotBeReadIsNotAskedForAgain() throws Exception {
        try (StatusPage statusPage = new StatusPage("garbage")) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                Audio446453.class.getName(), "Audio446453/playlist_871500_495624_446453");
            service.setPlaylist(expander.addTracks(new String[] { statusPage.url }, new String[] { "Live radio" },
                new String[] { "A live stream" }, new String[] { "stream" }).build());
            Audio446453 screen = host.open(Audio446453.class).get();

            trackInfo(screen);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            ShadowDialog.getLatestDialog().cancel();
            host.run();
            trackInfo(screen);

            assertEquals(1, statusPage.requests.get());
            assertEquals("Live radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
            assertEquals("A live stream", text(ShadowDialog.getLatestDialog(), R.id.description_text));
        }
    }

    // Audio446411 shows the playlist's title; this screen shows the file's own title tag.
    @Test
    public void trackInfoShowsTheFilesOwnTitleTag() throws Exception {
        host.tags("Audio446453/playlist_871500_495624_446453/track1.wav", "Tagged title", "The Band", "Tones", "1999");
        Audio446453 screen = host.open(Audio446453.class).get();
        trackInfo(screen);

        assertEquals("Tagged title", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals("The Band", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
        assertEquals("First placeholder track", text(ShadowDialog.getLatestDialog(), R.id.description_text));
    }
}
