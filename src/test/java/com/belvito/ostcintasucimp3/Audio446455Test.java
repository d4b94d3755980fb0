package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio446455Test {

    private final Host host = new Host();
    private final AudioService service = host.service(AudioService.class);

    private void trackInfo(Audio446455 screen) throws Exception {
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
                Audio446455.class.getName(), "Audio446455/playlist_871500_495624_446455");
            service.setPlaylist(expander.addTracks(new String[] { statusPage.url }, new String[] { "Live radio" },
                new String[] { "A live stream" }, new String[] { "stream" }).build());
            Audio446455 screen = host.open(Audio446455.class).get();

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

    // Its playlist manager takes the load, expand and save requests that the screen sends.
    @Test
    public void refreshGoesThroughItsPlaylistManager() throws Exception {
        final Audio446455 screen = host.open(Audio446455.class).get();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Audio446455_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED;
            }
        });
        assertTrue(screen.getFileStreamPath("Audio446455_playlist.json").exists());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
