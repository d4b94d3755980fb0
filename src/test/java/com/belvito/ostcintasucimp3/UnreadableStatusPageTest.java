package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Unlike Audio446411, these screens remember a status page they cannot read: the wait dialog
 * stays, and the next time the stream's own title shows without asking the server again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class UnreadableStatusPageTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            { Audio446447.class, "Audio446447" }, { Audio446451.class, "Audio446451" },
            { Audio446453.class, "Audio446453" }, { Audio446455.class, "Audio446455" } });
    }

    private final Class<? extends Activity> screen;
    private final String name;
    private final Host host = new Host();

    public UnreadableStatusPageTest(Class<?> screen, String name) {
        this.screen = screen.asSubclass(Activity.class);
        this.name = name;
    }

    private void trackInfo(Activity opened) throws Exception {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        opened.onContextItemSelected(item);
        host.run();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aStatusPageThatCannotBeReadIsNotAskedForAgain() throws Exception {
        try (StatusPage statusPage = new StatusPage("garbage")) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                screen.getName(), name + "/playlist_871500_495624_" + name.substring(5));
            host.service(AudioService.class).setPlaylist(expander.addTracks(new String[] { statusPage.url },
                new String[] { "Live radio" }, new String[] { "A live stream" }, new String[] { "stream" }).build());
            Activity opened = host.open(screen).get();

            trackInfo(opened);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            ShadowDialog.getLatestDialog().cancel();
            host.run();
            trackInfo(opened);

            assertEquals(1, statusPage.requests.get());
            assertEquals("Live radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
            assertEquals("A live stream", text(ShadowDialog.getLatestDialog(), R.id.description_text));
        }
    }
}
