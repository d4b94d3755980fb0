package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446450$19
    implements Runnable
{

    final Audio446450 this$0;

    Audio446450$19(Audio446450 audio446450)
    {
        this$0 = audio446450;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so it does not stay
        // open.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
