package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446467$19 implements Runnable {
    final Audio446467 this$0;

    Audio446467$19(Audio446467 audio446467) {
        this$0 = audio446467;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 closes first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
