/*
 * Checks that Audio446455's refresh menu action goes through Audio446455_PlaylistManager. Once the
 * manager's status for the screen reads SAVED, the playlist file must exist in the app's files
 * directory and the list must show two rows.
 */
package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio446455Test {

    private final Host host = new Host();

    @Test
    public void refreshGoesThroughItsPlaylistManager() throws Exception {
        final Audio446455 screen = host.open(Audio446455.class).get();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // host.runUntil is given its stop condition as a Callable that reads the manager's status
        // for this screen.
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
