/*
 * Removes dialog 3 from Audio446445 first, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446445ErrorToast implements Runnable {
    final Audio446445 owner;

    Audio446445ErrorToast(final Audio446445 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
