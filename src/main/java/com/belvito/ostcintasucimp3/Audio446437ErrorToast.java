package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446437ErrorToast
    implements Runnable
{
    final Audio446437 owner;

    Audio446437ErrorToast(Audio446437 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The progress dialog is removed before the toast appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
