package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio446440Test {

    private final Host host = new Host();

    // Its named status listener keeps an unreadable page's stream in lastBad7Html, which the
    // screen reads: the next track info for that stream shows at once.
    @Test
    public void aStreamWhoseStatusPageCannotBeReadIsNotAskedAgain() throws Exception {
        try (StatusPage server = new StatusPage("<html>not a status page</html>")) {
            AudioItem stream = server.stream();
            Audio446440 screen = host.open(Audio446440.class).get();

            screen.gettingTrackInfo = stream;
            screen.showDialog(3);
            for (int i = 0; i < 200 && screen.lastBad7Html == null; i++) {
                Thread.sleep(10);
                host.run();
            }
            assertEquals(server.url, screen.lastBad7Html);

            ShadowDialog.getLatestDialog().cancel();
            host.run();
            screen.gettingTrackInfo = stream;
            screen.showDialog(3);
            host.run();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Radio", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
            assertEquals(1, server.requests.get());
        }
    }
}
