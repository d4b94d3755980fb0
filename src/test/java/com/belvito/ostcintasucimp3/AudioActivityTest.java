/*
 * Runs each audio screen that MainActivity lists against track arrays a test supplies, through a
 * fresh Host that stands in for the device. give() registers the arrays under the screen's
 * resource names, open() starts the screen from the start screen and waits for its list to fill,
 * and trackInfo() opens the info dialog for a row. The tests check what that dialog shows for
 * tagged assets, readable and unreadable status pages and missing files, and that a refresh
 * reloads a feed into new rows.
 */
package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The nine screens that AudioActivity runs: each lists what its playlist manager loads, shows
 * track info through its own callbacks (and its own fallback and error runnables) and refreshes a feed playlist.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = PlaylistManagerCacheTest.GivenArrays.class)
public class AudioActivityTest {

    /**
     * The name "{1}" labels each run with the screen's simple name rather than its index.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        Collection<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : MainActivity.SCREENS) {
            // Only subclasses of AudioActivity are kept; the simple name also serves as the prefix
            // of the screen's array resources.
            if (AudioActivity.class.isAssignableFrom(screen)) {
                screens.add(new Object[] { screen, screen.getSimpleName() });
            }
        }
        return screens;
    }

    private static final String FEED = "<rss><channel><title>The feed</title>%s</channel></rss>";
    private static final String EPISODE = "<item><title>%s</title><enclosure url=\"http://127.0.0.1:1/%1$s.wav\"/></item>";

    private final Class<? extends AudioActivity> screen;
    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test instance gets its own Host, whose constructor clears the static state an earlier
     * test left behind.
     */
    private final Host host = new Host();

    public AudioActivityTest(Class<?> screen, String name) {
        this.screen = screen.asSubclass(AudioActivity.class);
        this.name = name;
    }

    @Before
    public void setUp() {
        // Clears the previous test's arrays, so a screen never reads arrays meant for another
        // test.
        PlaylistManagerCacheTest.GivenArrays.given.clear();
    }

    /** The screen's four track arrays, index-aligned. */
    private void give(String[] files, String[] titles, String[] descriptions, String[] types) {
        // The four arrays must be the same length, since the same index describes the same track
        // in each.
        String[][] arrays = { files, titles, descriptions, types };
        String[] names = { "_track_files", "_track_titles", "_track_descriptions", "_track_types" };
        for (int i = 0; i < 4; i++) {
            // For a screen named X, the resource names are X_track_files, X_track_titles,
            // X_track_descriptions and X_track_types.
            int id = app.getResources().getIdentifier(name + names[i], "array", app.getPackageName());
            PlaylistManagerCacheTest.GivenArrays.given.put(id, arrays[i]);
        }
    }

    private AudioActivity open(final int rows) throws Exception {
        AudioActivity opened = host.open(screen).get();
        final RecyclerView list = (RecyclerView) opened.findViewById(R.id.recycler);
        // Loading runs on the services' own threads, so this polls until the list has the expected
        // row count; it fails after ten seconds.
        host.runUntil(() -> list.getAdapter().getItemCount() == rows);
        return opened;
    }

