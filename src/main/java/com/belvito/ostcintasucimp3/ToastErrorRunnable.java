/*
 * Removes dialog 3 from the Audio446464 activity and shows a long toast saying that track info
 * could not be fetched.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {

    final Audio446464 activity;

    ToastErrorRunnable(final Audio446464 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Shown after dialog 3 is removed.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
