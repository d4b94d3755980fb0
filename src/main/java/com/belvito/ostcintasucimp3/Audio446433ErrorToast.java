/*
 * Runnable used on failure: it removes dialog 3, then shows the unable_to_get_track_info text as a
 * long toast with the owner as context.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446433ErrorToast implements Runnable
{
    final Audio446433 owner;

    Audio446433ErrorToast(final Audio446433 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // Dialog 3 is dismissed before the message shows.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
