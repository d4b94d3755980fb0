package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio446425Test {

    private final Host host = new Host();

    // Unlike Audio446411, a status page it cannot read is remembered: the next time it shows the
    // stream's own data without asking the server again.
    @Test
    public void aStreamWithAnUnreadableStatusPageIsNotAskedTwice() throws Exception {
        try (StatusPage statusPage = new StatusPage("<html><body>no status here</body></html>")) {
            // The screen takes this list over from the service, as it does when it finds its own list there.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
            expander.playlistId = Audio446425.class.getName();
            host.service(AudioService.class).setPlaylist(expander.addTracks(new String[] { statusPage.url },
                new String[] { "Live" }, new String[] { "A live stream" }, new String[] { "stream" }).build());
            Audio446425 screen = host.open(Audio446425.class).get();
            RoboMenuItem trackInfo = new RoboMenuItem(0);
            trackInfo.setGroupId(6);

            screen.onContextItemSelected(trackInfo);
            host.run();
            Dialog waiting = ShadowDialog.getLatestDialog();
            assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());

            waiting.cancel();
            host.run();
            screen.onContextItemSelected(trackInfo);
            host.run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Live", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals(1, statusPage.requests.get());
        }
    }
}
