/*
 * Ends a track-info wait that failed. It closes the owner's dialog 3, then shows a long toast
 * saying the track info could not be fetched.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446467ErrorToast implements Runnable {
    final Audio446467 owner;

    Audio446467ErrorToast(Audio446467 audio446467) {
        owner = audio446467;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 closes first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
