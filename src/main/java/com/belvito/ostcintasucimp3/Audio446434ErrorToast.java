/*
 * Runnable for a failed lookup: removes dialog 3 and shows the unable_to_get_track_info string as
 * a long toast with the owner as its context.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446434ErrorToast implements Runnable {
    final Audio446434 owner;

    Audio446434ErrorToast(Audio446434 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Removes dialog 3 and shows an error toast instead.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
