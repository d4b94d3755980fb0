/*
 * Failure Runnable for screen 446414. It drops the managed dialog 3 and shows a long toast instead
 * of the details dialog.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446414ErrorToast implements Runnable {
   final Audio446414 owner;

   Audio446414ErrorToast(Audio446414 activity) {
      this.owner = activity;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
