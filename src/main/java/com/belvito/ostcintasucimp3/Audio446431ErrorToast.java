/*
 * Runnable that closes dialog 3 and then reports the failure with the unable_to_get_track_info
 * string in a long toast on the owner.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446431ErrorToast implements Runnable {
    final Audio446431 owner;

    Audio446431ErrorToast(Audio446431 audio446431) {
        this.owner = audio446431;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