    private String row(AudioActivity opened, int row) {
        RecyclerView list = (RecyclerView) opened.findViewById(R.id.recycler);
        // getChildAt only reaches rows that have been laid out, so the row must be on screen.
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    /** Track info from a row's context menu; the latest dialog once the lookup is done. */
    private Dialog trackInfo(Activity opened, int row) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so each one is new
        opened.removeDialog(2);
        // The row index goes in as the menu item's id.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        opened.onContextItemSelected(item);
        // Delivers the services' intents and drains the main looper; with Host's executor the
        // lookup finishes before the dialog is read.
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden field yields null, so the assertions can tell a hidden field from an empty one.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoShowsAFilesTagsAStreamsStatusAndOtherwiseTheItemAlone() throws Exception {
        // The second stream's page cannot be parsed. Traced through the first test's expectations,
        // the live page gives 3 listeners, status online, peak 10, max 100, 5 unique, 128 kbps and
        // the song "Song".
        try (StatusPage live = new StatusPage("<html><body>3,1,10,100,5,128,Song</body></html>");
                StatusPage unreadable = new StatusPage("garbage")) {
            give(new String[] { "track1.wav", live.url, unreadable.url, "missing.wav" }, new String[] { "Tone", "Live", "Other", "Gone" },
                new String[] { "A tone", "A stream", "Another stream", "No file" }, new String[] { "asset", "stream", "stream", "asset" });
            // substring(5) drops the first five characters of the screen's name. The tags are tied
            // to the asset at this path, the file that row 0 plays.
            host.tags(name + "/playlist_871500_495624_" + name.substring(5) + "/track1.wav", "Tag", "The Band", "The Album", "1999");
            AudioActivity opened = open(4);

            Dialog dialog = trackInfo(opened, 0);
            // The title comes from the playlist ("Tone"), not from the tag ("Tag"); artist, album
            // and year come from the tags.
            assertEquals("Tone", shown(dialog, R.id.title_text));
            assertEquals("The Band", shown(dialog, R.id.artist_text));
            assertEquals("The Album", shown(dialog, R.id.album_text));
            assertEquals("1999", shown(dialog, R.id.year_text));
            assertEquals("A tone", shown(dialog, R.id.description_text));
            assertEquals(null, shown(dialog, R.id.shoutcast_text));

            dialog = trackInfo(opened, 1);
            // The stream's title and its current song are joined by a blank line.
            assertEquals("Live\n\nSong", shown(dialog, R.id.title_text));
            assertEquals("Status: online\nListeners: 3 (5 unique)\nPeak listeners: 10\n"
                + "Max listeners: 100\nBitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
            assertEquals(null, shown(dialog, R.id.artist_text));

            // An unreadable page ends with the title and description, and is not asked for again
            for (int i = 0; i < 2; i++) {
                dialog = trackInfo(opened, 2);
                assertEquals("Other", shown(dialog, R.id.title_text));
                assertEquals("Another stream", shown(dialog, R.id.description_text));
                assertEquals(null, shown(dialog, R.id.shoutcast_text));
            }
            // One request across two lookups shows that the failed page is remembered.
            assertEquals(1, unreadable.requests.get());

            // A file that cannot be opened shows the item alone
            dialog = trackInfo(opened, 3);
            assertEquals("Gone", shown(dialog, R.id.title_text));
            assertEquals("No file", shown(dialog, R.id.description_text));
            assertEquals(null, shown(dialog, R.id.artist_text));

            // The wait dialog with no track pending, as after the screen was made anew
            opened.showDialog(3);
            host.run();
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshExpandsTheFeedIntoRows() throws Exception {
        try (StatusPage first = new StatusPage(String.format(FEED, String.format(EPISODE, "one")));
                StatusPage later = new StatusPage(String.format(FEED, String.format(EPISODE, "one") + String.format(EPISODE, "two")))) {
            give(new String[] { first.url }, new String[] { "Feed" }, new String[] { "" }, new String[] { "feed" });
            AudioActivity opened = open(1);
            assertEquals("one", row(opened, 0));

            // The arrays are pointed at the later page before the refresh, so the reload reads it.
            give(new String[] { later.url }, new String[] { "Feed" }, new String[] { "" }, new String[] { "feed" });
            shadowOf(opened).clickMenuItem(R.id.refresh);
            MenuItem refresh = ((Toolbar) opened.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            // The refresh item stays expanded while the reload runs and collapses once the new
            // rows arrive.
            assertTrue(refresh.isActionViewExpanded());
            final RecyclerView list = (RecyclerView) opened.findViewById(R.id.recycler);
            host.runUntil(() -> list.getChildCount() == 2);
            assertEquals("two", row(opened, 1));
            assertFalse(refresh.isActionViewExpanded());
        }
    }
}
