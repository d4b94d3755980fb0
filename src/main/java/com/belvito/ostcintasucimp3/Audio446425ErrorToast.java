/*
 * Failure Runnable for screen 446425. It removes dialog 3 and shows a long toast instead of
 * opening dialog 2.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446425ErrorToast implements Runnable {
    
    final Audio446425 owner;

    Audio446425ErrorToast(Audio446425 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
