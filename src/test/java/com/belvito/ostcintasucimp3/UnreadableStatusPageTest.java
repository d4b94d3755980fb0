/*
 * Runs one case per screen in MainActivity.SCREENS that is not an AudioActivity. Each case serves
 * an unreadable page from StatusPage and gives the service a one-track playlist holding that
 * stream under the screen's own asset folder. It then opens the screen through Host and asks for
 * track info twice. Both dialogs must show only the playlist title and description, and the page
 * must have been fetched once.
 */
package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * A live stream whose status page cannot be read: on the 21 screens with their own class, Track
 * info ends with the stream's own title and description, and the screen does not ask the server
 * for that page again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class UnreadableStatusPageTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        Collection<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : MainActivity.SCREENS) {
            // AudioActivity's nine are in AudioActivityTest
            if (!AudioActivity.class.isAssignableFrom(screen)) {
                screens.add(new Object[] { screen, screen.getSimpleName() });
            }
        }
        return screens;
    }

    private final Class<? extends Activity> screen;
    private final String name;
    /**
     * JUnit creates a new instance for each case, so each screen gets its own Host.
     */
    private final Host host = new Host();

    public UnreadableStatusPageTest(Class<?> screen, String name) {
        this.screen = screen.asSubclass(Activity.class);
        this.name = name;
    }

    private Dialog trackInfo(Activity opened) throws Exception {
        RoboMenuItem item = new RoboMenuItem(0);
        // A bare menu item with group 6 and id 0 goes straight to the handler instead of building
        // a row's context menu, and the test expects it to open Track info.
        item.setGroupId(6);
        opened.onContextItemSelected(item);
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTitleAndDescriptionAlone() throws Exception {
        try (StatusPage statusPage = new StatusPage("garbage")) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                screen.getName(), name + "/playlist_871500_495624_" + name.substring(5));
            host.service(AudioService.class).setPlaylist(expander.addTracks(new String[] { statusPage.url },
                new String[] { "Live radio" }, new String[] { "A live stream" }, new String[] { "stream" }).build());
            Activity opened = host.open(screen).get();

            // Asking twice is what lets the request count below show that the second dialog reuses
            // the failed lookup instead of fetching the page again.
            for (int i = 0; i < 2; i++) {
                Dialog dialog = trackInfo(opened);
                assertEquals("Live radio", text(dialog, R.id.title_text));
                assertEquals("A live stream", text(dialog, R.id.description_text));
                assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            }
            assertEquals(1, statusPage.requests.get());
        }
    }
}
