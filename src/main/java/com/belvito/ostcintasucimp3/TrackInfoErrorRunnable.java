/*
 * Runnable that closes dialog 3 on the owner and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio446419 owner;

    TrackInfoErrorRunnable(Audio446419 activity)
    {
        this.owner = activity;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
