/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * with the owner as the toast's context.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446427TrackInfoErrorRunnable
    implements Runnable
{

    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio446427 owner;

    Audio446427TrackInfoErrorRunnable(Audio446427 owner)
    {
        this.owner = owner;
    }
}
