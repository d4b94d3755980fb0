/*
 * Removes dialog 3 from Audio446465 first, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446465ErrorToast implements Runnable {
    final Audio446465 owner;

    Audio446465ErrorToast(Audio446465 activity) {
       owner = activity;
    }

    @Override
    public final void run() {
       owner.removeDialog(3);
       Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
