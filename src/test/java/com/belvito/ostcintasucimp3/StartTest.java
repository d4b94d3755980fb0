/*
 * Checks that the start screen's first list entry reads "Audio 446411", and that Audio446411,
 * opened through Host, shows exactly two track rows in playlist order.
 */
package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startScreenOpensAudio446411WithItsTracks() throws Exception {
        ListView list = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get()
            .findViewById(android.R.id.list);
        assertEquals("Audio 446411", list.getAdapter().getItem(0));

        // The screen is opened directly through Host rather than by tapping the list, so the label
        // and the screen's rows are checked independently.
        Audio446411 screen = new Host().open(Audio446411.class).get();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Track one", ((TextView) recycler.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Track two", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
    }
}
