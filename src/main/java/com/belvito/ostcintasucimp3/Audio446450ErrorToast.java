package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446450ErrorToast
    implements Runnable
{

    final Audio446450 owner;

    Audio446450ErrorToast(Audio446450 audio446450)
    {
        owner = audio446450;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first, so it does not stay open.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
