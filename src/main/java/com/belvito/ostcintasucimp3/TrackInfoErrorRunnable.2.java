package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    public final void run()
    {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio446427 owner;

    TrackInfoErrorRunnable(Audio446427 owner)
    {
        this.owner = owner;
    }
}
