/*
 * Checks two paths of Audio446434. Track info on a file shows the title and artist tags that
 * Robolectric's metadata shadow reports, read once the screen's pending item clears. An EXPAND
 * intent sent to Audio446434_PlaylistManager builds a list, and tapping a row afterwards must hand
 * that same list object to the AudioService.
 */
package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.FileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio446434Test {

    private final Host host = new Host();

    /**
     * A view that is not in the dialog ends in a NullPointerException rather than an empty string.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // Unlike the other screens, the track info of a file shows the title in its tags.
    @Test
    public void trackInfoShowsTheTitleTagOfTheFile() throws Exception {
        // Every descriptor is keyed as "the asset", and toDataSource below applies the same
        // transform, so the registered tags match whatever descriptor the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "the asset");
        DataSource file = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A band");
        Audio446434 screen = host.open(Audio446434.class).get();

        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // Polls up to 200 times, 10 ms apart, which is about two seconds, until pendingItem
        // clears; if it never clears, the assertions read whatever dialog is latest.
        for (int i = 0; i < 200 && screen.pendingItem != null; i++) {
            Thread.sleep(10);
            host.run();
        }
        assertEquals("Tagged title", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals("A band", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    // Its manager now speaks the screen's com.belvito names, so an expanded list reaches the screen.
    @Test
    public void aPlaylistExpandedByItsManagerReachesTheScreen() throws Exception {
        Audio446434 screen = host.open(Audio446434.class).get();
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(screen);
        // The seed list carries the screen's class name as its id before the manager is given it.
        seed.playlistId = Audio446434.class.getName();
        Audio446434_PlaylistManager.setCurrentPlaylist(seed.build());
        // The extra keys use this fixed prefix, while the action is built from getPrefix().
        String extra = "com.belvito.ostcintasucimp3.PlaylistManager.extra.";
        Intent expand = new Intent(Audio446434_PlaylistManager.getPrefix() + "action.EXPAND", null,
            screen, Audio446434_PlaylistManager.class)
            .putExtra(extra + "FILES_RES_ID", R.array.Audio446434_track_files)
            .putExtra(extra + "TITLES_RES_ID", R.array.Audio446434_track_titles)
            .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio446434_track_descriptions)
            .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio446434_track_types);
        screen.startService(expand);
        // Waits, again for at most 200 steps of 10 ms, until the manager's status reads EXPANDED,
        // then runs once more before touching the list.
        for (int i = 0; i < 200 && Audio446434_PlaylistManager.readStatus(screen) != PlaylistStatus.EXPANDED; i++) {
            Thread.sleep(10);
            host.run();
        }
        host.run();

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.run();
        // assertSame requires the very object the manager holds, not an equal copy.
        assertSame(Audio446434_PlaylistManager.getCurrentPlaylist(), host.service(AudioService.class).getPlaylist());
    }
}
