/*
 * Drives the player screen and the audio service together through a Host and checks playback
 * state, on-screen text, button visibility, foreground notifications and toasts after taps, menu
 * picks, seek changes and elapsed time. Each screen test opens the screen with host.open, acts on
 * it through the helpers below, then reads back both the service and the views. Every helper calls
 * host.run() after its action, so assertions only read state after that call. The last test works
 * on a Playlist directly, without a screen, to check shuffling and wrapping of the current index.
 */
package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Built anew for each test in setUp, so no screen, service or playback state carries over
     * between tests.
     */
    private Host host;
    /**
     * Fetched once per test; the tests read this instance after acting on the screen, so it is the
     * service the screen drives.
     */
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioService.class);
    }

    /**
     * Casts the view found by id to TextView, so an id that is absent or not a TextView fails with
     * an exception instead of a wrong value.
     */
    private static String text(Audio446411 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(Audio446411 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * The row is a child index among the RecyclerView's laid-out children, not an adapter
     * position; getChildAt returns null out of range, which then fails on performClick.
     */
    private void tapRow(Audio446411 screen, int row) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.run();
    }

    /**
     * Picks an options-menu item through the Robolectric shadow, as if the user chose it from the
     * toolbar menu.
     */
    private void menu(Audio446411 screen, int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private void playToEnd() throws Exception {
        // Moves the main looper's clock past one track's length; the extra 100 ms puts it beyond
        // the end rather than exactly on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLISECS + 100));
        host.run();
    }

    @Test
    public void tappingARowPlaysItInTheForeground() throws Exception {
        Audio446411 screen = host.open(Audio446411.class).get();
        // Row 1 is the second bundled track, so title and service item both read "Track two".
        tapRow(screen, 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track two", service.getCurrentItem().title);
        assertEquals("Track two", text(screen, R.id.track_title));
        // The total time is shown as minutes, a colon and two-digit seconds, so ten seconds reads
        // "0:10".
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void controlsPauseResumeMoveSeekAndStop() throws Exception {
        Audio446411 screen = host.open(Audio446411.class).get();
        tapRow(screen, 0);

        tap(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(shadowOf(service).isForegroundStopped());
        tap(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track one", service.getCurrentItem().title);

        tap(screen, R.id.next);
        assertEquals("Track two", text(screen, R.id.track_title));
        tap(screen, R.id.prev);
        assertEquals("Track one", text(screen, R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; progress is in
        // milliseconds, so 5000 becomes position 5000 and the label "0:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host.run();
        assertEquals(5000, service.getPosition());
        assertEquals("0:05", text(screen, R.id.time_current));

        // Stop comes from the options menu, not a button; afterwards the title falls back to "No
        // track".
        menu(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("No track", text(screen, R.id.track_title));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
        Audio446411 screen = host.open(Audio446411.class).get();
        tapRow(screen, 0);
        // With the starting repeat mode, the end of track one moves on to track two, and the end
        // of the last track stops playback.
        playToEnd();
        assertEquals("Track two", service.getCurrentItem().title);
        playToEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // Repeat-all makes the end of the last row wrap back to "Track one" and keep playing.
        menu(screen, R.id.repeat_mode_all);
        tapRow(screen, 1);
        playToEnd();
        assertEquals("Track one", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // Single repeat replays the same track at its end instead of moving on.
        menu(screen, R.id.repeat_mode_single);
        playToEnd();
        assertEquals("Track one", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatAreToldAndKeptWhenTheScreenOpensAgain() throws Exception {
        // The controller is kept so this first screen can be destroyed, showing that the modes
        // outlive the screen that set them.
        ActivityController<Audio446411> first = host.open(Audio446411.class);
        tap(first.get(), R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(first.get(), R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        first.pause().stop().destroy();
        host.run();

        Audio446411 screen = host.open(Audio446411.class).get();
        tapRow(screen, 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The repeat indicator shows the single-track drawable, read back through the resource id
        // it was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
            ((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void goToCurrentTrackOnlyTellsWhenNothingPlays() throws Exception {
        Audio446411 screen = host.open(Audio446411.class).get();
        menu(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // Cleared so the null check below only sees toasts raised by the second menu pick.
        ShadowToast.reset();
        tapRow(screen, 1);
        menu(screen, R.id.goto_current_track);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void comingBackToTheScreenShowsWhatPlays() throws Exception {
        ActivityController<Audio446411> controller = host.open(Audio446411.class);
        tapRow(controller.get(), 1);
        // Stopping and restarting the same activity checks that it shows the track still playing,
        // with the pause button visible.
        controller.pause().stop();
        host.run();
        controller.restart().start().resume();
        host.run();
        assertEquals("Track two", text(controller.get(), R.id.track_title));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void autoPlayTrackInTheIntentPlaysThatTrack() throws Exception {
        // The second argument names the track to play on opening; index 1 is "Track two".
        host.open(Audio446411.class, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track two", service.getCurrentItem().title);
    }

    @Test
    public void shuffleKeepsEveryTrackOnceAndTheCurrentOne() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "folder");
        String[] files = new String[20];
        String[] types = new String[20];
        for (int i = 0; i < files.length; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        // The same array serves as files, titles and descriptions, so each track's uri equals its
        // title, "t0.wav" to "t19.wav".
        Playlist playlist = expander.addTracks(files, files, files, types).build();
        playlist.setCurrentIndex(7);
        playlist.shuffle();

        Set<String> uris = new HashSet<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        // Twenty distinct uris after shuffling show no track was lost or duplicated; the current
        // item stays t7.wav.
        assertEquals(20, uris.size());
        assertEquals("t7.wav", playlist.getCurrentItem().uri);

        playlist.setCurrentIndex(19);
        // A manual advance from the last index, 19, wraps to 0, and previous from 0 wraps back to
        // 19.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(19, playlist.getCurrentIndex());
    }
}
