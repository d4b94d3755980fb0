/*
 * Runs one case per class in MainActivity.SCREENS. The parameters method names each case by the
 * class's simple name, and the constructor narrows the class to an Activity. The test opens that
 * class through Host and waits for its two rows. It then plays the second row and pauses it,
 * reading each state from the AudioService that Host returns.
 */
package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * Each audio screen on the start screen opens from it, as a tap does, and plays and pauses a
 * track.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        Collection<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : MainActivity.SCREENS) {
            screens.add(new Object[] { screen, screen.getSimpleName() });
        }
        return screens;
    }

    private final Class<? extends Activity> screen;

    public ScreensTest(Class<?> screen, String name) {
        // asSubclass throws ClassCastException when the case is built if a listed class is not an
        // Activity, so a wrong entry in SCREENS fails before anything is opened.
        this.screen = screen.asSubclass(Activity.class);
    }

    @Test
    public void opensFromTheStartScreenAndPlaysAndPausesATrack() throws Exception {
        Host host = new Host();
        Activity opened = host.open(screen).get();
        final RecyclerView rows = (RecyclerView) opened.findViewById(R.id.recycler);
        // The nine screens of AudioActivity list their tracks once their playlist manager is done
        host.runUntil(() -> rows.getChildCount() == 2);
        // Row index 1 is the second track, which is why the title checked below is "Track two".
        rows.getChildAt(1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getPlaybackState());
        assertEquals("Track two", ((TextView) opened.findViewById(R.id.track_title)).getText().toString());

        opened.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, host.service(AudioService.class).getPlaybackState());
    }
}
