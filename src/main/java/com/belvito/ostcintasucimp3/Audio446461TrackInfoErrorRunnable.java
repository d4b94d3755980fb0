/*
 * Runnable holding one Audio446461 that reports a failed track-info lookup to the user.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446461TrackInfoErrorRunnable implements Runnable {
    final Audio446461 activity;

    Audio446461TrackInfoErrorRunnable(Audio446461 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast.
        this.activity.removeDialog(3);
        // The activity serves as the Context, and LENGTH_LONG sets how long the toast stays up.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
