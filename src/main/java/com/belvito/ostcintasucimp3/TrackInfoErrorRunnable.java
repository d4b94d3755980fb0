package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio446419 this$0;

    TrackInfoErrorRunnable(Audio446419 activity)
    {
        this.this$0 = activity;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // Closes dialog 3 first. Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
