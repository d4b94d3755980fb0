package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446434$19 implements Runnable {
    final Audio446434 this$0;

    Audio446434$19(Audio446434 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Removes dialog 3 and shows an error toast instead; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
