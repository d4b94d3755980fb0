package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446433$19 implements Runnable
{
    final Audio446433 this$0;

    Audio446433$19(final Audio446433 this$0)
    {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG; dialog 3 is dismissed before the message shows.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
