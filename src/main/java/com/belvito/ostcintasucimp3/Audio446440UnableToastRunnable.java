/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446440UnableToastRunnable implements Runnable {
    final Audio446440 owner;

    Audio446440UnableToastRunnable(Audio446440 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
