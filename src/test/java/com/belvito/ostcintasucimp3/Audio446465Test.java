/*
 * Checks Audio446465's track info for two bundled rows. The second row's file has title and artist
 * tags, so its dialog shows those and hides the description. The first row has no tags registered,
 * so it shows the track's own title and description and hides the artist. Hidden fields are read
 * as null.
 */
package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio446465Test {

    private final Host host = new Host();

    /** Asks for a row's track info and returns the latest dialog once the lookup is done. */
    private Dialog trackInfo(Audio446465 screen, int row) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals("Track info")) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        // The wait ends when trackInfoTask reports FINISHED or after 500 rounds of 10 ms, and at
        // once if the task is null.
        for (int i = 0; i < 500 && screen.trackInfoTask != null
                && screen.trackInfoTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            host.run();
        }
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Any view that is not VISIBLE reads as null, so both GONE and INVISIBLE count as hidden, and
     * a visible view must be a TextView.
     */
    private static String shown(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoOfABundledFileShowsItsOwnTitleTagElseTheTracksTitle() throws Exception {
        // Only track2.wav, which is row 1, is tagged here, and null is passed for the last two
        // values.
        host.tags("Audio446465/playlist_871500_495624_446465/track2.wav", "Tone", "The Band", null, null);
        Audio446465 screen = host.open(Audio446465.class).get();

        Dialog dialog = trackInfo(screen, 1);
        assertEquals("Tone", shown(dialog, R.id.title_text));
        assertEquals("The Band", shown(dialog, R.id.artist_text));
        assertEquals(null, shown(dialog, R.id.description_text));
        // Robolectric prepares a managed dialog only when it creates it, so the next one is new
        screen.removeDialog(2);

        // Row 0's file gets no tags in this test, so the title expected is the track's own.
        dialog = trackInfo(screen, 0);
        assertEquals("Track one", shown(dialog, R.id.title_text));
        assertEquals(null, shown(dialog, R.id.artist_text));
        assertEquals("First placeholder track", shown(dialog, R.id.description_text));
    }
}
