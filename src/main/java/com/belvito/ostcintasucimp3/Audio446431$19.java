package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446431$19 implements Runnable {
    final Audio446431 this$0;

    Audio446431$19(Audio446431 audio446431) {
        this.this$0 = audio446431;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
