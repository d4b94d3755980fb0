package com.belvito.ostcintasucimp3;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be obtained.
 */
final class Audio446465ErrorToast implements Runnable {
    final Audio446465 owner;

    Audio446465ErrorToast(Audio446465 activity) {
       owner = activity;
    }

    @Override
    public final void run() {
       owner.removeDialog(3);
       // Duration 1 is Toast.LENGTH_LONG.
       Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
