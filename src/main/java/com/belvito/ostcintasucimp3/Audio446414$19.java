package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446414$19 implements Runnable {
   final Audio446414 this$0;

   Audio446414$19(Audio446414 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
