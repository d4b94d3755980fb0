/*
 * Failure Runnable for screen 446422. It shows a long "unable to get track info" toast in place of
 * the details dialog.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446422ErrorToast implements Runnable {
    final Audio446422 audio;

    Audio446422ErrorToast(Audio446422 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
