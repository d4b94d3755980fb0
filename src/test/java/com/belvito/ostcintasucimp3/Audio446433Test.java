package com.belvito.ostcintasucimp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio446433Test {

    private final Host host = new Host();

    // A status page that cannot be read is remembered: the stream's next track info shows at once.
    @Test
    public void aStreamWhoseStatusPageCannotBeReadIsNotAskedAgain() throws Exception {
        try (StatusPage server = new StatusPage("<html>not a status page</html>")) {
            AudioItem stream = server.stream();
            Audio446433 screen = host.open(Audio446433.class).get();

            screen.pendingItem = stream;
            screen.showDialog(3);
            for (int i = 0; i < 200 && screen.lastBadHtml == null; i++) {
                Thread.sleep(10);
                host.run();
            }
            assertEquals(server.url, screen.lastBadHtml);

            ShadowDialog.getLatestDialog().cancel();
            host.run();
            screen.pendingItem = stream;
            screen.showDialog(3);
            host.run();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Radio", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
            assertEquals(1, server.requests.get());
        }
    }
}
